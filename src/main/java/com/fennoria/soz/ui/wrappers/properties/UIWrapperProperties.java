package com.fennoria.soz.ui.wrappers.properties;

import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.ui.events.EventManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Top level class to support properties of the wrapper. It hosts properties 
 * that are useful across the wrappers implemented.
 *
 */
public class UIWrapperProperties implements Serializable {
	
	/**
	 * Serializing an instance also writes intermediateEventManager and intermediateRequest when
	 * they are set. Their runtime types must then be serializable, or writing fails with
	 * NotSerializableException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Indicates that the page should reload itself.
	 */
	private boolean reloadPage;
	
	/**
	 * Indicates that the wrapper should show by itself.
	 */
	private boolean autoShow;
	
	/**
	 * Indicates the wrappers should not be shown on the page. This is by default 'false'.
	 */
	private boolean hidden;
	
	/**
	 * Indicates the wrapper panel should fill out the available vertical space.
	 */
	private boolean fillVertical;
	
	/**
	 * The dimensions of the wrapper panel. This applies to all wrapper types.
	 */
	private String width = "100%";
	
	/**
	 * The dimensions of the wrapper panel. This applies to all wrapper types.
	 */
	private String height = "100%";
	
	/**
	 * Additional description to controller.
	 */
	private Map<String, Object> additionalDescription;

	/**
	 * Dependant wrappers, these are used for wrappers that themselves group in a single request 
	 * other wrappers.
	 */
	private List<String> dependantWrappers;

	/**
	 * Icons to apply to the buttons used in the wrapper.
	 */
	private Map<String, String> buttonIcons;

	/**
	 * Overriding actions on this level. This is a map were the key is the action code,
	 * the value is the action that should be executed instead.
	 */
	private Map<String, String> actionOverrides;
	
	/**
	 * Indicates that when closing a detail wrapper it should return to the master wrapper.
	 */
	private boolean onCloseReturn2MasterWrapper;
	
	/**
	 * Supports custom properties. The key of the map is the custom property group; the map in map's 
	 * key is the code for the property, while the actual value is the object to use.
	 */
	private Map<String, Map<String, Object>> customProperties;
	
	/**
	 * Indicate if this wrapper will be used as an intermediate to another wrapper.
	 */
	private boolean intermediate;
	
	/**
	 * The event manager to use for intermediate wrapper.
	 */
	private EventManager intermediateEventManager;	

	/**
	 * The wrapper request to use for intermediate wrapper.
	 */
	private SOZRequest intermediateRequest;	

	/**
	 * Property to check if the autoShow is set
	 * @return the autoShow
	 */
	public boolean isAutoShow() {
		return autoShow;
	}

	/**
	 * Property to set autoShow.
	 * @param autoShow the autoShow to set
	 */
	public void setAutoShow(boolean autoShow) {
		this.autoShow = autoShow;
	}
	
	/**
	 * Property to check if the fillVertical is set
	 * @return the fillVertical
	 */
	public boolean isFillVertical() {
		return fillVertical;
	}

	/**
	 * Property to set fillVertical.
	 * @param fillVertical the fillVertical to set
	 */
	protected void setFillVertical(boolean fillVertical) {
		this.fillVertical = fillVertical;
	}
	
	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * @return the width
	 */
	public String getWidth() {
		return width;
	}

	/**
	 * @param width the width to set
	 */
	public void setWidth(String width) {
		this.width = width;
	}

	/**
	 * @return the height
	 */
	public String getHeight() {
		return height;
	}

	/**
	 * @param height the height to set
	 */
	public void setHeight(String height) {
		this.height = height;
	}
	
	/**
	 * Convenience method to retrieve additional parameters.
	 * 
	 * @param key
	 * @return the value for the key, or null if none
	 */
	public Object getAdditionalDescriptionItem(String key) {
		
		// This returns null both before the first item is added and for an unknown key.
		return additionalDescription!=null ? additionalDescription.get(key) : null;
	}

	/**
	 * Adding the value for a specific key to the map.
	 * 
	 * @param key
	 * @param value
	 */
	public void addAdditionalDescriptionItem(String key, Object value) {
		
		if(additionalDescription==null) {
			// A later value for the same key replaces the earlier one.
			additionalDescription = new HashMap<String, Object>();
		}
		additionalDescription.put(key, value);
	}

	/**
	 * @return the intermediate
	 */
	public boolean isIntermediate() {
		return intermediate;
	}

	/**
	 * Set to an intermediate.
	 * 
	 * @param intermediate the intermediate to set
	 */
	public void setIntermediate(boolean intermediate) {
		this.intermediate = intermediate;
	}

	/**
	 * @return the intermediateEventManager
	 */
	public EventManager getIntermediateEventManager() {
		return intermediateEventManager;
	}

	/**
	 * @param intermediateEventManager the intermediateEventManager to set
	 */
	public void setIntermediateEventManager(EventManager intermediateEventManager) {
		this.intermediateEventManager = intermediateEventManager;
	}

	/**
	 * @return the intermediateRequest
	 */
	public SOZRequest getIntermediateRequest() {
		return intermediateRequest;
	}

