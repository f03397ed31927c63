package com.fennoria.lib.ucatalog.server.persistence.value;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Class object for values of data type 'Class'.
 *  Entity class.
 *
 */
@Entity
@Table(name = "UC_VALUECLASS")
@PrimaryKeyJoinColumn(name = "VALUECLASSID", referencedColumnName="VALUEID")
public class UcValueClass extends UcValue
{
  private static final long serialVersionUID = 1L;

  /**
   * Class identifier
   */
  private String classId;

  /**
   * Class name
   */
  private String className;
  
  private int domainId;
  private String domainName;

  /**
   * Get class identifier
   * @return Class identifier
   */
  @Column(name = "CLASSID")
  public String getClassId()
  {
    return this.classId;
  }

  /**
   * Set class identifier
   * @param classId Class identifier
   */
  public void setClassId(String classId)
  {
    this.classId = classId;
    // The string value always mirrors classId, including null.
    setStringValue(classId);
  }

  @Override
  public void setValue(Object objValue)
  {
    // Accepts only a String or null; any other type throws ClassCastException.
    this.setClassId((String) objValue);
  }

  /**
   * Get class name
   * @return Class name
   */
  @Transient
  public String getClassName()
  {
    return this.className;
  }

  /**
   * Set class name
   * @param className Class name
   */
  public void setClassName(String className)
  {
    this.className = className;
  }

	/**
	 * @return the domainId
	 */
  @Transient
	public int getDomainId() {
		return domainId;
	}

	/**
	 * @param domainId the domainId to set
	 */
	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}

	/**
	 * @return the domainName
	 */
  @Transient
	public String getDomainName() {
		return domainName;
	}

	/**
	 * @param domainName the domainName to set
	 */
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	@Override
  public Object clone() throws CloneNotSupportedException
  {
    UcValueClass newValueClass = (UcValueClass) super.clone();
    // Goes through setClassId so the copy's string value is set as well.
    newValueClass.setClassId(this.classId);
    newValueClass.setClassName(this.className);
    newValueClass.setDomainId(this.domainId);
    newValueClass.setDomainName(this.domainName);
    return newValueClass;
  }

  @Override
  public boolean equals(Object obj) 
  {
  	if(!super.equals(obj))
  		return false;
  	UcValueClass valueClass = (UcValueClass) obj;
  	// Equality rests on classId alone; the name and domain fields are ignored.
  	if(classId==null && valueClass.classId==null)
  		return true;
  	if((classId==null && valueClass.classId!=null) || (classId!=null && valueClass.classId==null))
  	  return false;
  	return classId.equals(valueClass.classId);
  }

  @Override
  public String toString()
  {
    return super.toString() + ", class id: " + classId + ", class name: " + className +
    		", domain id: " + domainId + ", domain name: " + domainName;
  }

}
