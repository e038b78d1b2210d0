import java.awt.Image;
import java.awt.image.ImageObserver;

public class ImageLoadWaiter extends Semaphore implements ImageObserver {

	/**
	 * Releases one permit once ALLBITS, a whole frame of an animation, an error or an abort
	 * arrives; returning false stops further updates.
	 */
	public final synchronized boolean imageUpdate ( Image img, int flags, int x, int y, int w, int h ) {
		if (( flags & (ALLBITS | FRAMEBITS | ERROR | ABORT)) != 0 ) {
			release();
			return false;
		}
		return true;
	}
}
