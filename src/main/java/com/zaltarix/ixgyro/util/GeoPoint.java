/*
 * Immutable position sample holding latitude, longitude and optional height, time, accuracy and
 * speed, where 0 stands for an unset optional value.
 */
package com.zaltarix.ixgyro.util;

public class GeoPoint {
	public static final double DEFAULT_HEIGHT = 0;
	public static final double DEFAULT_TIME = 0;
	public static final double DEFAULT_ACC = 0;
	public static final double DEFAULT_SPEED = 0;
	
	
	public final double lat;
	public final double lon;
	public final double height;
	public final double time;
	public final double accuracy;
	public final double speed;
	
	
	public GeoPoint(double lat, double lon, double height, double time,
			double accuracy, double speed) {
		this.lat = lat;
		this.lon = lon;
		this.height = height;
		this.time = time;
		this.accuracy = accuracy;
		this.speed = speed;
	}
	
	public GeoPoint(double lat, double lon) {
		this(lat,lon,DEFAULT_HEIGHT,DEFAULT_TIME,DEFAULT_ACC,DEFAULT_SPEED);
	}
	
	@Override
	public String toString() {
		// Optional fields equal to 0 are left out, so (48.1, 11.5) prints as (48.1,11.5), and with
		// height 500 it prints as (48.1,11.5, 500.0).
		String h = "", t = "", a = "", s = "";
		if (this.height!=0) h+=", "+this.height;
		if (this.time!=0) t+=", "+this.time;
		if (this.accuracy!=0) a+=", "+this.accuracy;
		if (this.speed!=0) s+=", "+this.speed;
		return "("+this.lat+","+this.lon+h+t+a+s+")";
	}
}
