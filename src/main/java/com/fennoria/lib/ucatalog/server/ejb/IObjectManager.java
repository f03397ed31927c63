package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.SearchCriteriaProperties;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.ui.proxy.smartclient.data.ObjectResultSet;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Most operations come as overloads. The shorter form omits flags such as loadStatisticValues,
 * loadGridRelevantOnly or criteria. getValues and getAggregatedValues return rows of Object lists
 * rather than typed values. The from and to bounds of loadRelatedObjects are strings, and to is
 * exclusive. Owners check entityManagerOutOfDate to rebuild an instance after the EntityManager
 * changes.
 */
public interface IObjectManager {
	
	/**
	 * Returns a UcObject with regard to its id.
	 * 
	 * @param ucObjectId
	 *            object id
	 * @return UcObject instance if it could be found with the given id, <code>null</code> otherwise.
	 * @throws UCatalogException
	 */
	public UcObject getObject(String ucObjectId) throws UCatalogException;
	
	/**
	 * Returns a UcObject with regard to its id, without its grid-irrelevant values.
	 * 
	 * @param ucObjectId
	 *            object id
	 * @return UcObject instance if it could be found with the given id, <code>null</code> otherwise.
	 * @throws UCatalogException
	 */
	public UcObject getObjectWithoutGridIrrelevant(String ucObjectId) throws UCatalogException;
	
	/**
	 * Loads the grid-irrelevant values of the given UcObject instance, even if the object is stored in cache without these values.
	 * 
	 * @param object Object for which the grid-irrelevant values shall be loaded.
	 * @param statisticValues The values stored in a map by the value type id.
	 * @return Object with complete statistic values.
	 * @throws UCatalogException
	 */
	public UcObject loadGridIrrelevantValues(UcObject object, Map<String, UcValue> statisticValues) throws UCatalogException;
	
	/**
	 * Returns all objects
	 * 
	 * @param classId Retrieve all objects of the class with the given classId.
	 * @return A list of all objects that belong to the given class
	 */
	public List<UcObject> getAllObjects(String classId) throws UCatalogException;
	
	/**
	 * Saves the given UcObject instance.
	 * 
	 * @param ucObject the UcObject to be saved or modified.
	 * @return the UcObject saved or modified.
	 */
	public UcObject saveObject(UcSession session, UcObject ucObject) throws UCatalogException;
	
	/**
	 * Saves the given UcObject instance.
	 * 
	 * @param ucObject the UcObject to be saved or modified.
	 * @param loadStatisticValues Whether or not statistical values shall be loaded.
	 * @return the UcObject saved or modified.
	 */
	public UcObject saveObject(UcSession session, UcObject ucObject, boolean loadStatisticValues) throws UCatalogException;
	
	/**
	 * Deletes the given UcObject instance.
	 * 
	 * @param ucObject the UcObject to be deleted.
	 */
	public void deleteObject(UcSession session, UcObject ucObject) throws UCatalogException;
	
	/**
	 * Saves the given UcObject instances.
	 * 
	 * @param ucObjects UcObject instances to be saved or modified.
	 * @return Saved or modified UcObject instances.
	 */
	public Collection<UcObject> saveObjects(UcSession session, Collection<UcObject> ucObjects) throws UCatalogException;
	
	/**
	 * Saves the given UcObject instances.
	 * 
	 * @param ucObjects UcObject instances to be saved or modified.
	 * @param loadStatisticValues Whether or not statistical values shall be loaded.
	 * @return Saved or modified UcObject instances.
	 */
	public Collection<UcObject> saveObjects(UcSession session, Collection<UcObject> ucObjects, boolean loadStatisticValues) throws UCatalogException;
	
