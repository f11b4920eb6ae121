// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): runs a SQL query on the map database and hands back each row as one map object: its values as strings,
// and its shape, found from the row's id columns by the first of SHAPES that gives points (a link's shape points,
// a face's outline, a carto's faces or lines, a building's faces), else the row's own LAT/LON, else none.
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MapObjectQuery implements MapObjectQueryInterface {
	private static final String FACE_OUTLINE = " join RDF_FACE_LINK fl on fl.FACE_ID = f.FACE_ID"
			+ " join RDF_LINK_GEOMETRY g on g.LINK_ID = fl.LINK_ID where f.";
	private static final String FACE_ORDER = " = ? order by f.FACE_ID, fl.SEQ_NUM, g.SEQ_NUM";
	/** id column, and the query of its shape: part, LAT, LON of each point, in order */
	private static final String[][] SHAPES = {
			{ "LINK_ID", "select LINK_ID, LAT, LON from RDF_LINK_GEOMETRY where LINK_ID = ? order by SEQ_NUM" },
			{ "FACE_ID", "select f.FACE_ID, g.LAT, g.LON from RDF_FACE f" + FACE_OUTLINE + "FACE_ID" + FACE_ORDER },
			{ "CARTO_ID", "select f.FACE_ID, g.LAT, g.LON from RDF_CARTO_FACE f" + FACE_OUTLINE + "CARTO_ID" + FACE_ORDER },
			{ "CARTO_ID", "select c.LINK_ID, g.LAT, g.LON from RDF_CARTO_LINK c join RDF_LINK_GEOMETRY g"
					+ " on g.LINK_ID = c.LINK_ID where c.CARTO_ID = ? order by c.LINK_ID, g.SEQ_NUM" },
			{ "BUILDING_ID", "select f.FACE_ID, g.LAT, g.LON from RDF_BUILDING_FACE f" + FACE_OUTLINE + "BUILDING_ID" + FACE_ORDER } };

	private Map map;
	private PreparedStatement statement;
	private ResultSet resultSet;
	private String[] columnNames;
	private int[] columnTypes;
	private boolean needGeometry;
	private volatile boolean cancelled;

	public MapObjectQuery(Map map, String query, LayerTileLoader[] layers, boolean styled, boolean needGeometry,
			boolean handleRecordSets, String recordSetAuxPath) throws SQLException {
		this.map = map;
		this.needGeometry = needGeometry && !map.getDbIsLdm();
		statement = map.prepareForAnyDB(query);
		resultSet = statement.executeQuery();
		ResultSetMetaData md = resultSet.getMetaData();
		columnNames = new String[md.getColumnCount()];
		columnTypes = new int[columnNames.length];
		for (int i = 0; i < columnNames.length; i++) {
			columnNames[i] = md.getColumnLabel(i + 1);
			columnTypes[i] = md.getColumnType(i + 1);
		}
	}

	@Override
	public CompilableMapObject[] readNext() throws SQLException {
		if (cancelled || !resultSet.next()) {
			statement.close();
			return null;
		}
		String[] values = new String[columnNames.length];
		for (int i = 0; i < values.length; i++)
			values[i] = resultSet.getString(i + 1);
		List<CompilableMapObject> parts = new ArrayList<CompilableMapObject>();
		for (int s = 0; s < SHAPES.length && parts.isEmpty() && needGeometry; s++) {
			String id = value(values, SHAPES[s][0]);
			if (id == null)
				continue;
			try (PreparedStatement p = map.prepareForAnyDB(SHAPES[s][1])) {
				p.setString(1, id);
				try (ResultSet rs = p.executeQuery()) {
					String part = null;
					while (rs.next()) {
						if (!rs.getString(1).equals(part))
							parts.add(new CompilableMapObject(values));
						part = rs.getString(1);
						parts.get(parts.size() - 1).y.add(rs.getInt(2));
						parts.get(parts.size() - 1).x.add(rs.getInt(3));
					}
				}
			}
		}
		if (parts.isEmpty()) {
			parts.add(new CompilableMapObject(values));
			if (value(values, "LAT") != null && value(values, "LON") != null) {
				parts.get(0).y.add(Integer.parseInt(value(values, "LAT")));
				parts.get(0).x.add(Integer.parseInt(value(values, "LON")));
			}
		}
		return parts.toArray(new CompilableMapObject[0]);
	}

	/** the value of the row's column, null where the row has no such column */
	String value(String[] values, String column) {
		int i = Arrays.asList(columnNames).indexOf(column);
		return i < 0 ? null : values[i];
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public int[] getColumnTypes() {
		return columnTypes;
	}
}
