/*
 * Maps one row of UC_EXT_SEQUENCE_HOLDER, keyed by table name, holding the sequence name, cache
 * size, id prefix SQL and id column name for that table. currentValue, cachedUntil and idPrefix
 * are transient. They are never written to the table and start at 0 or null on each new or loaded
 * instance. Callers set them and advance currentValue with incrementCurrentValue.
 */
package com.fennoria.lib.ucatalog.server.persistence;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.log4j.Logger;

@Entity
@Table( name = "UC_EXT_SEQUENCE_HOLDER" )
public class UcSequenceHolder
	implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1L;

	private static Logger logger = Logger.getLogger(UcSequenceHolder.class); 

	private String tableName;
	private String sequenceName;
	private int cacheSize;
	
	private int currentValue;
	private int cachedUntil;

	private String idPrefixSql;
	private String idColumnName;
	private String idPrefix;

	@Id
	@Column( name = "TABLENAME" )
	public String getTableName() {
		return this.tableName;
	}
	public void setTableName( String tableName ) {
		this.tableName = tableName;
	}
	
	@Column( name = "SEQUENCENAME" )
	public String getSequenceName() {
		return this.sequenceName;
	}
	public void setSequenceName( String sequenceName ) {
		this.sequenceName = sequenceName;
	}
	
	@Column( name = "CACHESIZE" )
	public int getCacheSize() {
		return this.cacheSize;
	}
	public void setCacheSize( int cacheSize ) {
		this.cacheSize = cacheSize;
	}
	
	@Column( name = "IDPREFIXSQL" )
	public String getIdPrefixSql() {
		return this.idPrefixSql;
	}
	public void setIdPrefixSql( String idPrefixSql ) {
		this.idPrefixSql = idPrefixSql;
	}
	
	@Column( name = "IDCOLUMNNAME" )
	public String getIdColumnName() {
		return this.idColumnName;
	}
	public void setIdColumnName( String idColumnName ) {
		this.idColumnName = idColumnName;
	}
	
	@Transient
	public int getCurrentValue() {
		return this.currentValue;
	}
	public void setCurrentValue( int currentValue ) {
		this.currentValue = currentValue;
	}
	/**
	 * Adds exactly one with no check against cachedUntil or cacheSize; past Integer.MAX_VALUE the
	 * int wraps to a negative number.
	 */
	public void incrementCurrentValue() {
		this.currentValue += 1;
	}
	
	@Transient
	public int getCachedUntil() {
		return this.cachedUntil;
	}
	public void setCachedUntil( int cachedUntil ) {
		this.cachedUntil = cachedUntil;
	}
	
	@Transient
	public String getIdPrefix() {
		return this.idPrefix;
	}
	public void setIdPrefix( String idPrefix ) {
		this.idPrefix= idPrefix;
	}
	
	@Override
	public String toString() {
	 // Lists only three persisted fields; the transient counters and the id prefix are left out.
	 return "tableName: " + this.tableName + ", sequenceName: " + this.sequenceName 
	    		+ ", cacheSize: " + this.cacheSize;	    
	}
	
}
