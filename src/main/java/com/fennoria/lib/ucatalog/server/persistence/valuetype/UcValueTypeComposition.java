package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import com.fennoria.lib.ucatalog.common.Constants;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * Child value types are stored only as link rows. The child objects in valueTypes are not
 * persisted.
 */
@Entity
@Table(name = "UC_VALUETYPECOMPOSITION")
@PrimaryKeyJoinColumn(name="VALUETYPECOMPOSITIONID", referencedColumnName="VALUETYPEID")
public class UcValueTypeComposition extends UcValueType {

  private static final long serialVersionUID = 1L;

  // embedded copies of the child value types
  private Set<UcValueType> valueTypes;

  // persisted links to the child value types (id and index)
  private Set<UcValueTypeCompositionValueType> valueTypeLinks;

  /**
   * This set is used to link the relationship between the composition value types embedded value types with the value type id. No copies of the value types here. Use the 'valueTypes' set for the real copies.
   * @return embedded value type links of this {@link UcValueTypeComposition}.
   */
  @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.EAGER)
  @JoinColumn(name = "VALUETYPECOMPOSITIONID")
  @OrderBy("index")
  public Set<UcValueTypeCompositionValueType> getValueTypeLinks() {
    return valueTypeLinks;
  }
  public void setValueTypeLinks(Set<UcValueTypeCompositionValueType> valueTypeLinks) {
    this.valueTypeLinks = valueTypeLinks;
  }

  /**
   * This set is used to single embedded value types copies. 
   * @return embedded value types
   */
  @Transient
  public Set<UcValueType> getValueTypes() {
    // Never returns null. LinkedHashSet keeps the order in which children are added. After
    // loading, this set stays empty until it is filled.
    if (null == valueTypes) {
      valueTypes = new LinkedHashSet<UcValueType>();
    }
    return valueTypes;
  }
  public void setValueTypes(Set<UcValueType> valueTypes) {
    this.valueTypes = valueTypes;
  }

  /**
   * This method copies the ValueType object.
   * In this method the ValueType ids will be copied.
   * @return a copy of this ValueType object
   */
  @Override
  public UcValueType copy() {
    // super.copy() restores only this composition's id. The cloned children have no ids until
    // checkChildValueIds restores them.
    UcValueTypeComposition valueType = (UcValueTypeComposition)super.copy();
    checkChildValueIds(valueType, this);
    return valueType;
  }

  /**
   * Implicitly copies all value types ids of the clonedValueType. Method is called recursively, if a child value type is a composition again.
   * @param clonedValueType
   * @param originalValueType
   */
  private void checkChildValueIds(UcValueTypeComposition clonedValueType, UcValueTypeComposition originalValueType) {
    // given originalValueType may not contain value types at all, so check here
    if(null != originalValueType.valueTypeLinks) {
      // copy original value link vts to a map with the vt name as key for better access
      Map<String, UcValueTypeCompositionValueType> vtLinkAndTypeIdByVTName = new HashMap<String, UcValueTypeCompositionValueType>();
      for(UcValueTypeCompositionValueType valueTypeLink : originalValueType.valueTypeLinks) {
        vtLinkAndTypeIdByVTName.put(valueTypeLink.getValueType().getName(), valueTypeLink);
      }

      // pass value link vt id to clonedValueType
      for(UcValueTypeCompositionValueType valueTypeLink : clonedValueType.valueTypeLinks) {
        UcValueTypeCompositionValueType originalValueTypeLink = vtLinkAndTypeIdByVTName.get(valueTypeLink.getValueType().getName());
        if(null != originalValueTypeLink) {
          // set value link id and vt id
          valueTypeLink.setId(originalValueTypeLink.getId());
          valueTypeLink.setValueTypeId(originalValueTypeLink.getValueTypeId());
          valueTypeLink.getValueType().setId(originalValueTypeLink.getValueType().getId());
          // set all other id for contained value types
          int childVtMetaId = originalValueTypeLink.getValueType().getMetaType().getId();
          // meta type 10: composition
          if(Constants.METATYPE_COMPOSITION == childVtMetaId) {
            checkChildValueIds((UcValueTypeComposition)valueTypeLink.getValueType(), (UcValueTypeComposition)originalValueTypeLink.getValueType());
          }
          // meta type 130: array
          else if(Constants.METATYPE_ARRAY == childVtMetaId) {
            UcValueTypeArray vtArrayOriginal = (UcValueTypeArray)originalValueTypeLink.getValueType();
            UcValueTypeArray vtArray = (UcValueTypeArray)valueTypeLink.getValueType();

            // The item type id is copied only when the original has one. clone() also cloned the
            // item type, so when the original has an item type, the cloned array has one as well.
            if(!StringUtils.isEmpty(vtArrayOriginal.getItemValueTypeId())) {
              vtArray.setItemValueTypeId(vtArrayOriginal.getItemValueTypeId());
              if(null != vtArrayOriginal.getItemValueType()) {
                vtArray.getItemValueType().setId(vtArrayOriginal.getItemValueType().getId());
                if(Constants.METATYPE_COMPOSITION == vtArrayOriginal.getItemValueType().getMetaType().getId()) {
                  checkChildValueIds((UcValueTypeComposition)vtArray.getItemValueType(), (UcValueTypeComposition)vtArrayOriginal.getItemValueType());
                }
              }
            }
          }
          // meta type 60: list
          else if(Constants.METATYPE_LIST == childVtMetaId) {
            // for vt list all list item ids needed to be set
            checkListItemIds((UcValueTypeList)valueTypeLink.getValueType(), (UcValueTypeList)originalValueTypeLink.getValueType());
          }
        }
      }
    }
  }

  /**
   * Used for {@link UcValueTypeList} VTs. List items ids needs to be copied too!
   * @param clonedValueType
   * @param originalValueType
   */
  private void checkListItemIds(UcValueTypeList clonedValueType, UcValueTypeList originalValueType) {
    // save new valueType with item-ids!
    if(null != clonedValueType.getListItems()) {
      for(UcListItem listItem : clonedValueType.getListItems()) {
        // again we have to use the index because the cloned ones has always new ids
        listItem.setId(originalValueType.getListItemByIndex(listItem.getIndex()).getId());
      }
    }
  }

  /**
   * This method clones the ValueType object. The ObjectId will not be cloned.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // New links get only the index and the cloned child. Link id and valueTypeId stay unset, and
    // the cloned children have no ids.
    UcValueTypeComposition newValueType = (UcValueTypeComposition)super.clone();

    if( valueTypeLinks != null) {
      // retry if the set is modified concurrently while iterating
      
      while (true) {
        try {
          Set<UcValueTypeCompositionValueType> copyValueTypeLinks = new LinkedHashSet<UcValueTypeCompositionValueType>(
              valueTypeLinks.size());
          Set<UcValueType> copyValueTypes = new LinkedHashSet<UcValueType>();
          for (UcValueTypeCompositionValueType valueTypeLink : valueTypeLinks) {
            UcValueTypeCompositionValueType newValueTypeLink = new UcValueTypeCompositionValueType();

            final UcValueType childValueType = (UcValueType) valueTypeLink.getValueType()
                .clone();
            // valueTypes and the new links point to the same child clones.
            copyValueTypes.add(childValueType);

            newValueTypeLink.setIndex(valueTypeLink.getIndex());
            newValueTypeLink.setValueType(childValueType);
            copyValueTypeLinks.add(newValueTypeLink);

          }
          newValueType.getValueTypes().addAll(copyValueTypes);
          newValueType.setValueTypeLinks(copyValueTypeLinks);
          break;
        }
        catch (ConcurrentModificationException e) {
          continue;
        }        
      }
    }
    return newValueType;
  }

  /**
   * Returns the connected value type for the given value type id.
   * @param valueTypeId
   * @return valueType with given id. If the value type can't be found, this method returns <code>null</code>
   */
  @Transient
  public UcValueType getValueTypeByValueTypeId(String valueTypeId) {
    UcValueType valueType = null;
    if( null != valueTypes && !valueTypes.isEmpty()) {

      // retry if the set is modified concurrently while iterating
      
      while (true) {
        try {
          for (UcValueType childValueType : valueTypes) {
            if (null != childValueType.getId() && childValueType.getId().equals(valueTypeId)) {
              valueType = childValueType;
              // This break leaves only the for loop; the break below ends the retry loop.
              break;
            }
          }
          break;
        }
        catch (ConcurrentModificationException ice) {
          continue;
        }        
      }
    }

    return valueType;
  }
  
  /**
   * Returns the connected value type for the given value type name.
   * This function simply calls {@link #getValueTypeByValueTypeName(String)}.
   * @param valueTypeName
   * @return valueType with given name. If the value type can't be found, this method returns <code>null</code>
   */
  @Transient
  public <T extends UcValueType> T getValueTypeByValueTypeName(String valueTypeName, Class<T> valueTypeClass) {
    // Unchecked cast: a type mismatch shows up as a ClassCastException where the caller assigns
    // the result.
    return (T)getValueTypeByValueTypeName(valueTypeName);
  }

  /**
   * Returns the connected value type for the given value type name.
   * @param valueTypeName
   * @return valueType with given name. If the value type can't be found, this method returns <code>null</code>
   */
  @Transient
  public UcValueType getValueTypeByValueTypeName(String valueTypeName) {
    UcValueType valueType = null;
    if(null != valueTypes && !valueTypes.isEmpty()) {

      // retry if the set is modified concurrently while iterating
      while (true) {
        try {
          for (UcValueType childValueType : valueTypes) {
            // Every child must have a non-null name. A null argument finds nothing.
            if(childValueType.getName().equals(valueTypeName)) {
              valueType = childValueType;
              break;
            }
          }
          break;
        }
        catch (ConcurrentModificationException ice) {
          continue;
        }        
      }
    }

    return valueType;
  }
  
  @Override
  public String toString() {
    return super.toString() + "\nvalue types: " + valueTypes;
  }
}
