import static org.junit.Assert.*;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The debug log and FPS box drawn on the frames, and the licence check. */
public class DebugTest extends GameTest {

	/** The rightmost lit column of each text band, from the bottom of the back buffer up. */
	private static java.util.List<Integer> bandEnds(GfxEngine game) {
		java.util.List<Integer> ends = new java.util.ArrayList<>();
		int band = -1;
		int[] screen = game.grabPixels(game.images[0], 0, 0, W, H);
		for (int y = H - 1; y >= 0; y--) {
			int end = -1;
			for (int x = 0; x < W; x++) if ((screen[y * W + x] & 0xFFFFFF) != 0) end = x;
			if (end >= 0) band = Math.max(band, end);
			else if (band >= 0) {
				ends.add(band);
				band = -1;
			}
		}
		return ends;
	}

	@Test
	public void logLinesAreWrappedAt64AndDrawnOnTheFrames() throws Exception {
		GfxEngine game = engine();
		game.setShowFps(false);
		game.logMessage("not in debug mode");
		game.updateAndRender();
		assertEquals(0, lit(game, 0, 0, W, H));

		game.setDebugMode(true);
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			for (int i = 0; i < 100; i++) game.logMessage("line " + i);
			game.setLogEnabled(true);
			game.logMessage("printed");
			game.setVerbose(false);
			game.logVerbose("not logged");
		} finally {
			System.setOut(out);
		}
		assertEquals("printed", printed.toString().trim());

		long frames = game.framesDone;
		game.logAndRender(new String(new char[150]).replace('\0', 'i'));
		assertEquals(frames + 1, game.framesDone);
		// From the bottom up: the last line's stems and dots, then the " _" mark, stems and dots
		// of each line before it. 150 characters give 64 + " _", 64 + " _", then 22.
		java.util.List<Integer> ends = bandEnds(game);
		assertEquals(ends.get(0), ends.get(1));
		assertEquals(ends.get(3), ends.get(6));
		assertTrue(ends.get(2) > ends.get(3));
		assertEquals(ends.get(2), ends.get(5));
		assertTrue(ends.get(0) < ends.get(3) / 2);
		assertEquals(0, lit(game, 0, 0, 16, H));
	}

	@Test
	public void theFpsBoxShowsInDebugMode() throws Exception {
		GfxEngine game = engine();
		game.setDebugMode(true);
		game.resetTimer(false);
		game.runFrames(5);
		Thread.sleep(100);
		game.stopTiming(); // the average runs from resetTimer, like framesDone
		long fps = game.computeFps();
		assertTrue(fps > 0 && fps < 60);
		assertEquals(0x00FF00, pixel(game, W - 1, H - 1));
		game.setShowFps(false);
		game.updateAndRender();
		assertEquals(0, pixel(game, W - 1, H - 1));
	}

	@Test
	public void aPageOffTheListGetsTheUnlicensedScreen() throws Exception {
		GfxEngine game = engine();
		game.createGfxFilled("box", 20, 20, Color.red);
		game.createSpriteTyped("box", W / 2, 20, "box", false, 0);
		game.checkPageAllowed("games.example,INDEX.HTML");
		game.updateAndRender();
		assertEquals(0, pixel(game, W / 2, 20));
		assertTrue(lit(game, 0, 0, W, H) > 500);
		game.checkPageAllowed("games.example,index.html");
		game.updateAndRender();
		assertEquals(0xFF0000, pixel(game, W / 2, 20));
		game.checkPageAllowed("");
		game.updateAndRender();
		assertEquals(0, pixel(game, W / 2, 20));
	}
}
