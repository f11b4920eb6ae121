// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): the id columns whose names the map database knows.
package com.velvorix.rdf_psf_lite;

import java.util.Arrays;
import java.util.List;

public class KnownResultColumnNames {
	private static final List<String> KNOWN = Arrays.asList("ADMIN_PLACE_ID", "CARTO_ID", "ZONE_ID", "BUILDING_ID", "POI_ID");

	public static boolean isKnown(String columnName) {
		return KNOWN.contains(columnName.toUpperCase());
	}
}
