/*
 * Holds a reference that is kept either as a UUID string or as an object id, plus a descriptive
 * objectInfo, in its own table joined to the parent value row. setValue turns string-like input
 * into a UUID when it parses as one and stores it as the object id otherwise. uuid and objectId
 * each have their own reset point and loaded flag, set on the first call to their setter.
 * objectInfo has no reset point and plays no part in isChanged, resetValue or equals. Only uuid is
 * mirrored through setStringValue. The presentation shows objectInfo, while JSON prefers the uuid
 * and falls back to the object id.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeUuid;
import com.google.gson.Gson;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;

@Entity
@Table(name = "UC_VALUEUUID")
@PrimaryKeyJoinColumn(name = "VALUEUUIDID", referencedColumnName = "VALUEID")
public class UcValueUuid extends UcValue {
	private static final long	serialVersionUID	= 1L;
	
	private String				uuid;
	private String				objectId;
	private String				objectInfo;
	private String				originalUuid;
	private String				originalObjectId;
	/**
	 * The separate flags let each field capture its own reset point on its own first set. Setting
	 * only the uuid leaves objectId untracked.
	 */
	private boolean				loadedUuid;
	private boolean				loadedObjectId;
	
	private int					currentMetaTypeId	= Constants.METATYPE_UUID;
	
	@Column(name = "UUID")
	public String getUuid() {
		return uuid;
	}
	
	@Transient
	public String getOriginalObjectId() {
		return originalObjectId;
	}
	
	@Transient
	public String getOriginalUuid() {
		return originalUuid;
	}
	
	@Column(name = "OBJECTID")
	public String getObjectId() {
		return objectId;
	}
	
	public void setObjectId(String objectId) {
		if (!loadedObjectId) {
			originalObjectId = objectId;
			loadedObjectId = true;
		}
		
		// The object id is not mirrored into the string value. Only setUuid and resetValue do
		// that.
		this.objectId = objectId;
		return;
	}
	
	@Column(name = "OBJECTINFO")
	public String getObjectInfo() {
		return objectInfo;
	}
	
	public void setObjectInfo(String objectInfo) {
		this.objectInfo = objectInfo;
		return;
	}
	
	public void setUuid(String uuid) {
		if (!loadedUuid) {
			originalUuid = uuid;
			loadedUuid = true;
		}
		
		this.uuid = uuid;
		setStringValue(uuid);
		return;
	}
	
	@Override
	@Transient
	public Object getObjValue() {
		// The object value is the object id, not the uuid.
		return getObjectId();
	}
	
	@Override
	public void setValue(Object objValue) {
		if (objValue == null) {
			// A null input clears all three fields. If this is their first set, it also fixes null
			// as the reset point of uuid and objectId.
			setUuid(null);
			setObjectId(null);
			setObjectInfo(null);
		}
		else if (objValue instanceof UcValueUuid) {
			UcValueUuid uuidValue = (UcValueUuid) objValue;
			setUuid(uuidValue.getUuid());
			setObjectId(uuidValue.getObjectId());
			setObjectInfo(uuidValue.getObjectInfo());
		}
		else {
			String strValue = null;
			if (objValue instanceof String) {
				strValue = (String) objValue;
			}
			else if (objValue instanceof byte[]) {
				strValue = new String((byte[]) objValue);
			}
			else {
				strValue = String.valueOf(objValue);
			}
			
			// a valid UUID goes to uuid, anything else is taken as object id
			try {
				// UUID.toString gives lowercase canonical form, so
				// "ABCDEF00-0000-0000-0000-000000000000" is stored in lowercase. Whichever branch
				// runs, the other field keeps its previous content.
				setUuid(UUID.fromString(strValue).toString());
			}
			catch (Exception exc) {
				setObjectId(strValue);
			}
		}
		
		return;
	}
	
	@Transient
	public UcValueTypeUuid getValueTypeUuid() {
		return (UcValueTypeUuid) getValueType();
	}
	
	@Override
	@Transient
	public boolean isEmpty() {
		// The value is empty only when both the uuid and the object id are null or "".
		return StringUtils.isEmpty(uuid) && StringUtils.isEmpty(objectId);
	}
	
	@Override
	public void fixResetValuePoint() {
		originalUuid = uuid;
		originalObjectId = objectId;
	}
	
	@Override
	public void resetValue() {
		uuid = originalUuid;
		objectId = originalObjectId;
		// The string mirror follows the restored uuid, even when only the object id was set.
		setStringValue(uuid);
	}
	
	@Override
	@Transient
	public boolean isChanged() {
		// If neither setter was ever called, the value counts as unchanged.
		if (!loadedObjectId && !loadedUuid) {
			return false;
		}
		
		boolean changed = false;
		if (loadedUuid) {
			// Blank checks treat whitespace as empty here, so an original of " " and a current
			// value of "" count as unchanged, unlike the text value classes.
			if (StringUtils.isBlank(originalUuid)) {
				changed = StringUtils.isNotBlank(uuid);
			}
			else {
				if (StringUtils.isBlank(uuid)) {
					changed = true;
				}
				else {
					changed = !uuid.equals(originalUuid);
				}
			}
		}
		
		// The object id is checked only when the uuid is unchanged. The result is true if either
		// field differs.
		if (!changed) {
			if (loadedObjectId) {
				if (StringUtils.isBlank(originalObjectId)) {
					changed = StringUtils.isNotBlank(objectId);
				}
				else {
					if (StringUtils.isBlank(objectId)) {
						changed = true;
					}
					else {
						changed = !objectId.equals(originalObjectId);
					}
				}
			}
		}
		
		return changed;
	}
	
	@Transient
	public int getCurrentMetaTypeId() {
		return currentMetaTypeId;
	}
	
	public void setCurrentMetaTypeId(int currentMetaTypeId) {
		this.currentMetaTypeId = currentMetaTypeId;
	}
	
	@Override
	@Transient
	public String getPresentationValue() {
		// A non-empty value presents its objectInfo as is, not the uuid or the object id.
		return isEmpty() ? "" : getObjectInfo();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValueUuid newValueUuid = (UcValueUuid) super.clone();
		
		newValueUuid.uuid = uuid;
		newValueUuid.objectId = objectId;
		newValueUuid.objectInfo = objectInfo;
		
		newValueUuid.originalObjectId = originalObjectId;
		newValueUuid.originalUuid = originalUuid;
		newValueUuid.loadedObjectId = loadedObjectId;
		newValueUuid.loadedUuid = loadedUuid;
		
		return newValueUuid;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			// A null argument matches when the uuid is null, whatever the object id holds.
			return uuid == null;
		}
		
		if (obj instanceof String) {
			// A String argument is compared with the uuid only.
			return (uuid != null) && uuid.equals(obj);
		}
		
		if (!super.equals(obj)) {
			return false;
		}
		
		UcValueUuid otherValueUuid = (UcValueUuid) obj;
		// Both ids must match with null-aware comparison, and objectInfo is ignored.
		if (!StringUtils.equals(getObjectId(), otherValueUuid.getObjectId())) {
			return false;
		}
		
		if (!StringUtils.equals(getUuid(), otherValueUuid.getUuid())) {
			return false;
		}
		
		return true;
	}
	
	@Override
	protected String toJsonValue(boolean useVTypeExternalRef, int indent) {
		if (isEmpty()) {
			return "\"\"";
		}
		
		Gson gson = TextUtils.getGson();
		// A blank uuid such as " " falls back to the object id, which Gson writes as a JSON
		// string.
		return gson.toJson(StringUtils.isNotBlank(getUuid()) ? getUuid() : getObjectId());
	}
	
	@Override
	public String toString() {
		return (super.toString() + ", uuid: " + uuid + ", objectId: " + objectId + ", objectInfo: " + objectInfo);
	}
}
