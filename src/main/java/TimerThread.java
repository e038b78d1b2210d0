public class TimerThread extends Thread {

    private long interval;
	private GfxEngine game;

	public TimerThread ( GfxEngine game, long interval ) {
		this.game = game;
		this.interval = interval;
	}

	/**
	 * Exceptions, including interrupts, are swallowed, so this loop never ends. A paint that
	 * throws still sleeps its interval.
	 */
	public final void run() {
		for ( ;; ) {
		  try {
	   	    game.paintToApplet();	 
		  } catch ( Exception e ) {};
		  try {
		    Thread.sleep ( interval );
		  } catch ( Exception e ) {};
		}
    }
}
