import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Vector;

public class GameManager {

	private boolean started = true;
	private Vector  games;
	
	public GameManager () {
		new TextSprite();
		new LoadFlags(false);
		new GameObject();
		new HighScoreTable();
		new PixelBuffer();
		games = new Vector(1, 1);
	}
	
	public final GfxEngine createGame ( JegConsoleApplet applet, int sx, int sy, int ex, String frame, long timing, Thread t ) {
		return createGame(applet, sx, sy, ex, frame, timing, t, null);
	}
	
	public final GfxEngine createGame ( JegConsoleApplet applet, int sx, int sy, int ex, String frame, long timing, Thread t, Rectangle bounds ) {
		GfxEngine game = new GfxEngine(applet, sx, sy, ex, frame, timing, t, bounds);
		games.addElement ( game );
        // Only the first game created by this manager prints the banner; later games skip it.
        if ( started == true ) { 
            game.printToConsole(game.getBanner());
            started = false;
        }
		return game;
	}
	 	
	public final void removeAll () {
		for (Enumeration e = ((Vector) games.clone()).elements(); e.hasMoreElements();)
			removeGame((GfxEngine) e.nextElement());
	}
	
	public final void removeGame ( GfxEngine game ) {
		// A game not in the list is ignored, so destroy is never called on it.
		if ( games.contains(game) ) {
			game.destroy ();
			games.removeElement ( game );
			game = null;
		}
	}
	
	/**
	 * Games render in the order they were created.
	 */
	public final void tickAll () {
		for (Enumeration e = games.elements(); e.hasMoreElements();)
			((GfxEngine) e.nextElement()).renderNow();
	}
	
}
