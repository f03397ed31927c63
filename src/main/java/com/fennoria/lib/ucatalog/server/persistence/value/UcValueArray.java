/*
 * Keeps an array's child values in their stored order and tracks whether the set of children has
 * changed since a reset point. The first call to getValues records the ids of the current
 * children. From then on, isChanged compares the current children with those ids by position and
 * also asks each child whether it changed. fixResetValuePoint re-records the ids and passes the
 * call down to the children. clone, equals and toJsonValue all walk the children in the set's
 * iteration order.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.common.utils.ValueConverter;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeArray;

import java.util.LinkedHashSet;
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
 * Array object class.
 * Entity class.
 *
 */
@Entity
@Table(name = "UC_VALUEARRAY")
@PrimaryKeyJoinColumn(name = "VALUEARRAYID", referencedColumnName="VALUEID")
public class UcValueArray extends UcValue implements HasChildValues
{
  private static final long serialVersionUID = 1L;

  /**
   * Child values
   */
  private Set<UcValue> values = new LinkedHashSet<UcValue>(0);

  private boolean valuesSorted;

  /**
   * Child ids in iteration order. They are recorded by the first getValues call or by
   * fixResetValuePoint, and isChanged compares against them position by position.
   */
  private Set<String> originalValueIds;
  /**
   * Set by the first getValues call. Until then isChanged returns false, whatever the children
   * hold.
   */
  private boolean loaded;

  /**
   * Get array's child values
   * @return Array's child values
   */
  @Override
  @OneToMany(cascade = { CascadeType.ALL }, fetch=FetchType.EAGER)
  @JoinColumn(name = "PARENTVALUEID")
  @OrderBy("index")
  public Set<UcValue> getValues()
  {
    // The snapshot is taken only once, so later calls return the live set without overwriting the
    // recorded ids.
    if(!loaded)
    {
      originalValueIds=new LinkedHashSet<>(values.size());
      for(UcValue value: values)
        originalValueIds.add(value.getId());
      loaded=true;
    }
    return values;
  }

  /**
   * Set array's child values
   * @param values List of array's child values
   */
  public void setValues(Set<UcValue> values)
  {
    if(values!=null)
    {
      // Children are numbered 0, 1, 2… in the given set's iteration order, which matches the index
      // column that getValues orders by. For example, {p, q, r} gets indexes 0, 1 and 2.
      int index = 0;
      for(UcValue value: values)
      {
        value.setIndex(index++);
      }
    }
    // The recorded ids and the loaded flag are kept, so a later isChanged compares the new set
    // against the ids recorded before the replacement.
    this.values = values;
  }

  /**
   * Get single child value
   * @param index Index of child value
   * @return Child value
   * @throws IndexOutOfBoundsException If index is greater than child values size
   */
  @Transient
  public UcValue getValue(int index) throws IndexOutOfBoundsException
  {
    // Called first so that the id snapshot exists before any child is read.
    getValues();
    int length = values != null ? values.size() : 0;
    if (index >= length)
    {
      throw new IndexOutOfBoundsException("Size of array: " + length +
        ", but index " + index + " is requested");
    }
    // Each call copies the set into a new array. A negative index fails here with
    // ArrayIndexOutOfBoundsException, which is a subclass of the declared exception.
    return (UcValue) values.toArray()[index];
  }

  /**
   * Get size of array
   * @return Size of array
   */
  @Transient
  public int getSize()
  {
    return values != null ? values.size() : 0;
  }

  /**
   * Get class UcValueTypeArray
   * @return UcValueTypeArray
   */
  @Transient
  public UcValueTypeArray getValueTypeArray()
  {
    return (UcValueTypeArray) getValueType();
  }

  /**
   * Check if array is empty
   * @return true, if array is empty
   */
  @Override
  @Transient
  public boolean isEmpty()
  {
    return this.values == null || this.values.isEmpty();
  }
  
  /**
   * Re-fixes the original value to the default
   */
  @Override
  public void fixResetValuePoint()
  {
    // Moves the reset point to the current children, both for the id list here and, through the
    // recursive call, inside each child.
    originalValueIds=new LinkedHashSet<String>(values.size());
    for(UcValue value: values)
    {
    	value.fixResetValuePoint();
	    originalValueIds.add(value.getId());
    }
  }

