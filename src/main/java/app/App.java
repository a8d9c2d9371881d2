package app;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.DisplayManager;
import unnamed.MenuScreen;
import unnamed.OptionsScreen;
import unnamed.TextScreen;

/**
 * MIDlet principal del juego.
 */
public class App extends MIDlet {

	public static MenuScreen menuScreen;
	public static TextScreen textScreen;
	public static OptionsScreen optionsScreen;

	public static int highlightColor = 0xFFCC00;
	public static Font font;
	public static Random random = new Random(System.currentTimeMillis());
	public static String[] texts;
	public static boolean firstRun = true;
	public static int languageIndex = 0;
	public static final String[] languageNames = { "Espa\u00f1ol", "English", "Fran\u00e7aise", "Deutsch", "Portuguese", "Italiano" };
	public static final String[] languageCodes = { "es", "en", "fr", "de", "pt", "it" };
	
	/**
	 * Construye la ruta de un archivo o recurso traducido.
	 * 
	 * @param baseName
	 *            Nombre del archivo.
	 * @return Ruta completa del archivo.
	 */
	public static final String localizedPath(String baseName) {
		// Resources are named "/" + base + "_" + code + ".txt", so "help" in English resolves to
		// "/help_en.txt"; languageIndex must stay within languageCodes.
		return "/" + baseName + "_" + languageCodes[languageIndex] + ".txt";
	}

	/**
	 * Selecciona un número aleatorio entre 0 y otro.
	 * 
	 * @param limit
	 *            Límite exclusivo.
	 * @return Número aleatorio menor que {@code limit}.
	 */
	public static int randomBelow(int limit) {
		// Masking the sign bit keeps the remainder non-negative; limit must be positive or the
		// remainder throws or misbehaves.
		return (random.nextInt() & 0x7FFFFFFF) % limit;
	}
	
	/**
	 * Selecciona un número entre un rango.
	 * 
	 * @param min
	 *            Rango inferior.
	 * @param max
	 *            Rango superior.
	 * @return Número en el rango dado.
	 */
	public static int randomRange(int min, int max) {
		// Both ends are inclusive, e.g. randomRange(-1, 1) yields -1, 0 or 1; max must be at least
		// min.
		return min + (random.nextInt() & 0x7FFFFFFF) % (max - min + 1);
	}

	/**
	 * Devuelve el signo de un número.
	 * 
	 * @param value
	 *            El número.
	 * @return Devuelve -1 si el número es negativo, 0 si es cero, 1 si es
	 *         positivo.
	 */
	public static int sign(int value) {
		if (value < 0) {
		    return -1;
		} else if (value > 0) {
		    return 1;
		} else {
		    return 0;
		}
	}
	
	/**
	 * Limita un número.
	 * 
	 * @param value
	 *            El número.
	 * @param min
	 *            Límite inferior.
	 * @param max
	 *            Límite superior.
	 * @return Un número igual a {@code min} si éste es menor que él,
	 *         {@code max} si éste es mayor, o el mismo número en otro caso.
	 */
	public static int clamp(int value, int min, int max) {
		// Reversed bounds are swapped, so clamp(5, 10, 0) returns 5 rather than always hitting one
		// limit.
		if (min > max) {
			// Swap por orden.
			int tmp = min;
			min = max;
			max = tmp;
		}
		if (value < min) {
			value = min;
		}
		if (value > max) {
			value = max;
		}
		return value;
	}

	/**
	 * Tamaño de los mosaicos del fondo.
	 */
	public static int tileSize = 64;
	
	/**
	 * X del fondo animado.
	 */
	public static int backgroundX = 0;
	
	/**
	 * Y del fondo animado.
	 */
	public static int backgroundY = 0;
	
	/**
	 * Imagen del fondo.
	 */
	public static Image background;
	
