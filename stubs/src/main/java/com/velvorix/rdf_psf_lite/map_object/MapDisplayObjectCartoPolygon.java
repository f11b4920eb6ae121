// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a face of a carto area.
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObjectCartoPolygon extends MapDisplayObject {
	public int cartoId, faceId;
}
