// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a face of a building footprint.
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayBuildingPolygon extends MapDisplayObject {
	public int buildingId;
}
