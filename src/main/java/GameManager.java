/*
 * Keeps every engine made through createGame in a Vector, prints the banner of the first engine
 * created to that engine's console, renders all engines on each tickAll, and destroys engines when
 * they are removed one by one or all together.
 */
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

public class GameManager {

	private boolean bannerPending = true;
	private Vector  games;
	
	public GameManager () {
		new TextSprite();
		new LoadFlags(false);
		new GameObject();
		new HighScoreTable();
		new PixelBuffer();
		games = new Vector(1, 1);
	}
	
	public final GfxEngine createGame ( JegConsoleApplet applet, int maxGfx, int maxSprites, int maxSounds, String appName, long targetFps, Thread mainThread ) {
		// Passing null bounds lets GfxEngine choose its own area.
		return createGame(applet, maxGfx, maxSprites, maxSounds, appName, targetFps, mainThread, null);
	}
	
	public final GfxEngine createGame ( JegConsoleApplet applet, int maxGfx, int maxSprites, int maxSounds, String appName, long targetFps, Thread mainThread, Rectangle bounds ) {
		GfxEngine game = new GfxEngine(applet, maxGfx, maxSprites, maxSounds, appName, targetFps, mainThread, bounds);
		games.addElement ( game );
        // bannerPending is cleared after the first game, so the banner appears once per manager.
        if ( bannerPending == true ) { 
            game.printToConsole(game.getBanner());
            bannerPending = false;
        }
		return game;
	}
	 	
	public final void removeAll () {
		// Iterating over a clone is needed because removeGame deletes from games, and enumerating
		// the live Vector while removing would skip elements.
		for (Enumeration e = ((Vector) games.clone()).elements(); e.hasMoreElements();)
			removeGame((GfxEngine) e.nextElement());
	}
	
	public final void removeGame ( GfxEngine game ) {
		// Removing a game that is not held is a no-op, so destroy is not called on it.
		if ( games.contains(game) ) {
			game.destroy ();
			games.removeElement ( game );
		}
	}
	
	public final void tickAll () {
		for (Enumeration e = games.elements(); e.hasMoreElements();)
			((GfxEngine) e.nextElement()).renderNow();
	}
	
}
