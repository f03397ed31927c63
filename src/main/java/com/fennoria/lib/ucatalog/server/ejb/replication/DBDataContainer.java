/*
 * Holds database tables as a serializable object graph: each table has an ordered column list,
 * column type tags, an optional primary-key set and rows read from a ResultSet. Calls must follow
 * a set order: addTable creates a table, addTableColumn defines all of its columns, and only then
 * does addRow read rows. Later, setStatementValue binds stored values back into a
 * PreparedStatement. marshal turns the whole graph into bytes with Java serialization. unmarshal
 * rebuilds it and rejects any class in the stream that is neither on a fixed allow-list nor this
 * class or one of its nested classes.
 */
package com.fennoria.lib.ucatalog.server.ejb.replication;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DBDataContainer implements Serializable{
	/**
	 * Allow-list checked by unmarshal's resolveClass. It covers the collection types used by the
	 * fields and "[Ljava.lang.Object;", the JVM name for Object[], which the row arrays need. A
	 * pkColumnNames set of any other Set class makes unmarshal fail.
	 */
	private static final Set<String> UNMARSHAL_CLASSES = new java.util.HashSet<String>(Arrays.asList(
			"java.lang.String", "java.lang.Number", "java.lang.Integer", "java.lang.Long",
			"java.lang.Short", "java.lang.Byte", "java.lang.Boolean", "java.lang.Double", "java.lang.Float",
			"java.util.Date", "java.sql.Date", "java.sql.Timestamp",
			"java.util.ArrayList", "java.util.HashMap", "java.util.LinkedHashMap",
			"java.util.HashSet", "java.util.LinkedHashSet", "[Ljava.lang.Object;"));
	
	/**
	 * Set when the container is constructed; serialization carries it, so after unmarshal it still
	 * shows that original creation time.
	 */
	private Date date 					= new Date();
	/**
	 * Null until the first addTable call, so getTables returns null for an empty container;
	 * LinkedHashMap keeps tables in the order they were added.
	 */
	private Map<String,DBTableContainer>tables;
	
	public Date getDate(){ return date;}
	
	/**
	 * Adding an existing name replaces the earlier table with a new empty one, which keeps the old
	 * entry's position in the map order.
	 */
	public DBTableContainer addTable(String pTableName){
		if(tables == null) tables = new LinkedHashMap<String,DBTableContainer>();
		
		DBTableContainer table = new DBTableContainer(pTableName);
		tables.put(pTableName,table);
		
		return table;
	}
	
	public Map<String,DBTableContainer>getTables(){ return tables; }
	
	public DBTableContainer getTable(String pTableName){ return tables == null ? null : tables.get(pTableName); }
	
	/**
	 * Serializes this container together with every table and row it reaches; any failure, such as
	 * a row value that is not serializable, is wrapped as ERROR_SYSTEM_ERROR.
	 */
	public byte[] marshal() throws UCatalogException{
		try{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			// Closing flushes ObjectOutputStream's internal buffer into baos, so toByteArray sees
			// the complete stream.
			oos.close();
			
			return baos.toByteArray();
		}catch(Exception exc){
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR,exc);	
		}

	}
	
	/**
	 * Every class descriptor met while reading passes through resolveClass first, so the first
	 * disallowed class aborts with InvalidClassException. That error, a null array, or a top
	 * object that is not a DBDataContainer (ClassCastException) all surface as ERROR_SYSTEM_ERROR.
	 */
	public static DBDataContainer unmarshal(byte[] pDataMarshalled) throws UCatalogException{
		try{
			ByteArrayInputStream baos = new ByteArrayInputStream(pDataMarshalled);
			ObjectInputStream ois = new ObjectInputStream(baos){
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException{
					if(!isUnmarshalClass(desc.getName())) throw new InvalidClassException(desc.getName(), "Unexpected class in replication data");
					return super.resolveClass(desc);
				}
			};
			DBDataContainer dataContainer = (DBDataContainer) ois.readObject();
			ois.close();
			
			return dataContainer;
		}catch(Exception exc){
			throw new UCatalogException(Constants.ERROR_SYSTEM_ERROR,exc);	
		}

	}
	
	/**
	 * The "$" suffix admits nested classes without admitting look-alike names. For example,
	 * "...DBDataContainer$DBTableRowContainer" passes, but "...DBDataContainerX" does not.
	 */
	private static boolean isUnmarshalClass(String pClassName){
		String ownName = DBDataContainer.class.getName();
		return UNMARSHAL_CLASSES.contains(pClassName) || pClassName.equals(ownName) || pClassName.startsWith(ownName + "$");
	}
	
	/**
	 * Non-static inner class, so each table keeps a hidden reference to its outer container and
	 * serializes it with itself. The order of columnNames fixes the slot order of every row's
	 * values.
	 */
	public class DBTableContainer implements Serializable{
		private String tableName;
		/**
		 * Stays null unless setPkColumnNames is called, in which case isPkColumn answers false for
		 * every column.
		 */
		private Set<String>pkColumnNames;
		private List<String>columnNames = new ArrayList<String>();
		/**
		 * Maps a column name to its type tag. Only "DATE" and "NUMBER" are read and bound
		 * specially; any other tag, or no entry, is handled as a string.
		 */
		private Map<String,String>columnTypes = new HashMap<String,String>();
		private List<DBTableRowContainer>rows;
		
		DBTableContainer(String pTableName){
			tableName = pTableName;
		}
		
		public String getTableName(){ return tableName; }
		
		public List<String>getColumnNames(){ return this.columnNames; }
		
		public boolean isPkColumn(String pColumnName){
			return pkColumnNames != null && pkColumnNames.contains(pColumnName);
		}
		
		public void setPkColumnNames(Set<String> pPkColumnNames){
			pkColumnNames = pPkColumnNames;
		}

		/**
		 * Columns can be added only while no rows exist, because each row array is sized from the
		 * column count at creation. A duplicate name adds a second list entry but shares one type
		 * entry, and the last type wins.
		 */
		public void addTableColumn(String pColumnName,String pColumnType) throws UCatalogException{
			if(rows != null && !rows.isEmpty()) throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
			columnNames.add(pColumnName);
			columnTypes.put(pColumnName,pColumnType);
		}
		
		/**
		 * Reads the ResultSet's current row, so the caller must already have positioned it with
		 * next(). Each listed column is read by name in order; for example, ID:NUMBER,
		 * CREATED:DATE and NAME:VARCHAR give Integer, java.sql.Date and String.
		 */
		public DBTableRowContainer addRow(ResultSet pResultSet) throws UCatalogException{
			try{
				if(columnNames.size() == 0) throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
				if(rows == null) rows = new ArrayList<DBTableRowContainer>();
				
				DBTableRowContainer row = new DBTableRowContainer(this);
				for(String columnName:columnNames){
					String columnType = columnTypes.get(columnName);
					Object rowValue;
					// JDBC getInt yields 0 for SQL NULL, so a null NUMBER column is stored as 0,
					// while DATE and string columns keep null.
					if("DATE".equals(columnType)) rowValue = pResultSet.getDate(columnName);
					else if("NUMBER".equals(columnType)) rowValue = pResultSet.getInt(columnName);
					else rowValue = pResultSet.getString(columnName);
					
					row.addRowValue(rowValue);
				}

				// The row is appended only after every column was read, so a SQLException partway
				// through leaves no half-filled row in the list.
				rows.add(row);
				return row;
			}catch(SQLException sqlexc){
				throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS,sqlexc);
			}
			
		}
		
		public List<DBTableRowContainer>getRows(){ return rows; }
	}
	
	public class DBTableRowContainer implements Serializable{
		private Object[] rowValues;
		/**
		 * Next free slot for addRowValue; it equals rowValues.length once the row is full.
		 */
		private int index=0;
		private DBTableContainer tableContainer;
		
		/**
		 * The array length is fixed here from the table's column count at this moment.
		 */
		DBTableRowContainer(DBTableContainer pTableContainer){
			int columnAmount = pTableContainer.columnNames.size();
			tableContainer = pTableContainer;
			rowValues = new Object[columnAmount];
		}
		
		/**
		 * Adding more values than columns is rejected; a row given fewer values keeps null in its
		 * trailing slots.
		 */
		public void addRowValue(Object pRowValue) throws UCatalogException{
			if(index == rowValues.length) throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
			rowValues[index++] = pRowValue;
		}
		
		/**
		 * Only indexes at or past the column count raise UCatalogException; a negative index
		 * reaches the array access directly.
		 */
		public Object getRowValue(int pIndex) throws UCatalogException{
			if(rowValues.length <= pIndex) throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
			
			return rowValues[pIndex];
		}
		
		/**
		 * Finds the slot by a linear indexOf over the table's columns, taking the first match; an
		 * unknown name raises ERROR_ILLEGAL_USAGE.
		 */
		public Object getRowValue(String pColumnName) throws UCatalogException{
			int columnIndex = tableContainer.columnNames.indexOf(pColumnName);
			if(columnIndex < 0) throw new UCatalogException(Constants.ERROR_ILLEGAL_USAGE);
			return rowValues[columnIndex];
		}
		
		/**
		 * Uses the same type tag as addRow, so the casts match the stored value classes:
		 * java.sql.Date for DATE, Integer for NUMBER, and String otherwise.
		 */
		public void setStatementValue(PreparedStatement pPreparedStatement, int pIndex, String pColumnName) throws UCatalogException{
			try{
				String columnType = tableContainer.columnTypes.get(pColumnName);

				if("DATE".equals(columnType)) pPreparedStatement.setDate(pIndex,(java.sql.Date) getRowValue(pColumnName));
				else if("NUMBER".equals(columnType)) pPreparedStatement.setInt(pIndex,(Integer)getRowValue(pColumnName));
				else pPreparedStatement.setString(pIndex,(String)getRowValue(pColumnName));
			}catch(SQLException sqlexc){
				throw new UCatalogException(Constants.ERROR_DATABASE_ACCESS,sqlexc);
			}
		}
	}
}
