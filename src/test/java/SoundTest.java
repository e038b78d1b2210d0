/*
 * Checks sound through the clips recorded by TestGame, whose state strings show the last call made
 * on each. loadAssets loads the queued .au files: loading.au starts looping as music and the
 * others are left stopped. With sound keys enabled, S switches effects and M switches music, and
 * setMusic changes which clip counts as music.
 */
import static org.junit.Assert.*;

import java.util.Map;

import org.junit.Test;

/** Sounds loaded with the assets, music and effects, and the S and M keys. */
public class SoundTest extends GameTest {

	/** How many pixels of the row at y are the blue of the sound status box. */
	private static long statusBox(GfxEngine game, int y) {
		// Counts the pixels of row y that are exactly opaque blue, 0xFF0000FF.
		return java.util.Arrays.stream(game.grabPixels(game.images[0], 0, y, W, 1)).filter(p -> p == 0xFF0000FF).count();
	}

	@Test
	public void loadingSoundPlaysAsMusicAndTheSAndMKeysSwitchEffectsAndMusic() throws Exception {
		GfxEngine game = engine();
		Map<String, Clip> clips = ((TestGame) game.applet).clips;
		game.queueSounds("loading.au,boom.au,hum.au");
		game.loadAssets();
		assertEquals("loop", clips.get("loading.au").state);
		// The other sounds end loading stopped.
		assertEquals("stop", clips.get("boom.au").state);
		game.playSoundOnce("boom.au");
		assertEquals("play", clips.get("boom.au").state);
		game.playSoundNamed("hum.au", true);
		assertEquals("loop", clips.get("hum.au").state);

		game.setSoundKeysEnabled(true);
		game.onKeyReleased('s');
		assertEquals("stop", clips.get("hum.au").state);
		// S stops the looping effect but leaves the music playing, and the blue status box appears
		// on row H - 10.
		assertEquals("loop", clips.get("loading.au").state);
		assertTrue(statusBox(game, H - 10) > 0);
		game.playSoundOnce("boom.au");
		game.playSound(game.findSound("boom.au"), false);
		// With effects off, a request to play leaves boom.au stopped.
		assertEquals("stop", clips.get("boom.au").state);
		game.onKeyReleased('S');
		assertEquals("loop", clips.get("hum.au").state);

		game.onKeyReleased('M');
		assertEquals("stop", clips.get("loading.au").state);
		game.onKeyReleased('m');
		assertEquals("loop", clips.get("loading.au").state);
		game.stopSound("loading.au");
		assertEquals("stop", clips.get("loading.au").state);
		game.setMusic("loading.au");
		game.playSoundOnce("boom.au");
		game.stopPlayingSounds();
		assertEquals("stop", clips.get("hum.au").state);
		// stopPlayingSounds stops the looping hum.au but not boom.au, which was played once.
		assertEquals("play", clips.get("boom.au").state);
		game.stopAllSounds();
		assertEquals("stop", clips.get("boom.au").state);
	}

	@Test
	public void setMusicStartsTheNewMusicWhileEffectsAreOff() throws Exception {
		GfxEngine game = engine();
		TestGame applet = (TestGame) game.applet;
		game.queueSounds("one.au,two.au");
		game.loadAssets();
		game.setSoundKeysEnabled(true);
		game.setMusic("one.au");
		game.onKeyReleased('S');
		game.setMusic("two.au");
		assertEquals("stop", applet.clips.get("one.au").state);
		// Even with effects off, setMusic stops one.au and starts two.au looping.
		assertEquals("loop", applet.clips.get("two.au").state);
	}
}
