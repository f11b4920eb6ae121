// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a map layer, read from a table or view of the map database.
package com.velvorix.rdf_psf_lite.layer_tile_loader;

public class LayerTileLoader {
	public String tableName;
}
