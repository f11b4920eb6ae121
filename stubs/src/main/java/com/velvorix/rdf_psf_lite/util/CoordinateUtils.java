// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): lengths and areas on the earth (a sphere of radius 6371 km).
package com.velvorix.rdf_psf_lite.util;

import com.velvorix.rdf_psf_lite.Map;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class CoordinateUtils {
	private static final double EARTH_RADIUS = 6371000;

	/** the length in metres along the link's shape points */
	public static double calculateLinkLength(int linkId, Map map) throws SQLException {
		double length = 0, lat0 = 0, lon0 = 0;
		try (PreparedStatement p = map.prepareForAnyDB("select LAT, LON from RDF_LINK_GEOMETRY where LINK_ID = ? order by SEQ_NUM")) {
			p.setInt(1, linkId);
			try (ResultSet rs = p.executeQuery()) {
				for (boolean first = true; rs.next(); first = false) {
					double lat = Math.toRadians(rs.getInt(1) / 100000.), lon = Math.toRadians(rs.getInt(2) / 100000.);
					if (!first) // haversine
						length += 2 * EARTH_RADIUS * Math.asin(Math.sqrt(Math.pow(Math.sin((lat - lat0) / 2), 2)
								+ Math.cos(lat0) * Math.cos(lat) * Math.pow(Math.sin((lon - lon0) / 2), 2)));
					lat0 = lat;
					lon0 = lon;
				}
			}
		}
		return length;
	}

	/** the area in square metres of the polygon [lat, lon, z, ...], projected onto a plane at its first point */
	public static double calculatePolygonAreaSize(double[] latLonZ) {
		double scaleX = Math.toRadians(EARTH_RADIUS) * Math.cos(Math.toRadians(latLonZ[0])), scaleY = Math.toRadians(EARTH_RADIUS);
		double twiceArea = 0;
		for (int i = 0; i < latLonZ.length; i += 3) {
			int j = (i + 3) % latLonZ.length;
			twiceArea += (latLonZ[i + 1] - latLonZ[1]) * scaleX * (latLonZ[j] - latLonZ[0]) * scaleY
					- (latLonZ[j + 1] - latLonZ[1]) * scaleX * (latLonZ[i] - latLonZ[0]) * scaleY;
		}
		return Math.abs(twiceArea) / 2;
	}
}
