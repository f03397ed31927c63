/*
 * Stores an array value type's own columns in UC_VALUETYPEARRAY, joined to the base table on the
 * shared primary key. It adds a maximum capacity and the id of the item value type, both
 * persisted, plus the item value type object, which is held only in memory. clone() extends the
 * base clone with these fields.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "UC_VALUETYPEARRAY")
@PrimaryKeyJoinColumn(name="VALUETYPEARRAYID", referencedColumnName="VALUETYPEID")
public class UcValueTypeArray extends UcValueType {

  private static final long serialVersionUID = 1L;

  private int maxCapacity;
  private String itemValueTypeId;
  /**
   * Transient; this class never keeps it in step with itemValueTypeId.
   */
  private UcValueType itemValueType;

  @Column(name = "MAXCAPACITY")
  public int getMaxCapacity() {
    return maxCapacity;
  }
  public void setMaxCapacity(int maxCapacity) {
    this.maxCapacity = maxCapacity;
  }

  @Column(name = "ITEMVALUETYPEID")
  public String getItemValueTypeId() {
    return itemValueTypeId;
  }

  public void setItemValueTypeId(String itemValueTypeId) {
    this.itemValueTypeId = itemValueTypeId;
  }

  @Transient
  public UcValueType getItemValueType() {
    return itemValueType;
  }
  public void setItemValueType(UcValueType itemType) {
    this.itemValueType = itemType;
  }

  /**
   * This method clones the ValueType object. The ObjectId will not be copied.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // super.clone() builds an instance of the runtime class, so the cast holds. The item type is
    // cloned through its own clone() and so gets its subclass fields, but not its id. A null item
    // stays null.
    UcValueTypeArray newValueType = (UcValueTypeArray)super.clone();

    newValueType.setMaxCapacity(maxCapacity);
    newValueType.setItemValueTypeId(itemValueTypeId);
    if (null != itemValueType) {
      newValueType.setItemValueType((UcValueType)itemValueType.clone());
    }
    return newValueType;
  }

  @Override
  public String toString() {
    return super.toString() + "\nmaxCapacity: " + maxCapacity;
  }
}
