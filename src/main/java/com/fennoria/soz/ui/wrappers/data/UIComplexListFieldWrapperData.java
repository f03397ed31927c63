/*
 * Holds a field's TypedefValueTypeList together with two sets of file ids marked deleted, one for
 * temporary files and one for stored value files.
 */
package com.fennoria.soz.ui.wrappers.data;

import com.fennoria.soz.server.controller.data.datamart.typedef.TypedefValueTypeList;

import java.util.HashSet;
import java.util.Set;

public class UIComplexListFieldWrapperData extends UIWrapperData {
	// Поле хранения данных набора файлов
	private TypedefValueTypeList valueTypeList;
	// FileArchivation
	private Set<String> deletedTempFileIds;
	private Set<String> deletedUcValueFileIds;
			
	// Methods
	// valueTypeList
	public TypedefValueTypeList getValueTypeList() {
		return valueTypeList;
	}
	public void setValueTypeList(TypedefValueTypeList valueTypeList) {
		this.valueTypeList = valueTypeList;
	}
	//  deletedTempFileIds
	public boolean isDeletedTempFileIds() {
		// Tests the set without creating it, so this is false until the getter has been used and
		// an id added.
		return deletedTempFileIds != null && !deletedTempFileIds.isEmpty(); 
	}
	public Set<String> getDeletedTempFileIds() {
		// Created on first request, so callers can add ids straight into the returned set.
		if (deletedTempFileIds == null) {
			deletedTempFileIds = new HashSet<String>();
		}
		return deletedTempFileIds;
	}
	//  deletedUcValueFileIds
	public boolean isDeletedUcValueFileIds() {
		return deletedUcValueFileIds != null && !deletedUcValueFileIds.isEmpty(); 
	}
	public Set<String> getDeletedUcValueFileIds() {
		if (deletedUcValueFileIds == null) {
			deletedUcValueFileIds = new HashSet<String>();
		}
		return deletedUcValueFileIds;
	}
}
