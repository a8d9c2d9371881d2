/*
 * Plays a frame animation from one image whose frames are stacked top to bottom, stepping one
 * frame each time advance has been called ticksPerFrame times. draw shows only the current frame
 * through a clip. After the last frame the animation jumps to loopFrame, or with loopFrame -1 it
 * stops past the end so draw shows nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimatedSprite {
	private Image frameImage;

	public short frameWidth;

	public short frameHeight;

	public byte frameCount;

	public byte currentFrame;

	public byte loopFrame;

	private short frameOffset;

	private short ticksPerFrame;

	private byte tickCounter;

	public short anchorX;

	public short anchorY;

	public AnimatedSprite(Image image, int ax, int ay, int frames, int loopFrame, int tpf) {
		this.frameImage = image;
		this.frameWidth = (short) image.getWidth();
		// For a 64-pixel-tall image with 4 frames, each frame is 16 pixels high.
		this.frameHeight = (short) (image.getHeight() / frames);
		this.frameCount = (byte) frames;
		this.ticksPerFrame = (short) tpf;
		this.tickCounter = 0;
		// setFrame must run after frameHeight is set, since it derives the pixel offset from it.
		this.setFrame(0);
		this.loopFrame = (byte) loopFrame;
		this.anchorX = (short) ax;
		this.anchorY = (short) ay;
	}

	public final void advance() {
		if (++this.tickCounter == this.ticksPerFrame) {
			if (this.currentFrame < this.frameCount) {
				this.currentFrame = (byte) (this.currentFrame + 1);
			}

			// With loopFrame -1, currentFrame rests at frameCount, which draw treats as finished.
			if (this.currentFrame >= this.frameCount && this.loopFrame != -1) {
				this.currentFrame = this.loopFrame;
			}

			// Frame 2 of 16-pixel frames starts 32 pixels down the image.
			this.frameOffset = (short) (this.frameHeight * this.currentFrame);
			this.tickCounter = 0;
		}
	}

	public final void setFrame(int index) {
		this.currentFrame = (byte) index;
		this.frameOffset = (short) (this.frameHeight * this.currentFrame);
	}

	public final void draw(int screenX, int screenY, Graphics g) {
		if (this.currentFrame < this.frameCount) {
			int clipX = g.getClipX();
			int clipY = g.getClipY();
			int clipW = g.getClipWidth();
			int clipH = g.getClipHeight();
			// Clips to one frame cell at the anchor-adjusted position, then draws the image
			// shifted up by frameOffset so only that frame shows; the previous clip is restored
			// afterwards.
			g.clipRect(screenX - this.anchorX, screenY - this.anchorY, this.frameWidth, this.frameHeight);
			g.drawImage(this.frameImage, screenX - this.anchorX, screenY - this.anchorY - this.frameOffset, 0);
			g.setClip(clipX, clipY, clipW, clipH);
		}
	}
}
