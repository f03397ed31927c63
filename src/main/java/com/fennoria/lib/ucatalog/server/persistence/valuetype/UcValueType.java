/*
 * Maps the shared base of all value types onto table UC_VALUETYPE, with JOINED inheritance so that
 * each subclass keeps its extra columns in its own table, linked by primary key. Because @Id sits
 * on a getter, JPA uses property access: the getters carry the column mappings, and loading an
 * entity goes through the setters. Some state exists only in memory: domain name, index, the
 * virtual flag, the referenced type and the UI and DB extensions. The copy methods and clone()
 * share one path: a new instance is built through its no-arg constructor, and copyValues fills its
 * base fields. Subclasses override clone() by calling super.clone() and then adding their own
 * fields.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.log4j.Logger;

@Entity
@Table(name = "UC_VALUETYPE")
@Inheritance(strategy=InheritanceType.JOINED)
public class UcValueType implements Comparable<UcValueType>, Serializable, Cloneable {

  private static final long serialVersionUID = 1L;

  /**
   * Used only by the two clone methods to log a failed instantiation or copy.
   */
  private static Logger logger = Logger.getLogger(UcValueType.class);

  /**
   * Primary key (VALUETYPEID); clone() and clone(Class) leave it null, and only the copy methods
   * carry it over.
   */
  private String id;

  private UcMetaType metaType;

  private String name;

  private String description;

  private String externalRef;

  private int domainId;

  private String domainName;

  /**
   * Transient position; it is the only key compareTo uses and is never written to the database.
   */
  private int index;

  private boolean mandatory;
  private boolean readOnly;
  private boolean simpleValue;

  private int hierarchyLevel;
  private boolean isStatic;
  private boolean isVirtual;

  private int captionSign;
  private Date updateDate;

  private String relationalColumn;

  private String defaultValue;

  /**
   * Both ids are persisted columns that copyValues copies as plain strings; nothing in this class
   * reads them.
   */
  private String newValueTypeId;
  private String originalValueTypeId;
  
  // GenericUI extension
  protected UcValueTypeUIExtension uiExtension;

  // DB extension
  protected UcValueTypeDBExtension dbExtension;

  /**
   * Transient reference that copyValues does not copy, so clones and copies start with null here.
   */
  private UcValueType refValueType;

  @Id
  @Column(name = "VALUETYPEID")
  public String getId() {
    return id;
  }
  public void setId(String id) {
    this.id = id;
  }

  @ManyToOne(fetch=FetchType.EAGER)
  @JoinColumn(name="METATYPEID")
  public UcMetaType getMetaType() {
    return metaType;
  }
  public void setMetaType(UcMetaType metaType) {
    this.metaType = metaType;
  }

  @Column(name = "NEWVALUETYPEID")
  public String getNewValueTypeId() {
    return newValueTypeId;
  }

  public void setNewValueTypeId(String newValueTypeId) {
    this.newValueTypeId = newValueTypeId;
  }

  @Column(name = "ORIGINALVALUETYPEID")
  public String getOriginalValueTypeId() {
    return originalValueTypeId;
  }

  public void setOriginalValueTypeId(String originalValueTypeId) {
    this.originalValueTypeId = originalValueTypeId;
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

  @Column(name = "EXTERNALREF")
  public String getExternalRef() {
    return externalRef;
  }
  public void setExternalRef(String externalRef) {
    this.externalRef = externalRef;
  }

  @Column(name = "ISMANDATORY")
  public boolean getMandatory() {
    return mandatory;
  }
  public void setMandatory(boolean mandatory) {
    this.mandatory = mandatory;
  }

  @Column(name = "ISREADONLY")
  public boolean getReadOnly() {
    return readOnly;
  }
  /**
   * The setter also writes the flag into the UI extension and creates that extension if it is
   * absent. With property access, loading a row calls this setter, so the extension follows the
   * ISREADONLY column. copyValues writes fields directly and skips this sync, so it copies the UI
   * flag on its own.
   */
  public void setReadOnly(boolean readOnly) {
    this.readOnly = readOnly;
    // we must sync the valueType readOnly property with UIExtension readOnly property.
    getUIExtension().setReadOnly(readOnly); 
  }

  @Column(name = "ISSIMPLEVALUE")
  public boolean isSimpleValue() {
    return simpleValue;
  }

  public void setSimpleValue(boolean simpleValue) {
    this.simpleValue = simpleValue;
  }

  @Column(name = "HIERARCHYLEVEL")
  public int getHierarchyLevel() {
    return hierarchyLevel;
  }
  public void setHierarchyLevel(int hierarchyLevel) {
    this.hierarchyLevel = hierarchyLevel;
  }

  @Column(name = "ISSTATIC")
  public boolean getIsStatic() {
    return isStatic;
  }

  public void setIsStatic(boolean isStatic) {
    this.isStatic = isStatic;
  }

  /**
   * A virtual value type is no real ValueType and is not persisted.
   * @return <code>true</code> if the virtual field is <code>true</code>
   */
  @Transient
  public boolean isVirtual() {
    return isVirtual;
  }

  public void setVirtual(boolean isVirtual) {
    this.isVirtual = isVirtual;
  }

  @Column(name="DOMAINID")
  public int getDomainId() {
    return domainId;
  }
  public void setDomainId(int domainId) {
    this.domainId = domainId;
  }

  @Column(name = "CAPTIONSIGN")
  public int getCaptionSign() {
    return captionSign;
  }
  public void setCaptionSign(int captionSign) {
    this.captionSign = captionSign;
  }

  @Column(name = "UPDATEDATE")
  public Date getUpdateDate() {
    return updateDate;
  }

  public void setUpdateDate(Date updateDate) {
    this.updateDate = updateDate;
  }

  @Column(name = "RELATIONALCOLUMN")
  public String getRelationalColumn() {
    return relationalColumn;
  }

  public void setRelationalColumn(String relationalColumn) {
    this.relationalColumn = relationalColumn;
  }

  @Column(name = "DEFAULTVALUE")
  public String getDefaultValue() {
    return defaultValue;
  }
  public void setDefaultValue(String defaultValue) {
    this.defaultValue = defaultValue;
  }

  /**
   * JPA calls this before insert and preUpdate before update, so both overwrite any date passed to
   * setUpdateDate at save time. copyValues does not copy updateDate, so a clone has none until it
   * is saved.
   */
  @PrePersist
  public void prePersist() {
    this.updateDate = new Date();
  }

  @PreUpdate
  public void preUpdate() {
    this.updateDate = new Date();
  }

  @Transient
  public String getDomainName() {
    return domainName;
  }
  public void setDomainName(String domainName) {
    this.domainName = domainName;
  }

  @Transient
  public int getIndex() {
    return index;
  }
  public void setIndex(int index) {
    this.index = index;
  }

  /**
   * Created on first access, so this never returns null. Passing null to setUIExtension only makes
   * the next call build a new extension with default values.
   */
  @Transient
  public UcValueTypeUIExtension getUIExtension() {
    if(null == uiExtension) {
      uiExtension = new UcValueTypeUIExtension();
    }
    return uiExtension;
  }

  /**
   * Lazily created like the UI extension; there is no setter, and copyValues does not copy its
   * select, where or join strings.
   */
  @Transient
  public UcValueTypeDBExtension getDBExtension() {
    if(null == dbExtension) {
      dbExtension = new UcValueTypeDBExtension();
    }
    return dbExtension;
  }

  public void setUIExtension(UcValueTypeUIExtension uiExtension) {
    this.uiExtension = uiExtension;
  }

  @Transient
  public UcValueType getRefValueType() {
    return refValueType;
  }
  public void setRefValueType(final UcValueType refValueType) {
    this.refValueType = refValueType;
  }

  /**
   * Orders by index, lowest first, using comparisons rather than subtraction so extreme ints
   * cannot overflow. For example, this.index 2 and o.index 5 give -1. Two types with equal index
   * compare as 0 whatever their other fields, and a null argument throws NullPointerException.
   */
  @Override
  public int compareTo(final UcValueType o) {
    return o.index > index ? -1 : o.index < index ? 1 : 0;
  }

  /**
   * This method copies the ValueType object.
   * It can be used, if the class of the ValueType is not known, but it has to be copied.
   * @return a copy of this ValueType object
   */
  public UcValueType copy() {
    // clone() is virtual, so a subclass override such as the array or composition one runs here,
    // and the id is then restored. The cause is already logged inside clone() before it reaches
    // the catch below.
    try {
      UcValueType valueType = (UcValueType)clone();
      valueType.setId(this.getId());
      return valueType;
    }
    catch(CloneNotSupportedException cnsexc) {
      throw new RuntimeException();
    }
  }

  /**
   * This method copies the ValueType object.
   * It can be used, if the class of the ValueType is known, but it has to be copied.
   * @param valueTypeClass the actual class of the given ValueType object
   * @return a copy of this ValueType object
   */
  public <T extends UcValueType> T copy(Class<T> valueTypeClass) {
    // clone(Class) runs only copyValues, so unlike copy() it does not call a subclass's clone()
    // override. Fields that only a subclass declares are therefore not carried over by this path.
    UcValueType valueType = clone(valueTypeClass);
    valueType.setId(this.getId());
    return (T)valueType;
  }

  /**
   * This method clones the ValueType object. The ObjectId will not be cloned.
   * @param valueTypeClass the actual class of the given ValueType object
   * @return a clone of this ValueType object
   */
  public <T extends UcValueType> T clone(Class<T> valueTypeClass) {
    // Instantiates the given class through its no-arg constructor and copies the base fields into
    // it. Any exception is logged, and the method then returns null or a partly filled object
    // instead of throwing. The cast to T is unchecked.
    UcValueType newValueType = null;
    try {
      newValueType = valueTypeClass.newInstance();
      copyValues(newValueType);
    }
    catch(Exception exc) {
      logger.error("Error while clone operation",exc);
    }
    return (T)newValueType;
  }

  /**
   * This method clones the ValueType object. The ObjectId will not be copied.
   */
  @Override
  public Object clone() throws CloneNotSupportedException {
    // Builds the new object from the runtime class rather than calling Object.clone, so a subclass
    // gets an instance of its own type, which its override then casts. The subclass needs an
    // accessible no-arg constructor. A failure is logged and rethrown as
    // CloneNotSupportedException carrying only the message.
    UcValueType newValueType = null;

    try {
      newValueType = (UcValueType)this.getClass().newInstance();
      copyValues(newValueType);

      return newValueType;
    }
    catch (Exception exc) {
      logger.error("Error while clone operation", exc);
      throw new CloneNotSupportedException(exc.getMessage());
    }
  }

  private void copyValues(UcValueType newValueType) {
    // Shallow copy: metaType is shared by reference, and id, updateDate, refValueType and the DB
    // extension are left untouched on the target.
    newValueType.metaType = this.metaType;
    newValueType.name = this.name;
    newValueType.description = this.description;
    newValueType.externalRef = this.externalRef;
    newValueType.domainId = this.domainId;
    newValueType.domainName = this.domainName;
    newValueType.index = this.index;
    newValueType.mandatory = this.mandatory;
    newValueType.readOnly = this.readOnly;
    newValueType.simpleValue = this.simpleValue;
    newValueType.hierarchyLevel = this.hierarchyLevel;
    newValueType.isStatic = this.isStatic;
    newValueType.isVirtual = this.isVirtual;
    newValueType.captionSign = this.captionSign;
    newValueType.relationalColumn = this.relationalColumn;
    newValueType.defaultValue = this.defaultValue;
    newValueType.newValueTypeId = this.newValueTypeId;
    newValueType.originalValueTypeId = this.originalValueTypeId;

    //UIExtension clone
    newValueType.getUIExtension().setReadOnly(getUIExtension().isReadOnly());
    // The target gets its own lazily created UI extension, and only the properties listed here are
    // copied into it; any others keep the defaults of a new extension.
    newValueType.getUIExtension().setCaption(getUIExtension().getCaption());
    newValueType.getUIExtension().setCaptionHint(getUIExtension().getCaptionHint());
    newValueType.getUIExtension().setUnderCaptionHint(getUIExtension().getUnderCaptionHint());
    newValueType.getUIExtension().setEmptyDesignation(getUIExtension().getEmptyDesignation());
    newValueType.getUIExtension().setRefreshFormAfterChange(getUIExtension().isRefreshFormAfterChange());
    newValueType.getUIExtension().setReloadFormAfterChange(getUIExtension().isReloadFormAfterChange());
    newValueType.getUIExtension().setSecured(getUIExtension().isSecured());
  }

  @Override
  public String toString() {
    // metaType is shown through its own toString().
    return "id: " + id + ", name: " + name + ", meta type: " + metaType + ", domain id: " + domainId + ", domain name: " + domainName;
  }

  /**
   * Returning this keeps the deserialized instance exactly as it was read.
   */
  @SuppressWarnings("unused")
  private Object readResolve() throws ObjectStreamException {
    return this;
  }
}
