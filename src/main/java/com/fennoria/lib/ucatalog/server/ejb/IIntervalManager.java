package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtInterval;
import com.fennoria.lib.ucatalog.server.persistence.extra.interval.UcExtIntervalWrapper;

import java.util.List;

import javax.persistence.EntityManager;

/**
 * getIntervalById and saveInterval work on UcExtIntervalWrapper. The list lookups return plain
 * UcExtInterval, and getOpenIntervals returns wrappers. Owners check entityManagerOutOfDate to
 * rebuild an instance after the EntityManager changes.
 */
public interface IIntervalManager {
	
	/**
	 * Loads the interval with the given id.
	 * 
	 * @param intervalId Interval id.
	 * @return Loaded UcExtIntervalWrapper instance.
	 * @throws UCatalogException
	 */
	public UcExtIntervalWrapper getIntervalById(String intervalId) throws UCatalogException;
	
	/**
	 * Loads the interval instances with the given ids.
	 * 
	 * @param intervalIds Interval ids.
	 * @return Loaded UcExtInterval instances.
	 * @throws UCatalogException
	 */
	public List<UcExtInterval> getIntervalsByIds(List<String> intervalIds) throws UCatalogException;
	
	/**
	 * Loads all intervals.
	 * 
	 * @return Loaded UcExtInterval instances.
	 * @throws UCatalogException
	 */
	public List<UcExtInterval> getAllIntervals() throws UCatalogException;

	/**
	 * Saves the given interval.
	 * 
	 * @param session Actual session to get things like user information.
	 * @param interval UcExtIntervalWrapper instance that will be saved.
	 * @return Saved UcExtIntervalWrapper instance.
	 * @throws UCatalogException
	 */
	public UcExtIntervalWrapper saveInterval(UcSession session, UcExtIntervalWrapper interval) throws UCatalogException;
	
	/**
	 * Deletes the interval with the given id.
	 * 
	 * @param intervalId Id of the interval that will be deleted.
	 * @throws UCatalogException
	 */
	public void deleteInterval(String intervalId) throws UCatalogException;
	
	/**
	 * Loads all intervals that are open.
	 * 
	 * @return Open interval instances.
	 * @throws UCatalogException
	 */
	public List<UcExtIntervalWrapper> getOpenIntervals() throws UCatalogException;
	
	/**
	 * Refreshes the available intervals.
	 * 
	 * @throws UCatalogException
	 */
	public void refreshIntervals() throws UCatalogException;
	
	/**
	 * Returns whether the internally set EntityManager is out of date and has to be renewed or not.
	 * 
	 * @param entityManager Actual EntityManager instance
	 * @return Returns whether the internally set EntityManager is out of date and has to be renewed or not.
	 */
	public boolean entityManagerOutOfDate(EntityManager entityManager);

}
