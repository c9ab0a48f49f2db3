package game3;

/**
 * The name the camera scenes use for GameHud.
 */
final class World extends GameHud {
}
