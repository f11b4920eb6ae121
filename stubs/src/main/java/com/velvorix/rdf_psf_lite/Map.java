// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a map database over JDBC. Tables, column types and foreign keys come from the database's metadata,
// coded values' descriptions from its table ATTRIBUTE_DESCRIPTION, and map objects from its layers (see Layers).
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoader;
import com.velvorix.rdf_psf_lite.layer_tile_loader.LayerTileLoaderMapDisplay;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObject;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectAddressPoint;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectCartoPolygon;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectRoadLink;
import com.velvorix.rdf_psf_lite.map_object.MapDisplayObjectTransitLink;
import com.velvorix.rdf_psf_lite.map_object.MapObject;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.function.Predicate;

public class Map {
	public Layers layers;
	private String url;
	private Connection connection;
	private HashMap<String, DatabaseTable> tables = new HashMap<String, DatabaseTable>();

	/** Opens the map database at this JDBC URL. */
	public Map(String url) throws SQLException {
		this.url = url;
		connection = DriverManager.getConnection(url);
		layers = new Layers(connection);
	}

	public Connection createNewConnection() throws SQLException {
		return DriverManager.getConnection(url);
	}

	public PreparedStatement prepareForAnyDB(String sql) throws SQLException {
		return prepareForAnyDB(connection, sql);
	}

	public PreparedStatement prepareForAnyDB(Connection c, String sql) throws SQLException {
		return c.prepareStatement(sql);
	}

	public boolean tableExists(String name) throws SQLException {
		try (ResultSet rs = connection.getMetaData().getTables(null, "PUBLIC", name.toUpperCase(), null)) {
			return rs.next();
		}
	}

	/** true for a database that holds LDM tables */
	public boolean getDbIsLdm() throws SQLException {
		return tableExists("LDM\\_%");
	}

	/** the table with its column types and foreign keys both ways, null where the database has no such table */
	public synchronized DatabaseTable getDatabaseTable(String name) throws SQLException {
		name = name.trim().toUpperCase();
		DatabaseTable t = tables.get(name);
		if (t != null || !tableExists(name))
			return t;
		t = new DatabaseTable(name);
		tables.put(name, t);
		DatabaseMetaData md = connection.getMetaData();
		try (ResultSet rs = md.getColumns(null, "PUBLIC", name, null)) {
			while (rs.next())
				t.columnTypes.put(rs.getString("COLUMN_NAME"), rs.getInt("DATA_TYPE"));
		}
		readForeignKeys(md.getImportedKeys(null, "PUBLIC", name), t.outgoingForeignKeys);
		readForeignKeys(md.getExportedKeys(null, "PUBLIC", name), t.incomingForeignKeys);
		return t;
	}

