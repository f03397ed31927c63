/*
 * Holds a catalog value that refers to another object by id. Only the id is persisted, in its own
 * table joined to the base value row. The first setObjectId call records the original id, which
 * isChanged compares against and resetValue restores. setObject goes through setObjectId, so the
 * id follows the in-memory object. A separate in-memory multi-selection keeps an object list and
 * an id set derived from it; that selection counts toward emptiness but not toward equality or
 * change detection.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Object, which represents a value of type reference to another object
 */
@Entity
@Table(name = "UC_VALUEOBJECT")
@PrimaryKeyJoinColumn(name = "VALUEOBJECTID", referencedColumnName = "VALUEID")
public class UcValueObject extends UcValue {

	private static final long serialVersionUID = 1L;

	private String objectId;
	private UcObject object;
	
	private Set<String> objectIds;
	private List<UcObject> objects;

	private String originalObjectId;
	private UcObject originalObject;
	
	private boolean loaded;

	@Column(name = "OBJECTID")
	public String getObjectId() {
		return objectId;
	}

	public void setObjectId(String objectId) {
		// Only the first call records the original, whether it comes from loading or from code;
		// later calls change only the current id.
		if (!loaded) {
			// value has been loaded for the first time from persistence
			originalObjectId = objectId;
			loaded = true;
		}
		// An empty id is stored as null, while setStringValue still receives the argument exactly
		// as given.
		if(objectId != null && "".equals(objectId)){
			this.objectId = null;
		}else{
			this.objectId = objectId;
		}
		setStringValue(objectId);
	}
	
	@Transient
	public String getOriginalObjectId() {
		return originalObjectId;
	}

	public void setOriginalObjectId(String originalObjectId) {
		this.originalObjectId = originalObjectId;
	}

	@Override
	public void setValue(Object objValue) {
		// Any other type, including null, is ignored, so setValue(null) keeps the current id.
		if(objValue instanceof String){
			setObjectId((String)objValue);
		}else if(objValue instanceof UcObject){
			setObject((UcObject)objValue);
		}
	}

	@Transient
	public Set<String> getObjectIds() {
		return objectIds;
	}

	public void setObjectIds(Set<String> objectIds) {
		this.objectIds = objectIds;
	}

	@Transient
	public List<UcObject> getObjects() {
		return objects;
	}

	public void setObjects(List<UcObject> objects) {
		this.objects = objects;
		// The id set is always rebuilt from the list, and a null list clears it too.
		if(objects == null){
			setObjectIds(null);
		}else{
			setObjectIds(BusinessDataHandler.getObjectIds(objects));
		}
	}

	@Transient
	public UcObject getObject() {
		return object;
	}
	
	@Transient
	public <T> T getObject(Class<T> objectClass) {
		// The cast is unchecked, so a wrong class shows up as a ClassCastException only where the
		// result is used.
		return (T)object;
	}

	public void setObject(UcObject object) {
		if(object != null){
			setObjectId(object.getId());
		}else{
			setObjectId(null);
		}
		// The object becomes the reset target only when its id equals the recorded original, which
		// lets resetValue restore the object together with the id.
		if (object != null && (originalObjectId != null && object.getId().equals(originalObjectId))) {
			originalObject = object;
		}
		this.object = object;
	}

	@Override
	@Transient
	public String getStringValue() {
		if(objectId == null){
			return "";
		}else if(objectId != null && object == null){
			return objectId;
		}else{
			return object.getPresentationString();
		}
	}

	@Transient
	public UcValueTypeObject getValueTypeObject() {
		return (UcValueTypeObject) getValueType();
	}

	@Override
	@Transient
	public boolean isEmpty() {
		return (objectId == null || "".equals(objectId)) && (objectIds == null || objectIds.isEmpty());
	}

	@Override
	public void fixResetValuePoint() {
		originalObjectId = objectId;
		originalObject = object;
	}

	@Override
	public void resetValue() {
		objectId = originalObjectId;
		object = originalObject;
	}

	@Override
	@Transient
	public boolean isChanged() {
		// No id has been set yet, so there is no original to compare against.
		if(!loaded){
			// if object id has not been loaded from persistence store,
			// the object id can't be changed
			return false;
		}

		// Null and empty ids count alike: original "A" to null is a change, while null to "" is
		// not.
		if(originalObjectId != null && !"".equals(originalObjectId)){
			if(objectId != null && !"".equals(objectId)){
				return !objectId.equals(originalObjectId);
			}else{
				return true;
			}
		}else{
			return objectId != null && !"".equals(objectId);
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValueObject newValueObject = (UcValueObject)super.clone();
		// The assignments that follow overwrite the original id and loaded flag, so the copy keeps
		// this value's change baseline. The objectIds set is shared with this value, not copied.
		newValueObject.setObjectId(objectId);
		newValueObject.object = object;
		newValueObject.originalObjectId = originalObjectId;
		newValueObject.object = object;
		newValueObject.loaded = loaded;
		newValueObject.objectIds = objectIds;
		return newValueObject;
	}

	@Override
	public boolean equals(Object obj) {
		if(!super.equals(obj)){
			return false;
		}
		// After the base check only objectId decides; object, objects and objectIds are not
		// compared.
		UcValueObject valueObject = (UcValueObject)obj;
		if(objectId == null && valueObject.objectId == null){
			return true;
		}else if(objectId == null && valueObject.objectId != null || objectId != null && valueObject.objectId == null){
			return false;
		}
		
		return objectId.equals(valueObject.objectId);
	}
	
	/**
	 * Empties both multi-selection collections in place, creating them when null. When objects is
	 * null, setObjects also replaces objectIds with the set derived from the new empty list.
	 */
	public void clearObjectIds(){
		if(getObjectIds() == null){
			setObjectIds(new LinkedHashSet<String>());
		}else{
			getObjectIds().clear();
		}
		if(getObjects() == null){
			setObjects(new ArrayList<UcObject>());
		}else{
			getObjects().clear();
		}
	}
	
	@Override
	public String toString() {
		return super.toString() +
				", objectId: " + objectId;
	}

}
