package com.fennoria.soz.server.persistence.value;

import com.fennoria.soz.server.persistence.BaseObject;
import com.fennoria.soz.server.persistence.type.ValueType;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * <code>Value</code> is the base entity of all values.
 * The value object, as defined in the meta data model, can take
 * on diverse data-types. The actual data is stored in an extension
 * that implements the appropriate data type.
 * <p/>
 * The data stored in the database by <code>Value</code> itself
 * is the same for all sub-types.
 */
@Entity
@Table(name = "VALUE")
@Inheritance(strategy = InheritanceType.JOINED)
@PrimaryKeyJoinColumn(name = "VALUEID", referencedColumnName = "BASEOBJECTID")
public class Value extends BaseObject {
	
	// A numeric type id
	private int valueTypeId;
	
	// A value type for a particular value
	private ValueType valueType;
	
	// String value, not persisted
	private String stringValue;
	
	/**
	 * This id is the persisted link to the type. The ValueType object is transient and is not
	 * restored by loading.
	 */
	@Column(name = "VALUETYPEID")
	public int getValueTypeId() {
		return valueTypeId;
	}
	
	public void setValueTypeId (int valueTypeId) {
		this.valueTypeId = valueTypeId;
	}
	
	/**
	 * @return the valueType
	 */
	@Transient
	public ValueType getValueType() {
		return valueType;
	}

	/**
	 * @param valueType the valueType to set; also updates the valueTypeId
	 */
	public void setValueType(ValueType valueType) {
		
		// Keeps valueTypeId in step with the object, and passing null resets the id to 0.
		// setValueTypeId alone does not touch valueType.
		if( valueType != null ) {
			this.valueTypeId = valueType.getId();
		} else {
			this.valueTypeId = 0;
		}
		
		this.valueType = valueType;
	}

	@Transient
	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}
	
	@Override
	public Object clone() {

		Value newValue = (Value)super.clone();
		
		// The id is set after the type, so a Value with id 7 but no ValueType object keeps id 7.
		// The ValueType instance is shared with the original, not copied.
		newValue.setValueType( this.getValueType() );
		newValue.setValueTypeId( this.getValueTypeId() );
		newValue.setStringValue( this.getStringValue() );
		
		return newValue;
	}
}
