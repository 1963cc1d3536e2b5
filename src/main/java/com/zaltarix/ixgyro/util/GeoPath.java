package com.zaltarix.ixgyro.util;

import java.util.Vector;

/**
 * An ordered list of GeoPoints with a name and a description, written as one Placemark.
 */
public class GeoPath extends Vector<GeoPoint> {

	public String name = KMLOutputGenerator.DEFAULT_NAME;
	public String description = "";

}
