// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a table of the map database with its column types and foreign keys, read from the database's metadata.
package com.velvorix.rdf_psf_lite;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DatabaseTable {
	public String tableName;
	/** foreign keys of other tables that refer to this one */
	public List<ForeignKey> incomingForeignKeys = new ArrayList<ForeignKey>();
	/** foreign keys of this table */
	public List<ForeignKey> outgoingForeignKeys = new ArrayList<ForeignKey>();
	HashMap<String, Integer> columnTypes = new HashMap<String, Integer>();

	DatabaseTable(String tableName) {
		this.tableName = tableName;
	}

	/** the column's java.sql.Types code, Types.NULL for a column that the table doesn't have */
	public int getColumnType(String column) {
		return columnTypes.getOrDefault(column.toUpperCase(), Types.NULL);
	}
}
