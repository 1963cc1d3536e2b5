package com.zaltarix.ixgyro.util;

public class PitchRoll {
	private float pitch = 0.0f;
	private float roll  = 0.0f;
	
	public PitchRoll( float pitch , float roll ) {
		this.pitch = pitch;
		this.roll  = roll;
	}
	
	/**
	 * gravity holds x, y, z. The resulting angles are in degrees.
	 */
	public PitchRoll( float[] gravity ) {
		float x = gravity[ 0 ];
		float y = gravity[ 1 ];
		float z = gravity[ 2 ];
		float pitch = 0f;
		float roll = 0f;

		// When x and y are both 0, including an all-zero reading, norm equals |z|. Both angles
		// then stay 0, and no division by zero happens below.
		double norm = Math.sqrt(x*x + y*y + z*z);

		// Singular at pitch = 90 degree
		if (norm <= Math.abs(z)) {
			// free falling !
			pitch = 0.0f;
			roll = 0.0f;
		} else {
			double h = Math.sqrt(x*x + y*y);
			// h <= |x| only when y is 0: the device lies on its side, rolled by 90 or -90 with the
			// sign of x, and asin(x/h) is left out, as rounding could take x/h past 1.
			if (h <= Math.abs(x)) {
				pitch = (float) -Math.toDegrees(Math.asin(z/norm));
				if (x > 0){
					roll = -90.0f;
				} else {
					roll = 90.0f;
				}
			} else {
				pitch = (float) -Math.toDegrees(Math.asin(z/norm));
				if (y > 0) {

					roll = (float) -Math.toDegrees(Math.asin(x/h));
				} else {
					// For y <= 0 roll lies in 90..270, so overall roll spans -90..270.
					roll = (float) (180 + Math.toDegrees(Math.asin(x/h)));
				}
			}
		}
		
		this.pitch = pitch;
		this.roll  = roll;
	}
	
	public float getPitch() {
		return pitch;
	}

	public void setPitch(float pitch) {
		this.pitch = pitch;
	}

	public float getRoll() {
		return roll;
	}

	public void setRoll(float roll) {
		this.roll = roll;
	}
	
}
