package SellaNia;

/**
 * A game slot of the pack: GloftGLMH starts, pauses and destroys the game it opened through this.
 */
public interface Effect {

	void start();

	void pause();

	void destroy();
}
