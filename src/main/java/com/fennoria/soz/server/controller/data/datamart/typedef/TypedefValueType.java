/*
 * Wraps a loaded value type as an editable object whose fields are value entries held in a
 * composition value, and writes them back into that value type. preLoadFromObject keeps the source
 * value type and adopts its id. The load hooks then let a list subclass derive MultipleSelection
 * and take over ListItems. Each getter fetches its entry lazily by value type name and caches it.
 * updateValueType later copies the fields named in the subclass's "all" definition back into the
 * source value type by reflection, so a load must have run before it is called.
 */
package com.fennoria.soz.server.controller.data.datamart.typedef;

import com.fennoria.soz.common.constants.Constants;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcValueAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDouble;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.soz.common.utils.SOZException;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

@SuppressWarnings("rawtypes")
public abstract class TypedefValueType extends UcObject {
  // Names of the corresponding value types
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPE_NAME = 
    "Name";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPE_DESCRIPTION = 
    "Description";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPE_TYPEDESIGNATION =
    "TypeDesignation";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPE_INDEX =
    "Index";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPE_MANDATORY =
    "Mandatory";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPE_HIERARCHYLEVEL =
    "HierarchyLevel";
  public static final String VALUETYPE_NAME_TYPEDEFVALUETYPE_METATYPEID =
    "MetaTypeId";
  // value types, this class is mapped to the corresponding value type
  // during loading and persisting
  private UcValueType sourceValueType;
	/**
	 * Cached composition entries, each filled by the first getter call or by its setter; a null
	 * field means the entry has not been fetched yet.
	 */
	private UcValueText name;
	private UcValueText description;
  private UcValueText typeDesignation;
	private UcValueInteger index;
	private UcValueBoolean mandatory;
	private UcValueInteger hierarchyLevel;
  private UcValueInteger metaTypeId;
	/**
	 * Built lazily by getHelperFields with this object, and given a separate copy in clone.
	 */
	TypedefValueTypeHelperFields<TypedefValueType> helperFields;
	
	public TypedefValueType() {
	  super();
	}
	
