/*
 * Turns a list of catalog criteria objects, plus optional select, aggregation, group-by and sort
 * requests, into one SQL select over UC_OBJECT, the UC_VALUE tables, UC_RELATION and per-class
 * relational tables, and binds its ? parameters to a PreparedStatement. Callers register columns
 * with the add methods and set the criteria objects and search criteria properties, then call
 * generateSql. That method gives each class id a table alias, walks every object's value tree into
 * SqlCondition objects, and has createSql write the select, from, where and order by or group by
 * clauses. Parameters are recorded in the order their ? markers are written, so fillSqlParameters
 * belongs after generateSql. Aliases, counters, conditions and parameters live in the instance and
 * nothing here clears them, so each builder describes one query.
 */
package com.fennoria.lib.ucatalog.common.utils;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.SearchCriteriaProperties;
import com.fennoria.lib.ucatalog.common.data.ValueDateSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.common.data.ValueIntegerSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.common.data.ValueObjectSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.common.data.ValueSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.common.data.ValueTextSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.server.ejb.IRelationManager;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.relation.UcRelationDef;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Table aliases are built from per-instance counters: o<n> for UC_OBJECT, o<n>r for a relational
 * class table, <prefix>v<n> plus a metatype suffix for value tables, r<n> for relations,
 * <prefix>h<n> for helpers and <prefix>sortv<n> for sort joins.
 */
public class SQLBuilder
{

	// region INNER CLASSES

	/**
	 * Helper class for capturing table name and alias SQL constructs
	 */
	class SqlAlias
	{
		/**
		 * Table name written into the from clause, such as UC_OBJECT, UC_RELATION, one of the
		 * UC_VALUE tables or the table name of a relational class.
		 */
		String	tableName;

		/**
		 * Alias that qualifies every column of this table in the select, where, order by and group
		 * by text.
		 */
		String	tableAlias;
	}

	/**
	 * Helper class for capturing SQL parameters
	 */
	class SqlParameter
	{
		/**
		 * A java.sql.Types code set by newAtomCondition or createSql; fillSqlParameters binds only
		 * INTEGER, BOOLEAN, VARCHAR and TIMESTAMP, and a parameter with any other code gets no
		 * setter call and does not advance the index.
		 */
		int		parameterSqlTypeId;

		Object	parameterValue;

		@Override
		public String toString()
		{
			// Printed inside SQLBuilder.toString through the list's own toString, so a null value
			// shows as the word null.
			return parameterValue != null ? parameterValue.toString() : "null";
		}
	}

	/**
	 * Helper class for capturing conditions after post-processing of criteria before SQL construction
	 */
	abstract class SqlCondition
	{
	}

	/**
	 * Join predicate rendered as left.column=right.column with no bound parameter, e.g.
	 * o0.OBJECTID=o0v1.OBJECTID.
	 */
	class SqlNormalCondition extends SqlCondition
	{
		String	tableAliasRight;

		String	columnNameRight;

		String	tableAliasLeft;

		String	columnNameLeft;
	}

	/**
	 * Rendered as exists (existsSql), or not exists when not is true; extractValueConditions
	 * builds the subquery text complete, and it may refer to aliases of the outer query.
	 */
	class SqlExistsCondition extends SqlCondition
	{
		boolean	not;

		String	existsSql;
	}

	/**
	 * Comparison of one column with one bound ? parameter; operator holds a
	 * ValueSearchCriteriaProperty OPERATOR code, sqlType the java.sql.Types code derived from the
	 * value's Java class, and orNull adds an is null alternative for operators other than EQ.
	 */
	class SqlAtomCondition extends SqlCondition
	{
		String	tableAliasLeft;

		String	columnNameLeft;

		Object	value;

		int		operator;

		int		sqlType;

		boolean	orNull;
	}

	// '*' wildcards are translated to '%'
	class SqlLikeCondition extends SqlAtomCondition
	{
		/**
		 * Hides the inherited Object value: createSql casts to SqlLikeCondition and binds this
		 * String as a VARCHAR pattern rather than the inherited value and sqlType.
		 */
		String	value;

		/**
		 * When true, createSql wraps both the column and the parameter in lower(), and
		 * newLikeCondition has already lowercased the stored pattern.
		 */
		boolean	ignoreCase;
	}

	/**
	 * Membership test rendered as column in (values); values is already SQL text, either quoted
	 * object ids joined by commas or a caller-supplied string, and nullInArray widens it to
	 * (column in (...) or column is null).
	 */
	class SqlArrayCondition extends SqlCondition
	{
		String	tableAlias;

		String	columnName;

		String	values;

		boolean	nullInArray;
	}

	/**
	 * Rendered as column is null; used where an empty value is itself the search criterion.
	 */
	class SqlNullCondition extends SqlCondition
	{
		String	tableAlias;

		String	columnName;
	}

	/**
	 * Free SQL taken from a value type's DB extension, with the ___ALIAS___ token already replaced
	 * by a table alias; rendered verbatim.
	 */
	class SqlComplexCondition extends SqlCondition
	{
		String	sql;
	}

	/**
	 * One requested output column of a non-aggregated select; createSql fills tableAlias when the
	 * value has to be read through a value table join.
	 */
	class SelectColumn
	{
		UcObject	criteriaObject;

		UcValueType	valueType;

		String		tableAlias;
	}

	/**
	 * One aggregate column; aggregationType is a Constants VALUE_AGGREGATIONTYPE code that
	 * createSql turns into max, min, avg or sum.
	 */
	class AggregationColumn
	{
		UcObject	criteriaObject;

		UcValueType	valueType;

		int			aggregationType;
	}

	/**
	 * A grouping column: in aggregation mode createSql resolves tableAlias and columnName while
	 * writing the select list and reads the same fields again for the group by clause, so both
	 * clauses name identical columns.
	 */
	class GroupByColumn
	{
		UcObject	criteriaObject;

		UcValueType	valueType;

		String		tableAlias;

		String		columnName;
	}

	/**
	 * A sort request: tableAlias and columnName start null and are resolved while createSql writes
	 * the from clause, because some sorts add left outer joins there; the order by clause then
	 * reads them.
	 */
	class SortColumn
	{
		UcObject	criteriaObject;

		UcValueType	valueType;

		boolean		ascending;

		String		tableAlias;

		String		columnName;
	}

	// endregion

	public static String prepareQuery(String query)
	{
		// Returns the query text unchanged.
		return query;
	}

	/**
	 * Looked up lazily by getRelationManager the first time an object criterion with a relation
	 * name is processed.
	 */
	private IRelationManager																			relationManager;

	/**
	 * Sort, select, aggregation and group-by requests keyed by class id; each map stays null until
	 * its add method is first called, and createSql treats null and empty alike. LinkedHashMap
	 * keeps the first-insertion order of classes, which fixes the column order in the emitted SQL.
	 */
	private Map<String, List<SortColumn>>		sortValueTypes;

	private Map<String, List<SelectColumn>>		selectValueTypes;

	private Map<String, List<AggregationColumn>>	aggregationValueTypes;

	private Map<String, List<GroupByColumn>>		groupByValueTypes;

	/**
	 * Bound values in the order their ? markers are written into the where clause; only createSql
	 * fills it, not the add or set methods.
	 */
	private List<SqlParameter> 																		parameters					= new ArrayList<SqlParameter>();

	/**
	 * Class id to a two-slot array: slot 0 the UC_OBJECT alias, slot 1 the relational table alias
	 * or null. Insertion order decides the from clause order and which class the default select
	 * column comes from.
	 */
	private Map<String, SqlAlias[]>																objectAliases				= new LinkedHashMap<String, SqlAlias[]>();

	/**
	 * Relation def id to its UC_RELATION alias, listed in the from clause after all object
	 * entries.
	 */
	private Map<Integer, SqlAlias>																relationAliases				= new LinkedHashMap<Integer, SqlAlias>();

	/**
	 * Value type id to the pair [UC_VALUE alias, typed value table alias]; createSql reuses an
	 * entry when a select, aggregation, group-by or sort targets the same value type, so that
	 * value is joined once.
	 */
	private Map<String, SqlAlias[]>																valueAliases				= new LinkedHashMap<String, SqlAlias[]>();

	/**
	 * From clause entries with no key, for value types that carry no id and for UC_VALUETYPE
	 * lookups by name; they are listed last.
	 */
	private List<SqlAlias>																		helperAliases				= new ArrayList<SqlAlias>();

	/**
	 * Conditions in creation order; createSql renders them joined by and, binding parameters as it
	 * goes.
	 */
	private List<SqlCondition>																	sqlConditions				= new ArrayList<SqlCondition>();

	private List<UcObject>																		criteriaObjects;

	private SearchCriteriaProperties															searchCriteriaProperties;

	/**
	 * Final SQL text, set at the end of createSql.
	 */
	private String																				sql;

	/**
	 * Counters appended to alias prefixes; valueAliasSequence also numbers the sortv left outer
	 * join aliases.
	 */
	private int																					objectAliasSequence;

	private int																					valueAliasSequence;

	private int																					relationAliasSequence;

	private int																					helperAliasSequence;

	// region INITIALIZATION

	public void addSortValueType(UcObject criteriaObject, UcValueType valueType, boolean ascending)
	{
		// Requests are grouped by class id so createSql can resolve them next to that class's from
		// entry, and duplicate calls are appended, not merged. Example: sorts A on class X, B on
		// class Y, C on class X give order by A, C, B, because the clause walks classes in
		// first-insertion order.
		if (sortValueTypes == null)
			sortValueTypes = new LinkedHashMap<String, List<SortColumn>>();
		List<SortColumn> classSortColumns = sortValueTypes.get(criteriaObject.getUcClass().getId());
		if (classSortColumns == null)
		{
			classSortColumns = new ArrayList<SQLBuilder.SortColumn>();
			sortValueTypes.put(criteriaObject.getUcClass().getId(), classSortColumns);
		}
		SortColumn sortColumn = new SortColumn();
		sortColumn.criteriaObject = criteriaObject;
		sortColumn.valueType = valueType;
		sortColumn.ascending = ascending;
		classSortColumns.add(sortColumn);
	}

	public void addGroupByValueType(UcObject criteriaObject, UcValueType valueType)
	{
		// Grouped per class like sort requests; a null valueType later means grouping by the
		// object's OBJECTID.
		if (groupByValueTypes == null)
			groupByValueTypes = new LinkedHashMap<String, List<GroupByColumn>>();
		List<GroupByColumn> classGroupByColumns = groupByValueTypes.get(criteriaObject.getUcClass().getId());
		if (classGroupByColumns == null)
		{
			classGroupByColumns = new ArrayList<SQLBuilder.GroupByColumn>();
			groupByValueTypes.put(criteriaObject.getUcClass().getId(), classGroupByColumns);
		}
		GroupByColumn groupByColumn = new GroupByColumn();
		groupByColumn.criteriaObject = criteriaObject;
		groupByColumn.valueType = valueType;
		classGroupByColumns.add(groupByColumn);
	}

