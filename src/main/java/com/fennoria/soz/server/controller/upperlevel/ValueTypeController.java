/*
 * Turns catalog value types into typedef objects for editing, and saves or unlinks value types.
 * Each conversion looks up a meta type in getClassDef to get a catalog field-definition class and
 * a typedef Java class. It wraps an empty value of that class in a UcObject, converts that to the
 * typedef and fills it from the value type. Saving first stores temporary list-item files as real
 * file values. It then either saves normally or, for a meta type change, saves a new value type,
 * renames the old one and re-points its parent composition or array at the new one. The entity
 * manager inherited from the base controller is shared by every query here and is briefly swapped
 * during a delete.
 */
package com.fennoria.soz.server.controller.upperlevel;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.ValueTypeSaveDescriptor;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeArray;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeCompositionValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueType;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueTypeBoolean;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueTypeDate;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueTypeDateTime;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueTypeDouble;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueTypeFile;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueTypeInteger;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueTypeList;
import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueTypeText;
import com.fennoria.soz.server.persistence.value.TempFile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Calls the manager accessors, saveValue, getValueType and the entity manager accessors without
 * defining them here, so they come from ADataController or its ancestors.
 */
public class ValueTypeController extends ADataController {

	private static Logger logger = Logger.getLogger(ValueTypeController.class);
	
