/*
 * Persists one link row that binds a child value type to a position, with its own id, the child's
 * id and an index. The child object is transient, so only its id reaches the database.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "UC_VTYPECOMPOSITIONVTYPE")
public class UcValueTypeCompositionValueType implements Serializable {

  private static final long serialVersionUID = 1L;

  /**
   * Package-private fields, so classes in this package can reach them without the accessors.
   */
  String id;
  String valueTypeId;
  UcValueType valueType;
  int index;


  @Id
  @Column(name = "VTYPECOMPOSITIONVTYPEID")
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	@Column(name = "VALUETYPEID")
	public String getValueTypeId() {
		return valueTypeId;
	}
	public void setValueTypeId(String valueTypeId) {
		this.valueTypeId = valueTypeId;
	}
	@Column(name = "VALUETYPEINDEX")
	public int getIndex() {
		return index;
	}
	public void setIndex(int index) {
		this.index = index;
	}
	@Transient
	public UcValueType getValueType() {
		return valueType;
	}
	public void setValueType(UcValueType valueType) {
		this.valueType = valueType;
	}
	
	@Override
	public String toString() {
		// Shows only the child id and index, not the link id or the child object.
		return "valueTypeId: " + valueTypeId +", index: " + index;
	}  
}
