// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a column of a foreign key.
package com.velvorix.rdf_psf_lite;

public class DatabaseColumn {
	public String name;

	public DatabaseColumn(String name) {
		this.name = name;
	}
}
