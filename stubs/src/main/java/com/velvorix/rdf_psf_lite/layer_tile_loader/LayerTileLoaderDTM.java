// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a background layer of a digital terrain model (none in the sample map).
package com.velvorix.rdf_psf_lite.layer_tile_loader;

public class LayerTileLoaderDTM extends LayerTileLoaderPolygon {
}
