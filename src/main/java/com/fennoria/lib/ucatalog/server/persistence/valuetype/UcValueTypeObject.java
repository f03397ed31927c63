package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.PrimaryKeyJoinColumn;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Storage for references to any objects (value can be retrieved by
 * singularityId from the ValueObject table)
 */
@Entity
@Table(name = "UC_VALUETYPEOBJECT")
@PrimaryKeyJoinColumn(name = "VALUETYPEOBJECTID", referencedColumnName = "VALUETYPEID")
public class UcValueTypeObject extends UcValueType {

	private static final long serialVersionUID = 1L;

	private String classId;

	/**
	 * Study element type id for which can be used for values
	 */
	@Column(name = "CLASSID")
	public String getClassId() {
		return classId;
	}

	public void setClassId(String classId) {
		this.classId = classId;
	}

	/**
	 * Marked transient on the getter, so className is not persisted. Only classId has a column,
	 * CLASSID.
	 */
	private String className;

	/**
	 * Name of the class
	 */
	@Transient
	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	@Override
	@Transient
	public UcValueTypeObjectUIExtension getUIExtension() {
		// Created on first access. The cast assumes uiExtension only ever holds a
		// UcValueTypeObjectUIExtension; anything else throws ClassCastException.
		if (uiExtension == null)
			uiExtension = new UcValueTypeObjectUIExtension();
		return (UcValueTypeObjectUIExtension) uiExtension;
	}


	@Override
	public Object clone() throws CloneNotSupportedException {
		// Strings are immutable, so sharing the references with the clone is enough.
		UcValueTypeObject newValueType = (UcValueTypeObject) super.clone();
		newValueType.setClassId(classId);
		newValueType.setClassName(className);
		return newValueType;
	}

	@Override
	public String toString() {
		return super.toString() + ", class id: " + classId + ", class name: " + className;
	}

}
