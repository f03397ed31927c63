package com.fennoria.lib.ucatalog.server.persistence.value;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Class object for values of data type boolean. Entity class.
 *
 */
@Entity
@Table(name = "UC_VALUEBOOLEAN")
@PrimaryKeyJoinColumn(name = "VALUEBOOLEANID", referencedColumnName="VALUEID")
public class UcValueBoolean extends UcValue
{
  private static final long serialVersionUID = 1L;

  /**
   * Boolean value
   */
  private boolean value;
  
  private boolean originalValue;
  
  private boolean loaded;

  /**
   * Get boolean value
   * @return Boolean value
   */
  @Column(name = "VALUE")
  public boolean getValue()
  {
    return this.value;
  }
  
  /**
   * Get original value of the object
   * @return Original value
   */
  @Transient
  public boolean getOriginalValue()
  {
  	return originalValue;
  }

  /**
   * Set boolean value
   * @param value Boolean value
   */
  public void setValue(boolean value) 
  {
  	// Only the first call records the original value; later calls change just the current one.
  	if(!loaded)
  	{
  		originalValue=value;
  		loaded=true;
  	}
  	
    this.value = value;
    // The string form follows the boolean, as "true" or "false".
    setStringValue(String.valueOf(value));
  }
  
  /**
   * Set value from Object
   * @param objValue Object value
   */
  @Override
  public void setValue(Object objValue)
  {
    if (objValue == null)
      this.setValue(false);
    else if (objValue instanceof UcValueBoolean)
      this.setValue(((UcValueBoolean) objValue).getValue());
    else if ((objValue instanceof String))
    {
      String strValue = (String) objValue;
      // "0", "" and "f" map to false; "1" and "t" map to true. Anything else goes to
      // Boolean.parseBoolean, which is true only for "true" in any case, so "yes" becomes false.
      if (("0".equals(strValue)) || ("".equals(strValue) || ("f".equals(strValue))))
        this.setValue(false);
      else if (("1".equals(strValue)) || ("t".equals(strValue)))
        this.setValue(true);
      else
        this.setValue(Boolean.parseBoolean(strValue));
    }
    else
      this.setValue(((Boolean) objValue).booleanValue());
  }
  
  @Override 
  public void fixResetValuePoint()
  {
  	originalValue=value;
  }
  
  @Override
  public void resetValue()
  {
  	value=originalValue;
  	setStringValue(String.valueOf(value));
  }
  

  /**
   * @see UcValue#isChanged()
   */
  @Override
  @Transient
  public boolean isChanged()
  {
  	// The value reports no change until setValue has run at least once.
  	if(!loaded) 
  		return false;
  	return (value!=originalValue);
  }


  /**
   * Check if boolean value is false
   * @return true, if boolean value is false
   */
  @Override
  @Transient
  public boolean isEmpty()
  {
    // A stored false counts as empty.
    return !this.value;
  }

  /**
   * Get presentation of the boolean value
   * @return Presentation of the boolean value
   */
  @Override
  @Transient
  public String getPresentationValue()
  {
    return getValue()? "Да": "Нет";
  }

  @Override
  public Object clone() throws CloneNotSupportedException
  {
    UcValueBoolean newValueBoolean = (UcValueBoolean) super.clone();
    newValueBoolean.value = this.value;
    newValueBoolean.originalValue= this.originalValue;
    newValueBoolean.loaded= this.loaded;
    return newValueBoolean;
  }

  @Override
  public boolean equals(Object obj) 
  {
  	// A plain Boolean is compared with the current value only.
  	if(obj instanceof Boolean)
  		return this.value==(Boolean)obj;
  	
  	if(!super.equals(obj))
  		return false;
  	UcValueBoolean valueBoolean = (UcValueBoolean) obj;
  	// originalValue and loaded take no part in equality.
  	return this.value==valueBoolean.value;
  }
  
  @Override
  protected String toJsonValue(boolean useVTypeExternalRef, int indent)
  {
    return String.valueOf(getValue());
  }
  
  @Override
	public String toString()
	{
	  return super.toString() + ", value: " + value;
	}

}
