/*
 * Keeps up to 15 falling spikes, each an x/y pair in spikePositions with a countdown in
 * spikeTimers. A new spike waits 20 updateSpikes calls, shaking when drawn, and then drops 5
 * pixels per call. Once it falls below the view it is removed by shifting later entries down.
 * collidesWith tests a box against every spike's hitbox.
 */
package unnamed;

import app.App;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player {
	private TileMap level;

	public Image spikeImage;

	private CollisionBox spikeHitbox;

	public short spikeCount;

	public short[] spikePositions;

	public byte[] spikeTimers;

	public Player(TileMap level) {
		this.level = level;
		try {
			this.spikeImage = Image.createImage("/pincho.png");
		} catch (IOException ignored) {
		}
		this.spikeHitbox = new CollisionBox((byte) 2, (byte) 1, (byte) 8, (byte) 24);
		// Two shorts per spike, x then y, for the same 15 slots as spikeTimers.
		this.spikePositions = new short[30];
		this.spikeTimers = new byte[15];
		this.spikeCount = 0;
	}

	public final void addSpike(short worldX, short worldY) {
		// Spikes beyond 15 are dropped.
		if (this.spikeCount < 15) {
			this.spikePositions[this.spikeCount << 1] = worldX;
			this.spikePositions[(this.spikeCount << 1) + 1] = worldY;
			this.spikeTimers[this.spikeCount] = 20;
			this.spikeCount++;
		}
	}

	public final void updateSpikes() {
		int i = this.spikeCount - 1;

		// Walking from the end means a removal shifts only entries already processed, so none is
		// skipped or updated twice.
		while (i >= 0) {
			if (this.spikeTimers[i] > 0) {
				this.spikeTimers[i]--;
			} else if (this.level.toScreenY((this.spikePositions[(i << 1) + 1] = (short) (this.spikePositions[(i << 1) + 1] + 5))) > this.level.viewHeight) {
				for (int j = i << 1; j < this.spikeCount - 1 << 1; j++) {
					this.spikePositions[j] = this.spikePositions[j + 2];
				}
				for (int j = i; j < this.spikeCount - 1; j++) {
					this.spikeTimers[j] = this.spikeTimers[j + 1];
				}

				this.spikeCount--;
			}

			i--;
		}

	}

	public final boolean collidesWith(short worldX, short worldY, CollisionBox box) {
		int c = this.spikeCount << 1;

		for (int i = 0; i < c; i += 2) {
			if (TileMap.boxesOverlap(worldX, worldY, box, this.spikePositions[i], this.spikePositions[i + 1], this.spikeHitbox)) {
				return true;
			}
		}

		return false;
	}

	public final void drawSpikes(Graphics g) {
		int c = this.spikeCount << 1;

		for (int i = 0; i < c; i += 2) {
			// While its timer runs, a spike is drawn 0 or 1 pixel to the right at random, so it
			// shakes before falling.
			int jitter = this.spikeTimers[i >> 1] != 0 ? App.random.nextInt() & 1 : 0;
			g.drawImage(this.spikeImage, this.level.toScreenX(this.spikePositions[i] + jitter), this.level.toScreenY(this.spikePositions[i + 1]), 0);
		}

	}
}
