/*
 * Collects GeoPoints into paths and turns them into pretty-printed text. Subclasses build the raw
 * XML in generateOutput(), and getOutput() passes it through XMLPrettyPrinter. Points are added
 * either one at a time to a current path that is created on first use, or as whole paths; all
 * paths are kept in allLists in the order they were added.
 */
package com.zaltarix.ixgyro.util;

import java.util.List;
import java.util.Vector;

/**
 * Abstract class for generating output from GeoPoints.
 * @see KMLOutputGenerator
 * @see XMLPrettyPrinter
 */
public abstract class AbstractLocationOutputGenerator {

	protected List<GeoPath> allLists = new Vector<GeoPath>();
	/**
	 * Created by the first addPoint call and put into allLists right away. addPath never replaces
	 * it, so later addPoint calls keep extending this same path.
	 */
	protected GeoPath actList;
	

	/**
	 * add a GeoPoint to the actual List.
	 * A new List is created, if actual is null.
	 * @param p
	 * @return
	 */
	public AbstractLocationOutputGenerator addPoint(GeoPoint p) {
		if (this.actList==null) {
			this.actList = new GeoPath();
			this.allLists.add(this.actList);
		}
		this.actList.add(p);
		return this;
	}
	
	public AbstractLocationOutputGenerator addPath(GeoPath points) {
		// The given path itself is stored, so changes made to it afterwards still show up in the
		// output.
		this.allLists.add(points);
		return this;
	}
	
	public AbstractLocationOutputGenerator addPath(GeoPoint[] points) {
		GeoPath list = new GeoPath();
		for (GeoPoint p : points) {
			list.add(p);
		}
		this.addPath(list);
		return this;
	}
	
	public String toString() {
		String txt = "advice: for generator code, use generateOutput()\n";
		if (this.allLists.size()>0)
			txt+="all added Lists:";

		for (List<GeoPoint> points : this.allLists) {
			txt+="\n";
			for (GeoPoint p : points) {
				txt+=" "+p;
			}
		}
		
		if (this.actList != null) {
			if (this.actList.size()>0)
				txt+="\nact List:\n";
			for (GeoPoint p : this.actList) {
				txt+=" "+p;
			}
		}
		
		return txt;
	}
	
	protected abstract String generateOutput(GeoPoint p);
	protected abstract String generateOutput(GeoPath list);
	protected abstract String generateOutput();
	
	public String getOutput(int indentation) {
		try {
			return XMLPrettyPrinter.prettyPrint(this.generateOutput(), indentation, XMLPrettyPrinter.DEFAULT_INDENT_STRING);
		} catch (Exception e) {
			// Checked and unchecked exceptions from generating or printing are rethrown as Error,
			// so callers need no throws clause.
			throw new Error("caught Exception", e);
		}
	}
	
	public String getOutput() {
		try {
			return XMLPrettyPrinter.prettyPrint(this.generateOutput());
		} catch (Exception e) {
			throw new Error("caught Exception", e);
		}
	}
	
}
