package com.zaltarix.ixgyro.util;

/**
 * Class for generating KML output from GeoPoints.<br>
 * Every added path is written as a Placemark with a LineString,
 * all of them inside one Folder.
 * @see AbstractLocationOutputGenerator#getOutput(int)
 */
public class KMLOutputGenerator extends AbstractLocationOutputGenerator {
	
	public static final String DEFAULT_NAME = "ixGyro - new Track";
	public static final String DEFAULT_DESC = "ixGyro, the first glass-cockpit App with \"true\" bearing.\n"
			+ "Get the demo version here: https://market.android.com/details?id=com.zaltarix.ixgyro.android.demo";
	public static final String HEADER_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	public static final String TAG_KML = "<kml xmlns=\"http://www.opengis.net/kml/2.2\">";
	
	private String name;
	private String description;
	
	
	
	/**
	 * Both values are written into the Folder unchanged by generateOutput().
	 */
	public KMLOutputGenerator(String name, String descr) {
		this.setName(name);
		this.setDescription(descr);
	}
	
	public KMLOutputGenerator() {
		this(DEFAULT_NAME, DEFAULT_DESC);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String generateOutput(GeoPoint p) {
		// Only lon, lat and height are written, in that order, as KML wants, e.g. 11.5,48.1,0.0.
		return p.lon+","+p.lat+","+p.height;
	}

	@Override
	public String generateOutput(GeoPath path) {
		String txt = "<Placemark>";
		txt+="<name>"+path.name+"</name>";
		txt+="<description>"+path.description+"</description>";
		txt+="<LineString>";
		txt+="<coordinates>";
		
		// Each point ends with a newline. XMLPrettyPrinter splits text on newlines, so every
		// coordinate gets its own indented line, after its leading blank.
		for (GeoPoint p : path) {
			txt+=" "+generateOutput(p)+"\n";
		}
		
		txt+="</coordinates>";
		txt+="</LineString>";
		txt+="</Placemark>";
		
		return txt;
	}

	@Override
	public String generateOutput() {
		String txt = "";
		txt+="<name>"+this.name+"</name>";
		txt+="<description>"+this.description+"</description>";
		
		for (GeoPath path : this.allLists) {
			txt+=this.generateOutput(path);
		}
		
		// No line breaks are added here. getOutput() relies on XMLPrettyPrinter for the layout.
		return HEADER_XML + TAG_KML
				+ "<Folder>" + txt + "</Folder>"
				+ "</kml>";
	}

	
}
