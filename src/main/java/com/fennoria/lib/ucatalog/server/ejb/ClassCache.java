/*
 * Singleton cache of UcClass instances kept in two maps, one keyed by class id and one keyed by
 * domain id and class name, plus the ids of classes that are not static. Each method is
 * synchronized on the single instance. Lookups hand out copies, while storing keeps the given
 * instance itself.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.server.persistence.UcClass;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ClassCache {
	
	/**
	 * Name keys are built as domainId + "_" + name, so domain 3 with class "Region" becomes
	 * "3_Region".
	 */
	private Map<String, UcClass> cacheById = new HashMap<String, UcClass>();
	private Map<String, UcClass> cacheByName = new HashMap<String, UcClass>();
	/**
	 * Ids of classes stored with getIsStatic() false, so that clearNonStaticClasses can drop just
	 * those.
	 */
	private Set<String> nonStaticClassIds = new HashSet<String>();
	private static ClassCache object;
	
	private ClassCache() { }
	
	public static synchronized ClassCache getClassCache() {
		if (ClassCache.object == null) {
			ClassCache.object = new ClassCache();
		}
		return ClassCache.object;
	}
	
	/**
	 * A copy is returned, so changes made by the caller do not reach the cached instance.
	 */
	public synchronized UcClass getUcClass(String classId) {
		UcClass ucClass = cacheById.get(classId);
		if (ucClass != null) {
			ucClass = ucClass.copy();
		}
		return ucClass;
	}
	
	public synchronized UcClass getUcClass(int domainId, String className) {
		UcClass ucClass = cacheByName.get(domainId + "_" + className);
		if (ucClass != null) {
			ucClass = ucClass.copy();
		}
		return ucClass;
	}
	
	public synchronized void clearUcClass(UcClass clazz) {
		if (cacheById != null) {
			cacheById.remove(clazz.getId());
		}
		if (cacheByName != null) {
			cacheByName.remove(clazz.getDomainId() + "_" + clazz.getName());
		}
	}
	
	/**
	 * An id whose class is no longer in cacheById is skipped and remains in the set.
	 */
	public synchronized void clearNonStaticClasses() {
		Iterator<String> nonStaticClassIdsIterator = nonStaticClassIds.iterator();
		while (nonStaticClassIdsIterator.hasNext()) {
			String classId = nonStaticClassIdsIterator.next();
			UcClass clazz = cacheById.get(classId);
			if (clazz != null) {
				cacheById.remove(classId);
				cacheByName.remove(clazz.getDomainId() + "_" + clazz.getName());
				nonStaticClassIdsIterator.remove();
			}
		}
	}
	
	public synchronized void clearAllClasses() {
		if (nonStaticClassIds != null) {
			nonStaticClassIds.clear();
		}
		if (cacheById != null) {
			cacheById.clear();
		}
		if (cacheByName != null) {
			cacheByName.clear();
		}
	}
	
	/**
	 * The instance itself is stored, not a copy, so callers should read it back through getUcClass
	 * instead of changing the stored instance.
	 */
	public synchronized void storeUcClass(UcClass clazz) {
		cacheById.put(clazz.getId(), clazz);
		cacheByName.put(clazz.getDomainId() + "_" + clazz.getName(), clazz);
		if (!clazz.getIsStatic()) {
			nonStaticClassIds.add(clazz.getId());
		}
	}

	public synchronized void removeUcClass(String classId) {
		nonStaticClassIds.remove(classId);
		cacheByName.remove(cacheById.get(classId).getDomainId() + "_" + cacheById.get(classId).getName());
		cacheById.remove(classId);
	}
	
}
