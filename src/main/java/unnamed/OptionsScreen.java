/*
 * Runs a level-based game screen as a state machine: update moves through loading a map, an intro,
 * a gift goal notice, play, the ceiling-reached and death waits, and an end state when no map
 * loads. render draws the map below a 31-pixel top panel with fuel, score and lives, plus state
 * messages, a gift counter and floating texts kept in fixed slot arrays. Settings, the level and
 * the high score are read from the record store "SCREV" on construction and written back on level
 * loads and game over. activate must run before render, since render uses the images it loads.
 * deactivate drops those images again.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class OptionsScreen extends Screen {
	/**
	 * Set when leaving for the menu mid-game, so the next prepare keeps the current level; every
	 * prepare clears it.
	 */
	public boolean canContinue;
	/**
	 * Forces the panel background to be repainted on the next render; set on entry and when the
	 * screen becomes visible again.
	 */
	private boolean needsFullRedraw;
	/**
	 * Game phase: 1 level intro, 2 gift goal notice, 3 playing, 4 ceiling reached, 5 died, 6
	 * loading a level, 7 no further level.
	 */
	private byte state;
	private int stateTimer;
	public short level;
	public boolean bonusMode;
	private TileMap map;
	public Player2 player;
	private Image panelImage;
	private Image fuelBarImage;
	/**
	 * Compared with the player's fuel and score to decide whether to redraw them; a full redraw
	 * resets them to 0 and -1.
	 */
	private short lastFuel;
	private int lastScore;
	private Image digitsImage;
	private Image gameOverImage;
	private Image giftImage;
	/**
	 * Percent of a level's items that sets giftGoal: 70 plus 10 per difficulty step.
	 */
	public int giftGoalPercent;
	public int giftGoal;
	/**
	 * startLevel is where a fresh game begins and savedLevel is what gets stored; saveProgress
	 * raises both to the level reached.
	 */
	public short startLevel;
	public short savedLevel;
	public int highScore;
	public int difficulty = 1;
	public int frameCounter = 0;
	/**
	 * Each text slot uses four shorts here, with x, y and remaining ticks at offsets 0, 1 and 2.
	 */
	private short[] floatingTextData;
	private String[] floatingTexts;

	private void allocateTextSlots(int slots) {
		// With 20 slots this is 80 shorts.
		floatingTextData = new short[slots << 2];
		floatingTexts = new String[slots];
	}

	/**
	 * Finds the highest free slot. Text is stored only if that index is above 0, and the index is
	 * returned either way, -1 when every slot is taken. Centre alignment moves a 40 by 10 text at
	 * (100, 50) to (80, 45).
	 */
	public final int addFloatingText(int x, int y, String text, int duration, int alignment) {
		int i;
		for (i = floatingTexts.length - 1; i >= 0; i--) {
			if (floatingTexts[i] == null) {
				break;
			}
		}
		if (i > 0) {
			int textWidth = App.font.stringWidth(text);
			int textHeight = App.font.getHeight();

			switch (alignment) {
				case 1: // CENTER
					x -= textWidth >> 1;
					y -= textHeight >> 1;
					break;
				case 2: // CAMERA CENTER
					// Centres the text on the camera position, ignoring x and y.
					x = map.camX - (textWidth >> 1);
					y = map.camY - (textHeight >> 1);
					break;
				case 3: // ABOVE
					x -= textWidth >> 1;
					// Centred horizontally and raised by its height plus 16 pixels.
					y -= (16 + textHeight);
					break;
				default: // LEFT
					break;
			}

			int offset = i << 2;
			floatingTextData[offset] = (short) x;
			floatingTextData[offset + 1] = (short) y;
			floatingTextData[offset + 2] = (short) duration;
			floatingTexts[i] = text;
		}
		return i;
	}

	/**
	 * Each tick a live text rises one pixel and its duration counts down. The test reads the value
	 * before decrementing, so a text with duration 3 rises 3 pixels and is cleared on the fourth
	 * tick.
	 */
	private void updateFloatingTexts() {
		int i = floatingTexts.length - 1;
		int o = i << 2;
		while (i >= 0) {
			if (floatingTexts[i] != null) {
				if (floatingTextData[o + 2]-- == 0) {
					floatingTexts[i] = null;
				} else {
					floatingTextData[o + 1]--;
				}
			}
			i--;
			o -= 4;
		}
	}

	private void drawFloatingTexts(Graphics g) {
		int i = floatingTexts.length - 1;
		int o = i << 2;
		while (i >= 0) {
			if (floatingTexts[i] != null) {
				// Positions are world coordinates converted by the map; the 31 moves them below
				// the panel.
				g.drawString(floatingTexts[i], map.toScreenX(floatingTextData[o]),
						31 + map.toScreenY(floatingTextData[o + 1]), 0);
			}
			i--;
			o -= 4;
		}
	}

	private void clearFloatingTexts() {
		for (int i = floatingTexts.length - 1; i >= 0; i--) {
			floatingTexts[i] = null;
		}
	}

	public OptionsScreen() {
		this.needsFullRedraw = true;
		this.giftGoalPercent = 80;
		this.map = new TileMap();
		this.player = new Player2(this.map);
		this.startLevel = 1;
		this.savedLevel = 1;
		this.highScore = 100;
		this.allocateTextSlots(20);
		// Runs last so saved settings override the defaults set above, including giftGoalPercent
		// through setDifficulty.
		loadProgress();
	}

	@Override
	public final void activate() {
		super.activate();
		System.gc();
		// The first image that fails to load ends the block, leaving it and every later image
		// null.
		try {
			this.panelImage = Image.createImage("/panel.png");
			this.fuelBarImage = Image.createImage("/barra_fuel.png");
			this.digitsImage = Image.createImage("/numeros_t.png");
			this.gameOverImage = Image.createImage("/game_over.png");
			this.giftImage = Image.createImage("/regalo_p.png");
		} catch (IOException ignored) {
		}
		this.map.loadAssets();
		this.player.loadImages();
	}

	@Override
	public final void deactivate() {
		super.deactivate();
		// Drops the references activate created so the images can be garbage collected while the
		// screen is inactive.
		this.player.releaseImages();
		this.map.unloadAssets();
		this.giftImage = null;
		this.gameOverImage = null;
		this.digitsImage = null;
		this.fuelBarImage = null;
		this.panelImage = null;
	}

	/**
	 * Always returns true. When canContinue is false it is a fresh start at startLevel in the
	 * loading state; otherwise the current level is kept, and play is paused only if a level was
	 * running.
	 */
	@Override
	public final boolean prepare() {
		App.stopMusic();
		System.gc();
		// Clears held keys so a press from the previous screen does not act here.
		DisplayManager.instance.keyState = 0;

		// The top 31 pixels are taken by the panel
		this.map.setViewSize(
				DisplayManager.instance.getWidth(),
				DisplayManager.instance.getHeight() - 31
		);

		if (this.canContinue) {
			if (this.state == 3) {
				// Resuming into active play starts paused; onKey clears the pause on the next key
				// press.
				DisplayManager.instance.paused = true;
			}
		} else {
			this.level = this.startLevel;
			this.bonusMode = false;
			// State 6 loads the map for startLevel on the next update.
			this.state = 6;
			this.player.resetGame();
		}

		this.canContinue = false;
		this.needsFullRedraw = true;
		clearFloatingTexts();
		return true;
	}

	@Override
	public final void onLeave() {
		// The menu cursor lands on item 1 when the game can be continued, otherwise item 0.
		App.menuScreen.menuCursor = (byte) (this.canContinue ? 1 : 0);
	}

	@Override
	public final void onVisibilityChanged(boolean isVisible) {
		if (isVisible) {
			DisplayManager.instance.keyState = 0;
			// Returning during play keeps any pause until a key press; every other state unpauses
			// at once.
			if (this.state != 3) {
				DisplayManager.instance.paused = false;
			}
			this.needsFullRedraw = true;
		}
	}

	@Override
	public final void onKey(int key) {
		if (DisplayManager.instance.paused) {
			DisplayManager.instance.paused = false;
		}
	}

	public final void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
		// Difficulty 0 gives 70 percent, 1 gives 80 and 2 gives 90.
		this.giftGoalPercent = 70 + (10 * difficulty);
	}

	private void loadProgress() {
		// Record layout: byte 0 bit 0 is the music flag, byte 1 the language, byte 2 the
		// difficulty, byte 3 the level, and bytes from 4 the high score as an int. With no saved
		// data the constructor defaults stay and firstRun is left unchanged.
		byte[][] savedData = DisplayManager.loadRecords("SCREV");

		if (savedData != null) {
			byte flags = savedData[0][0];
			App.musicEnabled = (flags & 1) != 0;
			App.languageIndex = savedData[0][1];
			setDifficulty(savedData[0][2]);
			this.startLevel = this.savedLevel = (short) savedData[0][3];
			this.highScore = DisplayManager.readInt(savedData[0], 4);
			App.firstRun = false;
		}
	}

	public final void saveProgress() {
		// Raises highScore, startLevel and savedLevel to the values reached, then writes the
		// 8-byte record in the layout loadProgress reads.
		if (this.player.score > this.highScore) {
			this.highScore = this.player.score;
		}
		if (this.level > this.startLevel) {
			this.startLevel = this.level;
		}
		if (this.level > this.savedLevel) {
			this.savedLevel = this.level;
		}
		byte[][] saveData = new byte[1][8];
		saveData[0][0] = (byte) (App.musicEnabled ? 1 : 0);
		saveData[0][1] = (byte) App.languageIndex;
		saveData[0][2] = (byte) this.difficulty;
		saveData[0][3] = (byte) this.savedLevel;
		DisplayManager.writeInt(this.highScore, saveData[0], 4);
		DisplayManager.saveRecords("SCREV", saveData);
	}

	@Override
	public final void update() {
		if (this.state != 6) {
			// Key bit 0x4000 leaves for the menu from any state except loading. canContinue makes
			// the next entry keep the current level.
			if ((DisplayManager.instance.keyState & 0x4000) != 0) {
				this.canContinue = true;
				DisplayManager.instance.setScreen(App.menuScreen);
				return;
			}
		}

		switch (this.state) {
			case 1:
				// In a normal level a key moves to the gift goal notice, clearing keys so the same
				// press does not also skip it; a bonus level goes straight to play.
				if (DisplayManager.instance.keyState != 0) {
					if (!this.bonusMode) {
						DisplayManager.instance.keyState = 0;
						this.state = 2;
					} else {
						this.state = 3;
					}
				}
				break;
			case 2:
				if (DisplayManager.instance.keyState != 0) {
					this.state = 3;
				}
				break;
			case 3:
				this.map.update();
				this.player.update();

				// Death and reaching the ceiling each wait 50 ticks. If both happen in one tick,
				// the ceiling check runs last and state 4 wins.
				if (this.player.dead) {
					DisplayManager.instance.keyState = 0;
					this.stateTimer = 50;
					this.state = 5;
					if (this.bonusMode) {
						this.player.lives++;
					}
				}
				if (this.player.hitCeiling) {
					DisplayManager.instance.keyState = 0;
					this.stateTimer = 50;
					this.state = 4;
				}
				break;
			case 4:
				if (this.stateTimer-- <= 0) {
					// A bonus level follows only a normal level whose number is a multiple of 5,
					// cleared with every item collected. Level 10 with 12 of 12 items sets
					// bonusMode and keeps level at 10; finishing a bonus level clears bonusMode
					// and advances the level.
					this.bonusMode = (!this.bonusMode && this.map.collectedCount == this.map.itemCount && this.level % 5 == 0);
					if (!this.bonusMode) {
						this.level++;
					}
					this.state = 6;
				}
				break;
			case 5:
				// While the timer runs the map and player keep updating. Afterwards, with a life
				// left, the level reloads and a failed bonus level is skipped; with none the menu
				// is shown and progress saved.
				if (this.stateTimer-- <= 0) {
					if (this.player.lives > 0) {
						if (this.bonusMode) {
							this.bonusMode = false;
							this.level++;
						}
						this.state = 6;
					} else {
						App.menuScreen.menuCursor = 0;
						DisplayManager.instance.setScreen(App.menuScreen);
						saveProgress();
					}
				} else {
					this.map.update();
					this.player.update();
				}
				break;
			case 6:
				clearFloatingTexts();
				// Bonus maps are numbered by level / 5, so the one after level 10 is /bonus2.map.
				boolean loaded = this.map.loadLevel(
						this.bonusMode
								? "/bonus" + (this.level / 5) + ".map"
								: "/level" + this.level + ".map"
				);

				if (loaded) {
					if (!this.bonusMode) {
						saveProgress();
					}
					// The goal is giftGoalPercent of the items, rounded down: 80 * 25 / 100 =
					// 20. A single item needs 1.
					this.giftGoal = (this.map.itemCount == 1) ? 1 : this.giftGoalPercent * this.map.itemCount / 100;
					this.player.startLevel();
					this.state = 1;
				} else {
					// When the map fails to load, a normal level steps back to the last one
					// reached. State 7 then shows the game over image for 100 ticks before the
					// text screen.
					if (!this.bonusMode) {
						this.level--;
					}
					this.stateTimer = 100;
					this.state = 7;
				}
				break;
			case 7:
				if (this.stateTimer-- <= 0) {
					App.menuScreen.menuCursor = 0;
					App.textScreen.mode = 2;
					DisplayManager.instance.setScreen(App.textScreen);
				}
				break;
			default:
				break;
		}
		// Reached by every update that does not leave for the menu, whatever the state.
		updateFloatingTexts();
		this.frameCounter++;
	}

	/**
	 * Draws number right-aligned, with the bottom-right of its last digit at (x, y), in cells from
	 * a strip of ten glyphs that overlap by one pixel. Only the lowest digits appear and shorter
	 * numbers get leading zeros: 1234 in 3 digits shows 234, and 5 in 5 digits shows 00005.
	 */
	private void drawNumber(int x, int y, int number, int digits, Graphics g, int highlight) {
		int charWidth = this.digitsImage.getWidth();
		int charHeight = this.digitsImage.getHeight() / 10;

		// A highlight whose top byte is not 0xFF first fills the number area with that colour, so
		// 0 gives black and 0xFF000000 skips the fill.
		if ((highlight & 0xFF000000) != 0xFF000000) {
			g.setColor(highlight);
			int w = digits * (charWidth - 1);
			g.setClip(x - w + 1, y - charHeight + 1, w, charHeight);
			g.fillRect(x - w + 1, y - charHeight + 1, w, charHeight);
		}
		x -= charWidth - 1;
		y -= charHeight - 1;

		// Digits are drawn right to left from a vertical strip of 0-9
		while (digits-- > 0) {
			int d = number % 10;
			g.setClip(x, y, charWidth, charHeight);
			// Shifting the strip up by d cells brings glyph d into the clip; digit 3 in 12-pixel
			// cells draws the image 36 pixels up.
			g.drawImage(this.digitsImage, x, y - (d * charHeight), 0);
			number /= 10;
			x -= charWidth - 1;
		}
	}

	/**
	 * Draws one or two lines centred on the screen, the first just above the middle, each over a
	 * black shadow 2 pixels right and down. Anchor 17 is Graphics.TOP combined with
	 * Graphics.HCENTER.
	 */
	private static void drawCenteredMessage(String line1, String line2, Graphics g) {
		int w = DisplayManager.instance.getWidth() >> 1;
		int h = DisplayManager.instance.getHeight() >> 1;

		int fontHeight = App.font.getHeight();
		g.setColor(0x00000000);
		g.drawString(line1, w + 2, h + 2 - fontHeight, 17);
		if (line2 != null) {
			g.drawString(line2, w + 2, h + 2, 17);
		}
		g.setColor(App.highlightColor);
		g.drawString(line1, w, h - fontHeight, 17);
		if (line2 != null) {
			g.drawString(line2, w, h, 17);
		}
	}

	@Override
	public final void render(Graphics g) {
		int screenWidth = DisplayManager.instance.getWidth();
		int height = DisplayManager.instance.getHeight();
		// Horizontal shift that centres the panel image; panel items such as the fuel bar at +90
		// are placed relative to it.
		int centeringOffset = (screenWidth - this.panelImage.getWidth()) >> 1;

		// The map is not drawn while a level is loading
		if (this.state != 6) {
			this.map.render(g, 0, 31);
		}
		g.setClip(0, 0, screenWidth, height);
		g.setFont(App.font);

		// Resetting lastFuel and lastScore lets the checks below repaint fuel and score over the
		// fresh panel.
		if (this.needsFullRedraw) {
			g.setColor(0x00000000);
			g.fillRect(0, 0, screenWidth, this.panelImage.getHeight());
			g.drawImage(this.panelImage, centeringOffset, 0, 0);
			this.lastFuel = 0;
			this.lastScore = -1;
			this.needsFullRedraw = false;
		}

		switch (this.state) {
			case 1:
				if (this.bonusMode) {
					drawCenteredMessage(App.texts[2], null, g);
				} else {
					drawCenteredMessage(App.texts[0] + " " + this.level, null, g);
				}
				break;
			case 2:
				drawCenteredMessage(App.texts[8], Integer.toString(this.giftGoal) + App.texts[9], g);
				break;
			case 4:
				if (this.map.collectedCount == this.map.itemCount) {
					drawCenteredMessage(App.texts[1], App.texts[7], g);
				} else {
					drawCenteredMessage(App.texts[1], App.texts[6] + ": " + this.map.collectedCount + "/" + this.map.itemCount, g);
				}
				break;
			case 5:
				// With no lives left this case falls through to case 7 and shows the game over
				// image; with lives left it draws nothing.
				if (this.player.lives > 0) {
					break;
				}
			case 7:
				g.drawImage(this.gameOverImage,
						(screenWidth - this.gameOverImage.getWidth()) >> 1,
						(height - this.gameOverImage.getHeight()) >> 1,
						0);
				break;
			default:
				break;
		}

		// Floating texts live in the game-view region
		g.setClip(0, 31, screenWidth, height - 31);
		g.setColor(App.highlightColor);
		drawFloatingTexts(g);

		if (DisplayManager.instance.paused) {
			drawCenteredMessage(App.texts[5], null, g);
		}

		// Panel values and the gift counter are not drawn while a level is loading
		if (this.state != 6) {
			g.setClip(0, 0, screenWidth, height);

			if (this.player.fuel != this.lastFuel) {
				int fuelWidth = this.fuelBarImage.getWidth();
				int fuelHeight = this.fuelBarImage.getHeight();
				// A fuel value of 128 fills the bar. Fuel 64 on a 40-pixel bar shows 20 pixels,
				// and the rest is painted black.
				int width = this.player.fuel * fuelWidth / 128;
				g.drawImage(this.fuelBarImage, centeringOffset + 90, 19, 0);
				g.setColor(0x00000000);
				g.fillRect(centeringOffset + 90 + width, 19, fuelWidth - width, fuelHeight);
			}

			if (this.lastScore != this.player.score) {
				// Score uses 5 digits and lives 1, each right-aligned 5 pixels past its panel
				// position.
				drawNumber(centeringOffset + 128 + 5, 13, this.player.score, 5, g, 0);
			}
			drawNumber(centeringOffset + 163 + 5, 13, this.player.lives, 1, g, 0);

			// The gift counter stays visible while below the gift goal, then blinks, shown 4 of
			// every 8 frames.
			if (this.map.collectedCount < this.giftGoal || (this.frameCounter & 0x7) <= 3) {
				g.setClip(0, 0, screenWidth, height);
				g.drawImage(this.giftImage, screenWidth - 37, height - 19, 0);
				// 0xFF000000 skips the background fill so the count draws over the map; only the
				// last two digits show.
				drawNumber(screenWidth - 3, height - 4, this.map.collectedCount, 2, g, 0xFF000000);
			}
		}
	}
}
