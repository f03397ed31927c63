package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Storage for references to any objects via UUIDs (value can be retrieved
 * from the ValueUuid table)
 */
@Entity
@Table(name = "UC_VALUETYPEUUID")
@PrimaryKeyJoinColumn(name = "VALUETYPEUUIDID", referencedColumnName = "VALUETYPEID")
public class UcValueTypeUuid extends UcValueType {

	private static final long serialVersionUID = 1L;
	
	private boolean external;

	/**
	 * Is the object that is referenced to via uuid stored in an external
	 * database?
	 */
	public boolean isExternal() {
		return external;
	}

	public void setExternal(boolean external) {
		this.external = external;
	}

	@Override
	@Transient
	public UcValueTypeDBExtension getDBExtension() {
		// Created on first access, using the UUID select expression, which escapes the column the
		// same way as the text one.
		if (dbExtension == null)
			dbExtension = new UcValueTypeUuidDBExtension();
		return dbExtension;
	}

	@Override
	@Transient
	public UcValueTypeUIExtension getUIExtension() {
		// Read only is set on every call, so the returned extension is always read only, whatever
		// a caller set earlier.
		UcValueTypeUIExtension uiExtension = super.getUIExtension();
		uiExtension.setReadOnly(true);
		return uiExtension;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		UcValueTypeUuid newValueType = (UcValueTypeUuid) super.clone();
		newValueType.setExternal(external);
		return newValueType;
	}

	@Override
	public String toString() {
		// Adds nothing to the base string; the external flag is not shown.
		return super.toString();
	}

}
