/*
 * Each test reaches the main menu on the shared phone and drives one job: menu navigation,
 * starting a level, playing, dying, the bonus round, the ending, pausing, the records, music,
 * difficulty and the scrolling texts. The MIDlet stays up between tests, so @Before resets the
 * settings a test would otherwise inherit from the one before.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import app.App;

/** The jobs of a running game, each from the main menu. */
public class GameTest extends Phone {

	/**
	 * The MIDlet and its statics outlive each test, so every test starts from the menu with no
	 * game to continue, difficulty 1, best level 5, start level 1 and music on.
	 */
	@Before
	public void known() {
		menu();
		play().canContinue = false;
		play().setDifficulty(1);
		play().savedLevel = 5;
		play().startLevel = 1;
		App.musicEnabled = true;
	}

	@Test
	public void menuWrapsAndSkipsContinueWithoutAGame() {
		int[] seen = new int[9];
		for (int i = 0; i < 9; i++) {
			tap(RIGHT);
			seen[i] = m().menuCursor;
		}
		// With no game to continue, RIGHT from New game skips entry 1, and from Exit, 8, it wraps
		// back to 0.
		assertArrayEquals(new int[] { 2, 3, 4, 5, 6, 7, 8, 0, 2 }, seen);
		tap(LEFT);
		assertEquals(0, m().menuCursor);
		tap(LEFT);
		assertEquals(8, m().menuCursor);
		play().canContinue = true;
		tap(RIGHT);
		tap(RIGHT);
		// Once a game can continue, RIGHT from 8 goes to 0 and then to Continue, 1.
		assertEquals(1, m().menuCursor);
	}

	@Test
	public void newGameCyclesTheStartLevelUpToTheBest() {
		play().savedLevel = 3;
		tap(SELECT);
		// Entry 11 is the start level choice.
		assertEquals(11, m().menuCursor);
		int[] seen = new int[4];
		for (int i = 0; i < 4; i++) {
			tap(RIGHT);
			seen[i] = play().startLevel;
		}
		// Start levels run from 1 up to the best saved level, 3, and then wrap.
		assertArrayEquals(new int[] { 2, 3, 1, 2 }, seen);
		tap(LEFT);
		tap(LEFT);
		// LEFT from 2 goes to 1, then wraps up to 3.
		assertEquals(3, play().startLevel);
		tap(RIGHT);
		tap(SELECT);
		assertTrue("level 1 shows the help first", on(App.textScreen));
		assertEquals(3, App.textScreen.mode);
		hold(SELECT, "play", () -> on(play()));
		assertEquals(1, play().level);

		menu();
		tap(SELECT);
		tap(RIGHT);
		tap(SELECT);
		assertTrue("a higher level plays at once", on(play()));
		waitFor("level 2", () -> state(play()) == 1 && play().level == 2);
	}

	@Test
	public void playALevel() {
		// every gift asked for: the four on the way up are not enough
		play().setDifficulty(3);
		newGame(1);
		startPlay();
		// With difficulty 3 the goal equals all five gifts of level 1. So with four taken and the
		// hero stopped at height 16, the level must stay in play, state 3.
		assertEquals(5, play().giftGoal);
		dm.keyPressed(THRUST);
		waitFor("the hero held below the top", () -> play().player.posY == 16 && map().collectedCount == 4);
		sleep(500);
		assertEquals(3, state(play()));
		assertEquals(16, play().player.posY);
		dm.keyReleased(THRUST);

		play().setDifficulty(1);
		newGame(1);
		assertEquals(4, play().giftGoal);
		startPlay();
		Player2 hero = play().player;
		Player spikes = (Player) get(map(), "spikes");
		int fuel = hero.fuel;
		boolean refuelled = false, spikeDropped = false;
		// The loop polls every 5 ms while the level is in play, because a refuel or a dropped
		// spike shows only as a change between two samples.
		dm.keyPressed(THRUST);
		while (state(play()) == 3) {
			refuelled |= hero.fuel > fuel;
			spikeDropped |= spikes.spikeCount > 0;
			fuel = hero.fuel;
			sleep(5);
		}
		dm.keyReleased(THRUST);
		assertTrue("thrust spends fuel", fuel < 128);
		assertTrue(refuelled);
		assertTrue(spikeDropped);
		assertEquals(4, hero.lives);
		assertEquals(4, map().collectedCount);
		// A gift adds 25, as heroDiesOnceAndPicksUp shows, so four give 100.
		assertEquals(100, hero.score);
		assertEquals(4, state(play()));
		waitFor("the next level", () -> state(play()) == 1 && play().level == 2);
	}

