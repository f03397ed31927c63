package com.fennoria.lib.ucatalog.server.persistence;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.annotations.UcDataContainerTypeAnnotation;
import com.fennoria.lib.ucatalog.common.annotations.UcXmlTransientAnnotation;
import com.fennoria.lib.ucatalog.common.data.IObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.crypto.CryptoModule;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDouble;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeDateTime;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.log4j.Logger;

@Entity
@Table(name="UC_OBJECT")
@Inheritance(strategy=InheritanceType.JOINED)
public class UcObject implements Serializable, Cloneable, IObject {

    private static final long serialVersionUID = 1L;
    
    /**
     * Used as both the id and the name of the creation date value type.
     */
    public static final String VALUETYPE_NAME_OBJECT_CREATEDATE="Type_Object_CreateDate";
    
    public static final String VALUETYPE_CAPTION_OBJECT_CREATEDATE="Дата создания";

    private static Logger logger = Logger.getLogger(UcObject.class);
    
    // The object id (internal object id)
	private String id;
	// The object UUID
	private String uuid;
	// The class id (foreign key)
	private String classId;
	// Object key
	private String objectKey;
	// The value id
	private String valueId;
	// The class name
	private String className;
	// The domain id
	private int domainId;
	// The domain name
	private String domainName;
	// The creation date
	private Date createDateValue;
	// The update date
	private Date updateDate;
	// The create user id
	private String createUserId;
	// The create user name
	private String createUserName;
	// The create user designation
	private String createUserDesignation;
	// The update user id
	private String updateUserId;
	// The update user name
	private String updateUserName;
	// The update user designation
	private String updateUserDesignation;
	// The change counter
	private int changeCounter;	
	// Not migrated belong to relational class
	private boolean notMigrated2Relational;
	// Out of date
	private boolean outOfDate;


	// The object creation date as value
	private UcValueDateTime createDate;
	
	// The object type for sorting
	private Object sortObjectType;
	// Flag asc or desc ordering
	private boolean sortAsc;
	// The string for sorting
	private String sortString;

	// Cached class
	private UcClass ucClass;
	
	// Root value (must be composition prototype)
	private UcValue value;
	
	// The value ids
	private Set<String> ids;
	
	// Values of relationally accessed fields
	private Map<String,Object> relationalColumnValues = null;

	// The data container type
	private String dataContainerType; 
	
	// Source object if object was loaded from another object with loadFromObject
	private Object sourceObject;
	
	// json
	private String json;
	
	// etag
	private String eTag;
	
	// unmodifiedSince
	private String unmodifiedSince;
	
	// externalId
	private String externalId;

	// requestId
	private String requestId;
	
	// version
	private long version;
	
	/**
	 * Constructor.
	 */
	public UcObject() {
		super();
	}
	
