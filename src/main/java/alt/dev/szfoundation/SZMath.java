package alt.dev.szfoundation;

/** Implements a library of common functions not always in the Java Math class. */
public class SZMath {

	private SZMath() {
		// Prevents class instantiation.
		}
		
	// --------------------------------------------------------------------------
		
	/**
	 * For a long integer, computes the log base 2, rounded up and at most 63.
	 */
	public static int log2( long value ) {
		long power = 1;
		int log = 0;
		
		// Capped at 63 because 1 shifted left 63 times is Long.MIN_VALUE. Values of 1 or less,
		// including zero and negatives, return 0. For example, 5 gives 3 since 8 is the first
		// power at least 5, and 8 also gives 3.
		while ( (log < 63) && (power < value) ) {
			power <<= 1;
			log++; }
			
		return log; }
		
	// --------------------------------------------------------------------------
	
    /**
     * @param values not null.
     */
    public static double mean( double values[] ) {
        if ( values != null ) {
            double sum = 0.0;
            int t = values.length;
            for ( int i = 0; i < t; i++ ) {
                sum += values[ i ]; }
            // An empty array gives 0.0 / 0, so the result is NaN.
            return sum / t; }
        else {
            throw new IllegalArgumentException( "SZMath.mean: null values." ); }}

    // --------------------------------------------------------------------------

    /**
     * @param values not null.
     */
    public static double standardDeviation( double values[] ) {
        if ( values != null ) {
            return Math.sqrt( SZMath.variance( values ) ); }
        else {
            throw new IllegalArgumentException( 
                "SZMath.standardDeviation: null values." ); }}

    // --------------------------------------------------------------------------

    /**
     * @param values not null.
     */
    public static double variance( double values[] ) {
        if ( values != null ) {
            double sum = 0.0;
            double mean = SZMath.mean( values );
            int n = values.length;
            for ( int i = 0; i < n; i++ ) {
                sum += Math.pow( values[ i ] - mean, 2.0 ); }
            // Divides by n rather than n - 1, giving the population variance. An empty array
            // yields NaN.
            return sum / n; }
        else {
            throw new IllegalArgumentException( "SZMath.variance: null values." ); }}}
