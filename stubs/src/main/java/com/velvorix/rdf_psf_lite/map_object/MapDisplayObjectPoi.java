// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a POI.
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObjectPoi extends MapDisplayObject {
	public int poiId;
}
