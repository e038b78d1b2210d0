import java.applet.Applet;
import java.awt.Event;
import java.awt.Graphics;

/**
 * Each applet holds one GameManager, which keeps every engine made through createGame.
 * start runs the game's run() on a new thread, stop halts it, and destroy removes the games.
 * Key and mouse events from the host reach the current game.
 */
public class JegConsoleApplet extends Applet implements Runnable {

	public GameManager manager = new GameManager();
	public GfxEngine   game = null;
	private Thread     thread = null;
	
	/**
	 * Called by the ticker while assets load, so it draws the loading screen.
	 */
	public final synchronized void render ( GfxEngine parent, Graphics g, float progress ) { parent.drawLoadingScreen(-1); }
	public void run() {}

	public void start () {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * Halts the game thread the way stopTicker halts the ticker, even when it is the caller.
	 */
	public void stop () {
		Thread running = thread;
		thread = null;
		if (running != null) running.stop();
	}

	public void destroy () { manager.removeAll(); }

	public boolean keyDown ( Event e, int key ) {
		if (game != null) game.pressKey(key);
		return true;
	}

	public boolean keyUp ( Event e, int key ) {
		if (game != null) game.onKeyReleased(key);
		return true;
	}

	public boolean mouseDown ( Event e, int x, int y ) {
		if (game != null) game.pickSprite(x, y);
		return true;
	}

	public boolean mouseMove ( Event e, int x, int y ) {
		if (game != null) game.findSpriteAt(x, y);
		return true;
	}
	
}