	public void addAggregationValueType(UcObject criteriaObject, UcValueType valueType, int aggregationType)
	{
		// Any aggregation request switches createSql into aggregate mode, which replaces the
		// default select column and suppresses the order by clause.
		if (aggregationValueTypes == null)
			aggregationValueTypes = new LinkedHashMap<String, List<AggregationColumn>>();
		List<AggregationColumn> classAggregationColumns = aggregationValueTypes.get(criteriaObject.getUcClass().getId());
		if (classAggregationColumns == null)
		{
			classAggregationColumns = new ArrayList<SQLBuilder.AggregationColumn>();
			aggregationValueTypes.put(criteriaObject.getUcClass().getId(), classAggregationColumns);
		}
		AggregationColumn aggregationColumn = new AggregationColumn();
		aggregationColumn.criteriaObject = criteriaObject;
		aggregationColumn.valueType = valueType;
		aggregationColumn.aggregationType = aggregationType;
		classAggregationColumns.add(aggregationColumn);
	}

	public void addSelectValueType(UcObject criteriaObject, UcValueType valueType)
	{
		// Select requests are used only when no aggregation is registered; a null valueType
		// selects the object's OBJECTID.
		if (selectValueTypes == null)
			selectValueTypes = new LinkedHashMap<String, List<SelectColumn>>();
		List<SelectColumn> classSelectColumns = selectValueTypes.get(criteriaObject.getUcClass().getId());
		if (classSelectColumns == null)
		{
			classSelectColumns = new ArrayList<SQLBuilder.SelectColumn>();
			selectValueTypes.put(criteriaObject.getUcClass().getId(), classSelectColumns);
		}
		SelectColumn selectColumn = new SelectColumn();
		selectColumn.criteriaObject = criteriaObject;
		selectColumn.valueType = valueType;
		classSelectColumns.add(selectColumn);
	}

	public String getSql()
	{
		// Null until generateSql has run.
		return sql;
	}

	public void setCriteriaObjects(List<UcObject> criteriaObjects)
	{
		this.criteriaObjects = criteriaObjects;
	}

	public void setSearchCriteriaProperties(SearchCriteriaProperties searchCriteriaProperties)
	{
		this.searchCriteriaProperties = searchCriteriaProperties;
	}

	public boolean hasParameters()
	{
		// True only after createSql has rendered at least one atom or like condition, since those
		// are the only sources of parameters.
		return parameters != null && parameters.size() > 0;
	}

	// endregion

	// region PUBLIC RUNTIME METHODS

	/**
	 * Generates SQL Statement based on the {@link #criteriaObjects} collection
	 * @throws UCatalogException 
	 */
	public void generateSql() throws UCatalogException
	{
		// Each criteria object gets its class alias, a CLASSID filter, an optional join to its
		// relational table, an optional OBJECTID list and the conditions from its value tree;
		// createSql then renders everything. criteriaObjects and searchCriteriaProperties must be
		// set beforehand, as both are dereferenced without checks.
		SqlAlias[] objectAlias;
		for (UcObject criteriaObject : criteriaObjects)
		{
			// Objects of the same class share one alias, so two criteria objects of class X
			// constrain the same o<n> row rather than two independent rows.
			if (!objectAliases.containsKey(criteriaObject.getClassId()))
			{
				objectAlias = newObjectAlias(criteriaObject);
				objectAliases.put(criteriaObject.getClassId(), objectAlias);
			}
			else
			{
				objectAlias = objectAliases.get(criteriaObject.getClassId());
				// A later object of a relational class rebuilds slot 1 from its own table name;
				// the alias text o<n>r stays the same.
				checkRelationalObjectAlias(objectAlias, criteriaObject);
			}
			// The class id is bound as a VARCHAR parameter, so it lands in parameters at the
			// position this condition holds in sqlConditions.
			sqlConditions.add(newAtomCondition(objectAlias[0].tableAlias, "CLASSID", criteriaObject.getClassId()));
			if (objectAlias[1] != null)
				sqlConditions.add(newNormalCondition(objectAlias[0].tableAlias, "OBJECTID", objectAlias[1].tableAlias, "OBJECTID"));
			if (criteriaObject.getIds() != null && !criteriaObject.getIds().isEmpty())
				sqlConditions.add(newArrayCondition(objectAlias[0].tableAlias, "OBJECTID", criteriaObject.getIds()));
			extractValueConditions(criteriaObject, criteriaObject.getValue(), searchCriteriaProperties, objectAliases.get(criteriaObject.getClassId()));
		}

		createSql();
	}

