import java.util.Random;

public final class MathUtil {
	
	/**
	 * Seeded from the clock, and shared by all callers of this class.
	 */
	private static Random random = new Random(System.currentTimeMillis()); 
	
	private MathUtil() {}
	
	/**
	 * min is tested first, so when min > max a value below min returns min.
	 */
	public static final float clampFloat ( float v, float min, float max ) {
		if (v < min ) return min;
		if (v > max)  return max;
		return v;
	}
	
	/**
     * Keep <code>v</code> at least as large as <code>min</code>
     * and at most as large as <code>max</code>.
     * @param v the value to be clamped
     * @param min the lower bound
     * @param max the upper bound
     */

	public static final int clampInt ( int v, int min, int max ) {
		if (v < min ) return min;
		if (v > max)  return max;
		return v;
	}
	
	/**
     * Keep <code>v</code> at least as large as <code>min</code>
     * and at most as large as <code>max</code>.
     * @param v the value to be clamped
     * @param min the lower bound
     * @param max the upper bound
     */

	public static final long clampLong( long v, long min, long max ) {
		if (v < min ) return min;
		if (v > max)  return max;
		return v;
	}
 	
	/**
     * Calculate the Percentage of <code>a</code> to <code>b</code>
     * @param a a
     * @param b b
     * @return <code>a</code> as a percentage of <code>b</code>
     *
     * @example a = 25, b = 100 percent(a, b) would result in 25 
     */
    
 	public static final int percent ( int a, int b ) { return a * 100 / b ; }
 	 
    /**
     * Return true/false if a given flag is bit-wise contained in a bit-mask
     * @param mask the bit-mask
     * @param flag the flag to test
     * @return true if <code>(mask & flag) != 0</code>.
     */  
   
    public static final boolean hasFlag ( int mask, int flag ) { return (mask & flag) != 0; }
	 
	/**
     * Generate a random number from the interval [<code>a</code>, <code>b</code>]
     * @param a some number
     * @param b some number
     * @return a range from the interval [<code>minimum(a, b)</code>, <code>maximum(a,b)</code>]
     */  
	public static final int randomRange ( int a, int b ) {
		int min = Math.min(a, b), max = Math.max(a, b);
		// Both ends are inclusive: a=2, b=5 gives (5-2)+1 = 4 values, 2 through 5.
		return Math.abs(random.nextInt() % ((max-min)+1)) + min;
	}
	
	/**
     * Calculate and return the sine for a given <code>angle</code>
     * @param angle an angle in degrees
     * @return the sine for <code>angle</code>
     */  

	public static final float sinDegrees(int angle) {
		// Degrees become radians, so 90 gives PI/2 and a sine of 1.0, narrowed to float.
		return (float) Math.sin(angle * java.lang.Math.PI / 180.0);
	}
}