	/**
	 * Returns UcValue instances for the given list of UcObject instances and value types. For every value
	 * in the returned matrix, the corresponding UcObject is used to put the value to the correct position.
	 * 
	 * @param rowObjects UcObjects to act as rows in the matrix of UcValue instances.
	 * @param columnObjects UcObjects to act as columns in the matrix of UcValue instances.
	 * @param valueTypes List of UcValueTypes
	 * @param criteria Search criteria values
	 * @return List of resulting rows within this list are once again lists containing the returned instances
	 *         of UcValue
	 * @throws UCatalogException
	 */
	public List<List<Object>> getValues(List<UcObject> rowObjects, List<UcObject> columnObjects, List<UcValueType> valueTypes, SearchCriteriaProperties criteria) throws UCatalogException;
	
	/**
	 * Returns the top (aggregated or base) values for the given value type with regard to the given parent values.
	 * 
	 * @param rowObjects the UcObjects to retrieve the values for
	 * @param parentObject the parent UcObject
	 * @param valueType the value type to retrieve the values for
	 * @param aggregateStatisticsDown Whether to aggregate the values to the bottom or to get the base values for the given values
	 * @param columnObjects the UcObjects to retrieve the values for
	 * @param columnValueTypes the value types to retrieve the values for
	 * @param criteria Search criteria values
	 * @return The top values either aggregated or base values.
	 */
	public List<List<Object>> getAggregatedValues(List<UcObject> rowObjects, UcObject parentObject, UcValueType valueType, int aggregateStatisticsDown, List<UcObject> columnObjects, List<UcValueType> columnValueTypes, SearchCriteriaProperties criteria) throws UCatalogException;
		
	/**
	 * Returns a list of UcObjects instances.
	 * 
	 * @param rootObject If the objects shall be filtered according to their children, this parameter can be <code>!= null</code> to define which branch shall be searched for the names.
	 * @param name Name of the objects to be searched.
	 * @param nameExactMatch Whether the name shall match exactly.
	 * @return List of UcObject instances matching the given constraints, has length zero if nothing was found.
	 * @throws UCatalogException 
	 */
	public List<UcObject> searchObjects(UcObject rootObject, String name, boolean nameExactMatch) throws UCatalogException;
	
	/**
	 * Returns a list of UcObjects instances.
	 * 
	 * @param rootObject If the objects shall be filtered according to their children, this parameter can be <code>!= null</code> to define which branch shall be searched for the names.
	 * @param name Name of the objects to be searched.
	 * @param nameExactMatch Whether the name shall match exactly.
	 * @param criteria Search criteria values
	 * @return List of UcObject instances matching the given constraints, has length zero if nothing was found.
	 * @throws UCatalogException 
	 */
	public List<UcObject> searchObjects(UcObject rootObject, String name, boolean nameExactMatch, SearchCriteriaProperties criteria) throws UCatalogException;
	
	/**
	 * Returns a list of UcObjects instances.
	 * 
	 * @param rootObjects If the objects shall be filtered according to their children, this parameter can be <code>!= null</code> to define which branches shall be searched for the names.
	 * @param relatedObject Related object of the searched objects.
	 * @param name Name of the objects to be searched.
	 * @param nameExactMatch Whether the name shall match exactly.
	 * @param criteria Search criteria values
	 * @return List of UcObject instances matching the given constraints, has length zero if nothing was found.
	 * @throws UCatalogException 
	 */
	public List<UcObject> searchObjects(List<UcObject> rootObjects, UcObject relatedObject, String name, boolean nameExactMatch, SearchCriteriaProperties criteria) throws UCatalogException;
	
	/**
	 * Returns a list of UcObjects instances.
	 * 
	 * @param rootObjects If the objects shall be filtered according to their children, this parameter can be <code>!= null</code> to define which branch shall be searched for the names.
	 * @param criteria Search criteria values
	 * @return List of UcObject instances matching the given constraints, has length zero if nothing was found.
	 * @throws UCatalogException 
	 */
	public List<UcObject> searchObjects(List<UcObject> rootObjects, List<UcObject> relatedObject, List<String> names, List<Boolean> nameExactMatches, SearchCriteriaProperties criteria) throws UCatalogException;
	
