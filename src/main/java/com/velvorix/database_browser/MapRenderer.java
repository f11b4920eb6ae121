/*
 * Draws the current query result on the map as an extra rendering step. The constructor registers
 * the renderer with the viewer's map component. The map then calls render, which reads the
 * coordinate arrays, colour and stroke from the shared Model while holding the model's lock.
 */
package com.velvorix.database_browser;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;

import java.awt.BasicStroke;
import java.awt.Stroke;

public class MapRenderer implements MDWorkflowElement {
	
	private static final Stroke POINT_STROKE = new BasicStroke(7.0F);

	private Model model;

	public MapRenderer(RDFViewerComponent mainComponent, Model model)
	{
		this.model = model;
		mainComponent.getMapComponent().addWorkflowElement(this, 300);
	}

	@Override
	public void render(MDContext context) throws Exception
	{
		// Nothing is drawn when there is no result or when drawing is switched off.
		if (model.resultObjectsLatLonZ == null || model.resultObjectsLatLonZ.size() == 0 || model.drawResult == false)
			return;
		
		// Holds the model's monitor for the whole loop, so any writer that also synchronizes on
		// model cannot change the list while it is being drawn.
		synchronized (model) {
			for (double[] coords : model.resultObjectsLatLonZ) {
				if (coords == null || coords.length < 1)
					continue;
				// Arrays with more than three values are drawn as a polyline; shorter arrays
				// become a single point from their first two values.
				if (coords.length > 3)
					context.renderPolyLine(coords, model.color, null, model.stroke, null, 2200, false, 1.0);
				else
					context.renderPoint(coords[0], coords[1], model.color, null, POINT_STROKE, null, 2200, null);
			}
		}
	}
}
