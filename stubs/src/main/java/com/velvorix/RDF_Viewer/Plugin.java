// Stand-in for the RDF Viewer host (not served by any registry): the plug-in interface that the host calls.
package com.velvorix.RDF_Viewer;

import java.util.Properties;

import org.w3c.dom.Element;

/** A plug-in of the RDF Viewer: the host calls init1, then init2 with its window, and shutdown when it closes. */
public interface Plugin {
	public void init1(String name, Element config, Properties userSessionState) throws Exception;

	public void init2(RDFViewerComponent mainComponent) throws Exception;

	public void shutdown();
}