	/**
	 * @return the id
	 */
	@Override
	@Id
	@Column(name="OBJECTID")
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}
	
	/**
	 * @return the objectKey
	 */
	@Column(name="OBJECTKEY")
	public String getObjectKey() {
		if (objectKey==null && getId()!=null){
			CryptoModule cryptoModule = CryptoModule.getInstance();
			try {
				objectKey = 
						new String(cryptoModule.toHex(cryptoModule.getDigest(DateTimeUtils.yearWeekFormat().format(new Date()).getBytes()))) + "/" +
						new String(cryptoModule.toHex(cryptoModule.getDigest(getId().getBytes())));
			} catch (Exception exc){}
		}
		return objectKey;
	}

	/**
	 * @param objectKey the objectKey to set
	 */
	public void setObjectKey(String objectKey) {
		this.objectKey=objectKey;
	}
	
	
	/**
	 * @return the classId
	 */
	@Column(name="CLASSID")
	public String getClassId() {
		return classId;
	}

	/**
	 * @param classId the classId to set
	 */
	public void setClassId(String classId) {
		this.classId = classId;
	}

	
	/**
	 * @return the uuid
	 */
	@Column(name="UUID")
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * @return the createDateValue
	 */
	@UcXmlTransientAnnotation
	@Column(name="CREATEDATE")
	public Date getCreateDateValue() {
		return createDateValue;
	}

	/**
	 * @param createDateValue the createDateValue to set
	 */
	public void setCreateDateValue(Date createDateValue) {
		this.createDateValue = createDateValue;
	}

	
	/**
	 * @return the createDate
	 */
	@Transient
	public UcValueDateTime getCreateDate() {
		if (createDate==null){
			UcValueType createDateValueType = new UcValueTypeDateTime();
			UcMetaType metaType = new UcMetaType();
			// This meta type id is also one of the ids refreshRelationalColumnValues keeps as the
			// object's own value.
			metaType.setId(Constants.METATYPE_DATETIME);
			createDateValueType.setMetaType(metaType);
			createDateValueType.setId(VALUETYPE_NAME_OBJECT_CREATEDATE);
			createDateValueType.setName(VALUETYPE_NAME_OBJECT_CREATEDATE);
			createDateValueType.getUIExtension().setCaption(VALUETYPE_CAPTION_OBJECT_CREATEDATE);
			createDateValueType.getUIExtension().setReadOnly(true);
			createDate = (UcValueDateTime) BusinessDataHandler.createEmptyValue(createDateValueType);
			createDate.setValue(getCreateDateValue());
			// The reset point is fixed after the stored date is set, so it holds that date and not
			// the empty value.
			createDate.fixResetValuePoint();
			// Attach create date value to the object value
			UcValueComposition objectValue = (UcValueComposition) getValue();
			objectValue.getValues().add(createDate);
		}
		return createDate;
	}

	
	/**
	 * @return the createUserId
	 */
	@UcXmlTransientAnnotation
	@Column(name="CREATEUSERID")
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
	 * @return createUserName the createUserName to get
	 */
	@UcXmlTransientAnnotation
	@Column(name="CREATEUSERNAME")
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
	@Column(name="CREATEUSERDESIGNATION")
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
	@UcXmlTransientAnnotation
	@Column(name="UPDATEDATE")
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
	@Column(name="UPDATEUSERID")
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
	@Column(name="UPDATEUSERNAME")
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
	@Column(name="UPDATEUSERDESIGNATION")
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
	@Column(name="CHANGECOUNTER")
	public int getChangeCounter() {
		return changeCounter;
	}

	/**
	 * @param changeCounter the changeCounter to set
	 */
	protected void setChangeCounter(int changeCounter) {
		this.changeCounter = changeCounter;
	}


	/**
	 * @return the valueId
	 */
	@UcXmlTransientAnnotation
	@Column(name="VALUEID")
	public String getValueId() {
		return valueId;
	}

	/**
	 * @param valueId the valueId to set
	 */
	public void setValueId(String valueId) {
		this.valueId = valueId;
	}


	/**
	 * @return the notMigrated2Relational
	 */
	@UcXmlTransientAnnotation
	@Column(name="NOTMIGRATED2REL")
	public boolean getNotMigrated2Relational() {
		return notMigrated2Relational;
	}

	/**
	 * @param notMigrated2Relational the notMigrated2Relational to set
	 */
	public void setNotMigrated2Relational(boolean notMigrated2Relational) {
		this.notMigrated2Relational = notMigrated2Relational;
	}

	/**
	 * @return the json
	 */
	@UcXmlTransientAnnotation
	@Column(name="JSON")
	public String getJson() {
		return json;
	}

	/**
	 * @param json the json to set
	 */
	public void setJson(String json) {
		this.json = json;
	}
	
	/**
	 * @return the eTag
	 */
	@UcXmlTransientAnnotation
	@Column(name="ETAG")
	public String getETag() {
		return eTag;
	}

	/**
	 * @param eTag the eTag to set
	 */
	public void setETag(String eTag) {
		this.eTag = eTag;
	}
	
	/**
	 * @return the unmodifiedSince
	 */
	@UcXmlTransientAnnotation
	@Column(name="UNMODIFIEDSINCE")
	public String getUnmodifiedSince() {
		return unmodifiedSince;
	}

	/**
	 * @param unmodifiedSince the unmodifiedSince to set
	 */
	public void setUnmodifiedSince(String unmodifiedSince) {
		this.unmodifiedSince = unmodifiedSince;
	}

	/**
	 * @return the externalId
	 */
	@UcXmlTransientAnnotation
	@Column(name="EXTERNALID")
	public String getExternalId() {
		return externalId;
	}

	/**
	 * @param externalId the externalId to set
	 */
	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	/**
	 * @return the requestId
	 */
	@UcXmlTransientAnnotation
	@Column(name="REQUESTID")
	public String getRequestId() {
		return requestId;
	}

	/**
	 * @param requestId the requestId to set
	 */
	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}
	
	/**
	 * @return value isChanged flag
	 */
	@UcXmlTransientAnnotation
	@Transient
	public boolean isChanged() {
		// Requires a non-null root value.
		return getValue().isChanged();
	}

	/**
	 * @return the outOfDate
	 */
	@UcXmlTransientAnnotation
	@Transient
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
	 * @return the value
	 */
	@UcXmlTransientAnnotation
	@Transient
	public UcValue getValue() {
		return value;
	}

	/**
	 * @param value the value to set
	 */
	public void setValue(UcValue value) {
		this.value = value;
	}

	/**
	 * @return the className
	 */
	@UcXmlTransientAnnotation
	@Transient
	public String getClassName() {
		return className;
	}

	/**
	 * @param className the className to set
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return the ucClass
	 */
	@UcXmlTransientAnnotation
	@Transient
	public UcClass getUcClass() {
		return ucClass;
	}

	/**
	 * @param ucClass the ucClass to set
	 */
	public void setUcClass(UcClass ucClass) {
		// Keeps classId in step with the class. Setting null clears it, while setClassId leaves
		// ucClass unchanged.
		if (ucClass!=null){
			classId = ucClass.getId();
		} else {
			classId = null;
		}
		this.ucClass = ucClass;
	}
	
	/**
	 * @return the domainId
	 */
	@UcXmlTransientAnnotation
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
	@UcXmlTransientAnnotation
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
	
	/**
	 * Initializes object creation and update date
	 */
	@PrePersist
	public void prePersist(){
		// This overwrites any creation date set before persisting. The cached createDate value is
		// not updated.
		createDateValue = new Date();
		updateDate = new Date();
	}
	
	/**
	 * Changes update date
	 */
	@PreUpdate
	public void preUpdate(){
		updateDate = new Date();
		// This is the only place in this class where the counter is increased. Its setter is
		// protected.
		changeCounter++;
	}
	
	/**
	 *  Method checks whether one parameter object is equal to this object.
	 *  Overridden equals method. 
	 */	
	@Override
	public boolean equals(Object o){
		if (!(o instanceof UcObject)) return false;
		// Equality rests on the id alone, across subclasses. An object not yet saved has no id and
		// equals only itself.
		return o == this || (getId() != null && getId().equals(((UcObject)o).getId()));
	}

	/**
	 *  Method returns hash code of this object, based on the id.
	 *  Overridden hashCode method. 
	 */	
	@Override
	public int hashCode(){
		return getId()!=null ? getId().hashCode() : 0;
	}

	/**
	 *  Method returns String representation of this object. 
	 *  Overridden toString method. 
	 */	
	@SuppressWarnings("nls")
	@Override
	public String toString() {
		return "id: " + id + "uuid: " + uuid + ", class id: " + classId + 
		", class name: " + className + 
		", domain id: " + domainId + ", domain name: " + domainName +   
		", create date: " + createDateValue + 
		"\nvalue: " + value;
	}
	
	/**
	 * @return the ids
	 */
	@UcXmlTransientAnnotation
	@Transient
	public Set<String> getIds() {
		return ids;
	}

	/**
	 * @param ids the ids to set
	 */
	public void setIds(Set<String> ids) {
		this.ids = ids;
	}
	
	/**
	 * @return the sortString
	 */
	@Transient
	public String getSortString() {
		return sortString;
	}

	/**
	 * @param sortString the sortString to set
	 */
	public void setSortString(String sortString) {
		this.sortString = sortString;
	}
	
	/**
	 * @return the sortObjectType
	 */
	@Transient
	public Object getSortObjectType() {
		return sortObjectType;
	}

	/**
	 * @param sortObjectType the sortObjectType to set
	 */
	public void setSortObjectType(Object sortObjectType) {
		this.sortObjectType = sortObjectType;
	}
	
	/**
	 * @return the sortAsc
	 */
	@Transient
	public boolean getSortAsc() {
		return sortAsc;
	}

	/**
	 * @param sortAsc the sortAsc to set
	 */
	public void setSortAsc(boolean sortAsc) {
		this.sortAsc = sortAsc;
	}
	
	
	/**
	 * @return the relationalColumnValues
	 */
	@UcXmlTransientAnnotation
	@Transient
	public Map<String,Object> getRelationalColumnValues() {
		return relationalColumnValues;
	}
	
	/**
	 * Realises all actions to be executed after the object is loaded.
	 */
	@PostLoad
	public void postLoad() throws UCatalogException {
		BusinessDataHandler.postLoadUcObject(this, null);
	}

	/**
	 *  Method clones requested object.
	 *  Overridden clone method.
	 */
	@Override
	public Object clone()throws CloneNotSupportedException {
		try {
			// Needs a public no-argument constructor on the runtime class. Only the class, domain,
			// value and migration flag are copied; id, uuid, dates and users are not. setUcClass
			// runs after setClassId and overwrites classId from the class, or clears it when the
			// class is null.
			UcObject newObject = (UcObject) this.getClass().newInstance();
			try {
				newObject.setClassId(getClassId());
				newObject.setDomainId(getDomainId());
				newObject.setUcClass(getUcClass());
				if (getValue()!=null){
					// Clone the value as well
					newObject.setValue((UcValue) getValue().clone());
				}
				// Must be copied before fillRelationalColumnValues, which does nothing for objects
				// flagged as not migrated. It also needs the cloned value in place, since it reads
				// the map entries from it.
				newObject.setNotMigrated2Relational(getNotMigrated2Relational());
				// Fill relational values, because they were not set above
				if (getUcClass()!=null && getUcClass().getIsRelational()){
					newObject.fillRelationalColumnValues();
				}
				return newObject;
			} catch (Exception exc){
				logger.error("Error while clone operation",exc);
				throw new CloneNotSupportedException(exc.getMessage());
			}
		} catch (InstantiationException iexc){
			throw new CloneNotSupportedException(iexc.getMessage());
		} catch (IllegalAccessException iaexc){
			throw new CloneNotSupportedException(iaexc.getMessage());
		}
	}

	/**
	 * Fills the map of values to be saved within relational columns
	 */
	public void fillRelationalColumnValues() {
		// The first call maps every child value by its value type name, and a later duplicate name
		// overwrites an earlier one. Later calls only refresh names returned by
		// getGridIrrelevantValueTypeNames. With the null returned here, those calls change
		// nothing.
		if (getUcClass().getIsRelational() && !getNotMigrated2Relational()){
			if (relationalColumnValues==null){
				// Create a new map and fill it with values from the object
				relationalColumnValues = new HashMap<String,Object>();
				UcValueComposition valueComposition = (UcValueComposition) getValue();
				if (valueComposition.getValues()!=null){
					for (UcValue childValue:valueComposition.getValues()){
						// Attach value to the map entry, directly by value type name
						relationalColumnValues.put(childValue.getValueType().getName(),childValue);
					}
				}
			} else { 
				// Map should exist, we just have to update it's values
				UcValueComposition valueComposition = (UcValueComposition) getValue();
				if (valueComposition.getValues()!=null){
					Set<String> gridIrrelevantValueTypeNames = getGridIrrelevantValueTypeNames();
					if (gridIrrelevantValueTypeNames!=null && !gridIrrelevantValueTypeNames.isEmpty()){
						for (UcValue childValue:valueComposition.getValues()){
							if (gridIrrelevantValueTypeNames.contains(childValue.getValueType().getName())){
								// Update map entry
								relationalColumnValues.put(childValue.getValueType().getName(),childValue);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Replaces value in relational columns map. Does nothing here.
	 * @param relationalColumnValueTypeName Name of the existing value 
	 * @param newValue New value 
	 */
	public void replaceRelationalColumnValue(String relationalColumnValueTypeName, UcValue newValue) {
	}

	/**
	 * Method to be implemented in subclasses. The method realises refreshing of gridIrrelevantIds set.
	 */
	public void refreshGridIrrelevantIds(){
	}
	
	
	/**
	 * Returns value IDs, which are marked as GridIrrelevant. This method must be correctly implemented in subclasses only if class has GridIrrelevant fields
	 */
	@UcXmlTransientAnnotation
	@Transient
	public Set<String> getGridIrrelevantIds(){
		return null;
	}
	
	/**
	 * The method should be used to make validation of relational values. It is executed just before saving the object
	 * GRIDIRRELEVANT values should be checked if they are filled, if not, the exception should be thrown
	 * @throws UCatalogException
	 */
	public void validateBeforeSave() throws UCatalogException{
		// Check GRIDIRRELEVANT fields if they are filled
		if (getUcClass().getIsRelational() && !getNotMigrated2Relational() && relationalColumnValues!=null){
			// Skipped while the relational map is null. A name that is missing from the map or
			// mapped to null fails the save with error 10020.
			Set<String> gridIrrelevantValueTypeNames = getGridIrrelevantValueTypeNames();
			if (gridIrrelevantValueTypeNames!=null && !gridIrrelevantValueTypeNames.isEmpty()){
				for (String gridIrrelevantValueTypeName:gridIrrelevantValueTypeNames){
					if (relationalColumnValues.get(gridIrrelevantValueTypeName)==null){
						throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, "GRIDIRRELEVANT fields are not filled");
					}
				}
			}
		}
	}
	
	/**
	 * Returns a set of GRIDIRRELEVANT value type names. This is an optional method.
	 * @return Set of strings with GRIDIRRELEVANT value type names
	 */
	@UcXmlTransientAnnotation
	@Transient
	public Set<String> getGridIrrelevantValueTypeNames(){
		// Null means there are no GRIDIRRELEVANT fields. Both fillRelationalColumnValues and
		// validateBeforeSave then skip that check.
		return null;
	}

	/**
	 * Refresh the values within relationalColumnValues array
	 * @param entityManager 
	 * @throws UCatalogException 
	 */
	public void refreshRelationalColumnValues(EntityManager entityManager) throws UCatalogException {
		// Rebuilds the composition's children from the relational map, keeping their original
		// order. relationalColumnValues must be non-null here. Children of the listed meta types
		// are kept as the object's own values. Any other child is replaced by the map entry of the
		// same value type name, and it drops out of the composition when the map has no such
		// entry.
		UcValueComposition valueComposition = (UcValueComposition)getValue();
		Set<UcValue> values = new LinkedHashSet<UcValue>(); 
			if (valueComposition.getValues()!=null){
				for (UcValue childValue:valueComposition.getValues()){
					int metaTypeId = childValue.getValueType().getMetaType().getId();
					if (
							metaTypeId==Constants.METATYPE_BOOLEAN ||
							metaTypeId==Constants.METATYPE_CLASS ||
							metaTypeId==Constants.METATYPE_DATE ||
							metaTypeId==Constants.METATYPE_DATETIME ||
							metaTypeId==Constants.METATYPE_DOUBLE ||
							metaTypeId==Constants.METATYPE_INTEGER ||
							metaTypeId==Constants.METATYPE_INTERVAL ||
							metaTypeId==Constants.METATYPE_OBJECT ||
							metaTypeId==Constants.METATYPE_TEXT ||
							metaTypeId==Constants.METATYPE_UUID ||
							metaTypeId==Constants.METATYPE_RICHTEXT ||
							metaTypeId==Constants.METATYPE_TIME ||
							(metaTypeId==Constants.METATYPE_LIST && 
							getRelationalReferencedValueTypeNames()!=null && getRelationalReferencedValueTypeNames().contains(childValue.getValueType().getName()))
							
					){
						// Keep the object's own value, filled with a raw relational value if one is present
						if (relationalColumnValues.get(childValue.getValueType().getName())!=null &&
								!UcValue.class.isAssignableFrom(relationalColumnValues.get(childValue.getValueType().getName()).getClass()) &&
								getEjbColumnName(childValue.getValueType().getName())!=null){
							childValue.setValue(relationalColumnValues.get(childValue.getValueType().getName()));
							relationalColumnValues.put(childValue.getValueType().getName(), childValue);
						}
						values.add(childValue);
					} else {
						// Entries reaching this branch must be UcValue instances or null; a raw
						// entry here fails the cast.
						UcValue value = (UcValue)relationalColumnValues.get(childValue.getValueType().getName());
						if (value!=null){
							values.add(value);
							// A value without a type takes the type of the child it replaces, so
							// the rebuilt composition keeps typed values.
							if (value.getValueType()==null){
								// First of all, embed valueType of childValue to value
								BusinessDataHandler.embedValueType2Value(value, childValue.getValueType(), entityManager);
							}
						}
					}
				}
			}
		valueComposition.setValuesSorted(values);
	}

	
	
	/**
	 * Method to be implemented in subclasses. Must return table name. Used for naming relational tables.
	 * @return Database table name
	 */
	@UcXmlTransientAnnotation
	@Transient
	public String getTableName(){
		return null;
	}

	/**
	 * Method to be implemented in subclasses. Must return sql column names for given value type name. Used for naming relational tables.
	 * @param valueTypeName Name of the value type
	 * @return Column name
	 */
	@UcXmlTransientAnnotation
	@Transient
	public String getSqlColumnName(String valueTypeName){
		return null;
	}
	
	/**
	 * Method to be implemented in subclasses. Must return table name. Used for naming JPA classes.
	 * @return EJB name
	 */
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbName(){
		return null;
	}
	
	/**
	 * Method to be implemented in subclasses. Must return sql column names for given value type name. Used for naming JPA class attributes.
	 * @param valueTypeName Name of the value type
	 * @return Column name
	 */
	@UcXmlTransientAnnotation
	@Transient
	public String getEjbColumnName(String valueTypeName){
		// Null means refreshRelationalColumnValues never copies raw relational values into the
		// object's own values.
		return null;
	}
	
	/**
	 * Adds value type name and relational column value to the map
	 * @param String key - Name of the value type of the value held by relationships
	 * @param Object value - The value of relational field
	 */
	protected void addRelationalColumnValue(String key, Object value){
		if (relationalColumnValues==null){
			relationalColumnValues = new HashMap<String,Object>();
		}
		// An existing UcValue entry is updated in place rather than replaced, so the same instance
		// held by the composition sees the new value. A null value is written into it too.
		if (relationalColumnValues.get(key)!=null && UcValue.class.isAssignableFrom(relationalColumnValues.get(key).getClass())){
			((UcValue)relationalColumnValues.get(key)).setValue(value);
		} else {
			relationalColumnValues.put(key, value);
		}
	}

	/**
	 * Reads value type name and relational column value from the map
	 * @param String key - Name of the value type of the value held by relationships
	 */
	@UcXmlTransientAnnotation
	@Transient
	protected final Object getRelationalColumnValue(String key){
		// Returns null both when the map is absent and when the key is missing.
		return relationalColumnValues!=null ? relationalColumnValues.get(key) : null;
	}
	
	/**
	 * This method is created for getting list of referenced values for relationally migrated objects (only for AGGREGATION fields)
	 */
	@UcXmlTransientAnnotation
	@Transient
	public List<UcValue> getRelationalReferencedValues() {
		return null;
	}
	
	/**
	 * This method is created for getting list of value type names for relationally migrated objects, where values are referenced (only for AGGREGATION fields)
	 */
	@UcXmlTransientAnnotation
	@Transient
	public List<String> getRelationalReferencedValueTypeNames() {
		// Null means no child of meta type 60 is kept as the object's own value during refresh.
		return null;
	}
	
	
	////////////////////////
	// Data container methods
	////////////////////////
	
	/**
	 * @return the dataContainerType
	 */
	@UcXmlTransientAnnotation
	@Transient
	public String getDataContainerType() {
		return dataContainerType;
	}

	/**
	 * @param dataContainerType the dataContainerType to set
	 */
	public void setDataContainerType(String dataContainerType) {
		this.dataContainerType = dataContainerType;
	}	
	
	/**
	 * Returns a presentation of this value as a string
	 * @return presentation string
	 */
	@UcXmlTransientAnnotation
	@Transient
	public String getPresentationString(){
		if (IUcRelationalObject.class.isAssignableFrom(this.getClass())){
			// Actual presentation string
			String presentationString = null;
			
			// Extracting presentation string using data container type annotation
			UcDataContainerTypeAnnotation dataContainerTypeAnnotation = 
					this.getClass().getAnnotation(UcDataContainerTypeAnnotation.class);
			if (dataContainerTypeAnnotation!=null){
				// Define name of the presentation parameter
				String memberNames = null;
				// There is no break, so the last "presentation=" definition wins. This differs
				// from the "all" lookup in loadFromObject.
				for (String dataContainerTypeDefinition:dataContainerTypeAnnotation.dataContainerTypeDefinitions()){
					if (dataContainerTypeDefinition.startsWith("presentation=")){
						memberNames = dataContainerTypeDefinition.substring(dataContainerTypeDefinition.indexOf('=')+1);
					}
				}
				
				// Define the set of field names, presented by presentationString.
				// Define the order of the fields, basing on the value type names without renaming them. 
				Set<String> presentationFieldNames = new LinkedHashSet<String>();
				// The LinkedHashSet keeps the listed order and drops repeated names.
				presentationFieldNames.addAll(TextUtils.string2StringCollection(memberNames, ","));
				
				// Create the Map of presentation values, accessed by presentationFieldName
				Map<String,UcValue> presentationValues = new HashMap<String,UcValue>(presentationFieldNames.size());
				extractPresentationValues(getValue(), presentationFieldNames, presentationValues);
				
				// Create the value of the presentation field(s)
				StringBuilder presentationStringStr = new StringBuilder();
				for (String presentationFieldName:presentationFieldNames){
					UcValue presentationFieldValue = presentationValues.get(presentationFieldName);
					String presentationValue = presentationFieldValue!=null ? presentationFieldValue.getStringValue() : null;
					// Null and empty values are skipped, so no empty segment appears. For example,
					// name "Bolt" and code "M8" give "Bolt | M8", while name "Bolt" with an empty
					// code gives "Bolt".
					if (presentationValue!=null && presentationValue.length()>0){
						presentationStringStr.append(presentationValue);
						presentationStringStr.append(" | ");
					}
				}
				if (presentationStringStr.length()>0){
					// Removes the trailing " | ", which is 3 characters long.
					presentationStringStr.delete(presentationStringStr.length()-3, presentationStringStr.length());
				}
				presentationString = presentationStringStr.toString();
			}
			
			// Set presentation string equal to Object identifier, if presentation string is still empty  
			if (presentationString==null || presentationString.length()==0){
				// A null id gives the text "null".
				presentationString = String.valueOf(getId());
			}
			return presentationString;
		} else {
			return String.valueOf(getId());
		}
	}

	/**
	 * Loads object field values from the object with default values
	 * @param object
	 * @throws UCatalogException 
	 */
	public void loadFromObject(Object object) throws UCatalogException{
		loadFromObject(object, false);
	}
	
	/**
	 * Loads object field values from the object
	 * @param object
	 * @param keepSourceObject
	 * @throws UCatalogException
	 */
	
	public void loadFromObject(Object object, boolean keepSourceObject) throws UCatalogException{
		try {
			// Let subclasses prepare loading from the object
			preLoadFromObject(object);
			
			// Extract 'all' field names
			UcDataContainerTypeAnnotation dataContainerTypeAnnotation = 
					this.getClass().getAnnotation(UcDataContainerTypeAnnotation.class);
			
			if (dataContainerTypeAnnotation!=null){
				// Define name of the all fields parameter
				String allFieldNames = null;
				for (String dataContainerTypeDefinition:dataContainerTypeAnnotation.dataContainerTypeDefinitions()){
					// Matches any definition starting with "all", and the first match wins.
					// Everything after the first '=' is taken, for example "all=name,code" gives
					// "name,code". Without '=', indexOf returns -1 and the whole definition is
					// used.
					if (dataContainerTypeDefinition.startsWith("all")){
						allFieldNames = dataContainerTypeDefinition.substring(dataContainerTypeDefinition.indexOf('=')+1);
						break;
					}
				}
				Set<String> allFieldNamesSet = new LinkedHashSet<String>(TextUtils.string2StringCollection(allFieldNames,","));
				for (String fieldName:allFieldNamesSet){
					// Field of the object (should be overriden in it's subclasses)
					if (preLoadFieldFromObject(fieldName, object)){
						// Field was found and processed				
					} else {					
						// For example, "name" becomes "getName". The source object needs a public
						// no-argument getter of that name. A missing getter or an empty field name
						// throws, and the error is rethrown below as UCatalogException 10020.
						String fieldNameTitleCase = fieldName.substring(0,1).toUpperCase()+fieldName.substring(1);
						String getMethodName = "get" + fieldNameTitleCase;
						Method getMethod = object.getClass().getMethod(getMethodName);
						Object returnValue = getMethod.invoke(object);
						Class returnTypeClass = getMethod.getReturnType();
						// Set value to attribute value
						UcValue attributeValue = ((UcValueComposition)getValue()).getValueByValueTypeName(fieldName);
						// Set the values depending on the return type
						if (returnTypeClass.equals(int.class)){
							int returnValueInt;
							if (returnValue!=null) {
								returnValueInt = (Integer)returnValue;
							} else {
								returnValueInt = 0;
							}
							if (attributeValue instanceof UcValueInteger) {
								((UcValueInteger)attributeValue).setValue(returnValueInt);
							} else if (attributeValue instanceof UcValueObject && returnValueInt > 0) {
								((UcValueObject)attributeValue).setObjectId(String.valueOf(returnValueInt));
							}
						} else if (returnTypeClass.equals(boolean.class)){
							boolean returnValueBoolean;
							if (returnValue!=null) {
								returnValueBoolean = (Boolean)returnValue;
							} else {
								returnValueBoolean = false; 
							}
							((UcValueBoolean)attributeValue).setValue(returnValueBoolean);
						} else if (returnTypeClass.equals(double.class)){
							double returnValueDouble;
							if (returnValue!=null) {
								returnValueDouble = (Double)returnValue;
							} else {
								returnValueDouble = 0d; 
							}
							((UcValueDouble)attributeValue).setValue(returnValueDouble);
						} else if (returnTypeClass.equals(String.class)){
							String returnValueString;
							if (returnValue!=null) {
								returnValueString = (String)returnValue;
							} else {
								returnValueString = null; 
							}
							// A String fills either a text value or an object reference id. Values
							// of any other kind are left unchanged.
							if (attributeValue instanceof UcValueText) {
								((UcValueText)attributeValue).setText(returnValueString);
							} else if (attributeValue instanceof UcValueObject) {
								((UcValueObject)attributeValue).setObjectId(returnValueString);
							} 
						} else {
							// Do post process field
							postLoadFieldFromObject(fieldName,returnTypeClass,returnValue);
						}
					}
				}
			}
			// The source object is kept only when every field loaded without an exception.
			if (keepSourceObject){
				sourceObject = object; 
			}
		} catch (Exception exc){
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR, exc);
		}
	}
	
	/**
	 * @return the source object kept by loadFromObject
	 */
	@UcXmlTransientAnnotation
	@Transient
	public Object getSourceObject(){
		return sourceObject;
	}
	
	/**
	 * Gets the version
	 * @return the version
	 */
	@UcXmlTransientAnnotation
	@Transient
	public long getVersion(){
		return version;
	}
	
	/**
	 * Set the version
	 * @param version
	 */
	public void setVersion(long version){
		this.version = version;
	}
	
	/**
	 * Initializes all underlying helper fields
	 */
	public void initHelperFields(){};
	
	/**
	 * Must be implemented in subclasses
	 * @param object
	 */
	protected void preLoadFromObject(Object object){
	}

	/** 
	 * Implemented in subclasses
	 * @param fieldName
	 * @param object
	 * @return
	 */
	protected boolean preLoadFieldFromObject(String fieldName, Object object){
		return false;
	};
	
	/** 
	 * Implemented in subclasses
	 * @param fieldName
	 * @param returnTypeClass
	 * @param returnValue
	 */
	protected void postLoadFieldFromObject(String fieldName, Class returnTypeClass, Object returnValue){
	}


	/**
	 * Extracts values, that must be presented within presentation string and forms the Map
	 * @param value
	 * @param presentationFieldNames
	 * @param presentationValues
	 */
	private void extractPresentationValues(UcValue value,
			Set<String> presentationFieldNames,
			Map<String, UcValue> presentationValues) {

		if (value instanceof UcValueComposition){ 
			UcValueComposition valueComposition = (UcValueComposition) value;
			if (valueComposition.getValues()!=null){
				for (UcValue childValue:valueComposition.getValues()){
					extractPresentationValues(childValue,presentationFieldNames,presentationValues);
				}
			}
		} else {
			// A non-composition value must be non-null and have a value type. If a name occurs at
			// several depths, the last value visited wins.
			if (presentationFieldNames.contains(value.getValueType().getName())){
				presentationValues.put(value.getValueType().getName(), value);
			}
		}
	}

}
