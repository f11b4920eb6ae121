// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): an element that paints on the map.
package com.velvorix.rdf_psf_lite.renderer;

public interface MDWorkflowElement {
	public void render(MDContext context) throws Exception;
}