	/**
	 * Builds the select list in one of three modes: aggregates plus optional group columns,
	 * explicit select columns, or a single OBJECTID possibly wrapped in count. It then writes the
	 * from clause with sort joins, the where clause and finally order by or group by. Resolving
	 * the select list can add aliases and conditions, so it has to run before the from and where
	 * clauses are written.
	 */
	private void createSql()
	{
		StringBuilder sqlStr = new StringBuilder("select ");
		if (aggregationValueTypes != null && aggregationValueTypes.size() > 0)
		{
			SqlAlias[] aggregatedValueAlias;
			for (String classId : aggregationValueTypes.keySet())
			{
				SqlAlias[] objectAlias = objectAliases.get(classId);
				for (AggregationColumn aggregationColumn : aggregationValueTypes.get(classId))
				{
					String sqlPreparedAggregationColumn = null;
					// A relational class whose table maps the value type name to a column is
					// aggregated straight from that column, skipping the value tables.
					if (objectAlias[1] != null)
					{
						UcObject relationalObject = aggregationColumn.criteriaObject;
						if (relationalObject.getSqlColumnName(aggregationColumn.valueType.getName()) != null)
							sqlPreparedAggregationColumn = objectAlias[1].tableAlias + "." + relationalObject.getSqlColumnName(aggregationColumn.valueType.getName());
					}
					if (sqlPreparedAggregationColumn == null)
					{
						aggregatedValueAlias = null;
						// A value type with an id shares its alias through valueAliases; one
						// without an id gets fresh aliases kept in helperAliases plus a
						// UC_VALUETYPE helper matched by NAME, so its value rows are found by type
						// name instead of id.
						if (aggregationColumn.valueType.getId() != null)
						{
							aggregatedValueAlias = valueAliases.get(aggregationColumn.valueType.getId());
							if (aggregatedValueAlias == null)
							{
								aggregatedValueAlias = newValueAlias(objectAlias[0].tableAlias, aggregationColumn.valueType);
								valueAliases.put(aggregationColumn.valueType.getId(), aggregatedValueAlias);
							}
						}
						else
						{
							aggregatedValueAlias = newValueAlias(objectAlias[0].tableAlias, aggregationColumn.valueType);
							helperAliases.add(aggregatedValueAlias[0]);
							helperAliases.add(aggregatedValueAlias[1]);
							SqlAlias valueTypeAlias = newHelperAlias("UC_VALUETYPE", objectAlias[0].tableAlias);
							helperAliases.add(valueTypeAlias);
							sqlConditions.add(newAtomCondition(valueTypeAlias.tableAlias, "NAME", aggregationColumn.valueType.getName()));
							sqlConditions.add(newNormalCondition(aggregatedValueAlias[0].tableAlias, "VALUETYPEID", valueTypeAlias.tableAlias, "VALUETYPEID"));
						}
						sqlConditions.add(newNormalCondition(objectAlias[0].tableAlias, "OBJECTID", aggregatedValueAlias[0].tableAlias, "OBJECTID"));
						// Only the INTEGER metatype gets the VALUEID to VALUEINTEGERID join in
						// this branch.
						switch (aggregationColumn.valueType.getMetaType().getId())
						{
							case Constants.METATYPE_INTEGER:
								sqlConditions.add(newNormalCondition(aggregatedValueAlias[0].tableAlias, "VALUEID", aggregatedValueAlias[1].tableAlias, "VALUEINTEGERID"));
								break;
						}
						if (aggregationColumn.valueType.getId() != null)
							sqlConditions.add(newAtomCondition(aggregatedValueAlias[0].tableAlias, "VALUETYPEID", aggregationColumn.valueType.getId()));
						// The aggregated value is the typed table's VALUE column, e.g. o0v2i.VALUE
						// for prefix o0, counter 2 and an integer type.
						sqlPreparedAggregationColumn = aggregatedValueAlias[1].tableAlias + ".VALUE";
					}
					// A comma goes before every aggregate except the first, detected by the
					// builder still holding only the 7 characters of select and its space.
					if (sqlStr.length() > "select ".length())
						sqlStr.append(',');
					// An aggregation code outside these four writes no function name, leaving only
					// the parenthesised column.
					switch (aggregationColumn.aggregationType)
					{
						case Constants.VALUE_AGGREGATIONTYPE_MAX:
							sqlStr.append("max");
							break;
						case Constants.VALUE_AGGREGATIONTYPE_MIN:
							sqlStr.append("min");
							break;
						case Constants.VALUE_AGGREGATIONTYPE_AVERAGE:
							sqlStr.append("avg");
							break;
						case Constants.VALUE_AGGREGATIONTYPE_SUM:
							sqlStr.append("sum");
							break;
					}
					// Produces text such as max(o0v2i.VALUE).
					sqlStr.append("(" + sqlPreparedAggregationColumn + ")");
				}
			}
			SqlAlias[] groupbyValueAlias;
			if (groupByValueTypes != null && !groupByValueTypes.isEmpty())
			{
				// Group columns follow the aggregates after a comma; each one is written with a
				// trailing comma, and the last comma is removed after the loop.
				sqlStr.append(",");
				for (String classId : groupByValueTypes.keySet())
				{
					SqlAlias[] objectAlias = objectAliases.get(classId);
					for (GroupByColumn groupByColumn : groupByValueTypes.get(classId))
					{
						// Grouping without a value type groups by the object itself.
						if (groupByColumn.valueType == null)
						{
							groupByColumn.tableAlias = objectAlias[0].tableAlias;
							groupByColumn.columnName = "OBJECTID";
						}
						else
						{
							if (objectAlias[1] != null)
							{
								UcObject relationalObject = groupByColumn.criteriaObject;
								if (relationalObject.getSqlColumnName(groupByColumn.valueType.getName()) != null)
								{
									groupByColumn.tableAlias = objectAlias[1].tableAlias;
									groupByColumn.columnName = relationalObject.getSqlColumnName(groupByColumn.valueType.getName());
								}
							}
							if (groupByColumn.columnName == null)
							{
								groupbyValueAlias = null;
								if (groupByColumn.valueType.getId() != null)
								{
									groupbyValueAlias = valueAliases.get(groupByColumn.valueType.getId());
									if (groupbyValueAlias == null)
									{
										groupbyValueAlias = newValueAlias(objectAlias[0].tableAlias, groupByColumn.valueType);
										valueAliases.put(groupByColumn.valueType.getId(), groupbyValueAlias);
									}
								}
								else
								{
									groupbyValueAlias = newValueAlias(objectAlias[0].tableAlias, groupByColumn.valueType);
									helperAliases.add(groupbyValueAlias[0]);
									helperAliases.add(groupbyValueAlias[1]);
									SqlAlias valueTypeAlias = newHelperAlias("UC_VALUETYPE", objectAlias[0].tableAlias);
									helperAliases.add(valueTypeAlias);
									sqlConditions.add(newAtomCondition(valueTypeAlias.tableAlias, "NAME", groupByColumn.valueType.getName()));
									sqlConditions.add(newNormalCondition(groupbyValueAlias[0].tableAlias, "VALUETYPEID", valueTypeAlias.tableAlias, "VALUETYPEID"));

								}
								sqlConditions.add(newNormalCondition(objectAlias[0].tableAlias, "OBJECTID", groupbyValueAlias[0].tableAlias, "OBJECTID"));
								// Only OBJECT metatype values get the VALUEID to VALUEOBJECTID
								// join here, and the group column is that table's OBJECTID, which
								// holds the referenced object's id, so rows are grouped per
								// referenced object.
								switch (groupByColumn.valueType.getMetaType().getId())
								{
									case Constants.METATYPE_OBJECT:
										sqlConditions.add(newNormalCondition(groupbyValueAlias[0].tableAlias, "VALUEID", groupbyValueAlias[1].tableAlias, "VALUEOBJECTID"));
										break;
								}
								if (groupByColumn.valueType.getId() != null)
									sqlConditions.add(newAtomCondition(groupbyValueAlias[0].tableAlias, "VALUETYPEID", groupByColumn.valueType.getId()));
								// These two fields are read again when the group by clause is
								// written at the end.
								groupByColumn.tableAlias = groupbyValueAlias[1].tableAlias;
								groupByColumn.columnName = "OBJECTID";
							}
						}
						sqlStr.append(groupByColumn.tableAlias + "." + groupByColumn.columnName);
						sqlStr.append(',');
					}
				}
				sqlStr.deleteCharAt(sqlStr.length() - 1);
			}

		}
		else
			if (selectValueTypes != null && selectValueTypes.size() > 0)
			{
				SqlAlias[] selectValueAlias;
				for (String classId : selectValueTypes.keySet())
				{
					SqlAlias[] objectAlias = objectAliases.get(classId);
					for (SelectColumn selectColumn : selectValueTypes.get(classId))
					{
						// A null value type selects the object id itself.
						if (selectColumn.valueType == null)
						{
							sqlStr.append(objectAlias[0].tableAlias + ".OBJECTID,");
							continue;
						}
						String sqlPreparedSelectColumn = null;
						if (objectAlias[1] != null)
						{
							UcObject relationalObject = selectColumn.criteriaObject;
							if (relationalObject.getSqlColumnName(selectColumn.valueType.getName()) != null)
								sqlPreparedSelectColumn = objectAlias[1].tableAlias + "." + relationalObject.getSqlColumnName(selectColumn.valueType.getName());
						}
						if (sqlPreparedSelectColumn == null)
						{
							selectValueAlias = null;
							// Select columns reuse or register the value alias by type id, so a
							// value already constrained in the where clause is read from the same
							// joined row.
							selectValueAlias = valueAliases.get(selectColumn.valueType.getId());
							if (selectValueAlias == null)
							{
								selectValueAlias = newValueAlias(objectAlias[0].tableAlias, selectColumn.valueType);
								valueAliases.put(selectColumn.valueType.getId(), selectValueAlias);
							}
							sqlConditions.add(newNormalCondition(objectAlias[0].tableAlias, "OBJECTID", selectValueAlias[0].tableAlias, "OBJECTID"));
							// As with grouping, only OBJECT metatype values are joined to
							// UC_VALUEOBJECT here, and the selected column is the typed alias's
							// OBJECTID.
							switch (selectColumn.valueType.getMetaType().getId())
							{
								case Constants.METATYPE_OBJECT:
									sqlConditions.add(newNormalCondition(selectValueAlias[0].tableAlias, "VALUEID", selectValueAlias[1].tableAlias, "VALUEOBJECTID"));
									break;
							}
							if (selectColumn.valueType.getId() != null)
								sqlConditions.add(newAtomCondition(selectValueAlias[0].tableAlias, "VALUETYPEID", selectColumn.valueType.getId()));
							selectColumn.tableAlias = selectValueAlias[1].tableAlias;
							sqlPreparedSelectColumn = selectValueAlias[1].tableAlias + ".OBJECTID";
						}
						sqlStr.append(sqlPreparedSelectColumn);
						sqlStr.append(',');
					}
				}
				// Removes the trailing comma left by the last column.
				sqlStr.deleteCharAt(sqlStr.length() - 1);
			}
			else
			{
				// Default mode selects the OBJECTID of the first class registered, e.g. select
				// o0.OBJECTID, or select count(o0.OBJECTID) when a count is requested.
				if (searchCriteriaProperties.isObtainCount())
					sqlStr.append("count(");
				// default behaviour: return the object id of the first object in the collection (they should be named
				// objects in alias order anyway)
				sqlStr.append(objectAliases.values().toArray(new SqlAlias[0][])[0][0].tableAlias + ".OBJECTID");
				if (searchCriteriaProperties.isObtainCount())
					sqlStr.append(")");
			}
		StringBuilder sqlFromStr = new StringBuilder();
		for (String classId : objectAliases.keySet())
		{
			// fill the object table definitions
			SqlAlias[] sqlAlias = objectAliases.get(classId);
			// Each class contributes UC_OBJECT o<n>, then its relational table if any, then the
			// left outer joins its sort columns need, then a comma, e.g. UC_OBJECT o0,<table> o0r
			// left outer join .... The joins are written right after the aliases their on clauses
			// refer to.
			sqlFromStr.append(sqlAlias[0].tableName);
			sqlFromStr.append(' ');
			sqlFromStr.append(sqlAlias[0].tableAlias);
			if (sqlAlias[1] != null)
			{
				sqlFromStr.append(',');
				sqlFromStr.append(sqlAlias[1].tableName);
				sqlFromStr.append(' ');
				sqlFromStr.append(sqlAlias[1].tableAlias);
			}

			// no order if only a count has been requested

			// for each object, try to find its sort in the list passed to SQLBuilder
			// a) if it is a system sort, solve it as a system column
			// b) if it is a relational sort, solve it as relational column
			// c) if it is needed to be sorted by value, add an outer join with the needed UcValueXXX tables into from and
			// point the tableAlias and columnName to the outer join version

			if (!searchCriteriaProperties.isObtainCount() && (aggregationValueTypes == null || aggregationValueTypes.isEmpty()) && sortValueTypes != null && sortValueTypes.get(classId) != null)
				for (SortColumn sortColumn : sortValueTypes.get(classId))
				{
					// check if a system property - now only create date
					if (sortColumn.valueType.getId().equals("Type_Object_CreateDate"))
					{
						// Sorting is resolved only when no count and no aggregation is requested.
						// The create-date system property is matched by its value type id and
						// sorted on the UC_OBJECT CREATEDATE column with no join.
						sortColumn.tableAlias = sqlAlias[0].tableAlias;
						sortColumn.columnName = "CREATEDATE";
					}
					// check if a relational property
					else if (sqlAlias[1] != null)
					{
						UcObject relationalObject = sortColumn.criteriaObject;
						// A relational column mapped to the value type name is sorted directly;
						// list types store an item index there, so the list item row is joined in
						// to sort by its text.
						if (relationalObject.getSqlColumnName(sortColumn.valueType.getName()) != null)
							if (sortColumn.valueType.getMetaType().getId() == Constants.METATYPE_LIST)
							{
								// join the list item by the index stored in the relational column
								String sortValueAlias = sqlAlias[0].tableAlias + "sortv" + (valueAliasSequence++);
								// Produces e.g. left outer join uc_listitem o0sortv3 on
								// o0sortv3.listitemindex = o0r.<column> and
								// o0sortv3.valuetypelistid = '<type id>'; being an outer join, it
								// keeps objects whose column has no matching item.
								sqlFromStr.append(" left outer join uc_listitem " + sortValueAlias + " on " + sortValueAlias + ".listitemindex = " + sqlAlias[1].tableAlias + '.'
										+ relationalObject.getSqlColumnName(sortColumn.valueType.getName()) + " and "
										+ sortValueAlias + ".valuetypelistid = '" + sortColumn.valueType.getId() + "'");

								sortColumn.tableAlias = sortValueAlias;
								// The list UI extension's isShowNotes flag picks the note column,
								// otherwise name.
								sortColumn.columnName = ((UcValueTypeList) sortColumn.valueType).getUIExtension().isShowNotes() ? "note" : "name";
							}
							else
							{
								sortColumn.tableAlias = sqlAlias[1].tableAlias;
								sortColumn.columnName = relationalObject.getSqlColumnName(sortColumn.valueType.getName());
							}
					}
					// Neither a system nor a relational column matched, so the value has to come
					// from the value tables.
					if (sortColumn.columnName == null)
					{
						// seems to be a valueType - add it into the joins
						int sortMetaTypeId = sortColumn.valueType.getMetaType().getId();
						// A non-list value type already inner-joined for a where condition is
						// sorted through that typed alias; list types always take the outer-join
						// path below.
						if (valueAliases.containsKey(sortColumn.valueType.getId()) && sortMetaTypeId != Constants.METATYPE_LIST)
							sortColumn.tableAlias = valueAliases.get(sortColumn.valueType.getId())[1].tableAlias;
						else
						{
							// add an outer join of the needed tables
							String sortValueAlias = sqlAlias[0].tableAlias + "sortv" + (valueAliasSequence++);
							// The UC_VALUE join starts from the relational alias when the class
							// has one, else from the UC_OBJECT alias; both carry the object id.
							String objectTableAlias = sqlAlias.length > 1 && sqlAlias[1] != null ? sqlAlias[1].tableAlias : sqlAlias[0].tableAlias;
							// Example for a text sort on o0 with counter 4: left outer join
							// UC_VALUE o0sortv4 on o0.objectid = o0sortv4.objectid and
							// o0sortv4.valuetypeid = '<id>' left outer join UC_VALUETEXT o0sortv4t
							// on ..., sorting on o0sortv4t.text.
							sqlFromStr.append(" left outer join UC_VALUE " + sortValueAlias + " on " + objectTableAlias + ".objectid = " + sortValueAlias + ".objectid and "
									+ sortValueAlias + ".valuetypeid = '" + sortColumn.valueType.getId() + "'");
							// join the typed value table
							if (sortMetaTypeId == Constants.METATYPE_TEXT)
							{
								sqlFromStr.append(" left outer join UC_VALUETEXT " + sortValueAlias + "t on " + sortValueAlias + ".VALUEID = " + sortValueAlias + "t.VALUETEXTID");
								sortColumn.tableAlias = sortValueAlias + 't';
							}
							else if (sortMetaTypeId == Constants.METATYPE_UUID)
							{
								sqlFromStr.append(" left outer join UC_VALUEUUID " + sortValueAlias + "uu on " + sortValueAlias + ".VALUEID = " + sortValueAlias + "uu.VALUEUUIDID");
								sortColumn.tableAlias = sortValueAlias + "uu";
							}
							else if (sortMetaTypeId == Constants.METATYPE_BOOLEAN)
							{
								sqlFromStr.append(" left outer join UC_VALUEBOOLEAN " + sortValueAlias + "b on " + sortValueAlias + ".VALUEID = " + sortValueAlias + "b.VALUEBOOLEANID");
								sortColumn.tableAlias = sortValueAlias + "b";
							}
							else if (sortMetaTypeId == Constants.METATYPE_DATE)
							{
								sqlFromStr.append(" left outer join UC_VALUEDATE " + sortValueAlias + "d on " + sortValueAlias + ".VALUEID = " + sortValueAlias + "d.VALUEDATEID");
								sortColumn.tableAlias = sortValueAlias + "d";
							}
							else if (sortMetaTypeId == Constants.METATYPE_DATETIME)
							{
								sqlFromStr.append(" left outer join UC_VALUEDATETIME " + sortValueAlias + "dt on " + sortValueAlias + ".VALUEID = " + sortValueAlias + "dt.VALUEDATETIMEID");
								sortColumn.tableAlias = sortValueAlias + "dt";
							}
							else if (sortMetaTypeId == Constants.METATYPE_INTEGER)
							{
								sqlFromStr.append(" left outer join UC_VALUEINTEGER " + sortValueAlias + "i on " + sortValueAlias + ".VALUEID = " + sortValueAlias + "i.VALUEINTEGERID");
								sortColumn.tableAlias = sortValueAlias + "i";
							}
							else
								// handle the List dual representation solution (for one item) - list or list item linking table
								if (sortMetaTypeId == Constants.METATYPE_LIST && ((UcValueTypeList) sortColumn.valueType).getMaxSelectedAmount() <= 1)
								{
									// Lists allowing at most one selected item go through the
									// UC_VALUELISTLISTITEM link table to uc_listitem; lists
									// allowing more, and metatypes not handled above, get no typed
									// join in this chain.
									sqlFromStr
											.append(" left outer join UC_VALUELISTLISTITEM " + sortValueAlias + "vlli on " + sortValueAlias + ".valueid = " + sortValueAlias
													+ "vlli.valuelistid left outer join uc_listitem " + sortValueAlias + "li on " + sortValueAlias + "vlli.listitemid = " + sortValueAlias
													+ "li.listitemid");
									sortColumn.tableAlias = sortValueAlias + "li";
								}
						}
						// apply the primitive column name for all type code branches
						switch (sortColumn.valueType.getMetaType().getId())
						{
							// The column name is chosen by metatype for both the reused and the
							// newly joined alias, e.g. DATE and DATETIME sort on value, UUID on
							// objectinfo.
							case Constants.METATYPE_TEXT:
								sortColumn.columnName = "text";
								break;
							case Constants.METATYPE_DATE:
							case Constants.METATYPE_DATETIME:
								sortColumn.columnName = "value";
								break;
							case Constants.METATYPE_LIST:
								sortColumn.columnName = ((UcValueTypeList) sortColumn.valueType).getUIExtension().isShowNotes() ? "note" : "name";
								break;
							case Constants.METATYPE_BOOLEAN:
							case Constants.METATYPE_INTEGER:
								sortColumn.columnName = "value";
								break;
							case Constants.METATYPE_UUID:
								sortColumn.columnName = "objectinfo";
								break;

						}
					}
				}
			// Separates this class group from the next from-clause entry; the final comma is
			// removed once all entries are written.
			sqlFromStr.append(',');
		}
		for (SqlAlias sqlAlias : relationAliases.values())
		{
			// Relation aliases come after all object groups, then value alias pairs, then helpers;
			// the join predicates for all of them live in the where clause.
			sqlFromStr.append(sqlAlias.tableName);
			sqlFromStr.append(' ');
			sqlFromStr.append(sqlAlias.tableAlias);
			sqlFromStr.append(',');
		}
		for (SqlAlias[] sqlAliases : valueAliases.values())
		{
			sqlFromStr.append(sqlAliases[0].tableName);
			sqlFromStr.append(' ');
			sqlFromStr.append(sqlAliases[0].tableAlias);
			sqlFromStr.append(',');
			sqlFromStr.append(sqlAliases[1].tableName);
			sqlFromStr.append(' ');
			sqlFromStr.append(sqlAliases[1].tableAlias);
			sqlFromStr.append(',');
		}
		for (SqlAlias sqlAlias : helperAliases)
		{
			sqlFromStr.append(sqlAlias.tableName);
			sqlFromStr.append(' ');
			sqlFromStr.append(sqlAlias.tableAlias);
			sqlFromStr.append(',');
		}
		sqlFromStr.deleteCharAt(sqlFromStr.length() - 1);
		sqlFromStr.append(' ');
		sqlStr.append(" from ");
		sqlStr.append(sqlFromStr.toString());

		// Every condition is written followed by a five-character and separator, and the last five
		// characters are cut afterwards; e.g. (o0.CLASSID=?) and (o0v1t.TEXT=?) and  becomes
		// (o0.CLASSID=?) and (o0v1t.TEXT=?). The cut needs at least one condition, which
		// generateSql supplies as a CLASSID filter per criteria object.
		StringBuilder whereStr = new StringBuilder();
		for (SqlCondition sqlCondition : sqlConditions)
		{
			if (sqlCondition instanceof SqlArrayCondition)
			{
				SqlArrayCondition sqlArrayCondition = (SqlArrayCondition) sqlCondition;
				// With a null in the id set, rows whose column is null also match, e.g.
				// (o0.OBJECTID in ('a','b') or o0.OBJECTID is null).
				if (sqlArrayCondition.nullInArray)
					whereStr.append(" (" + sqlArrayCondition.tableAlias + '.' + sqlArrayCondition.columnName + " in (" + sqlArrayCondition.values + ") or " + sqlArrayCondition.tableAlias
							+ '.' + sqlArrayCondition.columnName + " is null) and ");
				else
					whereStr.append(sqlArrayCondition.tableAlias + '.' + sqlArrayCondition.columnName + " in (" + sqlArrayCondition.values + ") and ");
			}
			else if (sqlCondition instanceof SqlNormalCondition)
			{
				SqlNormalCondition sqlNormalCondition = (SqlNormalCondition) sqlCondition;
				whereStr.append(sqlNormalCondition.tableAliasLeft + '.' + sqlNormalCondition.columnNameLeft + '=' + sqlNormalCondition.tableAliasRight + '.' + sqlNormalCondition.columnNameRight
						+ " and ");
			}
			else if (sqlCondition instanceof SqlNullCondition)
			{
				SqlNullCondition sqlNullCondition = (SqlNullCondition) sqlCondition;
				whereStr.append(sqlNullCondition.tableAlias + '.' + sqlNullCondition.columnName + " is null and ");
			}
			else if (sqlCondition instanceof SqlExistsCondition)
			{
				SqlExistsCondition sqlExistsCondition = (SqlExistsCondition) sqlCondition;
				// Exists conditions are the only ones that can be negated; the subquery text is
				// copied verbatim.
				whereStr.append((sqlExistsCondition.not ? "not " : "") + "exists (" + sqlExistsCondition.existsSql + ") and ");
			}
			else if (sqlCondition instanceof SqlLikeCondition)
			{
				// This test must stay ahead of the SqlAtomCondition test: a like condition is also
				// an atom condition and would otherwise be rendered as a comparison.
				SqlLikeCondition sqlLikeCondition = (SqlLikeCondition) sqlCondition;
				whereStr.append((sqlLikeCondition.ignoreCase ? "lower(" : "") + sqlLikeCondition.tableAliasLeft + '.' + sqlLikeCondition.columnNameLeft + (sqlLikeCondition.ignoreCase ? ")" : "")
						+ " like " + (sqlLikeCondition.ignoreCase ? "lower(?)" : "?") + " and ");
				// the pattern is bound as a parameter
				SqlParameter sqlParameter = new SqlParameter();
				// The pattern is bound as VARCHAR; with ignoreCase it was already lowercased by
				// newLikeCondition, so lower(?) leaves it unchanged.
				sqlParameter.parameterSqlTypeId = Types.VARCHAR;
				sqlParameter.parameterValue = sqlLikeCondition.value;
				parameters.add(sqlParameter);
			}
			else if (sqlCondition instanceof SqlAtomCondition)
			{
				SqlAtomCondition sqlAtomCondition = (SqlAtomCondition) sqlCondition;
				whereStr.append('(');
				whereStr.append(sqlAtomCondition.tableAliasLeft + '.' + sqlAtomCondition.columnNameLeft);
				// An operator outside these five writes no comparison symbol.
				switch (sqlAtomCondition.operator)
				{
					case ValueSearchCriteriaProperty.OPERATOR_EQ:
						whereStr.append('=');
						break;
					case ValueSearchCriteriaProperty.OPERATOR_GT:
						whereStr.append('>');
						break;
					case ValueSearchCriteriaProperty.OPERATOR_LT:
						whereStr.append('<');
						break;
					case ValueSearchCriteriaProperty.OPERATOR_GE:
						whereStr.append(">=");
						break;
					case ValueSearchCriteriaProperty.OPERATOR_LE:
						whereStr.append("<=");
						break;
				}
				whereStr.append("?");
				// The is-null alternative is added only for non-EQ operators, and only the Date
				// path of newAtomCondition sets orNull, e.g. (o0v1d.VALUE>=? or o0v1d.VALUE is
				// null).
				if (sqlAtomCondition.orNull && sqlAtomCondition.operator != ValueSearchCriteriaProperty.OPERATOR_EQ)
					whereStr.append(" or " + sqlAtomCondition.tableAliasLeft + '.' + sqlAtomCondition.columnNameLeft + " is null");
				whereStr.append(") and ");
				// Parameters are appended in the same loop that writes each ?, which keeps their
				// positions aligned with the statement text.
				SqlParameter sqlParameter = new SqlParameter();
				sqlParameter.parameterSqlTypeId = sqlAtomCondition.sqlType;
				sqlParameter.parameterValue = sqlAtomCondition.value;
				parameters.add(sqlParameter);
			}
			else if (sqlCondition instanceof SqlComplexCondition)
			{
				SqlComplexCondition sqlComplexCondition = (SqlComplexCondition) sqlCondition;
				whereStr.append(sqlComplexCondition.sql + " and ");
			}
		}
		// remove final "and"
		whereStr.delete(whereStr.length() - 5, whereStr.length());

		if (whereStr.length() > 0)
		{
			sqlStr.append(" where ");
			sqlStr.append(whereStr.toString());
		}
		// Order by is written only when there is no count and no aggregation, using the aliases
		// resolved in the from loop; a group by clause is written only when order by is not.
		if (!searchCriteriaProperties.isObtainCount() && (aggregationValueTypes == null || aggregationValueTypes.isEmpty()) && sortValueTypes != null && sortValueTypes.size() > 0)
		{
			sqlStr.append(" order by ");
			for (List<SortColumn> sortColumns : sortValueTypes.values())
				for (SortColumn sortColumn : sortColumns)
				{
					sqlStr.append(sortColumn.tableAlias + "." + sortColumn.columnName);
					if (sortColumn.ascending)
						sqlStr.append(" asc,");
					else
						sqlStr.append(" desc,");
				}
			sqlStr.deleteCharAt(sqlStr.length() - 1);
		}
		else if (groupByValueTypes != null && groupByValueTypes.size() > 0)
		{
			// In aggregation mode these aliases and columns were resolved while the select list
			// was written, so both clauses name the same columns.
			sqlStr.append(" group by ");
			for (String classId : groupByValueTypes.keySet())
				for (GroupByColumn groupByColumn : groupByValueTypes.get(classId))
				{
					sqlStr.append(groupByColumn.tableAlias + '.' + groupByColumn.columnName + ',');
				}
			sqlStr.deleteCharAt(sqlStr.length() - 1);
		}
		// Stored for getSql and toString; the parameter list was completed by the where loop
		// above.
		sql = sqlStr.toString();
	}

