package com.velvorix.database_browser;

/**
 * Listener that is called every time, when sth is changed
 */
public interface ChangeListener {
	
	/** Called, when sth is changed */
	public void changed();

}
