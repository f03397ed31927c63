/*
 * Base for server-side data controllers that work on a catalogue of classes, objects, values,
 * relations and intervals. Each public operation hands off to a manager object and turns a
 * UCatalogException into a SOZException with a system or database-access error code. Managers are
 * built lazily around the entityManager field, so setEntityManager must be called before any data
 * operation. The class also merges uploaded files into an existing file array, builds SQL that
 * concatenates attribute values into a JSON-like text per object, and reads name/value
 * dictionaries from an SQLite file. It caches sibling controllers, which get this controller's
 * entity manager if they have none of their own.
 */
package com.fennoria.soz.server.controller;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.ejb.ClassManager;
import com.fennoria.lib.ucatalog.server.ejb.IClassManager;
import com.fennoria.lib.ucatalog.server.ejb.IIntervalManager;
import com.fennoria.lib.ucatalog.server.ejb.IObjectManager;
import com.fennoria.lib.ucatalog.server.ejb.IRelationManager;
import com.fennoria.lib.ucatalog.server.ejb.ISequenceManager;
import com.fennoria.lib.ucatalog.server.ejb.IValueManager;
import com.fennoria.lib.ucatalog.server.ejb.IValueTypeManager;
import com.fennoria.lib.ucatalog.server.ejb.IntervalManager;
import com.fennoria.lib.ucatalog.server.ejb.ObjectManager;
import com.fennoria.lib.ucatalog.server.ejb.RelationManager;
import com.fennoria.lib.ucatalog.server.ejb.SequenceManager;
import com.fennoria.lib.ucatalog.server.ejb.ValueManager;
import com.fennoria.lib.ucatalog.server.ejb.ValueTypeManager;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozTargetObject;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapper;
import com.fennoria.lib.ucatalog.server.persistence.relation.UcRelation;
import com.fennoria.lib.ucatalog.server.persistence.relation.UcRelationDef;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcFileType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeArray;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.ejb.ISystemSettingsManager;
import com.fennoria.soz.server.ejb.SystemSettingsManager;
import com.fennoria.soz.server.persistence.value.TempFile;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.apache.log4j.Logger;
import org.hibernate.Session;

/**
 * Subclasses only have to name their catalogue class through getClassName; everything else is
 * shared, and each instance keeps its own lazily built managers, cached value types and controller
 * cache.
 */
public abstract class ADataController
{
	private static Logger logger = Logger.getLogger(ADataController.class);
	private boolean server;
	private Session hibernateSession;
	/**
	 * Every lazily built manager is created around this entity manager and rebuilt when it reports
	 * this one as out of date, so replacing it switches later calls to the new persistence
	 * context.
	 */
	private EntityManager entityManager;
	private IObjectManager objectManager;
	private IIntervalManager intervalManager;
	private IClassManager classManager;
	private IRelationManager relationManager;
	private IValueTypeManager valueTypeManager;
	private IValueManager valueManager;
	private ISequenceManager sequenceManager;
	private ISystemSettingsManager settingsManager;
	/**
	 * This field and the three after it are filled on first lookup and never reset, so they keep
	 * the instance found under the first entity manager even after setEntityManager.
	 */
	private UcValueTypeArray valueTypeArray;
	private UcValueTypeText valueTypeText;
	private UcValueTypeInteger valueTypeInteger;
	private UcValueType valueTypeRichText;
	/**
	 * Obtained by a JNDI lookup rather than built on the entity manager, so it is cached once and
	 * not rebuilt when the entity manager changes.
	 */
	private com.fennoria.soz.server.ejb.IValueManager sozValueManager;
	
	/**
	 * Catalogue class name in the SOZ domain; getUcClass() and the no-argument createEmptyUcObject
	 * use it.
	 */
	protected abstract String getClassName();
	
	public ADataController()
	{
	}
	