	/**
	 * Walks one value tree recursively and turns each leaf value that carries a search criterion
	 * into joins and SqlCondition entries. The leaf's Java type picks the branch, and the search
	 * criteria property looked up by value type id adjusts operator, empty handling and relation
	 * use. Leaves with nothing to search for add nothing. The recursion passes the same
	 * objectAlias, so all values of one criteria object hang off the same object row.
	 */
	private void extractValueConditions(UcObject criteriaObject, UcValue value, SearchCriteriaProperties searchCriteriaProperties, SqlAlias[] objectAlias)
			throws UCatalogException
	{
		// Virtual value types contribute only through a DB extension where fragment; without one
		// they are skipped.
		if (value.getValueType() != null && value.getValueType().isVirtual() && value.getValueType().getDBExtension().getDbWhere() == null)
			return;
		// Compositions add no condition themselves; each child is processed with the same aliases.
		if (value instanceof UcValueComposition)
			for (UcValue childValue : ((UcValueComposition) value).getValues())
				extractValueConditions(criteriaObject, childValue, searchCriteriaProperties, objectAlias);
		else
			if (value.getValueType() != null && value.getValueType().getDBExtension().getDbWhere() != null)
				sqlConditions.add(newComplexCondition(objectAlias[1] != null ? objectAlias[1].tableAlias : objectAlias[0].tableAlias, value.getValueType().getDBExtension().getDbWhere()));
			else
				if (value instanceof UcValueObject)
				{
					UcValueObject valueObject = (UcValueObject) value;
					// The cast expects the property registered for this value type to be a
					// ValueObjectSearchCriteriaProperty.
					ValueObjectSearchCriteriaProperty valueObjectSearchCriteriaProperty = (ValueObjectSearchCriteriaProperty) searchCriteriaProperties.getProperty(valueObject.getValueTypeId());
					// An object reference takes part when ids are given or when the property asks
					// for connection only or empty-as-value; otherwise it adds nothing.
					if (valueObject.getObjectIds() != null && valueObject.getObjectIds().size() > 0
							|| valueObject.getObjectId() != null
							|| valueObjectSearchCriteriaProperty != null && (valueObjectSearchCriteriaProperty.isConnectionOnly() || valueObjectSearchCriteriaProperty.isEmptyAsValue()))
					{
						// A relation name on the property routes the search through UC_RELATION
						// instead of the value tables.
						if (valueObjectSearchCriteriaProperty != null && valueObjectSearchCriteriaProperty.getRelationName() != null)
						{
							// add an inner join using the defined relation
							getRelationManager();
							// The relation definition is resolved by domain id and relation name
							// and supplies the parent and child class ids and the relation def id.
							UcRelationDef relationDef = relationManager.getRelationDef(searchCriteriaProperties.getDomainId(), valueObjectSearchCriteriaProperty.getRelationName());
							// Without check-existing-only the relation is joined directly: both
							// class aliases are ensured, the UC_RELATION alias links
							// OBJECTPARENTID and OBJECTCHILDID to them, and a RELATIONDEFID filter
							// keeps other relation types between the same objects out.
							if (!valueObjectSearchCriteriaProperty.isCheckExistingOnly())
							{
								// Classes reached only through a relation get a plain UC_OBJECT
								// alias with no relational table slot.
								if (!objectAliases.containsKey(relationDef.getParentClassId()))
									objectAliases.put(relationDef.getParentClassId(), newObjectAlias());
								if (!objectAliases.containsKey(relationDef.getChildClassId()))
									objectAliases.put(relationDef.getChildClassId(), newObjectAlias());
								// The relation alias is stored by relation def id so the from
								// clause lists it after the object entries.
								relationAliases.put(relationDef.getId(), newRelationAlias(null));
								sqlConditions.add(newNormalCondition(relationAliases.get(relationDef.getId()).tableAlias, "OBJECTPARENTID", objectAliases.get(relationDef.getParentClassId())[0].tableAlias,
										"OBJECTID"));
								sqlConditions.add(newNormalCondition(relationAliases.get(relationDef.getId()).tableAlias, "OBJECTCHILDID", objectAliases.get(relationDef.getChildClassId())[0].tableAlias,
										"OBJECTID"));
								// The descriptions are rendered by newArrayCondition, which quotes
								// them only when they come as a Set.
								if (valueObjectSearchCriteriaProperty.isRelationDescriptions())
									sqlConditions.add(newArrayCondition(relationAliases.get(relationDef.getId()).tableAlias, "DESCRIPTION", valueObjectSearchCriteriaProperty.getRelationDescriptions()));
								// need also condition on the relation def id to distinct another relation def types
								// if defined relation name does not specify description
								sqlConditions.add(newAtomCondition(relationAliases.get(relationDef.getId()).tableAlias, "RELATIONDEFID", relationDef.getId()));
								if (valueObject.getObjectIds() != null && valueObject.getObjectIds().size() > 0 || valueObject.getObjectId() != null)
								{
									// A list of ids is preferred; a single id is quoted here and
									// passed on as finished SQL text.
									Object objectIds = null;
									if (valueObject.getObjectIds() != null && !valueObject.getObjectIds().isEmpty())
										objectIds = valueObject.getObjectIds();
									else if (valueObject.getObjectId() != null)
										objectIds = quoteObjectId(valueObject.getObjectId());
									// Ids restrict the side named by getIsParentObject: true
									// filters the parent class alias, false the child class alias.
									if (objectIds != null)
										sqlConditions.add(newArrayCondition(objectAliases
												.get(valueObjectSearchCriteriaProperty.getIsParentObject() ? relationDef.getParentClassId() : relationDef.getChildClassId())[0].tableAlias,
												"OBJECTID", objectIds));
									else sqlConditions.add(newNullCondition(objectAliases
												.get(valueObjectSearchCriteriaProperty.getIsParentObject() ? relationDef.getParentClassId() : relationDef.getChildClassId())[0].tableAlias,
												"OBJECTID"));
								}
							}
							else
							// draw an exists condition
							{
								// Check-existing-only builds a correlated exists subquery instead
								// of joining UC_RELATION into the outer query, so each outer row
								// appears once however many relations match.
								StringBuilder objectIdsStr = new StringBuilder();
								// Ids are quoted one by one, e.g. ids a and b give 'a','b'.
								if (valueObject.getObjectIds() != null && valueObject.getObjectIds().size() > 0)
								{
									for (String objectId : valueObject.getObjectIds())
									{
										objectIdsStr.append(quoteObjectId(objectId));
										objectIdsStr.append(',');
									}
									objectIdsStr.deleteCharAt(objectIdsStr.length() - 1);
								}
								else if (valueObject.getObjectId() != null)
									objectIdsStr.append(quoteObjectId(valueObject.getObjectId()));
								StringBuilder relationDescriptionsStr = new StringBuilder();
								// An empty description list becomes '' so the in list stays
								// syntactically complete.
								if (valueObjectSearchCriteriaProperty.isRelationDescriptions())
								{
									for (String relationDescription : valueObjectSearchCriteriaProperty.getRelationDescriptions())
									{
										relationDescriptionsStr.append(toSqlLiteral(relationDescription));
										relationDescriptionsStr.append(',');
									}
									if (relationDescriptionsStr.length() > 0)
										relationDescriptionsStr.deleteCharAt(relationDescriptionsStr.length() - 1);
									else
										relationDescriptionsStr.append("''");
								}
								// The searched side is the subquery's own uc_object named object,
								// restricted by the ids; the other side is correlated to the outer
								// alias of the relation's other class, which is created if
								// missing.
								String parentObjectAlias = null;
								String childObjectAlias = null;
								// the searched object is bound to the "object" alias of the subquery,
								// the other side of the relation uses its object alias
								if (valueObjectSearchCriteriaProperty.getIsParentObject())
								{
									parentObjectAlias = "object";
									if (!objectAliases.containsKey(relationDef.getChildClassId()))
										objectAliases.put(relationDef.getChildClassId(), newObjectAlias());
									childObjectAlias = objectAliases.get(relationDef.getChildClassId())[0].tableAlias;
								}
								else
								{
									childObjectAlias = "object";
									if (!objectAliases.containsKey(relationDef.getParentClassId()))
										objectAliases.put(relationDef.getParentClassId(), newObjectAlias());
									parentObjectAlias = objectAliases.get(relationDef.getParentClassId())[0].tableAlias;
								}
								// E.g. for a parent-side search: exists (select
								// uc_relation.relationid from uc_relation, uc_object object where
								// uc_relation.objectparentid = object.OBJECTID and
								// uc_relation.objectchildid = o1.OBJECTID and
								// uc_relation.relationdefid = <id> and object.OBJECTID in ('a'));
								// isNot turns it into not exists.
								sqlConditions.add(newExistsCondition(
										"select uc_relation.relationid from uc_relation, uc_object object where uc_relation.objectparentid = " + parentObjectAlias + ".OBJECTID and uc_relation.objectchildid = "
												+ childObjectAlias + ".OBJECTID and uc_relation.relationdefid = " + relationDef.getId()
												+ (valueObjectSearchCriteriaProperty.isRelationDescriptions() ? " and uc_relation.DESCRIPTION in ("
														+ relationDescriptionsStr.toString()
														+ ")" : "") + (objectIdsStr.length() > 0 ? " and object.OBJECTID in (" + objectIdsStr.toString() + ")" : ""),
										valueObjectSearchCriteriaProperty != null ? valueObjectSearchCriteriaProperty.isNot() : false));
							}
						}
						else
						{
							// try to get a directly defined property - in such case we need only to extract one parameter
							String tableAlias = null;
							// Without a relation name the reference is read from a relational
							// column named after the value type, or else from UC_VALUE joined to
							// UC_VALUEOBJECT.
							String dbColumn = null;
							if (objectAlias[1] != null)
							{
								UcObject relationalObject = criteriaObject;
								if (relationalObject.getSqlColumnName(valueObject.getValueType().getName()) != null)
								{
									tableAlias = objectAlias[1].tableAlias;
									dbColumn = relationalObject.getSqlColumnName(valueObject.getValueType().getName());
								}
							}
							if (tableAlias == null)
							// no column mapping
							{
								SqlAlias[] valueAliases = newValueAlias(objectAlias[0].tableAlias, value.getValueType());
								// Registering the pair lets later select, aggregation and sort
								// requests for the same type read this joined row.
								this.valueAliases.put(valueObject.getValueTypeId(), valueAliases);
								sqlConditions.add(newNormalCondition(objectAlias[0].tableAlias, "OBJECTID", valueAliases[0].tableAlias, "OBJECTID"));
								sqlConditions.add(newNormalCondition(valueAliases[0].tableAlias, "VALUEID", valueAliases[1].tableAlias, "VALUEOBJECTID"));
								sqlConditions.add(newAtomCondition(valueAliases[0].tableAlias, "VALUETYPEID", value.getValueTypeId()));
								tableAlias = valueAliases[1].tableAlias;
								dbColumn = "OBJECTID";
							}
							// Ids or empty-as-value filter the referenced id: ids give an in list,
							// empty-as-value without ids gives is null.
							if (valueObject.getObjectIds() != null && valueObject.getObjectIds().size() > 0 || valueObject.getObjectId() != null
									|| valueObject.getObjectId() == null && valueObjectSearchCriteriaProperty != null && valueObjectSearchCriteriaProperty.isEmptyAsValue())
							{
								Object objectIds = null;
								if (valueObject.getObjectIds() != null && !valueObject.getObjectIds().isEmpty())
									objectIds = valueObject.getObjectIds();
								else if (valueObject.getObjectId() != null)
									objectIds = quoteObjectId(valueObject.getObjectId());
								if (objectIds != null)
									sqlConditions.add(newArrayCondition(tableAlias, dbColumn, objectIds));
								else sqlConditions.add(newNullCondition(tableAlias, dbColumn));
							}
							else
							{
								// Connection-only without ids joins the alias of the class from
								// getValueTypeObject() to the reference column, so a match needs
								// an existing object of that class, e.g.
								// o0v0o.OBJECTID=o1.OBJECTID.
								if (!objectAliases.containsKey(valueObject.getValueTypeObject().getClassId()))
									objectAliases.put(valueObject.getValueTypeObject().getClassId(), newObjectAlias());
								sqlConditions.add(newNormalCondition(tableAlias, dbColumn, objectAliases.get(valueObject.getValueTypeObject().getClassId())[0].tableAlias, "OBJECTID"));
							}
						}
					}
				}
				else
					if (value instanceof UcValueList)
					{
						UcValueList valueList = (UcValueList) value;
						// An empty or missing selection adds no condition.
						if (valueList.getListItems() == null || valueList.getListItems().size() == 0)
							return;
						// Relational classes hold the item index in the mapped column, so indexes
						// are matched as quoted strings, e.g. indexes 2 and 5 give in ('2','5').
						if (objectAlias[1] != null && criteriaObject.getSqlColumnName(valueList.getValueType().getName()) != null)
						{
							// the relational column holds the list item index
							StringBuilder listItemIdsStr = new StringBuilder();
							for (UcListItem listItem : valueList.getListItems())
							{
								listItemIdsStr.append(toSqlLiteral(String.valueOf(listItem.getIndex())));
								listItemIdsStr.append(',');
							}
							listItemIdsStr.deleteCharAt(listItemIdsStr.length() - 1);
							sqlConditions.add(
									newArrayCondition(objectAlias[1].tableAlias, criteriaObject.getSqlColumnName(valueList.getValueType().getName()), listItemIdsStr.toString()));
						}
						else
						{
							// Otherwise item ids are quoted and tested with an exists subquery on
							// the link table, so an object matches when its list holds any of the
							// given items.
							StringBuilder listItemIdsStr = new StringBuilder();
							for (UcListItem listItem : valueList.getListItems())
							{
								listItemIdsStr.append(toSqlLiteral(String.valueOf(listItem.getId())));
								listItemIdsStr.append(',');
							}
							listItemIdsStr.deleteCharAt(listItemIdsStr.length() - 1);
							// store standard value
							SqlAlias[] valueAliases = newValueAlias(objectAlias[0].tableAlias, value.getValueType());
							// Registering the pair lets later select, aggregation and sort
							// requests for this type reuse the joined row.
							this.valueAliases.put(value.getValueTypeId(), valueAliases);
							sqlConditions.add(newNormalCondition(objectAlias[0].tableAlias, "OBJECTID", valueAliases[0].tableAlias, "OBJECTID"));
							sqlConditions.add(newNormalCondition(valueAliases[0].tableAlias, "VALUEID", valueAliases[1].tableAlias, "VALUELISTID"));
							sqlConditions.add(newAtomCondition(valueAliases[0].tableAlias, "VALUETYPEID", value.getValueTypeId()));
							sqlConditions.add(newExistsCondition(
									"select uc_valuelistlistitem.valuelistid from uc_valuelistlistitem where uc_valuelistlistitem.VALUELISTID = " + valueAliases[1].tableAlias
											+ ".VALUELISTID and uc_valuelistlistitem.LISTITEMID in (" + listItemIdsStr + ")",
									false));
						}
					}

					else
						if (value instanceof UcValueText)
						{
							UcValueText valueText = (UcValueText) value;
							// The cast expects the property registered for this value type to be a
							// ValueTextSearchCriteriaProperty.
							ValueTextSearchCriteriaProperty valueTextSearchCriteriaProperty = (ValueTextSearchCriteriaProperty) searchCriteriaProperties.getProperty(valueText.getValueTypeId());
							// Text takes part when non-empty or when the property treats empty as
							// a value.
							if (valueText.getText() != null && valueText.getText().length() > 0
									|| valueTextSearchCriteriaProperty != null && valueTextSearchCriteriaProperty.isEmptyAsValue())
							{
								String tableAlias = null;
								String dbColumn = null;
								if (objectAlias[1] != null)
								{
									UcObject relationalObject = criteriaObject;
									if (relationalObject.getSqlColumnName(value.getValueType().getName()) != null)
									{
										tableAlias = objectAlias[1].tableAlias;
										dbColumn = relationalObject.getSqlColumnName(value.getValueType().getName());
									}
								}
								if (tableAlias == null)
								// no column mapping
								{
									SqlAlias[] valueAliases = newValueAlias(objectAlias[0].tableAlias, value.getValueType());
									this.valueAliases.put(value.getValueTypeId(), valueAliases);
									sqlConditions.add(newNormalCondition(objectAlias[0].tableAlias, "OBJECTID", valueAliases[0].tableAlias, "OBJECTID"));
									sqlConditions.add(newNormalCondition(valueAliases[0].tableAlias, "VALUEID", valueAliases[1].tableAlias, "VALUETEXTID"));
									sqlConditions.add(newAtomCondition(valueAliases[0].tableAlias, "VALUETYPEID", value.getValueTypeId()));
									tableAlias = valueAliases[1].tableAlias;
									dbColumn = "TEXT";
								}
								// Three outcomes: empty text with empty-as-value gives is null; a
								// property with an operator other than LIKE adds an equality only
								// for EQ and nothing for other operators; no property or LIKE
								// gives a like condition, e.g. ab* becomes ab%.
								if (valueTextSearchCriteriaProperty != null && valueTextSearchCriteriaProperty.isEmptyAsValue() && (valueText.getText() == null || valueText.getText().length() == 0))
									sqlConditions.add(newNullCondition(tableAlias, dbColumn));
								else if (valueTextSearchCriteriaProperty != null && valueTextSearchCriteriaProperty.getOperator() != ValueSearchCriteriaProperty.OPERATOR_LIKE)
								{
									if (valueTextSearchCriteriaProperty.getOperator() == ValueSearchCriteriaProperty.OPERATOR_EQ)
										sqlConditions.add(newAtomCondition(tableAlias, dbColumn, valueText.getText()));
								}
								else sqlConditions
										.add(newLikeCondition(tableAlias, dbColumn, valueText.getText(), valueTextSearchCriteriaProperty != null ? valueTextSearchCriteriaProperty.isIgnoreCase() : false));
							}
						}

						else
							if (value instanceof UcValueInteger)
							{
								UcValueInteger valueInteger = (UcValueInteger) value;
								ValueIntegerSearchCriteriaProperty valueIntegerSearchCriteriaProperty = (ValueIntegerSearchCriteriaProperty) searchCriteriaProperties
										.getProperty(valueInteger.getValueTypeId());
								// Zero counts as no criterion unless several values are given or
								// empty-as-value is set; in the last case a zero value is compared
								// with =, not with is null.
								if (valueInteger.getValue() != 0 || valueInteger.isValues()
										|| valueIntegerSearchCriteriaProperty != null && valueIntegerSearchCriteriaProperty.isEmptyAsValue())
								{
									String tableAlias = null;
									String dbColumn = null;
									if (objectAlias[1] != null)
									{
										UcObject relationalObject = criteriaObject;
										if (relationalObject.getSqlColumnName(value.getValueType().getName()) != null)
										{
											tableAlias = objectAlias[1].tableAlias;
											dbColumn = relationalObject.getSqlColumnName(value.getValueType().getName());
										}
									}
									if (tableAlias == null)
									// no column mapping
									{
										SqlAlias[] valueAliases = newValueAlias(objectAlias[0].tableAlias, value.getValueType());
										this.valueAliases.put(value.getValueTypeId(), valueAliases);
										sqlConditions.add(newNormalCondition(objectAlias[0].tableAlias, "OBJECTID", valueAliases[0].tableAlias, "OBJECTID"));
										sqlConditions.add(newNormalCondition(valueAliases[0].tableAlias, "VALUEID", valueAliases[1].tableAlias, "VALUEINTEGERID"));
										sqlConditions.add(newAtomCondition(valueAliases[0].tableAlias, "VALUETYPEID", value.getValueTypeId()));
										tableAlias = valueAliases[1].tableAlias;
										dbColumn = "VALUE";
									}
									// Several values are joined by TextUtils with commas into an
									// in list; a single value is bound as an INTEGER parameter.
									if (valueInteger.isValues())
										sqlConditions.add(newArrayCondition(tableAlias, dbColumn, TextUtils.objectCollection2String(valueInteger.getValues(), ",")));
									else sqlConditions.add(newAtomCondition(tableAlias, dbColumn, valueInteger.getValue()));
								}
							}

							else
								if (value instanceof UcValueDate)
								{
									UcValueDate valueDate = (UcValueDate) value;
									ValueDateSearchCriteriaProperty valueDateSearchCriteriaProperty = (ValueDateSearchCriteriaProperty) searchCriteriaProperties
											.getProperty(valueDate.getValueTypeId());
									// A date takes part when set or when empty-as-value is on.
									if (valueDate.getValue() != null
											|| valueDateSearchCriteriaProperty != null && valueDateSearchCriteriaProperty.isEmptyAsValue())
									{
										String tableAlias = null;
										String dbColumn = null;
										if (objectAlias[1] != null)
										{
											UcObject relationalObject = criteriaObject;
											if (relationalObject.getSqlColumnName(value.getValueType().getName()) != null)
											{
												tableAlias = objectAlias[1].tableAlias;
												dbColumn = relationalObject.getSqlColumnName(value.getValueType().getName());
											}
										}
										if (tableAlias == null)
										// no column mapping
										{
											SqlAlias[] valueAliases = newValueAlias(objectAlias[0].tableAlias, value.getValueType());
											this.valueAliases.put(value.getValueTypeId(), valueAliases);
											sqlConditions.add(newNormalCondition(objectAlias[0].tableAlias, "OBJECTID", valueAliases[0].tableAlias, "OBJECTID"));
											sqlConditions.add(newNormalCondition(valueAliases[0].tableAlias, "VALUEID", valueAliases[1].tableAlias, "VALUEDATEID"));
											sqlConditions.add(newAtomCondition(valueAliases[0].tableAlias, "VALUETYPEID", value.getValueTypeId()));
											tableAlias = valueAliases[1].tableAlias;
											dbColumn = "VALUE";
										}
										// With no property the comparison defaults to EQ, so the
										// true orNull has no effect; an unset date with
										// empty-as-value becomes is null.
										if (valueDate.getValue() != null)
											sqlConditions.add(newAtomCondition(tableAlias, dbColumn, valueDate.getValue(),
													valueDateSearchCriteriaProperty != null ? valueDateSearchCriteriaProperty.getOperator() : ValueSearchCriteriaProperty.OPERATOR_EQ,
													valueDateSearchCriteriaProperty != null ? valueDateSearchCriteriaProperty.isOrNull() : true));
										else sqlConditions.add(newNullCondition(tableAlias, dbColumn));
										// An additional value adds a second bound on the same
										// column, e.g. GE d1 plus additional LE d2 gives (col>=?)
										// and (col<=?), a range.
										if (valueDateSearchCriteriaProperty != null && valueDateSearchCriteriaProperty.getAdditionalValue() != null)
											sqlConditions.add(newAtomCondition(tableAlias, dbColumn, valueDateSearchCriteriaProperty.getAdditionalValue(),
													valueDateSearchCriteriaProperty != null ? valueDateSearchCriteriaProperty.getAdditionalOperator() : ValueSearchCriteriaProperty.OPERATOR_EQ,
													valueDateSearchCriteriaProperty != null ? valueDateSearchCriteriaProperty.isAdditionalOrNull() : true));
									}
								}

								else
									if (value instanceof UcValueDateTime)
									{
										UcValueDateTime valueDateTime = (UcValueDateTime) value;
										ValueDateSearchCriteriaProperty valueDateSearchCriteriaProperty = (ValueDateSearchCriteriaProperty) searchCriteriaProperties
												.getProperty(valueDateTime.getValueTypeId());
										// Same handling as dates, on UC_VALUEDATETIME through
										// VALUEDATETIMEID.
										if (valueDateTime.getValue() != null
												|| valueDateSearchCriteriaProperty != null && valueDateSearchCriteriaProperty.isEmptyAsValue())
										{
											String tableAlias = null;
											String dbColumn = null;
											if (objectAlias[1] != null)
											{
												UcObject relationalObject = criteriaObject;
												if (relationalObject.getSqlColumnName(value.getValueType().getName()) != null)
												{
													tableAlias = objectAlias[1].tableAlias;
													dbColumn = relationalObject.getSqlColumnName(value.getValueType().getName());
												}
											}
											if (tableAlias == null)
											// no column mapping
											{
												SqlAlias[] valueAliases = newValueAlias(objectAlias[0].tableAlias, value.getValueType());
												this.valueAliases.put(value.getValueTypeId(), valueAliases);
												sqlConditions.add(newNormalCondition(objectAlias[0].tableAlias, "OBJECTID", valueAliases[0].tableAlias, "OBJECTID"));
												sqlConditions.add(newNormalCondition(valueAliases[0].tableAlias, "VALUEID", valueAliases[1].tableAlias, "VALUEDATETIMEID"));
												sqlConditions.add(newAtomCondition(valueAliases[0].tableAlias, "VALUETYPEID", value.getValueTypeId()));
												tableAlias = valueAliases[1].tableAlias;
												dbColumn = "VALUE";
											}
											if (valueDateTime.getValue() != null)
												sqlConditions.add(newAtomCondition(tableAlias, dbColumn, valueDateTime.getValue(),
														valueDateSearchCriteriaProperty != null ? valueDateSearchCriteriaProperty.getOperator() : ValueSearchCriteriaProperty.OPERATOR_EQ,
														valueDateSearchCriteriaProperty != null ? valueDateSearchCriteriaProperty.isOrNull() : true));
											else sqlConditions.add(newNullCondition(tableAlias, dbColumn));
											if (valueDateSearchCriteriaProperty != null && valueDateSearchCriteriaProperty.getAdditionalValue() != null)
												sqlConditions.add(newAtomCondition(tableAlias, dbColumn, valueDateSearchCriteriaProperty.getAdditionalValue(),
														valueDateSearchCriteriaProperty != null ? valueDateSearchCriteriaProperty.getAdditionalOperator()
																: ValueSearchCriteriaProperty.OPERATOR_EQ,
														valueDateSearchCriteriaProperty != null ? valueDateSearchCriteriaProperty.isAdditionalOrNull() : true));
										}
									}

									else
										if (value instanceof UcValueBoolean)
										{
											UcValueBoolean valueBoolean = (UcValueBoolean) value;
											ValueSearchCriteriaProperty valueSearchCriteriaProperty = searchCriteriaProperties
													.getProperty(valueBoolean.getValueTypeId());
											// False adds nothing unless empty-as-value is set, in
											// which case the column must equal false.
											if (valueBoolean.getValue() == true || valueSearchCriteriaProperty != null && valueSearchCriteriaProperty.isEmptyAsValue())
											{
												String tableAlias = null;
												String dbColumn = null;
												if (objectAlias[1] != null)
												{
													UcObject relationalObject = criteriaObject;
													if (relationalObject.getSqlColumnName(value.getValueType().getName()) != null)
													{
														tableAlias = objectAlias[1].tableAlias;
														dbColumn = relationalObject.getSqlColumnName(value.getValueType().getName());
													}
												}
												if (tableAlias == null)
												// no column mapping
												{
													SqlAlias[] valueAliases = newValueAlias(objectAlias[0].tableAlias, value.getValueType());
													this.valueAliases.put(value.getValueTypeId(), valueAliases);
													sqlConditions.add(newNormalCondition(objectAlias[0].tableAlias, "OBJECTID", valueAliases[0].tableAlias, "OBJECTID"));
													sqlConditions.add(newNormalCondition(valueAliases[0].tableAlias, "VALUEID", valueAliases[1].tableAlias, "VALUEBOOLEANID"));
													sqlConditions.add(newAtomCondition(valueAliases[0].tableAlias, "VALUETYPEID", value.getValueTypeId()));
													tableAlias = valueAliases[1].tableAlias;
													dbColumn = "VALUE";
												}
												// The value reaches newAtomCondition as a Boolean
												// and is bound as BOOLEAN.
												sqlConditions.add(newAtomCondition(tableAlias, dbColumn, valueBoolean.getValue()));
											}
										}
	}

