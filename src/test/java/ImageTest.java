/*
 * Tests image slots: making and finding them by name, drawing one into another under a clip,
 * freeing and reusing a slot, and reading or replacing pixels. It also cuts a bitmap font from a
 * strip whose bottom row marks each glyph's columns, lays text out with it, and covers the three
 * kinds of background.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Point;

import org.junit.Test;

/** Image slots, bitmap text cut from a marked strip, and backgrounds. */
public class ImageTest extends GameTest {

	/**
	 * Reads the RGB of one pixel of the named slot. An unknown name finds slot 0, the back buffer.
	 */
	private static int at(GfxEngine game, String name, int x, int y) {
		return game.grabPixels(game.images[game.findGfx(name)], x, y, 1, 1)[0] & 0xFFFFFF;
	}

	@Test(timeout = 20000)
	public void slotsAreMadeFoundDrawnIntoFreedAndReused() throws Exception {
		GfxEngine game = engine();
		int a = game.createGfx("a", 20, 10);
		game.createGfxFilled("b", 4, 4, Color.green);
		assertEquals(a, game.findGfx("a"));
		// An unknown name gives 0, the back buffer's slot, not -1.
		assertEquals(0, game.findGfx("missing"));
		assertEquals(new Point(20, 10), game.getGfxSize("a"));

		game.drawIntoGfx("a", "b", 2, 3);
		assertEquals(0x00FF00, at(game, "a", 2, 3));
		assertEquals(0, at(game, "a", 1, 3));
		game.drawIntoGfxCentered("a", "b", 0);
		// Centred in the 20-wide image, the 4-wide square covers x 8 to 11, so x 8 is green and x
		// 12 is not.
		assertEquals(0x00FF00, at(game, "a", 8, 0));
		assertEquals(0, at(game, "a", 12, 0));
		game.setClipRect(a, 0, 0, 1, 10);
		game.drawIntoGfx("a", "b", 0, 6);
		// The 1-column clip at x 0 keeps the square, drawn from x 0, out of x 1.
		assertEquals(0, at(game, "a", 1, 6));
		game.drawGfx(a);
		// A name that starts with @ draws text instead of an image, and some pixel of the W comes
		// out white.
		game.drawIntoGfx("a", "@W", 14, 0);
		int[] text = game.grabPixels(game.images[a], 14, 0, 6, 10);
		assertTrue(java.util.Arrays.stream(text).anyMatch(p -> (p & 0xFFFFFF) == 0xFFFFFF));

		game.releaseGfxByName("a");
		assertEquals(0, game.findGfx("a"));
		// The freed slot is handed out again to the next createGfx.
		assertEquals(a, game.createGfx("c", 2, 2));

		int[] square = game.grabPixels(game.cropImage(game.images[game.findGfx("b")], 1, 1, 2, 2), 0, 0, 2, 2);
		assertArrayEquals(new int[] { 0xFF00FF00, 0xFF00FF00, 0xFF00FF00, 0xFF00FF00 }, square);
		int[] pixels = { 1, 2, 3, 0xFF0000FF, 0xFFFF0000, 6 };
		// The two pixels returned are elements 3 and 4, the start of the array's second row of 3.
		assertArrayEquals(new int[] { 0xFF0000FF, 0xFFFF0000 }, game.grabPixels(game.createImageFromPixels(pixels, 0, 1, 2, 1, 3), 0, 0, 2, 1));
		game.setGfxPixels(a, pixels, 3, 2);
		// Slot a, now named c, becomes 3 by 2. Its pixel 1,1 is element 1*3+1 = 4, which is red.
		assertEquals(new Point(3, 2), game.getGfxSize("c"));
		assertEquals(0xFF0000, at(game, "c", 1, 1));

		// an image that failed to load is drawn as nothing, without waiting for it
		game.drawImageSafe(game.images[0].getGraphics(), game.applet.getImage(game.applet.getCodeBase(), "images/missing.gif"), 0, 0);
	}

	@Test
	public void aMarkedStripIsCutIntoGlyphsAndTextIsLaidOutCentred() throws Exception {
		GfxEngine game = engine();
		// glyph A is 4 columns of red, glyph B 8 of blue; the bottom row marks the runs
		int[] strip = new int[12 * 6];
		// Rows 0 to 4 hold the glyph colours. Row 5 holds one marker colour under columns 0 to 3
		// and another under 4 to 11, and the change of marker splits the strip into a 4-wide glyph
		// and an 8-wide glyph.
		for (int y = 0; y < 6; y++)
			for (int x = 0; x < 12; x++)
				strip[y * 12 + x] = y == 5 ? (x < 4 ? 0xFF111111 : 0xFF222222) : (x < 4 ? 0xFFFF0000 : 0xFF0000FF);
		game.setGfxPixels(game.createGfx("font", 12, 6), strip, 12, 6);
		// Each glyph gets a slot named f plus its letter, 5 high because the marker row is left
		// out. The strip's own slot is released, so findGfx gives 0 for it.
		game.traceImageOutline("font", "f", "AB");
		assertEquals(0, game.findGfx("font"));
		assertEquals(new Point(4, 5), game.getGfxSize("fA"));
		assertEquals(new Point(8, 5), game.getGfxSize("fB"));

		TextSprite text = game.createFrameSequenceAt("f", "aba", 100, 50, true);
		game.createSequenceSprite("label", text, 10);
		game.updateAndRender();
		// 4 + 8 + 4 pixels wide, centred on x 100; 5 high, centred on y 50
		assertEquals(0, pixel(game, 91, 48));
		// The text is 4+8+4 = 16 wide, so centred on x 100 it spans 92 to 107. It is 5 high, so
		// centred on y 50 it spans 48 to 52.
		assertEquals(0xFF0000, pixel(game, 92, 48));
		assertEquals(0x0000FF, pixel(game, 96, 48));
		assertEquals(0xFF0000, pixel(game, 107, 52));
		assertEquals(0, pixel(game, 108, 48));
	}

	@Test
	public void backgroundsFillKeepOrDrawTheImage() throws Exception {
		GfxEngine game = engine();
		game.drawGraphics.setColor(Color.red);
		game.drawGraphics.fillRect(0, 0, W, H);
		// NONE keeps the red fill between frames. BLACK clears to black, and after
		// setProgressColor the clear colour is green.
		game.setBackgroundColor("NONE");
		game.updateAndRender();
		assertEquals(0xFF0000, pixel(game, 5, 5));
		game.setBackgroundColor("BLACK");
		game.updateAndRender();
		assertEquals(0, pixel(game, 5, 5));
		game.setProgressColor(Color.green);
		game.updateAndRender();
		assertEquals(0x00FF00, pixel(game, 5, 5));
		game.createGfxFilled("sky", 100, 50, Color.blue);
		game.setBackgroundColor("sky");
		game.updateAndRender();
		// An image background is drawn from the top-left at its own 100 by 50 size, and the green
		// clear colour shows outside it.
		assertEquals(0x0000FF, pixel(game, 99, 49));
		assertEquals(0x00FF00, pixel(game, 100, 10));
		assertEquals(0x00FF00, pixel(game, 10, 50));
	}
}
