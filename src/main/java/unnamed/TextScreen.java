package unnamed;

import app.App;

import javax.microedition.lcdui.Graphics;

/**
 * Pantalla de texto desplazable.
 */
public final class TextScreen extends Screen {
	
	/**
	 * Modo de visualización.
	 *  - 0: Texto de ayuda.
	 *  - 1: Valores de configuración.
	 *  - 2: Texto del final del juego.
	 *  - 3: Texto de ayuda, volviendo a la pantalla de opciones.
	 *  - 4: Texto acerca del juego.
	 */
	public byte mode;
	
	/**
	 * Desplazamiento del texto.
	 */
	public int scrollPos;

	/**
	 * Posición máxima de desplazamiento.
	 */
	public int scrollMax;

	/**
	 * Posición mínima de desplazamiento.
	 */
	public int scrollMin;

	/**
	 * Velocidad de desplazamiento del texto.
	 */
	public int scrollSpeed;

	/**
	 * Líneas de texto partidas.
	 */
	public String[] lines;
	
	/**
	 * Ubicación horizontal de las líneas de texto.
	 */
	public short[] lineX;

	/**
	 * Carga un texto para mostrarlo, e inicializa la ubicación horizontal
	 * {@link #lineX}, los límites de desplazamiento vertical y la velocidad de
	 * desplazamiento {@link #scrollSpeed}.
	 */
	public final boolean prepare() {
		// Clears pending keys so the key that opened the screen does not close it at once.
		DisplayManager.instance.keyState = 0;
		
		System.gc();
		
		// Carga las líneas a mostrar.
		int width = DisplayManager.instance.getWidth();
		int height = DisplayManager.instance.getHeight();
		switch (mode) {
			case 0:
			case 3:
				lines = App.loadWrappedText(App.localizedPath("help"), App.font, width - 5);
				break;
				
			case 1:
				// Shows labels from texts[3] and texts[4] paired with the current option values.
				lines = new String[] { App.texts[3], String.valueOf(App.optionsScreen.highScore), App.texts[4], String.valueOf(App.optionsScreen.savedLevel) };
				break;
			
			case 2:
				lines = App.loadWrappedText(App.localizedPath("ending"), App.font, width - 5);
				break;
				
			case 4:
				lines = App.loadWrappedText(App.localizedPath("about"), App.font, width - 5);
				break;
		}
		
		// Calcula la altura del texto.
		int textHeight = lines.length * App.font.getHeight();
		
		switch (mode) {
			case 0:
				scrollMax = scrollPos = 0;
				scrollSpeed = 0;
				// Help starts at the top and can scroll up only as far as the text exceeds the
				// screen.
				scrollMin = -Math.max(0, textHeight - height);
				break;
				
			case 1:
				scrollPos = 0;
				// Min and max equal, so the settings stay fixed and vertically centred.
				scrollMax = scrollMin = (height - textHeight) >> 1;
				scrollSpeed = 0;
				break;
				
			case 2:
				scrollMax = scrollPos = height;
				// The ending starts below the screen and scrolls until 30 pixels past the last
				// line, then returns to the menu.
				scrollMin = -textHeight - 30;
				scrollSpeed = -1;
				break;
			
			case 3:
			case 4:
				scrollMax = scrollPos = height;
				// Longer text scrolls until its end is visible; shorter text stops centred.
				scrollMin = (textHeight > height) ? -Math.max(0, textHeight - height) : (height - textHeight) >> 1;
				scrollSpeed = -1;
				break;
		}
		
		// Calcula la alineación de las líneas.
		lineX = new short[lines.length];
		for (int i = 0; i < lines.length; i++) {
			// Centres each line horizontally; lines wider than the screen get a negative x.
			lineX[i] = (short) ((width - App.font.stringWidth(lines[i])) >> 1);
		}
		
		return true;
	}
	
	/**
	 * Elimina los datos especificados en {@link #prepare()}.
	 */
	public final void onLeave() {
		lineX = null;
		for (int i = 0; i < lines.length; i++) {
			lines[i] = null;
		}
		lines = null;
	}
	
	public final void activate() {
		super.activate();
	}
	
	public final void deactivate() {
		super.deactivate();
	}
	
	/**
	 * Pausa la pantalla al ocultarse y la reanuda al mostrarse.
	 * 
	 * @param enabled
	 *            {@code true} si la pantalla se muestra, {@code false} si
	 *            se oculta.
	 */
	public final void onVisibilityChanged(boolean enabled) {
		DisplayManager.instance.paused = !enabled;
	}
	
	/**
	 * Actualiza el estado de la pantalla en cada cuadro.
	 */
	public final void update() {
		// Comprueba si ocurrió un evento de alguna
		// tecla, para cerrar la escena.
		if ((DisplayManager.instance.keyState & 0x7011) != 0) {
			DisplayManager.instance.setScreen((mode == 3) ? App.optionsScreen : App.menuScreen);
			return;
		}
		
		// Only mode 0 lets the user scroll, accelerating up to 5 pixels per frame and easing back
		// to 0 on release.
		if (mode == 0) {
			if (DisplayManager.instance.isKeyDown(8)) {
				if (scrollSpeed < 5) {
					scrollSpeed++;
				}
			} else if (DisplayManager.instance.isKeyDown(9)) {
				if (scrollSpeed > -5) {
					scrollSpeed--;
				}
			} else {
				if (scrollSpeed < 0) {
					scrollSpeed++;
				}
				if (scrollSpeed > 0) {
					scrollSpeed--;
				}
			}
		}
		
		// Si el movimiento vertical es tal que el texto está arriba o abajo del
		// límite, devolver el desplazamiento al límite.
		scrollPos += scrollSpeed;
		if (scrollPos > scrollMax) {
			scrollPos = scrollMax;
		}
		if (scrollPos < scrollMin) {
			scrollPos = scrollMin;
		}
		
		// Volver al menú al final del juego.
		if (mode == 2) {
			if (scrollPos <= scrollMin) {
				DisplayManager.instance.setScreen(App.menuScreen);
			}
		}
	}
	
	/**
	 * Dibuja la pantalla.
	 * 
	 * @param graphics
	 *            Contexto gráfico.
	 */
	public final void render(final Graphics graphics) {
		// Dibuja el fondo.
		App.drawBackground(graphics);
		// Dibuja los copos de nieve atrás del texto.
		App.drawParticles(graphics, App.passBack);
		
		// Espacio vertical del texto.
		graphics.setFont(App.font);
		final int lineSpacing = App.font.getHeight();
		
		// Calcula los límites de las líneas visibles.
		int firstLine = -scrollPos / lineSpacing;
		if (firstLine < 0) {
			firstLine = 0;
		}
		int lastLine = (DisplayManager.instance.getHeight() - scrollPos) / lineSpacing;
		if (lastLine >= lines.length) {
			lastLine = lines.length - 1;
		}
		
		// Vertical depending on position.
		int y = scrollPos + firstLine * lineSpacing;
		
		// Dibuja las líneas entre los límites dados.
		for (int i = firstLine; i <= lastLine; i++) {
			graphics.setColor(0x000000);
			// Black copy offset by 2 pixels gives a drop shadow under the highlighted text.
			graphics.drawString(lines[i], lineX[i] + 2, y + 2, 0);
			graphics.setColor(App.highlightColor);
			graphics.drawString(lines[i], lineX[i], y, 0);
			y += lineSpacing;
		}
		
		// Dibuja los copos de nieve delante del texto.
		App.drawParticles(graphics, App.passFront);
	}

}
