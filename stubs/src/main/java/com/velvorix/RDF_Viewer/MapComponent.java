// Stand-in for the RDF Viewer host (not served by any registry): its map component. It paints the map
// layers' objects in its view plainly (thin lines, small dots), then hands an MDContext to each workflow element.
package com.velvorix.RDF_Viewer;

import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapObject;
import com.velvorix.rdf_psf_lite.renderer.MDContext;
import com.velvorix.rdf_psf_lite.renderer.MDWorkflowElement;
import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.util.List;
import java.util.TreeMap;

import javax.swing.JPanel;

import org.apache.log4j.Logger;

public class MapComponent extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Stroke LAYER_STROKE = new BasicStroke(1);
	private static final Stroke LAYER_POINT_STROKE = new BasicStroke(4);

	private Map map;
	private volatile WgsRectangle view = new WgsRectangle(-180, 180, -90, 90);
	private TreeMap<Integer, MDWorkflowElement> workflow = new TreeMap<Integer, MDWorkflowElement>();

	public MapComponent(Map map) {
		this.map = map;
		setBackground(Color.WHITE);
		setPreferredSize(new Dimension(700, 700));
	}

	/** Adds an element that paints on the map, after the elements of a lower order. */
	public void addWorkflowElement(MDWorkflowElement element, int order) {
		workflow.put(order, element);
	}

	public WgsRectangle getCurrentMapRectangle() {
		return view;
	}

	public void setMapRectangle(double left, double right, double bottom, double top) {
		view = new WgsRectangle(left, right, bottom, top);
		repaint();
	}

	/** Moves the view's centre to lon/lat, keeping its size. */
	public void centerMap(double lon, double lat, boolean animated, boolean repaint) {
		WgsRectangle r = view;
		double w = (r.right - r.left) / 2, h = (r.top - r.bottom) / 2;
		view = new WgsRectangle(lon - w, lon + w, lat - h, lat + h);
		if (repaint)
			repaint();
	}

	public MDContext getCurrentMDContext() {
		return new MDContext(null, view, getWidth(), getHeight());
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		MDContext context = new MDContext((Graphics2D) g, view, getWidth(), getHeight());
		try {
			for (LayerTileLoaderMapDisplay layer : map.layers.getLayerTileLoaderMapDisplaysInDisplayOrder())
				for (List<MapObject> objects : map.getMapObjects(layer, view.left, view.right, view.bottom, view.top, true).values())
					for (MapObject o : objects) {
						double[] c = ((MapDisplayObject) o).latLonZ;
						if (c.length > 3)
							context.renderPolyLine(c, Color.GRAY, null, LAYER_STROKE, null, 0, false, 1.0);
						else
							context.renderPoint(c[0], c[1], Color.DARK_GRAY, null, LAYER_POINT_STROKE, null, 0, null);
					}
			for (MDWorkflowElement element : workflow.values())
				element.render(context);
		} catch (Exception e) {
			Logger.getLogger(getClass()).error("Painting the map failed", e);
		}
	}
}
