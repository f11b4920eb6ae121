// Stand-in for the map library com.velvorix.rdf_psf_lite (not served by any registry): a running query for map objects.
package com.velvorix.rdf_psf_lite;

import com.velvorix.rdf_psf_lite.compiler.CompilableMapObject;

public interface MapObjectQueryInterface {
	/** the parts of the next object, null when there is none */
	public CompilableMapObject[] readNext() throws Exception;

	public boolean isCancelled();

	public void cancel();

	public String[] getColumnNames();

	/** java.sql.Types codes */
	public int[] getColumnTypes();
}
