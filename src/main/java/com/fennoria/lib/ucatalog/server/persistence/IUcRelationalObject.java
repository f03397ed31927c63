package com.fennoria.lib.ucatalog.server.persistence;

/**
 * Returns the name of the table where the information of these objects is stored in the underlying database
 * 
 */
public interface IUcRelationalObject {
	String getTableName(); 
}
