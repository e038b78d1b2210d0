public class TimerThread extends Thread {

    private long interval;
	private GfxEngine game;

	public TimerThread ( GfxEngine g, long speedRate ) {
		game = g;
		interval = speedRate;
	}

	/**
	 * Exceptions, including interrupts, are swallowed, so this loop never ends.
	 */
	public final void run() {
		for ( ;; ) {
		  try {
	   	    game.paintToApplet();	 
		    Thread.sleep ( interval );
		  } catch ( Exception e ) {};
		}
    }
}
