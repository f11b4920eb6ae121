// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a plain renderer for one view of the map component. It converts between the component's pixels and
// degrees (a linear mapping of the view rectangle onto the component) and draws on the component's graphics.
package com.velvorix.rdf_psf_lite.renderer;

import com.velvorix.rdf_psf_lite.util.WgsRectangle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;

public class MDContext {
	private Graphics2D g;
	private WgsRectangle view;
	private int width, height;

	public MDContext(Graphics2D g, WgsRectangle view, int width, int height) {
		this.g = g;
		this.view = view;
		this.width = width;
		this.height = height;
	}

	public WgsRectangle getCurrentMapViewRect() {
		return view;
	}

	/** Converts a pixel of the map component into lonLat[0] (longitude) and lonLat[1] (latitude). */
	public void screenToMap(int x, int y, double[] lonLat) {
		lonLat[0] = view.left + x * (view.right - view.left) / width;
		lonLat[1] = view.top - y * (view.top - view.bottom) / height;
	}

	private double screenX(double lon) {
		return (lon - view.left) * width / (view.right - view.left);
	}

	private double screenY(double lat) {
		return (view.top - lat) * height / (view.top - view.bottom);
	}

	/** Draws a line through the points of latLonZ: [lat, lon, z, lat, lon, z, ...] */
	public void renderPolyLine(double[] latLonZ, Color color, Color outlineColor, Stroke stroke, Stroke outlineStroke,
			int zLevel, boolean closed, double opacity) {
		Path2D.Double path = new Path2D.Double();
		path.moveTo(screenX(latLonZ[1]), screenY(latLonZ[0]));
		for (int i = 3; i < latLonZ.length; i += 3)
			path.lineTo(screenX(latLonZ[i + 1]), screenY(latLonZ[i]));
		if (closed)
			path.closePath();
		g.setColor(color);
		g.setStroke(stroke);
		g.draw(path);
	}

	/** Draws a dot of the stroke's width at lat/lon. */
	public void renderPoint(double lat, double lon, Color color, Color outlineColor, Stroke stroke, Stroke outlineStroke,
			int zLevel, String label) {
		g.setColor(color);
		g.setStroke(stroke);
		g.draw(new Line2D.Double(screenX(lon), screenY(lat), screenX(lon), screenY(lat)));
	}
}
