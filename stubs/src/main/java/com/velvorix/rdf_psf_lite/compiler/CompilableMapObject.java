// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): one part of a map object read by a MapObjectQuery.
package com.velvorix.rdf_psf_lite.compiler;

import java.util.ArrayList;
import java.util.List;

public class CompilableMapObject {
	/** shape points in 1/100000 degree: x the longitudes, y the latitudes */
	public List<Integer> x = new ArrayList<Integer>(), y = new ArrayList<Integer>();
	/** the row's values as strings, null for SQL NULL; shared by all parts of one object */
	public String[] attributes;

	public CompilableMapObject(String[] attributes) {
		this.attributes = attributes;
	}
}
