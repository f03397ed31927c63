/*
 * Stores string parameters of an action description by name, plus a separate set that marks which
 * names are dynamic. Both collections are created on first use, so getParams returns null before
 * any addParam.
 */
package com.fennoria.soz.ui.wrappers.data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class MenuItemParams implements IMenuItemAddition {
	// Класс хранения, предачи и обработки параметров в описании действий
	
	// Fields
	private Map<String, String> params;
	private Set<String> dynamicParams;
	
	// Methods
	// params
	public Map<String, String> getParams() {
		return params;
	}
	//  dynamicParams
	public boolean isDynamic(String name) {
		return dynamicParams != null && dynamicParams.contains(name); 
	}
	// params
	public boolean isParams() {
		return params != null && !params.isEmpty();
	}
	/**
	 * A repeated name replaces its value, but passing dynamic false does not clear an earlier
	 * dynamic mark.
	 */
	public void addParam(String name, String value, boolean dynamic) {
		if (params == null) {
			params = new HashMap<String, String>();
		}
		params.put(name, value);
		if (dynamic) {
			if (dynamicParams == null) {
				dynamicParams = new HashSet<String>();
			}
			dynamicParams.add(name);
		}
	}
}
