// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a layer of road links.
package com.velvorix.rdf_psf_lite.layer_tile_loader;

public class LayerTileLoaderRoadLine extends LayerTileLoaderMapDisplay {
}