	/**
	 * Dibuja el fondo.
	 * 
	 * @param g
	 *            Contexto gráfico.
	 */
	public static void drawBackground(Graphics g) {
		// A failed load leaves background null and the load is retried on every frame.
		if (background == null) {
			try {
				background = Image.createImage("/fondo.png");
			} catch (IOException e) {}
		}
		
		// Aligns the first tile to a 64-pixel boundary behind the scroll offset; the mask is fixed
		// at 64 and only matches while tileSize is 64.
		int startX = (backgroundX & ~0x3f) - backgroundX;
		int startY = (backgroundY & ~0x3f) - backgroundY;
		int width = DisplayManager.instance.getWidth();
		int height = DisplayManager.instance.getHeight();
		for (int y = startY; y < height; y += tileSize) {
			for (int x = startX; x < width; x += tileSize) {
				g.drawImage(background, x, y, 0);
			}
		}
		
		// Moving both offsets each frame scrolls the tiled background diagonally.
		backgroundX++;
		backgroundY--;
	}
	
	/**
	 * Número de partículas para el efecto de caída de nieve.
	 */
	public static int particleCount;
	
	/**
	 * Sistema de partículas con los datos de posición y velocidad de caída de
	 * cada copo de nieve.
	 */
	public static short[] particles;
	
	/**
	 * Mapas de bits de nieve.
	 */
	public static Image[] particleImages = { Image.createImage(1, 1), Image.createImage(2, 2), Image.createImage(3, 3) };
	
	/**
	 * Fase 1 del dibujado de la nieve, en la cual ésta se dibuja detrás de los
	 * mensajes.
	 */
	public static int passBack = 1;
	
	/**
	 * Fase 2 del dibujado de la nieve, en la cual ésta se dibuja delante de los
	 * mensajes.
	 */
	public static int passFront = 2;
	
	/**
	 * Dibuja una fase del efecto de caída de nieve.
	 * 
	 * @param g
	 *            Contexto gráfico.
	 * @param phase
	 *            Fase a dibujar.
	 */
	public static void drawParticles(Graphics g, int phase) {
		if (particles == null) {
			// One snowflake per 360 square pixels, e.g. 240x320 gives 213 flakes; computed once,
			// so a later screen size change is not reflected.
			particleCount = DisplayManager.instance.getWidth() * DisplayManager.instance.getHeight() * 100 / 36000;
			// Four shorts per flake: layer (0 means inactive, 1 to 3 is size and fall speed), x, y
			// and one unused slot.
			particles = new short[particleCount << 2];
		}
		
		for (int i = 0, p = 0; p != particleCount; p++, i += 4) {
			// The back pass only draws layer-1 flakes; all movement and spawning happens in the
			// front pass, so the back pass must run first each frame.
			if (phase == passBack) {
				// Sólo dibuja los copos de esta fase, sin moverlos.
				if (particles[i] == phase) {
					g.drawImage(particleImages[particles[i] - 1], particles[i + 1], particles[i + 2], 0);
				}
			} else {
				if (particles[i] != 0) {
					particles[i + 1] += randomRange(-1, 1);
					// Baja el copo de nieve.
					if ((particles[i + 2] += particles[i]) > DisplayManager.instance.getHeight()) {
						particles[i] = 0;
					}
				} else if (randomBelow(50) == 0) {
					particles[i] = (short) randomRange(1, 3);
					particles[i + 1] = (short) randomBelow(DisplayManager.instance.getWidth());
					particles[i + 2] = 0;
				}
				// The front pass draws layers 2 and 3, which the back pass skipped.
				if (particles[i] >= phase) {
					g.drawImage(particleImages[particles[i] - 1], particles[i + 1], particles[i + 2], 0);
				}
			}
		}
	}
	
	/**
	 * Indica si hay música disponible o no.
	 */
	public static boolean musicAvailable = false;
	
	/**
	 * Indica la activación o desactivación de la música.
	 */
	public static boolean musicEnabled = true;
	
	/**
	 * Reproductor de música actualmente cargado. Al detener la música, este
	 * valor pasa a ser {@code null}.
	 */
	public static Object currentPlayer = null;
	
