package com.zaltarix.ixgyro.util;

public class Geometry {

	/**
	 * Returns the cross product a x b of two 3-vectors, written into result, or into a new array
	 * when result is null.
	 */
	public static float[] crossProduct( float[] a , float[] b , float[] result ) {
		if( result == null )
			result = new float[ 3 ];
		float x = a[ 1 ] * b[ 2 ] - a[ 2 ] * b[ 1 ];
		float y = a[ 2 ] * b[ 0 ] - a[ 0 ] * b[ 2 ];
		float z = a[ 0 ] * b[ 1 ] - a[ 1 ] * b[ 0 ];
		result[ 0 ] = x;
		result[ 1 ] = y;
		result[ 2 ] = z;
		return result;
	}

}
