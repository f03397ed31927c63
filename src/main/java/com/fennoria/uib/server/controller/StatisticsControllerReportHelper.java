package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStatisticsObject;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.utils.SOZException;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Builds the map of statistics report values for one set of search criteria, using a single
 * database connection per request.
 */
class StatisticsControllerReportHelper {
	
	private static Logger logger = Logger.getLogger(StatisticsControllerReportHelper.class);
	
	private StatisticsController statisticsController;
	
	public StatisticsControllerReportHelper(StatisticsController statisticsController){
		this.statisticsController = statisticsController;
	}
	
	public Map<String, Object> getStatisticsReportValues(UibStatisticsObject criteria) throws SOZException {
		Map<String, Object> statisticsReportValues;
		Connection connection = null;
		try {
			DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			
			Set<Integer> orgunits = new HashSet<Integer>();
			// The orgunit filter is applied only when the search is not orgunit-based and an id
			// other than -1 is given. An empty set yields no orgunit clause at all.
			if (!criteria.isOrgunitBased() && criteria.getOrgunitId() != -1) {
				orgunits.add(criteria.getOrgunitId());
			}
			String eventtimeFromStr = null, eventtimeToStr = null;
			// In time-based search the hour is kept and minutes and seconds are padded below.
			// Otherwise the whole day is covered: From becomes "dd.MM.yyyy 00:00:00" and To
			// becomes "dd.MM.yyyy 23:59:59". A new formatter is built on every call, so no
			// instance is shared between threads.
			DateFormat dateFormat = new SimpleDateFormat(criteria.isTimeBasedSearch() ? "dd.MM.yyyy HH" : "dd.MM.yyyy");
			// The From-prev date takes precedence over From for the SQL lower bound only;
			// periodMinutes below still uses From.
			if (criteria.getEventTimeFromPrev() != null) {
				eventtimeFromStr = dateFormat.format(criteria.getEventTimeFromPrev()) + (!criteria.isTimeBasedSearch() ? " 00" : "") + ":00:00";
			}
			else if (criteria.getEventTimeFrom() != null) {
				eventtimeFromStr = dateFormat.format(criteria.getEventTimeFrom()) + (!criteria.isTimeBasedSearch() ? " 00" : "") + ":00:00";
			}
			if (criteria.getEventTimeTo() != null) {
				eventtimeToStr = dateFormat.format(criteria.getEventTimeTo()) + (!criteria.isTimeBasedSearch() ? " 23" : "") + ":59:59";
			}
			
			String orgunitsWhereBlock = !orgunits.isEmpty() ? " and inc.ORGUNIT in (" + TextUtils.objectCollection2String(orgunits, ",") + ")\n" : "";
			// Both bounds are inclusive. The day-month-year-hour order of the strings must match
			// the to_timestamp pattern. A missing bound adds no clause, and each clause starts
			// with " and" so it can be appended to an existing WHERE.
			String eventtimeWhereBlock = (eventtimeFromStr != null ? " and inc.EVENTTIME >= to_timestamp('" + eventtimeFromStr + "', 'DD/MM/YYYY HH24:MI:SS')\n": "") + 
								(eventtimeToStr != null ? " and inc.EVENTTIME <= to_timestamp('" + eventtimeToStr + "', 'DD/MM/YYYY HH24:MI:SS')\n" : "");

			long periodMinutes;
			if (criteria.getEventTimeFrom() != null) {
				// The end of the period is the To date unless it is missing or later than a bound
				// derived from the current time; in both cases the current time is used. The
				// period always starts at From, never at the From-prev date used in the SQL
				// filter.
				long timemillis = (criteria.getEventTimeTo() != null && !criteria.getEventTimeTo().after(DateTimeUtils.add(new Date(), 6, 1)) ? criteria.getEventTimeTo() : new Date()).getTime() -
									criteria.getEventTimeFrom().getTime();
				// round periods ending one millisecond or one second before a full minute up to that minute
				if ((timemillis + 1) % (60 * 1000) == 0) {
					timemillis++;
				}
				else if ((timemillis + 1000) % (60 * 1000) == 0) {
					timemillis += 1000;
				}
				periodMinutes = timemillis / (60 * 1000);
			}
			else {
				// -1 marks an open-ended period with no From date.
				periodMinutes = -1;
			}
			
			
			// Node counts are taken as of the end of the range, or as of now when no To date is
			// given.
			Map<String, Integer> roadNodesAmount = statisticsController.getRoadNodesAmount(criteria.getEventTimeTo() != null ? criteria.getEventTimeTo() : new Date());
			// The "all" total is also exposed under a second key, so either key can be looked up.
			// If "all" is absent, the second key maps to null.
			roadNodesAmount.put("Общ.", roadNodesAmount.get("all"));
			
			// Each call below adds its value to this map, and all calls share the same connection,
			// WHERE fragments, node counts and period.
			statisticsReportValues = new HashMap<String, Object>();
			getStatisticsReportValue("allIncidents", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("training", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("fakeIncident", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("autoCreated", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("manualCreated", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentRate", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			
			getStatisticsReportValue("incidentsWithOutOfDateAntivirusPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentsWithoutAntivirusPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentsWithoutSozAgentPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			
			getStatisticsReportValue("averageProcessingTime", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("averageRealProcessingTime", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			
			getStatisticsReportValue("incidentWithoutProcessingTimeViolationPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			
			getStatisticsReportValue("operativeSwitchingOff", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("switchingOff", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentDamage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("violationIndicator", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			
			getStatisticsReportValue("processingViolation", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("processingViolationPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			
			getStatisticsReportValue("deterrenceTimeViolation", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("deterrenceTimeViolationPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("processingTimeViolationWithoutOperatorDelay", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("processingTimeViolationWithoutOperatorDelayPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("takeResponsibilityIncidents", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("takeResponsibilityIncidentsPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			
			getStatisticsReportValue("influenceChanged", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("repeated", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("duplicated", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("rejectedIncidents", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("rejectedIncidentsPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			
			getStatisticsReportValue("processingViolationConfirmed", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("processingViolationConfirmedPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			
			getStatisticsReportValue("takeResponsibilityTimeViolation", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("takeResponsibilityTimeViolationPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("confirm_closureTimeViolation", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("confirm_closureTimeViolationPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("confirm_disconnectTimeViolation", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("confirm_disconnectTimeViolationPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			
			getStatisticsReportValue("confirm_connectTimeViolation", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("confirm_connectTimeViolationPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			
			getStatisticsReportValue("incidentNodes", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentNodesPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentNodesWithoutAntivirus", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentNodesWithoutAntivirusPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentNodesWithOutOfDateAntivirus", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentNodesWithOutOfDateAntivirusPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentNodesWithoutSozAgent", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
			getStatisticsReportValue("incidentNodesWithoutSozAgentPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, periodMinutes);
		} catch (Exception exc) {
			// Any failure, including the lookup or a single report value, discards the whole
			// result and is rethrown with code 10010.
			throw new SOZException(10010, exc);
		}  finally {
			// The connection is closed whether or not the queries succeed. Errors on close are
			// ignored so they cannot replace the original exception.
			try {
				if (connection != null) connection.close();
			} catch (Exception exc) {}
		}
		return statisticsReportValues;
	}

}
