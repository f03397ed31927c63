package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.ValueTypeCaption;

import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;

/**
 * Lookup of value type captions by value type id or by name. Owners call entityManagerOutOfDate to
 * decide when to build a new instance for a changed EntityManager.
 */
public interface ICaptionManager {

	/**
	 * Loads the ValueType captions for the given keys 
	 * 
	 * @param valueTypeIds ValueType id keys to identify the captions
	 * @param captionKeys ValueType name keys to identify the captions
	 * @return found caption entries
	 * @throws UCatalogException
	 */
	public List<ValueTypeCaption> getValueTypeCaptions(Set<String> valueTypeIds, Set<String> captionKeys) throws UCatalogException;
	
	/**
	 * Returns whether the internally set EntityManager is out of date and has to be renewed or not.
	 * 
	 * @param entityManager Actual EntityManager instance
	 * @return Returns whether the internally set EntityManager is out of date and has to be renewed or not.
	 */
	public boolean entityManagerOutOfDate(EntityManager entityManager);

}
