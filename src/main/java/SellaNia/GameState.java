package SellaNia;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

/**
 * The pack's loader: shows itself, runs its own thread until GloftGLMH.clearScreens sets
 * closed, and draws through the MIDlet's 240x320 back buffer. State 0 asks whether the
 * games start with sound; state 4 is the game menu: left and right select the slot, the rows
 * play it, open its full-version link, open the operator link, or exit.
 */
final class GameState extends Canvas implements Runnable {

	/** The language code the games read; the suite ships the strings of this one, /chep_SP. */
	private static final String LANGUAGE = "SP";
	private static final String[] SOUND_ROWS = {"SOUND ON", "SOUND OFF"};

	private final GloftGLMH midlet;
	boolean closed;
	/** The selected slot, 0 to 3. */
	int slot;
	/** The cursor's row: in state 4 play, full version, operator link, exit. */
	static int cursorRow;
	int timer;
	private int state;
	private int pressedAction;

	GameState(final GloftGLMH midlet) {
		this.midlet = midlet;
		GloftGLMH.language = LANGUAGE;
		this.setFullScreenMode(true);
		Display.getDisplay(midlet).setCurrent(this);
		new Thread(this).start();
	}

	final void setState(final int state) {
		this.state = state;
		this.timer = 0;
	}

	public void run() {
		while (!this.closed) {
			final int action = this.pressedAction;
			this.pressedAction = 0;
			if (action != 0) {
				this.act(action);
			}
			this.timer++;
			this.repaint();
			this.serviceRepaints();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void keyPressed(final int keyCode) {
		this.pressedAction = this.getGameAction(keyCode);
	}

	private void act(final int action) {
		final int rows = this.rows().length;
		if (action == UP) {
			cursorRow = (cursorRow + rows - 1) % rows;
		} else if (action == DOWN) {
			cursorRow = (cursorRow + 1) % rows;
		} else if (this.state == 4 && (action == LEFT || action == RIGHT)) {
			this.slot = (this.slot + (action == LEFT ? 3 : 1)) % 4;
		} else if (action != FIRE) {
			return;
		} else if (this.state == 0) {
			GloftGLMH.soundOn = cursorRow == 0;
			cursorRow = 0;
			this.setState(4);
		} else if (cursorRow == 3) {
			this.midlet.quit();
		} else {
			GloftGLMH.selectedSlot = this.slot;
			GloftGLMH.selectedRow = cursorRow;
			if (cursorRow > 0) {
				// The link clears the loader to free memory; the menu comes back afterwards.
				this.midlet.openUrl(cursorRow == 1 ? this.slot : 4);
				this.midlet.restartLoader();
				return;
			}
			switch (this.slot) {
			case 0:
				this.midlet.openPani();
				break;
			case 1:
				this.midlet.openBlb2();
				break;
			case 2:
				this.midlet.openMbrc();
				break;
			default:
				this.midlet.openBuba();
				break;
			}
		}
	}

	private String[] rows() {
		if (this.state == 0) {
			return SOUND_ROWS;
		}
		return new String[] {"< " + this.midlet.urlKeys[this.slot] + " >", "FULL VERSION", "MORE GAMES", "EXIT"};
	}

	protected void paint(final Graphics g) {
		final Graphics back = this.midlet.getBackGraphics();
		if (this.closed || back == null) {
			return;
		}
		back.setColor(0);
		back.fillRect(0, 0, 240, 320);
		final String[] rows = this.rows();
		for (int i = 0; i < rows.length; ++i) {
			// The cursor's row blinks between yellow and white.
			back.setColor(i == cursorRow && (this.timer & 8) == 0 ? 0xFFFF00 : 0xFFFFFF);
			back.drawString(rows[i], 120, 60 + i * 28, Graphics.TOP | Graphics.HCENTER);
		}
		g.drawImage(this.midlet.getBackBuffer(), 0, 0, Graphics.TOP | Graphics.LEFT);
	}
}
