/*
 * A column name and its value text, plus a description string for the value.
 */
package com.velvorix.database_browser;

public class NameValue {
	public String name;
	public String value;
	public String valueDesc;
	public NameValue(String name, String value, String valueDesc) {
		this.name = name;
		this.value = value;
		this.valueDesc = valueDesc;
	}
}
