/*
 * Converts altitudes given in metres to the selected unit; metres pass through unchanged.
 */
package com.zaltarix.ixgyro.units;

public enum AltitudeUnit {
	m, ft;
	public static final float FEET_PER_METER = 3.28084f;

	public float convertFromSI(float val) {
		float res = val;
		switch (this) {
		case ft:
			res *= FEET_PER_METER;
			break;
		}
		return res;
	}
}
