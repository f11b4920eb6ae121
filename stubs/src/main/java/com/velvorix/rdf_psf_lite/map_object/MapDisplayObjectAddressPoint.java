// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): an address point.
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObjectAddressPoint extends MapDisplayObject {
	public int addressPointId;
}
