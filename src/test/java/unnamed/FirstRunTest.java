/*
 * Two ordered tests follow a start with no saved progress. The logo shows and is released, then
 * the menu opens on the language choice, entry 12, with no labels yet. Cycling and choosing a
 * language loads its menu labels and texts. The second test then picks each of the six languages
 * through the Language entry and checks that they give different texts.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import app.App;

/** A first run: no saved progress. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FirstRunTest extends Phone {

	@Test
	public void a_startShowsTheLogoThenTheLanguageChoice() {
		waitFor("the logo", () -> state(m()) == 1 && m().logoImage != null);
		waitFor("the menu", () -> state(m()) == 3);
		assertNull(m().logoImage);
		assertEquals(12, m().menuCursor);
		assertNull(m().menuLabels);
	}

	@Test
	public void b_languageCyclesLoadsItsTextsAndLandsOnNewGame() {
		waitFor("the language choice", () -> state(m()) == 3 && m().menuCursor == 12);
		int[] seen = new int[7];
		for (int i = 0; i < 7; i++) {
			tap(RIGHT);
			seen[i] = m().selectedLanguage;
		}
		// RIGHT steps through six languages and wraps from 5 back to 0.
		assertArrayEquals(new int[] { 1, 2, 3, 4, 5, 0, 1 }, seen);
		tap(LEFT);
		tap(LEFT);
		// From 1, two LEFTs wrap down past 0 to 5.
		assertEquals(5, m().selectedLanguage);
		tap(BACK);
		assertEquals("back does not leave the first choice", 12, m().menuCursor);
		tap(LEFT);
		tap(LEFT);
		tap(SELECT);
		assertEquals(0, m().menuCursor);
		assertEquals(3, App.languageIndex);
		assertEquals("Neues Spiel", m().menuLabels[0]);
		assertEquals("Pause", App.texts[5]);

		// every language gives its menu and texts
		Set<String> labels = new HashSet<String>();
		// Setting selectedLanguage directly between the two SELECTs picks each language without
		// tapping through the cycle.
		for (int lang = 0; lang < 6; lang++) {
			for (int i = 0; i < 4; i++) {
				tap(RIGHT); // to Language, past Continue
			}
			assertEquals(5, m().menuCursor);
			tap(SELECT);
			m().selectedLanguage = lang;
			tap(SELECT);
			assertEquals(5, m().menuCursor);
			assertEquals(17, m().menuLabels.length);
			assertEquals(10, App.texts.length);
			labels.add(m().menuLabels[0] + App.texts[0]);
			m().menuCursor = 0;
		}
		// Six distinct label-and-title pairs show that no two languages share their texts.
		assertEquals(6, labels.size());
	}
}
