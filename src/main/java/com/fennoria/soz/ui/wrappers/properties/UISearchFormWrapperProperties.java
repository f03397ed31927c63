/*
 * Search form settings that build on form settings. The constructor always sets the data container
 * type to "criteria" and turns on vertical filling through inherited setters. It adds a
 * startSearch flag, which defaults to false.
 */
package com.fennoria.soz.ui.wrappers.properties;

public class UISearchFormWrapperProperties extends UIFormWrapperProperties {
	private boolean startSearch;
	
	public UISearchFormWrapperProperties() {
		super();
		setDataContainerType("criteria");
		setFillVertical(true);
	}
	
	public boolean isStartSearch() {
		return startSearch;
	}
	
	public void setStartSearch(boolean startSearch) {
		this.startSearch = startSearch;
	}
}
