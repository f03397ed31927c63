/*
 * Searches incidents in two ways: through a REST proxy on a host taken from configuration, or by
 * querying the UIB Postgres database directly. The database search first turns each requested
 * filter (category, influence, state, responsibility area) into a set of list-item indexes with
 * one lookup query each. It then builds a where clause from those sets and the event-time bounds.
 * One joined query over the incident tables returns the rows, and each row is mapped to a
 * NeurodatIncident. A null set means the filter was not given; an empty set means nothing matched,
 * and the query then returns no rows.
 */
package com.fennoria.uib.server.rest.neurodat.client;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.uib.server.rest.neurodat.data.NeurodatIncident;
import com.fennoria.uib.server.rest.neurodat.data.NeurodatIncidentSearchRequest;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.jboss.resteasy.client.jaxrs.ResteasyClient;
import org.jboss.resteasy.client.jaxrs.ResteasyClientBuilder;
import org.jboss.resteasy.client.jaxrs.ResteasyWebTarget;

public class NeurodatIncidentClient {
	private static Logger logger = Logger.getLogger(NeurodatIncidentClient.class);

	/**
	 * Splits on commas, trims each token, and strips one pair of surrounding single quotes while
	 * turning doubled quotes back into one. For example, "'a', 'it''s'" gives a and it's.
	 * commons-lang split treats adjacent commas as one, so "a,,b" gives two values. A lone quote
	 * of length 1 is kept as it is.
	 */
	private static String[] splitListValues(String list) {
		String[] values = StringUtils.split(list, ",");
		for (int i = 0; i < values.length; i++) {
			String value = values[i].trim();
			if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) value = value.substring(1, value.length() - 1).replace("''", "'");
			values[i] = value;
		}
		return values;
	}

	public List<NeurodatIncident> searchIncidents(NeurodatIncidentSearchRequest incidentSearchRequest) {
		ResteasyClient client = new ResteasyClientBuilder().build();
		try {
			String incidentSource = ApplicationProperties.getSystemProperty("incident.source", "localhost:8080");
			String neurodatRestUrl = "http://" + incidentSource + "/neurodat/rest";
			ResteasyWebTarget target = client.target(neurodatRestUrl);
			INeurodatIncidentClient incidentClient = target.proxy(INeurodatIncidentClient.class);
			return incidentClient.searchIncidents(incidentSearchRequest);
		} finally {
			client.close();
		}
	}
	
	/**
	 * Each filter lookup reuses resultSet and closes it before the next query; the last one is
	 * closed in finally.
	 */
	public List<NeurodatIncident> searchIncidentsInUIB(NeurodatIncidentSearchRequest incidentSearchRequest) throws SOZException {
		List<NeurodatIncident> incidents = new ArrayList<>();
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresUibDS");
			connection = dataSource.getConnection();
			
			// The formatted dates are parsed in SQL with the pattern 'DD.MM.YYYY HH24:MI', so this
			// format and that pattern must agree.
			DateFormat dateFormat = DateTimeUtils.dateTimeInputFormatWoSec();
			// Reset after each stage so every log line shows only that stage's elapsed
			// milliseconds.
			long operationTime = System.currentTimeMillis();
			//Категория
			Set<Integer> categories = null;
			// Category names are split with plain StringUtils.split, not splitListValues, so
			// quotes around a category name stay part of the name. Names are lowercased and
			// compared with lower(name), and one placeholder is generated per name; "a,b" gives
			// "in (?,?)".
			if (StringUtils.isNotBlank(incidentSearchRequest.getCategory())) {
				// The set exists before the query runs, so a category filter matching no list item
				// leaves it empty rather than null, which later yields "(1=0)".
				categories = new HashSet<>();
				String[] categoryNames = StringUtils.split(incidentSearchRequest.getCategory().toLowerCase(), ",");
				if (categoryNames.length > 0) {
					PreparedStatement categoryStatement = connection.prepareStatement(
						"select listitemindex from uc_listitem " + 
						"where valuetypelistid = (select valuetypeid from uc_valuetype where name = 'Type_Incident_Category') " + 
						"and lower(name) in (" + Stream.of(categoryNames).map(name -> "?").collect(Collectors.joining(",")) + ")" );
					for (int i = 0; i < categoryNames.length; i++) categoryStatement.setString(i + 1, categoryNames[i]);
					resultSet = categoryStatement.executeQuery();
					while (resultSet.next()) {
						categories.add(resultSet.getInt(1));
					}
					resultSet.close();
				}
			}
			logger.info("categories get time: " + (System.currentTimeMillis() - operationTime));
			operationTime = System.currentTimeMillis();
			
			//Влияние на сервис
			Set<Integer> influences = null;
			if (StringUtils.isNotBlank(incidentSearchRequest.getInfluence())) {
				influences = new HashSet<>();
				// Influence and state values go through splitListValues, so quoted names,
				// including names with doubled quotes, match the stored names.
				String[] influenceNames = splitListValues(incidentSearchRequest.getInfluence().toLowerCase());
				if (influenceNames.length > 0) {
					PreparedStatement influenceStatement = connection.prepareStatement(
						"select listitemindex from uc_listitem " + 
						"where valuetypelistid = (select valuetypeid from uc_valuetype where name = 'Type_Incident_Influence') " + 
						"and lower(name) in (" + Stream.of(influenceNames).map(name -> "?").collect(Collectors.joining(",")) + ")" );
					for (int i = 0; i < influenceNames.length; i++) influenceStatement.setString(i + 1, influenceNames[i]);
					resultSet = influenceStatement.executeQuery();
					while (resultSet.next()) {
						influences.add(resultSet.getInt(1));
					}
					resultSet.close();
				}
			}
			logger.info("influences get time: " + (System.currentTimeMillis() - operationTime));
			operationTime = System.currentTimeMillis();
			
			//Статус
			Set<Integer> states = null;
			if (StringUtils.isNotBlank(incidentSearchRequest.getState())) {
				states = new HashSet<>();
				String[] stateNames = splitListValues(incidentSearchRequest.getState().toLowerCase());
				if (stateNames.length > 0) {
					PreparedStatement stateStatement = connection.prepareStatement(
						"select listitemindex from uc_listitem " + 
						"where valuetypelistid = (select valuetypeid from uc_valuetype where name = 'Type_Incident_State') " + 
						"and lower(name) in (" + Stream.of(stateNames).map(name -> "?").collect(Collectors.joining(",")) + ")" );
					for (int i = 0; i < stateNames.length; i++) stateStatement.setString(i + 1, stateNames[i]);
					resultSet = stateStatement.executeQuery();
					while (resultSet.next()) {
						states.add(resultSet.getInt(1));
					}
					resultSet.close();
				}
			}
			logger.info("states get time: " + (System.currentTimeMillis() - operationTime));
			operationTime = System.currentTimeMillis();
			
			//Зона ответственности
			Set<Integer> orgunits = null;
			if (StringUtils.isNotBlank(incidentSearchRequest.getResponsibilityarea())) {
				orgunits = new HashSet<>();
				// String.split keeps inner empty tokens and does not trim, so "a, b" searches for
				// "a" and " b". This filter matches the note column, not the name.
				String[] orgunitNotes = incidentSearchRequest.getResponsibilityarea().toLowerCase().split(",");
				if (orgunitNotes.length > 0) {
					PreparedStatement orgunitStatement = connection.prepareStatement(
						"select listitemindex from uc_listitem " + 
						"where valuetypelistid = (select valuetypeid from uc_valuetype where name = 'Type_Incident_Orgunit') " + 
						"and lower(note) in (" + Stream.of(orgunitNotes).map(note -> "?").collect(Collectors.joining(",")) + ")" );
					for (int i = 0; i < orgunitNotes.length; i++) orgunitStatement.setString(i + 1, orgunitNotes[i]);
					resultSet = orgunitStatement.executeQuery();
					while (resultSet.next()) {
						orgunits.add(resultSet.getInt(1));
					}
					resultSet.close();
				}
			}
			logger.info("orgunits get time: " + (System.currentTimeMillis() - operationTime));
			operationTime = System.currentTimeMillis();
			
			// Each filter adds nothing when null, "(1=0)" when empty, or an IN list of indexes,
			// e.g. "and inc.state in (3,5)". The lower event-time bound is inclusive when given.
			// The upper bound is exclusive and always present: the To value plus one day after
			// floorHourMinSec, so a To on day D gives a bound on day D+1. Without a To it is now
			// plus two days. Because that bound is always appended, the where clause is never
			// blank.
			String where = 
				(categories != null ? (categories.isEmpty() ? "and (1=0) \n" : "and inc.category in (" + categories.stream().map(item -> String.valueOf(item)).collect(Collectors.joining(",")) + ") \n") : "") + 
				(states != null ? (states.isEmpty() ? "and (1=0) \n" : "and inc.state in (" + states.stream().map(item -> String.valueOf(item)).collect(Collectors.joining(",")) + ") \n") : "") +
				(orgunits != null ? (orgunits.isEmpty() ? "and (1=0) \n" : "and inc.orgunit in (" + orgunits.stream().map(item -> String.valueOf(item)).collect(Collectors.joining(",")) + ") \n") : "") + 
				(influences != null ? (influences.isEmpty() ? "and (1=0) \n" : "and inc.influence in (" + influences.stream().map(item -> String.valueOf(item)).collect(Collectors.joining(",")) + ") \n") : "") + 
				(incidentSearchRequest.getIncidenteventtimeFrom() != null ? " and inc.eventtime >= to_timestamp('" + dateFormat.format(incidentSearchRequest.getIncidenteventtimeFrom()) + "', 'DD.MM.YYYY HH24:MI')" : "") + 
				" and inc.eventtime < to_timestamp('" + dateFormat.format(incidentSearchRequest.getIncidenteventtimeTo() != null ? DateTimeUtils.floorHourMinSec(DateTimeUtils.add(incidentSearchRequest.getIncidenteventtimeTo(), Calendar.DAY_OF_YEAR, 1)) : DateTimeUtils.add(new Date(), Calendar.DAY_OF_YEAR, 2)) + "', 'DD.MM.YYYY HH24:MI')"; 
			
			// The esppnumber is preferred over inumber for the number. The inner joins to list
			// items keep only incidents whose four coded fields all have matching items. Results
			// are ordered by event time ascending and capped at 1000 rows.
			String query = 
				"select \n" + 
				"inc.objectid as id, \n" + 
				"case when inc.esppnumber is not null then inc.esppnumber else inc.inumber end as number, \n" + 
				"licat.name as category, \n" + 
				"liinfl.name as influence, \n" + 
				"listat.name as state, \n" + 
				"liorg.note as responsibilityarea, \n" + 
				"incdet.shortdescription, \n" + 
				"incdet.description, \n" + 
				"inc.eventtime \n" + 
				"from \n" + 
				"uib_incident inc join uib_incident_details incdet on inc.objectid = incdet.objectid \n" + 
				"join uc_listitem licat on licat.valuetypelistid = (select valuetypeid from uc_valuetype where name = 'Type_Incident_Category') and inc.category = licat.listitemindex \n" + 
				"join uc_listitem liinfl on liinfl.valuetypelistid = (select valuetypeid from uc_valuetype where name = 'Type_Incident_Influence') and inc.influence = liinfl.listitemindex \n" + 
				"join uc_listitem listat on listat.valuetypelistid = (select valuetypeid from uc_valuetype where name = 'Type_Incident_State') and inc.state = listat.listitemindex \n" + 
				"join uc_listitem liorg on liorg.valuetypelistid = (select valuetypeid from uc_valuetype where name = 'Type_Incident_Orgunit') and inc.orgunit = liorg.listitemindex \n" +
				(StringUtils.isNotBlank(where) ? "where (1=1)" + where : "") + " order by inc.eventtime limit 1000";
			logger.info("incident query: " + query);
			resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(query));
			while (resultSet.next()) {
				NeurodatIncident incident = new NeurodatIncident();
				incident.setId(resultSet.getString("id"));
				incident.setNumber(resultSet.getString("number"));
				incident.setCategory(resultSet.getString("category"));
				// An exact, case-sensitive comparison against one fixed category name picks the
				// first type label; every other category, including null, gets the second.
				incident.setCategoryType(StringUtils.equals(incident.getCategory(), "вредоносное по") ? "ВПО" : "атака на трафик");
				incident.setInfluence(resultSet.getString("influence"));
				incident.setState(resultSet.getString("state"));
				incident.setResponsibilityarea(resultSet.getString("responsibilityarea"));
				String shortDescription = resultSet.getString("shortdescription");
				String description = resultSet.getString("description");
				// Joins short and full description with a newline only when both are non-empty.
				// Short "A" with full "B" gives "A\nB"; a null short with full "B" gives "B".
				if (shortDescription == null) shortDescription = "";
				if(!StringUtils.isEmpty(description)) shortDescription = shortDescription + (!StringUtils.isEmpty(shortDescription) ? "\n" : "") + description;
				incident.setDescription(shortDescription);
				// The SQL timestamp is copied into a plain Date through its millisecond value.
				incident.setEventtime(new Date(resultSet.getTimestamp("eventtime").getTime()));
				incidents.add(incident);
			}
			logger.info("incident query time: " + (System.currentTimeMillis() - operationTime));
			return incidents;
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			try {	if (resultSet != null) resultSet.close(); } catch (Exception exc) { }
			try {	if (connection != null) connection.close(); } catch (Exception exc) { }
		}
	}
}
