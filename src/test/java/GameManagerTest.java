/*
 * Checks the applet's GameManager: createGame on a shown TestGame, tickAll copying each engine's
 * back buffer to the screen, and removeAll or removeGame releasing what an engine holds. The
 * second test loads a sound and makes a slot and a sprite first, so that removal has clips and
 * images to release.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Engines made, presented and removed by the applet's GameManager. */
public class GameManagerTest extends GameTest {

	@Test
	public void createGameTickAllAndRemoveAll() throws Exception {
		TestGame applet = show();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		GfxEngine whole, part;
		try {
			whole = applet.manager.createGame(applet, 8, 4, 1, "First", 50, null);
			// With a Rectangle the engine covers only that area: its size becomes 40 by 30, and
			// the screen check below finds it at 200,100.
			part = applet.manager.createGame(applet, 8, 4, 1, "Second", 50, null, new Rectangle(200, 100, 40, 30));
		} finally {
			System.setOut(out);
		}
		// The first engine prints its banner line. The second, made with a Rectangle, prints
		// nothing.
		assertTrue(printed.toString().contains("First is powered by JEG"));
		assertFalse(printed.toString().contains("Second"));
		assertEquals(W, whole.getWidth2());
		assertEquals(H, whole.getHeight2());
		assertEquals(40, part.getWidth2());
		assertEquals(30, part.getHeight2());

		whole.drawGraphics.setColor(Color.red);
		whole.drawGraphics.fillRect(0, 0, W, H);
		part.drawGraphics.setColor(Color.blue);
		part.drawGraphics.fillRect(0, 0, 40, 30);
		applet.manager.tickAll();
		assertEquals(0xFF0000, screen(applet, 10, 10));
		// 210,110 lies 10 pixels into the second engine's area from its 200,100 corner. Blue there
		// and red at 10,10 show that each engine is presented at its own place.
		assertEquals(0x0000FF, screen(applet, 210, 110));

		applet.manager.removeAll();
		assertNull(whole.images);
		assertNull(part.images);
	}

	@Test
	public void removeGameStopsTheTickerAndReleasesEverything() throws Exception {
		GfxEngine game = engine();
		game.queueSounds("hum.au");
		game.loadAssets(true);
		game.createGfx("a", 4, 4);
		game.createSpriteTyped("s", 10, 10, "a", false, 0);
		game.playSoundNamed("hum.au", true);
		game.applet.manager.removeGame(game);
		// The thread check below fails if a TimerThread is still alive after this 100 ms.
		Thread.sleep(100);
		assertNull(game.images);
		assertNull(game.imageNames);
		assertEquals("stop", ((TestGame) game.applet).clips.get("hum.au").state);
		for (Thread t : Thread.getAllStackTraces().keySet()) assertFalse(t instanceof TimerThread);
	}
}
