/*
 * Checks the key table through pressKey and onKeyReleased, with no AWT events involved. Letters
 * match in either case, and anyKeyPressed tests a set of characters. Keys marked with
 * setKeyAllowed or setKeysAllowed read true once per press.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** Held keys, single-press keys, and letters read in either case. */
public class KeysTest extends GameTest {

	@Test
	public void heldKeysReadTrueUntilReleasedInEitherCase() throws Exception {
		GfxEngine game = engine();
		assertFalse(game.isKeyPressed('A'));
		game.pressKey('a');
		assertTrue(game.isKeyPressed('A'));
		assertTrue(game.isKeyPressed('a'));
		assertFalse(game.anyKeyPressed("XYZ"));
		game.pressKey('Y');
		assertTrue(game.anyKeyPressed("XYZ"));
		game.onKeyReleased('A');
		assertFalse(game.isKeyPressed('a'));
	}

	@Test
	public void singlePressKeysReadOncePerPress() throws Exception {
		GfxEngine game = engine();
		game.setKeyAllowed(' ', true);
		game.setKeysAllowed("qw", true);
		for (char key : " Q".toCharArray()) {
			game.pressKey(key);
			assertTrue(game.isKeyPressed(key));
			assertFalse(game.isKeyPressed(key));
			// Only a release followed by a new press makes the key read true again.
			game.pressKey(key); // a key held down repeats
			assertFalse(game.isKeyPressed(key));
			game.onKeyReleased(key);
			game.pressKey(key);
			assertTrue(game.isKeyPressed(key));
		}
		game.setKeyAllowed(' ', false);
		// Unmarking space clears its press. After that it reads as a plain held key, true on every
		// call until released.
		assertFalse(game.isKeyPressed(' '));
		game.pressKey(' ');
		assertTrue(game.isKeyPressed(' '));
		assertTrue(game.isKeyPressed(' '));
	}
}
