/*
 * Declares a GameState subclass that adds or overrides nothing, so it behaves exactly like
 * GameState.
 */
package game3;

public class GameCanvas extends GameState {
}
