/*
 * Checks the pieces the game rests on, one at a time: App's helpers and loaders, the key bits in
 * DisplayManager, int and record storage, sprite frames, level loading and collisions, scrolling,
 * spikes, the hero's deaths and pickups, and the gift goal and floating texts. The phone runs, but
 * the game is hidden before the tests start. Most tests build their own TileMap, Player2 or
 * OptionsScreen instead of using the MIDlet's.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.TreeSet;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.App;

/** The rules the jobs rest on, with the phone running and the game hidden. */
public class RulesTest extends Phone {

	@BeforeClass
	public static void hide() {
		dm.hideNotify();
	}

	@Test
	public void appHelpers() {
		// The arguments are value, upper bound, lower bound: 5 stays, -3 rises to 0 and 12 drops
		// to 10.
		assertEquals(5, App.clamp(5, 10, 0));
		assertEquals(0, App.clamp(-3, 10, 0));
		assertEquals(10, App.clamp(12, 10, 0));
		TreeSet<Integer> seen = new TreeSet<Integer>();
		// 300 draws make it very likely that both ends of the inclusive range show up.
		for (int i = 0; i < 300; i++) {
			seen.add(App.randomRange(-1, 1));
		}
		assertEquals("[-1, 0, 1]", seen.toString());
		int lang = App.languageIndex;
		App.languageIndex = 1;
		assertEquals("/help_en.txt", App.localizedPath("help"));
		// The index is a static shared with other tests, so it is put back.
		App.languageIndex = lang;
	}

	@Test
	public void loadWrappedTextCutsAtTheWidthAndAtLineFeeds() {
		// With no font, lines break only at the file's line feeds.
		assertArrayEquals(new String[] { "aaa bbb", "cc" }, App.loadWrappedText("/wrap.txt", null, 0));
		int width = App.font.stringWidth("aaa bbb") - 1;
		// At one pixel short of the first line's width, the line breaks at the space.
		assertArrayEquals(new String[] { "aaa", "bbb", "cc" }, App.loadWrappedText("/wrap.txt", App.font, width));
		// a word wider than the line is cut where it overflows
		width = App.font.stringWidth("aa");
		assertArrayEquals(new String[] { "aa", "a", "bb", "b", "cc" }, App.loadWrappedText("/wrap.txt", App.font, width));
		// The file is read as UTF-16, so the accented letters and the euro sign come through.
		assertArrayEquals(new String[] { "\u00e9t\u00e9", "\u20ac" }, App.loadWrappedText("/utf16.txt", null, 0));
		assertNull(App.loadWrappedText("/missing.txt", null, 0));
	}

	@Test
	public void loadTilesSlicesTheImage() {
		Image[] tiles = App.loadTiles("/tiles_t.png", 32, 32);
		// The image gives seven 32 by 32 tiles. The pixel checks read the bottom-right corner of
		// the last tile and the top-left corner of the first, with alpha masked off.
		assertEquals(7, tiles.length);
		int[] px = new int[1];
		tiles[6].getRGB(px, 0, 1, 31, 31, 1, 1);
		assertEquals(0x6E5A46, px[0] & 0xFFFFFF);
		tiles[0].getRGB(px, 0, 1, 0, 0, 1, 1);
		assertEquals(0x0A0A28, px[0] & 0xFFFFFF);
	}

	@Test
	public void keyBits() {
		dm.keyState = 0;
		dm.keyPressed(LEFT);
		// LEFT sets bit 10.
		assertEquals(0x400, dm.keyState);
		dm.keyPressed('1');
		// One key can set two bits at once; '1' sets bits 0 and 2.
		assertTrue(dm.isKeyDown(0) && dm.isKeyDown(2));
		dm.keyReleased('1');
		assertEquals(0x400, dm.keyState);
		dm.keyPressed('9');
		// '9' adds bits 1 and 3, 0x0A, to LEFT's 0x400.
		assertEquals(0x40A, dm.keyState);
		dm.keyReleased(LEFT);
		dm.keyReleased('9');
		dm.keyPressed(BACK);
		assertEquals(0x4000, dm.keyState);
		dm.keyReleased(BACK);
		assertEquals(0, dm.keyState);
	}

