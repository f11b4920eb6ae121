/*
 * Logs the stored names of features and POIs found in query results, working on a background
 * thread over its own connection. findNameForFeature waits for any earlier lookup, copies the
 * records and starts a thread that runs run. run picks the ID columns to look up, then calls one
 * of three query methods for each non-null ID. Each query method prepares its statement on first
 * use, reuses it afterwards, and logs one block per ID only when rows come back. Because the
 * prepared statements are fields, only one lookup may run at a time.
 */
package com.velvorix.database_browser;

import com.velvorix.RDF_Viewer.RDFViewerComponent;
import com.velvorix.rdf_psf_lite.KnownResultColumnNames;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class NameProvider implements Runnable {

	RDFViewerComponent rdfViewerComponent;
	private List<Record> records;
	private Thread thread;
	private Logger log;
	
	private Connection readOnlyConnection;
	
	private PreparedStatement prepStmtFeatureNames;
	private PreparedStatement prepStmtPOINames;
	private PreparedStatement prepStmtCityPOINames;
	
	public NameProvider(RDFViewerComponent mainComponent, Logger log) throws SQLException {
		this.rdfViewerComponent = mainComponent; 
		this.log = log;
		
		// A separate connection keeps these lookups apart from the connection the browser uses for
		// its own queries.
		readOnlyConnection = rdfViewerComponent.map.createNewConnection();
	}

	void findNameForFeature(List<Record> resultRecords) throws InterruptedException {
		if (resultRecords.isEmpty())
			return;
		if (thread != null)
			thread.join(); // one lookup at a time: they share the statements
		records = new ArrayList<Record>(resultRecords); // the caller refills its list for the next result
		thread = new Thread(this, "Name Provider");
		thread.start();
	}


	@Override
	public void run() {
		try {
			// The known-column flags come from the first record's attribute names and are applied
			// by position to every record, so all records are expected to share that column
			// layout.
			boolean knownCols[] = new boolean[records.get(0).attributes.size()];
			for (int i = 0; i < records.get(0).attributes.size(); i++) {
				knownCols[i] = KnownResultColumnNames.isKnown(records.get(0).attributes.get(i).name);
			}
			for (Record rec : records) {
				for (int i = 0; i < rec.attributes.size(); i++) {
					if (knownCols[i]) {
						// A value containing "NULL" in any letter case, such as "null", is skipped
						// instead of being parsed.
						if (rec.attributes.get(i) == null || rec.attributes.get(i).value.toUpperCase().contains("NULL"))
							continue;
						// The owner letter passed along is bound to the OWNER column, so each ID
						// column searches only its own kind of feature name.
						if ("ADMIN_PLACE_ID".equalsIgnoreCase(rec.attributes.get(i).name)) {
							queryRDF_FEATURE_NAMES(Long.parseLong(rec.attributes.get(i).value), "A");
						} else if ("CARTO_ID".equalsIgnoreCase(rec.attributes.get(i).name)) {
							queryRDF_FEATURE_NAMES(Long.parseLong(rec.attributes.get(i).value), "C");
						} else if ("ZONE_ID".equalsIgnoreCase(rec.attributes.get(i).name)) {
							queryRDF_FEATURE_NAMES(Long.parseLong(rec.attributes.get(i).value), "Z");
						} else if ("BUILDING_ID".equalsIgnoreCase(rec.attributes.get(i).name)) {
							queryRDF_FEATURE_NAMES(Long.parseLong(rec.attributes.get(i).value), "B");
						} else if ("POI_ID".equalsIgnoreCase(rec.attributes.get(i).name)) {
							// A POI ID is looked up in both the POI name tables and the city POI
							// name tables, and may log two blocks.
							queryPOIName(Long.parseLong(rec.attributes.get(i).value));
							queryCityPOIName(Long.parseLong(rec.attributes.get(i).value));
						}
					}
				}
			}
		} catch (Throwable t) {
			// Any failure, including a non-numeric ID in Long.parseLong, ends the lookup for all
			// remaining records and is only logged.
			log.warn("Fetching a name failed: " + t.getMessage(), t);
			t.printStackTrace();
		}
	}


	/**
	 * Builds a heading from the owner letter, then adds one tab-indented line per name row. For
	 * example, featureId 42 with owner "C" gives the heading "Name for Carto (42):". Only the
	 * first character of owner picks the heading, and any other letter throws.
	 */
	private void queryRDF_FEATURE_NAMES(long featureId, String owner) throws Exception {
		String s = "???";
		switch (owner.charAt(0)) {
		case 'A':
			s = "Name for Admin (";
			break;
		case 'C':
			s = "Name for Carto (";
			break;
		case 'Z':
			s = "Name for Zone (";
			break;
		case 'B':
			s = "Name for Building (";
			break;
		default:
			throw new Exception("Unknown owner value '" + owner.charAt(0) + "' in RDF_FEATURE_NAMES");
		}
		s += featureId + "):\n";
		// Prepared once and reused with new parameters on each call; that reuse is why lookups
		// must not overlap.
		if (prepStmtFeatureNames == null)
			prepStmtFeatureNames = rdfViewerComponent.map.prepareForAnyDB(readOnlyConnection,
							"select fns.FEATURE_ID, fns.NAME_ID, fns.IS_EXONYM, fns.NAME_TYPE, "
							+ "fne.LANGUAGE_CODE, fne.NAME, fnt.TRANSLITERATION_TYPE, fnt.NAME "
							+ "from RDF_FEATURE_NAMES fns "
							+ "inner join RDF_FEATURE_NAME fne on fns.NAME_ID = fne.NAME_ID "
							+ "left join RDF_FEATURE_NAME_TRANS fnt on fns.NAME_ID = fnt.NAME_ID "
							+ "where fns.FEATURE_ID = ? "
							+ "and fns.OWNER = ? "
							+ "order by fns.NAME_TYPE, fns.IS_EXONYM");
		prepStmtFeatureNames.setLong(1, featureId);
		prepStmtFeatureNames.setString(2, owner);
		try (ResultSet res = prepStmtFeatureNames.executeQuery();)
		{
			boolean nameFound = false;
			while (res.next()) {
				// Reads columns by select position: 6 is the name, 5 its language code, 8 the
				// transliterated name, 4 the name type and 3 the exonym flag.
				s += "\t" + res.getString(6) + " [" + res.getString(5) + "]";
				String trans = res.getString(8);
				if (trans != null)
					s += " " + trans;
				// Only an exonym flag equal to "Y" adds ", Exonym" to the line.
				s += " {NameType " + res.getString(4) + (res.getString(3).equals("Y")?", Exonym":"") + "}\n";
				nameFound = true;
			}
			if (nameFound)
				log.info(s);
		}
	}


	/**
	 * Logs the names of one POI, each followed by its transliteration in brackets when one exists.
	 */
	private void queryPOIName(long poiId) throws SQLException {
		if (prepStmtPOINames == null)
			prepStmtPOINames = rdfViewerComponent.map.prepareForAnyDB(readOnlyConnection,
							"select pns.POI_ID, pns.NAME_TYPE, pns.IS_EXONYM, pns.NAME_ID, "
							+ "pne.LANGUAGE_CODE, pne.NAME, pnt.TRANSLITERATION_TYPE, pnt.NAME "
							+ "from RDF_POI_NAMES pns "
							+ "inner join RDF_POI_NAME pne on pns.NAME_ID = pne.NAME_ID "
							+ "left join RDF_POI_NAME_TRANS pnt on pns.NAME_ID = pnt.NAME_ID "
							+ "where pns.POI_ID = ? "
							+ "order by pns.NAME_TYPE, pns.IS_EXONYM");
		prepStmtPOINames.setLong(1, poiId);
		try (ResultSet res = prepStmtPOINames.executeQuery();)
		{
			boolean nameFound = false;
			String s = "POI Names (" + poiId + "):\n";
			while (res.next()) {
				s += "\t" + res.getString(6);
				String trans = res.getString(8);
				// wasNull reports on the most recent getString, column 8, so the bracket is added
				// only when a transliteration row was joined.
				if (!res.wasNull())
					s += " [" + trans + "]";
				s += "\n";
				nameFound = true;
			}
			if (nameFound)
				log.info(s);
		}
	}


	/**
	 * Logs the city POI names for one POI ID, adding the language, transliteration type, name type
	 * and exonym flag to each line.
	 */
	private void queryCityPOIName(long poiId) throws SQLException {
		if (prepStmtCityPOINames == null)
			prepStmtCityPOINames = rdfViewerComponent.map.prepareForAnyDB(readOnlyConnection,
							"select cpns.POI_ID, cpns.NAME_TYPE, cpns.IS_EXONYM, cpns.NAME_ID, "
							+ "cpne.LANGUAGE_CODE, cpne.NAME, cpnt.TRANSLITERATION_TYPE, cpnt.NAME "
							+ "from RDF_CITY_POI_NAMES cpns "
							+ "inner join RDF_CITY_POI_NAME cpne on cpns.NAME_ID = cpne.NAME_ID "
							+ "left join RDF_CITY_POI_NAME_TRANS cpnt on cpns.NAME_ID = cpnt.NAME_ID "
							+ "where cpns.POI_ID = ? "
							+ "order by cpns.NAME_TYPE, cpns.IS_EXONYM");
		prepStmtCityPOINames.setLong(1, poiId);
		try (ResultSet res = prepStmtCityPOINames.executeQuery();)
		{
			boolean nameFound = false;
			String s = "Named Place Names (POI_ID " + poiId + "):\n";
			while (res.next()) {
				s += "\t" + res.getString(6);
				String trans = res.getString(8);
				if (!res.wasNull())
					s += " [" + trans + "]";
				s += ", Lang: " + res.getString(5);
				String transType = res.getString(7);
				// This wasNull now refers to column 7, read just before.
				if (!res.wasNull())
					s += " [" + transType + "]";
				s += ", Type=" + res.getString(2) + ", Exonym=" + res.getString(3) + "\n";
				nameFound = true;
			}
			if (nameFound)
				log.info(s);
		}
	}
}
