/*
 * Holds a pixel array with its size and an Image. dispose drops the array, colour model and image
 * source but keeps image.
 */
import java.awt.Image;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;

public class PixelBuffer {

		public    int   width,
		                height;
		public    int[] pixels;
		private   DirectColorModel colorModel;
		private   MemoryImageSource imageSource;
		public    Image image = null;

  	    public final void dispose() {
  	        pixels      = null;
  	        colorModel  = null;
  	        imageSource = null;
  		}
}
