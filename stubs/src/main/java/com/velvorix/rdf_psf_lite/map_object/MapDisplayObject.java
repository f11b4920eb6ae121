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

	/** the shape's bounding box: {minLon, maxLon, minLat, maxLat} */
	public double[] getBoundingBox() {
		double[] box = { 180, -180, 90, -90 };
		for (int i = 0; i < latLonZ.length; i += 3) {
			box[0] = Math.min(box[0], latLonZ[i + 1]);
			box[1] = Math.max(box[1], latLonZ[i + 1]);
			box[2] = Math.min(box[2], latLonZ[i]);
			box[3] = Math.max(box[3], latLonZ[i]);
		}
		return box;
	}

	/** true where lon/lat lies in the shape's bounding box */
	public boolean isPointInBBox(double lon, double lat) {
		double[] box = getBoundingBox();
		return lon >= box[0] && lon <= box[1] && lat >= box[2] && lat <= box[3];
	}
}
