package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Slot 1 opened after the pack's first question is answered SOUND OFF. */
public class SoundOffTest {

	@Test
	public void theGameKeepsThePacksSoundOff() throws Exception {
		// The key given is pressed at the pack's sound question, choosing SOUND OFF.
		Game.open(Canvas.DOWN);
		assertEquals(Boolean.FALSE, Game.get("soundEnabled"));
		// The level's music, queued as the level starts, would be playing by now.
		Thread.sleep(500);
		assertTrue(!Game.music());
	}
}
