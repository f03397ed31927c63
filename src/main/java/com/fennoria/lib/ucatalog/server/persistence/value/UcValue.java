package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.utils.ValueConverter;
import com.fennoria.lib.ucatalog.common.utils.xml.JaxbDateTimeFormatAdapter;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Basic entity which is used as container of regular entity attribute
 * which hasn't own object ID, for example, attribute with multiplicity = M
 */
@Entity
@Table(name = "UC_VALUE")
@Inheritance(strategy = InheritanceType.JOINED)
public class UcValue  implements Cloneable, Serializable {

	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(UcValue.class);
	

    /**
     * Key identifier
     */
    private String id;

    /**
     * ID of value type of attribute in domain definition.
     */
    private String valueTypeId;

    /**
     * ID of object which is owner of attribute
     */
    private String objectId;

    /**
     * Index of attribute value in list of attribute values within object
     */
    private int index;
    
	/**
	 * Name of value type
	 */
	private String valueTypeName;

	/**
	 * Type of current
	 */
	private UcValueType valueType;

	/**
	 * Parent value
	 */
	private UcValue parentValue;

    /**
     * String representation of the value
     */
    private String stringValue;

    /**
     * Optional information about attribute value
     */
    private String note;

    /**
     * Sign that the value is out of date
     */
    private boolean outOfDate;

    /**
     * ID of attribute value corresponding to actual state which substituted by current
     */
    private String oldValueId;

    /**
     * Create date
     */
    private Date createDate;

    /**
     * Update date
     */
    private Date updateDate;

    /**
     * Create user ID
     */
    private String createUserId;

    /**
     * Create user full name
     */
    private String createUserName;

    /**
     * Create user designation
     */
    private String createUserDesignation;

    
    private String updateUserId;

    
    private String updateUserName;

    
    private String updateUserDesignation;

    /**
     * Sign of the new value
     */
    private boolean _new;

    /**
     * Simple object change counter
     */
    private int changeCounter;

    /**
	 * Current value tracking its source 
	 */
	private UcValue refValue;

	/**
	 * The getter carries both the JAXB attribute and the JPA key, so XML binding and persistence
	 * share these accessors.
	 */
	@XmlAttribute
    @Id
    @Column(name = "VALUEID")
    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @XmlAttribute
    @Column(name = "VALUETYPEID")
    public String getValueTypeId() {
        return valueTypeId;
    }

    public void setValueTypeId(String valueTypeId) {
        this.valueTypeId = valueTypeId;
    }

    @XmlAttribute
    @Column(name = "OBJECTID")
    public String getOwnerObjectId() {
        return objectId;
    }

    public void setOwnerObjectId(String objectId) {
        this.objectId = objectId;
    }

    @XmlAttribute
    @Column(name = "ARRAYINDEX")
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @return the createDate
     */
    @XmlJavaTypeAdapter(JaxbDateTimeFormatAdapter.class)
    @UcXmlTransientAnnotation
    @Column(name = "CREATEDATE")
    public Date getCreateDate() {
        return createDate;
    }

    /**
     * @param createDate the createDate to set
     */
    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * @return the createUserId
     */
    @UcXmlTransientAnnotation
    @Column(name = "CREATEUSERID")
    public String getCreateUserId() {
        return createUserId;
    }

    /**
     * @param createUserId the createUserId to set
     */
    public void setCreateUserId(String createUserId) {
        this.createUserId = createUserId;
    }

    /**
     * @return the createUserName
     */
    @UcXmlTransientAnnotation
    @Column(name = "CREATEUSERNAME")
    public String getCreateUserName() {
        return createUserName;
    }

    /**
     * @param createUserName the createUserName to set
     */
    public void setCreateUserName(String createUserName) {
        this.createUserName = createUserName;
    }

    /**
     * @return the createUserDesignation
     */
    @UcXmlTransientAnnotation
    @Column(name = "CREATEUSERDESIGNATION")
    public String getCreateUserDesignation() {
        return createUserDesignation;
    }

    /**
     * @param createUserDesignation the createUserDesignation to set
     */
    public void setCreateUserDesignation(String createUserDesignation) {
        this.createUserDesignation = createUserDesignation;
    }

    /**
     * @return the updateDate
     */
    @XmlJavaTypeAdapter(JaxbDateTimeFormatAdapter.class)
    @UcXmlTransientAnnotation
    @Column(name = "UPDATEDATE")
    public Date getUpdateDate() {
        return updateDate;
    }

    /**
     * @param updateDate the updateDate to set
     */
    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    /**
     * @return the updateUserId
     */
    @UcXmlTransientAnnotation
    @Column(name = "UPDATEUSERID")
    public String getUpdateUserId() {
        return updateUserId;
    }

