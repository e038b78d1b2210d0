import java.applet.AudioClip;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;

/**
 * What the tests share: a game of their own that extends JegConsoleApplet, shown by the stand-in
 * host in a Frame with a temporary code base, and the pixels of an engine's back buffer.
 */
public abstract class GameTest {

	public static final int W = 320, H = 240;

	/**
	 * A game as the tests make it: run() plays the loop that a test hands it, and its audio clips
	 * record what the engine last asked of them.
	 */
	public static class TestGame extends JegConsoleApplet {
		public volatile Runnable loop;
		public final Map<String, Clip> clips = new HashMap<>();
		public void run() { if (loop != null) loop.run(); }
		public AudioClip getAudioClip(URL base, String name) {
			Clip clip = new Clip();
			clips.put(name.substring(name.indexOf('/') + 1), clip);
			return clip;
		}
	}

	public static class Clip implements AudioClip {
		public String state = "new";
		public void play() { state = "play"; }
		public void loop() { state = "loop"; }
		public void stop() { state = "stop"; }
	}

	protected final List<Frame> frames = new ArrayList<>();
	protected File codeBase;

	@After
	public void closeFrames() {
		for (Frame f : frames) f.dispose();
	}

	/** Shows a new TestGame whose code base holds an images/ folder. */
	protected TestGame show(String... parameters) throws Exception {
		codeBase = Files.createTempDirectory("jeg").toFile();
		new File(codeBase, "images").mkdir();
		TestGame applet = new TestGame();
		frames.add(AppletHost.open(applet, W, H, codeBase, parameters));
		return applet;
	}

	/** An engine made as a game makes it, on a newly shown applet. */
	protected GfxEngine engine(String... parameters) throws Exception {
		TestGame applet = show(parameters);
		applet.game = applet.manager.createGame(applet, 64, 32, 4, "Test", 50, null);
		return applet.game;
	}

	/** Writes an image into the code base's images/ folder, in the format its name ends with. */
	protected void writeImage(String name, BufferedImage image) throws Exception {
		ImageIO.write(image, name.substring(name.lastIndexOf('.') + 1), new File(codeBase, "images/" + name));
	}

	/** A strip of cells, cell wide and h high, each filled with the next colour, left to right. */
	protected static BufferedImage strip(int cell, int h, Color... colors) {
		BufferedImage image = new BufferedImage(cell * colors.length, h, BufferedImage.TYPE_INT_RGB);
		java.awt.Graphics g = image.getGraphics();
		for (int i = 0; i < colors.length; i++) {
			g.setColor(colors[i]);
			g.fillRect(i * cell, 0, cell, h);
		}
		return image;
	}

	/** The RGB of the back buffer at x, y. */
	protected static int pixel(GfxEngine game, int x, int y) {
		return game.grabPixels(game.images[0], x, y, 1, 1)[0] & 0xFFFFFF;
	}

	/** Both back buffers hold the same pixels. */
	protected static void assertSameScreen(GfxEngine expected, GfxEngine actual) {
		org.junit.Assert.assertArrayEquals(expected.grabPixels(expected.images[0], 0, 0, W, H), actual.grabPixels(actual.images[0], 0, 0, W, H));
	}

	/** How many pixels of the back buffer in x0..x1, y0..y1 (ends excluded) are not black. */
	protected static int lit(GfxEngine game, int x0, int y0, int x1, int y1) {
		int count = 0;
		for (int rgb : game.grabPixels(game.images[0], x0, y0, x1 - x0, y1 - y0))
			if ((rgb & 0xFFFFFF) != 0) count++;
		return count;
	}

	/** The RGB shown on the screen at x, y of the applet. */
	protected static int screen(java.awt.Component applet, int x, int y) throws Exception {
		Toolkit.getDefaultToolkit().sync();
		Point p = applet.getLocationOnScreen();
		return new Robot().getPixelColor(p.x + x, p.y + y).getRGB() & 0xFFFFFF;
	}
}
