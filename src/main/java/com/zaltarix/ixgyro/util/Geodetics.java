package com.zaltarix.ixgyro.util;

public class Geodetics {
	/**
	 * approx. radius of the earth in meter.
	 */
	public static final double EARTH_RADIUS = 6371.01e3; 
	
	/**
	 * Calculates the GreatCircle-Distance between two points using the
	 * Haversine formula. Return value in METERS!!
	 * @param lat1
	 * @param long1
	 * @param lat2
	 * @param long2
	 * @return distance in Meter
	 */
	public static double calculateDistance(double lat1, double long1, double lat2, double long2) {
		// Inputs are in degrees.
		double lat1rad = Math.toRadians(lat1);
		double long1rad = Math.toRadians(long1);
		double lat2rad = Math.toRadians(lat2);
		double long2rad = Math.toRadians(long2);
		double dlat = (lat2rad - lat1rad) / 2;
		double dlong = (long2rad - long1rad) / 2;
		double a = Math.sin(dlat) * Math.sin(dlat) + Math.cos(lat1rad)
				* Math.cos(lat2rad) * Math.sin(dlong) * Math.sin(dlong);
		// For one degree of latitude along a meridian, c = pi/180 and d is about 111195 m.
		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
		double d = EARTH_RADIUS * c;
		
		return d;
	}
	
	/**
	 * Initial bearing from point 1 to point 2, in degrees clockwise from north. Inputs are in
	 * degrees.
	 */
	public static double calculateBearing(double lat1, double long1, double lat2, double long2) {
		double lat1rad = Math.toRadians(lat1);
		double long1rad = Math.toRadians(long1);
		double lat2rad = Math.toRadians(lat2);
		double long2rad = Math.toRadians(long2);
						
		double bearing = Math.atan2(Math.sin(long2rad - long1rad) * Math.cos(lat2rad), Math.cos(lat1rad) * Math.sin(lat2rad) - Math.sin(lat1rad) * Math.cos(lat2rad)
				* Math.cos(long2rad - long1rad));
		
		bearing = Math.toDegrees(bearing);
		
		// atan2 gives -180..180 degrees. Negatives are shifted up, so -90 (due west) becomes 270.
		if (bearing < 0) bearing += 360;
		
		return bearing;
	}
}
