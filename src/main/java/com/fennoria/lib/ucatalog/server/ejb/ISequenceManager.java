/*
 * Supplies string values from a named sequence; IntervalManager draws new interval ids from it and
 * rebuilds it when entityManagerOutOfDate returns true.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import com.fennoria.lib.ucatalog.common.UCatalogException;

import javax.persistence.EntityManager;

public interface ISequenceManager {
	
	public String getNextValue(String sequenceName) throws UCatalogException;

	public boolean entityManagerOutOfDate(EntityManager em);

}
