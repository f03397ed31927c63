/*
 * Describes what to read per table rather than holding data, and is not serializable.
 * addTableDescriptor creates each entry, kept in insertion order, with its primary-key columns. An
 * entry can also carry an optional SQL condition, optional ORDER BY text and an optional column
 * filter.
 */
package com.fennoria.lib.ucatalog.server.ejb.replication;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class DBDataDescriptor {
	private Map<String,DBTableDescriptor> tableDescriptors;
	
	public Map<String, DBTableDescriptor> getTableDescriptors() { return tableDescriptors; }
	
	public DBTableDescriptor getTableDescriptor(String pTableName){
		return tableDescriptors == null ? null : tableDescriptors.get(pTableName);
	}
	
	/**
	 * A repeated table name replaces the earlier descriptor; the primary-key names may be omitted.
	 */
	public DBTableDescriptor addTableDescriptor(String pTableName,String... pPkColumnNames) { 
		if(tableDescriptors == null) tableDescriptors = new LinkedHashMap<String, DBTableDescriptor>();
		
		DBTableDescriptor tableDescriptor = new DBTableDescriptor(pTableName,pPkColumnNames);
		tableDescriptors.put(pTableName,tableDescriptor);
		
		return tableDescriptor;
	}
	
	public class DBTableDescriptor{
		private String tableName;
		private Set<String> pkColumnNames;
		private String sqlCondition;
		private String orderBy;
		/**
		 * While null there is no filter, and allowColumn accepts every column. After the first
		 * addColumn, only the names added pass.
		 */
		private Set<String> columnsFilter;
		
		DBTableDescriptor(String pTableName,String... pPkColumnNames) { 
			tableName = pTableName;
			
			// With no key names the set stays null, so isPkColumn is false everywhere and
			// getPkColumnNames returns null.
			if(pPkColumnNames != null && pPkColumnNames.length >0) {
				pkColumnNames = new HashSet<String>(pPkColumnNames.length);
				
				for(int index=0;index<pPkColumnNames.length;index++) pkColumnNames.add(pPkColumnNames[index]);
			}
		}
		
		public String getTableName() { return tableName; }
		
		public boolean isPkColumn(String pColumnName){
			return pkColumnNames != null && pkColumnNames.contains(pColumnName);
		}
		
		public Set<String> getPkColumnNames(){ return pkColumnNames; }
		
		public String getSqlCondition() { return sqlCondition; }
		
		/**
		 * An empty string counts as no condition, just like null; isOrderBy applies the same rule.
		 */
		public boolean isSqlCondition() { return sqlCondition != null && sqlCondition.length()>0; }
		
		public void setSqlCondition(String pSqlCondition) { this.sqlCondition = pSqlCondition; }
		
		public String getOrderBy() { return orderBy; }
		
		public boolean isOrderBy() { return orderBy != null && orderBy.length()>0; }
		
		public void setOrderBy(String pOrderBy) { this.orderBy = pOrderBy; }
		
		public void addColumn(String pColumnName){
			if(columnsFilter == null) columnsFilter = new HashSet<String>();
			
			columnsFilter.add(pColumnName);
		}
		
		public boolean allowColumn(String pColumnName){
			return columnsFilter == null || columnsFilter.contains(pColumnName);
		}
	}
}
