// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a foreign key from the map database's metadata.
package com.velvorix.rdf_psf_lite;

public class ForeignKey {
	public DatabaseTable sourceTable, targetTable;
	/** fKeyColumns[i] of sourceTable refers to keyColumns[i] of targetTable */
	public DatabaseColumn[] fKeyColumns, keyColumns;

	public ForeignKey(DatabaseTable sourceTable, DatabaseTable targetTable, DatabaseColumn[] fKeyColumns,
			DatabaseColumn[] keyColumns) {
		this.sourceTable = sourceTable;
		this.targetTable = targetTable;
		this.fKeyColumns = fKeyColumns;
		this.keyColumns = keyColumns;
	}
}
