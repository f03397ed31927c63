/*
 * Reads, creates, saves and deletes catalog value type definitions through JPA, keeping loaded
 * definitions in the shared ValueTypeCache and clearing it after every save. The read methods use
 * the caller's EntityManager when one was given, and otherwise open one, run a transaction and
 * close it, holding the new manager in the field meanwhile so that nested calls and helper
 * managers share it. Composite types (compositions and arrays) load their children by id in
 * batches, and list types get lightweight file descriptors for their items. A save first
 * normalizes dependent data, then saves children, assigns sequence ids, persists the type and
 * writes its caption row.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.ValueTypeCaption;
import com.fennoria.lib.ucatalog.common.data.ValueTypeSaveDescriptor;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcFileType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcFileTypeGroup;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeArray;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeCompositionValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDate;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDouble;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeUuid;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;

public class ValueTypeManager implements IValueTypeManager {

	private Session hibernateSession;
	/**
	 * When null, getMetaType and the getValueType overloads open a private EntityManager and
	 * transaction for the length of the call and set the field back to null at the end; the other
	 * public methods use the field directly, so they need it to be set.
	 */
	private EntityManager entityManager;
	private ICaptionManager captionManager;
	private IValueManager valueManager;
	private ISequenceManager sequenceManager;

	private static Logger generalLogger = Logger.getLogger(ValueTypeManager.class);

	/**
	 * Maps file extension to MIME type for the whole JVM; it is filled once and published only
	 * after the whole table has been read, so a reader sees either null or a complete map.
	 */
	private static volatile Map<String, String> fileTypes;

	/**
	 * Leaves entityManager null, so read methods that check for it open their own transaction on
	 * each call.
	 */
	public ValueTypeManager(Session hibernateSession) {
		this.hibernateSession = hibernateSession;
	}

	public ValueTypeManager(final EntityManager entityManager) {
		this.entityManager = entityManager;
	}

	@Override
	public UcValueType getValueType(String valueTypeId) throws UCatalogException {
		return getValueType(valueTypeId, true);
	}

	@Override
	public UcMetaType getMetaType(int metaTypeId) throws UCatalogException {
		// Only a manager this method created is committed and closed in the finally block; a
		// manager supplied by the caller is left open and uncommitted.
		boolean ownTransaction = entityManager == null;
		if (ownTransaction) {
			final EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory");
			entityManager = entityManagerFactory.createEntityManager();
			entityManager.getTransaction().begin();
		}

		try {
			final UcMetaType metaType = entityManager.find(UcMetaType.class, metaTypeId);
			// Detaching returns an unmanaged object, so the caller's changes to it don't reach the
			// database unless it is merged.
			entityManager.detach(metaType);
			return metaType;
		} finally {
			if (ownTransaction) {
				entityManager.getTransaction().commit();
				entityManager.close();
				entityManager = null;
			}
		}
	}

	public static String getMimeType(String extension) {
		// A failed load leaves fileTypes null, so the next call tries to read the table again.
		if (fileTypes == null) {
			Connection connection = null;
			Statement statement = null;
			ResultSet resultSet = null;
			try {
				final Map<String, String> loadedFileTypes = new HashMap<String, String>();

				final DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
				connection = dataSource.getConnection();
				statement = connection.createStatement();
				resultSet = statement.executeQuery(SQLBuilder.prepareQuery("select EXTENSION, MIMETYPE from UC_FILETYPE"));
				while (resultSet.next()) {
					loadedFileTypes.put(resultSet.getString(1), resultSet.getString(2));
				}
				// The local map is assigned only after every row has been read, so a failure
				// during the loop never publishes a partial table.
				fileTypes = loadedFileTypes;
			} catch (Exception exc) {
				// Any lookup, connection or SQL failure is rethrown unchecked, so callers don't
				// declare it.
				throw new RuntimeException(exc);
			} finally {
				// Resources are closed in reverse order of opening, and each close ignores its own
				// failure so the remaining ones still run.
				try {
					if (resultSet != null)
						resultSet.close();
				} catch (Exception exc) {
				}
				try {
					if (statement != null)
						statement.close();
				} catch (Exception exc) {
				}
				try {
					if (connection != null)
						connection.close();
				} catch (Exception exc) {
				}
			}
		}

		// An extension absent from UC_FILETYPE gives null.
		return fileTypes.get(extension);
	}

	/**
	 * Return the detailed description of the value type with all list items and child value types
	 * 
	 * @param valueTypeId
	 *            Unique ID of the value type
	 */
	public UcValueType getValueType(String valueTypeId, boolean withCaption) throws UCatalogException {
		generalLogger.info("ValueTypeManager >> getUcValueType --> valueTypeId: " + valueTypeId);

		UcValueType valueType = null;

		// A cache hit is returned as it is, whatever withCaption asks for.
		if ((valueType = ValueTypeCache.getValueTypeCache().getUcValueType(valueTypeId)) == null) {
			boolean ownTransaction = entityManager == null;
			if (ownTransaction) {
				final EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory");
				entityManager = entityManagerFactory.createEntityManager();
				entityManager.getTransaction().begin();
			}

			try {
				valueType = entityManager.find(UcValueType.class, valueTypeId);
				if (valueType == null) {
					// A missing id becomes a catalog error that wraps NoResultException, not a
					// null result.
					throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS, new NoResultException(valueTypeId));
				}
				entityManager.detach(valueType);

				// load caption (if any)
				if (withCaption && valueType.getCaptionSign() != Constants.VALUETYPE_CAPTION_SIGN_NAME_AS_CAPTION) {
					List<ValueTypeCaption> captions = null;

					if (valueType.getCaptionSign() == Constants.VALUETYPE_CAPTION_SIGN_BY_ID) {
						final Set<String> valueTypeIds = new HashSet<String>(1);
						valueTypeIds.add(valueType.getId());
						captions = getCaptionManager().getValueTypeCaptions(valueTypeIds, null);
					} else {
						final Set<String> valueTypeNames = new HashSet<String>(1);
						valueTypeNames.add(valueType.getName());
						captions = getCaptionManager().getValueTypeCaptions(null, valueTypeNames);
					}

					if (captions != null && !captions.isEmpty()) {
						valueType.getUIExtension().setCaption(captions.get(0).getValueTypeCaption());
					}
				}

				// Children are loaded while the manager is still open, since loadChildValueTypes
				// may query through getValueTypesByIds; list items only get file descriptors, not
				// file contents.
				if (valueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION || valueType.getMetaType().getId() == Constants.METATYPE_ARRAY) {
					loadChildValueTypes(valueType);
				} else if (valueType.getMetaType().getId() == Constants.METATYPE_LIST) {
					loadListItemFileDescriptors(((UcValueTypeList) valueType).getListItems());
				}
			} finally {
				// The entityManager field is reset after commit, so the helper managers built on
				// it are rebuilt on the next call.
				if (ownTransaction) {
					entityManager.getTransaction().commit();
					entityManager.close();
					entityManager = null;
				}
			}

			// A type that needs a caption but was loaded without one is not cached, so the cache
			// keeps only entries whose caption has been resolved.
			if (withCaption || valueType.getCaptionSign() == Constants.VALUETYPE_CAPTION_SIGN_NAME_AS_CAPTION) {
				ValueTypeCache.getValueTypeCache().storeUcValueType(valueType);
			}
		}

		return valueType;
	}

	/**
	 * Creates a new value type object with a particular meta type
	 * 
	 * @param metaTypeId
	 */
	@Override
	public UcValueType createValueType(int metaTypeId) throws UCatalogException {
		generalLogger.info("ValueTypeManager >> createValueType --> metaTypeId: " + metaTypeId);
		// Needs entityManager to be set; this method never opens its own.
		final UcMetaType metaType = entityManager.find(UcMetaType.class, metaTypeId);
		entityManager.detach(metaType);

		UcValueType valueType = null;

		// Only the meta type ids listed below produce an instance; any other is a catalog error.
		switch (metaTypeId) {
		case Constants.METATYPE_TEXT:
			valueType = new UcValueTypeText();
			break;
		case Constants.METATYPE_LIST:
			valueType = new UcValueTypeList();
			break;
		case Constants.METATYPE_INTEGER:
			valueType = new UcValueTypeInteger();
			break;
		case Constants.METATYPE_DOUBLE:
			valueType = new UcValueTypeDouble();
			break;
		case Constants.METATYPE_DATE:
			valueType = new UcValueTypeDate();
			break;
		case Constants.METATYPE_DATETIME:
			valueType = new UcValueTypeDateTime();
			break;
		case Constants.METATYPE_BOOLEAN:
			// Boolean has no subclass of its own and uses the base UcValueType.
			valueType = new UcValueType();
			break;
		case Constants.METATYPE_FILE:
			valueType = new UcValueTypeFile();
			break;
		case Constants.METATYPE_UUID:
			valueType = new UcValueTypeUuid();
			break;
		default:
			// Composition and array meta types end up here too, so they can't be created through
			// this method.
			throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS, "no value type for meta type " + metaTypeId);
		}
		// The meta type was detached above, so it is attached to the new object as an unmanaged
		// instance.
		valueType.setMetaType(metaType);

		return valueType;
	}

	@Override
	public UcValueType getValueType(int domainId, String name) throws UCatalogException {
		return getValueType(domainId, name, false);
	}

	@Override
	public UcValueType getValueType(int domainId, String name, boolean searchInCompositions) throws UCatalogException {
		UcValueType valueType = null;
		// The cache is keyed by domain and name; on a miss the id is found by query and the full
		// load goes through getValueType(String), which also fills the cache.
		if ((valueType = ValueTypeCache.getValueTypeCache().getUcValueType(domainId, name)) == null) {
			boolean ownTransaction = entityManager == null;
			if (ownTransaction) {
				final EntityManagerFactory entityManagerFactory = (EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory");
				entityManager = entityManagerFactory.createEntityManager();
				entityManager.getTransaction().begin();
			}

			// Without searchInCompositions, any type that is linked as a child of some composition
			// is excluded, so only top-level types with that name match.
			final Query query = entityManager.createQuery("select vt.id from UcValueType vt where vt.name = :name " 
					+ (!searchInCompositions ? " and not exists (from UcValueTypeCompositionValueType as vtrel where vtrel.valueTypeId = vt.id)" : ""));
			query.setParameter("name", name);
			try {
				final String valueTypeId = (String) query.getSingleResult();
				// The entityManager field is set at this point, so the nested load joins this
				// transaction rather than opening another.
				valueType = getValueType(valueTypeId);
			} catch (javax.persistence.NoResultException nrexc) {
				// Only an empty result is turned into a catalog error here.
				throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS, nrexc);
			} finally {
				if (ownTransaction) {
					entityManager.getTransaction().commit();
					entityManager.close();
					entityManager = null;
				}
			}
		}
		return valueType;
	}

	@Override
	public List<UcValueType> getValueTypesByIds(final List<String> valueTypeIds) throws UCatalogException {
		generalLogger.info("ValueTypeManager >> getValueTypesByIds --> valueTypeIds: " + valueTypeIds);

		try {
			List<UcValueType> valueTypes = null;
			if (valueTypeIds != null && !valueTypeIds.isEmpty()) {
				// This copy keeps the caller's order and duplicates, because the loop below
				// removes cached ids from the caller's list itself; that list must therefore allow
				// removal.
				List<String> orderedValueTypeIds = new ArrayList<String>(valueTypeIds);
				Map<String, UcValueType> valueTypesMap = new HashMap<String, UcValueType>();

				Iterator<String> valueTypeIdsIterator = valueTypeIds.iterator();
				while (valueTypeIdsIterator.hasNext()) {
					String valueTypeId = valueTypeIdsIterator.next();
					
					if (ValueTypeCache.getValueTypeCache().getUcValueType(valueTypeId) != null) {
						valueTypesMap.put(valueTypeId, ValueTypeCache.getValueTypeCache().getUcValueType(valueTypeId));
						// After this loop the caller's list holds only the ids that still have to
						// be queried.
						valueTypeIdsIterator.remove();
					}
				}

				// If every id was cached, no query runs and the result comes straight from
				// valueTypesMap.
				if (!valueTypeIds.isEmpty()) {
					Set<UcValueType> notLoadedValueTypes = new HashSet<UcValueType>();
					Set<UcListItem> notLoadedListItems = new HashSet<UcListItem>();
					Set<String> valueTypeIds4Captions = new HashSet<String>();
					Map<String, List<UcValueType>> valueTypeNames4Captions = new HashMap<String, List<UcValueType>>();

					List<String> valueTypeIdsList = new ArrayList<String>(valueTypeIds);
					int startIndex = 0;
					int endIndex;
					// The ids are queried in chunks of 500. For 1,200 ids the ranges are 0–500,
					// 500–1000 and 1000–1200, and the loop ends once endIndex reaches the list
					// size.
					int limit = 500;
					while (true) {
						if (valueTypeIdsList.size() <= startIndex + limit) {
							endIndex = valueTypeIdsList.size();
						} else {
							endIndex = startIndex + limit;
						}
						// The sublist is copied, so the query parameter doesn't depend on the
						// backing list.
						List<String> valueTypeIdsSubList = new ArrayList<String>(valueTypeIdsList.subList(startIndex, endIndex));

						// Uses entityManager directly, so a caller without a manager of its own
						// must have one set, as the getValueType path does.
						Query query = entityManager.createQuery("select o from UcValueType o where o.id in (:ids)");
						query.setParameter("ids", valueTypeIdsSubList);
						valueTypes = query.getResultList();

						if (valueTypes != null && !valueTypes.isEmpty()) {
							for (UcValueType valueType : valueTypes) {
								entityManager.detach(valueType);
								// Children, list file descriptors and captions are only collected
								// here and resolved once after the last chunk, so each of them
								// costs one batch of queries instead of one per chunk.
								if (valueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION || valueType.getMetaType().getId() == Constants.METATYPE_ARRAY) {
									notLoadedValueTypes.add(valueType);
								} else if (valueType.getMetaType().getId() == Constants.METATYPE_LIST) {
									notLoadedListItems.addAll(((UcValueTypeList) valueType).getListItems());
								}

								valueTypesMap.put(valueType.getId(), valueType);
								// The type is cached before its caption is set; the caption is
								// applied further down to this same object taken from
								// valueTypesMap.
								ValueTypeCache.getValueTypeCache().storeUcValueType(valueType);

								if (valueType.getCaptionSign() == Constants.VALUETYPE_CAPTION_SIGN_BY_ID) {
									valueTypeIds4Captions.add(valueType.getId());
								} else if (valueType.getCaptionSign() == Constants.VALUETYPE_CAPTION_SIGN_BY_NAME) {
									if (!valueTypeNames4Captions.containsKey(valueType.getName())) {
										valueTypeNames4Captions.put(valueType.getName(), new ArrayList<UcValueType>());
									}
									// Several types may share a name, so each name maps to a list
									// and one caption row is applied to all of them.
									valueTypeNames4Captions.get(valueType.getName()).add(valueType);
								}
							}
						}

						// This branch runs exactly once, on the final chunk, and then breaks out
						// of the endless loop.
						if (endIndex == valueTypeIdsList.size()) {
							if (!notLoadedValueTypes.isEmpty()) {
								// loadChildValueTypes calls back into this method for uncached
								// children, so nested compositions are loaded level by level.
								loadChildValueTypes(notLoadedValueTypes);
							}

							if (!notLoadedListItems.isEmpty()) {
								loadListItemFileDescriptors(notLoadedListItems);
							}

							if (!valueTypeIds4Captions.isEmpty()) {
								List<ValueTypeCaption> captions = getCaptionManager().getValueTypeCaptions(valueTypeIds4Captions, null);
								for (ValueTypeCaption caption : captions) {
									if (valueTypesMap.containsKey(caption.getValueTypeId())) {
										valueTypesMap.get(caption.getValueTypeId()).getUIExtension().setCaption(caption.getValueTypeCaption());
									}
								}
							}

							if (!valueTypeNames4Captions.isEmpty()) {
								List<ValueTypeCaption> captions = getCaptionManager().getValueTypeCaptions(null, valueTypeNames4Captions.keySet());
								for (ValueTypeCaption caption : captions) {
									if (valueTypeNames4Captions.containsKey(caption.getValueTypeName())) {
										for (UcValueType valueType : valueTypeNames4Captions.get(caption.getValueTypeName())) {
											valueType.getUIExtension().setCaption(caption.getValueTypeCaption());
										}
									}
								}
							}

							break;
						}

						startIndex = endIndex;
					} // end of while(true) loop
				}

				// Results follow the caller's original order. Ids the query didn't find are left
				// out, and an id given twice appears twice.
				valueTypes = new ArrayList<UcValueType>(valueTypesMap.size());
				for (String valueTypeId : orderedValueTypeIds) {
					if (valueTypesMap.containsKey(valueTypeId)) {
						valueTypes.add(valueTypesMap.get(valueTypeId));
					}
				}
			} else {
				valueTypes = new ArrayList<UcValueType>(0);
			}
			return valueTypes;
		} finally {
			generalLogger.info("ValueTypeManager >> getValueTypesByIds --> END");
		}
	}

	/**
	 * Creates/saves the definition of an user-defined value type or modifies existing one<br>
	 * 
	 * @param valueType
	 *            Value type bean object, domainId/domainName must be set
	 * @return Saved value type
	 */
	@Override
	public UcValueType saveValueType(UcSession session, UcValueType valueType) throws UCatalogException {
		return saveValueType(session, valueType, new ValueTypeSaveDescriptor());
	}

	/**
	 * 
	 * @param valueType
	 * @param saveDescriptor
	 *            Controls whether child value types and the caption are stored for an existing value
	 *            type
	 * @return Saved value type
	 * @throws UCatalogException
	 */
	@Override
	public UcValueType saveValueType(UcSession session, UcValueType valueType, ValueTypeSaveDescriptor saveDescriptor) throws UCatalogException {
		generalLogger.info("ValueTypeManager >> saveValueType --> valueType: " + valueType);

		// A domain given only by name is resolved to its id; an unknown name makes getSingleResult
		// throw.
		if (valueType.getDomainId() == 0 && valueType.getDomainName() != null) {
			Query query = entityManager.createQuery("select d.id from UcDomain d where d.name = :name");
			query.setParameter("name", valueType.getDomainName());
			int domainId = (Integer) query.getSingleResult();
			valueType.setDomainId(domainId);
		}

		// Runs before isNew is computed; it may fill in ids of children and list items from the
		// current stored definition, so unchanged parts keep their ids.
		checkValueTypeDependencies(session, valueType);

		boolean isNew = StringUtils.isEmpty(valueType.getId());

		// Children are saved first, so their ids exist before the links or the array item id that
		// point to them are stored.
		if (isNew || saveDescriptor.isSaveChildren()) {
			if (valueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION) {
				UcValueTypeComposition vtComposition = (UcValueTypeComposition) valueType;

				if (vtComposition.getValueTypeLinks() != null) {
					for (UcValueTypeCompositionValueType vtLink : vtComposition.getValueTypeLinks()) {
						if (vtLink.getValueType() != null) {
							saveValueType(session, vtLink.getValueType(), saveDescriptor);
							// A link that already has a valueTypeId keeps it, even after the child
							// has been saved.
							if (vtLink.getValueTypeId() == null) {
								vtLink.setValueTypeId(vtLink.getValueType().getId());
							}
						}
					}
				}
			} else if (valueType.getMetaType().getId() == Constants.METATYPE_ARRAY) {
				UcValueTypeArray vtArray = (UcValueTypeArray) valueType;
				if (vtArray.getItemValueType() != null) {
					saveValueType(session, vtArray.getItemValueType(), saveDescriptor);
					vtArray.setItemValueTypeId(vtArray.getItemValueType().getId());
				}
			}
		}

		// The caption is read before merge, since merge may return another instance; for an
		// existing type it is written only when the descriptor asks for it.
		final String caption = (isNew || saveDescriptor.isSaveCaption()) ? valueType.getUIExtension().getCaption() : null;
		checkValueTypeId(valueType);
		// An existing row is merged and the managed copy returned by merge is kept; a type whose
		// id is set but not yet in the database goes straight to persist.
		if (!isNew && entityManager.find(UcValueType.class, valueType.getId()) != null) {
			valueType = entityManager.merge(valueType);
		}
		entityManager.persist(valueType);

		if (!StringUtils.isEmpty(caption)) {
			boolean insert = false;
			if (isNew) {
				insert = true;
			} else {
				// For an existing type the caption row is updated only when the text differs, and
				// inserted when no row exists yet.
				try {
					final String existingCaption = (String) entityManager.createNativeQuery("select CAPTION from UC_VALUETYPECAPTION where VALUETYPEID = ?1")
							.setParameter(1, valueType.getId()).getSingleResult();
					if (!StringUtils.equals(caption, existingCaption)) {
						entityManager.createNativeQuery("update UC_VALUETYPECAPTION set CAPTION = ?1 where VALUETYPEID = ?2").setParameter(1, caption)
								.setParameter(2, valueType.getId()).executeUpdate();
					}
				} catch (javax.persistence.NoResultException nrexc) {
					insert = true;
				}
			}

			if (insert) {
				entityManager.createNativeQuery("insert into UC_VALUETYPECAPTION(CAPTION, VALUETYPEID) values(?1, ?2)").setParameter(1, caption)
						.setParameter(2, valueType.getId()).executeUpdate();
			}
		}

		// Any save clears all non-static cached value types and classes, since composition
		// children and classes may hold the old definition.
		ValueTypeCache.getValueTypeCache().clearNonStaticValueTypes();
		ClassCache.getClassCache().clearNonStaticClasses();

		return valueType;
	}

	/**
	 * Removes the value type with a particular id
	 * 
	 * @param valueTypeId
	 */
	@Override
	public void deleteValueType(String valueTypeId) throws UCatalogException {
		UcValueType valueType = entityManager.find(UcValueType.class, valueTypeId);

		// Deletion goes depth-first: composition links are removed together with their child
		// types, and array item types and list items are removed before the type itself.
		if (valueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION) {
			final UcValueTypeComposition valueTypeComposition = (UcValueTypeComposition) valueType;

			for (UcValueTypeCompositionValueType valueTypeLink : valueTypeComposition.getValueTypeLinks()) {
				entityManager.remove(valueTypeLink);
				// Each child is deleted by the same method, so grandchildren of nested
				// compositions are removed as well.
				deleteValueType(valueTypeLink.getValueTypeId());
			}
		} else if (valueType.getMetaType().getId() == Constants.METATYPE_ARRAY) {
			final UcValueTypeArray valueTypeArray = (UcValueTypeArray) valueType;
			if (!StringUtils.isEmpty(valueTypeArray.getItemValueTypeId())) {
				deleteValueType(valueTypeArray.getItemValueTypeId());
			}
		} else if (valueType.getMetaType().getId() == Constants.METATYPE_LIST) {
			final UcValueTypeList valueTypeList = (UcValueTypeList) valueType;

			if (valueTypeList.getListItems() != null && valueTypeList.getListItems().size() > 0) {
				for (UcListItem listItem : valueTypeList.getListItems()) {
					entityManager.remove(listItem);
				}
			}
		}

		entityManager.remove(valueType);
		// Only this type's own cache entry is evicted here; each recursive call evicts its child's
		// entry.
		ValueTypeCache.getValueTypeCache().removeUcValueType(valueTypeId);
	}

	@Override
	public Set<UcListItem> loadListItemFiles(Set<UcListItem> listItems) throws UCatalogException {
		if (listItems != null && !listItems.isEmpty()) {
			for (UcListItem listItem : listItems) {
				if (listItem.getValueFileId() != null) {
					// Each referenced file is loaded in full, one getValue call per item;
					// loadListItemFileDescriptors is the lighter, batched variant.
					listItem.setValueFile((UcValueFile) getValueManager().getValue(listItem.getValueFileId()));
				}
			}
		}

		return listItems;
	}

	/**
	 * Loads the file descriptors (id, name, description, type) of the files referenced by the list
	 * items, without the file contents
	 */
	@Override
	public void loadListItemFileDescriptors(Set<UcListItem> listItems) throws UCatalogException {
		if (listItems != null && !listItems.isEmpty()) {
			List<String> valueFileIds = new ArrayList<String>();

			for (UcListItem listItem : listItems) {
				if (listItem.getValueFileId() != null) {
					valueFileIds.add(listItem.getValueFileId());
				}
			}

			if (!valueFileIds.isEmpty()) {
				// One query fetches id, name, description and file type for all referenced files,
				// without the file contents.
				List<Object[]> result = entityManager.createQuery(
						"select vf.id, vf.fileName, vf.fileDescription, vf.fileType from UcValueFile vf where vf.id in (:ids)").setParameter("ids", valueFileIds)
						.getResultList();

				if (result != null && !result.isEmpty()) {
					Map<String, UcValueFile> valueFiles = new HashMap<String, UcValueFile>();

					for (Object[] object : result) {
						UcValueFile valueFile = new UcValueFile();
						valueFile.setId((String) object[0]);
						valueFile.setFileName((String) object[1]);
						valueFile.setFileDescription(object[2] != null ? (String) object[2] : null);
						valueFile.setFileType((UcFileType) object[3]);

						valueFiles.put(valueFile.getId(), valueFile);
					}

					for (UcListItem listItem : listItems) {
						if (listItem.getValueFileId() != null) {
							// An item whose file id matched no row gets null as its file; when the
							// query returns no rows at all, the items are left unchanged.
							listItem.setValueFile(valueFiles.get(listItem.getValueFileId()));
						}
					}
				}
			}
		}
	}

	/**
	 * Fills in ids from the named sequences for the type and, recursively, its links, composition
	 * children and array item type; ids that are already set are kept.
	 */
	private void checkValueTypeId(UcValueType valueType) throws UCatalogException {
		if (valueType.getId() == null) {
			valueType.setId(getSequenceManager().getNextValue("UC_VALUETYPE"));
		}

		if (valueType.getMetaType().getId() == Constants.METATYPE_COMPOSITION) {
			UcValueTypeComposition valueTypeComposition = (UcValueTypeComposition) valueType;

			if (valueTypeComposition.getValueTypeLinks() != null && valueTypeComposition.getValueTypeLinks().size() > 0) {
				for (UcValueTypeCompositionValueType valueTypeLink : valueTypeComposition.getValueTypeLinks()) {
					if (valueTypeLink.getId() == null) {
						valueTypeLink.setId(getSequenceManager().getNextValue("UC_VTYPECOMPOSITIONVTYPE"));
					}
				}
			}

			if (valueTypeComposition.getValueTypes() != null && valueTypeComposition.getValueTypes().size() > 0) {
				for (UcValueType childValueType : valueTypeComposition.getValueTypes()) {
					checkValueTypeId(childValueType);
				}
			}
		} else if (valueType.getMetaType().getId() == Constants.METATYPE_ARRAY) {
			UcValueTypeArray vtArray = (UcValueTypeArray) valueType;

			if (vtArray.getItemValueType() != null) {
				checkValueTypeId(vtArray.getItemValueType());
			}
		} else if (valueType.getMetaType().getId() == Constants.METATYPE_LIST) {
			final UcValueTypeList valueTypeList = (UcValueTypeList) valueType;

			if (valueTypeList.getListItems() != null && valueTypeList.getListItems().size() > 0) {
				for (UcListItem listItem : valueTypeList.getListItems()) {
					try {
						// An item id of zero or below also gets a new value; an id that is not a
						// number makes parseInt throw, and the catch leaves that item as it is.
						if (listItem.getId() == null || Integer.parseInt(listItem.getId()) <= 0) {
							listItem.setId(getSequenceManager().getNextValue("UC_LISTITEM"));
						}
					} catch (Exception exc) {
					}
				}
			}
		}
	}

	/**
	 * Loads all child value types of a composition or the item value type of an array
	 * 
	 * @param valueType
	 * @throws UCatalogException
	 */
	private void loadChildValueTypes(UcValueType valueType) throws UCatalogException {
		loadChildValueTypes(Collections.singletonList(valueType));
	}

	/**
	 * Works in two passes: the first gathers child ids and takes cached children directly, a
	 * single batched getValueTypesByIds call loads the rest, and the second attaches the children
	 * to their parents.
	 */
	private void loadChildValueTypes(Collection<UcValueType> valueTypes) throws UCatalogException {
		if (valueTypes != null && !valueTypes.isEmpty()) {
			Map<String, UcValueType> childVtsMap = new HashMap<String, UcValueType>();
			Set<String> notLoadedChildVtIds = new HashSet<String>();

			for (UcValueType valueType : valueTypes) {
				if (valueType instanceof UcValueTypeComposition) {
					UcValueTypeComposition vtComposition = (UcValueTypeComposition) valueType;

					if (vtComposition.getValueTypeLinks() != null && !vtComposition.getValueTypeLinks().isEmpty()) {
						for (UcValueTypeCompositionValueType vtLink : vtComposition.getValueTypeLinks()) {
							String childVtId = vtLink.getValueTypeId();

							if (ValueTypeCache.getValueTypeCache().containsValueType(childVtId)) {
								childVtsMap.put(childVtId, ValueTypeCache.getValueTypeCache().getUcValueType(childVtId));
							} else {
								notLoadedChildVtIds.add(childVtId);
							}
						}
					}
				} else if (valueType instanceof UcValueTypeArray) {
					UcValueTypeArray valueTypeArray = (UcValueTypeArray) valueType;

					if (!StringUtils.isEmpty(valueTypeArray.getItemValueTypeId())) {
						if (ValueTypeCache.getValueTypeCache().containsValueType(valueTypeArray.getItemValueTypeId())) {
							// An array whose item type is cached is resolved right away; the
							// second pass handles only item types that were loaded here.
							valueTypeArray.setItemValueType(ValueTypeCache.getValueTypeCache().getUcValueType(valueTypeArray.getItemValueTypeId()));
						} else {
							notLoadedChildVtIds.add(valueTypeArray.getItemValueTypeId());
						}
					}
				}
			}

			if (!notLoadedChildVtIds.isEmpty()) {
				final List<UcValueType> childVtsList = getValueTypesByIds(new ArrayList<String>(notLoadedChildVtIds));
				for (UcValueType valueType : childVtsList) {
					childVtsMap.put(valueType.getId(), valueType);
				}
			}

			for (UcValueType valueType : valueTypes) {
				if (valueType instanceof UcValueTypeComposition) {
					UcValueTypeComposition vtComposition = (UcValueTypeComposition) valueType;
					if (vtComposition.getValueTypeLinks() != null && !vtComposition.getValueTypeLinks().isEmpty()) {
						Set<UcValueType> childVTypes = new LinkedHashSet<UcValueType>();

						for (UcValueTypeCompositionValueType vtLink : vtComposition.getValueTypeLinks()) {
							String childVtId = vtLink.getValueTypeId();
							// A link whose child could not be found is skipped, so the child set
							// may be smaller than the list of links.
							if (!childVtsMap.containsKey(childVtId)) {
								continue;
							}

							UcValueType childVt = childVtsMap.get(childVtId);
							// The child takes its position from the link, and the LinkedHashSet
							// keeps link iteration order for the composition's value types.
							childVt.setIndex(vtLink.getIndex());

							vtLink.setValueType(childVt);
							childVTypes.add(childVt);
						}

						vtComposition.setValueTypes(childVTypes);
					}
				} else if (valueType instanceof UcValueTypeArray) {
					UcValueTypeArray vtArray = (UcValueTypeArray) valueType;

					if (!StringUtils.isEmpty(vtArray.getItemValueTypeId()) && childVtsMap.containsKey(vtArray.getItemValueTypeId())) {
						vtArray.setItemValueType(childVtsMap.get(vtArray.getItemValueTypeId()));
					}
				}
			}
		}
	}

	/**
	 * Prepares a value type for saving according to its meta type: it orders composition links,
	 * reuses stored ids for children and list items matched by name, saves attached files, and
	 * resolves file type and file type group ids.
	 */
	private void checkValueTypeDependencies(UcSession session, UcValueType valueType) throws UCatalogException {
		switch (valueType.getMetaType().getId()) {
		case Constants.METATYPE_COMPOSITION:
			UcValueTypeComposition valueTypeComposition = (UcValueTypeComposition) valueType;

			if (valueTypeComposition.getValueTypeLinks() != null && !valueTypeComposition.getValueTypeLinks().isEmpty()) {
				// A LinkedHashSet is taken to hold the intended order, so its links are renumbered
				// 0, 1, 2… in iteration order.
				if (valueTypeComposition.getValueTypeLinks() instanceof LinkedHashSet) {
					int index = 0;

					for (UcValueTypeCompositionValueType valueTypeCompositionValueType : valueTypeComposition.getValueTypeLinks()) {
						valueTypeCompositionValueType.setIndex(index++);
					}
				} else {
					// Other sets are sorted only when the indices, in iteration order, are not
					// strictly rising.
					boolean toBeSorted = false;
					int lastIndex = -1;

					for (UcValueTypeCompositionValueType valueTypeCompositionValueType : valueTypeComposition.getValueTypeLinks()) {
						if (valueTypeCompositionValueType.getIndex() <= lastIndex) {
							toBeSorted = true;
							break;
						}
						lastIndex = valueTypeCompositionValueType.getIndex();
					}

					if (toBeSorted) {
						Map<Integer, UcValueTypeCompositionValueType> sortedLinks = new TreeMap<Integer, UcValueTypeCompositionValueType>();

						for (UcValueTypeCompositionValueType valueTypeCompositionValueType : valueTypeComposition.getValueTypeLinks()) {
							// Clashing indices are shifted up until they are free. Indices 2, 0, 2
							// in iteration order become 2, 0 and 3, and the links are stored as 0,
							// 2, 3.
							while (sortedLinks.containsKey(valueTypeCompositionValueType.getIndex())) {
								valueTypeCompositionValueType.setIndex(valueTypeCompositionValueType.getIndex() + 1);
							}

							sortedLinks.put(valueTypeCompositionValueType.getIndex(), valueTypeCompositionValueType);
						}

						valueTypeComposition.setValueTypeLinks(new LinkedHashSet<UcValueTypeCompositionValueType>(sortedLinks.values()));
					}
				}
			} else {
				// With no links, links are built from the child value types, numbered in their
				// order, and an unsaved child takes the id of the stored child that has the same
				// name.
				Map<String, String> currentChildValueTypeIds = new HashMap<String, String>();

				if (valueTypeComposition.getValueTypes() != null) {
					if (valueTypeComposition.getId() != null) {
						// The stored definition is taken from the cache, or loaded without caption
						// so that getValueType doesn't cache an entry lacking its caption.
						UcValueTypeComposition currentValueTypeComposition = (UcValueTypeComposition) (ValueTypeCache.getValueTypeCache().containsValueType(valueTypeComposition.getId()) ? ValueTypeCache
								.getValueTypeCache().getUcValueType(valueTypeComposition.getId()) : getValueType(valueTypeComposition.getId(), false));

						if (currentValueTypeComposition.getValueTypes() != null) {
							for (UcValueType currentValueType : currentValueTypeComposition.getValueTypes()) {
								currentChildValueTypeIds.put(currentValueType.getName(), currentValueType.getId());
							}
						}
					}

					Set<UcValueTypeCompositionValueType> valueTypeLinks = new LinkedHashSet<UcValueTypeCompositionValueType>();
					int index = 0;
					for (UcValueType childValueType : valueTypeComposition.getValueTypes()) {
						// Children always take the parent's domain.
						childValueType.setDomainId(valueType.getDomainId());
						if (childValueType.getId() == null && currentChildValueTypeIds.containsKey(childValueType.getName())) {
							childValueType.setId(currentChildValueTypeIds.get(childValueType.getName()));
						}

						UcValueTypeCompositionValueType valueTypeLink = new UcValueTypeCompositionValueType();
						valueTypeLink.setIndex(index++);
						valueTypeLink.setValueType(childValueType);
						valueTypeLink.setValueTypeId(childValueType.getId());

						valueTypeLinks.add(valueTypeLink);
					}

					valueTypeComposition.setValueTypeLinks(valueTypeLinks);
				}
			}

			break;

		case Constants.METATYPE_LIST:
			UcValueTypeList valueTypeList = (UcValueTypeList) valueType;

			Map<String, String> currentListItemIds = new HashMap<String, String>();

			Set<UcListItem> currentListItems = null;
			if (valueTypeList.getId() != null) {
				// The stored list is detached so that changes to its items are not flushed; items
				// marked deleted are not reused.
				final UcValueTypeList currentValueTypeList = (UcValueTypeList) entityManager.find(UcValueType.class, valueTypeList.getId());
				if (currentValueTypeList != null) {
					entityManager.detach(currentValueTypeList);
					currentListItems = currentValueTypeList.getListItems();
				}
			}

			if (currentListItems != null) {
				for (UcListItem currentListItem : currentListItems) {
					if (currentListItem.getDeleted()) {
						continue;
					}
					currentListItemIds.put(currentListItem.getName(), currentListItem.getId());
				}
			}

			if (valueTypeList.getListItems() != null) {

				for (UcListItem listItem : valueTypeList.getListItems()) {
					if (listItem.getId() == null && currentListItemIds.containsKey(listItem.getName())) {
						listItem.setId(currentListItemIds.get(listItem.getName()));
					}

					if (listItem.getValueFileId() == null && listItem.getValueFile() != null) {
						// A new attached file is saved first, so the item can refer to it by id.
						listItem.setValueFileId(getValueManager().saveValue(session, listItem.getValueFile()).getId());
					}
				}
			}

			break;

		case Constants.METATYPE_FILE:
			UcValueTypeFile valueTypeFile = (UcValueTypeFile) valueType;

			UcFileType fileType = valueTypeFile.getFileType();
			// A file type id of 0 means not yet resolved; it is looked up by extension, and an
			// unknown extension makes getSingleResult throw.
			if (fileType != null && fileType.getId() == 0) {
				final Query ftQuery = entityManager.createQuery("select ft.id from UcFileType ft where ft.extension = :extension");
				ftQuery.setParameter("extension", fileType.getExtension());

				int fileTypeId = (Integer) ftQuery.getSingleResult();
				fileType.setId(fileTypeId);
			}

			UcFileTypeGroup fileTypeGroup = valueTypeFile.getFileTypeGroup();
			if (fileTypeGroup != null) {
				fileTypeGroup.setDomainId(valueTypeFile.getDomainId());

				if (fileTypeGroup.getId() == 0) {
					if (fileTypeGroup.getFileTypes() != null) {
						for (UcFileType groupFileType : fileTypeGroup.getFileTypes()) {
							if (groupFileType.getId() == 0) {
								final Query ftQuery = entityManager.createQuery("select ft.id from UcFileType ft where ft.extension = :extension");
								ftQuery.setParameter("extension", groupFileType.getExtension());

								int fileTypeId = (Integer) ftQuery.getSingleResult();
								groupFileType.setId(fileTypeId);
							}
						}
					}

					// A new group is matched by name within the type's domain; if one exists, it
					// is merged and its managed instance replaces the one held by the file type.
					final Query ftgQuery = entityManager.createQuery("select ftg.id from UcFileTypeGroup ftg where ftg.name = :name and ftg.domainId = :domainId");
					ftgQuery.setParameter("name", fileTypeGroup.getName());
					ftgQuery.setParameter("domainId", valueType.getDomainId());

					try {
						final int fileTypeGroupId = (Integer) ftgQuery.getSingleResult();
						fileTypeGroup.setId(fileTypeGroupId);
						fileTypeGroup = entityManager.merge(fileTypeGroup);
						valueTypeFile.setFileTypeGroup(fileTypeGroup);
					} catch (javax.persistence.NoResultException nexc) {
					}
				}
			}

			if (fileTypeGroup != null) {
				if (fileTypeGroup.getId() == 0) {
					// This sequence returns a string, so it is parsed to fit the group's integer
					// id.
					fileTypeGroup.setId(Integer.parseInt(getSequenceManager().getNextValue("SEQ_UC_FILETYPEGROUP")));
				}
				entityManager.persist(fileTypeGroup);
			}

			break;

		case Constants.METATYPE_ARRAY:
			UcValueTypeArray vtArray = (UcValueTypeArray) valueType;

			if (vtArray.getItemValueType() != null) {
				vtArray.getItemValueType().setDomainId(valueType.getDomainId());

				// For an array already saved whose item has no id, the stored item type's id is
				// reused, so the save updates it instead of adding a second item type.
				if (vtArray.getId() != null) {
					if (StringUtils.isEmpty(vtArray.getItemValueTypeId()) && StringUtils.isEmpty(vtArray.getItemValueType().getId())) {
						UcValueTypeArray currentVtArray = (UcValueTypeArray) (ValueTypeCache.getValueTypeCache().containsValueType(vtArray.getId()) ? ValueTypeCache.getValueTypeCache()
								.getUcValueType(vtArray.getId()) : getValueType(vtArray.getId(), false));
						UcValueType currentItemVt = currentVtArray.getItemValueType();
						if (currentItemVt != null) {
							vtArray.getItemValueType().setId(currentItemVt.getId());
							vtArray.setItemValueTypeId(currentItemVt.getId());
						}
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The helper managers are rebuilt whenever entityManager is not the one they were built with,
	 * since the field changes in calls that open their own transaction.
	 */
	private ICaptionManager getCaptionManager() {
		if (captionManager == null || captionManager.entityManagerOutOfDate(entityManager)) {
			captionManager = new CaptionManager(entityManager);
		}
		return captionManager;
	}

	private IValueManager getValueManager() {
		if (valueManager == null || valueManager.entityManagerOutOfDate(entityManager)) {
			valueManager = new ValueManager(entityManager);
		}
		return valueManager;
	}

	private ISequenceManager getSequenceManager() {
		if (sequenceManager == null || sequenceManager.entityManagerOutOfDate(entityManager)) {
			sequenceManager = new SequenceManager(entityManager);
		}
		return sequenceManager;
	}

	@Override
	public boolean entityManagerOutOfDate(EntityManager entityManager) {
		// Returns true when exactly one of the two managers is null, or when both are set but not
		// equal; two nulls count as current.
		return (this.entityManager != null && entityManager == null) || (this.entityManager == null && entityManager != null)
				|| (this.entityManager != null && entityManager != null && !this.entityManager.equals(entityManager));
	}
}
