/*
 * Holds a composition's child values, one per value type of the composition, and finds them by
 * value id, value type id or value type name. getSortedValues reorders the children once,
 * following the order of the composition type's value types. Three lookup maps are built lazily by
 * fillIndexes, and they also take in the entries of nested compositions, so a lookup can reach
 * grandchildren. setValues drops the maps and the sorted flag so that both are rebuilt on demand.
 * Reset, change tracking and equality go through the sorted children, so calling them sorts the
 * set as a side effect.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.common.utils.ValueConverter;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;

import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

/**
 * Class object for value of composition Entity class.
 *
 */
@Entity
@Table(name = "UC_VALUECOMPOSITION")
@PrimaryKeyJoinColumn(name = "VALUECOMPOSITIONID", referencedColumnName="VALUEID")
public class UcValueComposition extends UcValue implements HasChildValues
{
  private static final long serialVersionUID = 1L;

  /**
   * Child values
   */
  private Set<UcValue> values;

  private boolean valuesSorted;

  /**
   * Lookup maps keyed by value type id, value id and value type name. They are filled by
   * fillIndexes and cleared to null by setValues. Each map holds this composition's children and
   * the entries of any nested compositions.
   */
  private transient Map<String, UcValue> valuesValueTypeIdIndex;
  private transient Map<String, UcValue> valuesValueIdIndex;
  private transient Map<String, UcValue> valuesValueTypeNameIndex;

  /**
   * Get composition child values
   * @return Composition child values
   */
  @Override
  @OneToMany(cascade = { CascadeType.ALL }, fetch=FetchType.EAGER)
  @JoinColumn(name = "PARENTVALUEID")
  public Set<UcValue> getValues()
  {
    return this.values;
  }

  /**
   * Get sorted child values
   * @return Sorted child values
   */
  @Transient
  public Set<UcValue> getSortedValues()
  {
    // sort by the order of the composition's value types, once
    if (!valuesSorted && this.values != null && this.getValueType() != null)
    {
      // The map is keyed by the child's value type id. If two children share a type id, the later
      // one in iteration order is the one kept.
      Map<String, UcValue> valuesMap = new HashMap<String, UcValue>();
    	while(true)
    	{
    	  try{
	        for (UcValue value : this.values)
	          valuesMap.put(value.getValueType().getId(), value);
    	  }catch(ConcurrentModificationException e){
    	    // If the set is modified while it is being read, the whole pass starts again. Entries
    	    // already in the map are overwritten by the repeated put calls.
    	    continue;
    	  }

	      // generate sorted values
	      Set<UcValue> sortedValues = new LinkedHashSet<UcValue>();

	      UcValueTypeComposition valueTypeComposition = (UcValueTypeComposition) this.getValueType();
	      Set<UcValueType> valueTypes = valueTypeComposition.getValueTypes();

	      if (valueTypes != null)
	      {
	        // Only children whose type appears in the composition's type list survive. For types
	        // [A, B, C] and children {c(C), a(A)}, the result is {a, c}, and a child of any other
	        // type is left out.
	        for (UcValueType valueType : valueTypes)
	        {
	          UcValue value = valuesMap.get(valueType.getId());
	          if (value != null)
	            sortedValues.add(value);
	        }
	      }
	      // The field now points to the new sorted set, and valuesSorted stops the work from being
	      // repeated until setValues or resetSorting is called.
	      this.values = sortedValues;
	      valuesSorted = true;
	
	    	break;
    	}
    }
    return this.values;
  }

  /**
   * Set composition child values
   * @param values Values
   */
  
  public void setValues(Set<UcValue> values)
  {
    // The new set is sorted on the next getSortedValues call. The indexes are rebuilt on the next
    // lookup.
    valuesSorted = false;
    this.values = values;
    // The maps are set to null, not cleared, so that the next lookup rebuilds them from the new
    // set.
    valuesValueTypeIdIndex = valuesValueIdIndex = valuesValueTypeNameIndex = null;
  }
  
  /**
   * The caller's order is taken as already sorted, and the indexes are built right away instead of
   * on the first lookup.
   */
  public void setValuesSorted(Set<UcValue> values)
  {
      valuesSorted = true;
      this.values = values;
      fillIndexes();
  }

  /**
   * Forces the next getSortedValues call to sort again. The lookup maps are left as they are.
   */
  public void resetSorting()
  {
    valuesSorted = false;
  }

  /**
   * Get composition value type
   * @return Value type given as UcValueTypeComposition
   */
  @Transient
  public UcValueTypeComposition getValueTypeComposition()
  {
    return (UcValueTypeComposition) getValueType();
  }