	/**
	 * On the first call, looks up the Name entry in this object's value and caches it, so
	 * getValue() must already return a UcValueComposition. Later calls return the cache, and every
	 * other getter here follows the same pattern.
	 */
	public UcValueText getName() {
	  if (name == null) {
	    name = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(
	  	  VALUETYPE_NAME_TYPEDEFVALUETYPE_NAME);
	  }
	  return name;
	}
	/**
	 * Annotation for the UcDAC and the value type
	 * @param name
	 */
	@UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPE_NAME)
	public void setName(UcValueText name) {
	  this.name = name;
	}
	
	public UcValueText getDescription() {
	  if (description == null) {
	  	description = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(
	  	  VALUETYPE_NAME_TYPEDEFVALUETYPE_DESCRIPTION);
	  }
	  return description;
	}
  /**
   * Annotation for the UcDAC and the value type
   * @param description
   */
	@UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPE_DESCRIPTION)
	public void setDescription(UcValueText description) {
	  this.description = description;
	}
	
  public UcValueText getTypeDesignation() {
    if (typeDesignation == null) {
      typeDesignation = (UcValueText) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPE_TYPEDESIGNATION);
    }
    return typeDesignation;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param typeDesignation
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPE_TYPEDESIGNATION)
  public void setTypeDesignation(UcValueText typeDesignation) {
    this.typeDesignation = typeDesignation;
  }

	@UcXmlTransientAnnotation
	public UcValueInteger getIndex() {
		if (index == null) {
			index = (UcValueInteger) ((UcValueComposition) getValue()).getValueByValueTypeName(
		    VALUETYPE_NAME_TYPEDEFVALUETYPE_INDEX);
		}
		return index;
	}
	/**
	 * Annotation for the UcDAC and the value type
	 * @param index
	 */
	@UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPE_INDEX)
	public void setIndex(UcValueInteger index) {
		this.index = index;
	} 
    
	public UcValueBoolean getMandatory() {
	  if (mandatory == null) {
	  	mandatory = (UcValueBoolean) ((UcValueComposition) getValue()).getValueByValueTypeName(
		    VALUETYPE_NAME_TYPEDEFVALUETYPE_MANDATORY);
		}
	  return mandatory;
	}
	/**
	 * Annotation for the UcDAC and the value type
	 * @param mandatory
	 */
	@UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPE_MANDATORY)
	public void setMandatory(UcValueBoolean mandatory) {
	  this.mandatory = mandatory;
	}
	
	public UcValueInteger getMetaTypeId() {
	  if (metaTypeId == null) {
	    metaTypeId = (UcValueInteger) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPE_METATYPEID);
    }
    return metaTypeId;
  }
  /**
   * Annotation for the UcDAC and the value type
   * @param metaTypeId
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPE_METATYPEID)
  public void setMetaTypeId(UcValueInteger metaTypeId) {
    this.metaTypeId = metaTypeId;
  }

  /**
   * Null until preLoadFromObject runs. updateValueType writes into this same instance, which is
   * the object passed to the load, not a copy of it.
   */
  public UcValueType getSourceValueType() {
    return sourceValueType;
  }
  
  /**
   * HierarchyLevel is the entry that updateValueType copies back, after first recomputing its
   * value from getHierarchyLevelList.
   */
  public UcValueInteger getHierarchyLevel() {
    if (hierarchyLevel == null) {
    	hierarchyLevel = (UcValueInteger) ((UcValueComposition) getValue()).getValueByValueTypeName(
        VALUETYPE_NAME_TYPEDEFVALUETYPE_HIERARCHYLEVEL);
    }
	  return hierarchyLevel;
	}
  /**
   * Annotation for the UcDAC and the value type
   * @param hierarchyLevel
   */
  @UcValueAnnotation(valueTypeName = VALUETYPE_NAME_TYPEDEFVALUETYPE_HIERARCHYLEVEL)
  public void setHierarchyLevel(UcValueInteger hierarchyLevel) {
    this.hierarchyLevel = hierarchyLevel;
  }

	@XmlTransient
	@Transient
	public UcValueList getHierarchyLevelList() {
		return getHelperFields().getHierarchyLevelList();
	}

	@Override
	protected void preLoadFromObject(Object object) {
	  UcValueType valueType = (UcValueType)object;
    setId(valueType.getId());
    sourceValueType = valueType;
	}
	
	@SuppressWarnings("unchecked")
  @Override
  protected boolean preLoadFieldFromObject(String fieldName, Object object) {
    boolean skipField = false;
    if ((this instanceof TypedefValueTypeList) && fieldName.equals("MultipleSelection")) {
      ((TypedefValueTypeList)this).getMultipleSelection().setValue(
      	((UcValueTypeList)object).getMaxSelectedAmount() > 1);
      skipField = true;
    }
    return skipField;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected void postLoadFieldFromObject(String fieldName, Class returnTypeClass,
      Object returnValue) {
    if (Collection.class.isAssignableFrom(returnTypeClass) &&
        (this instanceof TypedefValueTypeList) && fieldName.equals("ListItems")) {
      ((TypedefValueTypeList)this).setListItems((Set<UcListItem>)returnValue);
    }
  }

	/**
	 * Update the source value type from the fields of this
	 */
  public void updateValueType() throws SOZException {
    try {
      // An empty selection gives level 0; otherwise the level is the index of the single selected
      // item, so an item with index 2 gives level 2.
      getHierarchyLevel().setValue(getHierarchyLevelList().isEmpty() ? 0 : 
        getHierarchyLevelList().getSingleListItem().getIndex());
      UcDataContainerTypeAnnotation dataContainerTypeAnnotation = getClass().getAnnotation(
        UcDataContainerTypeAnnotation.class);
      // A subclass without the annotation copies nothing beyond the hierarchy level set above.
      if (dataContainerTypeAnnotation != null) {
        String allFieldNames = null;
        String[] dataContainerTypeDefinitions = dataContainerTypeAnnotation.dataContainerTypeDefinitions();
        for (int i = 0, ii = dataContainerTypeDefinitions.length; i < ii; i++) {
          // Takes the text after the first '=' of the first definition that starts with "all". For
          // example, "all=Name,Description,Mandatory,HierarchyLevel" gives
          // "Name,Description,Mandatory,HierarchyLevel".
          if (dataContainerTypeDefinitions[i].startsWith("all")) {
            allFieldNames = dataContainerTypeDefinitions[i].substring(
              dataContainerTypeDefinitions[i].indexOf('=') + 1);
            break;
          }
        }
        // LinkedHashSet keeps the declared order and drops repeated names, so each field is copied
        // once.
        Set<String> allFieldNamesSet = new LinkedHashSet<String>();
        allFieldNamesSet.addAll(TextUtils.string2StringCollection(allFieldNames, ","));
        for (String fieldName: allFieldNamesSet) {
          // MultipleSelection is not copied through a setter of its own name. When it is true, the
          // list allows as many selections as it has items (4 items give 4); otherwise it allows
          // exactly 1.
          if ((this instanceof TypedefValueTypeList) && fieldName.equals("MultipleSelection")) {
            if (((TypedefValueTypeList)this).getMultipleSelection().getValue()) {
              ((UcValueTypeList)sourceValueType).setMaxSelectedAmount(((TypedefValueTypeList)this).getListItems().size());
            } else {
              ((UcValueTypeList)sourceValueType).setMaxSelectedAmount(1);
            }
            continue;
          }
          // Upper-cases the first letter to form the accessor names, so "hierarchyLevel" gives
          // getHierarchyLevel and setHierarchyLevel. An empty name throws here and ends up
          // wrapped.
          String fieldNameTitleCase = fieldName.substring(0, 1).toUpperCase() +
          	fieldName.substring(1);
          String getMethodName = "get" + fieldNameTitleCase;
          String setMethodName = "set" + fieldNameTitleCase;
          // getMethod finds only public methods, so each listed field needs a public getter. A
          // missing getter or setter raises NoSuchMethodException, which is wrapped.
          Method getMethod = getClass().getMethod(getMethodName);
          Object returnValue = getMethod.invoke(this);
          Class returnTypeClass = getMethod.getReturnType();
          // The getter's declared return type picks the setter signature on the source: int,
          // boolean, double or String. A null entry is sent as 0, false, 0.0 or null. Any other
          // return type, such as UcValueDate, is passed over without error.
          if (returnTypeClass.equals(UcValueInteger.class)) {
            Method setMethod = sourceValueType.getClass().getMethod(setMethodName, int.class);
            setMethod.invoke(sourceValueType, returnValue != null ? 
              ((UcValueInteger)returnValue).getValue() : 0);
          } else if (returnTypeClass.equals(UcValueBoolean.class)) {
            Method setMethod = sourceValueType.getClass().getMethod(setMethodName, boolean.class);
            setMethod.invoke(sourceValueType, returnValue != null ?
              ((UcValueBoolean)returnValue).getValue() : false);
          } else if (returnTypeClass.equals(UcValueDouble.class)) {
            Method setMethod = sourceValueType.getClass().getMethod(setMethodName, double.class);
            setMethod.invoke(sourceValueType, returnValue != null ?
              ((UcValueDouble)returnValue).getValue() : 0.0);
          } else if (returnTypeClass.equals(UcValueText.class)) {
            Method setMethod = sourceValueType.getClass().getMethod(setMethodName, String.class);
            setMethod.invoke(sourceValueType, returnValue != null ? 
              ((UcValueText)returnValue).getText() : (String)null);
          } else if (Collection.class.isAssignableFrom(returnTypeClass) &&
              (sourceValueType instanceof UcValueTypeList) && fieldName.equals("ListItems")) {
            @SuppressWarnings("unchecked")
            Set<UcListItem> listItems = (Set<UcListItem>)returnValue;
            ((UcValueTypeList)sourceValueType).setListItems(listItems); 
          }
        }
      }
    } catch (Exception exc) {
      throw new SOZException(Constants.ERROR_SYSTEM, exc);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Gives the copy its own helper fields, cloned with the copy passed in, instead of sharing
    // this object's.
    TypedefValueType newTypedefValueType = (TypedefValueType)super.clone();
    if (helperFields != null) {
      newTypedefValueType.helperFields = (TypedefValueTypeHelperFields<TypedefValueType>)helperFields.clone(
        newTypedefValueType);
    }
    return newTypedefValueType;
  }

	@XmlTransient
	@UcXmlTransientAnnotation
	@Transient  
	private TypedefValueTypeHelperFields<TypedefValueType> getHelperFields() {
		if (helperFields == null) {
			helperFields = new TypedefValueTypeHelperFields<TypedefValueType>(this);
		}
		return helperFields;
	}
}
