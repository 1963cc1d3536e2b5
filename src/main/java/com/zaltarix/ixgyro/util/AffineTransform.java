/*
 * Rotates 3-component float vectors in place about an axis, using the Android Matrix helpers on
 * one scratch array. rotateX, rotateY and rotateZ just pick a unit axis.
 */
package com.zaltarix.ixgyro.util;

import android.opengl.Matrix;

public class AffineTransform {
	
	private static final float[]	X_AXIS = new float[] { 1f , 0f , 0f };
	private static final float[]	Y_AXIS = new float[] { 0f , 1f , 0f };
	private static final float[]	Z_AXIS = new float[] { 0f , 0f , 1f };
	
	public AffineTransform() {
	}
	
	public static float[] rotateX( float[] vector , float angle  ) {
		return rotate( vector , X_AXIS , angle );
	}
	
	public static float[] rotateY( float[] vector , float angle  ) {
		return rotate( vector , Y_AXIS , angle );
	}

	public static float[] rotateZ( float[] vector , float angle  ) {
		return rotate( vector , Z_AXIS , angle );
	}
	
	public static float[] rotate( float[] vector , float[] axis , float angle  ) {
		// The scratch array holds the rotation matrix in slots 0-15, the input vector in 16-19
		// (slot 19 stays 0) and the result in 20-23. The angle is in degrees, so rotateZ({1,0,0},
		// 90) gives about {0,1,0}.
		float[] matrix = new float[ 24 ];
		Matrix.setRotateM( matrix , 0 , angle , axis[ 0 ] , axis[ 1 ] , axis[ 2 ] );
		
		for( int i=0; i<3; i++ ) 
			matrix[ i + 16 ] = vector[ i ];
		
		Matrix.multiplyMV( matrix , 20 , matrix , 0 , matrix , 16 );
		
		for( int i=0; i<3; i++ ) 
			vector[ i ] = matrix[ i + 20 ];
		
		return vector;		
	}
	
}
