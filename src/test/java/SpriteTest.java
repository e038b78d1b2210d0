/*
 * Checks sprites made from codes and from frame sequences. The codes are image names, @ text and *
 * names. It also covers slot reuse after removal, depth order, frame advance on each update, and
 * hit testing. Every test starts with colours(), which stores a fresh engine with three 20 by 20
 * filled slots in the field that shown() renders and samples.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Cursor;

import org.junit.Test;

/** Sprites in depth order, frame sequences, and hit testing. */
public class SpriteTest extends GameTest {

	private GfxEngine game;

	private GfxEngine colours() throws Exception {
		game = engine();
		game.createGfxFilled("red", 20, 20, Color.red);
		game.createGfxFilled("green", 20, 20, Color.green);
		game.createGfxFilled("blue", 20, 20, Color.blue);
		return game;
	}

	/**
	 * Renders one frame before reading, so changes made beforehand show.
	 */
	private int shown(int x, int y) {
		game.updateAndRender();
		return pixel(game, x, y);
	}

	@Test
	public void imageTextScaledAndSequenceSpritesAreDrawnAndTheirSlotsReused() throws Exception {
		colours();
		int red = game.createSpriteFromCode("r", 100, 100, "red", false);
		int text = game.createSpriteFromCode("t", 160, 200, "@HELLO", false);
		game.createSpriteFromCode("s", 250, 100, "*blue", false);
		TextSprite glyphs = game.createFrameSequence("", "green");
		game.createSequenceSpriteAt("q", glyphs, 40, 40, 50000);
		assertEquals(0xFF0000, shown(100, 100));
		assertTrue(lit(game, 120, 190, 200, 210) > 0);
		assertEquals(0x0000FF, pixel(game, 250, 100));
		assertEquals(0x00FF00, pixel(game, 40, 40));

		game.setSpritePositionByName("r", 50, 100);
		// Moving r by name to 50,100 leaves 100,100 black.
		assertEquals(0, shown(100, 100));
		assertEquals(0xFF0000, pixel(game, 50, 100));
		game.setSpritePosition(red, 100, 100);
		assertEquals(text, game.findSprite("t"));
		game.removeSpriteNamed("t");
		// A removed name is no longer found, so findSprite gives -1.
		assertEquals(-1, game.findSprite("t"));
		game.updateAndRender();
		assertEquals(0, lit(game, 120, 190, 200, 210));
		// The next sprite made takes the freed slot of t.
		assertEquals(text, game.createSpriteTyped("again", 0, 0, "red", false, 0));

		game.removeSpriteRange(red, text);
		// The range from red to text also removes again, which reused t's slot.
		assertEquals(-1, game.findSprite("again"));
		game.removeAllSprites();
		game.updateAndRender();
		assertEquals(0, lit(game, 0, 0, W, H));
	}

	@Test
	public void deeperSpritesAreDrawnOnTopAndMoveBothWays() throws Exception {
		colours();
		int r = game.createSpriteTyped("r", 100, 100, "red", false, 0);
		int g = game.createSpriteTyped("g", 102, 102, "green", false, 0);
		// At equal depth 0, g, made after r, is drawn over it.
		assertEquals(0x00FF00, shown(105, 105));
		int b = game.createSpriteTyped("b", 104, 104, "blue", false, 0);
		game.setSpriteDepth(r, 10);
		game.setSpriteDepth(g, 20);
		game.setSpriteDepth(b, 30);
		assertEquals(0x0000FF, shown(105, 105));
		game.setSpriteDepth(r, 40);
		// Depth 40 lifts red above blue's 30.
		assertEquals(0xFF0000, shown(105, 105));
		game.setSpriteDepth(r, 5);
		// Back at 5, red goes under again, so depth changes reorder in both directions.
		assertEquals(0x0000FF, shown(105, 105));
		game.setSpriteDepth(b, 15);
		// Blue at 15 now lies under green at 20.
		assertEquals(0x00FF00, shown(105, 105));
	}