	@Test
	public void deathCostsALifeAndTheLastEndsTheGame() {
		newGame(1);
		startPlay();
		Player2 hero = play().player;
		// With no thrust the hero falls to the floor, death type 0, and goes from three lives to
		// two.
		waitFor("the hero falls on the floor", () -> hero.dead);
		assertEquals(0, hero.deathType);
		assertEquals(2, hero.lives);
		waitFor("the level reloads", () -> state(play()) == 1 && !hero.dead);
		assertEquals(1, play().level);

		startPlay();
		hero.score = 7000;
		set(map(), "lavaLevelTenths", (short) (10 * hero.posY));
		waitFor("the lava", () -> hero.dead);
		assertEquals(1, hero.deathType);
		waitFor("the level reloads", () -> state(play()) == 1);
		startPlay();
		set(map(), "lavaLevelTenths", (short) (10 * hero.posY));
		waitFor("back to the menu", () -> on(m()));
		assertEquals(0, hero.lives);
		assertEquals(0, m().menuCursor);
		byte[] saved = DisplayManager.loadRecords("SCREV")[0];
		// The score of the ended game is kept in the record as the int at offset 4.
		assertEquals(7000, DisplayManager.readInt(saved, 4));
	}

	@Test
	public void bonusRoundFollowsLevel5WithEveryGift() {
		newGame(5);
		startPlay();
		hold(THRUST, "level 5 done", () -> state(play()) == 4);
		waitFor("the bonus round", () -> state(play()) == 1);
		assertTrue(play().bonusMode);
		// The bonus round map has 14 gifts.
		assertEquals(14, map().itemCount);
		hold(THRUST, "the bonus round played", () -> state(play()) == 3);
		hold(THRUST, "the bonus round done", () -> state(play()) == 4);
		waitFor("level 6", () -> play().level == 6);
		assertFalse(play().bonusMode);
	}

	@Test
	public void pastTheLastLevelTheEndingScrollsBackToTheMenu() {
		tap(SELECT);
		// Start level 6 lies past the best saved level, 5, that the chooser allows.
		play().startLevel = 6;
		tap(SELECT);
		waitFor("game over", () -> state(play()) == 7);
		assertEquals(5, play().level);
		waitFor("the ending", () -> on(App.textScreen));
		// Mode 2 is the ending text, which scrolls up from where it starts until it returns to the
		// menu.
		assertEquals(2, App.textScreen.mode);
		int start = App.textScreen.scrollPos;
		waitFor("it scrolls", () -> App.textScreen.scrollPos < start);
		waitFor("back to the menu", () -> on(m()));
	}

	@Test
	public void backReturnsToContinueWhichResumesPaused() {
		newGame(2);
		startPlay();
		hold(BACK, "the menu", () -> on(m()));
		// BACK during play lands the menu on Continue.
		assertEquals(1, m().menuCursor);
		tap(SELECT);
		assertTrue(on(play()));
		assertEquals(2, play().level);
		assertEquals(3, state(play()));
		assertTrue(dm.paused);
		int y = play().player.posY;
		sleep(300);
		// The position stays put while paused, so the hero is not moved.
		assertEquals(y, play().player.posY);
		tap(SELECT);
		assertFalse(dm.paused);
	}