	/**
	 * Retrieves the ids of all child objects of the given UcValueObject.
	 * 
	 * @param valueObject UcValueObject instance for which the children shall be retrieved
	 * @return Set of object ids of all direct and indirect children of the given UcValueObject.
	 * @throws UCatalogException
	 */
	public Set<String> getChildObjectIds(UcValueObject valueObject) throws UCatalogException;
	
	/**
	 * Retrieves the ids of all original objects of the given UcValueObject.
	 * 
	 * @param valueObject UcValueObject instance for which the children shall be retrieved
	 * @return Set of original object ids of the given UcValueObject.
	 * @throws UCatalogException
	 */
	public Set<String> getBottomChildObjectIds(UcValueObject valueObject)  throws UCatalogException;
	
	/**
	 * Loads the objects which belong to the given object IDs.
	 * 
	 * @param ids List of IDs for finding objects
	 * @return List of UcObject instances
	 * @throws UCatalogException
	 */
	public List<UcObject> getObjectsByIds(List<String> ids) throws UCatalogException;
	
	/**
	 * Loads the objects which belong to the given object IDs.
	 * 
	 * @param ids List of IDs for finding objects
	 * @param loadGridRelevantOnly Whether only grid-relevant values shall be loaded.
	 * @return List of UcObject instances
	 * @throws UCatalogException
	 */
	public List<UcObject> getObjectsByIds(List<String> ids, boolean loadGridRelevantOnly) throws UCatalogException;
	
	/**
	 * Loads the objects by their object ids.
	 * 
	 * @param objectIds The ids of the objects to be loaded
	 * @param propertyNames The names of the UcObject properties which shall be converted.
	 * @param depthLoadChildrenForValues How many levels of children of the given objects shall also be contained inside the result
	 * @param resultClass The class of the objects to be loaded
	 * @return Result set containing the found objects
	 */
	public <T> ObjectResultSet<T> getJSONObjectsByIds(List<String> objectIds, Collection<String> propertyNames, int depthLoadChildrenForValues, Class<T> resultClass) throws UCatalogException;
	
	/**
	 * Checks whether the given value type is in use.
	 * 
	 * @param valueTypeId id of the valuetype for which the database has to be searched
	 * @return Is the value type already in use or not?
	 */
	public boolean checkValueTypeInUse(String valueTypeId) throws UCatalogException;
	
	/**
	 * Checks whether the given object is in use.
	 * 
	 * @param objectId id of the object for which the database has to be searched
	 * @return Is the object already in use or not?
	 */
	public boolean checkObjectInUse(String objectId) throws UCatalogException;
	
	/**
	 * Loads grid-relevant values and child objects for the given objects.
	 * 
	 * @param objects Objects that shall be loaded.
	 * @throws UCatalogException
	 * @return List of UcObjects that could be successfully mapped to real objects.
	 */
	public List<UcObject> loadRelatedObjects(List<UcObject> objects) throws UCatalogException;
	
	/**
	 * Loads the given objects. All related grid-relevant values and child objects that are contained within <code>[from, to)</code> will be loaded.
	 * 
	 * @param objects Objects that shall be loaded.
	 * @param from Index of first value/child object to be loaded.
	 * @param to Index of last + 1 value/child object to be loaded.
	 * @return List of UcObjects that could be successfully mapped to real objects.
	 * @throws UCatalogException
	 */
	public List<UcObject> loadRelatedObjects(List<UcObject> objects, String from, String to) throws UCatalogException;
	
	/**
	 * Returns whether the internally set EntityManager is out of date and has to be renewed or not.
	 * 
	 * @param entityManager Actual EntityManager instance
	 * @return Returns whether the internally set EntityManager is out of date and has to be renewed or not.
	 */
	public boolean entityManagerOutOfDate(EntityManager entityManager);

}
