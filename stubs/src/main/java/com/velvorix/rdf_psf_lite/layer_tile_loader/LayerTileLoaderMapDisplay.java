// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a layer whose objects are displayed on the map.
package com.velvorix.rdf_psf_lite.layer_tile_loader;

import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;

import java.util.function.Supplier;

public class LayerTileLoaderMapDisplay extends LayerTileLoader {
	/** the layer this one is a generalized view on, null for a layer of its own */
	public LayerTileLoaderMapDisplay generalizeFromLayer;
	/** makes an empty object of this layer's kind */
	public Supplier<MapDisplayObject> newObject;
}