    /**
     * @param updateUserId the updateUserId to set
     */
    public void setUpdateUserId(String updateUserId) {
        this.updateUserId = updateUserId;
    }

    /**
     * @return the updateUserName
     */
    @UcXmlTransientAnnotation
    @Column(name = "UPDATEUSERNAME")
    public String getUpdateUserName() {
        return updateUserName;
    }

    /**
     * @param updateUserName the updateUserName to set
     */
    public void setUpdateUserName(String updateUserName) {
        this.updateUserName = updateUserName;
    }

    /**
     * @return the updateUserDesignation
     */
    @UcXmlTransientAnnotation
    @Column(name = "UPDATEUSERDESIGNATION")
    public String getUpdateUserDesignation() {
        return updateUserDesignation;
    }

    /**
     * @param updateUserDesignation the updateUserDesignation to set
     */
    public void setUpdateUserDesignation(String updateUserDesignation) {
        this.updateUserDesignation = updateUserDesignation;
    }

    /**
     * @return the changeCounter
     */
    @UcXmlTransientAnnotation
    @Column(name = "CHANGECOUNTER")
    public int getChangeCounter() {
        return changeCounter;
    }

    /**
     * @param changeCounter the changeCounter to set
     */
    public void setChangeCounter(int changeCounter) {
        this.changeCounter = changeCounter;
    }

    /**
     * @return the note
     */
    @UcXmlTransientAnnotation
    @Column(name = "NOTE")
    public String getNote() {
        return note;
    }

    /**
     * @param note the note to set
     */
    public void setNote(String note) {
        this.note = note;
    }

    /**
     * @return the outOfDate
     */
    @UcXmlTransientAnnotation
    @Column(name = "OUTOFDATE")
    public boolean isOutOfDate() {
        return outOfDate;
    }

    /**
     * @param outOfDate the outOfDate to set
     */
    public void setOutOfDate(boolean outOfDate) {
        this.outOfDate = outOfDate;
    }

    /**
     * @return the oldValueId
     */
    @UcXmlTransientAnnotation
    @Column(name = "OLDVALUEID")
    public String getOldValueId() {
        return oldValueId;
    }

    /**
     * @param oldValueId the oldValueId to set
     */
    public void setOldValueId(String oldValueId) {
        this.oldValueId = oldValueId;
    }

    @PrePersist
    public void prePersist() {
        createDate = new Date();
        updateDate = new Date();
    }

    @PreUpdate
    public void preUpdate() {
    	// An update also fills in createDate when it is still null, so updated rows always carry
    	// both dates.
    	if (createDate == null) {
    		createDate = new Date();
    	}
        updateDate = new Date();
        changeCounter++;
    }

    /**
     * Get value type
     */
    @XmlTransient
    @Transient
    public UcValueType getValueType() {
        return valueType;
    }

    /**
     * Set value type. Can be passed null. In this case will be set to null in
     * entity
     */
    public void setValueType(UcValueType valueType) {
        // Keeps valueTypeId in step with the type object, and a null type clears the ID.
        // setValueTypeId alone leaves valueType untouched.
        if (valueType != null) {
            valueTypeId = valueType.getId();
        } else {
            valueTypeId = null;
        }
        this.valueType = valueType;
    }

    @XmlTransient
    @Transient
    public String getValueTypeName() {
		return valueTypeName;
	}

	public void setValueTypeName(String valueTypeName) {
		this.valueTypeName = valueTypeName;
	}

	@XmlTransient
	@Transient
	public String getStringValue() {
		return stringValue;
	}

	public void setStringValue(String stringValue) {
		this.stringValue = stringValue;
	}

    /**
     * Get string representation of value
     */
	@XmlTransient
	@Transient
    public String getPresentationValue() {
    	return stringValue;
    }

	@XmlTransient
	@Transient
	public UcValue getParentValue() {
		return parentValue;
	}

	public void setParentValue(UcValue parentValue) {
		this.parentValue = parentValue;
	}

	/**
	 * Base defaults: never empty, always changed, no object value. setValue, copy and the reset
	 * methods do nothing at this level.
	 */
	@XmlTransient
	@Transient
	public boolean isEmpty() {
		return false;
	}

    /**
     * Fix current value as reset point
     */
	public void fixResetValuePoint() {
	}

    /**
     * Reset value to the fixed reset point
     */
	public void resetValue() {
	}

    /**
     * Check the value is changed
     */
    @XmlTransient
    @Transient
    public boolean isChanged() {
        // Always true here, so a base value is always treated as changed.
        return true;
    }

