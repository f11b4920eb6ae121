// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): the feature type of a map object.
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;

public class FeatureType {
	public int featureTypeNum;
	public String descr;
	public LayerTileLoaderMapDisplay layer;

	public FeatureType(int featureTypeNum, String descr, LayerTileLoaderMapDisplay layer) {
		this.featureTypeNum = featureTypeNum;
		this.descr = descr;
		this.layer = layer;
	}
}
