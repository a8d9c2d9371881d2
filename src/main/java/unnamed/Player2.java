/*
 * Simulates and draws the player in a scrolling tile level. update turns the held-key mask into
 * thrust, fuel use and horizontal speed, moves the player, scrolls the level and resolves tile
 * contact into pickups or death; render draws the body and flames or, after death, an explosion
 * and then smoke particles. loadImages must run before render or any death, resetGame before a new
 * game, and startLevel before each level's first update. A five-tick timer limits gravity and drag
 * to every fifth update.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 {
	// State
	private byte frame;

	// Animated sprites
	private AnimatedSprite sprite;
	/**
	 * Indexed by the first byte of each flame offset row.
	 */
	private AnimatedSprite[] fireSprites;

	/**
	 * One row per frame 0 to 4 giving {fire sprite index, x offset, y offset} from the player's
	 * screen position; A and B are the two flames drawn together.
	 */
	private byte[][] flameOffsetsA = {{1,-5,15},{1,-9,14},{0,-10,11},{2,-11,10},{2,-13,7}};
	private byte[][] flameOffsetsB = {{1,15,7},{1,13,10},{0,12,11},{2,11,14},{2,7,15}};

	public AnimatedSprite explosionSprite;
	// Position and velocity
	public int posX, posY;
	public int velX, velY;

	// Collision info
	public CollisionBox hitbox;

	// Various states
	public boolean flaming;
	public boolean hitCeiling;
	/**
	 * Ranges from 0 to 128; each tick of thrust spends 1.
	 */
	public short fuel;

	// Player stats
	public int score;
	public int lives;
	/**
	 * 0 for a collision, which explodes and bounces; 1 for falling into lava.
	 */
	public int deathType;
	public boolean dead;
	public int nextExtraLifeScore;

	// Level and internal timer
	private TileMap level;
	private int timer;

	// Particle system for death animation
	public AnimatedSprite smokeSprite;
	/**
	 * Eight slots of four ints: state (0 is free), frame counter, and level x and y.
	 */
	public int[] particles = new int[32];

	public final void loadImages() {
		// If an image fails, the sprites created before it are kept and the rest stay null.
		try {
			this.sprite = new AnimatedSprite(Image.createImage("/gordo_t.png"), 0xF, 0xE, 10, 0, 0);
			this.fireSprites = new AnimatedSprite[3];
			this.fireSprites[0] = new AnimatedSprite(Image.createImage("/fuego1_t.png"), 4, 0, 3, 0, 2);
			this.fireSprites[1] = new AnimatedSprite(Image.createImage("/fuego2_t.png"), 2, 2, 3, 0, 2);
			this.fireSprites[2] = new AnimatedSprite(Image.createImage("/fuego4_t.png"), 6, 2, 3, 0, 2);
			this.explosionSprite = new AnimatedSprite(Image.createImage("/explosion_t.png"), 0x10, 0x10, 4, -1, 1);
			this.smokeSprite = new AnimatedSprite(Image.createImage("/humo_p.png"), 5, 5, 4, -1, 1);
		} catch (IOException exception) {
		}
	}

	/**
	 * loadImages must run again before the next render.
	 */
	public final void releaseImages() {
		this.fireSprites = null;
		this.smokeSprite = null;
		this.explosionSprite = null;
		this.sprite = null;
	}

	public final void resetGame() {
		this.lives = 3;
		this.score = 0;
		// An extra life is earned every 5000 points.
		this.nextExtraLifeScore = 5000;
	}

	public final void startLevel() {
		this.posX = this.level.startX;
		this.posY = this.level.startY;
		this.velX = this.velY = 0;
		this.dead = false;
		this.flaming = false;
		this.hitCeiling = false;
		this.fuel = 128;
		this.frame = 2;
		
		// Zeroing the state field alone frees a slot.
		for (int i = particles.length - 4; i >= 0; i -= 4) {
			particles[i] = 0;
		}
		level.scrollTo(this.posX, this.posY, false);
		this.timer = 5;
	}

	private void die(int type) {
		// Only the first death per life counts, so lives drop once.
		if (!this.dead) {
			this.deathType = type;
			this.lives--;
			this.sprite.setFrame(type == 0 ? 6 : 5);
			// For lava the explosion starts at frameCount, which already counts as finished.
			this.explosionSprite.setFrame(type == 0 ? 0 : this.explosionSprite.frameCount);
			this.smokeSprite.setFrame(0);
			this.dead = true;
			if (type == 0) {
				int dir;
				// Bounces away from the current horizontal motion; when standing still,
				// randomBelow(2) picks it, with 0 meaning left. A velX of 2 gives -1, which is
				// then scaled by randomRange(3, 4).
				this.velX = (dir = -App.sign(this.velX)) == 0 && (dir = App.randomBelow(2)) == 0 ? -1 : dir;
				this.velX *= App.randomRange(3, 4);
				this.velY = -5;
			} else {
				this.velX = 0;
				this.velY = -4;
			}
		}
	}

	private void drawParticles(Graphics g) {
		boolean spawned = false;
		// Scans from the last slot down; each call spawns at most one particle, in the highest
		// free slot.
		int i = this.particles.length - 4;
		
		while (i >= 0) {
			if (this.particles[i] == 0) { // lifetime / state == 0 -> inactive slot
				if (!spawned) {
					this.particles[i] = 1;
					this.particles[i + 1] = 0; // frame
					this.particles[i + 2] = this.posX + App.randomRange(-6, 6); // X spread
					this.particles[i + 3] = this.posY + App.randomRange(-6, 6); // Y spread
					spawned = true;
				}
			} else {
				// The counter grows every call and the sprite frame is half of it, so counter 5
				// shows frame 2; the slot is freed once the sprite reaches frameCount.
				this.smokeSprite.setFrame(this.particles[i + 1]++ >> 1); // frame advances every other tick
				this.smokeSprite.draw(this.level.toScreenX(this.particles[i + 2]), this.level.toScreenY(this.particles[i + 3]), g);
				if (this.smokeSprite.currentFrame >= this.smokeSprite.frameCount) {
					this.particles[i] = 0;
				}
			}
			i -= 4;
		}
	}

	public final void render(Graphics g) {
		byte[] data;
		int x = this.level.toScreenX(this.posX);
		int y = this.level.toScreenY(this.posY);
		
		if (!this.dead) {
			if (flaming) {
				if ((data = this.flameOffsetsA[this.frame]) != null) {
					this.fireSprites[data[0]].draw(x + data[1], y + data[2], g);
					this.fireSprites[data[0]].advance();
				}
				
				if ((data = this.flameOffsetsB[this.frame]) != null) {
					this.fireSprites[data[0]].draw(x + data[1], y + data[2], g);
					this.fireSprites[data[0]].advance();
				}
			}
			
			// Even frames blink on odd frame counts, showing sprite frames 7, 8 or 9; frame 4
			// gives 9.
			if ((this.frame & 1) == 0 && (App.optionsScreen.frameCounter & 1) != 0) {
				this.sprite.setFrame(7 + (this.frame >> 1));
			} else {
				this.sprite.setFrame(this.frame);
			}
			this.sprite.draw(x, y, g);
		} else {
			this.sprite.draw(x, y, g);
			if (this.deathType == 0) {
				// The explosion runs to its end before any smoke is drawn.
				if (this.explosionSprite.currentFrame < this.explosionSprite.frameCount) {
					this.explosionSprite.draw(x, y, g);
					this.explosionSprite.advance();
					return;
				}
				drawParticles(g);
			}
		}
	
	}

	public final void update() {
		int lastPosY = this.posY;
		this.timer--;
		// With no thrust, gravity adds 1 to velY every fifth tick up to 10 while alive, and 2 up
		// to 20 once dead.
		if (this.dead || this.fuel <= 0 || (DisplayManager.instance.keyState & 273) == 0) { // 0x111 up
			if (!this.dead) {
				if (this.timer == 0 && this.velY < 10) {
					this.velY++;
				}
			} else if (this.timer == 0 && this.velY < 20) {
				this.velY += 2;
			}
			this.flaming = false;
		} else {
			// Thrust lowers velY by 1 each tick, down to -4.
			if (this.velY > -4) {
				this.velY--;
			}
			if (this.fuel > 0) {
				this.fuel--;
			}
			this.flaming = true;
		}
		if (!this.dead) {
			// Left accelerates to -3 and tilts the frame toward 0; when left is released, drag of
			// 1 applies only every fifth tick and the frame eases back to 2.
			if ((DisplayManager.instance.keyState & 0x404) != 0) { // 1028 left
				if (this.velX > -3) {
					this.velX--;
				}
				if (this.frame > 0) {
					this.frame--;
				}
			} else {
				if (this.timer == 0 && this.velX < 0) {
					this.velX++;
				}
				if (this.frame < 2) {
					this.frame++;
				}
			}
			if ((DisplayManager.instance.keyState & 0x808) != 0) { // 2056 right
				if (this.velX < 3) {
					this.velX++;
				}
				if (this.frame < 4) {
					this.frame++;
				}
			} else {
				if (this.timer == 0 && this.velX > 0) {
					this.velX--;
				}
				if (this.frame > 2) {
					this.frame--;
				}
			}
		}
		// The timer is reset only after gravity and drag have used its zero value.
		if (this.timer == 0) {
			this.timer = 5;
		}
		this.posX += this.velX;
		this.posY += this.velY;
		if (!this.dead) {
			level.scrollTo(this.posX, this.posY, false);
			// Lava is measured against the bottom of the hitbox.
			if (this.posY + this.hitbox.bottom > this.level.lavaLevel) {
				die(1);
				return;
			}
			int collisionIndex;
			// -2 means a fatal hit, -1 means no tile touched, and any other value is the index of
			// the tile touched.
			if ((collisionIndex = this.level.checkCollision((short) this.posX, (short) this.posY, this.hitbox)) != -2) {
				if (collisionIndex != -1) {
					// Calculate pixel position of the collected item
					int itemX = (collisionIndex % this.level.mapWidth << 5) + 0x10;
					int itemY = (collisionIndex / this.level.mapWidth << 5) + 0x10;
					// Process tile type
					int tile = this.level.tileIds[collisionIndex];
					switch (tile) {
						// Collected tiles become 3, which the switch ignores, so each item counts
						// once. A score going from 4990 to 5015 earns a life and moves the next
						// threshold to 10000.
						case TileMap.PIECE_GIFT:
							this.score += 25;
							if (this.score >= this.nextExtraLifeScore) {
								this.lives++;
								this.nextExtraLifeScore += 5000;
							}
							this.level.tileIds[collisionIndex] = 3;
							this.level.collectedCount++;
							App.optionsScreen.addFloatingText(itemX, itemY, "+25", 20, 1);
							break;
						case TileMap.PIECE_LIFE:
							// The 1up pickup caps lives at 9; the life from the gift threshold has
							// no cap.
							if (this.lives < 9) {
								this.lives++;
							}
							this.level.tileIds[collisionIndex] = 3;
							App.optionsScreen.addFloatingText(itemX, itemY, "1up", 20, 1);
							break;
						case TileMap.PIECE_FUEL:
							// Fuel pickups add 50, capped at 128.
							this.fuel += 0x32;
							if (this.fuel > 128) {
								this.fuel = 128;
							}
							this.level.tileIds[collisionIndex] = 3;
							break;
						case 3:
							break;
						case TileMap.PIECE_ARROW:
							break;
						case TileMap.PIECE_FINISH:
							break;
						// Any unlisted tile kills.
						default:
							die(0);
							break;
					}
				}
			} else {
				die(0);
			}
			
			// Keep the player below the top until enough items are collected
			if (!App.optionsScreen.bonusMode && this.posY <= 16 && this.level.collectedCount < App.optionsScreen.giftGoal) {
				this.posY = 16;
				this.velY = 0;
				// The message appears only on the tick the player first reaches the limit, placed
				// half a font height above and below the camera position.
				if (lastPosY > 16) {
					int fontHeight = App.font.getHeight() >> 1;
					App.optionsScreen.addFloatingText(this.level.camX, this.level.camY - fontHeight, App.texts[8], 10, 1);
					App.optionsScreen.addFloatingText(this.level.camX, this.level.camY + fontHeight, Integer.toString(App.optionsScreen.giftGoal) + App.texts[9], 10, 1);
				}
			}
			// Reachable only when the limit above does not apply, since that limit holds posY at
			// 16.
			if (this.posY < 0x10) {
				this.hitCeiling = true;
			}
		}
	}

	public Player2(TileMap level) {
		this.level = level;
		this.hitbox = new CollisionBox((byte) -12, (byte) -11, (byte) 10, (byte) 7);
	}
}
