/*
 * Checks what is drawn while loading and what loadAssets leaves behind. hideAndClearProgress puts
 * the loading screen in place of the sprites until showSprites is called. Lit-pixel counts track
 * the info lines. loadAssets then reads real files from the code base: plain images, a .jpg, a
 * sheet cut into cells, and an animated loading image.
 */
import static org.junit.Assert.*;

import java.awt.Color;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The loading screen, and loading images and sheets from the code base. */
public class LoadingTest extends GameTest {

	@Test
	public void loadingScreenShowsTheNameMessagesAndInfoLinesInPlaceOfTheSprites() throws Exception {
		GfxEngine game = engine();
		game.createGfxFilled("box", 20, 20, Color.red);
		game.createSpriteTyped("box", W / 2, H / 2, "box", false, 0);
		game.hideAndClearProgress();
		game.updateAndRender();
		// The loading screen covers the red box at the centre.
		assertNotEquals(0xFF0000, pixel(game, W / 2, H / 2));
		GfxEngine same = engine();
		same.showMessage("Loading Test");
		// The screen matches a fresh engine given the message Loading Test, so the title drawn is
		// that message.
		assertSameScreen(same, game);

		int title = lit(game, 0, 0, W, H);
		assertTrue(title > 0);
		// A | splits the info text into lines, and two lines light more pixels than one.
		game.setInfoLines("first line|second line");
		game.updateAndRender();
		int withInfo = lit(game, 0, 0, W, H);
		assertTrue(withInfo > title);
		game.setInfoLines("first line");
		game.updateAndRender();
		assertTrue(lit(game, 0, 0, W, H) < withInfo);

		game.showSprites();
		game.updateAndRender();
		assertEquals(0xFF0000, pixel(game, W / 2, H / 2));

		// A preparing title that leaves room on the 200 pixel bar for one dot, then for none,
		// after two draws of the LOADING ticker; the ticker's render then draws it.
		game.drawLoadingScreen(0);
		String oneDot = ".", noDot;
		while (game.getTextWidth(": " + oneDot + " :") < 200) oneDot += ".";
		for (noDot = oneDot; game.getTextWidth(" " + noDot + " ") < 200; ) noDot += ".";
		for (String preparing : new String[] { oneDot, noDot }) {
			game.setLoadingTitles("LOADING", preparing);
			// Each pass queues two sounds, so loadAssets has work to show under the chosen title.
			game.queueSounds("a.au,b.au");
			game.loadAssets();
			game.drawLoadingScreen(-1);
		}
	}

	@Test
	public void loadAssetsLoadsImagesCutsSheetsAndConverts() throws Exception {
		GfxEngine game = engine();
		writeImage("loading.gif", strip(10, 10, Color.red));
		writeImage("sheet.gif", strip(8, 6, Color.red, Color.green, Color.blue));
		writeImage("photo.jpg", strip(30, 20, Color.blue));
		game.queueGfxNames("loading.gif,photo.jpg");
		game.queueGfxSpec("sheet.gif", 8, 6);
		game.loadAssets();

		assertTrue(game.gfxLoaded);
		assertFalse(game.loading);
		// The three queued files give three steps, with the sheet counting as one.
		assertEquals(3, game.progressMax);
		assertEquals(3, game.progressDone);
		int photo = game.findGfx("photo.jpg");
		assertEquals(30, game.imageWidths[photo]);
		assertEquals(20, game.imageHeights[photo]);
		int green = game.findGfx("sheet.gif1");
		assertEquals(8, game.imageWidths[green]);
		// Cell 1 of the sheet is the green one, and 7,5 is its bottom-right pixel within the 8 by
		// 6 cell.
		assertEquals(0xFF00FF00, game.grabPixels(game.images[green], 7, 5, 1, 1)[0]);
		assertEquals(0, game.findGfx("sheet.gif"));
		// The sheet gets no slot of its own. Its cells are numbered from 0, so the 24-wide sheet
		// of 8-wide cells gives only sheet.gif0 to sheet.gif2.
		assertEquals(0, game.findGfx("sheet.gif3"));
		// a .jpg becomes an image that can be drawn into
		game.drawIntoGfx("photo.jpg", "sheet.gif0", 0, 0);
		// The red 8 by 6 cell drawn at 0,0 turns the photo's pixel 7,5 red.
		assertEquals(0xFFFF0000, game.grabPixels(game.images[photo], 7, 5, 1, 1)[0]);

		// the loading image stays, and is drawn where setLoadBarPosition puts it
		game.setLoadingImage("loading.gif", 10, 10);
		game.setLoadBarPosition(true, 40, 30);
		game.hideAndClearProgress();
		game.updateAndRender();
		// The 10 by 10 image placed at 40,30 covers 45,35 but not 55,35.
		assertEquals(0xFF0000, pixel(game, 45, 35));
		assertEquals(0, pixel(game, 55, 35));
	}

	@Test(timeout = 20000)
	public void anAnimatedLoadingImageDoesNotHoldUpLoading() throws Exception {
		GfxEngine game = engine();
		// The animated resource is copied in as the loading image. The test's 20 second timeout
		// fails if loading waits on the animation.
		Files.copy(getClass().getResourceAsStream("/spinner.gif"), new File(codeBase, "images/loading.gif").toPath());
		writeImage("photo.png", strip(8, 8, Color.red));
		game.queueGfxNames("loading.gif,photo.png");
		game.loadAssets();
		assertTrue(game.gfxLoaded);
		assertEquals(8, game.imageWidths[game.findGfx("photo.png")]);
	}
}
