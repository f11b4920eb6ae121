// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a city POI.
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObjectCityPoi extends MapDisplayObjectPoi {
	public int getPoiId() {
		return poiId;
	}
}
