import static org.junit.Assert.*;

import org.junit.Test;

/** The frame loop, untimed, on the clock (external) or by the accumulator (internal). */
public class FrameLoopTest extends GameTest {

	@Test
	public void untimedFramesRunOnePerCallAndPauseKeepsTheCount() throws Exception {
		GfxEngine game = engine();
		game.resetTimer(true);
		game.togglePause();
		game.togglePause();
		game.resetTimer(false); // the pauses below must not bring timing back
		game.runFrames(5);
		assertEquals(5, game.framesDone);
		assertTrue(game.togglePause());
		assertTrue(game.updateAndRender());
		assertEquals(5, game.framesDone);
		assertFalse(game.togglePause());
		game.updateAndRender();
		assertEquals(6, game.framesDone);
	}

	/** Runs 20 calls and returns how many more frames ran than the clock owed for their time. */
	private static long extraFrames(GfxEngine game) {
		long start = System.currentTimeMillis(), before = game.framesDone;
		for (int i = 0; i < 20; i++) game.updateAndRender();
		return game.framesDone - before - (System.currentTimeMillis() - start) / 20;
	}

	@Test
	public void externalTimingRunsTheFramesTheClockOwesAndPausedTimeIsNotOwed() throws Exception {
		GfxEngine game = engine(); // 50 frames a second: one every 20 ms
		long start = System.currentTimeMillis();
		game.resetTimer(true);
		Thread.sleep(200);
		int skipped = 0;
		while (!game.updateAndRender()) skipped++;
		assertTrue(skipped >= 8);
		assertTrue(Math.abs(game.framesDone - (System.currentTimeMillis() - start) / 20) <= 2);
		assertTrue(extraFrames(game) <= 2);

		game.togglePause();
		Thread.sleep(200);
		game.togglePause();
		assertTrue(extraFrames(game) <= 2);
	}

	@Test
	public void internalTimingUpdatesThenDraws() throws Exception {
		GfxEngine game = engine();
		game.setTimingMode(1);
		game.resetTimer(true);
		assertFalse(game.updateAndRender());
		assertTrue(game.updateAndRender());
		assertEquals(1, game.framesDone);
		game.togglePause(); // finishes the draw cycle under way: one more update
		assertEquals(2, game.framesDone);
		assertTrue(game.updateAndRender());
		game.togglePause();
		assertEquals(2, game.framesDone);
		assertFalse(game.updateAndRender());
		assertEquals(3, game.framesDone);
	}
}
