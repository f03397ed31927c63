/*
 * Declares reads, saves, checks and deletes for catalog values addressed by string ids, with every
 * write carrying a UcSession. Batch reads come in three forms: by ids alone, with a loadFiles
 * flag, and a WithinTransaction variant taking the same arguments. entityManagerOutOfDate is the
 * same rebuild check the other manager interfaces declare.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;

import java.util.List;

import javax.persistence.EntityManager;

public interface IValueManager {
	
	public UcValue getValue(String id) throws UCatalogException;
	
	public List<UcValue> getValuesByIds(List<String> valueIds) throws UCatalogException;

	public List<UcValue> getValuesByIds(List<String> valueIds, boolean loadFiles) throws UCatalogException;

	public List<UcValue> getValuesByIdsWithinTransaction(List<String> valueIds, boolean loadFiles) throws UCatalogException;

	public UcValue saveValue(UcSession session, UcValue value) throws UCatalogException;
	
	/**
	 * checkValueId and checkValueDependencies take the same session and value as saveValue but
	 * return nothing, so they can only signal through UCatalogException.
	 */
	public void checkValueId(UcSession session, UcValue value) throws UCatalogException;
	
	public void checkValueDependencies(UcSession session, UcValue value) throws UCatalogException;
	
	public void deleteValue(UcSession session, String id) throws UCatalogException;

	public void deleteValuesByValueType(UcSession session, String valueTypeId) throws UCatalogException;

	/* **
	 * this method loads file descriptors only, without 
	 * 		- loading any actual files
	 * 		- loading files into actual ListItems
	 * */
	public void loadListItemFileDescriptors(UcValue value) throws UCatalogException;

	public boolean entityManagerOutOfDate(EntityManager em);

}