	/**
	 * Binds the collected parameters to a statement prepared from getSql, in list order starting
	 * at index 1; it has to follow generateSql, since only createSql fills the list.
	 */
	public void fillSqlParameters(PreparedStatement preparedStatement) throws SQLException
	{
		if (hasParameters())
		{
			int parameterIndex = 1;
			for (SqlParameter sqlParameter : parameters)
			{
				// The setter follows the recorded type and the value is cast to match, so a null
				// INTEGER or BOOLEAN value fails when unboxed.
				switch (sqlParameter.parameterSqlTypeId)
				{
					case Types.INTEGER:
						preparedStatement.setInt(parameterIndex++, (Integer) sqlParameter.parameterValue);
						break;
					case Types.BOOLEAN:
						preparedStatement.setBoolean(parameterIndex++, (Boolean) sqlParameter.parameterValue);
						break;
					case Types.VARCHAR:
						preparedStatement.setString(parameterIndex++, (String) sqlParameter.parameterValue);
						break;
					case Types.TIMESTAMP:
						// Dates are bound as a Timestamp of the same millisecond instant.
						preparedStatement.setTimestamp(parameterIndex++, new Timestamp(((Date) sqlParameter.parameterValue).getTime()));
						break;
				}
			}
		}
	}

	private void getRelationManager() throws UCatalogException
	{
		// Looked up once through InitialContextManager under UcRelationManagerRemote and cached
		// for later relation criteria.
		if (relationManager == null)
			relationManager = (IRelationManager) InitialContextManager.lookup("UcRelationManagerRemote");
	}

