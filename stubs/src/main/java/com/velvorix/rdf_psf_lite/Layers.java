// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): the map's layers, the tables and views of the map database whose names start with RDFPL_.
// The name tells the layer's kind: RDFPL_ROAD..., RDFPL_CARTO_LINE..., RDFPL_CARTO_AREA..., RDFPL_BUILDING...,
// RDFPL_CITY_POI..., RDFPL_POI..., RDFPL_ADDRESS...
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderBuilding;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderPolygon;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderRoadLine;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayBuildingPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectAddressPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCityPoi;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectPoi;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class Layers {
	private List<LayerTileLoaderMapDisplay> layers = new ArrayList<LayerTileLoaderMapDisplay>();

	Layers(Connection connection) throws SQLException {
		try (ResultSet rs = connection.getMetaData().getTables(null, "PUBLIC", "RDFPL\\_%", null)) {
			while (rs.next()) {
				String name = rs.getString("TABLE_NAME");
				LayerTileLoaderMapDisplay layer;
				if (name.startsWith("RDFPL_ROAD")) {
					layer = new LayerTileLoaderRoadLine();
					layer.newObject = MapDisplayObjectRoadLink::new;
				} else if (name.startsWith("RDFPL_CARTO_AREA")) {
					layer = new LayerTileLoaderPolygon();
					layer.newObject = MapDisplayObjectCartoPolygon::new;
				} else if (name.startsWith("RDFPL_BUILDING")) {
					layer = new LayerTileLoaderBuilding();
					layer.newObject = MapDisplayBuildingPolygon::new;
				} else {
					layer = new LayerTileLoaderMapDisplay();
					layer.newObject = name.startsWith("RDFPL_CARTO_LINE") ? MapDisplayObjectCartoLink::new
							: name.startsWith("RDFPL_CITY_POI") ? MapDisplayObjectCityPoi::new
							: name.startsWith("RDFPL_POI") ? MapDisplayObjectPoi::new : MapDisplayObjectAddressPoint::new;
				}
				layer.tableName = name;
				layers.add(layer);
			}
		}
	}

	public LayerTileLoader[] getLayers() {
		return layers.toArray(new LayerTileLoader[0]);
	}

	/** the layers in the order they are painted: as the database lists them */
	public List<LayerTileLoaderMapDisplay> getLayerTileLoaderMapDisplaysInDisplayOrder() {
		return layers;
	}

	public LayerTileLoader[] getLayerByTableNamePrefix(String prefix) {
		List<LayerTileLoader> found = new ArrayList<LayerTileLoader>();
		for (LayerTileLoader layer : layers)
			if (layer.tableName.startsWith(prefix))
				found.add(layer);
		return found.toArray(new LayerTileLoader[0]);
	}
}