	@Test
	public void intsAndRecords() {
		byte[] b = new byte[6];
		DisplayManager.writeInt(0x01020304, b, 1);
		// The int is written big-endian from the given offset, and the bytes around it are left as
		// they were.
		assertArrayEquals(new byte[] { 0, 1, 2, 3, 4, 0 }, b);
		DisplayManager.writeInt(-2, b, 2);
		assertEquals(-2, DisplayManager.readInt(b, 2));

		assertNull(DisplayManager.loadRecords("none"));
		DisplayManager.saveRecords("T", new byte[][] { { 1 }, { 2 } });
		DisplayManager.saveRecords("T", new byte[][] { { 3 } });
		// Saving fewer records than are stored overwrites from the first one and keeps the rest.
		assertArrayEquals(new byte[][] { { 3 }, { 2 } }, DisplayManager.loadRecords("T"));
		DisplayManager.saveRecords("T", new byte[][] { { 4 }, { 5 }, { 6 } });
		// Saving more records adds the extra ones.
		assertArrayEquals(new byte[][] { { 4 }, { 5 }, { 6 } }, DisplayManager.loadRecords("T"));

		// readResource returns the raw bytes of a resource, and null when the resource is absent.
		assertArrayEquals(new byte[] { 50, 56, 52, 54, 53, 48, 42, 35, 1, 2, 3, 4, 5, 6, 7, 49, 51, 55, 57 }, dm.readResource("/keymap.bin"));
		assertNull(dm.readResource("/missing"));
	}

	@Test
	public void spriteLoopsOrStopsAtMinusOne() {
		AnimatedSprite loop = new AnimatedSprite(Image.createImage(4, 12), 0, 0, 3, 1, 2);
		AnimatedSprite once = new AnimatedSprite(Image.createImage(4, 12), 0, 0, 3, -1, 1);
		int[] frames = new int[4];
		for (int i = 0; i < 8; i++) {
			loop.advance();
			once.advance();
			if (i % 2 == 1) {
				// Frames are sampled after every second advance.
				frames[i / 2] = loop.currentFrame;
			}
		}
		assertArrayEquals(new int[] { 1, 2, 1, 2 }, frames);
		// After eight advances the sprite built with -1 is on frame 3 instead of cycling.
		assertEquals(3, once.currentFrame);
	}

	/**
	 * Gives each test a fresh level 1 map with a 176 by 189 view, separate from the MIDlet's.
	 */
	static TileMap level1() {
		TileMap map = new TileMap();
		map.loadAssets();
		map.setViewSize(176, 189);
		assertTrue(map.loadLevel("/level1.map"));
		return map;
	}

	@Test
	public void loadLevelAndCollisions() {
		TileMap map = level1();
		assertEquals(112, map.startX);
		assertEquals(400, map.startY);
		assertEquals(5, map.itemCount);
		// Tiles are stored row by row, eight to a row, over 16 rows; row 12, column 3 holds tile
		// 3.
		assertEquals(3, map.tileIds[12 * 8 + 3]);
		TreeSet<Byte> plain = new TreeSet<Byte>();
		for (int i = 0; i < 8 * 16; i++) {
			if (map.tileIds[i] < 6) {
				plain.add(map.tileIds[i]);
			}
		}
		// Ids of 6 and above are left out; the plain ones in level 1 are 0 to 3.
		assertEquals("[0, 1, 2, 3]", plain.toString());
		assertFalse(map.loadLevel("/missing.map"));

		Player2 hero = new Player2(map);
		// checkCollision returns -1 where the hitbox is free.
		assertEquals(-1, map.checkCollision((short) 112, (short) 400, hero.hitbox));
		// A wall hit returns the index of the tile touched, here row 12, column 0.
		assertEquals(12 * 8, map.checkCollision((short) 20, (short) 400, hero.hitbox));
		((Player) get(map, "spikes")).addSpike((short) 100, (short) 390);
		// A spike overlapping the hitbox returns -2, even at the free start position.
		assertEquals(-2, map.checkCollision((short) 112, (short) 400, hero.hitbox));
	}

