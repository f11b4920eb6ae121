/*
 * One result row, held as its ordered column name/value pairs.
 */
package com.velvorix.database_browser;

import java.util.ArrayList;
import java.util.List;

public class Record {
	public List<NameValue> attributes = new ArrayList<NameValue>();
}
