/*
 * Exercises HighScoreTable. It is built from a score|name string by createOverlay, which gives the
 * rules by which scores qualify and are inserted. The table is drawn as an overlay, a name is
 * typed into it, and scores are saved and read back through ScoreServer over a local socket.
 */
import static org.junit.Assert.*;

import java.awt.Frame;
import java.io.File;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.Test;

/** The score table drawn over the game, and saved through the score server. */
public class HighScoreTest extends GameTest {

	@Test
	public void tableTakesScoresIsDrawnAndTakesATypedName() throws Exception {
		GfxEngine game = engine();
		HighScoreTable table = game.createOverlay(3, true, 8, "500|ANN|300|BOB|100|CAT");
		// In a descending table, 101 beats the lowest entry of 100 and qualifies. A tie at 100
		// does not.
		assertTrue(table.qualifies(101));
		assertFalse(table.qualifies(100));
		// 400 goes in at index 1, between 500 and 300. This pushes BOB to index 2 and drops CAT
		// off the three-row table.
		assertEquals(1, table.insertScore(400, "DAN"));
		assertEquals(400, table.getScore(1));
		assertEquals(300, table.getScore(2));
		// After DAN the lowest score is BOB's 300, and a tie does not qualify, so insertScore
		// returns -1.
		assertEquals(-1, table.insertScore(300, "EVE"));

		game.showOverlayScaled(table, Frame.DEFAULT_CURSOR);
		game.updateAndRender();
		assertTrue(lit(game, W / 2 - 60, H / 2 - 60, W / 2 + 60, H / 2 + 60) > 50);
		table.setPosition(60, 60);
		game.updateAndRender();
		// Moved to 60,60, the table leaves dark the strip from 40 to 60 pixels right of the
		// centre.
		assertEquals(0, lit(game, W / 2 + 40, H / 2 - 60, W / 2 + 60, H / 2 + 60));

		game.showOverlay(table);
		// Six backspaces (key 8) empty the name field before ZOE! is typed. Key 10 later closes
		// the overlay.
		for (int i = 0; i < 6; i++) game.onKeyReleased(8);
		for (char c : "ZOE!".toCharArray()) game.onKeyReleased(c);
		assertEquals("ZOE!", table.playerName);
		game.updateAndRender();
		assertTrue(game.overlayFront);
		game.onKeyReleased(10);
		assertFalse(game.overlayFront);
	}

	@Test
	public void ascendingTablesKeepTheLowestFirst() throws Exception {
		HighScoreTable table = engine().createOverlay(2, false, 8, "10|ANN|20|BOB");
		assertTrue(table.qualifies(19));
		// In an ascending table lower is better. 19 qualifies because it beats BOB's 20, and 5
		// goes in at index 0, pushing ANN's 10 to index 1.
		assertEquals(0, table.insertScore(5, "CAT"));
		assertEquals(10, table.getScore(1));
	}

	@Test
	public void saveScoreReachesTheServerAndLoadFromUrlReadsItBack() throws Exception {
		GfxEngine game = engine("HI_HOST=localhost", "HI_PERLPATH=/cgi-bin/hiscore.pl", "HI_SCOREFILEPATH=scores.txt");
		File file = new File(codeBase, "scores.txt");
		Files.write(file.toPath(), "500,ANN\n300,BOB\n100,CAT\n".getBytes());
		Thread server = new Thread(() -> {
			try {
				// The server is given port 80 and the code base folder. The loop below waits, up
				// to 100 tries of 50 ms each, until a connection to it succeeds.
				ScoreServer.main(new String[] { "80", codeBase.getPath() });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		server.setDaemon(true);
		server.start();
		for (int i = 0; i < 100; i++) {
			try (Socket probe = new Socket("localhost", 80)) { break; } catch (Exception e) { Thread.sleep(50); }
		}

		HighScoreTable table = game.createOverlay(3, true, 8, "500|ANN|300|BOB|100|CAT");
		table.saveScore(table.insertScore(300, "Mr X"), null, null, null);
		// In the saved file the new 300 follows the existing 300, and the space in the name is
		// written as c0032.
		assertEquals("500,ANN\n300,BOB\n300,Mrc0032X\n100,CAT\n", new String(Files.readAllBytes(file.toPath())));

		HighScoreTable read = game.createOverlay(3, true, 8, "1|A|1|B|1|C");
		assertTrue(read.loadFromUrl("scores.txt"));
		assertEquals(300, read.getScore(2));
		// For a missing file loadFromUrl returns false and leaves the table unchanged, so index 2
		// still holds 1.
		assertFalse(read.loadFromUrl("missing.txt"));
		assertEquals(1, read.getScore(2));
	}
}
