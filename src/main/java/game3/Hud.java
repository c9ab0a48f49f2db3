package game3;

/**
 * The name the camera scenes use for Animation.
 */
final class Hud extends Animation {
}
