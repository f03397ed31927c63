/*
 * Persists a catalog class definition as a row of the UC_CLASS table through JPA, with columns for
 * id, domain, name, flags, relational class and table, and the value type id. The UcValueType
 * object, display name and domain name are transient, so callers fill them in after loading. Only
 * valueTypeId links the row to its value type. clone builds a new instance field by field without
 * the id and shares the same value type object. copy builds on clone, adding the id and a separate
 * value type.
 */
package com.fennoria.lib.ucatalog.server.persistence;

import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.log4j.Logger;

@Entity
@Table( name = "UC_CLASS" )
public class UcClass
	implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(UcClass.class); 

	private String id;
	private int domainId;
	private String domainName;
	private String name;
	private String displayName;
	private boolean searchable;
	private boolean system;
	private boolean isStatic;
	private boolean isRelational;
	private boolean keepHistory;
	
	private String relationalClass;
	private String relationalTable;
	
	/**
	 * The persisted link to the value type; setValueType keeps it in step whenever a non-null type
	 * is passed.
	 */
	private String valueTypeId;
	
	private UcValueType valueType;
	
	/**
	 * Mapping annotations sit on getters, so JPA uses property access: the provider reads and
	 * writes each column through these accessors rather than the fields.
	 */
	@Id
	@Column( name = "CLASSID" )
	public String getId() {
		return this.id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	@Column( name = "DOMAINID" )
	public int getDomainId() {
		return this.domainId;
	}
	public void setDomainId(int domainId) {
		this.domainId = domainId;
	}
	
	@Column( name = "NAME" )
	public String getName() {
	    return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	@Column( name = "SEARCHABLE" )
	public boolean getSearchable() {
		return this.searchable;
	}
	public void setSearchable(boolean searchable) {
		this.searchable = searchable;
	}
	
	@Column( name = "SYSTEM" )
	public boolean getSystem() {
		return this.system;
	}
	public void setSystem(boolean system) {
		this.system = system;
	}
	
	@Column( name = "ISSTATIC" )
	public boolean getIsStatic() {
		return this.isStatic;
	}
	public void setIsStatic(boolean isStatic) {
		this.isStatic = isStatic;
	}
	
	@Column( name = "ISRELATIONAL" )
   public boolean getIsRelational() {
      return this.isRelational;
   }
   public void setIsRelational(boolean isRelational) {
      this.isRelational = isRelational;
   }
	
   @Column( name = "KEEPHISTORY" )
   public boolean getKeepHistory() {
      return keepHistory;
   }
   public void setKeepHistory(boolean keepHistory) {
      this.keepHistory = keepHistory;
   }
   
   @Column( name = "RELATIONALCLASS" )
   public String getRelationalClass() {
      return relationalClass;
   }
   public void setRelationalClass(String relationalClass) {
      this.relationalClass = relationalClass;
   }
   
   @Column( name = "RELATIONALTABLE" )
   public String getRelationalTable() {
      return relationalTable;
   }
   public void setRelationalTable(String relationalTable) {
      this.relationalTable = relationalTable;
   }
   
   @Column( name = "VALUETYPEID" )
	public String getValueTypeId() {
		return this.valueTypeId;
	}
	public void setValueTypeId(String valueTypeId) {
		this.valueTypeId = valueTypeId;
	}
	
	@Transient
	public UcValueType getValueType() {
		return this.valueType;
	}
	public void setValueType( UcValueType valueType ) {
		this.valueType = valueType;
		// A null argument clears the object but leaves the previous valueTypeId in place.
		if(valueType != null) setValueTypeId(valueType.getId());
	}
	
	/**
	 * @return the displayName
	 */
	@Transient
	public String getDisplayName() {
		return displayName;
	}
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}
	
	@Transient
	public String getDomainName() {
		return domainName;
	}
	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}
   
	/**
	 * Unlike clone(), this also copies the id and gives the copy its own UcValueType when one is set. Any failure
	 * is rethrown as an unchecked RuntimeException.
	 */
	public UcClass copy() {
		try {
			UcClass ucClass = (UcClass)clone();
			ucClass.setId(getId());
			// Replaces the value type shared by clone; setValueType also resets valueTypeId to the
			// copy's id.
			if (getValueType() != null) ucClass.setValueType(getValueType().copy());
			return ucClass;
		} catch (CloneNotSupportedException cnsexc) {
			throw new RuntimeException();
		}
	}
	
	public Object clone() throws CloneNotSupportedException {
      
	    // Built with the no-argument constructor and setters rather than Object.clone, so id stays
	    // null on the result.
	    UcClass newClass = new UcClass();
      
	    try {
	        newClass.setDomainId(this.domainId);
	        newClass.setDomainName(this.domainName);
	        newClass.setDisplayName(this.displayName);
	        newClass.setName(this.name);
	        newClass.setSearchable(this.searchable);
	        newClass.setSystem(this.system);
	        newClass.setIsStatic(this.isStatic);
	        newClass.setIsRelational(this.isRelational);
	        newClass.setKeepHistory(this.keepHistory);
	        newClass.setRelationalClass(this.relationalClass);
	        newClass.setRelationalTable(this.relationalTable);
	        newClass.setValueTypeId(this.valueTypeId);
	        // Runs after setValueTypeId, so when valueType is set its own id replaces the copied
	        // valueTypeId; if the two disagree, the value type's id wins.
	        newClass.setValueType(this.valueType);
	        
	        return newClass;
	    } catch (Exception exc) {
	        logger.error("Error while clone operation", exc);
	        throw new CloneNotSupportedException(exc.getMessage());
	    }
	    
   	}
	
	@Override
	public String toString() {
	
	    // Spans two lines: identity and domain on the first, the value type's own string on the
	    // second.
	    return "id: " + this.id + ", name: " + this.name 
	    		+ ", domain id: " + this.domainId + ", domain name: " + this.domainName 
	    		+ ", system: " + this.system + "\n"
	    		+ "value type: " + this.valueType;	    
	}
	
}
