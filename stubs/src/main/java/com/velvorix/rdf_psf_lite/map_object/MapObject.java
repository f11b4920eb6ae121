// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): an object of a map layer.
package com.velvorix.rdf_psf_lite.map_object;

public abstract class MapObject {
}