  /**
   * Get a child value with the given value identifier
   * @param valueTypeId Value identifier
   * @return Child value
   */
  @Transient
  public UcValue getValueByValueId(String valueTypeId)
  {
    UcValue value = null;
    if (this.values != null && !this.values.isEmpty())
    {
      if (valuesValueIdIndex == null)
      {
    	fillIndexes();
      }
      value = valuesValueIdIndex.get(valueTypeId);
    }
    
    // A miss, or an empty set of children, triggers a full rebuild and a second lookup, so
    // children added since the last build can still be found. A key that is not present costs one
    // rebuild per call.
    if(value == null)
   	{
     	fillIndexes();
     	value = valuesValueIdIndex.get(valueTypeId);
   	}
    return value;
  }

  /**
   * Get a child value with the given identifier of a value type
   * @param valueTypeId Value type identifier
   * @return Child value
   */
  @Transient
  public UcValue getValueByValueTypeId(String valueTypeId)
  {
    UcValue value = null;
    if (this.values != null && !this.values.isEmpty())
    {
      if (valuesValueTypeIdIndex == null)
      {
      	fillIndexes();
      }
      value = valuesValueTypeIdIndex.get(valueTypeId);
    }
    
    if(value == null)
   	{
     	fillIndexes();
     	value = valuesValueTypeIdIndex.get(valueTypeId);
   	}
    return value;
  }

  @SuppressWarnings("unchecked")
  @Transient
  public <T extends UcValue> T getValueByValueTypeName(String valueTypeName, Class<T> valueClass)
  {
    // The cast is not checked here. A child of another class surfaces as a ClassCastException only
    // where the result is assigned to T.
    return (T)getValueByValueTypeName(valueTypeName);
  }

  /**
   * Get a child value with the given name of a value type
   * @param valueTypeName Value type name
   * @return Child value
   */
  @Transient
  public UcValue getValueByValueTypeName(String valueTypeName)
  {
    UcValue value = null;
    if (this.values != null && !this.values.isEmpty())
    {
      if (valuesValueTypeNameIndex == null)
      {
      	fillIndexes();
      }
      value = valuesValueTypeNameIndex.get(valueTypeName);
    }
    
    if(value == null)
   	{
     	fillIndexes();
     	value = valuesValueTypeNameIndex.get(valueTypeName);
   	}
    return value;
  }

	/**
	 * Check if composition is empty
	 * @return true, if composition is empty
	 */
	@Override
	@Transient
	public boolean isEmpty()
	{
	  return this.values == null || this.values.isEmpty();
	}

	/*
	 * (non-Javadoc)
	 * @see
	 * com.fennoria.lib.ucatalog.server.persistence.value.UcValue#fixResetValuePoint()
	 */
	@Override
	public void fixResetValuePoint() 
	{
		// Reading the sorted values can reorder the set and drop children, so only children whose
		// type belongs to the composition are re-fixed.
		if(this.getSortedValues()!=null && !this.getSortedValues().isEmpty())
			for(UcValue value: this.getSortedValues())
			{
				value.fixResetValuePoint();
			}
	}	

	/*
	 * (non-Javadoc)
	 * @see
	 * com.fennoria.lib.ucatalog.server.persistence.value.UcValue#resetValue()
	 */
	@Override
	public void resetValue() 
	{
		if(this.getSortedValues()!=null && !this.getSortedValues().isEmpty())
			for(UcValue value: this.getSortedValues())
			{
				value.resetValue();
			}
	}	
  
