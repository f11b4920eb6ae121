// Stand-in for the RDF Viewer host (not served by any registry): its TMC code helper.
package com.velvorix.RDF_Viewer.util;

public class TMCUtils {

	/**
	 * Splits a TMC code such as "D01+12345" into its EBU country code ("D"), location table number ("01"),
	 * path direction ("+") and location code ("12345").
	 */
	public static String[] splitTMCString(String tmc) {
		return new String[] { tmc.substring(0, 1), tmc.substring(1, 3), tmc.substring(3, 4), tmc.substring(4) };
	}
}
