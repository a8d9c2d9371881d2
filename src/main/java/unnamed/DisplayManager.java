/*
 * Runs a MIDP game on one full-screen canvas that owns the update-and-repaint loop, turns key
 * events into a 16-bit held-key mask, and offers helpers for sounds, record stores, resources and
 * images. launch builds the shared instance, makes it the displayed canvas and starts run on a new
 * thread. run ticks and repaints the current screen every frameDelayMs until requestQuit sets
 * quit, then clears the screen and destroys the MIDlet. setScreen swaps screens under the canvas
 * lock. keyState is written by the key callbacks and read by game code through instance during
 * update.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class DisplayManager extends Canvas implements Runnable
{
	public static DisplayManager instance;

    private MIDlet midlet;
    /**
     * volatile so that the loop thread sees the value written by requestQuit on another thread at
     * its next check.
     */
    private volatile boolean quit;
    public boolean paused;
    public boolean visible;
    /**
     * Entries 0 to 14 name the key code for the keyState bit of the same index, and entries 15 to
     * 18 name codes that set two bits at once; codes are compared as bytes, so only codes 0 to 127
     * can match.
     */
    public byte[] keyMap;
    /**
     * Bit i stays set while the key in keyMap[i] is held.
     */
    public short keyState;
    public long frameDelayMs; // 66 -> 15 fps
    public Screen currentScreen;
    /**
     * Whether the incoming screen was already active when set, so setScreen later deactivates only
     * screens it activated itself.
     */
    private boolean screenActive;

    /*
	=====================================================================
	Instance management
	=====================================================================
     */
    private DisplayManager(MIDlet midlet) {
		this.midlet = midlet;
		this.quit = false;
		this.paused = false;
		this.visible = true;
		this.keyState = 0;
		this.frameDelayMs = 66L;
		setFullScreenMode(true);

		// Null when the resource is absent.
		this.keyMap = readResource("/keymap.bin");
	}

    /**
     * The canvas must be current before the thread starts, because run repaints it at once.
     */
    public static DisplayManager launch(MIDlet midlet) {
		instance = new DisplayManager(midlet);
		Display.getDisplay(midlet).setCurrent(instance);
		new Thread(instance).start();
		return instance;
	}

    /*
	=====================================================================
	Zone: Rendering
	=====================================================================
     */
    public final void paint(Graphics g) {
		if (this.visible && this.currentScreen != null) {
			this.currentScreen.render(g);
		}
	}

    /*
	=====================================================================
	Zone: Main game loop
	=====================================================================
     */
    public final void run() {
		while (!this.quit) {
			if (this.visible) {
				long startTime = System.currentTimeMillis();

				// While paused, update is skipped but the frame is still repainted, so the last
				// picture stays on screen.
				if (!this.paused) {
					// Tick the active screen
					if (this.currentScreen != null) {
						this.currentScreen.update();
					}
				}
				repaint();
				// Blocks until paint has finished, so elapsed includes drawing time.
				serviceRepaints();
				long elapsed = System.currentTimeMillis() - startTime;

				// With the default 66 ms, a frame that took 20 ms sleeps 46 ms; a frame longer
				// than frameDelayMs starts the next one with no sleep.
				if (elapsed < this.frameDelayMs) {
					try {
						Thread.sleep(this.frameDelayMs - elapsed);
					} catch (InterruptedException e) {
					}
				}
			} else {
				// While hidden, polls every millisecond for visibility or quit.
				try {
					Thread.sleep(1L);
				} catch (InterruptedException e) {
				}
			}
		}
		// Flags are reset and the screen is cleared, which runs its onLeave and deactivate, before
		// the MIDlet is destroyed.
		this.quit = false;
		this.paused = false;
		setScreen(null);
		this.midlet.notifyDestroyed();
	}

    /*
	=====================================================================
	Zone: Screen management
	=====================================================================
     */
    public final synchronized void requestQuit() {
		this.quit = true;
	}

    /**
     * The outgoing screen is deactivated only if it was not already active when set. A new screen
     * becomes current only when prepare returns true; otherwise currentScreen is left null.
     */
    public final synchronized void setScreen(Screen screen) {
		// onLeave always runs before deactivate, and currentScreen is cleared before the new
		// screen is set up.
		if (this.currentScreen != null) {
			this.currentScreen.onLeave();
			if (!this.screenActive) {
				this.currentScreen.deactivate();
			}
			this.currentScreen = null;
		}
		if (screen != null) {
			this.screenActive = screen.active;
			if (!this.screenActive) {
				screen.activate();
			}
			// A screen whose prepare fails stays activated even though it never becomes current.
			if (!screen.prepare()) {
				return;
			}
			// A screen set while the canvas is hidden is told so at once, as hideNotify would have
			// told it.
			if (!this.visible) {
				screen.onVisibilityChanged(false);
			}
			this.currentScreen = screen;
		}
	}

    /*
	=====================================================================
	Zone: Input
	=====================================================================
     */
    public final void keyPressed(int keyCode) {
		// Folding to the absolute value lets a code and its negation match the same keyMap entry.
		if (keyCode < 0) {
			keyCode = -keyCode;
		}

		int bit;
		// Scans from bit 14 down and stops at the first match, so a code listed twice sets only
		// the higher bit.
		for (bit = 14; bit >= 0; bit--) {
			if (keyCode == this.keyMap[bit]) {
				this.keyState = (short) (this.keyState | 1 << bit);
				break;
			}
		}
		// For example, keyMap[15] sets bits 0 and 2 (0x5), which Player2's masks read as up and
		// left together.
		if (keyCode == this.keyMap[15]) {
			this.keyState = (short) (this.keyState | 0x5);
		}
		if (keyCode == this.keyMap[16]) {
			this.keyState = (short) (this.keyState | 0x9);
		}
		if (keyCode == this.keyMap[17]) {
			this.keyState = (short) (this.keyState | 0x6);
		}
		if (keyCode == this.keyMap[18]) {
			this.keyState = (short) (this.keyState | 0xA);
		}
		// Only presses reach the screen; releases only change keyState.
		if (this.visible && this.currentScreen != null) {
			this.currentScreen.onKey(keyCode);
		}
	}

    public final void keyReleased(int keyCode) {
		if (keyCode < 0) {
			keyCode = -keyCode;
		}

		int bit;
		for (bit = 14; bit >= 0; bit--) {
			if (keyCode == this.keyMap[bit]) {
				this.keyState = (short) (this.keyState & ~(1 << bit));
				break;
			}
		}
		// Releasing a two-bit key clears both bits even when another held key maps to one of them.
		if (keyCode == this.keyMap[15]) {
			this.keyState = (short) (this.keyState & ~0x5);
		}
		if (keyCode == this.keyMap[16]) {
			this.keyState = (short) (this.keyState & ~0x9);
		}
		if (keyCode == this.keyMap[17]) {
			this.keyState = (short) (this.keyState & ~0x6);
		}
		if (keyCode == this.keyMap[18]) {
			this.keyState = (short) (this.keyState & ~0xA);
		}
	}

    public final boolean isKeyDown(int bit) {
		return (this.keyState & 1 << bit) != 0;
	}

    /**
     * Hiding always pauses, so the loop neither updates nor repaints.
     */
    public final void hideNotify() {
		this.visible = false;
		this.paused = true;
		if (this.currentScreen != null) {
			this.currentScreen.onVisibilityChanged(false);
		}
	}

    public final void showNotify() {
		this.visible = true;
		if (this.currentScreen != null) {
			this.currentScreen.onVisibilityChanged(true);
		} else {
			// With a current screen, paused is left as it was, so updates stay stopped until
			// something else clears it.
			this.paused = false;
		}
	}

    /*
	=====================================================================
	Zone: Resource management
	=====================================================================
     */
    private Object createPlayer(String resourcePath, String contentType) {
		// Returns null when the resource is missing or the player cannot be created.
		Player player = null;
		InputStream stream = null;
		
		try {
			if ((stream = getClass().getResourceAsStream(resourcePath)) != null) {
				player = Manager.createPlayer(stream, contentType);
			}
		} catch (Exception e) {
			try {
				stream.close();
			} catch (IOException closeError) { }
		}
		
		return player;
	}

    /**
     * Bit 0 of flags makes the sound loop without end; a null player is ignored and media errors
     * are swallowed.
     */
    private static void startPlayer(Object player, int flags) {
		if (player == null) {
			return;
		}
		
		try {
			if ((flags & 1) != 0) {
				((Player) player).setLoopCount(-1);
			}
			((Player) player).start();
		} catch (MediaException e) { }
	}

    private static void stopPlayer(Object player) {
		if (player != null) {
			try {
				((Player) player).stop();
			} catch (MediaException e) { }
		}
	}

    /**
     * The player is handed out as Object and passed back to playSound and stopSound.
     */
    public final Object createSound(String resourcePath, String contentType) {
		return createPlayer(resourcePath, contentType);
	}

    public final void playSound(Object player, int flags) {
		startPlayer(player, flags);
	}

    public final void stopSound(Object player) {
		stopPlayer(player);
	}

    /**
     * Big-endian: 0x01020304 is stored as bytes 01, 02, 03, 04; readInt is the inverse and masks
     * each byte with 0xFF so negative bytes do not sign-extend.
     */
    public static void writeInt(int value, byte[] bytes, int offset) {
		bytes[offset] = (byte) (value >>> 24);
		bytes[offset+1] = (byte) (value >>> 16);
		bytes[offset+2] = (byte) (value >>> 8);
		bytes[offset+3] = (byte) value;
	}

    public static int readInt(byte[] bytes, int offset) {
		return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16 | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
	}

    public static byte[][] loadRecords(String storeName) {
		byte[][] records = null;
		try {
			int count;
            RecordStore store;
			// Record IDs start at 1, so slot i is read from record i + 1; when the store cannot be
			// opened, null is returned.
			records = new byte[count = (store = RecordStore.openRecordStore(storeName, false)).getNumRecords()][];
			for (int i = 0; i < count; i++) {
				records[i] = store.getRecord(i + 1);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Error: loadRMS()");
		}
		return records;
	}

    public static void saveRecords(String storeName, byte[][] records) {
		try {
			RecordStore store = RecordStore.openRecordStore(storeName, true);
			for (int i = 0; i < records.length; i++) {
				// Records are overwritten in place by index and appended when the store is
				// shorter; records past the array's length are left as they were.
				if (store.getNumRecords() < i + 1) {
					store.addRecord(records[i], 0, records[i].length);
				} else {
					store.setRecord(i + 1, records[i], 0, records[i].length);
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Error: saveRMS()");
		}
	}

    private static void readFully(InputStream in, byte[] b, int offset, int length) throws IOException {
		int bytesRead;
		// Repeats read until exactly length bytes have landed in b from offset onward.
		for (; length > 0; length -= bytesRead) {
			bytesRead = in.read(b, offset, length);
			offset += bytesRead;
		}
	}

    public final byte[] readResource(String resourcePath) {
		byte[] data = null;
		InputStream stream;

		// Returns null when the resource is missing; after an IOException it returns whatever was
		// read before the error.
		if ((stream = getClass().getResourceAsStream(resourcePath)) != null) {
			int size;
			try {
				// When the size is unknown, reads 1024-byte chunks and grows the array each time,
				// so 2500 bytes gives lengths 1024, 2048, 2500. Only the end of the stream ends the
				// loop.
				if ((size = stream.available()) <= 0) {
					byte[] buffer = new byte[1024];
					int bytesRead;
					while ((bytesRead = stream.read(buffer)) != -1) {
						int lastLength;
						byte[] newBuffer = new byte[(lastLength = data != null ? data.length : 0) + bytesRead];
						if (data != null) {
							System.arraycopy(data, 0, newBuffer, 0, data.length);
						}
						System.arraycopy(buffer, 0, newBuffer, lastLength, bytesRead);
						data = newBuffer;
					}
				} else {
					// When available reports a size, the array is allocated once at that size and
					// filled in full.
					data = new byte[size];
					readFully(stream, data, 0, size);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				stream.close();
			} catch (IOException e) {
			}
		}
		return data;
	}

    /**
     * Returns null when the image cannot be loaded.
     */
    public static Image loadImage(String imagePath) {
		Image img = null;
		try {
			img = Image.createImage(imagePath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return img;
	}
}