	/**
	 * Pista actual.
	 */
	private static String currentTrack = null;
	
	/**
	 * Reproduce una pista de música. Si la música no está disponible o si está
	 * deshabilitada, se omite la operación. Si la pista es la actualmente
	 * reproduciéndose, no se retoma desde el principio; simplemente se omite
	 * la operación.
	 * 
	 * @param name
	 *            Nombre de la pista.
	 * @param loops
	 *            Repeticiones a efectuar.
	 */
	public static final void playMusic(String name, int loops) {
		// Compares by reference, so the same track is only skipped when the same String instance
		// is passed.
		if (musicAvailable && musicEnabled && name != currentTrack) {
			// The previous player is stopped before a new one is created so only one plays at a
			// time.
			stopMusic();
			currentTrack = name;
			currentPlayer = DisplayManager.instance.createSound(name, "audio/midi");
			DisplayManager.instance.playSound(currentPlayer, loops);
		}
	}
	
	/**
	 * Detiene la reproducción de la música.
	 */
	public static final void stopMusic() {
		if (currentPlayer != null) {
			currentTrack = null;
			DisplayManager.instance.stopSound(currentPlayer);
			currentPlayer = null;
		}
	}
	
	/**
	 * Inicia la aplicación.
	 * 
	 * @exception MIDletStateChangeException
	 *                si la aplicación no pudo iniciarse.
	 */
	public final void startApp() throws MIDletStateChangeException {
		System.gc();
		
		// startApp can run again after a pause; this block only initialises on the first call.
		if (DisplayManager.instance == null) {
			DisplayManager.launch(this);

			// Inicializa las pantallas.
			menuScreen = new MenuScreen();
			optionsScreen = new OptionsScreen();
			textScreen = new TextScreen();

			// Lee las marcas del recurso de configuración.
			InputStream in = getClass().getResourceAsStream("/c");
			// Each of the first three bytes of "/c" enables one screen's onShow when it is not
			// '0'; a missing resource or short read stops the remaining checks silently.
			try {
				if (in.read() != '0') {
					menuScreen.activate();
				}
				if (in.read() != '0') {
					optionsScreen.activate();
				}
				if (in.read() != '0') {
					textScreen.activate();
				}
				in.close();
			} catch (Exception e) {}

			// Comprueba si el archivo de música está disponible.
			if ((in = getClass().getResourceAsStream("/title.mid")) != null) {
				musicAvailable = true;
				try {
					in.close();
				} catch (IOException e) {}
			}
			
			// Prepara la fuente.
			font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
			
			// Los textos a utilizar.
			texts = loadWrappedText(localizedPath("texts"), null, 0);

			// Muestra el menú.
			DisplayManager.instance.setScreen(menuScreen);
		}
	}

	/**
	 * Pausa la aplicación.
	 */
	public final void pauseApp() {
	}

