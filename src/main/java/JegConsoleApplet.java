import java.applet.Applet;
import java.awt.Graphics;

/**
 * Each applet holds one GameManager, which keeps every engine made through createGame.
 */
public class JegConsoleApplet extends Applet implements Runnable {

	public GameManager manager = new GameManager();
	public GfxEngine   game = null;
	
	public final synchronized void render ( GfxEngine parent, Graphics g, float a ) { }
	public void run() {}
	
}
