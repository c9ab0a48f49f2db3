package frames;

import SellaNia.GloftGLMH;

/**
 * Slot 2 of the pack ('MBRC'). This game's code is not part of the suite: this stand-in's start
 * returns to the pack menu through the MIDlet's restartLoader, as the other games do when they
 * end.
 */
public final class FrameRenderer implements SellaNia.Effect {

	private final GloftGLMH midlet;

	public FrameRenderer(final GloftGLMH midlet) {
		this.midlet = midlet;
	}

	public final void start() {
		// Starting this slot returns straight to the pack menu, so pause and destroy have nothing
		// to stop.
		this.midlet.restartLoader();
	}

	public final void pause() {
	}

	public final void destroy() {
	}
}
