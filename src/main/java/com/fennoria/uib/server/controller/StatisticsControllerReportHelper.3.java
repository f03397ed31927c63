package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStatisticsObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.utils.SOZException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class StatisticsControllerReportHelper {

	// Derives percentage values for every key starting with amountStatsParameter, relative to the matching basis key.
	private void calculateIncidentPercentage(String amountStatsParameter, String basisAmountStatsParameter, boolean invert,
			String statsParameter, UibStatisticsObject criteria,
			Map<String, Object> statisticsReportValues, Connection connection, String orgunitsWhereBlock,
			String eventtimeWhereBlock, Map<String, Integer> roadNodesAmount, long allPeriodDays) throws SQLException {
		// Each operand is computed only when it is not yet in the map, so values filled by earlier
		// calls are reused and not queried again.
		if (statisticsReportValues.get(basisAmountStatsParameter) == null)
			getStatisticsReportValue(basisAmountStatsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodDays);
		if (statisticsReportValues.get(amountStatsParameter) == null)
			getStatisticsReportValue(amountStatsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodDays);

		DecimalFormat decimalFormat = new DecimalFormat("0.##");

		// The keys are copied first because the loop below puts new entries into the same map, and
		// iterating its live key set while adding to it fails on standard maps.
		Collection<String> statsKeys = new ArrayList<>(statisticsReportValues.keySet());

		for (String statsKey: statsKeys)
			if (statsKey.startsWith(amountStatsParameter))
				try {
					// If either value is missing or not numeric, the exception is swallowed and
					// that key gets no percentage entry. The other keys still get theirs.
					double incidentAmountDbl = Double.parseDouble(statisticsReportValues.get(statsKey).toString());
					double incidentAmountAllDbl = Double.parseDouble(statisticsReportValues.get(statsKey.replaceAll(amountStatsParameter, basisAmountStatsParameter)).toString());
					// The new key swaps amountStatsParameter for statsParameter. For example,
					// amount 3 against basis 12 gives "25%", or "75%" with invert set. The format
					// keeps at most two decimals, so 1 of 3 gives "33.33%".
					statisticsReportValues.put(statsKey.replaceAll(amountStatsParameter, statsParameter), decimalFormat.format(100 * (invert ? (incidentAmountAllDbl - incidentAmountDbl) : incidentAmountDbl) / incidentAmountAllDbl) + "%");
				} catch (Exception ex) {}

	}

	private String prepareOrgunitBasedIncidentNodesQuery(String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence,
			String additionalIncidentCondition, String additionalIncidentNodeCondition) {

		// Both source table names come from system properties with fixed defaults and are
		// upper-cased before they are spliced into the SQL.
		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();
		String incidentNodeStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incidentnode_statistics_source", "uib_incidentnode").toUpperCase();

		// The inner select yields one row per incident node, and the outer count(distinct
		// IPADDRESS) counts each address once per group, even when it appears in several
		// incidents. The group-by list places commas only between the flags that are set, and it
		// may use the columntitle alias because that alias is defined by the inner select.
		String query =  "select " + (groupByColumnTitle? "columntitle, " : "") + (groupByCategory? " CATEGORY, " : "") + (groupByInfluence? "INFLUENCE, " : "") + "count(distinct IPADDRESS) from ( \n" +
				"\t\tselect " + (groupByColumnTitle? "substr(li.name, INSTR(li.name, '-') + 1) as columntitle, " : "") + (groupByCategory? "inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "incnod.IPADDRESS \n" +
				"\t\tfrom " + incidentStatisticsSource + " inc, " + incidentNodeStatisticsSource + " incnod" + (groupByColumnTitle?", uc_listitem li, uc_valuetype vt" : "") + "\n" +
				"\t\twhere\n" +
				" \t\t\tinc.ORGUNIT <> -1 and inc.ORGUNIT is not null \n" + 
				" \t\t\tand inc.TYPE <> " + 2 + "\n" +
				" \t\t\tand (inc.CLOSURECODE <> '" + "\u043b\u043e\u0436\u043d\u043e\u0435 \u0441\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u0435" + "' or inc.CLOSURECODE is null)\n" +
				orgunitsWhereBlock + 
				eventtimeWhereBlock + 
				(groupByColumnTitle? " \t\t\tand li.listitemindex = inc.orgunit \n" +
				" \t\t\tand li.valuetypelistid = vt.valuetypeid \n" +
				" \t\t\tand vt.name = 'Type_Incident_Orgunit' \n" : "") + 
				"\t\t\tand inc.OBJECTID = incnod.incidentid \n" +
				"\t\t\tand incnod.IPADDRESS is not null \n" +
				(additionalIncidentNodeCondition != null? " \t\t\tand " + additionalIncidentNodeCondition + " \n" : "") +
				") nod1 " + (groupByColumnTitle || groupByCategory || groupByInfluence? " group by " + (groupByColumnTitle? "columntitle" : "") + (groupByCategory? ((groupByColumnTitle? "," : "") + "CATEGORY") : "") + (groupByInfluence? ((groupByColumnTitle || groupByCategory? "," : "") + "INFLUENCE") : "") : "");

		return query;
	}

	private String prepareOrgunitBasedAverageProcessingTimeQuery(String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence) {

		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();

		// This computes the mean HOURSAMOUNT over the matching action planner rows with ACTIONTYPE
		// 'processing', not over incidents. Only rows with both a start and an end date are
		// counted.
		String query = "select " + (groupByColumnTitle? "substr(li.name, INSTR(li.name, '-') + 1) as columntitle, " : "") + (groupByCategory? " inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "sum(acpl.HOURSAMOUNT) / count(*) \n" +
				"from " + incidentStatisticsSource + " inc, " + (groupByColumnTitle? "uc_listitem li, uc_valuetype vt, " : "") + "uib_actionplanner acpl \n" +
				"where (1=1)\n" + 
				" and not inc.ORGUNIT in (-1) \n" +
				" and inc.TYPE <> " + 2 + "\n" +
				" and (inc.CLOSURECODE <> '" + "\u043b\u043e\u0436\u043d\u043e\u0435 \u0441\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u0435" + "' or inc.CLOSURECODE is null)\n" +
				orgunitsWhereBlock + 
				eventtimeWhereBlock + 
				(groupByColumnTitle? " and li.listitemindex = inc.orgunit \n" +
				" and li.valuetypelistid = vt.valuetypeid \n" +
				" and vt.name = 'Type_Incident_Orgunit' \n" : "") + 
				" and acpl.OBJECTID = inc.OBJECTID \n" +
				" and acpl.ACTIONTYPE = '" + "processing" + "' \n" + 
				" and acpl.STARTDATE is not null and acpl.ENDDATE is not null \n" +
				(groupByColumnTitle || groupByCategory || groupByInfluence? " group by " + (groupByColumnTitle? "substr(li.name, INSTR(li.name, '-') + 1)" : "") + (groupByCategory? ((groupByColumnTitle? "," : "") + "inc.CATEGORY") : "") + (groupByInfluence? ((groupByColumnTitle || groupByCategory? "," : "") + "inc.INFLUENCE") : "") : "");

		return query;
	}

	private String prepareOrgunitBasedAverageRealProcessingTimeQuery(String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence) {

		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();

		// This matches prepareOrgunitBasedAverageProcessingTimeQuery, except that it averages the
		// 'realProcessing' action planner rows.
		String query = "select " + (groupByColumnTitle? "substr(li.name, INSTR(li.name, '-') + 1) as columntitle, " : "") + (groupByCategory? " inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "sum(acpl.HOURSAMOUNT) / count(*) \n" +
				"from " + incidentStatisticsSource + " inc, " + (groupByColumnTitle? "uc_listitem li, uc_valuetype vt, " : "") + "uib_actionplanner acpl \n" +
				"where (1=1)\n" + 
				" and not inc.ORGUNIT in (-1) \n" +
				" and inc.TYPE <> " + 2 + "\n" +
				" and (inc.CLOSURECODE <> '" + "\u043b\u043e\u0436\u043d\u043e\u0435 \u0441\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u0435" + "' or inc.CLOSURECODE is null)\n" +
				orgunitsWhereBlock + 
				eventtimeWhereBlock + 
				(groupByColumnTitle? " and li.listitemindex = inc.orgunit \n" +
				" and li.valuetypelistid = vt.valuetypeid \n" +
				" and vt.name = 'Type_Incident_Orgunit' \n" : "") + 
				" and acpl.OBJECTID = inc.OBJECTID \n" +
				" and acpl.ACTIONTYPE = '" + "realProcessing" + "' \n" + 
				" and acpl.STARTDATE is not null and acpl.ENDDATE is not null \n" +
				(groupByColumnTitle || groupByCategory || groupByInfluence? " group by " + (groupByColumnTitle? "substr(li.name, INSTR(li.name, '-') + 1)" : "") + (groupByCategory? ((groupByColumnTitle? "," : "") + "inc.CATEGORY") : "") + (groupByInfluence? ((groupByColumnTitle || groupByCategory? "," : "") + "inc.INFLUENCE") : "") : "");

		return query;
	}

	private String preparePeriodBasedIncidentNodesQuery(String periodColumnTitle, String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence,
			String additionalIncidentCondition, String additionalIncidentNodeCondition) {

		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();
		String incidentNodeStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incidentnode_statistics_source", "uib_incidentnode").toUpperCase();

		// This follows the orgunit-based node query, but the caller supplies the column title as a
		// SQL expression in periodColumnTitle. The no-title-lookup tables are not joined.
		String query =  "select " + (groupByColumnTitle? "columntitle, " : "") + (groupByCategory? " CATEGORY, " : "") + (groupByInfluence? "INFLUENCE, " : "") + "count(distinct IPADDRESS) from ( \n" +
				"\t\tselect " + (groupByColumnTitle? periodColumnTitle + " as columntitle, " : "") + (groupByCategory? "inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "incnod.IPADDRESS \n" +
				"\t\tfrom " + incidentStatisticsSource + " inc, " + incidentNodeStatisticsSource + " incnod \n" +
				"\t\twhere\n" +
				" \t\t\tinc.ORGUNIT <> -1 and inc.ORGUNIT is not null \n" + 
				" \t\t\tand inc.TYPE <> " + 2 + "\n" +
				" \t\t\tand (inc.CLOSURECODE <> '" + "\u043b\u043e\u0436\u043d\u043e\u0435 \u0441\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u0435" + "' or inc.CLOSURECODE is null)\n" +
				orgunitsWhereBlock + 
				eventtimeWhereBlock + 
				"\t\t\tand inc.OBJECTID = incnod.incidentid \n" +
				"\t\t\tand incnod.IPADDRESS is not null \n" +
				(additionalIncidentNodeCondition != null? " \t\t\tand " + additionalIncidentNodeCondition + " \n" : "") +
				") nod1 " + (groupByColumnTitle || groupByCategory || groupByInfluence? " group by " + (groupByColumnTitle? "columntitle" : "") + (groupByCategory? ((groupByColumnTitle? "," : "") + "CATEGORY") : "") + (groupByInfluence? ((groupByColumnTitle || groupByCategory? "," : "") + "INFLUENCE") : "") : "");

		return query;
	}

	private String preparePeriodBasedAverageProcessingTimeQuery(String periodColumnTitle, String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence) {

		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();

		// periodColumnTitle is a SQL expression, and it is repeated verbatim in the group by
		// because the alias cannot be used at the same level.
		String query = "select " + (groupByColumnTitle? periodColumnTitle + " as columntitle, " : "") + (groupByCategory? " inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "sum(acpl.HOURSAMOUNT) / count(*) \n" +
				"from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
				"where (1=1)\n" + 
				" and not inc.ORGUNIT in (-1) \n" +
				" and inc.TYPE <> " + 2 + "\n" +
				" and (inc.CLOSURECODE <> '" + "\u043b\u043e\u0436\u043d\u043e\u0435 \u0441\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u0435" + "' or inc.CLOSURECODE is null)\n" +
				orgunitsWhereBlock + 
				eventtimeWhereBlock + 
				" and acpl.OBJECTID = inc.OBJECTID \n" +
				" and acpl.ACTIONTYPE = '" + "processing" + "' \n" + 
				" and acpl.STARTDATE is not null and acpl.ENDDATE is not null \n" +
				(groupByColumnTitle || groupByCategory || groupByInfluence? " group by " + (groupByColumnTitle? periodColumnTitle : "") + (groupByCategory? ((groupByColumnTitle? "," : "") + "inc.CATEGORY") : "") + (groupByInfluence? ((groupByColumnTitle || groupByCategory? "," : "") + "inc.INFLUENCE") : "") : "");

		return query;
	}

	private String preparePeriodBasedAverageRealProcessingTimeQuery(String periodColumnTitle, String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence) {

		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();

		// This matches preparePeriodBasedAverageProcessingTimeQuery, except that it averages the
		// 'realProcessing' action planner rows.
		String query = "select " + (groupByColumnTitle? periodColumnTitle + " as columntitle, " : "") + (groupByCategory? " inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "sum(acpl.HOURSAMOUNT) / count(*) \n" +
				"from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
				"where (1=1)\n" + 
				" and not inc.ORGUNIT in (-1) \n" +
				" and inc.TYPE <> " + 2 + "\n" +
				" and (inc.CLOSURECODE <> '" + "\u043b\u043e\u0436\u043d\u043e\u0435 \u0441\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u0435" + "' or inc.CLOSURECODE is null)\n" +
				orgunitsWhereBlock + 
				eventtimeWhereBlock + 
				" and acpl.OBJECTID = inc.OBJECTID \n" +
				" and acpl.ACTIONTYPE = '" + "realProcessing" + "' \n" + 
				" and acpl.STARTDATE is not null and acpl.ENDDATE is not null \n" +
				(groupByColumnTitle || groupByCategory || groupByInfluence? " group by " + (groupByColumnTitle? periodColumnTitle : "") + (groupByCategory? ((groupByColumnTitle? "," : "") + "inc.CATEGORY") : "") + (groupByInfluence? ((groupByColumnTitle || groupByCategory? "," : "") + "inc.INFLUENCE") : "") : "");

		return query;
	}


	private void incrementAggregationValue(String aggregationKey, Map<String, Object> statisticsReportValues, String result, int resultNum) {
		if (statisticsReportValues.get(aggregationKey) != null) {
			// The first call stores the raw result string. Later calls parse the stored value as
			// an int and add to it, so the entry turns from a String into an Integer. A stored
			// value that is not an int throws NumberFormatException to the caller.
			statisticsReportValues.put(aggregationKey, Integer.valueOf(statisticsReportValues.get(aggregationKey).toString()) + resultNum);
		} else statisticsReportValues.put(aggregationKey, result);
	}

	private void incrementAggregationValue(String aggregationKey, Map<String, Object> statisticsReportValues, String result, double resultNum) {
		if (statisticsReportValues.get(aggregationKey) != null) {
			// This is the same accumulation as the int overload, but the stored value is parsed as
			// a double and becomes a Double.
			statisticsReportValues.put(aggregationKey, Double.valueOf(statisticsReportValues.get(aggregationKey).toString()) + resultNum);
		} else statisticsReportValues.put(aggregationKey, result);
	}

	public void fillStatistics(List<UcValueContainer> statisticsObjects, Map<String, Object> allStats, List<UcValueType> columnValueTypes) throws SOZException {
		for (UcValueContainer statisticsObject: statisticsObjects) {
			String dataKey = ((UcValueText)statisticsObject.getValue("dataKey", UcValueText.class)).getText();
			// Objects without a dataKey are left untouched.
			if (null != dataKey && !"".equals(dataKey)) {
				Map<String, Object> attachments = null;
				for (UcValueType columnValueType: columnValueTypes) {
					UcValueText statsValue = (UcValueText)statisticsObject.getValue(columnValueType.getName(), UcValueText.class);
					// A missing column value is created empty and added to the object, so every
					// column type ends up with a value.
					if (null == statsValue)
						statsValue = (UcValueText)BusinessDataHandler.createEmptyValue(columnValueType);
					statisticsObject.addValue(statsValue);
					// "<column>" in the dataKey is replaced by each column's caption to form the
					// lookup key into allStats.
					String columnDataKey = dataKey.replaceAll("<column>", columnValueType.getUIExtension().getCaption());
					if (allStats.containsKey(columnDataKey))
						statsValue.setText(allStats.get(columnDataKey).toString());
					else statsValue.setText(null);
					if (allStats.containsKey(columnDataKey + "_attachment")) {
						// The attachment map is created only for the first column that has an
						// "_attachment" entry. When no column has one, setAttachment is never
						// called.
						if (null == attachments)
							attachments = new HashMap<>();
						attachments.put(columnValueType.getName(), allStats.get(columnDataKey + "_attachment"));
					}
				}
				if (null != attachments)
					statisticsObject.setAttachment(attachments);
			}
		}
	}
}