	// endregion

	// region HELPER METHODS

	private SqlAlias[] newObjectAlias(UcObject object)
	{
		// Slot 0 is the UC_OBJECT alias o<n>, slot 1 the class table aliased o<n>r when the class
		// is relational; e.g. the third alias created is o2 and its relational alias o2r.
		SqlAlias[] objectAliases = new SqlAlias[2]; // store also object alias plus possible relational alias
		StringBuilder tableAliasStr = new StringBuilder();
		tableAliasStr.append('o');
		tableAliasStr.append(objectAliasSequence++);
		objectAliases[0] = new SqlAlias();
		objectAliases[0].tableAlias = tableAliasStr.toString();
		objectAliases[0].tableName = "UC_OBJECT";
		if (object.getUcClass().getIsRelational())
		{
			objectAliases[1] = new SqlAlias();
			objectAliases[1].tableAlias = objectAliases[0].tableAlias + "r";
			objectAliases[1].tableName = object.getTableName();
		}
		else
			objectAliases[1] = null;
		return objectAliases;
	}

	private void checkRelationalObjectAlias(SqlAlias[] objectAliases, UcObject object)
	{
		// Runs for a repeated class; a relational class gets a fresh slot-1 entry carrying this
		// object's table name, and a non-relational one leaves the slot as it was.
		if (object.getUcClass().getIsRelational())
		{
			objectAliases[1] = new SqlAlias();
			objectAliases[1].tableAlias = objectAliases[0].tableAlias + "r";
			objectAliases[1].tableName = object.getTableName();
		}
	}

