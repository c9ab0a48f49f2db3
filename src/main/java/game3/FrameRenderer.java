package game3;

/**
 * The name some scenes use for GameHud.
 */
final class FrameRenderer extends GameHud {
}
