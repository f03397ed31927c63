/*
 * Maps a named value type that belongs to a meta type onto the VALUETYPE table, whose VALUETYPEID
 * key joins the BASETYPEOBJECTID key of the base table. The mapping annotations sit on the
 * getters, so persistence reads and writes through the accessors, and the index property stays in
 * memory only. Two instances are equal when their meta types share an id and their names match,
 * with null and empty names counted as the same.
 */
package com.fennoria.soz.server.persistence.type;

import com.fennoria.soz.server.persistence.BaseTypeObject;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * <code>ValueType</code> belongs to a <code>MetaType</code>;
 * an entity type defined for a specific type of data.
 */
@Entity
@Table(name = "VALUETYPE")
@PrimaryKeyJoinColumn(name = "VALUETYPEID", referencedColumnName = "BASETYPEOBJECTID")
public class ValueType extends BaseTypeObject {
	
	private MetaType metaType;
	private String name;
	private String description;
	private boolean isGlobal;
	private int topValueTypeId;
	
	// This field is for the convenience of the output, it is not persisted
	private int index;
	
	/**
	 * Loaded together with the value type, and refreshing this entity also refreshes its meta
	 * type.
	 */
	@ManyToOne(fetch = FetchType.EAGER, cascade = CascadeType.REFRESH)
	@JoinColumn(name = "METATYPEID")
	public MetaType getMetaType() {
		return metaType;
	}
	
	public void setMetaType(MetaType metaType) {
		this.metaType = metaType;
	}
	
	@Column(name = "NAME")
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	@Column(name = "DESCRIPTION")
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	@Column(name = "ISGLOBAL")
	public boolean getIsGlobal() {
		return isGlobal;
	}

	public void setIsGlobal(boolean isGlobal) {
		this.isGlobal = isGlobal;
	}
	
	@Transient
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	/**
	 * Held as a plain int column rather than a relation, so no entity is loaded for it.
	 */
	@Column(name = "TOPVALUETYPEID")
	public int getTopValueTypeId() {
		return topValueTypeId;
	}
	
	public void setTopValueTypeId(int topValueTypeId) {
		this.topValueTypeId = topValueTypeId;
	}

	// Null and empty names are treated as equal
	@Override
	public boolean equals(Object object) {
		if (object instanceof ValueType) {
			ValueType valueType = (ValueType) object;
			// Meta types are compared by id, not by reference. Names match when both are null or
			// empty, or when String.equals holds, so null and "" are equal but "A" and "a" are
			// not.
			if (metaType.getId() == valueType.metaType.getId() 
					&& ((name == null || "".equals(name)) && (valueType.name == null || "".equals(valueType.name)) 
							|| name != null && name.equals(valueType.name))) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}	
}
