package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;

import java.util.Collection;
import java.util.List;

import javax.persistence.EntityManager;

/**
 * Access to UcClass entities. ClassManager, the implementation shown, serves getters from
 * ClassCache and fills it on a miss. Its saves and deletes clear the affected entries.
 * getClassesByIds shrinks the list passed in. Owners such as ClassManager rebuild a held
 * sub-manager when entityManagerOutOfDate reports a changed EntityManager.
 */
public interface IClassManager {
	
	/**
	 * Returns an UcClass with regard to its id.
	 * 
	 * @param ucClassId The id of the UcClass.
	 * @return UcClass instance if it could be found, <code>null</code> otherwise
	 * @throws UCatalogException
	 */
	public UcClass getClass(String ucClassId) throws UCatalogException;
	
	/**
	 * Returns an UcClass object with regard to the domain id and the class name.
	 * 
	 * @param domainId Domain id of the class
	 * @param className Name of the class
	 * @return UcClass instance if it could be found, null otherwise
	 * @throws UCatalogException
	 */
	public UcClass getClass(int domainId, String className) throws UCatalogException;
	
	/**
	 * Deletes the given class.
	 * 
	 * @param classId
	 *            class id
	 * @throws UCatalogException
	 */
	public void deleteClass(String classId) throws UCatalogException;
	
	/**
	 * Returns all classes.
	 * 
	 * @param domainId Filter the classes based on the given domain id.
	 * @return List of all classes
	 * @throws UCatalogException
	 */
	public List<UcClass> getClasses(int domainId) throws UCatalogException;
	
	/**
	 * Returns the classes with the given ids.
	 * 
	 * @param classIds List of class ids
	 * @return List of UcClass instances
	 * @throws UCatalogException
	 */
	public List<UcClass> getClassesByIds(List<String> classIds) throws UCatalogException;
	
	/**
	 * Loads the UcClass for the given UcObject id.
	 * 
	 * @param objectId UcObject id
	 * @throws UCatalogException
	 */
	public void loadClassObjectId(String objectId) throws UCatalogException;
	
	/**
	 * Loads the UcClass instances for the given UcObject ids.
	 * 
	 * @param objectIds UcObject ids
	 * @throws UCatalogException
	 */
	public void loadClassesByObjectIds(List<String> objectIds) throws UCatalogException;

	/**
	 * Saves the given UcClass and returns the added UcClass instance.
	 * 
	 * @param session Represents the current session and contains the user information.
	 * @param ucClass UcClass instance to be saved
	 * @return The saved UcClass instance
	 * @throws UCatalogException
	 */
	public UcClass saveClass(UcSession session, UcClass ucClass) throws UCatalogException;

	/**
	 * Saves the given UcClass instances.
	 * 
	 * @param session Represents the current session and contains the user information.
	 * @param ucClasses Collection of UcClasses to be saved.
	 * @return Collection of saved UcClasses
	 * @throws UCatalogException
	 */
	public Collection<UcClass> saveClasses(UcSession session, Collection<UcClass> ucClasses) throws UCatalogException;

	/**
	 * Clears all class and valuetype caches.
	 * 
	 * @throws UCatalogException
	 */
	public void clearAllCaches() throws UCatalogException;
	
	/**
	 * Returns whether the internally set EntityManager is out of date and has to be renewed or not.
	 * 
	 * @param entityManager Actual EntityManager instance
	 * @return Returns whether the internally set EntityManager is out of date and has to be renewed or not.
	 */
	public boolean entityManagerOutOfDate(EntityManager entityManager);

}
