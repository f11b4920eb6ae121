package com.velvorix.database_browser;

import com.velvorix.rdf_psf_lite.DatabaseTable;

/**
 * History-Entry of the browser plugin.
 */
public class HistoryEntry {
	// remarks: We save the key of the selected record (like "gridId=3;imageId=1234;..."),
	// so if all the keys are updated/changed, then this history-entry will break and
	// point to old data
	public DatabaseTable table;
	public String keyValues;

	/**
	 * keyValues has the same "COL=value;COL=value" form given to switchToTable, and it is replayed
	 * unchanged.
	 */
	public HistoryEntry(DatabaseTable table, String keyValues) {
		this.table = table;
		this.keyValues = keyValues;
	}

}
