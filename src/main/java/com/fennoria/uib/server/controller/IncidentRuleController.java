/*
 * Reads incident rules from the UIB_INCIDENTRULE table through a PostgreSQL data source found by a
 * JNDI lookup. It can return the matching rule numbers as one comma-joined string, JSON strings
 * per rule with responsibility areas merged in, or rule objects for one category. The rule numbers
 * (RNUMBER) that searchIncidentRuleIds returns are the same keys that getJSONIncidentRuleByIds
 * selects by. Each method opens and closes its own connection, so no state is shared between
 * calls. Any failure is rethrown as SOZException with the database-access error code.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncidentRule;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.ui.proxy.smartclient.data.ObjectResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * IncidentRule controller object
 */
public class IncidentRuleController extends ADataController {

	/**
	 * Shared by all methods, which log their input at info level before touching the database.
	 */
	private static Logger logger	= Logger.getLogger(IncidentRuleController.class);

	/**
	 * Поиск id правил инцидентов по категории.
	 * 
	 * @param criteriaIncidentRule Объект-значение для поиска правил инцидентов.
	 * @param sortFieldName Наименование типа параметра для сортировки результата.
	 * @param sortAscending Признак "направление сортировки по возрастанию" результата поиска правил инцидентов.
	 * Значение {@code true} указывает на сортировку по возрастанию, значение {@code false} - по убыванию.
	 * 
	 * @return                           Идентификаторы объектов правил инцидентов через запятую.
	 * 
	 * @throws  SOZException             В случае возникновения прочих ошибок.
	 */
	public String searchIncidentRuleIds(UibIncidentRule criteriaIncidentRule, 
			                            String sortFieldName, boolean sortAscending) throws SOZException {
		// Treats the category list as holding at most one item and logs only that item's name, or
		// a fixed all-categories text when the list is empty.
		logger.info("IncidentRuleController >> searchIncidentRuleIds --> " + 
			   (criteriaIncidentRule.getCategoryList().isEmpty() ? "все категории" :
				criteriaIncidentRule.getCategoryList().getSingleListItem().getName()));

		// Both handles start as null so the finally block can tell what was actually opened.
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			// The data source is looked up on every call, and no connection outlives the method.
			DataSource dataSource = (DataSource) 
					InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			//Установка сортировки
			String orderBy = sortFieldName != null && !"".equals(sortFieldName) ?
					         criteriaIncidentRule.getValueType().getValueTypeByValueTypeName(sortFieldName).getRelationalColumn() : null;
			// orderBy is non-null only for a non-empty sortFieldName, which is first mapped to its
			// relational column through the criteria's value type.
			if (orderBy != null) {
				// Wrapping the column in to_number sorts rule numbers numerically: 9 comes before
				// 10, whereas a text comparison would put '10' before '9'.
				if (sortFieldName.equals("Type_IncidentRule_RuleNumber"))
					orderBy = "to_number(" + orderBy + ")";
				// The direction goes after any to_number wrapper, giving for example
				// "to_number(col) desc".
				if (!sortAscending)
					orderBy += " desc";
			}
			// With no sort field the clause is empty; otherwise it gets a leading space so it
			// stays separate from the preceding SQL.
			if (orderBy == null)
				orderBy = "";
			else
				orderBy = " order by " + orderBy;

			// The match ignores case because both sides are lowercased, in Java here and with
			// lower(CATEGORY) in SQL; an empty category list drops the where clause and returns
			// every rule.
			String categoryName = criteriaIncidentRule.getCategoryList().isEmpty() ? null :
					criteriaIncidentRule.getCategoryList().getSingleListItem().getName().toLowerCase();
			// The category is bound as parameter 1 only when the where clause holds its
			// placeholder, so the placeholder and the binding always appear together.
			PreparedStatement statement = connection.prepareStatement(
					SQLBuilder.prepareQuery(
							"select RNUMBER \n" +
							"from UIB_INCIDENTRULE \n" +
					        (categoryName == null ? "" :
							"where lower(CATEGORY) = ?\n") + 
							orderBy));
			if (categoryName != null)
				statement.setString(1, categoryName);
			resultSet = statement.executeQuery();

			// Ids are collected in the order the query returns them, which is the requested sort
			// when one was given.
			List<String> ids = new ArrayList<String>();
			while (resultSet.next())
				ids.add(resultSet.getString(1));

			// Joins the rule numbers with commas, so rows "3" and "12" become "3,12".
			return TextUtils.stringCollection2String(ids, ",");

		} catch (Exception exc) {
			// Lookup failures, an unknown sort field and SQL errors all end up here, wrapped with
			// the original cause.
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// The statement is reached only through the result set, and each close has its own try
			// so that one failed close does not skip the next one.
			if (resultSet != null) {
				try {resultSet.getStatement().close();}
				catch (Exception exc) {}
				try {resultSet.close();}
				catch (Exception exc) {}
			}
			// The connection is closed last, after its statement and result set.
			if (connection != null) {
				try {connection.close();}
				catch (Exception exc) {}
			}
		}
	}

	/**
	 * Получение списка правил в формате JSON по коллекции их идентификаторов.
	 * 
	 * @param incidentRuleIds                Коллекция идентификаторов правил.
	 * 
	 * @return                               Список правил.
	 * 
	 * @throws  SOZException                 В случае возникновения прочих ошибок.
	 */
	public ObjectResultSet<UibIncidentRule> getJSONIncidentRuleByIds(Collection<String> incidentRuleIds,
                                                                     Collection<UcValueType> valueTypes) throws SOZException {

		// Logs the full id collection passed in.
		logger.info("IncidentRuleController >> getJSONIncidentRuleByIds --> incidentRuleIds: " + incidentRuleIds);

		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) 
					InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			//Загрузка зон ответственности правил (получение всех зон для всех правил за один запрос)

			Map<String, String> responsibilityAreas = new HashMap<String, String>();

			// Fetches the responsibility areas of all rules in one query: each incident's org unit
			// is joined to list items of the Type_Incident_Orgunit list, distinct keeps each
			// (rule, note) pair once, and the order puts notes alphabetically within each rule.
			resultSet = connection.createStatement().executeQuery(
					             SQLBuilder.prepareQuery(
							     "select distinct inc.rulenumber, li.note \n" +
							     "from uib_incident inc join uc_listitem li on li.listitemindex = inc.orgunit and li.valuetypelistid = " +
						         "(select valuetypeid from uc_valuetype where name = 'Type_Incident_Orgunit') \n" +
							     "where inc.rulenumber is not null \n" +
							     "order by inc.rulenumber, li.note"));	

			// Builds a map from rule number to comma-joined notes; rows (7,"A"), (7,"B"), (9,"C")
			// give {7:"A,B", 9:"C"}.
			while (resultSet.next()) {
				String ruleNumber = resultSet.getString(1);
				String responsibilityArea = resultSet.getString(2);
				String ruleResponsibilityAreas = responsibilityAreas.get(ruleNumber);
				if (ruleResponsibilityAreas == null)
					responsibilityAreas.put(ruleNumber, responsibilityArea);
				else
					responsibilityAreas.put(ruleNumber, ruleResponsibilityAreas + "," + responsibilityArea);
			}
			// Closes the first statement before resultSet is reused, because the finally block can
			// only close the last statement assigned.
			resultSet.getStatement().close();

			//Загрузка объектов правил

			String tableName = "UIB_INCIDENTRULE";
			// The inherited createJSONSQL builds a per-object JSON select, and every a.OBJECTID in
			// it is rewritten to a.RNUMBER, since this table is keyed by rule number.
			StringBuilder sql = createJSONSQL(tableName, valueTypes, incidentRuleIds);
			resultSet = connection.createStatement().executeQuery(
					SQLBuilder.prepareQuery(
					sql.toString().replaceAll("a.OBJECTID", "a.RNUMBER")));

			ObjectResultSet<UibIncidentRule> objectResultSet = new ObjectResultSet<UibIncidentRule>();
			// The object id list keeps the caller's ids in the collection's order, whatever rows
			// the query returns.
			objectResultSet.setObjectIds(new ArrayList<String>(incidentRuleIds));

			// Column 1 is the rule number and column 2 is that rule's JSON text.
			while (resultSet.next()) {
				String ruleNumber = resultSet.getString(1);
				String jsonString = resultSet.getString(2);
				String ruleResponsibilityAreas = responsibilityAreas.get(ruleNumber);
				// Areas are spliced in only where the JSON holds the exact empty-field text
				// `Type_IncidentRule_ResponsibilityAreas: ""`; rule 7 would become `...: "A,B"`,
				// while rules with no incidents keep the empty value.
				if (ruleResponsibilityAreas != null)
					jsonString = jsonString.replace("Type_IncidentRule_ResponsibilityAreas: \"\"", 
							                           "Type_IncidentRule_ResponsibilityAreas: \"" + ruleResponsibilityAreas + "\"");
				// Each JSON string is stored under its rule number, the same key used in the
				// object id list.
				objectResultSet.addObject(ruleNumber, jsonString);
			}

			return objectResultSet;

		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {resultSet.getStatement().close();}
				catch (Exception exc) {}
				try {resultSet.close();}
				catch (Exception exc) {}
			}
			if (connection != null) {
				try {connection.close();}
				catch (Exception exc) {}
			}
		}
	}

	/**
	 * @param categoryName                       Наименование категории
	 * 
	 * @return                                   Список правил
	 * 
	 * @throws  SOZException                 В случае возникновения прочих ошибок.
	 */
	public List<UibIncidentRule> getIncidentRulesByCategory(String categoryName) throws SOZException {

		// Unlike searchIncidentRuleIds, this method always filters by one category and loads full
		// rows.
		logger.info("IncidentRuleController >> getIncidentRulesByCategory --> categoryName: " + categoryName);

		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) 
					InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();

			// Matches the category without regard to case and always sorts by numeric rule number.
			PreparedStatement statement = connection.prepareStatement(
					        SQLBuilder.prepareQuery(
							"select RNUMBER, NAME, DESCRIPTION, STATE, SOURCE, DATASET, CATEGORY, TYPE, INCIDENTSTATE \n" +
							"from UIB_INCIDENTRULE \n" +
							"where lower(CATEGORY) = ? \n" +
							"order by to_number(RNUMBER)"));
			// A null categoryName throws inside the try, so it surfaces as a SOZException with the
			// database-access code.
			statement.setString(1, categoryName.toLowerCase());
			resultSet = statement.executeQuery();

			List<UibIncidentRule> incidentRules = new ArrayList<UibIncidentRule>();

			while (resultSet.next()) {
				// RNUMBER is read with getInt, so each stored rule number must convert to an
				// integer for the row to load.
				incidentRules.add(new UibIncidentRule(resultSet.getInt("RNUMBER"), resultSet.getString("NAME"),
						                              resultSet.getString("DESCRIPTION"), resultSet.getString("STATE"),
						                              resultSet.getString("SOURCE"), resultSet.getString("DATASET"),
						                              resultSet.getString("CATEGORY"), resultSet.getString("TYPE"),
						                              resultSet.getString("INCIDENTSTATE")));
			}

			return incidentRules;

		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (resultSet != null) {
				try {resultSet.getStatement().close();}
				catch (Exception exc) {}
				try {resultSet.close();}
				catch (Exception exc) {}
			}
			if (connection != null) {
				try {connection.close();}
				catch (Exception exc) {}
			}
		}
	}

	/**
	 * @inheritedDoc
	 */
	protected String getClassName() {
		// Supplies the class name the inherited controller logic uses; RuleController returns the
		// same value.
		return "Class_Rule";
	}
}