	/**
	 * Получить класс контроллера
	 * @return UcClass
	 * @throws SOZException
	 */
	public UcClass getUcClass() throws SOZException
	{
		try
		{
			// Looks the class up in the fixed SOZ domain under the subclass's own class name.
			return getClassManager().getClass(Constants.SOZ_DOMAINID, getClassName());
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Получить класс по идентификатору
	 * @param classId  String
	 * @return UcClass
	 * @throws SOZException
	 */
	public UcClass getUcClass(String classId) throws SOZException
	{
		try
		{
			return getClassManager().getClass(classId);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	/**
	 * Получить класс по домену и имени
	 * @param domainId int
	 * @param className String
	 * @return UcClass
	 * @throws SOZException
	 */
	public UcClass getUcClass(int domainId, String className) throws SOZException
	{
		try
		{
			return getClassManager().getClass(domainId, className);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Получить тип атрибута по идентификатору
	 * @return UcValueType
	 * @throws SOZException  */
	public UcValueType getValueType(String valueTypeId) throws SOZException
	{
		try
		{
			return getValueTypeManager().getValueType(valueTypeId);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Получить тип атрибута по имени
	 * @param valueTypeName Имя типа атрибута
	 * @return UcValueType
	 * @throws SOZException
	 */
	protected UcValueType getValueTypeByName(String valueTypeName) throws SOZException
	{
		try
		{
			// Unlike the lookup by id above, a failure here is reported with the database-access
			// code, not the system code.
			return getValueTypeManager().getValueType(Constants.SOZ_DOMAINID, valueTypeName);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	/**
	 * Получить определение связи по имени
	 * @param relationDefName
	 * @return UcRelationDef
	 * @throws SOZException
	 */
	protected UcRelationDef getRelationDef(String relationDefName) throws SOZException
	{
		try
		{
			// Relation definitions are looked up only in the SOZ domain; other domains cannot be
			// reached through this method.
			return getRelationManager().getRelationDef(Constants.SOZ_DOMAINID, relationDefName);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	/**
	 * Получить объект по идентификатору
	 * @param id String
	 * @return UcObject
	 * @throws SOZException  */
	public UcObject getUcObject(String id) throws SOZException
	{
		try
		{
			return getObjectManager().getObject(id);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Получить объект без value-атрибутов (GRID_IRRELEVANT)
	 *
	 * @param id
	 *  String
	 * @return UcObject
	 * @throws SOZException
	 */
	public UcObject getUcObjectWithoutGridIrrelevant(String id) throws SOZException
	{
		try
		{
			// Same error mapping as getUcObject; only the manager call differs, and what it leaves
			// out is decided by the object manager.
			return getObjectManager().getObjectWithoutGridIrrelevant(id);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Проверить, используется ли объект
	 *
	 * @param objectId
	 *  String
	 * @return boolean
	 * @throws SOZException
	 */
	public boolean checkObjectInUse(String objectId) throws SOZException
	{
		try
		{
			return getObjectManager().checkObjectInUse(objectId);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Получить объекты по списку идентификаторов
	 * @param objectIds  List[String]
	 * @return List[UcObject]
	 * @throws SOZException  */
	public List<UcObject> getObjectsByIds(List<String> objectIds) throws SOZException
	{	
		try
		{
			return getObjectManager().getObjectsByIds(objectIds);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Создать пустой объект класса контроллера
	 * @return UcObject
	 * @throws SOZException  */
	public UcObject createEmptyUcObject() throws SOZException
	{
		// Delegates with getClassName(), so the new object belongs to this controller's class in
		// the SOZ domain.
		return createEmptyUcObject(getClassName());
	}
	
	/**
	 * Создать пустой объект указанного класса
	 * @param className
	 * @return UcObject
	 * @throws SOZException  */
	public UcObject createEmptyUcObject(String className) throws SOZException
	{
		try
		{
			// The entity manager is passed through so the empty object is built in the current
			// persistence context; any catalogue failure becomes ERROR_SYSTEM.
			return BusinessDataHandler.createEmptyObject(Constants.SOZ_DOMAINID, className,
					getEntityManager());
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Создать пустой объект указанного класса в домене
	 *
	 * @param domainId
	 *  Integer
	 * @param className
	 *  String
	 * @return UcObject
	 * @throws SOZException
	 */
	public UcObject createEmptyUcObject(Integer domainId, String className) throws SOZException
	{
		try
		{
			// domainId is unboxed here, so a null domain throws NullPointerException rather than a
			// SOZException.
			return BusinessDataHandler.createEmptyObject(domainId.intValue(),
					className, getEntityManager());
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Создать пустой объект указанного java-класса в домене
	 * @param domainId int
	 * @param objectClass
	 *  Class
	 * @return T
	 * @throws SOZException  */
	@SuppressWarnings({"unchecked"})
	public <T> T createEmptyUcObject(int domainId, Class<T> objectClass) throws SOZException
	{
		try
		{
			// Returns the object typed as the requested Java class; the unchecked cast means a
			// mismatch only shows up as a ClassCastException where the caller uses the result.
			return BusinessDataHandler.createEmptyObject(domainId,
					objectClass, getEntityManager());
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Сохранение объекта
	 * @param sessionData
	 * @param object
	 * @throws SOZException  */
	public UcObject saveUcObject(SOZSessionData sessionData, UcObject object)
			throws SOZException
	{
		return saveUcObject(sessionData, object, false);
	}

	/**
	 * Сохранение объекта
	 *
	 * @param sessionData
	 * @param object UcObject
	 * @param skipGRIDRelevantValidation boolean
	 * @throws SOZException
	 */
	public UcObject saveUcObject(SOZSessionData sessionData, UcObject object, boolean skipGRIDRelevantValidation)
			throws SOZException
	{
		try
		{
			// The save runs under the caller's catalogue session, and the returned object is then
			// reloaded by its id, so callers get the stored state rather than the instance they
			// passed in.
			object = getObjectManager().saveObject(sessionData.getUcSession(),	    object,
					skipGRIDRelevantValidation);
			return getObjectManager().getObject(object.getId());
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Сохранение объекта с проверкой значений
	 *
	 * @param sessionData SOZSessionData
	 * @param object
	 *  UcObject
	 * @return UcObject
	 * @throws SOZException
	 */
	public UcObject saveUcObjectWithValidation(SOZSessionData sessionData, UcObject object)
			throws SOZException
	{
		// Every attribute value is checked before anything is saved; if any field fails, the keys
		// of the failing fields go into the message and the object is not saved.
		Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(object.getValue());
		if (invalidFields.size() > 0)
		{
			throw new SOZException(Constants.ERROR_VALIDATION,
					"Ошибка ввода " + invalidFields.keySet(), true);
		}
		return saveUcObject(sessionData, object);
	}
	
	/**
	 * Сохранение объекта с проверкой значений
	 *
	 * @param sessionData SOZSessionData
	 * @param object UcObject
	 * @param skipGRIDRelevantValidation boolean
	 * @return UcObject
	 * @throws SOZException
	 */
	public UcObject saveUcObjectWithValidation(SOZSessionData sessionData, UcObject object,
			boolean skipGRIDRelevantValidation) throws SOZException
	{
		// Same pre-check as the two-argument variant, with the GRID validation flag then passed
		// through to the save.
		Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(object.getValue());
		if (invalidFields.size() > 0)
		{
			throw new SOZException(Constants.ERROR_VALIDATION,
					"Ошибка ввода " + invalidFields.keySet(), true);
		}
		return saveUcObject(sessionData, object, skipGRIDRelevantValidation);
	}
	
	/**
	 * Сохранение значения
	 * @param sessionData
	 * @param value UcValue
	 * @throws SOZException  */
	public UcValue saveValue(SOZSessionData sessionData,
			UcValue value) throws SOZException
	{
		try
		{
			// The value is reloaded by id after saving, so the returned instance carries the
			// stored state. The save is flushed first: the reload detaches the managed value, and
			// an insert still queued for it would fail at the commit.
			value = getValueManager().saveValue(sessionData.getUcSession(),
					value);
			getEntityManager().flush();
			return getValueManager().getValue(value.getId());
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	/**
	 * Получить интервал по id
	 * @param intervalId
	 * @return UcExtIntervalWrapper
	 * @throws SOZException
	 */
	public UcExtIntervalWrapper getInterval(String intervalId) throws SOZException
	{
		try
		{
			// Interval failures here and in the next two methods use the database-access code, not
			// the system code used for objects and values.
			return getIntervalManager().getIntervalById(intervalId);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	/**
	 * Сохранение интервала
	 * @param sessionData
	 * @param intervalWrapper UcExtIntervalWrapper
	 * @return UcExtIntervalWrapper
	 * @throws SOZException  */
	public UcExtIntervalWrapper saveInterval(SOZSessionData sessionData,
			UcExtIntervalWrapper intervalWrapper) throws SOZException
	{
		try
		{
			return getIntervalManager().saveInterval(sessionData.getUcSession(),
					intervalWrapper);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	/**
	 * Удаление интервала
	 * @param intervalId String
	 * @throws SOZException  */
	public void deleteInterval(String intervalId) throws SOZException
	{
		try
		{
			getIntervalManager().deleteInterval(intervalId);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	/**
	 * Создать новую связь между объектами
	 * @param relationName
	 * @param parentObjectId
	 * @param childObjectId
	 * @return UcRelation
	 * @throws SOZException  */
	public UcRelation createRelation(SOZSessionData sessionData,
			String relationName, 
			String parentObjectId, String childObjectId)
			throws SOZException
	{
		// Uses the fixed domain id 30 instead of a domain chosen by the caller.
		return createRelation(sessionData, 30, 
				relationName, 
				parentObjectId, childObjectId);
	}

	/**
	 * Создать новую связь между объектами
	 * @param sessionData
	 * @param domainId
	 * @param relationName
	 * @param parentObjectId
	 * @param childObjectId
	 * @return UcRelation
	 * @throws SOZException
	 */
	public UcRelation createRelation(SOZSessionData sessionData, int domainId,
			String relationName,
			String parentObjectId, String childObjectId)
			throws SOZException
	{
		try
		{
			return getRelationManager().createRelation(sessionData.getUcSession(),
					domainId,
					relationName, 
					parentObjectId, childObjectId);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Удаление объекта
	 * @param sessionData
	 * @param object UcObject
	 * @throws SOZException  */
	public void deleteUcObject(SOZSessionData sessionData, UcObject object)
			throws SOZException
	{
		try
		{
			getObjectManager().deleteObject(sessionData.getUcSession(), object);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Удаление значения
	 * @param sessionData
	 * @param valueId
	 * @throws SOZException  */
	public void deleteValue(SOZSessionData sessionData, String valueId)
			throws SOZException
	{
		try
		{
			getValueManager().deleteValue(sessionData.getUcSession(), valueId);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	public void deleteTempFileValue(String tempValueFileId)
			throws SOZException
	{
		// No try/catch is needed because the temp-file work goes to the JNDI-looked-up manager,
		// and its lookup already throws SOZException.
		getSozValueManager().deleteTempFile(tempValueFileId);
	}
	
	/**
	 * Получить количество всех дочерних связей объекта
	 * @param id String
	 * @throws SOZException  */
	public int getUcObjectChildRelationsAmount(String id) throws SOZException
	{
		try
		{
			// Counts child relations of every definition where this object is the parent.
			return getRelationManager().getCountAllRelationsByParent(id);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Получить количество дочерних связей объекта указанного типа
	 * @param id String
	 * @param relationDefName String
	 * @throws SOZException  */
	public int getUcObjectChildRelationsAmount(String id,
			String relationDefName) throws SOZException
	{
		try
		{
			// getRelationManager() runs first as the call target, so the relationManager field
			// read for the argument is already set; the definition is resolved by name in the SOZ
			// domain and its id narrows the count.
			return getRelationManager().getCountRelationsByParent(relationManager.getRelationDef(Constants.SOZ_DOMAINID, relationDefName).getId(),
					id);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Загружает связанные объекты (если dataContainerType == null или "all", используется
	 * "all")
	 * @param object UcObject
	 * @throws SOZException  */
	public UcObject loadRelatedObjects(UcObject object) throws SOZException
	{
		// Both branches set the next level to "all"; only the first level can keep a specific
		// container type, taken from the object itself when it is neither null nor "all".
		String dataContainerType = object.getDataContainerType();
		String nextDataContainerType = null;
		if (dataContainerType == null || "all".equals(dataContainerType))
		{
			dataContainerType = "all";
			nextDataContainerType = "all";
		}
		else
		{
			nextDataContainerType = "all";			
		}
		return loadRelatedObjects(object, dataContainerType, nextDataContainerType);
	}
	
	/**
	 * Загружает связанные объекты указанного типа (dataContainerType).
	 * @param object UcObject
	 * @param dataContainerName String
	 * @param nextDataContainerName String
	 * @throws SOZException
	 */
	public UcObject loadRelatedObjects(UcObject object, String dataContainerName, 
										String nextDataContainerName) throws SOZException
	{
		try
		{
			// The single object is wrapped in a one-element list so the batch loader can be
			// reused, and its first result is returned.
			List<UcObject> objects = new ArrayList<UcObject>(1);
			objects.add(object);
			return getObjectManager().loadRelatedObjects(objects, 
														dataContainerName, 
														nextDataContainerName).get(0);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}

	/**
	 * Загружает связанные объекты (если dataContainerType == null или "all", используется
	 * "all")
	 * @param objects List
	 * @throws SOZException  */
	public List<UcObject> loadRelatedObjects(List<UcObject> objects) throws SOZException
	{
		// A null or empty list comes back unchanged without calling the manager.
		if (objects == null || objects.isEmpty())
		{
			return objects;
		}
		
		// The first object's container type decides the level for the whole list, so mixed
		// container types in one list are all loaded as the first one.
		String dataContainerType = objects.get(0).getDataContainerType();
		String nextDataContainerType = null;
		if (dataContainerType == null || "all".equals(dataContainerType))
		{
			dataContainerType = "all";
			nextDataContainerType = "all";
		}
		else
		{
			nextDataContainerType = "all";			
		}
		return loadRelatedObjects(objects, dataContainerType, nextDataContainerType);
	}
	
	/**
	 * Загружает связанные объекты указанного типа (dataContainerType).
	 *
	 * @param objects List[UcObject]
	 * @param dataContainerName String
	 * @param nextDataContainerName String
	 * @throws SOZException
	 */
	public List<UcObject> loadRelatedObjects(List<UcObject> objects, String dataContainerName, 
										String nextDataContainerName) throws SOZException
	{
		// Same short-circuit as above, so the manager is never called with an empty list.
		if (objects == null || objects.isEmpty())
		{
			return objects;
		}
		
		try
		{
			return getObjectManager().loadRelatedObjects(objects, 
														dataContainerName, 
														nextDataContainerName);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Turns a stored temporary upload into an unsaved file value of the given file type, marked
	 * temporary and carrying the temp file's id, data, name and description.
	 */
	public UcValueFile getTempUcValueFile(String tempValueFileId, UcValueTypeFile valueTypeFile) throws SOZException
	{
		TempFile tempFile = getSozValueManager().getTempFile(tempValueFileId);
		UcValueFile valueFile= (UcValueFile)BusinessDataHandler.createEmptyValue(valueTypeFile);
		valueFile.setId(tempFile.getId());
		valueFile.setData(tempFile.getData());
		valueFile.setTemp(true);
		valueFile.setFileName(tempFile.getFileName());
		valueFile.setFileDescription(tempFile.getFileDescription());
		valueFile.setFileExtension(tempFile.getFileType().getExtension());
		
		// A fresh UcFileType is filled from the temp file's type instead of reusing that object,
		// copying only extension and MIME type.
		UcFileType fileType = new UcFileType();
		fileType.setExtension(tempFile.getFileType().getExtension());
		fileType.setMimeType(tempFile.getFileType().getMimeType());
		
		valueFile.setFileType(fileType);
		return valueFile;
	}
	
	/**
	 * Reads the file sub-type named "ValueTypeFile" from the composite value type of the
	 * list-field-definition class; the casts assume that class's type is a composition and that
	 * sub-type is a file type.
	 */
	public UcValueTypeFile getListItemFileValueType() throws SOZException
	{
		UcClass valueTypeListTypedefClass = getUcClass(Constants.SOZ_DOMAINID, "Class_ListFieldDefinition");
		return (UcValueTypeFile)((UcValueTypeComposition)valueTypeListTypedefClass.getValueType())
					.getValueTypeByValueTypeName("ValueTypeFile");
	}
	
	/**
	 * Replaces the parent's selected object ids with the union of the child id sets the object
	 * manager returns for each of them.
	 */
	protected void loadChildObjectIds(UcValueObject parent) throws SOZException
	{
		try
		{
			// Nothing to expand: a null or empty selection is left as it is.
			if (parent.getObjectIds() == null || parent.getObjectIds().isEmpty())
			{
				return;
			}
		
			// Each id is set on a clone rather than on parent, whose ids are being iterated;
			// parent gets its new ids only once, after the loop.
			UcValueObject parentParam = (UcValueObject)parent.clone();
			Set<String> selectedParentDescendantOrSelfIds = new HashSet<String>();
			for(String objectId: parent.getObjectIds())
			{
				parentParam.setObjectId(objectId);
				Set<String> descendantOrSelfIds = getObjectManager().getChildObjectIds(parentParam);
				// A null result for one id adds nothing; if every id returns null, parent ends up
				// with an empty set instead of its original ids.
				if (descendantOrSelfIds != null)
				{
					selectedParentDescendantOrSelfIds.addAll(descendantOrSelfIds);
				}
			}
			parent.setObjectIds(selectedParentDescendantOrSelfIds);
		}
		catch (CloneNotSupportedException cnsexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	/**
	 * Builds one target object per active list item of the road attribute's list type, keyed by
	 * the item's index as text, for example index 7 giving key "7".
	 */
	protected Map<String, SozTargetObject> getSozRoads() throws SOZException
	{
		try
		{
			// The template is an empty target-object instance; it supplies both the list
			// definition and the base every road copy is cloned from.
			SozTargetObject roadTemplateObject = (SozTargetObject)BusinessDataHandler.createEmptyObject(Constants.SOZ_DOMAINID,
					"Class_TargetObject", getEntityManager());
			Map<String, SozTargetObject> roadObjects = new HashMap<String, SozTargetObject>();
			for (UcListItem listItem: roadTemplateObject.getRoadId().getValueTypeList().getActiveListItems())
			{
				 // Each entry is a clone of the template, so all roads share its defaults and
				 // differ only in id and name; two items with the same index would leave only the
				 // later one in the map.
				 SozTargetObject roadObject = (SozTargetObject)roadTemplateObject.clone();
				 roadObject.setId(String.valueOf(listItem.getIndex()));
				 roadObject.getName().setValue(listItem.getName());
				 roadObjects.put(roadObject.getId(), roadObject);
			}
			return roadObjects;
		}
		catch (CloneNotSupportedException cnsexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
	}
	
	/**
	 * Single-file convenience overload that wraps the file in a one-element list.
	 */
	protected void preSaveFilesArray(SOZSessionData sessionData, int domainId, 
			UcValueArray files, UcValueFile fileValue) throws SOZException
	{
		List<UcValueFile> fileValues = new ArrayList<UcValueFile>(1);
		fileValues.add(fileValue);
		preSaveFilesArray(sessionData, domainId, files, fileValues);
	}
	/**
	 * Merges incoming file values into an existing file array: matched ids are updated in place,
	 * new files reuse or extend slots, and old values left without a match are deleted.
	 */
	protected void preSaveFilesArray(SOZSessionData sessionData, int domainId, 
			UcValueArray files, List<UcValueFile> fileValues) throws SOZException
	{
		try
		{
			// Old values are indexed by id; the cast assumes every element of the array is a file
			// value.
			Map<String, UcValueFile> oldValueFilesById = new HashMap<String, UcValueFile>();
			if (!files.isEmpty())
			{
				for(UcValue value: files.getValues())
				{
					oldValueFilesById.put(value.getId(), (UcValueFile)value);
				}
			}
			List<UcValueFile> newValues = new ArrayList<UcValueFile>();
			for(UcValueFile valueFile: fileValues)
			{
				// Empty incoming values are skipped, so they neither replace nor keep an old slot;
				// an old value whose only match is empty ends up deleted below.
				if (valueFile.isEmpty())
				{
					continue;
				}
				// A value whose id matches an old one is copied onto it and dropped from the map,
				// so the map ends up holding only old values nobody claimed; an id that matches
				// nothing is ignored.
				if (valueFile.getId() != null && oldValueFilesById.get(valueFile.getId()) != null)
				{
					oldValueFilesById.get(valueFile.getId()).copy(valueFile);
					oldValueFilesById.remove(valueFile.getId());
				}				
				else if (valueFile.getId() == null)
				{
					newValues.add(valueFile);
				}
			}
			UcValueTypeFile valueTypeFile = null;
			// The file type is fetched only when some new files cannot reuse a leftover old value
			// and must be appended; for example, with 3 new files and 1 leftover, 2 are appended.
			if (newValues.size() > oldValueFilesById.size())
			{
				valueTypeFile = (UcValueTypeFile)getValueTypeManager().
						getValueType(domainId, "Type_File");
			}
			// new files first reuse the remaining old values, the rest are appended
			Iterator<UcValueFile> oldValuesIterator = oldValueFilesById.values().iterator();
			Iterator<UcValueFile> newValuesIterator = newValues.iterator();
			// The loop runs once per new file; while leftover old values remain, each new file is
			// copied into one of them and that entry is removed, and after that new files are
			// appended with the file type and usage set. HashMap order decides which leftover
			// receives which new file.
			for(boolean oldValuesIteratorHasNext = oldValuesIterator.hasNext(), 
					newValuesIteratorHasNext = newValuesIterator.hasNext(); newValuesIteratorHasNext;
					newValuesIteratorHasNext = newValuesIterator.hasNext())
			{
				if (oldValuesIteratorHasNext)
				{
					oldValuesIterator.next().copy(newValuesIterator.next());
					oldValuesIterator.remove();
					oldValuesIteratorHasNext = oldValuesIterator.hasNext();
				}
				else
				{
					UcValueFile newValueFile = newValuesIterator.next();
					newValueFile.setValueType(valueTypeFile);
					newValueFile.setUsage(com.fennoria.lib.ucatalog.common.Constants.FILEVALUE_USAGE_DOMAIN_1);
					files.getValues().add(newValueFile);
				}
			}
			// Whatever is still in the map was neither matched nor reused, so it is removed from
			// the array and deleted from storage. Example: old A, B, C and incoming A' only leaves
			// A updated and B and C deleted.
			if (oldValueFilesById.size() > 0)
			{
				Iterator<UcValue> leftValuesIterator = files.getValues().iterator();
				while(leftValuesIterator.hasNext())
				{
					UcValue value = leftValuesIterator.next();
					if (oldValueFilesById.containsKey(value.getId()))
					{
						// Removal goes through the iterator so the array's list can be changed
						// while it is walked.
						leftValuesIterator.remove();
						getValueManager().deleteValue(sessionData.getUcSession(), value.getId());
					}
				}
			}
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	/**
	 * Формирует SQL-запрос, собирающий значения атрибутов объектов
	 * в JSON-подобную строку
	 *
	 * @param tableName
	 *  String
	 * @param valueTypes
	 *  Collection[UcValueType]
	 * @param objectIds
	 *  Collection[String]
	 * @return StringBuilder
	 */
	protected StringBuilder createJSONSQL(String tableName,
										Collection<UcValueType> valueTypes, Collection<String> objectIds)
	{
		// The select starts with the object id column and the JSON-like text opening with the id;
		// every attribute then adds a fragment ending in ",'||" that continues the concatenation.
		StringBuilder sql = new StringBuilder("select a.OBJECTID as id, 'id: \"' || a.OBJECTID || '\",' || ");
		StringBuilder sqlFrom = new StringBuilder("from " + tableName + " a");
		// Object ids are quoted and escaped, then joined with "','", so ids 1 and 2 give in
		// ('1','2').
		StringBuilder sqlWhere = new StringBuilder("where a.OBJECTID in ('" +
										TextUtils.stringCollection2String(escapeSqlLiterals(objectIds), "','") + "')");
		// Each attribute that needs its own join takes the next alias a1, a2 and so on; the base
		// table is always a.
		int aliasIndex = 1;
		for (UcValueType valueType: valueTypes)
		{
			// Virtual attributes without a custom select have no column and are skipped.
			if (valueType.isVirtual() && !valueType.getDBExtension().isDbSelect())
			{
				continue;
			}
			
			// A custom select expression wins over the meta-type cases below; its placeholders are
			// filled with the join alias (or a when no join) and the attribute's column.
			if (valueType.getDBExtension().isDbSelect())
			{
				String joinTableAlias = null; 
				if (valueType.getDBExtension().isDbJoin())
				{
					joinTableAlias = "a" + aliasIndex++;
				}
				else
				{
					joinTableAlias = "a";
				}
				boolean withoutQuotes = false;		
				sql.append(" '" +
						valueType.getName() + ": " + (!withoutQuotes ? "\"" : "") +"' || " + 
						valueType.getDBExtension().getDbSelect().
						replaceAll("___ALIAS___", joinTableAlias).
						replaceAll("___RELATIONALCOLUMN___", valueType.getRelationalColumn()) +
						" || '" + (!withoutQuotes ? "\"" : "") +",'||");
				
				//первым идет value, а вторым его индекс
				if (valueType.getMetaType().getId() == com.fennoria.lib.ucatalog.common.Constants.METATYPE_LIST && 
					valueType.getRelationalColumn() != null)
				{
					sql.append(
							" '" +
							valueType.getName() + "Index" + ": \"' || a." + valueType.getRelationalColumn() +
							" || '\",'||");
				}
				
				if (valueType.getDBExtension().isDbJoin())
				{
					sqlFrom.append(valueType.getDBExtension().getDbJoin().
							replaceAll("___ALIAS___", joinTableAlias).
							replaceAll("___RELATIONALCOLUMN___", valueType.getRelationalColumn()).
							replaceAll("___VALUETYPEID___", valueType.getId()));
				}
				// Skips the meta-type branches so the attribute is not emitted twice.
				continue;
			}
			// A list attribute joins its item table under a new alias and writes the item name
			// (empty when no item) plus an Index key that falls back to -1 when the column is
			// null.
			if (valueType.getMetaType().getId() == com.fennoria.lib.ucatalog.common.Constants.METATYPE_LIST)
			{
				String listItemTableAlias = "a" + aliasIndex++;
				sql.append(" '" +
						valueType.getName() + ": \"' || case when " + listItemTableAlias + ".NAME is not null then " +
						listItemTableAlias + ".NAME else '' end || '\",'||");
				sql.append(" '" +
						valueType.getName() + "Index" + ": \"' || case when a." + valueType.getRelationalColumn() +
						" is not null then a." + valueType.getRelationalColumn() +
						" else -1 end || '\",'||");
				sqlFrom.append(valueType.getDBExtension().getDbJoin().
						replaceAll("___ALIAS___", listItemTableAlias).
						replaceAll("___RELATIONALCOLUMN___", valueType.getRelationalColumn()).
						replaceAll("___VALUETYPEID___", valueType.getId()));
			}
			else if (valueType.getMetaType().getId() == com.fennoria.lib.ucatalog.common.Constants.METATYPE_BOOLEAN)
			{
				// Booleans are written as bare true/false without quotes, and anything not equal
				// to true, including null, becomes false.
				sql.append(" '" +
						valueType.getName() + ": ' || case when a." +
						valueType.getRelationalColumn() + " = " + 
						"true"
						+ " then 'true' else 'false' end || ','||");
			}
			else
			{
				// Any other meta type emits the raw column value in quotes, with no escaping of
				// its content.
				sql.append(" '" +
						valueType.getName() + ": \"' || a." + valueType.getRelationalColumn() +
						" || '\",'||");
			}
		}
		// The trim assumes the text ends with a fragment like ,'||: the first delete removes the
		// trailing ||, the second removes the comma before the closing quote, so the last pair is
		// not followed by a comma.
		sql.delete(sql.length() - 2, sql.length());
		sql.delete(sql.length() - 2, sql.length() - 1);
		// The FROM clause with all joins collected in the loop and the id filter come after the
		// select list.
		sql.append("\n" + sqlFrom.toString());
		sql.append("\n" + sqlWhere.toString());
		logger.info("ObjectManager >> getJSONObjectsByIds --> sql: " + sql.toString());
		return sql;
	}

	/**
	 * Формирует SQL-запрос по таблице UC_OBJECT, собирающий значения атрибутов
	 * объектов в JSON-подобную строку
	 *
	 * @param valueTypes
	 *  Collection[UcValueType]
	 * @param objectIds
	 *  Collection[String]
	 * @return StringBuilder
	 */
	protected StringBuilder createJSONSQL(Collection<UcValueType> valueTypes,
										Collection<String> objectIds)
	{
		// Ids of the given attribute types, checked in the loop below together with the virtual
		// rule.
		Set<String> valueTypeIds = valueTypes.stream().
				map(UcValueType::getId).collect(Collectors.toSet());
		StringBuilder sql = new StringBuilder("select a.OBJECTID as id, 'id: \"' || a.OBJECTID || '\",' || ");
		// Unlike the table-based variant, this one always reads UC_OBJECT and reaches every
		// attribute through UC_VALUE rows whose parent is the object's value.
		StringBuilder sqlFrom = new StringBuilder("from UC_OBJECT a");
		StringBuilder sqlWhere = new StringBuilder("where a.OBJECTID in ('" +
										TextUtils.stringCollection2String(escapeSqlLiterals(objectIds), "','") + "')");
		int aliasIndex = 1;
		for (UcValueType valueType: valueTypes)
		{
			if (valueType.isVirtual() && !(valueType.getDBExtension().isDbSelect()) ||
					!valueTypeIds.contains(valueType.getId()))
			{
				continue;
			}
			
			// Each branch left-joins UC_VALUE on the parent value id and attribute type, then the
			// typed value table, giving aliases v1/vText1, v2/vUuid2 and so on from one shared
			// counter.
			if (valueType.getMetaType().getId() == com.fennoria.lib.ucatalog.common.Constants.METATYPE_TEXT)
			{
				String valueTableAlias = "v" + aliasIndex;
				String valueTextTableAlias = "vText" + aliasIndex++;
				sqlFrom.append(" left outer join UC_VALUE " + valueTableAlias +
						" on a.VALUEID = " + valueTableAlias + ".PARENTVALUEID" +
						" and " + valueTableAlias + ".VALUETYPEID = '" + valueType.getId() + "'" +
						" left outer join UC_VALUETEXT " + valueTextTableAlias +
						" on " + valueTableAlias + ".VALUEID = " + valueTextTableAlias + ".VALUETEXTID");		
						
				// The custom select is written against a.___RELATIONALCOLUMN___; that exact text
				// is swapped for the joined table's column, so a select using only the bare
				// placeholder is left unchanged.
				String sqlValue = valueType.getDBExtension().getDbSelect().replaceAll("a.___RELATIONALCOLUMN___", 
						valueTextTableAlias + ".TEXT");
				sql.append(" '" + valueType.getName() + ": \"' || " + sqlValue + " || '\",'||");
			}
			else if (valueType.getMetaType().getId() == com.fennoria.lib.ucatalog.common.Constants.METATYPE_UUID)
			{
				String valueTableAlias = "v" + aliasIndex;
				String valueUuidTableAlias = "vUuid" + aliasIndex++;
				sqlFrom.append(" left outer join UC_VALUE " + valueTableAlias +
						" on a.VALUEID = " + valueTableAlias + ".PARENTVALUEID" +
						" and " + valueTableAlias + ".VALUETYPEID = '" + valueType.getId() + "'" +
						" left outer join UC_VALUEUUID " + valueUuidTableAlias +
						" on " + valueTableAlias + ".VALUEID = " + valueUuidTableAlias + ".VALUEUUIDID");	

				String sqlValue = valueType.getDBExtension().getDbSelect().replaceAll("a.___RELATIONALCOLUMN___", 
						valueUuidTableAlias + ".OBJECTINFO");
				sql.append(" '" + valueType.getName() + ": \"' || " + sqlValue + " || '\",'||");
			}
			else if (valueType.getMetaType().getId() == com.fennoria.lib.ucatalog.common.Constants.METATYPE_BOOLEAN)
			{
				String valueTableAlias = "v" + aliasIndex;
				String valueBooleanTableAlias = "vBool" + aliasIndex++;
				sqlFrom.append(" left outer join UC_VALUE " + valueTableAlias +
						" on a.VALUEID = " + valueTableAlias + ".PARENTVALUEID" +
						" and " + valueTableAlias + ".VALUETYPEID = '" + valueType.getId() + "'" +
						" left outer join UC_VALUEBOOLEAN " + valueBooleanTableAlias +
						" on " + valueTableAlias + ".VALUEID = " + valueBooleanTableAlias + ".VALUEBOOLEANID");		
				// Here booleans become the quoted words 'Да' or 'Нет', and a missing value shows
				// as 'Нет'.
				sql.append(" '" +
						valueType.getName() + ": \"' || case when " + valueBooleanTableAlias + ".VALUE = true then 'Да' else 'Нет' end || '\",'||");
			}
			else if (valueType.getMetaType().getId() == com.fennoria.lib.ucatalog.common.Constants.METATYPE_LIST)
			{
				String valueTableAlias = "v" + aliasIndex;
				// List values need three joins: value row, value-to-item link and the item itself,
				// all sharing one index suffix.
				String valueListTableAlias = "vList" + aliasIndex;
				String valueListItemTableAlias = "vListItem" + aliasIndex++;
				sqlFrom.append(" left outer join UC_VALUE " + valueTableAlias +
						" on a.VALUEID = " + valueTableAlias + ".PARENTVALUEID" +
						" and " + valueTableAlias + ".VALUETYPEID = '" + valueType.getId() + "'" +
						" left outer join UC_VALUELISTLISTITEM " + valueListTableAlias +
						" on " + valueTableAlias + ".VALUEID = " + valueListTableAlias + ".VALUELISTID" +
						" left outer join UC_LISTITEM " + valueListItemTableAlias +
						" on " + valueListTableAlias + ".LISTITEMID = " + valueListItemTableAlias + ".LISTITEMID");		

				String sqlValue = valueListItemTableAlias + ".NAME";

				// The item name is escaped for the JSON-like text: backslashes first, so the
				// backslashes added for newline, carriage return, single and double quotes are not
				// doubled again.
				sql.append(" '" +
						valueType.getName() + ": \"' || replace(replace(replace(replace(replace(" +  sqlValue + ", '\\', '\\\\'), '\n', '\\n'), '\r', '\\r'), '''', '\\'''), '\"', '\\\"') || '\",'||");
			}
			else if (valueType.getMetaType().getId() == com.fennoria.lib.ucatalog.common.Constants.METATYPE_DATETIME)
			{
				String valueTableAlias = "v" + aliasIndex;
				String valueDateTimeTableAlias = "vDateTime" + aliasIndex++;
				sqlFrom.append(" left outer join UC_VALUE " + valueTableAlias +
						" on a.VALUEID = " + valueTableAlias + ".PARENTVALUEID" +
						" and " + valueTableAlias + ".VALUETYPEID = '" + valueType.getId() + "'" +
						" left outer join UC_VALUEDATETIME " + valueDateTimeTableAlias +
						" on " + valueTableAlias + ".VALUEID = " + valueDateTimeTableAlias + ".VALUEDATETIMEID");		

				String sqlValue = valueType.getDBExtension().getDbSelect().replaceAll("a.___RELATIONALCOLUMN___", 
						valueDateTimeTableAlias + ".VALUE");
				sql.append(" '" + valueType.getName() + ": \"' || " + sqlValue + " || '\",'||");
			}
			else
			{
				// Types not handled above read a column of UC_OBJECT directly, as in the
				// table-based variant.
				sql.append(" '" +
						valueType.getName() + ": \"' || a." + valueType.getRelationalColumn() +
						" || '\",'||");
			}
		}
		// Same trailing-comma trim as the table-based variant, with the same assumption about the
		// last fragment.
		sql.delete(sql.length() - 2, sql.length());
		sql.delete(sql.length() - 2, sql.length() - 1);
		sql.append("\n" + sqlFrom.toString());
		sql.append("\n" + sqlWhere.toString());
		logger.info("ObjectManager >> getJSONObjectsByIds --> sql: " + sql.toString());
		return sql;
	}

	/**
	 * Doubles single quotes so each id stays inside its SQL literal, e.g. a'b becomes a''b; null
	 * ids stay null.
	 */
	private static Collection<String> escapeSqlLiterals(Collection<String> values)
	{
		return values.stream().
				map(value -> value == null ? null : value.replace("'", "''")).
				collect(Collectors.toList());
	}

	protected IClassManager getClassManager() throws SOZException {		
		// Built lazily and rebuilt when the cached manager reports the current entityManager as
		// out of date; the other manager getters below follow the same rule, and all of them need
		// entityManager to be set first.
		if (classManager == null || classManager.entityManagerOutOfDate(entityManager)) {
			classManager = new ClassManager(entityManager);
		}
		return classManager;
	}
	
	protected IObjectManager getObjectManager() throws SOZException {
		if (objectManager == null || objectManager.entityManagerOutOfDate(entityManager)) {
			objectManager = new ObjectManager(entityManager);
		}
		return objectManager;
	}

	protected IIntervalManager getIntervalManager() throws SOZException {		
		if (intervalManager == null || intervalManager.entityManagerOutOfDate(entityManager)) {
			intervalManager = new IntervalManager(entityManager);
		}
		return intervalManager;
	}

	protected IRelationManager getRelationManager() throws SOZException {			
		if (relationManager == null || relationManager.entityManagerOutOfDate(entityManager)) {
			relationManager = new RelationManager(entityManager);
		}			
		return relationManager;
	}

	public IValueTypeManager getValueTypeManager() throws SOZException {
		if (valueTypeManager == null || valueTypeManager.entityManagerOutOfDate(entityManager)) {
			valueTypeManager = new ValueTypeManager(entityManager);
		}
		return valueTypeManager;
	}
	
	protected IValueManager getValueManager() throws SOZException {

		if (valueManager == null || valueManager.entityManagerOutOfDate(entityManager)) {
			valueManager = new ValueManager(entityManager);
		}
		return valueManager;
	}
	
	protected ISequenceManager getSequenceManager() throws SOZException {
		if (sequenceManager == null || sequenceManager.entityManagerOutOfDate(entityManager)) {
			sequenceManager = new SequenceManager(entityManager);
		}
		return sequenceManager;
	}
	
	public ISystemSettingsManager getSystemSettingsManager() throws SOZException {
		if (settingsManager == null || settingsManager.entityManagerOutOfDate(entityManager)) {
			settingsManager = new SystemSettingsManager(entityManager);
		}
		return settingsManager;
	}
	
	@Deprecated
	protected com.fennoria.soz.server.ejb.IValueManager getSozValueManager() throws SOZException {
		// Looked up once by the JNDI name "ValueManager" and kept for the life of this controller;
		// a failed lookup leaves the field null so the next call tries again.
		if (sozValueManager == null) {					
			try
			{
				sozValueManager = 
					(com.fennoria.soz.server.ejb.IValueManager)InitialContextManager.lookup("ValueManager");
			}
			catch (UCatalogException ucexc)
			{
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
			}
		}
		return sozValueManager;
	}	
	
	protected UcValueTypeArray getValueTypeArray() throws SOZException {
		
		try
		{
			// Looked up by name in the SOZ domain on first use; the cast assumes that type is an
			// array type, as the text and integer getters below assume for theirs.
			if (valueTypeArray == null)
			{
				valueTypeArray = (UcValueTypeArray)getValueTypeManager().
						getValueType(Constants.SOZ_DOMAINID, "Type_NormalArray");
			}
			return valueTypeArray;
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}

	public UcValueTypeText getValueTypeText() throws SOZException {
		
		try
		{
			if (valueTypeText == null)
			{
				valueTypeText = (UcValueTypeText)getValueTypeManager().
						getValueType(Constants.SOZ_DOMAINID, "Type_Text");
			}
			return valueTypeText;
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	protected UcValueTypeInteger getValueTypeInteger() throws SOZException {
		
		try
		{
			if (valueTypeInteger == null)
			{
				valueTypeInteger = (UcValueTypeInteger)getValueTypeManager().
						getValueType(Constants.SOZ_DOMAINID, "Type_Integer");
			}
			return valueTypeInteger;
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	protected UcValueType getValueTypeRichText() throws SOZException {
		
		try
		{
			if (valueTypeRichText == null)
			{
				valueTypeRichText = getValueTypeManager().
						getValueType(Constants.SOZ_DOMAINID, "Type_RichText");
			}
			return valueTypeRichText;
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	public Session getHibernateSession() {
		return hibernateSession;
	}

	public void setHibernateSession(Session hibernateSession) {
		this.hibernateSession = hibernateSession;
	}

	public EntityManager getEntityManager() {
		return entityManager;
	}

	/**
	 * The lazily built managers are rebuilt on their next use, but cached value types, the JNDI
	 * manager and already cached sub-controllers keep what they had.
	 */
	public void setEntityManager(EntityManager entityManager) {
		this.entityManager = entityManager;
	}
	
	public boolean isServer()
	{
		return server;
	}
	
	public Map<String, String> getDictionaryMap(String dictionaryName) throws SOZException
	{
		// The SQLite file path comes from the application property; a new connection is opened and
		// closed for every call.
		File sqlite = new File(ApplicationProperties.getSystemProperty(
				"application_settings.fias"));
		Connection connection = null;
		ResultSet resultSet = null;
		try
		{
			Map<String, String> dictionaryMap = new HashMap<String, String>();
			// Loads the SQLite JDBC driver class; if it is missing, the ClassNotFoundException is
			// wrapped like any other failure.
			Class.forName("org.sqlite.JDBC");
			logger.info("fias connection: jdbc:sqlite:" + sqlite.getAbsolutePath() + 
					", fias DB exists: " + sqlite.exists());
			connection = DriverManager.getConnection("jdbc:sqlite:" + sqlite.getAbsolutePath());
			
			// The dictionary name is bound as a parameter, not concatenated into the SQL.
			PreparedStatement statement = connection.prepareStatement(
					"select name, value from dictionary where dictionary = ? order by name");
			statement.setString(1, dictionaryName);
			resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				// Rows come ordered by name, and a repeated name keeps the value of its last row.
				dictionaryMap.put(resultSet.getString(1), resultSet.getString(2));
			}
			resultSet.close();
			return dictionaryMap;
		}
		catch (Exception exc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally
		{
			// Cleanup runs only when a connection was opened; closing an already closed result set
			// is allowed by JDBC, and close errors are logged rather than thrown so they do not
			// hide the result.
			if (connection != null)
			{
				try
				{
					if (resultSet != null)
					{
						resultSet.close();
					}
					if (connection != null)
					{
						connection.close();
					}
				}
				catch (SQLException sqlexc)
				{
					logger.error("error", sqlexc);
				}
			}
		}
	}
	
	/**
	 * Same SQLite access as getDictionaryMap but returns only names, sorted, with duplicates kept.
	 */
	public List<String> getDictionaryValues(String dictionaryName) throws SOZException
	{
		File sqlite = new File(ApplicationProperties.getSystemProperty(
				"application_settings.fias"));
		Connection connection = null;
		ResultSet resultSet = null;
		try
		{
			List<String> dictionaryValues = new ArrayList<String>();
			Class.forName("org.sqlite.JDBC");
			logger.info("fias connection: jdbc:sqlite:" + sqlite.getAbsolutePath() + 
					", fias DB exists: " + sqlite.exists());
			connection = DriverManager.getConnection("jdbc:sqlite:" + sqlite.getAbsolutePath());
			
			PreparedStatement statement = connection.prepareStatement(
					"select name from dictionary where dictionary = ? order by name");
			statement.setString(1, dictionaryName);
			resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				dictionaryValues.add(resultSet.getString(1));
			}
			resultSet.close();
			return dictionaryValues;
		}
		catch (Exception exc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}
		finally
		{
			if (connection != null)
			{
				try
				{
					if (resultSet != null)
					{
						resultSet.close();
					}
					if (connection != null)
					{
						connection.close();
					}
				}
				catch (SQLException sqlexc)
				{
					logger.error("error", sqlexc);
				}
			}
		}
	}
	
	/**
	 * Per-instance cache keyed by controller identifier, so each identifier yields one shared
	 * controller for the life of this one.
	 */
	private Map<String, ADataController> controllerCache =
			new HashMap<String, ADataController>();
	@SuppressWarnings("unchecked")
	public <T> T getController(String controllerIdentifier, Class<T> objectClass) throws SOZException
	{
		// The unchecked cast means a wrong objectClass fails only where the caller uses the
		// result.
		ADataController controller = getController(controllerIdentifier);		
		return (T)controller;
	}

	public ADataController getController(String controllerIdentifier) throws SOZException
	{
		String controllerKey = controllerIdentifier;
		ADataController controller = controllerCache.get(controllerKey);		
		if (controller == null)
		{
			// A new controller is made by ControllerFactory and given this controller's entity
			// manager only if it has none, then cached; a cached controller keeps that entity
			// manager even if this one later switches to another.
			controller = ControllerFactory.getController(controllerIdentifier);
			if (controller.getEntityManager() == null)
			{
				controller.setEntityManager(getEntityManager());
			}			
			controllerCache.put(controllerKey, controller);
		}
		return controller;
	}
	
}
