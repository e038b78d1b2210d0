/**
 * A counting semaphore that starts at zero permits. acquire blocks until release adds a permit,
 * and each release wakes one waiter.
 */
public class Semaphore {

     private int permits = 0;

     public final synchronized void acquire() {
          while ( permits == 0 )
            try {
                 wait();
            } catch ( InterruptedException ie ) {}
          --permits;
     }

     public final synchronized void release() {
          ++permits;
          notify();
     }
}