	private SqlAlias[] newObjectAlias()
	{
		// Used for classes reached through relations or object references, which get no relational
		// table slot here.
		SqlAlias[] objectAliases = new SqlAlias[2]; // store also object alias plus possible relational alias
		StringBuilder tableAliasStr = new StringBuilder();
		tableAliasStr.append('o');
		tableAliasStr.append(objectAliasSequence++);
		objectAliases[0] = new SqlAlias();
		objectAliases[0].tableAlias = tableAliasStr.toString();
		objectAliases[0].tableName = "UC_OBJECT";
		objectAliases[1] = null;
		return objectAliases;
	}

	private SqlAlias newRelationAlias(String aliasPrefix)
	{
		SqlAlias alias = new SqlAlias();
		StringBuilder tableAliasStr = new StringBuilder();
		if (aliasPrefix != null)
			tableAliasStr.append(aliasPrefix);
		alias.tableName = "UC_RELATION";
		// The callers here pass no prefix, giving r0, r1 and so on.
		tableAliasStr.append('r');
		tableAliasStr.append(relationAliasSequence++);
		alias.tableAlias = tableAliasStr.toString();
		return alias;
	}

	private SqlAlias newHelperAlias(String tableName, String aliasPrefix)
	{
		SqlAlias alias = new SqlAlias();
		StringBuilder tableAliasStr = new StringBuilder();
		if (aliasPrefix != null)
			tableAliasStr.append(aliasPrefix);
		// E.g. prefix o0 with counter 0 gives o0h0.
		tableAliasStr.append('h');
		tableAliasStr.append(helperAliasSequence++);
		alias.tableAlias = tableAliasStr.toString();
		alias.tableName = tableName;
		return alias;
	}

