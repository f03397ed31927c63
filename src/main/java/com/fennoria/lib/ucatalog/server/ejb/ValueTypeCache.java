/*
 * Keeps one process-wide set of value types, indexed both by id and by a key of domain id plus
 * name. A fixed table of virtual types sits alongside; it is looked up by id only and survives
 * every clear. Storing keeps the two indexes in step and records non-static ids, so those can be
 * dropped on their own. Every instance method synchronizes on the single instance.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDate;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ValueTypeCache {
    
    private Map<String, UcValueType> cacheById = new HashMap<>();
    private Map<String, UcValueType> cacheByName = new HashMap<>();
    
    private Set<String> nonStaticValueTypeIds = new HashSet<String>();
    
    /**
     * Filled once in the static block and never touched by store, remove or clear.
     */
    private static Map<String, UcValueType> virtualValueTypes = new HashMap<String, UcValueType>();

    static {
        //for each new static virtual value type
        //please add virtualvaluetype object here with specified id
        //later you can obtain these value types from valuetype cache directly 
        //by specified id
        UcValueType valueTypeUcObjectCreateDate = new UcValueTypeDate();
        valueTypeUcObjectCreateDate.setId("Type_Object_CreateDate");
        
        virtualValueTypes.put("Type_Object_CreateDate", valueTypeUcObjectCreateDate);
    }

    private ValueTypeCache() {
    }
    
    private static ValueTypeCache instance;
    
    /**
     * Lazily creates the single instance under the class lock.
     */
    public static synchronized ValueTypeCache getValueTypeCache() {
        if (instance == null) {
            instance = new ValueTypeCache();
        }
        return instance;
    }

    public synchronized boolean containsValueType(String valueTypeId) {
        // Virtual types count for id checks only; the name check never sees them.
        return virtualValueTypes.containsKey(valueTypeId) || cacheById.containsKey(valueTypeId);
    }
    
    public synchronized boolean containsValueType(int domainId, String valueTypeName) {
        return cacheByName.containsKey(domainId + "_" + valueTypeName);
    }
    
    public synchronized UcValueType getUcValueType(String valueTypeId) {
        // A virtual type wins over a cached type with the same id. The caller gets whatever copy()
        // returns rather than the stored reference.
        UcValueType valueType = virtualValueTypes.containsKey(valueTypeId) ? 
            virtualValueTypes.get(valueTypeId) : 
            cacheById.get(valueTypeId);
        if (valueType != null) {
            valueType = valueType.copy();
        }
        return valueType;
    }
    
    public synchronized UcValueType getUcValueType(int domainId, String valueTypeName) {
        UcValueType valueType = cacheByName.get(domainId + "_" + valueTypeName);
        if (valueType != null) {
            valueType = valueType.copy();
        }
        return valueType;
    }
    
    public synchronized void storeUcValueType(UcValueType valueType) {
        // Replacing an id drops its old name key, but only while that key still points at the old
        // object, so a name since taken by another type is kept. For example, id T1 renamed from
        // Amount to Total in domain 2 swaps key 2_Amount for 2_Total.
        UcValueType previous = cacheById.put(valueType.getId(), valueType);
        if (previous != null) {
            cacheByName.remove(previous.getDomainId() + "_" + previous.getName(), previous);
        }
        cacheByName.put(valueType.getDomainId() + "_" + valueType.getName(), valueType);
        if (!valueType.getIsStatic()) {
            nonStaticValueTypeIds.add(valueType.getId());
        }
    }
    
    public synchronized void removeUcValueType(String valueTypeId) {
        nonStaticValueTypeIds.remove(valueTypeId);
        // The id must be cached. For an unknown id the lookup yields null and getDomainId throws
        // NullPointerException.
        cacheByName.remove(cacheById.get(valueTypeId).getDomainId() + "_" + cacheById.get(valueTypeId).getName());
        cacheById.remove(valueTypeId);
    }
    
    public synchronized void clearAllValueTypes() {
        if (nonStaticValueTypeIds != null) {
            nonStaticValueTypeIds.clear();
        }
        if (cacheById != null) {
            cacheById.clear();
        }
        if (cacheByName != null) {
            cacheByName.clear();
        }
    }
    
    //remove all non static value types from cache
    public synchronized void clearNonStaticValueTypes() {
        // Removal goes through the iterator to avoid ConcurrentModificationException. Ids no
        // longer present in cacheById stay in the set.
        Iterator<String> nonStaticValueTypeIdsIterator = nonStaticValueTypeIds.iterator();
        while (nonStaticValueTypeIdsIterator.hasNext()) {
            String valueTypeId = nonStaticValueTypeIdsIterator.next();
            UcValueType valueType = cacheById.get(valueTypeId);
            if (valueType != null) {
                cacheById.remove(valueTypeId);
                cacheByName.remove(valueType.getDomainId() + "_" + valueType.getName());
                nonStaticValueTypeIdsIterator.remove();
            }
        }
    }
}