	@Test
	public void framesAdvancePerUpdateAndWrapOrHoldWithStoredPositions() throws Exception {
		colours();
		TextSprite rgb = game.createFrameSequence("", "red,green,blue");
		int wrap = game.createSequenceSpriteAt("wrap", rgb, 50, 50, 100);
		int hold = game.createSequenceSpriteAt("hold", rgb, 150, 50, 100);
		// With false, hold stops on its last frame while wrap loops. On the fourth update wrap is
		// red again and hold stays blue.
		game.setSpriteSequence(hold, game.createFrameSequence("", "red,green,blue"), false);
		int[] expected = { 0xFF0000, 0x00FF00, 0x0000FF, 0xFF0000 };
		for (int i = 0; i < 4; i++) {
			assertEquals(expected[i], shown(50, 50));
			assertEquals(expected[Math.min(i, 2)], pixel(game, 150, 50));
			// wrap counts as finished from the third update, once its last frame shows, and stays
			// so after wrapping.
			assertEquals(i >= 2, game.isSpriteFinished(wrap));
		}

		game.setSpriteSpeedByName("wrap", 0.5f);
		// At speed 0.5 each frame lasts two updates, so green shows twice after red.
		assertEquals(0x00FF00, shown(50, 50));
		assertEquals(0x00FF00, shown(50, 50));
		game.disableSpriteUpdateByName("wrap");
		game.setSpriteFrameIndexByName("wrap", rgb, 2);
		// With updates off, the frame set directly stays in place.
		assertEquals(0x0000FF, shown(50, 50));
		assertEquals(0x0000FF, shown(50, 50));
		game.enableSpriteUpdate(wrap);
		assertEquals(0x0000FF, shown(50, 50));
		assertEquals(0x0000FF, shown(50, 50));
		// After updates resume, blue lasts two more updates at 0.5 before wrapping to red.
		assertEquals(0xFF0000, shown(50, 50));

		// The numbers after each image name give where that frame is drawn, so hold moves from
		// 10,10 to 30,20.
		TextSprite path = game.registerFrameSequence("", "red,10,10,green,30,20", true);
		game.setSpriteSequenceByName("hold", path);
		game.enableSpriteUpdateByName("hold");
		assertEquals(0xFF0000, shown(10, 10));
		assertEquals(0x00FF00, shown(30, 20));
	}

	@Test
	public void theTopmostHittableSpriteUnderThePointIsHit() throws Exception {
		colours();
		int r = game.createSpriteTyped("r", 100, 100, "red", true, 0);
		int b = game.createSpriteTyped("b", 110, 100, "blue", true, 0);
		game.createSpriteTyped("g", 120, 100, "green", false, 0);
		int t = game.createSpriteTyped("t", 200, 200, "@TEXT", true, 1);
		// With r raised to depth 60000, the hit at 105,100 is r. findSpriteAt also stores it in
		// hitSprite and sets the hand cursor on the frame.
		game.setSpriteDepth(r, 60000);
		assertEquals(r, game.findSpriteAt(105, 100));
		assertEquals(r, game.hitSprite);
		assertEquals(Cursor.HAND_CURSOR, frames.get(0).getCursor().getType());
		// g was made with false and is skipped, so b is the answer at 118,100.
		assertEquals(b, game.findSpriteAt(118, 100));
		// pickSprite also records the sprite in pickedSprite and sets pickPending.
		assertEquals(t, game.pickSprite(200, 200));
		assertEquals(t, game.pickedSprite);
		assertTrue(game.pickPending);
		// A point with no sprite gives -1, clears hitSprite and restores the default cursor.
		assertEquals(-1, game.findSpriteAt(300, 20));
		assertEquals(-1, game.hitSprite);
		assertEquals(Cursor.DEFAULT_CURSOR, frames.get(0).getCursor().getType());
		game.disableHitTest();
		assertEquals(-1, game.findSpriteAt(105, 100));
	}

	@Test
	public void aRemovedSpriteIsNoLongerHit() throws Exception {
		colours();
		game.createSpriteTyped("r", 100, 100, "red", true, 0);
		game.removeAllSprites();
		// After removeAllSprites, neither a hit nor a pick finds anything at the removed sprite's
		// place.
		assertEquals(-1, game.findSpriteAt(100, 100));
		assertEquals(-1, game.pickSprite(100, 100));
	}
}
