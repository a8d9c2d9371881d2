/*
 * Two ordered tests share one phone: the first sets a language, music, difficulty, level and
 * score, then leaves through Exit, which writes the progress to the "SCREV" record store; the
 * second starts the MIDlet again and checks that each setting comes back from that record.
 * NAME_ASCENDING runs them in a-then-b order, and b needs the record that a writes.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

import app.App;

/** Exit saves the progress, and the next start of the same MIDlet reads it back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExitAndNextStartTest extends Phone {

	@Test
	public void a_exitSavesTheProgressAndEndsTheMIDlet() {
		menu();
		m().menuCursor = 5;
		tap(SELECT);
		m().selectedLanguage = 2;
		tap(SELECT);
		m().menuCursor = 3;
		tap(SELECT);
		m().menuCursor = 4;
		tap(SELECT);
		tap(RIGHT);
		tap(RIGHT);
		tap(SELECT);
		play().level = 4;
		play().player.score = 2500;
		m().menuCursor = 0;
		tap(LEFT);
		// From New game, LEFT wraps round to the last entry, Exit.
		assertEquals(8, m().menuCursor);
		tap(SELECT);
		waitFor("the MIDlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof App));
		assertNull(dm.currentScreen);
		byte[] saved = DisplayManager.loadRecords("SCREV")[0];
		// Bytes 4 to 7 hold the score 2500 as a big-endian int, 9 * 256 + 196, the layout that
		// readInt reads.
		assertArrayEquals(new byte[] { 0, 2, 3, 4, 0, 0, 9, (byte) 196 }, saved);
	}

	@Test
	public void b_theNextStartReadsItBackAndSkipsTheLanguageChoice() throws Exception {
		// the phone starts the MIDlet again; the classes, and so their statics, stay loaded
		App.firstRun = true;
		App.languageIndex = 0;
		App.musicEnabled = true;
		// With these statics back at first-run values, the assertions below pass only if the
		// values are read from the saved record.
		DisplayManager.instance = null;
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		boot();
		waitFor("the menu", () -> state(m()) == 3);
		// Cursor 0 rather than 12 shows that the language choice was skipped.
		assertEquals(0, m().menuCursor);
		assertFalse(App.firstRun);
		assertEquals(2, App.languageIndex);
		assertEquals("Nouvelle partie", m().menuLabels[0]);
		assertEquals("Niveau", App.texts[0]);
		assertFalse(App.musicEnabled);
		assertEquals(3, play().difficulty);
		assertEquals(100, play().giftGoalPercent);
		assertEquals(4, play().startLevel);
		assertEquals(4, play().savedLevel);
		assertEquals(2500, play().highScore);
	}
}