	/**
	 * Builds one typedef for a single value type; the wrapper object gets no id, unlike the list
	 * variant below. For a meta type that getClassDef does not map, both names come back null.
	 */
	public TypedefValueType convertValueType2Typedef(UcValueType valueType) throws SOZException {
		try {
			String[] classNameFieldDefinition = getClassDef(valueType.getMetaType().getId());
			String ucClassNameFieldDefinition = classNameFieldDefinition[0];
			String javaClassNameFieldDefinition = classNameFieldDefinition[1];

			// The field-definition class is always looked up in the SOZ domain, not in the value
			// type's own domain.
			UcClass fieldDefinitionClass = getClassManager().getClass(com.fennoria.soz.common.constants.Constants.SOZ_DOMAINID, ucClassNameFieldDefinition);
			UcValue value = BusinessDataHandler.createEmptyValue(fieldDefinitionClass.getValueType());
			UcObject object = new UcObject();
			object.setClassId(fieldDefinitionClass.getId());
			object.setUcClass(fieldDefinitionClass);
			object.setValue(value);

			// convert2Object instantiates the typedef Java class over the empty value;
			// loadFromObject then copies the value type's own settings into it.
			TypedefValueType typedefValueType = (TypedefValueType)BusinessDataHandler.convert2Object(object, Class.forName(javaClassNameFieldDefinition));
			typedefValueType.loadFromObject(valueType);
			// For meta types that have a presentation list, the type designation shows that list's
			// name instead of whatever loadFromObject put there.
			if (Constants.hasPresentationMetaTypeList(valueType.getMetaType().getId())) {
				typedefValueType.getTypeDesignation().setText(Constants.getPresentationMetaTypeList(valueType.getMetaType().getId()).getName());
			}

			return typedefValueType;
		} catch (UCatalogException ucexc) {
			throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_DATABASE_ACCESS, ucexc);
		} catch (ClassNotFoundException cnfexc) {
			throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_SYSTEM, cnfexc);
		}
	}
	
	/**
	 * Batch form of convertValueType2Typedef. Each element is a typedef, which the list accepts as
	 * UcObject, and its id is the value type's id. An empty collection yields an empty list.
	 */
	public List<UcObject> convertValueTypes2TypedefList(Collection<UcValueType> valueTypes) throws SOZException {
		try {
			// Both maps are keyed by meta type id, so each distinct meta type is resolved once.
			// For example, two text types and one integer type cause two class lookups, not three.
			Map<Integer, String> javaClassNameFieldDefinitions = new HashMap<Integer, String>();
			Map<Integer, UcClass> classFieldDefinitions = new HashMap<Integer, UcClass>();
			List<UcObject> typedefList = new ArrayList<UcObject>();
			for (UcValueType valueType: valueTypes) {
				if (!javaClassNameFieldDefinitions.containsKey(valueType.getMetaType().getId())) {
					String[] classNameFieldDefinition = getClassDef(valueType.getMetaType().getId());
					javaClassNameFieldDefinitions.put(valueType.getMetaType().getId(), classNameFieldDefinition[1]);
					classFieldDefinitions.put(valueType.getMetaType().getId(), getClassManager().getClass(com.fennoria.soz.common.constants.Constants.SOZ_DOMAINID, classNameFieldDefinition[0]));
				}
				UcClass fieldDefinitionClass = classFieldDefinitions.get(valueType.getMetaType().getId());
				UcValue value = BusinessDataHandler.createEmptyValue(fieldDefinitionClass.getValueType());
				UcObject object = new UcObject();
				object.setId(valueType.getId());
				object.setClassId(fieldDefinitionClass.getId());
				object.setUcClass(fieldDefinitionClass);
				object.setValue(value);

				TypedefValueType typedefValueType = (TypedefValueType)BusinessDataHandler.convert2Object(object, Class.forName(javaClassNameFieldDefinitions.get(valueType.getMetaType().getId())));
				typedefValueType.loadFromObject(valueType);
				if (Constants.hasPresentationMetaTypeList(valueType.getMetaType().getId())) {
					typedefValueType.getTypeDesignation().setText(Constants.getPresentationMetaTypeList(valueType.getMetaType().getId()).getName());
				}
				typedefList.add(typedefValueType);
			}
			return typedefList;
		} catch (UCatalogException ucexc) {
			throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_DATABASE_ACCESS, ucexc);
		} catch (ClassNotFoundException cnfexc) {
			throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_SYSTEM, cnfexc);
		}
	}
	
	/**
	 * Thin wrapper that only translates catalog exceptions into SOZException.
	 */
	public UcValueType createValueType(int metaTypeId) throws SOZException {
		try {
			return getValueTypeManager().createValueType(metaTypeId);
		} catch (UCatalogException ucexc) {
			throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	public Set<UcListItem> loadListItemFiles(Set<UcListItem> listItems) throws SOZException {
		try {
			return getValueTypeManager().loadListItemFiles(listItems);
		} catch (UCatalogException ucexc) {
			throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	/**
	 * Loads the temporary upload stored under the given id; saveValueType copies its data into
	 * list-item file values.
	 */
	public TempFile getTempFile(String tempValueFileId) throws SOZException {
		return getSozValueManager().getTempFile(tempValueFileId);
	}

	public UcValueType saveValueType(SOZSessionData sessionData, UcValueType valueType) throws SOZException {
		// Uses a default-constructed descriptor, so whether the meta-type-change branch runs
		// depends on that descriptor's defaults.
		return saveValueType(sessionData, valueType, new ValueTypeSaveDescriptor());
	}
	
	/**
	 * Returns the saved value type, which after a meta type change is a different object with a
	 * new id. All catalog caches are cleared after any successful save.
	 */
	public UcValueType saveValueType(SOZSessionData sessionData, UcValueType valueType, ValueTypeSaveDescriptor saveDescriptor) throws SOZException {
		try {
			// List items may reference files still held as temporary uploads; these must be stored
			// as permanent file values before the list type itself is saved.
			if (valueType.getMetaType().getId() == Constants.METATYPE_LIST) {
				Set<UcListItem> listItems = ((UcValueTypeList)valueType).getListItems();
				if ((listItems != null) && !listItems.isEmpty()) {
					for (UcListItem listItem: listItems) {
						if ((listItem.getValueFile() != null) && listItem.getValueFile().isTemp()) {
							UcValueFile valueFile = listItem.getValueFile();
							// The temporary id is read before it is cleared, because it is the
							// only key to the uploaded data. Clearing it makes saveValue store the
							// file as a new value.
							String tempFileValueId = valueFile.getId();
							valueFile.setId(null);
							valueFile.setUsage(Constants.FILEVALUE_USAGE_LISTITEM);
							valueFile.setData(getTempFile(tempFileValueId).getData());
							valueFile = (UcValueFile)saveValue(sessionData, valueFile);
							listItem.setValueFileId(valueFile.getId());
							listItem.setValueFile(valueFile);
						}
					}
				}
			}
			
			// An empty or null id marks a value type that has never been saved.
			boolean isNew = StringUtils.isEmpty(valueType.getId());
			// A meta type change of an existing simple value type saves it as a new value type and re-links the old one
			if (!isNew && valueType.isSimpleValue() && ((saveDescriptor != null) ? saveDescriptor.isChangeMetaType() : false)) {
				String oldValueTypeId = null;
				String deletedValueTypeId = null;
				
				boolean foundPrevious = false;
	            // Counts value types whose NEWVALUETYPEID points at this one, that is, whether
	            // this type was itself created by an earlier meta type change.
	            int valueTypeCount = Integer.parseInt(getEntityManager().createNativeQuery("select count(VALUETYPEID) from UC_VALUETYPE where NEWVALUETYPEID = ?1").setParameter(1, valueType.getId()).getSingleResult().toString());
	            foundPrevious = (valueTypeCount != 0);
	            
				// Without a predecessor, the current row is kept as the old version and gets
				// linked to the new one.
				if (!foundPrevious) {
					oldValueTypeId = valueType.getId();
				} else {
		            // With a predecessor, a version that holds no stored values is deleted and
		            // replaced. A version that does hold values is kept as an old version, just
		            // like the case above.
		            int valueCount = Integer.parseInt(getEntityManager().createNativeQuery("select COUNT(VALUEID) from UC_VALUE where VALUETYPEID = ?1").setParameter(1, valueType.getId()).getSingleResult().toString());
		            if (valueCount == 0) {
		            	deletedValueTypeId = valueType.getId();
		            } else {
		            	oldValueTypeId = valueType.getId();
		            }
				}
				
				if (deletedValueTypeId != null) {
					// The delete runs on a fresh entity manager with its own transaction. It is
					// committed on success and rolled back when the delete throws; the finally
					// block always restores the caller's entity manager and closes the fresh one.
					EntityManager currentEntityManager = this.getEntityManager();
					EntityManagerFactory entityManagerFactory = (EntityManagerFactory)InitialContextManager.lookup("entityManagerFactory");
					EntityManager deleteEntityManager = entityManagerFactory.createEntityManager();
					this.setEntityManager(deleteEntityManager);
				
					try {
						deleteEntityManager.getTransaction().begin();
						this.getValueTypeManager().deleteValueType(deletedValueTypeId);
						deleteEntityManager.getTransaction().commit();
					} catch (Exception exc) {
						exc.printStackTrace();
						if (deleteEntityManager.getTransaction().isActive()) {
							deleteEntityManager.getTransaction().rollback();
						}
						// The rollback happens before the rethrow; a UCatalogException raised by
						// the delete then reaches the outer catch as a database access error.
						throw exc;
					} finally {
						setEntityManager(currentEntityManager);
						deleteEntityManager.close();
					}
				} else {
					// Only the first change in a chain records the original id. If A was changed
					// into B and B is changed again, the new type still names A as its original.
					if (StringUtils.isEmpty(valueType.getOriginalValueTypeId())) {
						valueType.setOriginalValueTypeId(valueType.getId());
					}
					// A null id makes the manager insert the value type as a new row instead of
					// updating the existing one.
					valueType.setId(null);
				}

				valueType = getValueTypeManager().saveValueType(sessionData.getUcSession(), valueType);
				// The old version is kept, points forward to the new one through NewValueTypeId,
				// and gets a numbered name so the new version can take over its name.
				if (oldValueTypeId != null) {
					UcValueType oldValueType = getValueType(oldValueTypeId);
					oldValueType.setNewValueTypeId(valueType.getId());
					
					// In LIKE, "_" matches any single character, so the result can include names
					// without a literal underscore; the startsWith check below drops them.
					List<String> names = getEntityManager().createNativeQuery("select NAME from UC_VALUETYPE where NAME like ?1").setParameter(1, oldValueType.getName()+"_%").getResultList();
					int maxNameSuffix = -1;
					int nameSuffix;
					for (String name: names) {
						if (!name.startsWith(oldValueType.getName()+"_")) {
							continue;
						}
						try {
							// Only a purely numeric tail after "name_" counts; anything else fails
							// to parse and is skipped.
							nameSuffix = Integer.parseInt(name.substring(oldValueType.getName().length()+1));
							if (nameSuffix > maxNameSuffix) {
								maxNameSuffix = nameSuffix;
							}
						} catch (Exception exc) {}
					}
					
					// With "Size_1", "Size_3" and "Size_x" present, the maximum is 3 and the old
					// type becomes "Size_4"; with none present it becomes "Size_0".
					oldValueType.setName(oldValueType.getName()+"_"+(maxNameSuffix+1));
					getValueTypeManager().saveValueType(sessionData.getUcSession(), oldValueType);
					
				    String compositionValueTypeId = null;
				    String arrayValueTypeId = null;
				    int compositionIndex = -1;
					try {
				        // getSingleResult throws when there is no row or more than one. In that
				        // case the old type is treated as not being in a composition, and the
				        // array lookup is tried next.
				        Object[] result = (Object[])getEntityManager().createNativeQuery("select VALUETYPECOMPOSITIONID, VALUETYPEINDEX from UC_VTYPECOMPOSITIONVTYPE where VALUETYPEID = ?1").setParameter(1, oldValueTypeId).getSingleResult();
				        compositionValueTypeId = result[0].toString();
				        compositionIndex = Integer.valueOf(result[1].toString());
				    } catch (Exception exc) {
					    try {
				            // If this lookup also throws, both parent ids stay null and no parent
				            // is re-linked.
				            arrayValueTypeId = (String)getEntityManager().createNativeQuery("select VALUETYPEARRAYID from UC_VALUETYPEARRAY where ITEMVALUETYPEID = ?1").setParameter(1, oldValueTypeId).getSingleResult();
				        } catch (Exception arrayExc) {
				        }
				    }
					
					// The new value type is linked into the composition at the same index the old
					// version occupied.
					if (compositionValueTypeId != null) {
						UcValueTypeComposition compositionValueType = (UcValueTypeComposition)getValueType(compositionValueTypeId);
						UcValueTypeCompositionValueType valueTypeLink = new UcValueTypeCompositionValueType();
						valueTypeLink.setIndex(compositionIndex);
						valueTypeLink.setValueTypeId(valueType.getId());
						compositionValueType.getValueTypeLinks().add(valueTypeLink);
						getValueTypeManager().saveValueType(sessionData.getUcSession(), compositionValueType, new ValueTypeSaveDescriptor(false, false, false));
					} else if (arrayValueTypeId != null) {
						// An array has a single item type, so it is simply re-pointed to the new
						// version.
						UcValueTypeArray arrayValueType = (UcValueTypeArray)getValueType(arrayValueTypeId);
						arrayValueType.setItemValueTypeId(valueType.getId());
						getValueTypeManager().saveValueType(sessionData.getUcSession(), arrayValueType, new ValueTypeSaveDescriptor(false, false, false));
					}
				}
			} else {
				// Ordinary path: new types, list or composite types, and saves without a meta type
				// change all go straight to the manager with the caller's descriptor.
				valueType = getValueTypeManager().saveValueType(sessionData.getUcSession(), valueType, saveDescriptor);
			}
			// Cleared after either branch so later class lookups see the changed value types.
			getClassManager().clearAllCaches();
			return valueType;
		} catch (UCatalogException ucexc) {
			throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	/**
	 * Detaches a child value type from a composition parent; the child itself is not deleted. The
	 * parent id must belong to a composition, or the cast fails. Returns true only if something
	 * was removed and the parent was saved.
	 */
	public boolean deleteValueType(SOZSessionData sessionData, String valueTypeId, String parentValueTypeId) throws SOZException {
		try {
			UcValueTypeComposition parentValueType = (UcValueTypeComposition)getValueTypeManager().getValueType(parentValueTypeId);
			boolean saveParentValueType = false;
			Iterator<UcValueTypeCompositionValueType> valueTypeLinksIterator = parentValueType.getValueTypeLinks().iterator();
			while (valueTypeLinksIterator.hasNext()) {
				UcValueTypeCompositionValueType valueTypeLink = valueTypeLinksIterator.next();
				// Only the first matching link is removed, and the same holds for the value type
				// collection below.
				if (valueTypeLink.getValueTypeId().equals(valueTypeId)) {
					valueTypeLinksIterator.remove();
					saveParentValueType = true;
					break;
				}
			}
			// The loaded child collection may be null, unlike the link collection, which is
			// iterated unchecked.
			if (parentValueType.getValueTypes() != null) {
				Iterator<UcValueType> valueTypesIterator = parentValueType.getValueTypes().iterator();
				while (valueTypesIterator.hasNext()) {
					UcValueType valueType = valueTypesIterator.next();
					if (valueType.getId().equals(valueTypeId)) {
						valueTypesIterator.remove();
						saveParentValueType = true;
						break;
					}
				}
			}
			if (saveParentValueType) {
				getValueTypeManager().saveValueType(sessionData.getUcSession(), parentValueType);
			}
			return saveParentValueType;
		} catch (UCatalogException ucexc) {
			throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
	}
	
	@Override
	protected String getClassName() {
		return null;
	}

	/**
	 * Maps a meta type id to a pair: the catalog field-definition class name first, then the
	 * typedef Java class name. Eight meta types are mapped; any other id leaves both entries null.
	 */
	private String[] getClassDef(int metaTypeId) {
		
		String ucClassNameFieldDefinition = null;
		String javaClassNameFieldDefinition = null;
		
		switch(metaTypeId) {
		case Constants.METATYPE_TEXT:
			ucClassNameFieldDefinition = "Class_TextFieldDefinition";
			javaClassNameFieldDefinition = TypedefValueTypeText.class.getName();
			break;
		case Constants.METATYPE_DOUBLE:
			ucClassNameFieldDefinition = "Class_DoubleFieldDefinition";
			javaClassNameFieldDefinition = TypedefValueTypeDouble.class.getName();
			break;
		case Constants.METATYPE_INTEGER:
			ucClassNameFieldDefinition = "Class_IntegerFieldDefinition";
			javaClassNameFieldDefinition = TypedefValueTypeInteger.class.getName();
			break;
		case Constants.METATYPE_DATE:
			ucClassNameFieldDefinition = "Class_DateFieldDefinition";
			javaClassNameFieldDefinition = TypedefValueTypeDate.class.getName();
			break;
		case Constants.METATYPE_DATETIME:
			ucClassNameFieldDefinition = "Class_DateTimeFieldDefinition";
			javaClassNameFieldDefinition = TypedefValueTypeDateTime.class.getName();
			break;
		case Constants.METATYPE_BOOLEAN:
			ucClassNameFieldDefinition = "Class_BooleanFieldDefinition";
			javaClassNameFieldDefinition = TypedefValueTypeBoolean.class.getName();
			break;
		case Constants.METATYPE_LIST:
			ucClassNameFieldDefinition = "Class_ListFieldDefinition";
			javaClassNameFieldDefinition = TypedefValueTypeList.class.getName();
			break;
		case Constants.METATYPE_FILE:
			ucClassNameFieldDefinition = "Class_FileFieldDefinition";
			javaClassNameFieldDefinition = TypedefValueTypeFile.class.getName();
			break;
		default: ;
		}
		
		// Callers rely on this order: index 0 is looked up in the class manager and index 1 is
		// passed to Class.forName.
		return new String[] {ucClassNameFieldDefinition, javaClassNameFieldDefinition};
	}
}
