/*
 * Checks GfxEngine's text encoding, padding and parameter-token helpers on engines from the
 * inherited engine(), which takes NAME=VALUE parameters, and checks MathUtil's static clamp,
 * percent, flag, random and sine helpers.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Text and parameter helpers, and MathUtil. */
public class TextTest extends GameTest {

	@Test
	public void textIsEncodedDecodedAndPadded() throws Exception {
		GfxEngine game = engine();
		// Letters stay as they are, but the space, the dot and the letter c each become c plus
		// four digits, so a literal c is escaped too.
		assertEquals("Mrc0032c0099c0046", game.encodeText("Mr c."));
		assertEquals("Mr c.", game.decodeText("Mrc0032c0099c0046"));
		assertEquals("", game.encodeText(null));
		assertEquals("007", game.padLeft(7, 3, "0"));
		// Padding keeps only the rightmost three digits when the number is longer.
		assertEquals("345", game.padLeft(12345, 3, "0"));
		assertEquals("ababab", game.repeatString(3, "ab"));
		assertEquals("", game.repeatString(0, "ab"));
		assertTrue(game.isEmpty(null));
		assertTrue(game.isEmpty(""));
		assertFalse(game.isEmpty(" "));
	}

	@Test
	public void parametersAndTheirTokensAreRead() throws Exception {
		GfxEngine game = engine("LEVELS=3,7,9", "MODE=hard");
		String levels = game.getParameter("LEVELS");
		assertEquals("7", game.getParamToken(levels, ",", 1));
		// An index past the last token gives null; getIntParam gives 0 there.
		assertNull(game.getParamToken(levels, ",", 3));
		assertEquals(9, game.getIntParam(levels, ",", 2));
		assertEquals(0, game.getIntParam(levels, ",", 3));
		assertEquals(3L, game.getLongParam(levels, ",", 0));
		// The empty token between the two bars is not counted.
		assertEquals(3, game.countTokens2("a|b||c", "|"));
		assertTrue(game.parameterEquals("MODE", "hard"));
		assertFalse(game.parameterEquals("MODE", "easy"));
		assertFalse(game.parameterEquals("MISSING", "hard"));
	}

	@Test
	public void mathUtilClampsScalesAndDraws() {
		assertEquals(3, MathUtil.clampInt(5, 0, 3));
		assertEquals(0, MathUtil.clampInt(-1, 0, 3));
		assertEquals(2, MathUtil.clampInt(2, 0, 3));
		assertEquals(1.5f, MathUtil.clampFloat(1.5f, 0f, 2f), 0f);
		assertEquals(0f, MathUtil.clampFloat(-1f, 0f, 2f), 0f);
		assertEquals(Long.MAX_VALUE, MathUtil.clampLong(Long.MAX_VALUE, 0, Long.MAX_VALUE));
		assertEquals(5L, MathUtil.clampLong(9, 0, 5));
		assertEquals(25, MathUtil.percent(25, 100));
		assertEquals(50, MathUtil.percent(100, 200));
		assertTrue(MathUtil.hasFlag(6, 2));
		assertFalse(MathUtil.hasFlag(6, 1));
		boolean[] seen = new boolean[4];
		// Subtracting 2 maps draws from 2 to 5 onto indexes 0 to 3, so 400 draws must hit all
		// four.
		for (int i = 0; i < 400; i++) seen[MathUtil.randomRange(5, 2) - 2] = true;
		assertArrayEquals(new boolean[] { true, true, true, true }, seen);
		assertEquals(1f, MathUtil.sinDegrees(90), 1e-6f);
		assertEquals(0f, MathUtil.sinDegrees(180), 1e-6f);
	}
}