	@Test
	public void scrollingUpAndSidewaysDrawsWhatAFullRedrawDraws() {
		TileMap map = level1();
		// Scrolling up and sideways from the start view, then redrawing in full at the same spot,
		// must leave the same pixels in imgOld.
		map.scrollTo(100, 390, false);
		int[] scrolled = new int[176 * 189];
		((Image) get(map, "imgOld")).getRGB(scrolled, 0, 176, 0, 0, 176, 189);
		map.scrollTo(100, 390, true);
		int[] full = new int[176 * 189];
		((Image) get(map, "imgOld")).getRGB(full, 0, 176, 0, 0, 176, 189);
		assertArrayEquals(full, scrolled);
	}

	@Test
	public void spikesShakeFallAndGoBelowTheView() {
		TileMap map = level1();
		Player spikes = (Player) get(map, "spikes");
		spikes.addSpike((short) 10, (short) 420);
		spikes.addSpike((short) 20, (short) 300);
		for (int i = 0; i < 20; i++) {
			spikes.updateSpikes();
		}
		// Positions are stored as x, y pairs; the spike at y 420 shakes in place for 20 updates.
		assertEquals(420, spikes.spikePositions[1]);
		spikes.updateSpikes();
		// After that it falls 5 per update.
		assertEquals(425, spikes.spikePositions[1]);
		while (spikes.spikeCount == 2) {
			spikes.updateSpikes();
		}
		assertTrue(map.toScreenY(spikes.spikePositions[1]) < map.viewHeight);
		// Once the falling spike is gone, the other one moves to the front, with its x of 20 at
		// index 0 and still on screen.
		assertEquals(20, spikes.spikePositions[0]);
		for (int i = 0; i < 20; i++) {
			spikes.addSpike((short) 0, (short) 0);
		}
		// At most 15 spikes are held; any further adds are dropped.
		assertEquals(15, spikes.spikeCount);
	}

	@Test
	public void heroDiesOnceAndPicksUp() {
		TileMap map = level1();
		Player2 hero = new Player2(map);
		hero.loadImages();
		hero.resetGame();
		hero.startLevel();
		hero.posX = 28;
		hero.update();
		// At x 28 on the start row the hero dies within two updates and drops from three lives to
		// two.
		hero.update();
		assertTrue(hero.dead);
		assertEquals(2, hero.lives);

		hero.startLevel();
		hero.score = 4975;
		hero.posY = 8 * 32 + 16;
		hero.update();
		// The gift at the centre of row 8 adds 25, which takes the score to 5000, gives an extra
		// life and moves the next one to 10000.
		assertEquals(5000, hero.score);
		assertEquals(3, hero.lives);
		assertEquals(10000, hero.nextExtraLifeScore);
		assertEquals(1, map.collectedCount);

		hero.lives = 9;
		hero.posY = 5 * 32 + 16;
		hero.update();
		// At row 5 with nine lives, the count stays at 9.
		assertEquals(9, hero.lives);

		hero.fuel = 100;
		hero.posY = 10 * 32 + 16;
		hero.update();
		// Touching row 10 refuels the tank from 100 to 128, its full value.
		assertEquals(128, hero.fuel);
	}

	@Test
	public void oneGiftAsksForOneAndFloatingTextsAge() {
		OptionsScreen s = new OptionsScreen();
		set(s, "state", (byte) 6);
		s.level = 9;
		s.update();
		// With state 6 and level 9, update sets a goal of one gift.
		assertEquals(1, s.giftGoal);

		s = new OptionsScreen();
		// Slots are taken from the last one, 19, downward, and each slot has four shorts in
		// floatingTextData.
		assertEquals(19, s.addFloatingText(100, 50, "+25", 2, 1));
		assertEquals(18, s.addFloatingText(0, 0, "1up", 2, 0));
		short[] data = (short[]) get(s, "floatingTextData");
		// The x is centred on the given point by subtracting half the text width.
		assertEquals(100 - App.font.stringWidth("+25") / 2, data[19 * 4]);
		s.update();
		// After one update the text sits one pixel above a y centred by half the font height.
		assertEquals(50 - App.font.getHeight() / 2 - 1, data[19 * 4 + 1]);
		s.update();
		s.update();
		// After three updates slot 19 is freed.
		assertNull(((String[]) get(s, "floatingTexts"))[19]);
	}
}