	@XmlTransient
	@Transient
	public boolean isNew() {
		// A value with a null or empty id is always new; setNew(false) only matters once an id is
		// set.
		return id == null || "".equals(id) || _new;
	}

	public void setNew(boolean isNew) {
		this._new = isNew;
	}

	/**
	 * Get value as object
	 */
	@XmlTransient
	@Transient
	public Object getObjValue() {
		return null;
	}

	public void setValue(Object objValue) {
	}

    /**
     * Get current value tracking its source
     */
    @XmlTransient
    @Transient
    public UcValue getRefValue() {
        return refValue;
    }

    /**
     * Set current value tracking its source and update reference of value type
     */
    public void setRefValue(UcValue refValue) {
        // Precondition: valueType must already be set, since its ref type is updated too. Passing
        // null clears both this ref and the type's ref.
        this.refValue = refValue;
        getValueType().setRefValueType(refValue != null ? refValue.getValueType() : null);
    }

	/**
	 * Copy data of passed value into current
	 */
	public void copy(UcValue value) {
	}
	
	/**
	 * Copies the type, type name, string value, owner, note and index. The id, audit fields,
	 * outOfDate, oldValueId, refValue, parentValue and the new flag are not copied, so the copy
	 * has a null id and isNew() is true. setValueTypeId runs after setValueType, so the source's
	 * type ID is kept even when its valueType is null.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValue newValue = null;
    	try {
			newValue = getClass().newInstance();
			newValue.setValueType(getValueType());
			newValue.setValueTypeId(getValueTypeId());
			newValue.setValueTypeName(valueTypeName);
			newValue.setStringValue(getStringValue());
			newValue.setOwnerObjectId(objectId);
			newValue.setNote(note);
			newValue.setIndex(index);
		} 
    	catch (Exception exc) {
			logger.error("Error while clone operation", exc);
			throw new CloneNotSupportedException(exc.getMessage());
		}
		return newValue;
	}    

	@Override
	public boolean equals(Object obj) {
		// The runtime classes must match exactly, so a subclass instance never equals a base
		// instance. Only note and owner ID are compared, null-safely, so two nulls count as equal.
		if (obj == null) {
			return false;
		}
		else if (!getClass().equals(obj.getClass())) {
			return false;
		}
		UcValue anotherValue = (UcValue) obj;
		if (StringUtils.equals(note, anotherValue.note) && 
				StringUtils.equals(getOwnerObjectId(), anotherValue.getOwnerObjectId())) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Convert current value to JSON string
	 */
	protected String toJsonValue(boolean useVTypeExternalRef, int indent, ValueConverter<UcValue> valueConverter) {
		// A non-null converter result replaces the default JSON text and is used as its toString()
		// as is. A null result keeps the default.
		String value = toJsonValue(useVTypeExternalRef, indent);
		if (valueConverter != null) {
			Object convertedValue = valueConverter.convert(this);
			if (convertedValue != null) {
				value = convertedValue.toString();
			}
		}
		return value;
	}

	/**
	 * Convert current value to JSON string
	 */
	protected String toJsonValue(boolean useVTypeExternalRef, int indent) {
		// The default is the two-character empty JSON string, which is not empty text, so toJson
		// still emits the entry.
		return "\"\"";
	}

	/**
	 * Convert value to JSON
	 */
	public String toJson(boolean withoutTitle, boolean useVTypeExternalRef, int indent, ValueConverter<UcValue> valueConverter) {
		String jsonValue = toJsonValue(useVTypeExternalRef, indent, valueConverter);
		// An empty JSON value means the entry is skipped and null is returned.
		if (jsonValue.isEmpty()) {
			return null;
		}
		StringBuilder json = new StringBuilder();
		// Two spaces per indent level; for example, indent 3 gives 6 spaces.
		String prefix = StringUtils.leftPad("", indent * 2, " ");
		if (!withoutTitle) {
			// Needs a non-null valueType when a title is wanted. A blank external ref or name
			// makes the whole entry null, so it is dropped.
			String title = useVTypeExternalRef ? getValueType().getExternalRef() : getValueType().getName();
			if (StringUtils.isBlank(title)) {
				return null;
			}
			json.append(prefix + "\"" + title + "\": "); 
		}
		// With a title, the indent goes before the title; without one, it goes before the value.
		// The value is always trimmed. Example: indent 1, title size, value "5" gives two spaces,
		// then "size": "5".
		json.append((withoutTitle ? prefix : "") + jsonValue.trim());
		return json.toString();
	}

    @Override
    public String toString() {
    	// valueType is appended through its own toString and prints null when unset.
    	return "id: " + id + ", valuetype id: " + valueTypeId + ", index: " + index + ", type: "  + valueType;
    }

}
