/*
 * Holds a form's data object and its actions, kept both as an ordered list and as a map keyed by
 * code for lookup.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.ui.events.Action;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UIFormWrapperData extends UIWrapperData  {

	// data 
	private UcObject dataObject;
	
	// actions
	private List<Action> actions;
	private Map<String, Action> actionsMap;
	
	// Methods
	// dataObject
	public UcObject getDataObject() {
		return dataObject;
	}
	public void setDataObject(UcObject dataObject) {
		this.dataObject = dataObject;
	}
	// actions
	public List<Action> getActions() {
		return actions;
	}
	public Action getAction(String code) {
		return actionsMap != null ? actionsMap.get(code) : null;
	}
	/**
	 * Replaces only the list. actionsMap is filled by addAction alone, so getAction does not see
	 * actions passed here.
	 */
	public void setActions(List<Action> actions) {
		this.actions = actions;
	}
	public void addAction(Action action) {
		if (actions == null) {
			actions = new ArrayList<Action>();
		}
		if (actionsMap == null) {
			actionsMap = new HashMap<String, Action>();
		}
		actions.add(action);
		// A null action is still appended to the list but is not indexed. With duplicate codes the
		// list keeps both, and the map keeps the latest.
		if (action != null) {
			actionsMap.put(action.getCode(), action);
		}
	}
}