	 /**
	  * Check whether value was modified
	  * @return true, if value was modified
	  */
	 @Override
	 @Transient
	 public boolean isChanged()
	 {
	 	// The loop stops at the first changed child. A composition with no children reports no
	 	// change.
	 	boolean changed=false;
		if(this.getSortedValues()!=null && !this.getSortedValues().isEmpty())
			for(UcValue value: this.getSortedValues())
			{
				if(value.isChanged())
				{
					changed=true;
					break;
				}
			}
	  return changed;
	 }
	

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    UcValueComposition newValueComposition = (UcValueComposition) super.clone();
    if (newValueComposition != null)
    {
      // to clone values
      if (this.values != null)
    	while(true)	
    	try
    	{
	      // The copy starts again if the source set is modified while it is being read. Null
	      // children are left out of the copy.
	      Set<UcValue> newValues = new LinkedHashSet<UcValue>();
	      for (UcValue childValue : this.values)
	      {
	    	if(childValue==null)
	    		continue;
	        UcValue newChildValue = (UcValue) childValue.clone();
	        newValues.add(newChildValue);
	      }
	      // setValues nulls the clone's lookup map fields, so the clone builds its own maps
	      // instead of using this instance's.
	      newValueComposition.setValues(newValues);
	      break;
    	}catch(ConcurrentModificationException e){}
      // This is copied after setValues, because setValues sets the flag to false.
      newValueComposition.valuesSorted = this.valuesSorted;
    }
    return newValueComposition;
  }

  @Override
  public boolean equals(Object obj) 
  {
  	if(!super.equals(obj))
  		return false;
  	UcValueComposition valueComposition = (UcValueComposition) obj;
  	if((this.values==null || this.values.size()==0) && (valueComposition.values==null || valueComposition.values.size()==0))
  		return true;
  	if(this.values==null || valueComposition.values==null)
  		return false;
  	if(this.values.size()!=valueComposition.values.size())
  		return false;
  	// The raw sizes are checked first, but the sorted arrays are compared as well, because sorting
  	// can drop children of unknown types and change the lengths.
  	int valueSize=this.values.size();
  	Object[] thisValuesComposition=getSortedValues().toArray();
  	Object[] otherValuesComposition=valueComposition.getSortedValues().toArray();
  	if(thisValuesComposition.length!=otherValuesComposition.length)
  		return false;
  	for(int index=0; index<thisValuesComposition.length; index++)
  	{
  		Object thisValue=thisValuesComposition[index];
  		Object otherValue=otherValuesComposition[index];
      if(thisValue==null && otherValue==null)
        continue;
      if(thisValue==null && otherValue!=null)
        return false;
      if(!thisValue.equals(otherValue))
        return false;
    }
  	return true;
  }  
  
  /**
   * The three maps are reused when they already exist and cleared first, so stale keys from a
   * previous build are removed.
   */
  private void fillIndexes() 
  {
	  if (valuesValueTypeIdIndex == null) 
			valuesValueTypeIdIndex = new HashMap<String, UcValue>();
		else
		  valuesValueTypeIdIndex.clear();
		if(valuesValueIdIndex == null) 
			valuesValueIdIndex = new HashMap<String, UcValue>();
		else
		  valuesValueIdIndex.clear();
		if(valuesValueTypeNameIndex == null) 
			valuesValueTypeNameIndex = new HashMap<String, UcValue>();
		else
	      valuesValueTypeNameIndex.clear();
	   
	  // calculate index
	  if(values!=null)
	    while(true)
	    try{
		  // If the set is modified during iteration, the pass is repeated. Entries from the
		  // interrupted pass stay in the maps until they are overwritten.
		  for (UcValue childValue : values)
		  {
		  	if(childValue==null)
		  		continue;
		  	// A child with no value type is skipped and left out of all three maps.
		  	if(childValue.getValueType()==null)
		  		continue;
		    valuesValueTypeIdIndex.put(childValue.getValueTypeId(), childValue);
		    valuesValueIdIndex.put(childValue.getId(), childValue);
		    valuesValueTypeNameIndex.put(childValue.getValueType().getName(), childValue);
		    // A nested composition's entries are merged in after the child itself. On a key clash,
		    // a nested entry replaces an earlier sibling's entry, and a later sibling then
		    // replaces the nested one.
		    if (UcValueComposition.class.isAssignableFrom(childValue.getClass()))
		    {
		      // valuesValueTypeNameIndex should support complex valuetype parents
		      // for entityobject binding
		      ((UcValueComposition)childValue).fillIndexes();
		      valuesValueIdIndex.putAll(((UcValueComposition) childValue).valuesValueIdIndex);
		      valuesValueTypeIdIndex.putAll(((UcValueComposition) childValue).valuesValueTypeIdIndex);
		      valuesValueTypeNameIndex.putAll(((UcValueComposition) childValue).valuesValueTypeNameIndex);
		    }
		  }
		  return;
	    }catch(ConcurrentModificationException e){}
  }

  @Override
  protected String toJsonValue(boolean useVTypeExternalRef, int indent,
    ValueConverter<UcValue> valueConverter)
  {
    StringBuilder json = new StringBuilder();
    if (this.getValues() != null && !this.getValues().isEmpty())
    {
      StringBuilder valuesJson = new StringBuilder();
      String childPrefix = StringUtils.leftPad("", (indent + 1) * 2, " ");
      for (UcValue childValue : this.getValues())
      {
        String childValueJson = childValue.toJson(false, useVTypeExternalRef,
          indent + 1, valueConverter);
        if (StringUtils.isNotBlank(childValueJson))
        {
          valuesJson.append(childPrefix + childValueJson.trim());
          valuesJson.append(",\n");
        }
      }
      int lastCommaIndex = valuesJson.lastIndexOf(",");
      if (lastCommaIndex != -1)
        valuesJson.deleteCharAt(lastCommaIndex);
      // The braces are written only when at least one child produced non-blank JSON. Otherwise the
      // composition serializes to an empty string.
      if (valuesJson.length() > 0)
      {
        String prefix = StringUtils.leftPad("", indent * 2, " ");
        json.append(prefix + "{\n");      
        json.append(valuesJson.toString());
        json.append(prefix + "}");
      }
    }
    return json.toString();
  }
  
  @Override
  public String toString() {
    return super.toString() + ", child values: " + values;
  }
}
