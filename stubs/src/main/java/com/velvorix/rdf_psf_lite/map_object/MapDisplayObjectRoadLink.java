// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a road link.
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObjectRoadLink extends MapDisplayObject {
	public int linkId;
}