	@Test
	public void recordsShowTheHighScoreAndBestLevel() {
		play().highScore = 1234;
		play().savedLevel = 4;
		// RIGHT from New game reaches Records, 2, because Continue is skipped.
		tap(RIGHT);
		tap(SELECT);
		assertTrue(on(App.textScreen));
		// The lines alternate a label from App.texts with its value written as a string.
		assertArrayEquals(new String[] { App.texts[3], "1234", App.texts[4], "4" }, App.textScreen.lines);
	}

	@Test
	public void musicTogglesTheSettingAndItsLabel() {
		tap(RIGHT);
		tap(RIGHT);
		assertEquals(3, m().menuCursor);
		// The running menu builds the label from entry 3 and entry 9 or 10, so the test waits for
		// it instead of asserting at once.
		waitFor("the label", () -> (m().menuLabels[3] + m().menuLabels[9]).equals(m().currentLabel));
		tap(SELECT);
		assertFalse(App.musicEnabled);
		waitFor("the label", () -> (m().menuLabels[3] + m().menuLabels[10]).equals(m().currentLabel));
		tap(SELECT);
		assertTrue(App.musicEnabled);
	}

	@Test
	public void difficultySetsTheShareOfGifts() {
		m().menuCursor = 4;
		tap(SELECT);
		assertEquals(13, m().menuCursor);
		// The chooser opens on the current difficulty, 1, and LEFT sets 0.
		tap(LEFT);
		tap(SELECT);
		assertEquals(4, m().menuCursor);
		assertEquals(0, play().difficulty);
		newGame(2);
		assertEquals(4, play().giftGoal); // 70 % of 6
		menu();
		m().menuCursor = 4;
		tap(SELECT);
		// LEFT from 0 wraps round to the last difficulty.
		tap(LEFT);
		tap(SELECT);
		newGame(2);
		assertEquals(6, play().giftGoal); // all of 6
	}

	@Test
	public void helpScrollsWithinItsBoundsAndCloses() {
		m().menuCursor = 6;
		tap(SELECT);
		TextScreen t = App.textScreen;
		assertEquals(0, t.scrollPos);
		// scrollPos counts down from 0 as the text moves up, so its lower bound is negative.
		assertTrue(t.scrollMin < 0);
		hold(DOWN, "the end", () -> t.scrollPos == t.scrollMin);
		sleep(300);
		// After the key is released, a further 300 ms shows no drift past the bound.
		assertEquals(t.scrollMin, t.scrollPos);
		hold(UP, "the top", () -> t.scrollPos == 0);
		sleep(300);
		assertEquals(0, t.scrollPos);
		hold(SELECT, "the menu", () -> on(m()));
	}

	@Test
	public void aboutScrollsInAndStops() {
		m().menuCursor = 7;
		tap(SELECT);
		TextScreen t = App.textScreen;
		assertEquals(4, t.mode);
		// The about text starts one screen height down and scrolls in by itself until it reaches
		// scrollMin.
		assertEquals(dm.getHeight(), t.scrollPos);
		waitFor("it stops", () -> t.scrollPos == t.scrollMin);
		sleep(300);
		assertEquals(t.scrollMin, t.scrollPos);
		hold(THRUST, "the menu", () -> on(m()));
	}

	@Test
	public void hiddenPlayShowsPausedUntilAKeyButTextGoesOn() {
		newGame(2);
		startPlay();
		dm.hideNotify();
		dm.showNotify();
		// Being hidden and shown again pauses play until any key is pressed, here RIGHT.
		assertTrue(dm.paused);
		tap(RIGHT);
		assertFalse(dm.paused);

		menu();
		m().menuCursor = 7;
		tap(SELECT);
		int y = App.textScreen.scrollPos;
		dm.hideNotify();
		dm.showNotify();
		// A text screen does not pause: it keeps scrolling after the same hide and show.
		waitFor("the text goes on", () -> App.textScreen.scrollPos < y);
	}
}
