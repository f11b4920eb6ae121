// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a transit link (none in the sample map).
package com.velvorix.rdf_psf_lite.map_object;

public class MapDisplayObjectTransitLink extends MapDisplayObject {
	public int m_iLinkId, m_iLineId, m_iRouteId;
}