	/**
	 * Destruye la aplicación.
	 * 
	 * @param unconditional
	 *            {@code true} si la aplicación debe ser destruída, o
	 *            {@code false} si ésta tiene la opción de prevenir su
	 *            destrucción.
	 * @exception MIDletStateChangeException
	 *                si la aplicación rechaza su destrucción.
	 */
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
	}

	/**
	 * Carga una imagen y la divide en mosaicos.
	 * 
	 * @param path
	 *            Ruta de la imagen.
	 * @param tileW
	 *            Ancho del mosaico.
	 * @param tileH
	 *            Alto del mosaico.
	 * @return Arreglo de imágenes.
	 */
	public static Image[] loadTiles(String path, int tileW, int tileH) {
		Image[] images = null;
		try {
			Image tmp = Image.createImage(path);
			// Cuenta la cantidad de imágenes.
			int images_count = (tmp.getWidth() / tileW) * (tmp.getHeight() / tileH);
			// Decodifica las imágenes en un arreglo.
			images = new Image[images_count];
			int image_index = 0;
			// If the image size is not a multiple of the tile size, this loop walks into the
			// partial edge and overruns the array; the exception is swallowed and the array
			// returned with later slots null.
			for (int y = 0; y < tmp.getHeight(); y += tileH) {
				for (int x = 0; x < tmp.getWidth(); x += tileW) {
					images[image_index++] = Image.createImage(tileW, tileH);
					images[image_index - 1].getGraphics().drawImage(tmp, -x, -y, 0);
				}
			}
		} catch (Exception e) {}
		return images;
	}

	/**
	 * Carga un archivo de texto y lo divide en líneas. El archivo se lee byte
	 * a byte, o en <em>UTF-16</em> si su primer byte es {@code 0xFE}. Las
	 * líneas se cortan en cada salto de línea y, si se indica un ancho
	 * máximo, también en el último espacio que cabe en ese ancho.
	 *
	 * @param path
	 *            Ruta del archivo de texto a cargar.
	 * @param font
	 *            Fuente a utilizar para medir el ancho.
	 * @param width
	 *            Ancho máximo de las líneas, o {@code 0} para no partirlas.
	 * @return Líneas generadas, o {@code null} si el archivo no se halla o
	 *         hubo un error.
	 */
	public static String[] loadWrappedText(String path, Font font, int width) {
		String lines[] = null;
		// A single line or word longer than 256 characters overflows this buffer.
		char text[] = new char[256];
		int len = 0;
		Vector vec = new Vector();
		InputStream in;
		// Returns null when the resource does not exist.
		if ((in = DisplayManager.instance.getClass().getResourceAsStream(path)) != null) {
			int totalWidth = 0;
			int wordLen = 0;
			DataInputStream din = new DataInputStream(in);
			char code = ' ';
			boolean isUTF16 = false;
			try {
				int byte0 = din.readByte() & 0xFF;
				// A leading 0xFE marks UTF-16; the second byte is skipped and later characters are
				// read two bytes at a time.
				if (byte0 == 0xFE) {
					din.readByte();
					isUTF16 = true;
					code = din.readChar();
				} else {
					code = (char) byte0;
				}
			} catch (Exception e) {}
			try {
				while (true) {
					boolean readNext = true;
					text[len] = code;
					if (code == ' ' || code == '\n') {
						// Records the last break point; a line is cut there, dropping the space
						// itself.
						wordLen = len;
					}
					// Si no se divide la línea, el ancho, calculado en pixeles,
					// es 0.
					int charWidth = (width != 0) ? font.charWidth(code) : 0;
					// With width 0 only newlines cut lines, since charWidth stays 0.
					if (code == '\n' || totalWidth + charWidth > width) {
						// A word wider than the line has no break point and is cut where it
						// overflows.
						if (wordLen == 0 && text[0] != ' ') {
							wordLen = len;
						}
						vec.addElement(new String(text, 0, wordLen));
						// Carries the partial word after the break into the next line and
						// recomputes its width.
						if (width != 0 && wordLen < len) {
							// Reconstruye la línea con las palabras restantes.
							totalWidth = 0;
							int i = 0;
							for (int k = ++wordLen; k < len; i++, k++) {
								totalWidth += font.charWidth(text[i] = text[k]);
							}
							len = i;
						} else {
							len = 0;
							totalWidth = 0;
						}
						wordLen = 0;
						// Un carácter que no cupo se vuelve a procesar en la
						// línea siguiente.
						readNext = (code == '\n');
					} else {
						len++;
						totalWidth += charWidth;
					}
					if (readNext) {
						if (isUTF16) {
							code = din.readChar();
						} else {
							code = (char) (din.readByte() & 0xFF);
						}
					}
				}
			} catch (EOFException eof) {
				// End of file is the normal exit: the remaining text becomes the last line.
				vec.addElement(new String(text, 0, len));
				lines = new String[vec.size()];
				vec.copyInto(lines);
			} catch (final IOException e) {}
			try {
				din.close();
			} catch (final IOException e) {}
		}
		vec.removeAllElements();
		return lines;
	}

}