	/**
	 * Sets the request and marks it as intermediate.
	 * 
	 * @param intermediateRequest the intermediateRequest to set
	 */
	public void setIntermediateRequest(SOZRequest intermediateRequest) {
		
		this.intermediateRequest = intermediateRequest;
		// The request must not be null. A null argument is stored first and then throws
		// NullPointerException here. The attribute is set on the caller's own request object. This
		// does not set the intermediate flag of these properties; that is done only by
		// setIntermediate.
		this.intermediateRequest.setAttribute("intermediate", true);
	}

	public boolean isReloadPage() {
		return reloadPage;
	}

	public void setReloadPage(boolean reloadPage) {
		this.reloadPage = reloadPage;
	}

	/**
	 * Checks if any dependant wrapper is handled.
	 * 
	 * @return true if there are dependant wrappers
	 */
	public boolean isDependantWrappers() {
		// An empty list counts the same as no dependant wrappers.
		return dependantWrappers!=null && !dependantWrappers.isEmpty();
	}
	
	/**
	 * Returns the wrappers that this wrapper encompasses. This is to be used together with 
	 * isDependantWrappers to retrieve all the wrappers required by the wrapper.
	 * 
	 * @return the dependant wrappers
	 */
	public List<String> getDependantWrappers() {
		// This may be null; check isDependantWrappers first.
		return dependantWrappers;
	}

	/**
	 * @param dependantWrappers the dependantWrappers to set
	 */
	public void setDependantWrappers(List<String> dependantWrappers) {
		// The caller's list is kept as is, so later addDependantWrapper calls append to that same
		// list.
		this.dependantWrappers = dependantWrappers;
	}

	/**
	 * Adds a wrapper to the list of dependant wrappers.
	 * 
	 * @param wrapperName
	 */
	public void addDependantWrapper(String wrapperName) {
		if(dependantWrappers==null) {
			dependantWrappers = new ArrayList<String>();
		}
		// Duplicates are kept, and names stay in the order they were added.
		dependantWrappers.add(wrapperName);
	}

	/**
	 * @return the buttonIcons
	 */
	public Map<String, String> getButtonIcons() {
		return buttonIcons;
	}

	/**
	 * @param buttonIcons the buttonIcons to set
	 */
	public void setButtonIcons(Map<String, String> buttonIcons) {
		// The map is kept by reference, not copied.
		this.buttonIcons = buttonIcons;
	}

	/**
	 * Checks we have a specific overriding action configured.
	 * 
	 * @param code
	 * @return true if an override is configured for the code
	 */
	public boolean isActionOverride(String code) {
		// This uses containsKey, so a code mapped to null counts as overridden, while
		// getActionOverride returns null for it.
		return actionOverrides!=null && actionOverrides.containsKey(code);
	}

	/**
	 * Returns the overriding action to use.
	 * 
	 * @param code
	 * @return the overriding action, or null if none
	 */
	public String getActionOverride(String code) {
		return isActionOverride(code) ? actionOverrides.get(code) : null; 
	}

	/**
	 * Adds an action override.
	 * 
	 * @param code
	 * @param override
	 */
	public void addActionOverride(String code, String override) {
		
		if(actionOverrides==null) {
			actionOverrides = new HashMap<String, String>();
		}
		
		actionOverrides.put(code, override);
	}

	public boolean isOnCloseReturn2MasterWrapper() {
		return onCloseReturn2MasterWrapper;
	}

	public void setOnCloseReturn2MasterWrapper(boolean onCloseReturn2MasterWrapper) {
		this.onCloseReturn2MasterWrapper = onCloseReturn2MasterWrapper;
	}

	/**
	 * Checks if custom properties exist for a custom properties group.
	 * 
	 * @param customPropertyGroup
	 * @return true if the group has custom properties
	 */
	public boolean isCustomProperties(String customPropertyGroup) {
		// A group counts only if its map is present. addCustomProperty always puts at least one
		// entry into a new group.
		return customProperties!=null && customProperties.get(customPropertyGroup)!=null;
	}

	/**
	 * Get the custom properties for a custom properties group.
	 * 
	 * @param customPropertyGroup
	 * @return the custom properties of the group, or null if none
	 */
	public Map<String, Object> getCustomProperties(String customPropertyGroup) {
		return customProperties!=null ? customProperties.get(customPropertyGroup) : null; 
	}

	/**
	 * Adds one custom property to a group.
	 * 
	 * @param customPropertyGroup
	 * @param key
	 * @param value
	 */
	public void addCustomProperty(String customPropertyGroup, String key, Object value) {
		
		if(customProperties==null) {
			customProperties = new HashMap<String, Map<String,Object>>();
		}
		
		// A group's map is created on its first property. A later value for the same key replaces
		// the earlier one.
		Map<String,Object> groupCustomProperties = customProperties.get(customPropertyGroup);
		
		if(groupCustomProperties==null) {
			groupCustomProperties = new HashMap<String,Object>();
			customProperties.put(customPropertyGroup, groupCustomProperties);
		}
		groupCustomProperties.put(key, value);
	}
}
