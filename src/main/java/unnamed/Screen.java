/*
 * Base for game screens run by DisplayManager: setScreen calls activate, prepare, onLeave and
 * deactivate, and each frame calls update and render.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	public boolean active = false;
	public abstract boolean prepare();
    public void onLeave() {}
	public void activate() {
		this.active = true;
	}

	public void deactivate() {
		this.active = false;
	}

    public void onVisibilityChanged(boolean visible) {}
    public void onKey(int keyCode) {}
    public abstract void update();
    public abstract void render(Graphics g);
}