	private SqlAlias[] newValueAlias(String aliasPrefix, UcValueType valueType)
	{
		SqlAlias[] valueAliases = new SqlAlias[2];
		StringBuilder tableAliasStr = new StringBuilder();
		if (aliasPrefix != null)
			tableAliasStr.append(aliasPrefix);
		// The counter is shared with the sort join aliases, so aliases such as o0v2 and o0sortv3
		// take distinct numbers.
		tableAliasStr.append('v');
		tableAliasStr.append(valueAliasSequence++);
		valueAliases[0] = new SqlAlias();
		valueAliases[0].tableAlias = tableAliasStr.toString();
		valueAliases[0].tableName = "UC_VALUE";
		// The typed table and alias suffix follow the metatype, e.g. prefix o1, counter 3 and TEXT
		// give o1v3 and o1v3t on UC_VALUETEXT; a metatype outside these cases leaves the second
		// alias's name and table null.
		valueAliases[1] = new SqlAlias();
		// fill additional value details
		switch (valueType.getMetaType().getId())
		{
			case Constants.METATYPE_TEXT:
				valueAliases[1].tableAlias = valueAliases[0].tableAlias + 't';
				valueAliases[1].tableName = "UC_VALUETEXT";
				break;
			case Constants.METATYPE_DATE:
				valueAliases[1].tableAlias = valueAliases[0].tableAlias + 'd';
				valueAliases[1].tableName = "UC_VALUEDATE";
				break;
			case Constants.METATYPE_DATETIME:
				valueAliases[1].tableAlias = valueAliases[0].tableAlias + "dt";
				valueAliases[1].tableName = "UC_VALUEDATETIME";
				break;
			case Constants.METATYPE_LIST:
				valueAliases[1].tableAlias = valueAliases[0].tableAlias + 'l';
				valueAliases[1].tableName = "UC_VALUELIST";
				break;
			case Constants.METATYPE_INTEGER:
				valueAliases[1].tableAlias = valueAliases[0].tableAlias + 'i';
				valueAliases[1].tableName = "UC_VALUEINTEGER";
				break;
			case Constants.METATYPE_BOOLEAN:
				valueAliases[1].tableAlias = valueAliases[0].tableAlias + 'b';
				valueAliases[1].tableName = "UC_VALUEBOOLEAN";
				break;
			case Constants.METATYPE_OBJECT:
				valueAliases[1].tableAlias = valueAliases[0].tableAlias + 'o';
				valueAliases[1].tableName = "UC_VALUEOBJECT";
				break;
			case Constants.METATYPE_UUID:
				valueAliases[1].tableAlias = valueAliases[0].tableAlias + "uu";
				valueAliases[1].tableName = "UC_VALUEUUID";
				break;
		}
		return valueAliases;
	}

	private SqlAtomCondition newAtomCondition(String tableAlias, String columnName, Object value)
	{
		// Defaults the operator to EQ and, through the next overload, orNull to false.
		return newAtomCondition(tableAlias, columnName, value, ValueSearchCriteriaProperty.OPERATOR_EQ);
	}

	private SqlAtomCondition newAtomCondition(String tableAlias, String columnName, Object value, int operator)
	{
		return newAtomCondition(tableAlias, columnName, value, operator, false);
	}

	private SqlAtomCondition newAtomCondition(String tableAlias, String columnName, Object value, int operator, boolean orNull)
	{
		SqlAtomCondition sqlAtomCondition = new SqlAtomCondition();
		sqlAtomCondition.tableAliasLeft = tableAlias;
		sqlAtomCondition.columnNameLeft = columnName;
		// The JDBC type comes from the value's Java class; any other class leaves sqlType at its
		// default, which fillSqlParameters does not bind.
		if (value instanceof Integer)
			sqlAtomCondition.sqlType = Types.INTEGER;
		else if (value instanceof Boolean)
			sqlAtomCondition.sqlType = Types.BOOLEAN;
		else if (value instanceof String)
			sqlAtomCondition.sqlType = Types.VARCHAR;
		else if (value instanceof Date)
		{
			sqlAtomCondition.sqlType = Types.TIMESTAMP;
			// orNull is kept only for Date values; for the others it stays false whatever the
			// caller passes.
			sqlAtomCondition.orNull = orNull;
		}
		sqlAtomCondition.value = value;
		sqlAtomCondition.operator = operator;
		return sqlAtomCondition;
	}

	private SqlLikeCondition newLikeCondition(String tableAlias, String columnName, String value, boolean ignoreCase)
	{
		SqlLikeCondition sqlLikeCondition = new SqlLikeCondition();
		sqlLikeCondition.tableAliasLeft = tableAlias;
		sqlLikeCondition.columnNameLeft = columnName;
		// Asterisks become SQL % wildcards, e.g. Ab* becomes Ab%, or ab% with ignoreCase; the
		// value must not be null.
		sqlLikeCondition.value = value.replaceAll("\\*", "%");
		if (ignoreCase)
			sqlLikeCondition.value = sqlLikeCondition.value.toLowerCase();
		sqlLikeCondition.ignoreCase = ignoreCase;
		return sqlLikeCondition;
	}

	private SqlNormalCondition newNormalCondition(String tableAliasLeft, String columnNameLeft, String tableAliasRight, String columnNameRight)
	{
		SqlNormalCondition sqlNormalCondition = new SqlNormalCondition();
		sqlNormalCondition.tableAliasLeft = tableAliasLeft;
		sqlNormalCondition.columnNameLeft = columnNameLeft;
		sqlNormalCondition.tableAliasRight = tableAliasRight;
		sqlNormalCondition.columnNameRight = columnNameRight;
		return sqlNormalCondition;
	}

	private SqlExistsCondition newExistsCondition(String existsSql, boolean not)
	{
		SqlExistsCondition sqlExistsCondition = new SqlExistsCondition();
		sqlExistsCondition.existsSql = existsSql;
		sqlExistsCondition.not = not;
		return sqlExistsCondition;
	}

	/**
	 * A Set of strings is quoted element by element and must hold at least one non-null element
	 * for the trailing-comma trim; any other object is inserted through toString as finished SQL
	 * text.
	 */
	private SqlArrayCondition newArrayCondition(String tableAlias, String columnName, Object values)
	{
		SqlArrayCondition sqlArrayCondition = new SqlArrayCondition();
		sqlArrayCondition.tableAlias = tableAlias;
		sqlArrayCondition.columnName = columnName;
		// extract the values
		if (values instanceof Set)
		{
			StringBuilder valuesStr = new StringBuilder();
			for (String value : (Set<String>) values)
			{
				// A null element is not listed but turns on the or-is-null form.
				if (value == null)
					sqlArrayCondition.nullInArray = true;
				else
				{
					valuesStr.append(quoteObjectId(value));
					valuesStr.append(',');
				}
			}
			valuesStr.deleteCharAt(valuesStr.length() - 1);
			sqlArrayCondition.values = valuesStr.toString();
		}
		else sqlArrayCondition.values = values.toString();
		return sqlArrayCondition;
	}

	private SqlNullCondition newNullCondition(String tableAlias, String columnName)
	{
		SqlNullCondition sqlNullCondition = new SqlNullCondition();
		sqlNullCondition.tableAlias = tableAlias;
		sqlNullCondition.columnName = columnName;
		return sqlNullCondition;
	}

	private SqlComplexCondition newComplexCondition(String tableAlias, String sql)
	{
		SqlComplexCondition sqlComplexCondition = new SqlComplexCondition();
		// Every ___ALIAS___ token in the fragment becomes the given alias, e.g. ___ALIAS___.X = 1
		// with alias o0r becomes o0r.X = 1.
		sqlComplexCondition.sql = sql.replaceAll("___ALIAS___", tableAlias);
		return sqlComplexCondition;
	}

	private static String toSqlLiteral(String value)
	{
		// Doubles each single quote and wraps the result in quotes, e.g. a'b becomes 'a''b'.
		return "'" + value.replace("'", "''") + "'";
	}

	private static String quoteObjectId(String value)
	{
		// A value that already parses as a comma-separated list of quoted literals, such as
		// 'a','b', passes through unchanged; anything else is quoted as one literal.
		if (value.startsWith("'") && isQuotedLiteralList(value))
			return value;
		return toSqlLiteral(value);
	}

	private static boolean isQuotedLiteralList(String value)
	{
		// Scans literal by literal: an opening quote, any characters with doubled quotes as
		// escapes, a closing quote, then either the end of the string or a comma and optional
		// spaces before the next literal.
		int i = 0;
		int length = value.length();
		while (i < length && value.charAt(i) == '\'')
		{
			i++;
			while (true)
			{
				if (i >= length)
					return false;
				if (value.charAt(i) == '\'')
				{
					// A doubled quote is an escaped quote inside the literal, not its end.
					if (i + 1 < length && value.charAt(i + 1) == '\'')
					{
						i += 2;
						continue;
					}
					break;
				}
				i++;
			}
			i++;
			// Ending right after a closing quote is the only way to return true; e.g. 'a''b', 'c'
			// is accepted, while 'a'x or a list ending in a comma is rejected.
			if (i == length)
				return true;
			if (value.charAt(i) != ',')
				return false;
			i++;
			while (i < length && value.charAt(i) == ' ')
				i++;
		}
		return false;
	}

	// endregion

	// region PUBLIC API

	@Override
	public String toString()
	{
		// Shows the SQL followed by the bound values in list order, which is also their binding
		// order.
		return sql + " [parameters: " + parameters + "]";
	}

	// endregion

}
