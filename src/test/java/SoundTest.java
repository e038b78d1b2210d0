import static org.junit.Assert.*;

import org.junit.Test;

/** J14: sounds loaded with the assets, music and effects, and the S and M keys. */
public class SoundTest extends GameTest {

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
		assertEquals("loop", applet.clips.get("two.au").state);
	}
}
