// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): an object displayed on the map, with its shape.
package com.velvorix.rdf_psf_lite.map_object;

import com.velvorix.rdf_psf_lite.FeatureType;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

public class MapDisplayObject extends MapObject {
	public String name;
	public FeatureType featureType;
	public LayerTileLoaderMapDisplay layer;
	/** the shape in degrees: [lat, lon, z, lat, lon, z, ...] */
	public double[] latLonZ;

	/** true where lon/lat lies in the shape's bounding box */
	public boolean isPointInBBox(double lon, double lat) {
		double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
		for (int i = 0; i < latLonZ.length; i += 3) {
			minLat = Math.min(minLat, latLonZ[i]);
			maxLat = Math.max(maxLat, latLonZ[i]);
			minLon = Math.min(minLon, latLonZ[i + 1]);
			maxLon = Math.max(maxLon, latLonZ[i + 1]);
		}
		return lat >= minLat && lat <= maxLat && lon >= minLon && lon <= maxLon;
	}
}
