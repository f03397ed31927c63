/*
 * Declares creation, lookup, saving and deletion of value types and their meta types, with a value
 * type found either by string id or by an int domain id plus name. List items are handled as sets,
 * either with their files loaded, which returns a set, or with only their file descriptors loaded.
 * Saves take a UcSession and optionally a ValueTypeSaveDescriptor.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.ValueTypeSaveDescriptor;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

public interface IValueTypeManager {

	/**
	 * A value type is created from an int meta type id; getMetaType reads a meta type by that same
	 * kind of id.
	 */
	public UcValueType createValueType(int metaTypeId) throws UCatalogException;
	
	public UcMetaType getMetaType(int id) throws UCatalogException;
	
	public UcValueType getValueType(String id) throws UCatalogException;
	
	public void deleteValueType(String id) throws UCatalogException;
	
	public UcValueType getValueType(int domainId, String name) throws UCatalogException;
	
	/**
	 * Adds a loadDependent flag to the domain-and-name lookup above.
	 */
	public UcValueType getValueType(int domainId, String name, boolean loadDependent) throws UCatalogException;

	public Set<UcListItem> loadListItemFiles(Set<UcListItem> listItems) throws UCatalogException; 

	public List<UcValueType> getValueTypesByIds(List<String> valueTypeIds) throws UCatalogException;

	public UcValueType saveValueType(UcSession session, UcValueType valueType) throws UCatalogException;

	/**
	 * Same session and value type as the two-argument overload, plus a ValueTypeSaveDescriptor.
	 */
	public UcValueType saveValueType(UcSession session, UcValueType valueType, ValueTypeSaveDescriptor saveDescriptor) throws UCatalogException;

	/* **
	 * this method loads file descriptors only, without 
	 * 		- loading any actual files
	 * 		- loading files into actual ListItems
	 * */
	public void loadListItemFileDescriptors(Set<UcListItem> listItems) throws UCatalogException;

	/**
	 * Same EntityManager check as the other managers; IntervalManager's version treats two nulls
	 * as up to date.
	 */
	public boolean entityManagerOutOfDate(EntityManager em);

}