	private void readForeignKeys(ResultSet rs, List<ForeignKey> result) throws SQLException {
		LinkedHashMap<String, List<String[]>> keys = new LinkedHashMap<String, List<String[]>>();
		try (rs) {
			while (rs.next())
				keys.computeIfAbsent(rs.getString("FK_NAME"), k -> new ArrayList<String[]>()).add(new String[] {
						rs.getString("FKTABLE_NAME"), rs.getString("PKTABLE_NAME"), rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME") });
		}
		for (List<String[]> key : keys.values()) {
			DatabaseColumn[] fKeyColumns = new DatabaseColumn[key.size()], keyColumns = new DatabaseColumn[key.size()];
			for (int i = 0; i < key.size(); i++) {
				fKeyColumns[i] = new DatabaseColumn(key.get(i)[2]);
				keyColumns[i] = new DatabaseColumn(key.get(i)[3]);
			}
			result.add(new ForeignKey(getDatabaseTable(key.get(0)[0]), getDatabaseTable(key.get(0)[1]), fKeyColumns, keyColumns));
		}
	}

	/** the description of a coded value, null where the database has none */
	public String getTableColumnAttributeDescriptions(String table, String column, String value) throws SQLException {
		try (PreparedStatement p = prepareForAnyDB("select DESCRIPTION from ATTRIBUTE_DESCRIPTION "
				+ "where (TABLE_NAME = ? or TABLE_NAME is null) and COLUMN_NAME = ? and CODE = ? order by TABLE_NAME")) {
			p.setString(1, table.toUpperCase());
			p.setString(2, column.toUpperCase());
			p.setString(3, value);
			try (ResultSet rs = p.executeQuery()) {
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** the layer's objects, one for each part of their shape, that meet the rectangle, by feature type */
	public java.util.Map<Integer, List<MapObject>> getMapObjects(LayerTileLoaderMapDisplay layer, double minLon,
			double maxLon, double minLat, double maxLat, boolean visibleOnly) throws Exception {
		java.util.Map<Integer, List<MapObject>> result = new TreeMap<Integer, List<MapObject>>();
		MapObjectQuery q = new MapObjectQuery(this, "select * from " + layer.tableName, null, false, true, false, null);
		for (CompilableMapObject[] parts = q.readNext(); parts != null; parts = q.readNext())
			for (CompilableMapObject part : parts) {
				MapDisplayObject o = layer.newObject.get();
				o.layer = layer;
				o.name = q.value(part.attributes, "NAME");
				int type = Integer.parseInt(q.value(part.attributes, "FEATURE_TYPE"));
				o.featureType = new FeatureType(type,
						getTableColumnAttributeDescriptions(layer.tableName, "FEATURE_TYPE", Integer.toString(type)), layer);
				for (Field f : o.getClass().getFields()) // the ids: linkId from LINK_ID, ...
					if (f.getType() == int.class)
						f.setInt(o, Integer.parseInt(q.value(part.attributes, f.getName().replaceAll("([A-Z])", "_$1").toUpperCase())));
				o.latLonZ = new double[3 * part.x.size()];
				for (int i = 0; i < part.x.size(); i++) {
					o.latLonZ[3 * i] = part.y.get(i) / 100000.;
					o.latLonZ[3 * i + 1] = part.x.get(i) / 100000.;
				}
				double[] box = o.getBoundingBox();
				if (part.x.size() > 0 && box[0] <= maxLon && box[1] >= minLon && box[2] <= maxLat && box[3] >= minLat)
					result.computeIfAbsent(type, k -> new ArrayList<MapObject>()).add(o);
			}
		return result;
	}

	/** Links of the asked kinds: see nearest */
	public List<MapDisplayObject> findNearestVisibleLinks(double lon, double lat, double left, double right, double bottom,
			double top, double similarDistanceTolerance, boolean includeNavLinks, boolean includeCartoPolygons,
			boolean includeCartoLines, boolean includeTransitLines) throws Exception {
		return nearest(lon, lat, left, right, bottom, top, similarDistanceTolerance, layers.getLayers(),
				o -> o instanceof MapDisplayObjectCartoLink ? includeCartoLines
						: o instanceof MapDisplayObjectRoadLink ? includeNavLinks
						: o instanceof MapDisplayObjectCartoPolygon ? includeCartoPolygons
						: o instanceof MapDisplayObjectTransitLink && includeTransitLines);
	}

	/** Address points: see nearest; an empty list where there is none */
	public List<MapDisplayObjectAddressPoint> findNearestVisiblePointAddress(double lon, double lat, double left,
			double right, double bottom, double top, double similarDistanceTolerance) throws Exception {
		List<MapDisplayObjectAddressPoint> found = nearest(lon, lat, left, right, bottom, top, similarDistanceTolerance,
				layers.getLayers(), o -> o instanceof MapDisplayObjectAddressPoint);
		return found == null ? new ArrayList<MapDisplayObjectAddressPoint>() : found;
	}

	/** The objects of these layers: see nearest */
	public List<MapDisplayObject> findNearestVisiblePointObjects(double lon, double lat, double left, double right,
			double bottom, double top, double similarDistanceTolerance, LayerTileLoader[] searchLayers) throws Exception {
		return nearest(lon, lat, left, right, bottom, top, similarDistanceTolerance, searchLayers, o -> true);
	}

	/**
	 * Of the objects of the kind inside the visible rectangle, the nearest to lon/lat and every other whose
	 * distance is within the tolerance of its distance, nearest first; null where there is none, or where the
	 * nearest is further than a fiftieth of the rectangle's width (the stand-in's pick radius).
	 */
	@SuppressWarnings("unchecked")
	private <T extends MapDisplayObject> List<T> nearest(double lon, double lat, double left, double right,
			double bottom, double top, double tolerance, LayerTileLoader[] searchLayers, Predicate<MapDisplayObject> kind)
			throws Exception {
		List<T> found = new ArrayList<T>();
		for (LayerTileLoader layer : searchLayers)
			for (List<MapObject> objects : getMapObjects((LayerTileLoaderMapDisplay) layer, left, right, bottom, top, true).values())
				for (MapObject o : objects)
					if (kind.test((MapDisplayObject) o))
						found.add((T) o);
		found.sort(Comparator.comparingDouble(o -> distance(o, lon, lat)));
		if (found.isEmpty() || distance(found.get(0), lon, lat) > (right - left) / 50)
			return null;
		double limit = distance(found.get(0), lon, lat) + tolerance;
		found.removeIf(o -> distance(o, lon, lat) > limit);
		return found;
	}

	/** distance in degrees from lon/lat to the object's shape */
	private static double distance(MapDisplayObject o, double lon, double lat) {
		double[] c = o.latLonZ;
		double d = Math.hypot(c[1] - lon, c[0] - lat);
		for (int i = 3; i < c.length; i += 3) {
			double dx = c[i + 1] - c[i - 2], dy = c[i] - c[i - 3];
			double t = dx == 0 && dy == 0 ? 0 : ((lon - c[i - 2]) * dx + (lat - c[i - 3]) * dy) / (dx * dx + dy * dy);
			t = Math.max(0, Math.min(1, t));
			d = Math.min(d, Math.hypot(c[i - 2] + t * dx - lon, c[i - 3] + t * dy - lat));
		}
		return d;
	}
}
