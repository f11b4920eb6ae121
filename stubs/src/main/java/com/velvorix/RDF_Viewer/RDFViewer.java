// Stand-in for the RDF Viewer host (not served by any registry): its start. It opens a map database (a SQL
// script loaded into a fresh in-memory H2 database), the window, and the database-browser plug-in in it.
package com.velvorix.RDF_Viewer;

import com.velvorix.database_browser.Controller;
import com.velvorix.rdf_psf_lite.Map;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.BasicConfigurator;

public class RDFViewer {

	/** Argument: the map database's SQL script, default stubs/sample-map.sql */
	public static void main(String[] args) throws Exception {
		BasicConfigurator.configure();
		open(args.length > 0 ? args[0] : "stubs/sample-map.sql");
	}

	/** Opens the map database and the window, starts the plug-in in it as the host does, and returns the plug-in. */
	public static Controller open(String sqlScript) throws Exception {
		String url = "jdbc:h2:mem:rdf" + System.nanoTime() + ";DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url)) {
			c.createStatement().execute("RUNSCRIPT FROM '" + sqlScript + "'");
		}
		Map map = new Map(url);
		RDFViewerComponent viewer = new RDFViewerComponent(map);
		final Controller plugin = new Controller();
		plugin.init1("Database Browser", null, new Properties());
		plugin.init2(viewer);
		viewer.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosed(WindowEvent e) {
				plugin.shutdown();
			}
		});

		// the sample map in view: the extent of all map objects, with a margin
		double left = 180, right = -180, bottom = 90, top = -90;
		for (LayerTileLoaderMapDisplay layer : map.layers.getLayerTileLoaderMapDisplaysInDisplayOrder())
			for (List<MapObject> objects : map.getMapObjects(layer, -180, 180, -90, 90, true).values())
				for (MapObject o : objects) {
					double[] box = ((MapDisplayObject) o).getBoundingBox();
					left = Math.min(left, box[0]);
					right = Math.max(right, box[1]);
					bottom = Math.min(bottom, box[2]);
					top = Math.max(top, box[3]);
				}
		if (left <= right)
			viewer.getMapComponent().setMapRectangle(left - 0.0005, right + 0.0005, bottom - 0.0005, top + 0.0005);
		viewer.setVisible(true);
		return plugin;
	}
}
