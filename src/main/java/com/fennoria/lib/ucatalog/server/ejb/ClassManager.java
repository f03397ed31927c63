/*
 * Reads and writes UcClass entities through a JPA EntityManager, with ClassCache in front of all
 * reads. Each class loaded from the database is detached, post-processed by BusinessDataHandler,
 * stored in the cache and then handed out as a cache copy. Saving resolves the domain and any
 * existing class, saves the value type through a ValueTypeManager, takes new ids from a
 * SequenceManager and then drops the cache entry so the next read reloads it. Those helper
 * managers are rebuilt whenever the entityManager field changes.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Query;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class ClassManager implements IClassManager {
	
	private Session hibernateSession = null;
	private EntityManager entityManager = null;
	private IValueTypeManager valueTypeManager = null;
	/**
	 * Both helper managers are created on first use and rebuilt when their entity manager no
	 * longer matches this one's.
	 */
	private ISequenceManager sequenceManager = null;
	private static Logger generalLogger = Logger.getLogger(ClassManager.class);
	
	public ClassManager(Session hibernateSession) {
		this.hibernateSession = hibernateSession;
	}
	
	public ClassManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	public UcClass getClass(String ucClassId) throws UCatalogException {
		generalLogger.info("ClassManager >> getClass --> id: " + ucClassId);
		UcClass clazz = null;
		// A cache hit returns a copy without touching the database.
		if ((clazz = ClassCache.getClassCache().getUcClass(ucClassId)) == null) {
			clazz = entityManager.find(UcClass.class, ucClassId);
			// An id that does not exist returns null and leaves the cache unchanged.
			if (clazz == null) {
				return null;
			}
			// Detaching keeps the post-processing and the cached instance out of the persistence
			// context, so later changes to them are not written to the database.
			entityManager.detach(clazz);
			BusinessDataHandler.postLoadUcClass(clazz, null, entityManager);
			ClassCache.getClassCache().storeUcClass(clazz);
			// The class is re-read from the cache so the caller gets a copy and not the stored
			// instance.
			clazz = ClassCache.getClassCache().getUcClass(clazz.getId());
		}
		return clazz;
	}
	
	public UcClass getClass(int domainId, String className) throws UCatalogException {
		generalLogger.info("ClassManager >> getClass --> domain id: " + domainId + ", class name: " + className);
		UcClass ucClass = null;
		if ((ucClass = ClassCache.getClassCache().getUcClass(domainId, className)) == null) {
			// Without an EntityManager, one is made from the JNDI factory just for this call. Its
			// transaction is committed in the finally block, it is closed and the field is reset to null, so the
			// next call opens its own again.
			boolean ownTransaction = entityManager == null;
			if (ownTransaction) {
				EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory");
				entityManager = entityManagerFactory.createEntityManager();
				entityManager.getTransaction().begin();
			}
			try {
				Query query = entityManager.createQuery("select cl.id from UcClass cl where cl.domainId = :domainId and cl.name = :name");
				query.setParameter("domainId", domainId);
				query.setParameter("name", className);
				try {
					// getSingleResult throws NoResultException when no class matches, which is
					// caught and leaves null. When several rows match, the JPA exception
					// propagates.
					String classId = (String) query.getSingleResult();
					ucClass = getClass(classId);
				} catch (NoResultException exc) {
				}
			} finally {
				if (ownTransaction) {
					entityManager.getTransaction().commit();
					entityManager.close();
					entityManager = null;
				}
			}
		}
		return ucClass;
	}
	
	public void deleteClass(String classId) throws UCatalogException {
		entityManager.remove(entityManager.find(UcClass.class, classId));
		// The row is removed first and the cache entry afterwards.
		ClassCache.getClassCache().removeUcClass(classId);
	}
	
	public List<UcClass> getClasses(int domainId) throws UCatalogException {
		generalLogger.info("ClassManager >> getClasses --> domain id: " + domainId);
		Query query = entityManager.createQuery("select cl.id from UcClass cl where cl.domainId = :domainId order by cl.name");
		query.setParameter("domainId", domainId);
		// Ids come back ordered by name. Each class is then loaded through getClass, so cached
		// ones are not read again.
		List<String> classIds = query.getResultList();
		List<UcClass> classes = new ArrayList<UcClass>(classIds.size());
		for (String classId: classIds) {
			classes.add(getClass(classId));
		}
		return classes;		
	}
	
	public List<UcClass> getClassesByIds(List<String> classIds) throws UCatalogException {
		generalLogger.info("ClassManager >> getClassesByIds --> classIds: " + classIds);
		try {
			List<UcClass> classes = null;
			if (classIds != null && !classIds.isEmpty()) {
				List<String> orderedClassIds = new ArrayList<String>(classIds);
				Map<String, UcClass> classesById = new HashMap<String, UcClass>();
				// cached classes are taken from the cache and removed from the ids still to be loaded
				Iterator<String> classesIdsIterator = classIds.iterator();
				while (classesIdsIterator.hasNext()) {
					String classId = classesIdsIterator.next();
					if (ClassCache.getClassCache().getUcClass(classId) != null) {
						classesById.put(classId, ClassCache.getClassCache().getUcClass(classId));
						classesIdsIterator.remove();
					}
				}
				if (!classIds.isEmpty()) {
					Query query = entityManager.createQuery("select cl from UcClass cl where cl.id in (:classIds)");
					// The remaining ids are copied into a new list before they are bound.
					query.setParameter("classIds", new ArrayList<String>(classIds));
					List<UcClass> classesList = query.getResultList();
					for (UcClass ucClass: classesList) {
						entityManager.detach(ucClass);
						classesById.put(ucClass.getId(), ucClass);
					}
				}
				classes = new ArrayList<UcClass>(classesById.size());
				// The output follows the original order of the ids. Ids found neither in the cache
				// nor in the database are skipped, and duplicate ids produce duplicate entries.
				for (String classId: orderedClassIds) {
					if (classesById.containsKey(classId)) {
						UcClass clazz = classesById.get(classId);
						// Only classes that were just loaded are post-processed and cached, and a
						// cache copy of each is returned. Classes taken from the cache are added
						// as they are.
						if (classIds.contains(classId)) {
							BusinessDataHandler.postLoadUcClass(clazz, null, entityManager);
							ClassCache.getClassCache().storeUcClass(clazz);
							classes.add(ClassCache.getClassCache().getUcClass(classId));
						} else {
							classes.add(clazz);
						}
					}
				}
			} else {
				classes = new ArrayList<UcClass>(0);
			}
			return classes;
		} finally {
			generalLogger.info("ClassManager >> getClassesByIds --> END");
		}
	}

	public void loadClassObjectId(String objectId) throws UCatalogException {
		List<String> objectIds= new ArrayList<String>();
		objectIds.add(objectId);
		loadClassesByObjectIds(objectIds);
	}
	
	public void loadClassesByObjectIds(List<String> objectIds) throws UCatalogException {
		List<String> objectIdValues = new ArrayList<String>(objectIds.size());
		for (String objectId: objectIds) {
			// A quoted id has its outer quotes removed and doubled quotes collapsed, so 'ab''c'
			// becomes ab'c. A lone quote, with length 1, is kept as it is.
			if (objectId.length() > 1 && objectId.startsWith("'") && objectId.endsWith("'")) {
				objectIdValues.add(objectId.substring(1, objectId.length() - 1).replace("''", "'"));
			} else {
				objectIdValues.add(objectId);
			}
		}
		Query query = entityManager.createQuery("select distinct o.classId from UcObject o where o.id in (:objectIds)");
		query.setParameter("objectIds", objectIdValues);
		List<String> classIds = query.getResultList();
		// The returned classes are discarded; the purpose of the call is to fill the class cache.
		getClassesByIds(classIds);
	}
	
	public UcClass saveClass(UcSession session, UcClass ucClass) throws UCatalogException {
		generalLogger.info("ClassManager >> saveClass --> domain id: " + ucClass.getDomainId() + ", class id: " + ucClass.getId() + ", domain name: " + ucClass.getDomainName() + ", class name: " + ucClass.getName());
		// A domain given only by name is resolved to its id, and getSingleResult fails when no
		// domain has that name.
		if (ucClass.getDomainId() == 0 && ucClass.getDomainName() != null) {
			Query query = entityManager.createQuery("select d.id from UcDomain d where d.name = :name");
			query.setParameter("name", ucClass.getDomainName());
			int domainId = (Integer) query.getSingleResult();
			ucClass.setDomainId(domainId);
		}
		UcClass currentUcClass = null;
		// An existing class is found by id when one is set, otherwise by domain and name when the
		// domain id is positive.
		if (ucClass.getId() != null) {
			currentUcClass = entityManager.find(UcClass.class, ucClass.getId());
		} else if (ucClass.getDomainId() > 0) {
			currentUcClass = getClass(ucClass.getDomainId(), ucClass.getName());
		}
		if (currentUcClass != null) {
			if (currentUcClass.getValueType() != null && ucClass.getValueTypeId() != null &&
					currentUcClass.getValueType().getId() != ucClass.getValueTypeId()) {
				ucClass.getValueType().setId(currentUcClass.getValueType().getId());
			}
			// Taking over the stored id makes a save by domain and name update the existing class
			// instead of creating a second one.
			ucClass.setId(currentUcClass.getId());
		}
		if (ucClass.getValueType() != null) {
			UcValueType valueType = getValueTypeManager().saveValueType(session, ucClass.getValueType()); 
			// The saved value type is attached only when the class had no value type id yet.
			if (ucClass.getValueTypeId() == null) {
				ucClass.setValueType(valueType);
				ucClass.setValueTypeId(valueType.getId());
			}
		}
		if (ucClass.getId() != null && currentUcClass != null) {
			// merge returns a managed instance, which replaces the given one from here on.
			ucClass = entityManager.merge(ucClass);
		}
		if (ucClass.getId() == null) {
			// New classes take their id from the "UC_CLASS" sequence before being persisted.
			ucClass.setId(getSequenceManager().getNextValue("UC_CLASS"));
		}
		entityManager.persist(ucClass);
		// The cache entry is dropped instead of updated, so the next read reloads and
		// post-processes the class.
		ClassCache.getClassCache().clearUcClass(ucClass);
		return ucClass;		
	}
	
	public Collection<UcClass> saveClasses(UcSession session, Collection<UcClass> ucClasses) throws UCatalogException {
		generalLogger.info("ClassManager >> saveClasses --> amount: " + ucClasses.size());
		for (UcClass ucClass: ucClasses) {
			saveClass(session, ucClass);
		}
		// The given collection itself is returned; the instances returned by saveClass are not
		// collected.
		return ucClasses;
	}
	
	@Override
	public void clearAllCaches() throws UCatalogException {
		// Both caches are singletons, so this clears them for every caller, not just for this
		// manager.
		ClassCache.getClassCache().clearAllClasses();
		ValueTypeCache.getValueTypeCache().clearAllValueTypes();
	}
	
	//
	// other manager-access

	/**
	 * Returns a ValueTypeManager
	 * 
	 * @return ValueTypeManager instance
	 */
	private IValueTypeManager getValueTypeManager() {
		// A new ValueTypeManager is made when none exists yet or when the current one was built
		// for another entity manager, for example the temporary one used by getClass(domainId,
		// className).
		if (valueTypeManager == null || valueTypeManager.entityManagerOutOfDate(entityManager)) {
			valueTypeManager = new ValueTypeManager(entityManager);
		}
		return valueTypeManager;
	}
	
	/**
	 * Returns a SequenceManager
	 * 
	 * @return SequenceManager instance
	 */
	private ISequenceManager getSequenceManager() {
		if (sequenceManager == null || sequenceManager.entityManagerOutOfDate(entityManager)) {
			sequenceManager = new SequenceManager(entityManager);
		}
		return sequenceManager;
	}
	
	/**
	 * Same rule as in the other managers: a change between null and set, or two unequal managers,
	 * gives true.
	 */
	public boolean entityManagerOutOfDate(EntityManager entityManager) {
		return (this.entityManager != null && entityManager == null) ||
				(this.entityManager == null && entityManager != null) ||
				(this.entityManager != null && entityManager != null && !this.entityManager.equals(entityManager));
	}
	
}
