/*
 * Bundles search options: per-value-type criteria stored in a map keyed by value type id, the
 * domain id, and flags for loading objects, returning ids as a string and counting results. The
 * map is created lazily on the first addProperty, so lookups on an empty instance return null or
 * false rather than failing. setObtainCount(true) also switches object loading off.
 */
package com.fennoria.lib.ucatalog.common.data;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SearchCriteriaProperties implements Serializable
{
    private int domainId;
    private Map<String,ValueSearchCriteriaProperty> valueSearchCriteriaProperties;
    /**
     * Objects are loaded by default until this is switched off directly or through
     * setObtainCount(true).
     */
    private boolean loadObjects = true;
    private boolean returnIdsInSingleObjectAsString = false;
    private boolean obtainCount;

    public SearchCriteriaProperties()
    {
    }

    /**
     * Keyed by the property's value type id, so adding a second property with the same id replaces
     * the first.
     */
    public void addProperty(ValueSearchCriteriaProperty valueSearchCriteriaProperty)
    {
        if (valueSearchCriteriaProperties == null)
        {
            valueSearchCriteriaProperties = new HashMap<>();
        }

        valueSearchCriteriaProperties.put(valueSearchCriteriaProperty.getValueTypeId(), valueSearchCriteriaProperty);
    }

    /**
     * Returns null both when the map has not been created yet and when no property exists for that
     * id.
     */
    public ValueSearchCriteriaProperty getProperty(String valueTypeId)
    {
        return valueSearchCriteriaProperties == null ? null : valueSearchCriteriaProperties.get(valueTypeId);
    }
    
    public boolean containsProperty(String valueTypeId)
    {
    	return valueSearchCriteriaProperties == null ? false : valueSearchCriteriaProperties.containsKey(valueTypeId);
    }

    /**
     * Removing an unknown id, or calling this before any property was added, does nothing.
     */
    public void deleteProperty(String valueTypeId)
    {
        if (valueSearchCriteriaProperties != null && valueSearchCriteriaProperties.containsKey(valueTypeId))
        {
            valueSearchCriteriaProperties.remove(valueTypeId);
        }
    }
    
    public int getDomainId()
    {
		return domainId;
	}

	public void setDomainId(int domainId)
	{
		this.domainId = domainId;
	}

	public boolean isLoadObjects()
    {
        return loadObjects;
    }

    public void setLoadObjects(boolean loadObjects)
    {
        this.loadObjects = loadObjects;
    }

    public boolean isReturnIdsInSingleObjectAsString()
    {
        return returnIdsInSingleObjectAsString;
    }

    public void setReturnIdsInSingleObjectAsString(boolean returnIdsInSingleObjectAsString)
    {
        this.returnIdsInSingleObjectAsString = returnIdsInSingleObjectAsString;
    }

	public boolean isObtainCount()
	{
		return obtainCount;
	}

	/**
	 * Enabling counting also switches off object loading. Disabling it again does not restore
	 * loadObjects, which stays false until set again.
	 */
	public void setObtainCount(boolean obtainCount)
	{
		this.obtainCount = obtainCount;
		if (obtainCount)
		{
			loadObjects = false;
		}
	}

}