  /**
   * Check whether original value was modified
   * @return true, if original value was modified
   */
  @Override
  @Transient
  public boolean isChanged()
  {
  	if(!loaded) 
  		return false;
  	// A null list and an empty list count as the same state, so going from no children to an empty
  	// set is not a change.
  	if((originalValueIds==null || originalValueIds.size()==0) && (values==null || values.size()==0))
  		return false;
  	if(originalValueIds==null || values==null)
  		return true;
  	if(originalValueIds.size()!=values.size())
  		return true;
  	int valueSize=values.size();
  	Object[] valuesArray=getValues().toArray();
  	Object[] originalValuesArray=originalValueIds.toArray();
  	// The comparison is by position. With recorded ids [a, b] and current children [b, a], the
  	// first comparison of b against a returns true.
  	for(int index=0; index<valueSize; index++)
  	{
      UcValue value=(UcValue)valuesArray[index];
      String originalValueId=(String)originalValuesArray[index];
      if((value==null || value.getId()==null) && originalValueId==null)
    	  continue;
      if(value!=null && value.getId()!=null && originalValueId==null)
    	  return true;
      if(value==null || (value.getId()==null && originalValueId!=null))
    	  return true;
      // Even when the ids match, a child whose own content changed still marks the array as
      // changed.
      if(!value.getId().equals(originalValueId) || value.isChanged())
    	  return true;
  	}
  	return false;
  }
  

  @Override
  public Object clone() throws CloneNotSupportedException
  {
	UcValueArray newValueArray = (UcValueArray) super.clone();
    if(newValueArray != null)
    {
      newValueArray.valuesSorted = this.valuesSorted;
      // to clone set
      getValues();
      // The children are cloned into a new set, so edits to the clone's children leave this
      // array's children untouched.
      if (this.values != null)
      {
        Set<UcValue> newValues = new LinkedHashSet<UcValue>();
        for (UcValue childValue : this.values)
        {
          UcValue newValue = (UcValue) childValue.clone();
          newValues.add(newValue);
        }
        newValueArray.values = newValues;
      }
    }
    newValueArray.loaded=loaded;
    // The clone gets its own copy of the id snapshot, so a fixResetValuePoint on the clone does
    // not alter this array's snapshot.
    if(originalValueIds!=null)
    {
	    newValueArray.originalValueIds = new LinkedHashSet<String>(originalValueIds.size());
	    for(String originalValueId: originalValueIds)
	      newValueArray.originalValueIds.add(originalValueId);
    }
    return newValueArray;
  }

  @Override
  public boolean equals(Object obj) 
  {
  	if(!super.equals(obj))
  		return false;
  	UcValueArray valueArray = (UcValueArray) obj;
  	// A null list and an empty list are treated as equal. Otherwise the children are compared
  	// pairwise in iteration order.
  	if((values==null || values.size()==0) && (valueArray.values==null || valueArray.values.size()==0))
  		return true;
  	if(values==null || valueArray.values==null)
  		return false;
  	if(values.size()!=valueArray.values.size())
  		return false;
  	int valueSize=values.size();
  	Object[] thisValuesArray=getValues().toArray();
  	Object[] otherValuesArray=valueArray.getValues().toArray();
  	for(int index=0; index<valueSize; index++)
  	{
  		Object thisValue=thisValuesArray[index];
      Object otherValue=otherValuesArray[index];
      if(thisValue==null && otherValue==null)
        continue;
      if(thisValue==null && otherValue!=null)
        return false;
      if(!thisValue.equals(otherValue))
        return false;
    }
  	return true;
  }
  
  @Override
  protected String toJsonValue(boolean useVTypeExternalRef, int indent,
    ValueConverter<UcValue> valueConverter)
  {
    StringBuilder json = new StringBuilder();
    if (this.getValues() != null && !this.getValues().isEmpty())
    {
      // Each indent level adds two spaces. At indent 1 the brackets get 2 spaces and each child
      // line gets 4.
      String prefix = StringUtils.leftPad("", indent * 2, " ");
      json.append(prefix + "[");
      json.append("\n");
      String childPrefix = StringUtils.leftPad("", (indent + 1) * 2, " ");
      for (UcValue childValue : this.getValues())
      {
        String childValueJson = childValue.toJson(true, useVTypeExternalRef,
          indent + 1, valueConverter);
        if (StringUtils.isNotBlank(childValueJson))
        {
          json.append(childPrefix + childValueJson.trim());
          json.append(",\n");
        }
      }
      // Each child line ends with ",\n", so the last comma is the separator after the last child,
      // and removing it leaves valid JSON. If every child yields blank output, no comma is added
      // and the result is an empty pair of brackets.
      int lastCommaIndex = json.lastIndexOf(",");
      if (lastCommaIndex != -1)
        json.deleteCharAt(lastCommaIndex);
      json.append(prefix);
      json.append("]");
    }
    return json.toString();
  }

  @Override
  public String toString() {
    return super.toString() + ", child values: " + values;
  }
}
