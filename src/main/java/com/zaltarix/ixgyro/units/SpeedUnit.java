/*
 * Speed units with display labels, lookup by label or constant name, and conversion from metres
 * per second.
 */
package com.zaltarix.ixgyro.units;

public enum SpeedUnit {
	mps, hftpmin, kmh, mph, kn;
	public static final float KMH_PER_KNOTS = 1.852f;
	public static final float FEET_PER_METER = 3.28084f;
	public static final float FEET_PER_MILE = 5280;
	
	public static SpeedUnit getFromString(String unitStr) {
		if ("m/s".equals(unitStr))
			return mps;
		if ("km/h".equals(unitStr))
			return kmh;
		if ("hft/min".equals(unitStr))
			return hftpmin;
		// Other strings go to valueOf, so "mph" and "kn", whose labels are their names, still
		// parse; anything else throws IllegalArgumentException.
		return valueOf(unitStr);
	}

	@Override
	public String toString() {
		String res;
		switch (this) {
		case mps:
			res = "m/s";
			break;
		case hftpmin:
			res = "hft/min";
			break;
		case kmh:
			res = "km/h";
			break;
		default:
			res = super.toString();
			break;
		}
		return res;
	}

	public float convertFromSI(float val) {
		float res = val;
		switch (this) {
		case hftpmin: // [m/s] * [ft/m] * [s/min] * [hft/ft]
			// For example, 1 m/s gives 1 × 3.28084 × 60 / 100 ≈ 1.97 hft/min.
			res = val * FEET_PER_METER * 60f / 100f;
			break;
		case kmh:
			res = val * 3.6f;
			break;
		case mph: 
			res = val * FEET_PER_METER / FEET_PER_MILE * 3600f;
			break;
		case kn:
			// 10 m/s becomes 36 km/h, then 36 / 1.852 ≈ 19.44 knots.
			res = val * 3.6f / KMH_PER_KNOTS;
			break;
		}
		return res;
	}
}
