package game3;

/**
 * The name some scenes use for Animation.
 */
final class MenuScreen extends Animation {
}
