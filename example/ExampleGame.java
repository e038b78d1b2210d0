import java.awt.Event;

/**
 * A short example game: it loads its images behind the loading screen, shows a line of text and
 * a walker cut from a sprite sheet, and moves the walker with the arrow keys. Its code base is
 * this folder, so its images are in images/. See the README for the command that starts it.
 */
public class ExampleGame extends JegConsoleApplet {

	public void run() {
		game = manager.createGame(this, 32, 8, 1, "Example", 30, Thread.currentThread());
		game.setLoadingImage("loading.gif", 96, 32);
		game.queueGfxNames("loading.gif");
		game.queueGfxSpec("walker.gif", 16, 16);
		game.loadAssets(true);
		game.stopTicker();

		int x = game.getWidth2() / 2, y = game.getHeight2() / 2;
		game.createSpriteTyped("help", x, 20, "@Arrow keys move the walker", false, 1);
		TextSprite walk = game.createFrameSequence("walker.gif", "0,1,2,3");
		int walker = game.createSequenceSpriteAt("walker", walk, x, y, 10);
		game.setSpriteSpeed(walker, 0.25f);
		game.resetTimer(true);

		while (true) {
			if (game.isKeyPressed(Event.LEFT)) x -= 2;
			if (game.isKeyPressed(Event.RIGHT)) x += 2;
			if (game.isKeyPressed(Event.UP)) y -= 2;
			if (game.isKeyPressed(Event.DOWN)) y += 2;
			game.setSpritePosition(walker, x, y);
			game.updateAndRender();
		}
	}
}
