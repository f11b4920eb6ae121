// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a carto line (a link of RDF_CARTO_LINK).
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObjectCartoLink extends MapDisplayObject {
	public int linkId, cartoId;
}
