/*
 * Runs a TestGame through start, stop and destroy, with its run() loop on the game thread, and
 * feeds it key and mouse events through dispatchEvent. Two tests make image loading fail and
 * compare the result pixel for pixel with an engine that draws the error screen directly. The last
 * test checks that the loading screen reaches the real screen while the ticker runs. gameThread is
 * written by the loop and read by the test thread, so it is volatile.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Event;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The applet's life, its input, and loading through it. */
public class JegConsoleAppletTest extends GameTest {

	private volatile Thread gameThread;

	/**
	 * Builds a KeyEvent with no modifiers and sends it straight to the applet's listeners.
	 */
	private static void key(TestGame applet, int id, int code, char c) {
		applet.dispatchEvent(new KeyEvent(applet, id, System.currentTimeMillis(), 0, code, c));
	}

	private static void mouse(TestGame applet, int id, int x, int y) {
		// A single-click MouseEvent at x,y, sent the same way.
		applet.dispatchEvent(new MouseEvent(applet, id, System.currentTimeMillis(), 0, x, y, 1, false));
	}

	@Test
	public void startRunsTheGameEventsReachItStopAndDestroyEndIt() throws Exception {
		TestGame applet = show();
		CountDownLatch ready = new CountDownLatch(1);
		applet.loop = () -> {
			gameThread = Thread.currentThread();
			applet.game = applet.manager.createGame(applet, 16, 8, 1, "Life", 50, gameThread);
			applet.game.createGfxFilled("box", 20, 20, Color.red);
			applet.game.createSpriteTyped("box", 100, 80, "box", true, 0);
			ready.countDown();
			while (true) applet.game.throttle(10); // the thread is halted here, not while it draws
		};
		applet.start();
		// Waits up to 10 seconds for the loop to make the engine and its sprite.
		assertTrue(ready.await(10, TimeUnit.SECONDS));
		GfxEngine game = applet.game;

		key(applet, KeyEvent.KEY_PRESSED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		key(applet, KeyEvent.KEY_PRESSED, KeyEvent.VK_A, 'a');
		assertTrue(game.isKeyPressed(Event.LEFT));
		// A lowercase a reads as held under 'A', because letters match in either case.
		assertTrue(game.isKeyPressed('A'));
		key(applet, KeyEvent.KEY_RELEASED, KeyEvent.VK_LEFT, KeyEvent.CHAR_UNDEFINED);
		assertFalse(game.isKeyPressed(Event.LEFT));

		mouse(applet, MouseEvent.MOUSE_MOVED, 105, 85);
		assertEquals(105, game.mouseX);
		// The only sprite, slot 0, is reported in hitSprite under the pointer.
		assertEquals(0, game.hitSprite);
		mouse(applet, MouseEvent.MOUSE_PRESSED, 300, 200);
		assertTrue(game.pickPending);
		// A press that hits no sprite still sets pickPending, with -1 as the picked sprite.
		assertEquals(-1, game.pickedSprite);

		applet.stop();
		// stop() must end the game thread while it sits in throttle. join waits up to 5 seconds.
		gameThread.join(5000);
		assertFalse(gameThread.isAlive());
		applet.destroy();
		assertNull(game.images);
	}

	@Test
	public void aMissingImageEndsInTheErrorScreenNamingItAloneAndHaltsTheGame() throws Exception {
		TestGame applet = show();
		writeImage("good1.png", strip(8, 8, Color.red));
		writeImage("good2.png", strip(8, 8, Color.green));
		applet.loop = () -> {
			gameThread = Thread.currentThread();
			applet.game = applet.manager.createGame(applet, 16, 8, 1, "Broken", 50, gameThread);
			applet.game.queueGfxNames("good1.png,missing.gif,good2.png");
			applet.game.loadAssets();
			applet.game.setDebugMode(true); // never reached
		};
		applet.start();
		// The loop sets gameThread when run() starts. Polls for up to 5 seconds before joining it.
		for (int i = 0; i < 100 && gameThread == null; i++) Thread.sleep(50);
		gameThread.join(20000);
		assertFalse(gameThread.isAlive());
		// The error halts the loop inside loadAssets, so the debug mode is still off.
		assertFalse(applet.game.isDebugMode());

		GfxEngine expected = engine();
		expected.setLoadingMessage("GFX loading error !");
		// Only missing.gif is named, although good1.png and good2.png are queued around it.
		expected.setInfoLines("Files : missing.gif");
		expected.drawLoadingScreen(-1);
		assertSameScreen(expected, applet.game);
	}

	@Test(timeout = 30000)
	public void offTheGameThreadABatchThatCannotLoadStillEndsInTheErrorScreen() throws Exception {
		TestGame applet = show();
		writeImage("good1.png", strip(8, 8, Color.red));
		writeImage("good2.png", strip(8, 8, Color.green));
		// a missing file; then two files and one free slot, as the back buffer and the bar take two
		String[][] cases = { { "64", "missing.gif", "missing.gif" }, { "3", "good1.png,good2.png", "good1.png" } };
		for (String[] c : cases) {
			GfxEngine game = applet.manager.createGame(applet, Integer.parseInt(c[0]), 8, 1, "Broken", 50, null);
			game.queueGfxNames(c[1]);
			game.loadAssets();
			GfxEngine expected = engine();
			expected.setLoadingMessage("GFX loading error !");
			expected.setInfoLines("Files : " + c[2]);
			expected.drawLoadingScreen(-1);
			// Here loadAssets runs on the test thread, with null passed to createGame as the
			// thread, and must still end in the same error screen.
			assertSameScreen(expected, game);
		}
	}

	@Test
	public void whileTheTickerRunsTheAppletDrawsTheLoadingScreen() throws Exception {
		GfxEngine game = engine();
		writeImage("loading.gif", strip(40, 40, Color.red));
		game.queueGfxNames("loading.gif");
		game.setLoadingImage("loading.gif", 40, 40);
		game.loadAssets(true);
		// The ticker draws on its own thread. After 300 ms the loading image is expected both in
		// the back buffer and on the screen.
		Thread.sleep(300);
		assertEquals(0xFF0000, pixel(game, W / 2, H / 2));
		assertEquals(0xFF0000, screen(game.applet, W / 2, H / 2));
		game.stopTicker();
		// Once the ticker stops, the next frame is drawn without the loading image, so the centre
		// goes black.
		assertTrue(game.updateAndRender());
		assertEquals(0, pixel(game, W / 2, H / 2));
	}
}
