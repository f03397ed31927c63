/*
 * Computes a statistics report for one search as a flat map from string keys to values, then adds
 * trend marks to report rows and exports them to an Excel workbook. getStatisticsReportValues
 * opens one connection and builds the shared orgunit and event-time SQL filters and the span in
 * minutes. It then asks getStatisticsReportValue for each statistic. That method memoizes by name,
 * computes on demand whatever a derived value needs, runs up to eight grouping queries and writes
 * keys shaped statistic_column_category_influence. fillStatistics copies these values into
 * report-tree rows loaded by the getStatisticsReportMeta methods, calculateColumnComparisions adds
 * change marks, and exportExcelFile writes the rows, per-item diagram sheets and charts.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStatisticsObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Chart;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.charts.AxisCrosses;
import org.apache.poi.ss.usermodel.charts.AxisPosition;
import org.apache.poi.ss.usermodel.charts.ChartAxis;
import org.apache.poi.ss.usermodel.charts.ChartDataSource;
import org.apache.poi.ss.usermodel.charts.ChartLegend;
import org.apache.poi.ss.usermodel.charts.DataSources;
import org.apache.poi.ss.usermodel.charts.LegendPosition;
import org.apache.poi.ss.usermodel.charts.LineChartData;
import org.apache.poi.ss.usermodel.charts.LineChartSeries;
import org.apache.poi.ss.usermodel.charts.ValueAxis;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Builds the map of statistics report values for one set of search criteria, using a single
 * database connection per request.
 * Helper for the statistics reports: loads the report tree, adds period-to-period change marks to
 * the values, and builds the Excel export.
 */
class StatisticsControllerReportHelper {
	/**
	 * Shared by all instances. getStatisticsReportValue logs the full SQL text of every query it
	 * runs, and the time each query took, at info level through this logger.
	 */
	private static Logger logger = Logger.getLogger(StatisticsControllerReportHelper.class);
	
	/**
	 * Collaborator used here only for getRoadNodesAmount in getStatisticsReportValues. The static
	 * helpers of the same class, such as the coefficients and the shifted current date, are called
	 * directly on the class.
	 */
	private StatisticsController statisticsController;
	
	public StatisticsControllerReportHelper(StatisticsController statisticsController){
		this.statisticsController = statisticsController;
	}
	
	/**
	 * Returns the value map for one request. Keys are a statistic name joined with column title,
	 * category and influence by '_'. The map also holds the bare statistic name as a computed
	 * marker, plus '_attachment' lists for incidentRate. All statistics share the connection
	 * opened here. Any failure, including a runtime one thrown from a result loop, is rethrown as
	 * SOZException with ERROR_DATABASE_ACCESS. The calls below fix which statistics are requested;
	 * statistics used only as a basis are added through the dependency calls.
	 */
	public Map<String, Object> getStatisticsReportValues(UibStatisticsObject criteria) throws SOZException {
		Map<String, Object> statisticsReportValues;
		Connection connection = null;
		try {
			// This is the same JNDI name that getStatisticsReportMeta looks up. A single
			// connection serves every query of this request and is closed in the finally block
			// below.
			DataSource dataSource = (DataSource)InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			
			// The orgunit filter applies only to period-based reports; an orgunit-based report
			// keeps every orgunit, because each one becomes its own column. An orgunit id of -1
			// means no filter: the set stays empty and orgunitsWhereBlock becomes an empty string.
			Set<Integer> orgunits = new HashSet<Integer>();
			if (!criteria.isOrgunitBased() && criteria.getOrgunitId() != -1) {
				orgunits.add(criteria.getOrgunitId());
			}
			String eventtimeFromStr = null, eventtimeToStr = null;
			// Time-based searches keep the hour from the date, and the code appends minutes and
			// seconds. Date-only searches get a fixed start or end hour. For example, a date-only
			// range from 01.03.2024 to 31.03.2024 yields '01.03.2024 00:00:00' and '31.03.2024
			// 23:59:59'. A time-based start at hour 14 yields '01.03.2024 14:00:00'.
			DateFormat dateFormat = new SimpleDateFormat(criteria.isTimeBasedSearch() ? "dd.MM.yyyy HH" : "dd.MM.yyyy");
			// When a previous-period start is set, the lower bound moves back to it. Every query
			// then also returns the previous period's rows, which periodColumnTitle later labels
			// 'prevPeriod' because they lie before EventTimeFrom.
			if (criteria.getEventTimeFromPrev() != null) {
				eventtimeFromStr = dateFormat.format(criteria.getEventTimeFromPrev()) + (!criteria.isTimeBasedSearch() ? " 00" : "") + ":00:00";
			}
			else if (criteria.getEventTimeFrom() != null) {
				eventtimeFromStr = dateFormat.format(criteria.getEventTimeFrom()) + (!criteria.isTimeBasedSearch() ? " 00" : "") + ":00:00";
			}
			// The upper bound is inclusive up to the last second of the hour or of the day. A
			// missing end date leaves the range open at the top.
			if (criteria.getEventTimeTo() != null) {
				eventtimeToStr = dateFormat.format(criteria.getEventTimeTo()) + (!criteria.isTimeBasedSearch() ? " 23" : "") + ":59:59";
			}
			
			// Both blocks are raw SQL fragments that begin with ' and' and end with a newline.
			// Every query can therefore paste them straight after its fixed conditions, and an
			// empty string adds no condition at all.
			String orgunitsWhereBlock = !orgunits.isEmpty() ? " and inc.ORGUNIT in (" + TextUtils.objectCollection2String(orgunits, ",") + ")\n" : "";
			String eventtimeWhereBlock = (eventtimeFromStr != null ? " and inc.EVENTTIME >= to_timestamp('" + eventtimeFromStr + "', 'DD/MM/YYYY HH24:MI:SS')\n": "") + 
								(eventtimeToStr != null ? " and inc.EVENTTIME <= to_timestamp('" + eventtimeToStr + "', 'DD/MM/YYYY HH24:MI:SS')\n" : "");

			long periodMinutes;
			// periodMinutes is the report span that incidentRate uses. The value -1 marks a search
			// without a start date, and incidentRate is then skipped entirely.
			if (criteria.getEventTimeFrom() != null) {
				// The span ends at the search end, unless that end is missing or lies more than
				// one day after now; in those cases the current time is used. Example: from 01.03
				// 00:00:00.000 to 31.03 23:59:59.000 is 31 days minus one second. The second
				// branch below adds 1000 ms, so periodMinutes becomes exactly 44640.
				long timemillis = (criteria.getEventTimeTo() != null && !criteria.getEventTimeTo().after(DateTimeUtils.add(new Date(), Calendar.DAY_OF_YEAR, 1)) ? criteria.getEventTimeTo() : new Date()).getTime() -
									criteria.getEventTimeFrom().getTime();
				// round periods ending one millisecond or one second before a full minute up to that minute
				if ((timemillis + 1) % (60 * 1000) == 0) {
					timemillis++;
				}
				else if ((timemillis + 1000) % (60 * 1000) == 0) {
					timemillis += 1000;
				}
				// Integer division drops any leftover seconds, so a span of 90.5 minutes becomes
				// 90 minutes.
				periodMinutes = timemillis / (60 * 1000);
			}
			else {
				periodMinutes = -1;
			}
			
			
			// Node totals per road are taken at the search end, or at the current time when no end
			// is given. The value under 'all' is copied to 'Общ.' so that a percentage in the
			// total column finds the overall node count. The percentage code looks roads up by
			// orgunit column title, by orgunit id, or by 'all'.
			Map<String, Integer> roadNodesAmount = statisticsController.getRoadNodesAmount(criteria.getEventTimeTo() != null ? criteria.getEventTimeTo() : new Date());
			roadNodesAmount.put("Общ.", roadNodesAmount.get("all"));
			
			// One map per request. Each derived statistic fetches the statistics it depends on
			// before reading them, so the calls below do not need to list dependencies first. A
			// statistic already present as a marker key returns at once.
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
			// The partly filled map is discarded. A runtime exception, such as parseInt failing on
			// a non-numeric category, is wrapped with the same database-access code as an SQL
			// error.
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		}  finally {
			// Errors from close are ignored, so they cannot replace the exception being thrown or
			// the result being returned.
			try {
				if (connection != null) connection.close();
			} catch (Exception exc) {}
		}
		return statisticsReportValues;
	}

	/**
     * Получает значение статистики для отчета
     *
     * @param statsParameter      параметр статистики
     * @param criteria            критерии выборки статистики
     * @param statisticsReportValues map, куда добавляются полученные значения
     * @param connection            соединение с базой
     * @throws SQLException ошибка при работе с базой
     */
    private void getStatisticsReportValue(String statsParameter, UibStatisticsObject criteria, Map<String, Object> statisticsReportValues, Connection connection, String orgunitsWhereBlock, String eventtimeWhereBlock, Map<String, Integer> roadNodesAmount, long allPeriodMinutes) throws SQLException {
        // Memoization: the bare statistic name is stored as a marker before any work starts. A
        // statistic requested again, directly or through a chain such as incidentPercentage asking
        // for allIncidents, returns at once, and a dependency cycle cannot recurse without end.
        // The marker stays even when the statistic yields no rows, so an empty result is never
        // queried twice.
        if (statisticsReportValues.containsKey(statsParameter)) {
            return;
        }
        statisticsReportValues.put(statsParameter, statsParameter);
        // Up to eight queries, one per grouping level. The first returns the finest rows. Each of
        // the others, when set, replaces the summing of those finest rows into that level's keys.
        // Count statistics set only the first; averages and node counts set more.
        String queryGroupByColumnTitleCategoryInfluence = null;
        String queryGroupByColumnTitleCategory = null;
        String queryGroupByColumnTitleInfluence = null;
        String queryGroupByColumnTitle = null;
        String queryGroupByCategoryInfluence = null;
        String queryGroupByCategory = null;
        String queryGroupByInfluence = null;
        String queryTotal = null;

        // Only period-based reports need the split time. For orgunit-based reports it stays null
        // and is never read, because the expression below tests isOrgunitBased before formatting.
        DateFormat periodSplitDateFormat = null;
        if (!criteria.isOrgunitBased()) {
            periodSplitDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }

        // SQL expression for the column title. Rows earlier than EventTimeFrom exist only when a
        // previous-period start widened the time filter, and they get 'prevPeriod'. Other rows get
        // a month label, their week start as YYYYMMDD (reformatted later), a day/month label, or
        // 'period' for two-period grouping. Orgunit-based reports, searches without a start and
        // any other grouping use the constant 'period'. Example: weekly grouping labels an event
        // on 2024-03-06 with 20240304.
        String periodColumnTitle = !criteria.isOrgunitBased() && criteria.getEventTimeFrom() != null
                ? criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_MONTH
                ? "case when inc.EVENTTIME < to_timestamp('" + periodSplitDateFormat.format(criteria.getEventTimeFrom()) + "', 'YYYY-MM-DD HH24:MI') then 'prevPeriod' else to_char(inc.eventtime, 'yyyy-MM') end"
                : criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_WEEK
                ? "case when inc.EVENTTIME < to_timestamp('" + periodSplitDateFormat.format(criteria.getEventTimeFrom()) + "', 'YYYY-MM-DD HH24:MI') then 'prevPeriod' else to_char(" + "date_trunc('week', inc.EVENTTIME)" + ", 'YYYYMMDD')" + "end"
                : criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_DAY
                ? "case when inc.EVENTTIME < to_timestamp('" + periodSplitDateFormat.format(criteria.getEventTimeFrom()) + "', 'YYYY-MM-DD HH24:MI') then 'prevPeriod' else to_char(inc.eventtime, 'dd/MM') end"
                : criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_TWO_PERIODS
                ? "case when inc.EVENTTIME < to_timestamp('" + periodSplitDateFormat.format(criteria.getEventTimeFrom()) + "', 'YYYY-MM-DD HH24:MI') then 'prevPeriod' else 'period' end"
                : "'period'"
                : "'period'";

        // The source table or view comes from configuration, defaults to uib_incident, and is
        // uppercased. The comparisons with 'UIB_INCIDENT' below therefore choose between text
        // search in UIBLOG for that source and flag columns for any other source.
        String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();
        if ("allIncidents".equals(statsParameter)) {
            // allIncidents is the base count for most percentages, the rate and the violation
            // indicator. The orgunit form joins the list item of value type Type_Incident_Orgunit
            // whose index equals ORGUNIT, so an incident whose orgunit has no such item is
            // dropped. The common filter excludes ORGUNIT -1, TYPE 2 and the closure code 'ложное
            // срабатывание'. A null closure code is kept explicitly, because a plain <> comparison
            // with null would drop it.
            if (criteria.isOrgunitBased()) {
                // The column title is the list item name after its first '-': for example,
                // '12-North' becomes 'North'. The order by clause does not affect the result,
                // because rows are stored by key, not by position.
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where\n" +
                        " (1=1) and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.ORGUNIT \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                // Period form: the same filter without the list item join. The periodColumnTitle
                // expression appears in both select and group by, so any change to that expression
                // applies to both places at once.
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where\n" +
                        " (1=1) and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("highCriticalIncidents".equals(statsParameter)) {
            // The allIncidents filter limited to INFLUENCE 2 or 3. In this class it is requested
            // only as the denominator of the takeResponsibilityIncidents,
            // takeResponsibilityTimeViolation and confirm_closureTimeViolation percentages.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where\n" +
                        " (1=1) and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and INFLUENCE in (2, 3) \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where\n" +
                        " (1=1) and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("finishedClosedIncidents".equals(statsParameter)) {
            // Counts incidents whose STATE is 6 or 7. It serves as the basis of
            // processingViolationPercentage.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where\n" +
                        " (1=1) and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE in (6, 7) \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where\n" +
                        " (1=1) and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE in (6, 7) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("deterrenceIsFinished".equals(statsParameter)) {
            // Counts incidents with STATE greater than 2. deterrenceTimeViolationPercentage
            // divides by these counts.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where\n" +
                        " (1=1) and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE > 2 \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where\n" +
                        " (1=1) and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE > 2 \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("training".equals(statsParameter)) {
            // Training counts only TYPE 2, the type every other statistic excludes. The 'ложное
            // срабатывание' closure code is still left out here.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1) \n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.TYPE = 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1) \n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE = 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.TYPE = 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("fakeIncident".equals(statsParameter)) {
            // Counts only incidents closed with the code 'ложное срабатывание', the ones the
            // common filter removes everywhere else. Training incidents stay excluded.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1) \n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.TYPE <> 2\n" +
                        " and inc.CLOSURECODE = 'ложное срабатывание'\n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1) \n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and inc.CLOSURECODE = 'ложное срабатывание'\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("autoCreated".equals(statsParameter)) {
            // The configured initiator list becomes a SQL IN list by replacing each comma with
            // quote-comma-quote. For example, 'robot,scanner' becomes in ('robot','scanner'). A
            // space after a comma stays part of the next name. The property is read again each
            // time the query is built.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1) \n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.INITIATOR in ('" + ApplicationProperties.getSystemProperty("soz_settings.incident_autocreate_initiator").replaceAll(",", "','") + "')" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1) \n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.INITIATOR in ('" + ApplicationProperties.getSystemProperty("soz_settings.incident_autocreate_initiator").replaceAll(",", "','") +
                        "')" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("manualCreated".equals(statsParameter)) {
            // manualCreated is the complement of autoCreated within the common filter. It covers
            // initiators outside the configured list plus incidents with no initiator, which NOT
            // IN alone would drop under SQL null rules. With the same list, autoCreated plus
            // manualCreated equals allIncidents for each key.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and (inc.INITIATOR not in ('" + ApplicationProperties.getSystemProperty("soz_settings.incident_autocreate_initiator").replaceAll(",", "','") + "') " +
                        "or inc.INITIATOR is null)" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and (inc.INITIATOR not in ('" + ApplicationProperties.getSystemProperty("soz_settings.incident_autocreate_initiator").replaceAll(",", "','") + "') " +
                        "or inc.INITIATOR is null)" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("newIncidents".equals(statsParameter)) {
            // Counts incidents whose STATE is 0, using the common filter and the same two
            // column-title forms as the other counts.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE = 0 \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE = 0 \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("deterrenceIncidents".equals(statsParameter)) {
            // Counts incidents in STATE 0, 1 or 2. violationIndicator uses this as the general
            // count for those states and subtracts the server and time-violation parts from it.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE in (0, 1, 2) \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE in (0, 1, 2) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("deterrenceIncidentsServer".equals(statsParameter)) {
            // Server variant: the same states, limited by an EXISTS test to incidents with at
            // least one node of type 'Сервер' or 'Сетевое оборудование'. EXISTS keeps one row per
            // incident however many such nodes it has. These counts therefore stay subsets of
            // deterrenceIncidents, which the subtractions in violationIndicator rely on.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE in (0, 1, 2) \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and exists (select 1 from uib_incidentnode incnod where incnod.incidentid = inc.OBJECTID and incnod.type in ('Сервер', 'Сетевое оборудование')) \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE in (0, 1, 2) \n" +
                        " and exists (select 1 from uib_incidentnode incnod where incnod.incidentid = inc.OBJECTID and incnod.type in ('Сервер', 'Сетевое оборудование')) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("closedIncidents".equals(statsParameter)) {
            // Counts incidents in STATE 7. It is the basis of
            // processingTimeViolationWithoutOperatorDelayPercentage and one of the
            // violationIndicator inputs.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE = 7 \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE = 7 \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("closedIncidentsServer".equals(statsParameter)) {
            // Subset of closedIncidents that has a server or network node, found with the same
            // EXISTS test as deterrenceIncidentsServer.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE = 7 \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and exists (select 1 from uib_incidentnode incnod where incnod.incidentid = inc.OBJECTID and incnod.type in ('Сервер', 'Сетевое оборудование')) \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE = 7 \n" +
                        " and exists (select 1 from uib_incidentnode incnod where incnod.incidentid = inc.OBJECTID and incnod.type in ('Сервер', 'Сетевое оборудование')) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("closedIncidentsViolation".equals(statsParameter)) {
            // Counts closed incidents in violation. Either a deadline is set and was passed, or
            // the incident carries the PROCESSINGVIOLATION flag. The deadline is passed by the
            // closure time, or, when there is no closure time, by the database's current date
            // shifted for the orgunit. Since STATE is 7 here, the branch for a missing closure
            // time matters only for closed rows that lack one.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE = 7 \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and (\t\tinc.DEADLINETIME is not null and (inc.CLOSURETIME is not null and inc.DEADLINETIME < inc.CLOSURETIME or inc.CLOSURETIME is null and inc.DEADLINETIME < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " \t\tor \t\tinc.PROCESSINGVIOLATION = true \n" +
                        " )" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE = 7 \n" +
                        " and (\t\tinc.DEADLINETIME is not null and (inc.CLOSURETIME is not null and inc.DEADLINETIME < inc.CLOSURETIME or inc.CLOSURETIME is null and inc.DEADLINETIME < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " \t\tor \t\tinc.PROCESSINGVIOLATION = true \n" +
                        " )" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("closedIncidentsViolationServer".equals(statsParameter)) {
            // Server subset of closedIncidentsViolation. violationIndicator subtracts it from both
            // the violation count and the closed count.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE = 7 \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and (\t\tinc.DEADLINETIME is not null and (inc.CLOSURETIME is not null and inc.DEADLINETIME < inc.CLOSURETIME or inc.CLOSURETIME is null and inc.DEADLINETIME < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " \t\tor \t\tinc.PROCESSINGVIOLATION = true \n" +
                        " ) and exists (select 1 from uib_incidentnode incnod where incnod.incidentid = inc.OBJECTID and incnod.type in ('Сервер', 'Сетевое оборудование')) \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE = 7 \n" +
                        " and (\t\tinc.DEADLINETIME is not null and (inc.CLOSURETIME is not null and inc.DEADLINETIME < inc.CLOSURETIME or inc.CLOSURETIME is null and inc.DEADLINETIME < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " \t\tor \t\tinc.PROCESSINGVIOLATION = true \n" +
                        " ) and exists (select 1 from uib_incidentnode incnod where incnod.incidentid = inc.OBJECTID and incnod.type in ('Сервер', 'Сетевое оборудование')) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("rejectedIncidents".equals(statsParameter)) {
            // For the UIB_INCIDENT source, a return to work is found by searching the log text for
            // 'Инцидент ИБ возвращен в работу'; other sources use the WORKRESUMED flag. Only
            // INFLUENCE 2 or 3 counts, matching the rejectedAndConfirmedIncidents denominator.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and " + (incidentStatisticsSource.equals("UIB_INCIDENT") ? "inc.UIBLOG like '%Инцидент ИБ возвращен в работу%'" : "WORKRESUMED = 1") + "\n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and " + (incidentStatisticsSource.equals("UIB_INCIDENT") ? "inc.UIBLOG like '%Инцидент ИБ возвращен в работу%'" : "WORKRESUMED = 1") + "\n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("influenceChanged".equals(statsParameter)) {
            // Counts incidents whose current INFLUENCE number differs from the number the case
            // expression gives their ORIGINALINFLUENCE text: 'низкий' 0, 'средний' 1, 'высокий' 2,
            // and any other text or null 3. Example: an incident recorded as 'средний' that now
            // has INFLUENCE 2 is counted.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.INFLUENCE <> (case when inc.ORIGINALINFLUENCE = 'низкий' then 0 when inc.ORIGINALINFLUENCE = 'средний' then 1 when inc.ORIGINALINFLUENCE = 'высокий' then 2 else 3 end) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.INFLUENCE <> (case when inc.ORIGINALINFLUENCE = 'низкий' then 0 when inc.ORIGINALINFLUENCE = 'средний' then 1 when inc.ORIGINALINFLUENCE = 'высокий' then 2 else 3 end) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("rejectedAndConfirmedIncidents".equals(statsParameter)) {
            // Denominator for rejectedIncidentsPercentage: incidents either returned to work or
            // with closure confirmed, limited to INFLUENCE 2 or 3. UIB_INCIDENT is checked by log
            // text, other sources by WORKRESUMED or INCIDENTCONFIRMED. An incident with both marks
            // counts once. Since rejectedIncidents uses the same filters with one of the two
            // marks, the share stays at or below 100.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and (" + (incidentStatisticsSource.equals("UIB_INCIDENT") ?
                        "inc.UIBLOG like '%Инцидент ИБ возвращен в работу%'" :
                        "WORKRESUMED = 1"
                ) + "\n\tor " +
                        (incidentStatisticsSource.equals("UIB_INCIDENT") ?
                                "inc.UIBLOG like '%Подтверждение закрытия инцидента ИБ%'" :
                                "INCIDENTCONFIRMED = 1")
                        + "\n) \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and (" + (incidentStatisticsSource.equals("UIB_INCIDENT") ?
                        "inc.UIBLOG like '%Инцидент ИБ возвращен в работу%'" :
                        "WORKRESUMED = 1"
                ) + "\n\tor " +
                        (incidentStatisticsSource.equals("UIB_INCIDENT") ?
                                "inc.UIBLOG like '%Подтверждение закрытия инцидента ИБ%'" :
                                "INCIDENTCONFIRMED = 1")
                        + "\n) \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("incidentsWithOutOfDateAntivirus".equals(statsParameter)) {
            // An incident counts once when at least one of its nodes has an IP address, has
            // POKAVINSTALLED set, and has no antivirus update date or one older than two days
            // before the incident's EVENTTIME. Example: event at 10.05 12:00 and last update at
            // 08.05 11:00. The limit is 08.05 12:00, so the node is out of date.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and (\n" +
                        "\texists (\t\tselect 1 from uib_incidentnode incnod \n" +
                        "\t\twhere\t\t\tinc.OBJECTID = incnod.incidentid \n" +
                        "\t\t\tand incnod.IPADDRESS is not null and incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2) \n" +
                        "\t\t)"
                        + "   \n " +
                        ") \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and (\n" +
                        "\texists (\t\tselect 1 from uib_incidentnode incnod \n" +
                        "\t\twhere\t\t\tinc.OBJECTID = incnod.incidentid \n" +
                        "\t\t\tand incnod.IPADDRESS is not null and incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2) \n" +
                        "\t\t)"
                        + "   \n " +
                        ") \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("incidentsWithOutOfDateAntivirusPercentage".equals(statsParameter)) {
            // Share of allIncidents that have an out-of-date antivirus node, computed key by key.
            // Both counts are fetched first if missing.
            calculateIncidentPercentage("incidentsWithOutOfDateAntivirus", "allIncidents", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("incidentsWithoutAntivirus".equals(statsParameter)) {
            // A node counts here when it has an IP address and POKAVINSTALLED is null. The
            // out-of-date test requires it not null, so the two node sets never overlap. One
            // incident can still appear in both counts through different nodes.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and (\n" +
                        "\texists (\t\tselect 1 from uib_incidentnode incnod \n" +
                        "\t\twhere\t\t\tinc.OBJECTID = incnod.incidentid \n" +
                        "\t\t\tand incnod.IPADDRESS is not null and incnod.POKAVINSTALLED is null \n" +
                        "\t\t)"
                        + "   \n " +
                        ") \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and (\n" +
                        "\texists (\t\tselect 1 from uib_incidentnode incnod \n" +
                        "\t\twhere\t\t\tinc.OBJECTID = incnod.incidentid \n" +
                        "\t\t\tand incnod.IPADDRESS is not null and incnod.POKAVINSTALLED is null \n" +
                        "\t\t)"
                        + "   \n " +
                        ") \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("incidentsWithoutAntivirusPercentage".equals(statsParameter)) {
            // Share of allIncidents that have a node without the antivirus, computed key by key.
            calculateIncidentPercentage("incidentsWithoutAntivirus", "allIncidents", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("incidentsWithoutSozAgent".equals(statsParameter)) {
            // A node counts when it has an IP address and SOZAGENTINSTALLED is false. A null flag
            // does not compare equal to false, so such nodes are not counted.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and (\n" +
                        "\texists (\t\tselect 1 from uib_incidentnode incnod \n" +
                        "\t\twhere\t\t\tinc.OBJECTID = incnod.incidentid \n" +
                        "\t\t\tand incnod.IPADDRESS is not null and incnod.SOZAGENTINSTALLED = false \n" +
                        "\t\t)"
                        + "   \n " +
                        ") \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and (\n" +
                        "\texists (\t\tselect 1 from uib_incidentnode incnod \n" +
                        "\t\twhere\t\t\tinc.OBJECTID = incnod.incidentid \n" +
                        "\t\t\tand incnod.IPADDRESS is not null and incnod.SOZAGENTINSTALLED = false \n" +
                        "\t\t)"
                        + "   \n " +
                        ") \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("incidentsWithoutSozAgentPercentage".equals(statsParameter)) {
            // Share of allIncidents that have a node without the agent.
            calculateIncidentPercentage("incidentsWithoutSozAgent", "allIncidents", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("rejectedIncidentsPercentage".equals(statsParameter)) {
            // Share of returned-to-work incidents among incidents that were returned or confirmed.
            calculateIncidentPercentage("rejectedIncidents", "rejectedAndConfirmedIncidents", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("processingViolation".equals(statsParameter)) {
            // Counts incidents flagged PROCESSINGVIOLATION, without any deadline comparison and
            // without a state limit.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.PROCESSINGVIOLATION = true \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.PROCESSINGVIOLATION = true \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("processingViolationHighCritical".equals(statsParameter)) {
            // Flagged processing violations with INFLUENCE 2 or 3. This is the denominator of
            // processingViolationConfirmedPercentage.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.PROCESSINGVIOLATION = true \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.PROCESSINGVIOLATION = true \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("processingViolationPercentage".equals(statsParameter)) {
            // Processing violations as a share of incidents in STATE 6 or 7.
            calculateIncidentPercentage("processingViolation", "finishedClosedIncidents", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("processingViolationConfirmed".equals(statsParameter)) {
            // Flagged violations with INFLUENCE 2 or 3 whose closure was confirmed, by log text
            // for UIB_INCIDENT or by the INCIDENTCONFIRMED flag otherwise. This makes it a subset
            // of processingViolationHighCritical.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.PROCESSINGVIOLATION = true \n" +
                        " and " + (incidentStatisticsSource.equals("UIB_INCIDENT") ? "inc.UIBLOG like '%Подтверждение закрытия инцидента ИБ%'" : "INCIDENTCONFIRMED = 1") + "\n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.PROCESSINGVIOLATION = true \n" +
                        " and " + (incidentStatisticsSource.equals("UIB_INCIDENT") ? "inc.UIBLOG like '%Подтверждение закрытия инцидента ИБ%'" : "INCIDENTCONFIRMED = 1") + "\n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("processingViolationConfirmedPercentage".equals(statsParameter)) {
            // Share of confirmed closures among high-influence processing violations.
            calculateIncidentPercentage("processingViolationConfirmed", "processingViolationHighCritical", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("deterrenceTimeViolation".equals(statsParameter)) {
            // Joins the action planner and counts late planner rows of type 'deterrence'. A row is
            // late when a planned end exists and either the item ended with DELAYED = 1, or it has
            // not ended and the planned end lies before the shifted current date. count(*) counts
            // joined rows, so an incident with two late deterrence items adds two.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'deterrence' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'deterrence' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("deterrenceIncidentsTimeViolation".equals(statsParameter)) {
            // Same as deterrenceTimeViolation but limited to incidents in STATE 0, 1 or 2. That
            // makes it the violating part of deterrenceIncidents for violationIndicator.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and inc.STATE in (0, 1, 2) \n" +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'deterrence' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE in (0, 1, 2) \n" +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'deterrence' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("deterrenceIncidentsTimeViolationServer".equals(statsParameter)) {
            // Server subset of deterrenceIncidentsTimeViolation, using the same EXISTS test as the
            // other server variants.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and inc.STATE in (0, 1, 2) \n" +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'deterrence' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " and exists (select 1 from uib_incidentnode incnod where incnod.incidentid = inc.OBJECTID and incnod.type in ('Сервер', 'Сетевое оборудование')) \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.STATE in (0, 1, 2) \n" +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'deterrence' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " and exists (select 1 from uib_incidentnode incnod where incnod.incidentid = inc.OBJECTID and incnod.type in ('Сервер', 'Сетевое оборудование')) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("deterrenceTimeViolationPercentage".equals(statsParameter)) {
            // Late deterrence items as a share of incidents with STATE greater than 2.
            calculateIncidentPercentage("deterrenceTimeViolation", "deterrenceIsFinished", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("processingTimeViolationWithoutOperatorDelay".equals(statsParameter)) {
            // For every incident closed in STATE 7 after its deadline, inc2 gives two overrun sums
            // from the planner: hours beyond plan on 'processing' items and on the three confirm_
            // items. Each sum is 0 when nothing overran. An incident counts when processing
            // overran more than confirmation, or confirmation did not overrun. Example: 5 hours
            // against 3 counts; 2 against 3 does not. inc2 scans the whole source, and the outer
            // filters apply through OBJECTID.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt, \n" +
                        "\t(select inc3.OBJECTID, \n" +
                        "\t\t(select (case when sum(HOURSAMOUNT - PLANNEDHOURSAMOUNT) is null then 0 else sum(HOURSAMOUNT - PLANNEDHOURSAMOUNT) end) \n" +
                        "\t\tfrom UIB_ACTIONPLANNER acpl \n" +
                        "\t\twhere \n" +
                        "\t\t\tacpl.OBJECTID = inc3.OBJECTID and \n" +
                        "\t\t\tacpl.ACTIONTYPE in ('processing') and \n" +
                        "\t\t\tacpl.HOURSAMOUNT > acpl.PLANNEDHOURSAMOUNT) as PROCESSINGDELAY, \n" +
                        "\t\t(select (case when sum(HOURSAMOUNT - PLANNEDHOURSAMOUNT) is null then 0 else sum(HOURSAMOUNT - PLANNEDHOURSAMOUNT) end) \n" +
                        "\t\tfrom UIB_ACTIONPLANNER acpl \n" +
                        "\t\twhere \n" +
                        "\t\t\tacpl.OBJECTID = inc3.OBJECTID and \n" +
                        "\t\t\tacpl.ACTIONTYPE in ('confirm_disconnect', 'confirm_connect', 'confirm_closure') and \n" +
                        "\t\t\tacpl.HOURSAMOUNT > acpl.PLANNEDHOURSAMOUNT) as OPERATORDELAY \n" +
                        "\t from " + incidentStatisticsSource + " inc3 \n" +
                        "\t where \n" +
                        "\t\tinc3.DEADLINETIME is not null and inc3.CLOSURETIME is not null and inc3.DEADLINETIME < inc3.CLOSURETIME \n" +
                        " \t\tand inc3.STATE = 7 \n" +
                        "\t) inc2 \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and inc.OBJECTID = inc2.OBJECTID \n" +
                        " and (inc2.PROCESSINGDELAY > inc2.OPERATORDELAY or inc2.OPERATORDELAY = 0) \n" +
                        " and inc.DEADLINETIME is not null and inc.CLOSURETIME is not null and inc.DEADLINETIME < inc.CLOSURETIME \n" +
                        " and inc.STATE = 7 \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                // Period form of the same query. inc2 is built identically; only the column title
                // and the missing list item join differ.
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, \n" +
                        "\t(select inc3.OBJECTID, \n" +
                        "\t\t(select (case when sum(HOURSAMOUNT - PLANNEDHOURSAMOUNT) is null then 0 else sum(HOURSAMOUNT - PLANNEDHOURSAMOUNT) end) \n" +
                        "\t\tfrom UIB_ACTIONPLANNER acpl \n" +
                        "\t\twhere \n" +
                        "\t\t\tacpl.OBJECTID = inc3.OBJECTID and \n" +
                        "\t\t\tacpl.ACTIONTYPE in ('processing') and \n" +
                        "\t\t\tacpl.HOURSAMOUNT > acpl.PLANNEDHOURSAMOUNT) as PROCESSINGDELAY, \n" +
                        "\t\t(select (case when sum(HOURSAMOUNT - PLANNEDHOURSAMOUNT) is null then 0 else sum(HOURSAMOUNT - PLANNEDHOURSAMOUNT) end) \n" +
                        "\t\tfrom UIB_ACTIONPLANNER acpl \n" +
                        "\t\twhere \n" +
                        "\t\t\tacpl.OBJECTID = inc3.OBJECTID and \n" +
                        "\t\t\tacpl.ACTIONTYPE in ('confirm_disconnect', 'confirm_connect', 'confirm_closure') and \n" +
                        "\t\t\tacpl.HOURSAMOUNT > acpl.PLANNEDHOURSAMOUNT) as OPERATORDELAY \n" +
                        "\t from " + incidentStatisticsSource + " inc3 \n" +
                        "\t where \n" +
                        "\t\tinc3.DEADLINETIME is not null and inc3.CLOSURETIME is not null and inc3.DEADLINETIME < inc3.CLOSURETIME \n" +
                        " \t\tand inc3.STATE = 7 \n" +
                        "\t) inc2 \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.OBJECTID = inc2.OBJECTID \n" +
                        " and (inc2.PROCESSINGDELAY > inc2.OPERATORDELAY or inc2.OPERATORDELAY = 0) \n" +
                        " and inc.DEADLINETIME is not null and inc.CLOSURETIME is not null and inc.DEADLINETIME < inc.CLOSURETIME \n" +
                        " and inc.STATE = 7 \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("processingTimeViolationWithoutOperatorDelayPercentage".equals(statsParameter)) {
            // Late closures not driven mainly by operator delay, as a share of closedIncidents.
            calculateIncidentPercentage("processingTimeViolationWithoutOperatorDelay", "closedIncidents", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("processingTimeViolation".equals(statsParameter)) {
            // Counts deadline violations with the same deadline test as closedIncidentsViolation,
            // but in any state and without the PROCESSINGVIOLATION alternative. incidentDamage and
            // incidentWithoutProcessingTimeViolationPercentage both read these counts.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and inc.DEADLINETIME is not null and (inc.CLOSURETIME is not null and inc.DEADLINETIME < inc.CLOSURETIME or inc.CLOSURETIME is null and inc.DEADLINETIME < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and inc.DEADLINETIME is not null and (inc.CLOSURETIME is not null and inc.DEADLINETIME < inc.CLOSURETIME or inc.CLOSURETIME is null and inc.DEADLINETIME < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("takeResponsibilityIncidents".equals(statsParameter)) {
            // An incident counts when OPERATORID is neither null nor empty and INFLUENCE is 2 or
            // 3. The length test excludes the empty string that the null test lets through.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and not inc.OPERATORID is null and length(inc.OPERATORID) > 0 \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and not inc.OPERATORID is null and length(inc.OPERATORID) > 0 \n" +
                        " and INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("takeResponsibilityIncidentsPercentage".equals(statsParameter)) {
            // Share of high-influence incidents that have a responsible operator.
            calculateIncidentPercentage("takeResponsibilityIncidents", "highCriticalIncidents", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("confirm_disconnect".equals(statsParameter)) {
            // Denominator for confirm_disconnectTimeViolationPercentage: joined planner rows of
            // type 'confirm_disconnect' with INFLUENCE 2 or 3. These are counted per planner row,
            // as the violation query is, so both sides of the percentage count the same unit.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'confirm_disconnect' \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'confirm_disconnect' \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("confirm_disconnectTimeViolation".equals(statsParameter)) {
            // Late 'confirm_disconnect' planner rows, using the late-item test from
            // deterrenceTimeViolation and limited to INFLUENCE 2 or 3.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'confirm_disconnect' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'confirm_disconnect' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("confirm_disconnectTimeViolationPercentage".equals(statsParameter)) {
            // Late share among all 'confirm_disconnect' items.
            calculateIncidentPercentage("confirm_disconnectTimeViolation", "confirm_disconnect", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("confirm_connect".equals(statsParameter)) {
            // Denominator for the confirm_connect percentage, counted per planner row like
            // confirm_disconnect.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'confirm_connect' \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'confirm_connect' \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("confirm_connectTimeViolation".equals(statsParameter)) {
            // Late 'confirm_connect' items with INFLUENCE 2 or 3.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'confirm_connect' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'confirm_connect' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("confirm_connectTimeViolationPercentage".equals(statsParameter)) {
            // Late share among all 'confirm_connect' items.
            calculateIncidentPercentage("confirm_connectTimeViolation", "confirm_connect", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("takeResponsibilityTimeViolation".equals(statsParameter)) {
            // Late 'takeResponsibility' planner items with INFLUENCE 2 or 3. Its percentage
            // divides by highCriticalIncidents, which counts incidents rather than planner rows.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'takeResponsibility' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'takeResponsibility' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("takeResponsibilityTimeViolationPercentage".equals(statsParameter)) {
            // Late take-responsibility items as a share of high-influence incidents.
            calculateIncidentPercentage("takeResponsibilityTimeViolation", "highCriticalIncidents", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("confirm_closureTimeViolation".equals(statsParameter)) {
            // Late 'confirm_closure' items with INFLUENCE 2 or 3.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'confirm_closure' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and acpl.OBJECTID = inc.OBJECTID \n" +
                        " and acpl.ACTIONTYPE = 'confirm_closure' \n" +
                        " and acpl.PLANNEDENDDATE is not null and (ENDDATE is not null and DELAYED = 1 or ENDDATE is null and PLANNEDENDDATE < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ") \n" +
                        " and inc.INFLUENCE in (2, 3) \n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("confirm_closureTimeViolationPercentage".equals(statsParameter)) {
            // Unlike the other confirm_ percentages, this one divides by highCriticalIncidents; no
            // separate count of confirm_closure items exists.
            calculateIncidentPercentage("confirm_closureTimeViolation", "highCriticalIncidents", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("averageProcessingTime".equals(statsParameter)) {
            // Averages cannot be summed into coarser keys, so all eight grouping levels get their
            // own query and none of the increments in the result loops runs. The orgunit-based
            // queries without a column title skip the list item join. Their totals therefore also
            // cover incidents whose orgunit has no list item.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = prepareOrgunitBasedAverageProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, true);
                queryGroupByColumnTitleCategory = prepareOrgunitBasedAverageProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, false);
                queryGroupByColumnTitleInfluence = prepareOrgunitBasedAverageProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, true);
                queryGroupByColumnTitle = prepareOrgunitBasedAverageProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, false);
                queryGroupByCategoryInfluence = prepareOrgunitBasedAverageProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, false, true, true);
                queryGroupByCategory = prepareOrgunitBasedAverageProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, false, true, false);
                queryGroupByInfluence = prepareOrgunitBasedAverageProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, false, false, true);
                queryTotal = prepareOrgunitBasedAverageProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, false, false, false);
            } else {
                queryGroupByColumnTitleCategoryInfluence = preparePeriodBasedAverageProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, true);
                queryGroupByColumnTitleCategory = preparePeriodBasedAverageProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, false);
                queryGroupByColumnTitleInfluence = preparePeriodBasedAverageProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, true);
                queryGroupByColumnTitle = preparePeriodBasedAverageProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, false);
                queryGroupByCategoryInfluence = preparePeriodBasedAverageProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, true);
                queryGroupByCategory = preparePeriodBasedAverageProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, false);
                queryGroupByInfluence = preparePeriodBasedAverageProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, true);
                queryTotal = preparePeriodBasedAverageProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, false);
            }
        } else if ("averageRealProcessingTime".equals(statsParameter)) {
            // Same eight-query scheme as averageProcessingTime, but averaged over planner items of
            // type 'realProcessing'.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = prepareOrgunitBasedAverageRealProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, true);
                queryGroupByColumnTitleCategory = prepareOrgunitBasedAverageRealProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, false);
                queryGroupByColumnTitleInfluence = prepareOrgunitBasedAverageRealProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, true);
                queryGroupByColumnTitle = prepareOrgunitBasedAverageRealProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, false);
                queryGroupByCategoryInfluence = prepareOrgunitBasedAverageRealProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, false, true, true);
                queryGroupByCategory = prepareOrgunitBasedAverageRealProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, false, true, false);
                queryGroupByInfluence = prepareOrgunitBasedAverageRealProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, false, false, true);
                queryTotal = prepareOrgunitBasedAverageRealProcessingTimeQuery(orgunitsWhereBlock, eventtimeWhereBlock, false, false, false);
            } else {
                queryGroupByColumnTitleCategoryInfluence = preparePeriodBasedAverageRealProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, true);
                queryGroupByColumnTitleCategory = preparePeriodBasedAverageRealProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, false);
                queryGroupByColumnTitleInfluence = preparePeriodBasedAverageRealProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, true);
                queryGroupByColumnTitle = preparePeriodBasedAverageRealProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, false);
                queryGroupByCategoryInfluence = preparePeriodBasedAverageRealProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, true);
                queryGroupByCategory = preparePeriodBasedAverageRealProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, false);
                queryGroupByInfluence = preparePeriodBasedAverageRealProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, true);
                queryTotal = preparePeriodBasedAverageRealProcessingTimeQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, false);
            }
        } else if ("switchingOff".equals(statsParameter)) {
            // Counts agreed disconnects: the log text 'Согласование отключения ресурса от СПД' for
            // UIB_INCIDENT, or the DISCONNECT flag otherwise. The operativeSwitchingOff text has
            // one more word between the first two, so this LIKE pattern does not match those log
            // entries.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and " + (incidentStatisticsSource.equals("UIB_INCIDENT") ? "inc.UIBLOG like '%Согласование отключения ресурса от СПД%'" : "DISCONNECT = 1") + "\n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and " + (incidentStatisticsSource.equals("UIB_INCIDENT") ? "inc.UIBLOG like '%Согласование отключения ресурса от СПД%'" : "DISCONNECT = 1") + "\n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("operativeSwitchingOff".equals(statsParameter)) {
            // Counts operative disconnects: the log text containing 'оперативного' for
            // UIB_INCIDENT, or the UNAPPROVEDDISCONNECT flag otherwise.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and " + (incidentStatisticsSource.equals("UIB_INCIDENT") ? "inc.UIBLOG like '%Согласование оперативного отключения ресурса от СПД%'" : "UNAPPROVEDDISCONNECT = 1") + "\n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and " + (incidentStatisticsSource.equals("UIB_INCIDENT") ? "inc.UIBLOG like '%Согласование оперативного отключения ресурса от СПД%'" : "UNAPPROVEDDISCONNECT = 1") + "\n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("incidentPercentage".equals(statsParameter)) {
            // The allIncidents counts must exist before shares can be taken. The marker check
            // makes this call a no-op when they were computed earlier in the request.
            if (statisticsReportValues.get("allIncidents") == null) {
                getStatisticsReportValue("allIncidents", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            // '0.##' prints at most two decimals and drops trailing zeros, giving 33.33 for one
            // third and 25 for a quarter. The decimal separator follows the default locale.
            DecimalFormat decimalFormat = new DecimalFormat("0.##");
            // The keys are copied because the loop puts new keys into the map it reads; iterating
            // keySet directly while adding would throw a concurrent modification error.
            Collection<String> statsKeys = new ArrayList<String>(statisticsReportValues.keySet());
            for (String statsKey : statsKeys) {
                if (statsKey.startsWith("allIncidents")) {
                    try {
                        double incidentAmountDbl = Double.parseDouble(statisticsReportValues.get(statsKey).toString());
                        // The basis key keeps the text up to and including the second '_'
                        // (statistic name and column title) and appends all_all, so a column title
                        // must not contain '_'. Example: allIncidents_2024-03_1_2 maps to
                        // allIncidents_2024-03_all_all.
                        double incidentAmountAllDbl = Double.parseDouble(statisticsReportValues.get(statsKey.substring(0,
                                statsKey.indexOf('_', statsKey.indexOf('_') + 1) + 1) + "all_all").toString());
                        // Example: 30 out of a column total of 120 gives '25%', and the all_all
                        // key itself gives '100%'. The bare marker key fails to parse as a number
                        // and, like a missing total, is skipped by the empty catch.
                        statisticsReportValues.put(statsKey.replaceAll("allIncidents", statsParameter), decimalFormat.format(100.0 * incidentAmountDbl / incidentAmountAllDbl) + "%");
                    } catch (Exception ex) {
                    }
                }
            }
        } else if ("incidentWithoutProcessingTimeViolationPercentage".equals(statsParameter)) {
            // With invert set, the share is the basis minus the amount, divided by the basis. For
            // example, 12 deadline violations among 50 incidents give '76%'.
            calculateIncidentPercentage("processingTimeViolation", "allIncidents", true, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("incidentNodes".equals(statsParameter)) {
            // Node statistics count distinct IP addresses, and such counts cannot be summed, so
            // the period form queries every level. The orgunit form queries only the four levels
            // that have a column title and leaves its 'Общ.' keys to the increments in the result
            // loop.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, true, null, null);
                queryGroupByColumnTitleCategory = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, false, null, null);
                queryGroupByColumnTitleInfluence = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, true, null, null);
                queryGroupByColumnTitle = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, false, null, null);
            } else {
                queryGroupByColumnTitleCategoryInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, true, null, null);
                queryGroupByColumnTitleCategory = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, false, null, null);
                queryGroupByColumnTitleInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, true, null, null);
                queryGroupByColumnTitle = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, false, null, null);
                queryGroupByCategoryInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, true, null, null);
                queryGroupByCategory = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, false, null, null);
                queryGroupByInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, true, null, null);
                queryTotal = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, false, null, null);
            }
        } else if ("incidentNodesPercentage".equals(statsParameter)) {
            // Divides each incidentNodes value by the node total of the matching road. For
            // orgunit-based reports the road is the key's column title. Otherwise every column
            // uses the orgunit filter, or 'all' when none is set. Example: 15 nodes against 300
            // gives '5%'.
            if (statisticsReportValues.get("incidentNodes") == null) {
                getStatisticsReportValue("incidentNodes", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            DecimalFormat decimalFormat = new DecimalFormat("0.##");
            Collection<String> statsKeys = new ArrayList<String>(statisticsReportValues.keySet());
            for (String statsKey : statsKeys) {
                if (statsKey.startsWith("incidentNodes")) {
                    try {
                        // The road is the key part between the first and second '_', such as
                        // 'North' in incidentNodes_North_all_all. 'Общ.' resolves through the copy
                        // of 'all' made when roadNodesAmount was loaded. A title missing from
                        // roadNodesAmount fails at unboxing in the division, and that key is
                        // skipped.
                        String road = criteria.isOrgunitBased() ? statsKey.substring(statsKey.indexOf('_') + 1,
                                statsKey.indexOf('_', statsKey.indexOf('_') + 1))
                                : criteria.getOrgunitId() == -1 ? "all" : String.valueOf(criteria.getOrgunitId());
                        double incidentNodesAmountDbl = Double.parseDouble(statisticsReportValues.get(statsKey).toString());
                        statisticsReportValues.put(statsKey.replaceAll("incidentNodes", statsParameter), decimalFormat.format(100.0 * incidentNodesAmountDbl / roadNodesAmount.get(road)) + "%");
                    } catch (Exception ex) {
                    }
                }
            }
        } else if ("incidentProbability".equals(statsParameter)) {
            // incidentProbability copies the incidentNodesPercentage strings under its own name
            // without recomputing them. The chain runs incidentNodes first, then the percentage,
            // then this copy.
            if (statisticsReportValues.get("incidentNodesPercentage") == null) {
                getStatisticsReportValue("incidentNodesPercentage", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            Collection<String> statsKeys = new ArrayList<String>(statisticsReportValues.keySet());
            for (String statsKey : statsKeys) {
                if (statsKey.startsWith("incidentNodesPercentage")) {
                    try {
                        statisticsReportValues.put(statsKey.replaceAll("incidentNodesPercentage", statsParameter), statisticsReportValues.get(statsKey));
                    } catch (Exception ex) {
                    }
                }
            }
        } else if ("incidentDamage".equals(statsParameter)) {
            // Weights deadline violations by influence. Each finer processingTimeViolation key is
            // multiplied by the damage coefficient of its influence and truncated to int. The
            // result is also added into the same key with its last part replaced by all.
            if (statisticsReportValues.get("processingTimeViolation") == null) {
                getStatisticsReportValue("processingTimeViolation", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            Collection<String> statsKeys = new ArrayList<String>(statisticsReportValues.keySet());
            for (String statsKey : statsKeys) {
                if (statsKey.startsWith("processingTimeViolation") && !statsKey.endsWith("_all")) {
                    try {
                        double incidentAmountDbl = Double.parseDouble(statisticsReportValues.get(statsKey).toString());
                        // Keys ending in _all are filtered out above because their last part is
                        // not an influence number. For the remaining keys, the text after the last
                        // '_' is the influence.
                        int influence = Integer.parseInt(statsKey.substring(statsKey.lastIndexOf('_') + 1));
                        String newStatsKey = statsKey.replaceAll("processingTimeViolation", statsParameter);
                        // The cast truncates toward zero: 3 violations with a coefficient of 2.5
                        // give 7, not 7.5.
                        int resultInt = (int) (incidentAmountDbl * StatisticsController.getDamageCoefficient(influence).doubleValue());
                        String result = String.valueOf(resultInt);
                        statisticsReportValues.put(newStatsKey, result);
                        // The running total starts as the first result string and becomes an
                        // Integer after later additions. Readers call toString(), so either form
                        // works.
                        incrementAggregationValue(newStatsKey.substring(0, newStatsKey.lastIndexOf('_') + 1) + "all", statisticsReportValues, result, resultInt);
                    } catch (Exception ex) {
                    }
                }
            }
        } else if ("violationIndicator".equals(statsParameter)) {
            // violationIndicator needs the general and server counts for closed and deterrence
            // incidents, each with and without time violation. Each of these is fetched first if
            // missing.
            if (statisticsReportValues.get("allIncidents") == null) {
                getStatisticsReportValue("allIncidents", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            if (statisticsReportValues.get("deterrenceIncidents") == null) {
                getStatisticsReportValue("deterrenceIncidents", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            if (statisticsReportValues.get("closedIncidents") == null) {
                getStatisticsReportValue("closedIncidents", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            if (statisticsReportValues.get("closedIncidentsViolation") == null) {
                getStatisticsReportValue("closedIncidentsViolation", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            if (statisticsReportValues.get("deterrenceIncidentsTimeViolation") == null) {
                getStatisticsReportValue("deterrenceIncidentsTimeViolation", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            if (statisticsReportValues.get("deterrenceIncidentsServer") == null) {
                getStatisticsReportValue("deterrenceIncidentsServer", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            if (statisticsReportValues.get("closedIncidentsServer") == null) {
                getStatisticsReportValue("closedIncidentsServer", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            if (statisticsReportValues.get("closedIncidentsViolationServer") == null) {
                getStatisticsReportValue("closedIncidentsViolationServer", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            if (statisticsReportValues.get("deterrenceIncidentsTimeViolationServer") == null) {
                getStatisticsReportValue("deterrenceIncidentsTimeViolationServer", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            Collection<String> statsKeys = new ArrayList<String>(statisticsReportValues.keySet());
            for (String statsKey : statsKeys) {
                // Runs once per allIncidents key with a numeric influence. The total keys ending
                // in _all are skipped here and filled later through increments. The parsed
                // influence selects the coefficient for each of the eight counts.
                if (statsKey.startsWith("allIncidents") && !statsKey.endsWith("_all")) {
                    try {
                        int influence = Integer.parseInt(statsKey.substring(statsKey.lastIndexOf('_') + 1));
                        int closedIncidents = 0;
                        int closedIncidentsViolation = 0;
                        int deterrenceIncidents = 0;
                        int deterrenceIncidentsTimeViolation = 0;
                        int closedIncidentsServer = 0;
                        int closedIncidentsViolationServer = 0;
                        int deterrenceIncidentsServer = 0;
                        int deterrenceIncidentsTimeViolationServer = 0;

                        // server incidents are counted apart and subtracted from the general counts
                        try {
                            // Each count is read from the sibling key with the statistic name
                            // swapped in. A missing key or non-numeric value leaves that count at
                            // 0 through its own empty catch, so one absent group does not drop the
                            // others.
                            closedIncidentsServer = Integer.parseInt(statisticsReportValues.get(statsKey.replaceAll("allIncidents",
                                    "closedIncidentsServer")).toString());
                        } catch (Exception ex) {
                        }
                        try {
                            closedIncidentsViolationServer = Integer.parseInt(statisticsReportValues.get(statsKey.replaceAll("allIncidents",
                                    "closedIncidentsViolationServer")).toString());
                            // From here on, closedIncidentsServer holds only server incidents
                            // closed without a violation.
                            closedIncidentsServer = closedIncidentsServer - closedIncidentsViolationServer;
                        } catch (Exception ex) {
                        }
                        try {
                            deterrenceIncidentsServer = Integer.parseInt(statisticsReportValues.get(statsKey.replaceAll("allIncidents",
                                    "deterrenceIncidentsServer")).toString());
                        } catch (Exception ex) {
                        }
                        try {
                            deterrenceIncidentsTimeViolationServer = Integer.parseInt(statisticsReportValues.get(statsKey.replaceAll("allIncidents",
                                    "deterrenceIncidentsTimeViolationServer")).toString());
                            // Likewise, deterrenceIncidentsServer now holds only server deterrence
                            // incidents without a time violation.
                            deterrenceIncidentsServer = deterrenceIncidentsServer - deterrenceIncidentsTimeViolationServer;
                        } catch (Exception ex) {
                        }
                        try {
                            closedIncidents = Integer.parseInt(statisticsReportValues.get(statsKey.replaceAll("allIncidents",
                                    "closedIncidents")).toString());
                            // Subtracting both server parts removes every server incident from the
                            // general closed count. Example: 10 closed, of which 4 are server and
                            // 1 of those is late, gives 10 - (3 + 1) = 6.
                            closedIncidents = closedIncidents - (closedIncidentsServer + closedIncidentsViolationServer);
                        } catch (Exception ex) {
                        }
                        try {
                            closedIncidentsViolation = Integer.parseInt(statisticsReportValues.get(statsKey.replaceAll("allIncidents",
                                    "closedIncidentsViolation")).toString());
                            // Late non-server closures: 3 late in total minus 1 late server
                            // closure leaves 2. The next line leaves 6 - 2 = 4 on-time non-server
                            // closures, so the four closed counts 4, 2, 3 and 1 add back up to 10.
                            closedIncidentsViolation = closedIncidentsViolation - closedIncidentsViolationServer;
                            closedIncidents = closedIncidents - closedIncidentsViolation;
                        } catch (Exception ex) {
                        }
                        try {
                            deterrenceIncidents = Integer.parseInt(statisticsReportValues.get(statsKey.replaceAll("allIncidents",
                                    "deterrenceIncidents")).toString());
                            // The same split for deterrence incidents: the general count minus all
                            // server deterrence incidents, before the late non-server part is
                            // taken out below.
                            deterrenceIncidents = deterrenceIncidents -
                                    (deterrenceIncidentsServer + deterrenceIncidentsTimeViolationServer);
                        } catch (Exception ex) {
                        }
                        try {
                            deterrenceIncidentsTimeViolation = Integer.parseInt(statisticsReportValues.get(statsKey.replaceAll("allIncidents",
                                    "deterrenceIncidentsTimeViolation")).toString());
                            // After this, the four deterrence counts are disjoint and add up to
                            // the general deterrence count, just as the closed counts do.
                            deterrenceIncidentsTimeViolation = deterrenceIncidentsTimeViolation - deterrenceIncidentsTimeViolationServer;
                            deterrenceIncidents = deterrenceIncidents - deterrenceIncidentsTimeViolation;
                        } catch (Exception ex) {
                        }
                        // Weighted sum of the eight disjoint counts, with coefficients looked up
                        // by group name and indexed by influence. resultNum is a double, so the
                        // stored string uses Double formatting, for example '7.5' or '12.0'.
                        double resultNum = closedIncidents * StatisticsController.getViolationCoefficient("closedIncidents").get(influence) +
                                closedIncidentsViolation * StatisticsController.getViolationCoefficient("closedIncidentsViolation").get(influence) +
                                deterrenceIncidents * StatisticsController.getViolationCoefficient("deterrenceIncidents").get(influence) +
                                deterrenceIncidentsTimeViolation * StatisticsController.getViolationCoefficient("deterrenceIncidentsTimeViolation").get(influence) +
                                closedIncidentsServer * StatisticsController.getViolationCoefficient("closedIncidentsServer").get(influence) +
                                closedIncidentsViolationServer * StatisticsController.getViolationCoefficient("closedIncidentsViolationServer").get(influence) +
                                deterrenceIncidentsServer * StatisticsController.getViolationCoefficient("deterrenceIncidentsServer").get(influence) +
                                deterrenceIncidentsTimeViolationServer * StatisticsController.getViolationCoefficient("deterrenceIncidentsTimeViolationServer").get(influence);
                        String newStatsKey = statsKey.replaceAll("allIncidents", statsParameter);
                        String result = String.valueOf(resultNum);
                        statisticsReportValues.put(newStatsKey, result);
                        // The double overload adds each weighted sum into the key ending in _all
                        // for its column and category. The loop below turns those totals into
                        // averages.
                        incrementAggregationValue(newStatsKey.substring(0, newStatsKey.lastIndexOf('_') + 1) + "all", statisticsReportValues, result, resultNum);
                    } catch (Exception ex) {
                    }
                }
            }
            // Second pass: each violationIndicator total key is divided by the allIncidents count
            // for the same column and category, giving the average weight per incident. Example: a
            // total of 30.0 over 12 incidents becomes '2.5'. This loop has no catch, so every
            // total needs a matching numeric allIncidents key.
            DecimalFormat decimalFormat = new DecimalFormat("0.##");
            statsKeys.clear();
            statsKeys.addAll(statisticsReportValues.keySet());
            for (String statsKey : statsKeys) {
                if (statsKey.startsWith("violationIndicator") && statsKey.endsWith("_all")) {
                    double incidentAmountDbl = Double.parseDouble(statisticsReportValues.get(statsKey).toString());
                    double incidentAmountAllDbl = Double.parseDouble(statisticsReportValues.get(statsKey.replaceAll("violationIndicator", "allIncidents")).toString());
                    statisticsReportValues.put(statsKey, decimalFormat.format(incidentAmountDbl / incidentAmountAllDbl));
                }
            }
        } else if ("currentIncidentNodes".equals(statsParameter)) {
            // Same distinct-IP counting as incidentNodes, limited by the node condition 'inc.STATE
            // < 6' inside the subquery.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, true, "inc.STATE < 6", "inc.STATE < 6");
                queryGroupByColumnTitleCategory = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, false, "inc.STATE < 6", "inc.STATE < 6");
                queryGroupByColumnTitleInfluence = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, true, "inc.STATE < 6", "inc.STATE < 6");
                queryGroupByColumnTitle = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, false, "inc.STATE < 6", "inc.STATE < 6");
            } else {
                queryGroupByColumnTitleCategoryInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, true, "inc.STATE < 6", "inc.STATE < 6");
                queryGroupByColumnTitleCategory = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, false, "inc.STATE < 6", "inc.STATE < 6");
                queryGroupByColumnTitleInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, true, "inc.STATE < 6", "inc.STATE < 6");
                queryGroupByColumnTitle = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, false, "inc.STATE < 6", "inc.STATE < 6");
                queryGroupByCategoryInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, true, "inc.STATE < 6", "inc.STATE < 6");
                queryGroupByCategory = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, false, "inc.STATE < 6", "inc.STATE < 6");
                queryGroupByInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, true, "inc.STATE < 6", "inc.STATE < 6");
                queryTotal = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, false, "inc.STATE < 6", "inc.STATE < 6");
            }
        } else if ("currentIncidentNodesPercentage".equals(statsParameter)) {
            // Shares against the node totals in roadNodesAmount, using the same road lookup as
            // incidentNodesPercentage.
            if (statisticsReportValues.get("currentIncidentNodes") == null) {
                getStatisticsReportValue("currentIncidentNodes", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            DecimalFormat decimalFormat = new DecimalFormat("0.##");
            Collection<String> statsKeys = new ArrayList<String>(statisticsReportValues.keySet());
            for (String statsKey : statsKeys) {
                if (statsKey.startsWith("currentIncidentNodes")) {
                    try {
                        String road = criteria.isOrgunitBased() ? statsKey.substring(statsKey.indexOf('_') + 1,
                                statsKey.indexOf('_', statsKey.indexOf('_') + 1))
                                : criteria.getOrgunitId() == -1 ? "all" : String.valueOf(criteria.getOrgunitId());
                        double incidentNodesAmountDbl = Double.parseDouble(statisticsReportValues.get(statsKey).toString());
                        statisticsReportValues.put(statsKey.replaceAll("currentIncidentNodes", statsParameter), decimalFormat.format(100.0 * incidentNodesAmountDbl / roadNodesAmount.get(road)) + "%");
                    } catch (Exception ex) {
                    }
                }
            }
        } else if ("incidentNodesWithoutAntivirus".equals(statsParameter)) {
            // Counts distinct IP addresses of nodes whose POKAVINSTALLED is null. Period reports
            // get every level; orgunit reports get the four levels with a column title.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, true, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
                queryGroupByColumnTitleCategory = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, false, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
                queryGroupByColumnTitleInfluence = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, true, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
                queryGroupByColumnTitle = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, false, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
            } else {
                queryGroupByColumnTitleCategoryInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, true, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
                queryGroupByColumnTitleCategory = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, false, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
                queryGroupByColumnTitleInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, true, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
                queryGroupByColumnTitle = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, false, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
                queryGroupByCategoryInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, true, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
                queryGroupByCategory = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, false, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
                queryGroupByInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, true, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
                queryTotal = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, false, "inc.POKAVINSTALLED is null", "incnod.POKAVINSTALLED is null");
            }
        } else if ("incidentNodesWithoutAntivirusPercentage".equals(statsParameter)) {
            // Share of nodes without the antivirus among all incident nodes of the same key. This
            // differs from the incident-based percentages above, which divide by allIncidents.
            calculateIncidentPercentage("incidentNodesWithoutAntivirus", "incidentNodes", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("incidentNodesWithOutOfDateAntivirus".equals(statsParameter)) {
            // The node condition is the same out-of-date test as in
            // incidentsWithOutOfDateAntivirus, applied per node inside the distinct-IP count.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, true, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
                queryGroupByColumnTitleCategory = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, false, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
                queryGroupByColumnTitleInfluence = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, true, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
                queryGroupByColumnTitle = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, false, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
            } else {
                queryGroupByColumnTitleCategoryInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, true, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
                queryGroupByColumnTitleCategory = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, false, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
                queryGroupByColumnTitleInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, true, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
                queryGroupByColumnTitle = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, false, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
                queryGroupByCategoryInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, true, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
                queryGroupByCategory = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, false, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
                queryGroupByInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, true, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
                queryTotal = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, false, "inc.POKAVINSTALLED is not null and (inc.ANTIVIRUSUPDATEDATE is null or inc.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)", "incnod.POKAVINSTALLED is not null and (incnod.ANTIVIRUSUPDATEDATE is null or incnod.ANTIVIRUSUPDATEDATE < inc.EVENTTIME - interval '1 day' * 2)");
            }
        } else if ("incidentNodesWithOutOfDateAntivirusPercentage".equals(statsParameter)) {
            // Share of out-of-date nodes among all incident nodes.
            calculateIncidentPercentage("incidentNodesWithOutOfDateAntivirus", "incidentNodes", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("incidentNodesWithoutSozAgent".equals(statsParameter)) {
            // Counts nodes whose SOZAGENTINSTALLED is false, as distinct IP addresses.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, true, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
                queryGroupByColumnTitleCategory = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, true, false, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
                queryGroupByColumnTitleInfluence = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, true, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
                queryGroupByColumnTitle = prepareOrgunitBasedIncidentNodesQuery(orgunitsWhereBlock, eventtimeWhereBlock, true, false, false, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
            } else {
                queryGroupByColumnTitleCategoryInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, true, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
                queryGroupByColumnTitleCategory = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, true, false, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
                queryGroupByColumnTitleInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, true, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
                queryGroupByColumnTitle = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, true, false, false, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
                queryGroupByCategoryInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, true, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
                queryGroupByCategory = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, true, false, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
                queryGroupByInfluence = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, true, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
                queryTotal = preparePeriodBasedIncidentNodesQuery(periodColumnTitle, orgunitsWhereBlock, eventtimeWhereBlock, false, false, false, "inc.SOZAGENTINSTALLED = false", "incnod.SOZAGENTINSTALLED = false");
            }
        } else if ("incidentNodesWithoutSozAgentPercentage".equals(statsParameter)) {
            // Share of nodes without the agent among all incident nodes.
            calculateIncidentPercentage("incidentNodesWithoutSozAgent", "incidentNodes", false, statsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
        } else if ("switchingOffRejected".equals(statsParameter)) {
            // For UIB_INCIDENT, regexp_like looks in the log for 'отключения', any characters, a
            // line break and then 'Не согласовано'. Other sources use the SWITCHINGOFFREJECTED
            // flag.
            if (criteria.isOrgunitBased()) {
                queryGroupByColumnTitleCategoryInfluence = "select substr(li.name, INSTR(li.name, '-') + 1) as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc, uc_listitem li, uc_valuetype vt \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and " + (incidentStatisticsSource.equals("UIB_INCIDENT") ? "regexp_like(UIBLOG, 'отключения.*' || chr(10) || 'Не согласовано')" : "SWITCHINGOFFREJECTED = 1") + "\n" +
                        " and li.listitemindex = inc.orgunit \n" +
                        " and li.valuetypelistid = vt.valuetypeid \n" +
                        " and vt.name = 'Type_Incident_Orgunit' \n" +
                        "group by substr(li.name, INSTR(li.name, '-') + 1), inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            } else {
                queryGroupByColumnTitleCategoryInfluence = "select " + periodColumnTitle + " as columntitle, inc.CATEGORY, inc.INFLUENCE, count(*) \n" +
                        "from " + incidentStatisticsSource + " inc \n" +
                        "where (1=1)\n" +
                        " and not inc.ORGUNIT in (-1) \n" +
                        " and inc.TYPE <> 2\n" +
                        " and (inc.CLOSURECODE <> 'ложное срабатывание' or inc.CLOSURECODE is null)\n" +
                        orgunitsWhereBlock +
                        eventtimeWhereBlock +
                        " and " + (incidentStatisticsSource.equals("UIB_INCIDENT") ? "regexp_like(UIBLOG, 'отключения.*' || chr(10) || 'Не согласовано')" : "SWITCHINGOFFREJECTED = 1") + "\n" +
                        "group by " + periodColumnTitle + ", inc.CATEGORY, inc.INFLUENCE \n" +
                        "order by inc.INFLUENCE";
            }
        } else if ("incidentRate".equals(statsParameter) && allPeriodMinutes != -1) {
            // incidentRate runs only for searches with a start date. With allPeriodMinutes at -1
            // no branch matches, no query is set, and only the marker key remains.
            if (statisticsReportValues.get("allIncidents") == null) {
                getStatisticsReportValue("allIncidents", criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodMinutes);
            }
            DecimalFormat decimalFormat = new DecimalFormat("0.##");
            // Days in the whole span as a fraction: 44640 minutes give 31.0 days.
            double allPeriodDaysDbl = allPeriodMinutes / (60.0 * 24);
            DateFormat periodDateFormat = null;
            double prevPeriodDaysDbl;
            // prevPeriodDaysDbl is the length used for the previous-period column and for
            // groupings with a fixed column length. It is 1 for days, 7 for weeks, the length of
            // the month before the start for months, and the whole span otherwise.
            if (!criteria.isOrgunitBased()) {
                if (criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_DAY) {
                    prevPeriodDaysDbl = 1;
                } else if (criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_WEEK) {
                    prevPeriodDaysDbl = 7;
                } else if (criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_MONTH) {
                    periodDateFormat = new SimpleDateFormat("yyyy-MM");
                    // The previous month runs from the start moved back one calendar month to the
                    // start itself, so its length follows the calendar.
                    prevPeriodDaysDbl = DateTimeUtils.calculateDaysAmount(DateTimeUtils.add(criteria.getEventTimeFrom(), Calendar.MONTH, -1), criteria.getEventTimeFrom());
                } else {
                    prevPeriodDaysDbl = allPeriodDaysDbl;
                }
            } else {
                prevPeriodDaysDbl = allPeriodDaysDbl;
            }
            Collection<String> statsKeys = new ArrayList<String>(statisticsReportValues.keySet());
            for (String statsKey : statsKeys) {
                if (statsKey.startsWith("allIncidents")) {
                    try {
                        double periodDaysDbl;
                        if (!criteria.isOrgunitBased()) {
                            // The period designation is the column title: the key part between the
                            // first and second '_'.
                            String periodDesignation = statsKey.substring(statsKey.indexOf("_") + 1, statsKey.indexOf("_",
                                    statsKey.indexOf("_") + 1));
                            // The 'Общ.' column covers the whole span for day, week and month
                            // grouping. Under other period groupings it falls to the next branch,
                            // where prevPeriodDaysDbl already equals the whole span.
                            if ("Общ.".equals(periodDesignation) && (criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_DAY
                                    || criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_WEEK || criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_MONTH)) {
                                periodDaysDbl = allPeriodDaysDbl;
                            } else if("prevPeriod".equals(periodDesignation) || "Общ.".equals(periodDesignation)) {
                                periodDaysDbl = prevPeriodDaysDbl;
                            } else if(criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_MONTH) {
                                    // A month column is parsed from its 'yyyy-MM' title and
                                    // measured from its first day to the first day of the next
                                    // month. February and March columns therefore use different
                                    // lengths.
                                    Date periodStartDate = periodDateFormat.parse(periodDesignation);
                                    periodDaysDbl = DateTimeUtils.calculateDaysAmount(periodStartDate,
                                            DateTimeUtils.add(periodStartDate, Calendar.MONTH, 1));
                            } else {
                                // Day and week columns use the fixed length, and the two-period
                                // 'period' column uses the whole span.
                                periodDaysDbl = prevPeriodDaysDbl;
                            }
                        } else {
                            // Every orgunit column covers the whole span.
                            periodDaysDbl = allPeriodMinutes / (60.0 * 24);
                        }
                        double incidentAmountDbl = Double.parseDouble(statisticsReportValues.get(statsKey).toString());
                        String rateStatsKey = statsKey.replaceAll("allIncidents", "incidentRate");

                        List<String> keys = new ArrayList<String>(3);
                        List<Double> values = new ArrayList<Double>(3);

                        // Units follow the span: up to 90 days gives a per-day rate, 28 days or
                        // more a per-week rate, and over 90 days a 30-day monthly rate. Example:
                        // 120 incidents over 60 days give '2/день; 14/нед.'. 730 incidents over
                        // 365 days give '14/нед.; 60/мес.'.
                        if (periodDaysDbl <= 90) {
                            keys.add("день");
                            values.add(incidentAmountDbl / periodDaysDbl);
                        }
                        if (periodDaysDbl >= 28) {
                            keys.add("нед.");
                            values.add((incidentAmountDbl / periodDaysDbl) * 7);
                        }
                        if (periodDaysDbl > 90) {
                            keys.add("мес.");
                            values.add((incidentAmountDbl / periodDaysDbl) * 30);
                        }
                        // Parts are joined with '; ' in day, week, month order. The StringBuilder
                        // itself is stored in the map and read later through toString().
                        StringBuilder value = new StringBuilder();
                        for (int index = 0; index < keys.size(); index++) {
                            if (value.length() > 0) value.append("; ");
                            value.append(decimalFormat.format(values.get(index)) + "/" + keys.get(index));
                        }
                        statisticsReportValues.put(rateStatsKey, value);

                        // The attachment holds the unit names and the unrounded rates in matching
                        // order. fillStatistics attaches it to the report row, and the Excel
                        // export writes it as detail rows and charts.
                        List[] attachment = new List[]{keys, values};
                        statisticsReportValues.put(rateStatsKey + "_attachment", attachment);
                    } catch (Exception ex) {
                    }
                }
            }
        }


        // Each non-null query now runs in turn on the shared connection. resultSet is closed in
        // each finally block, which also closes its statement through executeClosingQuery.
        ResultSet resultSet = null;
        SimpleDateFormat dbDateFormat = null;
        SimpleDateFormat weekFormat = null;
        // Only weekly period reports need the two formats; elsewhere they stay null, and the
        // reformatting guards below never reach them.
        if (!criteria.isOrgunitBased() && criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_WEEK) {
            dbDateFormat = DateTimeUtils.dbDateFormat();
            weekFormat = new SimpleDateFormat("YYYY-ww");
        }

        if (queryGroupByColumnTitleCategoryInfluence != null) {
            // The full SQL and its run time are logged at info level for every query.
            logger.info("getStatisticsReportValue (" + statsParameter + ") --> sql (GroupByColumnTitleCategoryInfluence): " + queryGroupByColumnTitleCategoryInfluence);
            long time = System.currentTimeMillis();
            try {
                resultSet = executeClosingQuery(connection, SQLBuilder.prepareQuery(queryGroupByColumnTitleCategoryInfluence));
                logger.info("getStatisticsReportValue query execute time (" + statsParameter + "): " + (System.currentTimeMillis() - time));
                // Averages keep at most one decimal: 12.25 hours prints as '12.2' under
                // DecimalFormat's default half-even rounding, with the default locale's decimal
                // separator.
                DecimalFormat doubleDecimalFormat = new DecimalFormat("0.#");
                while (resultSet.next()) {
                    String columnTitle = resultSet.getString(1);
                    try {
                        // With week grouping, the 'YYYYMMDD' week start from the SQL is reparsed
                        // with DateTimeUtils.dbDateFormat() and reprinted as "YYYY-ww". If parsing
                        // fails, the raw text stays as the title. 'ww' is the week of year under
                        // the default locale's Calendar rules, and 'YYYY' is the week year that
                        // belongs to that week.
                        if (!criteria.isOrgunitBased() && criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_WEEK && columnTitle != null && !"prevPeriod".equals(columnTitle)) {
                            columnTitle = weekFormat.format(dbDateFormat.parse(columnTitle));
                        }
                    } catch (Exception ex) {
                    }
                    // Columns 2 and 3 hold the category and influence numbers as text; they become
                    // key parts unchanged.
                    String category = resultSet.getString(2);
                    String influence = resultSet.getString(3);
                    int resultInt = 0;
                    double resultDouble = 0;
                    String result;
                    // Only the two average statistics read a double; everything else is an integer
                    // count, and getInt returns 0 for SQL NULL.
                    if ("averageProcessingTime".equals(statsParameter) || "averageRealProcessingTime".equals(statsParameter)) {
                        resultDouble = resultSet.getDouble(4);
                        result = doubleDecimalFormat.format(resultDouble);
                    } else {
                        resultInt = resultSet.getInt(4);
                        result = String.valueOf(resultInt);
                    }
                    // Each increment builds a coarser key by summing the finest rows, and runs
                    // only when no dedicated query exists for that level. Counts add up correctly
                    // this way, but averages and node counts over periods do not. The two average
                    // statistics therefore supply a query for every level, and none of these
                    // increments runs for them; the period-based node statistics supply one for
                    // every "Общ." level. That is also why resultInt can stay 0 when the value is
                    // a double.
                    try {
                        if (queryGroupByColumnTitleCategory == null) {
                            // Example: a row for column 2024-03, category 1, influence 2 with a
                            // count of 5 adds 5 to allIncidents_2024-03_1_all.
                            incrementAggregationValue(statsParameter + "_" + columnTitle + "_" + category + "_all", statisticsReportValues, result, resultInt);
                        }
                        if (queryGroupByColumnTitleInfluence == null) {
                            incrementAggregationValue(statsParameter + "_" + columnTitle + "_all_" + influence, statisticsReportValues, result, resultInt);
                        }
                        // Both queries must be absent: the column-title-by-category loop
                        // increments this 'Общ.' key itself, and the category query writes it
                        // directly.
                        if (queryGroupByCategory == null && queryGroupByColumnTitleCategory == null && !"prevPeriod".equals(columnTitle)) {
                            incrementAggregationValue(statsParameter + "_" + "Общ." + "_" + category + "_all", statisticsReportValues, result, resultInt);
                        }
                        if (queryGroupByInfluence == null && queryGroupByColumnTitleInfluence == null && !"prevPeriod".equals(columnTitle)) {
                            incrementAggregationValue(statsParameter + "_" + "Общ." + "_all_" + influence, statisticsReportValues, result, resultInt);
                        }
                        if (queryGroupByColumnTitle == null) {
                            incrementAggregationValue(statsParameter + "_" + columnTitle + "_all_all", statisticsReportValues, result, resultInt);
                        }
                        // Previous-period rows are kept out of every 'Общ.' key, so the total
                        // column covers only the report range.
                        if (queryGroupByCategoryInfluence == null && !"prevPeriod".equals(columnTitle)) {
                            incrementAggregationValue(statsParameter + "_" + "Общ." + "_" + category + "_" + influence, statisticsReportValues, result, resultInt);
                        }
                        if (queryTotal == null && queryGroupByColumnTitle == null && !"prevPeriod".equals(columnTitle)) {
                            incrementAggregationValue(statsParameter + "_" + "Общ." + "_all_all", statisticsReportValues, result, resultInt);
                        }
                    } catch (Exception ex) {
                    }
                    // Finest keys are stored only for the three category indexes tested here. The
                    // increments above have already added every category into the coarser keys, so
                    // an 'all' total can exceed the sum of the stored category keys. A null or
                    // non-numeric category makes parseInt throw outside any catch, which ends the
                    // whole request.
                    int categoryInt = Integer.parseInt(category);
                    if (categoryInt == UibIncident.FIELD_Type_Incident_Category_Virus_Index || categoryInt == UibIncident.FIELD_Type_Incident_Category_AccessViolation_Index || categoryInt == UibIncident.FIELD_Type_Incident_Category_HackerAttack_Index) {
                        // Example key: allIncidents_2024-03_1_2 with the value '7'. The stored
                        // value is the formatted string.
                        statisticsReportValues.put(statsParameter + "_" + columnTitle + "_" + category + "_" + influence, result);
                    }
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }

        // Column title by category. When this query exists, the finest loop skips its own
        // increments into these keys and into the 'Общ.' category keys.
        if (queryGroupByColumnTitleCategory != null) {
            logger.info("getStatisticsReportValue (" + statsParameter + ") --> sql (queryGroupByColumnTitleCategory): " + queryGroupByColumnTitleCategory);
            long time = System.currentTimeMillis();
            try {
                resultSet = executeClosingQuery(connection, SQLBuilder.prepareQuery(queryGroupByColumnTitleCategory));
                logger.info("getStatisticsReportValue query execute time (" + statsParameter + "): " + (System.currentTimeMillis() - time));
                DecimalFormat doubleDecimalFormat = new DecimalFormat("0.#");
                while (resultSet.next()) {
                    String columnTitle = resultSet.getString(1);
                    try {
                        if (!criteria.isOrgunitBased() && criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_WEEK && columnTitle != null && !"prevPeriod".equals(columnTitle)) {
                            columnTitle = weekFormat.format(dbDateFormat.parse(columnTitle));
                        }
                    } catch (Exception ex) {
                    }
                    String category = resultSet.getString(2);
                    int resultInt = 0;
                    double resultDouble = 0;
                    String result;
                    if ("averageProcessingTime".equals(statsParameter) || "averageRealProcessingTime".equals(statsParameter)) {
                        resultDouble = resultSet.getDouble(3);
                        result = doubleDecimalFormat.format(resultDouble);
                    } else {
                        resultInt = resultSet.getInt(3);
                        result = String.valueOf(resultInt);
                    }
                    try {
                        // Adds into the category total of the 'Общ.' column unless the category
                        // query supplies it directly. Previous-period rows never enter 'Общ.'.
                        if (queryGroupByCategory == null && !"prevPeriod".equals(columnTitle)) {
                            incrementAggregationValue(statsParameter + "_" + "Общ." + "_" + category + "_all", statisticsReportValues, result, resultInt);
                        }
                    } catch (Exception ex) {
                    }
                    int categoryInt = Integer.parseInt(category);
                    if (categoryInt == UibIncident.FIELD_Type_Incident_Category_Virus_Index || categoryInt == UibIncident.FIELD_Type_Incident_Category_AccessViolation_Index || categoryInt == UibIncident.FIELD_Type_Incident_Category_HackerAttack_Index) {
                        // Stored under the category key with influence 'all', only for the three
                        // listed categories, as with the finest rows.
                        statisticsReportValues.put(statsParameter + "_" + columnTitle + "_" + category + "_all", result);
                    }
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }

        // Column title by influence. No category test applies here, so every influence row is
        // stored.
        if (queryGroupByColumnTitleInfluence != null) {
            logger.info("getStatisticsReportValue (" + statsParameter + ") --> sql (queryGroupByColumnTitleInfluence): " + queryGroupByColumnTitleInfluence);
            long time = System.currentTimeMillis();
            try {
                resultSet = executeClosingQuery(connection, SQLBuilder.prepareQuery(queryGroupByColumnTitleInfluence));
                logger.info("getStatisticsReportValue query execute time (" + statsParameter + "): " + (System.currentTimeMillis() - time));
                DecimalFormat doubleDecimalFormat = new DecimalFormat("0.#");
                while (resultSet.next()) {
                    String columnTitle = resultSet.getString(1);
                    try {
                        if (!criteria.isOrgunitBased() && criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_WEEK && columnTitle != null && !"prevPeriod".equals(columnTitle)) {
                            columnTitle = weekFormat.format(dbDateFormat.parse(columnTitle));
                        }
                    } catch (Exception ex) {
                    }
                    String influence = resultSet.getString(2);
                    int resultInt = 0;
                    double resultDouble = 0;
                    String result;
                    if ("averageProcessingTime".equals(statsParameter) || "averageRealProcessingTime".equals(statsParameter)) {
                        resultDouble = resultSet.getDouble(3);
                        result = doubleDecimalFormat.format(resultDouble);
                    } else {
                        resultInt = resultSet.getInt(3);
                        result = String.valueOf(resultInt);
                    }
                    try {
                        if (queryGroupByInfluence == null && !"prevPeriod".equals(columnTitle)) {
                            incrementAggregationValue(statsParameter + "_" + "Общ." + "_all_" + influence, statisticsReportValues, result, resultInt);
                        }
                    } catch (Exception ex) {
                    }
                    // Example key: incidentNodes_North_all_2.
                    statisticsReportValues.put(statsParameter + "_" + columnTitle + "_all_" + influence, result);
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }

        // Column totals. A 'Общ.' total is built from these rows by increments only when
        // queryTotal is null.
        if (queryGroupByColumnTitle != null) {
            logger.info("getStatisticsReportValue (" + statsParameter + ") --> sql (queryGroupByColumnTitle): " + queryGroupByColumnTitle);
            long time = System.currentTimeMillis();
            try {
                resultSet = executeClosingQuery(connection, SQLBuilder.prepareQuery(queryGroupByColumnTitle));
                logger.info("getStatisticsReportValue query execute time (" + statsParameter + "): " + (System.currentTimeMillis() - time));
                DecimalFormat doubleDecimalFormat = new DecimalFormat("0.#");
                while (resultSet.next()) {
                    String columnTitle = resultSet.getString(1);
                    try {
                        if (!criteria.isOrgunitBased() && criteria.getPeriodGrouping() == StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_WEEK && columnTitle != null && !"prevPeriod".equals(columnTitle)) {
                            columnTitle = weekFormat.format(dbDateFormat.parse(columnTitle));
                        }
                    } catch (Exception ex) {
                    }
                    int resultInt = 0;
                    double resultDouble = 0;
                    String result;
                    if ("averageProcessingTime".equals(statsParameter) || "averageRealProcessingTime".equals(statsParameter)) {
                        resultDouble = resultSet.getDouble(2);
                        result = doubleDecimalFormat.format(resultDouble);
                    } else {
                        resultInt = resultSet.getInt(2);
                        result = String.valueOf(resultInt);
                    }
                    try {
                        if (queryTotal == null && !"prevPeriod".equals(columnTitle)) {
                            incrementAggregationValue(statsParameter + "_" + "Общ." + "_all_all", statisticsReportValues, result, resultInt);
                        }
                    } catch (Exception ex) {
                    }
                    statisticsReportValues.put(statsParameter + "_" + columnTitle + "_all_all", result);
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }

        // Queries without a column title write 'Общ.' keys directly. They run only when a builder
        // set them, which for orgunit-based node statistics never happens; those totals come from
        // the increments.
        if (queryGroupByCategoryInfluence != null) {
            logger.info("getStatisticsReportValue (" + statsParameter + ") --> sql (GroupByCategoryInfluence): " + queryGroupByCategoryInfluence);
            long time = System.currentTimeMillis();
            try {
                resultSet = executeClosingQuery(connection, SQLBuilder.prepareQuery(queryGroupByCategoryInfluence));
                logger.info("getStatisticsReportValue query execute time (" + statsParameter + "): " + (System.currentTimeMillis() - time));
                DecimalFormat doubleDecimalFormat = new DecimalFormat("0.#");
                while (resultSet.next()) {
                    String category = resultSet.getString(1);
                    String influence = resultSet.getString(2);
                    int resultInt = 0;
                    double resultDouble = 0;
                    String result;
                    if ("averageProcessingTime".equals(statsParameter) || "averageRealProcessingTime".equals(statsParameter)) {
                        resultDouble = resultSet.getDouble(3);
                        result = doubleDecimalFormat.format(resultDouble);
                    } else {
                        resultInt = resultSet.getInt(3);
                        result = String.valueOf(resultInt);
                    }
                    int categoryInt = Integer.parseInt(category);
                    if (categoryInt == UibIncident.FIELD_Type_Incident_Category_Virus_Index || categoryInt == UibIncident.FIELD_Type_Incident_Category_AccessViolation_Index || categoryInt == UibIncident.FIELD_Type_Incident_Category_HackerAttack_Index) {
                        // The finest loop skips its own 'Общ.' increment whenever this query
                        // exists, so the value here is not added to twice.
                        statisticsReportValues.put(statsParameter + "_" + "Общ." + "_" + category + "_" + influence, result);
                    }
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }

        // Category totals of the 'Общ.' column, again only for the three listed categories.
        if (queryGroupByCategory != null) {
            logger.info("getStatisticsReportValue (" + statsParameter + ") --> sql (GroupByCategory): " + queryGroupByCategory);
            long time = System.currentTimeMillis();
            try {
                resultSet = executeClosingQuery(connection, SQLBuilder.prepareQuery(queryGroupByCategory));
                logger.info("getStatisticsReportValue query execute time (" + statsParameter + "): " + (System.currentTimeMillis() - time));
                DecimalFormat doubleDecimalFormat = new DecimalFormat("0.#");
                while (resultSet.next()) {
                    String category = resultSet.getString(1);
                    int resultInt = 0;
                    double resultDouble = 0;
                    String result;
                    if ("averageProcessingTime".equals(statsParameter) || "averageRealProcessingTime".equals(statsParameter)) {
                        resultDouble = resultSet.getDouble(2);
                        result = doubleDecimalFormat.format(resultDouble);
                    } else {
                        resultInt = resultSet.getInt(2);
                        result = String.valueOf(resultInt);
                    }
                    int categoryInt = Integer.parseInt(category);
                    if (categoryInt == UibIncident.FIELD_Type_Incident_Category_Virus_Index || categoryInt == UibIncident.FIELD_Type_Incident_Category_AccessViolation_Index || categoryInt == UibIncident.FIELD_Type_Incident_Category_HackerAttack_Index) {
                        statisticsReportValues.put(statsParameter + "_" + "Общ." + "_" + category + "_all", result);
                    }
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }

        // Influence totals of the 'Общ.' column, stored for every influence.
        if (queryGroupByInfluence != null) {
            logger.info("getStatisticsReportValue (" + statsParameter + ") --> sql (GroupByInfluence): " + queryGroupByInfluence);
            long time = System.currentTimeMillis();
            try {
                resultSet = executeClosingQuery(connection, SQLBuilder.prepareQuery(queryGroupByInfluence));
                logger.info("getStatisticsReportValue query execute time (" + statsParameter + "): " + (System.currentTimeMillis() - time));
                DecimalFormat doubleDecimalFormat = new DecimalFormat("0.#");
                while (resultSet.next()) {
                    String influence = resultSet.getString(1);
                    int resultInt = 0;
                    double resultDouble = 0;
                    String result;
                    if ("averageProcessingTime".equals(statsParameter) || "averageRealProcessingTime".equals(statsParameter)) {
                        resultDouble = resultSet.getDouble(2);
                        result = doubleDecimalFormat.format(resultDouble);
                    } else {
                        resultInt = resultSet.getInt(2);
                        result = String.valueOf(resultInt);
                    }
                    statisticsReportValues.put(statsParameter + "_" + "Общ." + "_all_" + influence, result);
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }

        // Grand total of the 'Общ.' column. The query has no group by, so it returns exactly one
        // row.
        if (queryTotal != null) {
            logger.info("getStatisticsReportValue (" + statsParameter + ") --> sql (Total): " + queryTotal);
            long time = System.currentTimeMillis();
            try {
                resultSet = executeClosingQuery(connection, SQLBuilder.prepareQuery(queryTotal));
                logger.info("getStatisticsReportValue query execute time (" + statsParameter + "): " + (System.currentTimeMillis() - time));
                DecimalFormat doubleDecimalFormat = new DecimalFormat("0.#");
                while (resultSet.next()) {
                    int resultInt = 0;
                    double resultDouble = 0;
                    String result;
                    if ("averageProcessingTime".equals(statsParameter) || "averageRealProcessingTime".equals(statsParameter)) {
                        resultDouble = resultSet.getDouble(1);
                        result = doubleDecimalFormat.format(resultDouble);
                    } else {
                        resultInt = resultSet.getInt(1);
                        result = String.valueOf(resultInt);
                    }
                    // wasNull checks the value just read. A NULL total, such as an average over no
                    // planner rows, therefore leaves the key absent rather than writing 0.
                    if (resultSet.wasNull()) continue;
                    statisticsReportValues.put(statsParameter + "_" + "Общ." + "_all_all", result);
                }
            } finally {
                if (resultSet != null) {
                    resultSet.close();
                }
            }
        }
    }

	// Derives percentage values for every key starting with amountStatsParameter, relative to the matching basis key.
	private void calculateIncidentPercentage(String amountStatsParameter, String basisAmountStatsParameter, boolean invert,
			String statsParameter, UibStatisticsObject criteria,
			Map<String, Object> statisticsReportValues, Connection connection, String orgunitsWhereBlock,
			String eventtimeWhereBlock, Map<String, Integer> roadNodesAmount, long allPeriodDays) throws SQLException {
		// The basis is fetched before the amount. Both calls return at once when the marker key
		// already exists. The last parameter only passes the report span on to those calls.
		if (statisticsReportValues.get(basisAmountStatsParameter) == null)
			getStatisticsReportValue(basisAmountStatsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodDays);
		if (statisticsReportValues.get(amountStatsParameter) == null)
			getStatisticsReportValue(amountStatsParameter, criteria, statisticsReportValues, connection, orgunitsWhereBlock, eventtimeWhereBlock, roadNodesAmount, allPeriodDays);

		DecimalFormat decimalFormat = new DecimalFormat("0.##");

		// The key list is copied, since new percentage keys are added to the map during the loop.
		Collection<String> statsKeys = new ArrayList<>(statisticsReportValues.keySet());

		for (String statsKey: statsKeys)
			if (statsKey.startsWith(amountStatsParameter))
				try {
					double incidentAmountDbl = Double.parseDouble(statisticsReportValues.get(statsKey).toString());
					// The basis key swaps the statistic name inside the key, so each share
					// compares the same column, category and influence. Example:
					// takeResponsibilityIncidents_North_1_2 = 6 with
					// highCriticalIncidents_North_1_2 = 8 gives '75%'. With invert set, the same
					// numbers give '25%'.
					double incidentAmountAllDbl = Double.parseDouble(statisticsReportValues.get(statsKey.replaceAll(amountStatsParameter, basisAmountStatsParameter)).toString());
					// replaceAll treats the statistic name as a regular expression; the names
					// passed here contain only letters and '_'. A missing basis key or the bare
					// marker key throws and is skipped, so an absent basis yields no percentage
					// rather than 0.
					statisticsReportValues.put(statsKey.replaceAll(amountStatsParameter, statsParameter), decimalFormat.format(100 * (invert ? (incidentAmountAllDbl - incidentAmountDbl) : incidentAmountDbl) / incidentAmountAllDbl) + "%");
				} catch (Exception ex) {}

	}

	/**
	 * Builds a distinct-IP count over incident nodes with the chosen grouping columns. The inner
	 * select lists incident and node rows after the common filters and the optional node
	 * condition; the outer select groups them. With no grouping flag it returns a single count.
	 * Example: title and influence without category give 'select columntitle, INFLUENCE,
	 * count(distinct IPADDRESS) ... group by columntitle,INFLUENCE'.
	 */
	private String prepareOrgunitBasedIncidentNodesQuery(String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence,
			String additionalIncidentCondition, String additionalIncidentNodeCondition) {

		// Both source names are read from configuration on every call and uppercased. The node
		// source defaults to uib_incidentnode.
		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();
		String incidentNodeStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incidentnode_statistics_source", "uib_incidentnode").toUpperCase();

		// Grouping columns keep the order title, category, influence in both select and group by,
		// which is the order the result loops read by position. With only category and influence,
		// column 1 is the category and column 2 the influence.
		String query =  "select " + (groupByColumnTitle? "columntitle, " : "") + (groupByCategory? " CATEGORY, " : "") + (groupByInfluence? "INFLUENCE, " : "") + "count(distinct IPADDRESS) from ( \n" +
				"\t\tselect " + (groupByColumnTitle? "substr(li.name, INSTR(li.name, '-') + 1) as columntitle, " : "") + (groupByCategory? "inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "incnod.IPADDRESS \n" +
				"\t\tfrom " + incidentStatisticsSource + " inc, " + incidentNodeStatisticsSource + " incnod" + (groupByColumnTitle?", uc_listitem li, uc_valuetype vt" : "") + "\n" +
				"\t\twhere\n" +
				" \t\t\tinc.ORGUNIT <> -1 and inc.ORGUNIT is not null \n" + 
				" \t\t\tand inc.TYPE <> " + UibIncident.FIELD_Type_Incident_Type_Training_Index + "\n" +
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

	/**
	 * Average hours per planner item: the sum of HOURSAMOUNT over 'processing' items that have
	 * both a start and an end date, divided by the number of such items in the group. Example:
	 * items of 2, 4 and 9 hours give 5.
	 */
	private String prepareOrgunitBasedAverageProcessingTimeQuery(String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence) {

		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();

		// Only the column title needs the list item join. Otherwise the flags just add or drop
		// grouping columns, which gives the eight variants that averageProcessingTime requests.
		String query = "select " + (groupByColumnTitle? "substr(li.name, INSTR(li.name, '-') + 1) as columntitle, " : "") + (groupByCategory? " inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "sum(acpl.HOURSAMOUNT) / count(*) \n" +
				"from " + incidentStatisticsSource + " inc, " + (groupByColumnTitle? "uc_listitem li, uc_valuetype vt, " : "") + "uib_actionplanner acpl \n" +
				"where (1=1)\n" + 
				" and not inc.ORGUNIT in (-1) \n" +
				" and inc.TYPE <> " + UibIncident.FIELD_Type_Incident_Type_Training_Index + "\n" +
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

	/**
	 * Same as the processing query, except that items of type 'realProcessing' are averaged.
	 */
	private String prepareOrgunitBasedAverageRealProcessingTimeQuery(String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence) {

		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();

		String query = "select " + (groupByColumnTitle? "substr(li.name, INSTR(li.name, '-') + 1) as columntitle, " : "") + (groupByCategory? " inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "sum(acpl.HOURSAMOUNT) / count(*) \n" +
				"from " + incidentStatisticsSource + " inc, " + (groupByColumnTitle? "uc_listitem li, uc_valuetype vt, " : "") + "uib_actionplanner acpl \n" +
				"where (1=1)\n" + 
				" and not inc.ORGUNIT in (-1) \n" +
				" and inc.TYPE <> " + UibIncident.FIELD_Type_Incident_Type_Training_Index + "\n" +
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

	/**
	 * Called once per grouping level for a node statistic, always with the same conditions; the
	 * flags decide which of title, category and influence reach the outer group by.
	 */
	private String preparePeriodBasedIncidentNodesQuery(String periodColumnTitle, String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence,
			String additionalIncidentCondition, String additionalIncidentNodeCondition) {

		// Configuration is read on every call, as in the orgunit-based builders.
		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();
		String incidentNodeStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incidentnode_statistics_source", "uib_incidentnode").toUpperCase();

		// This follows the orgunit-based node query, but the caller supplies the column title as a
		// SQL expression in periodColumnTitle. The no-title-lookup tables are not joined. A query
		// without the column title is a "Общ." total and leaves out the previous period's rows; with
		// no node it gives NULL, so an empty total stays empty like an empty period column.
		String query =  "select " + (groupByColumnTitle? "columntitle, " : "") + (groupByCategory? " CATEGORY, " : "") + (groupByInfluence? "INFLUENCE, " : "") + "nullif(count(distinct IPADDRESS), 0) from ( \n" +
				"\t\tselect " + (groupByColumnTitle? periodColumnTitle + " as columntitle, " : "") + (groupByCategory? "inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "incnod.IPADDRESS \n" +
				"\t\tfrom " + incidentStatisticsSource + " inc, " + incidentNodeStatisticsSource + " incnod \n" +
				"\t\twhere\n" +
				" \t\t\tinc.ORGUNIT <> -1 and inc.ORGUNIT is not null \n" + 
				" \t\t\tand inc.TYPE <> " + UibIncident.FIELD_Type_Incident_Type_Training_Index + "\n" +
				" \t\t\tand (inc.CLOSURECODE <> '" + "\u043b\u043e\u0436\u043d\u043e\u0435 \u0441\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u0435" + "' or inc.CLOSURECODE is null)\n" +
				orgunitsWhereBlock + 
				eventtimeWhereBlock + 
				"\t\t\tand inc.OBJECTID = incnod.incidentid \n" +
				"\t\t\tand incnod.IPADDRESS is not null \n" +
				(additionalIncidentNodeCondition != null? " \t\t\tand " + additionalIncidentNodeCondition + " \n" : "") +
				(groupByColumnTitle? "" : " \t\t\tand " + periodColumnTitle + " <> 'prevPeriod' \n") +
				") nod1 " + (groupByColumnTitle || groupByCategory || groupByInfluence? " group by " + (groupByColumnTitle? "columntitle" : "") + (groupByCategory? ((groupByColumnTitle? "," : "") + "CATEGORY") : "") + (groupByInfluence? ((groupByColumnTitle || groupByCategory? "," : "") + "INFLUENCE") : "") : "");

		return query;
	}

	/**
	 * Period form of the average processing time. Unlike the period node query, it adds no
	 * 'prevPeriod' exclusion, so its queries without the title cover the whole widened time range.
	 */
	private String preparePeriodBasedAverageProcessingTimeQuery(String periodColumnTitle, String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence) {

		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();

		String query = "select " + (groupByColumnTitle? periodColumnTitle + " as columntitle, " : "") + (groupByCategory? " inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "sum(acpl.HOURSAMOUNT) / count(*) \n" +
				"from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
				"where (1=1)\n" + 
				" and not inc.ORGUNIT in (-1) \n" +
				" and inc.TYPE <> " + UibIncident.FIELD_Type_Incident_Type_Training_Index + "\n" +
				" and (inc.CLOSURECODE <> '" + "\u043b\u043e\u0436\u043d\u043e\u0435 \u0441\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u0435" + "' or inc.CLOSURECODE is null)\n" +
				orgunitsWhereBlock + 
				eventtimeWhereBlock + 
				" and acpl.OBJECTID = inc.OBJECTID \n" +
				" and acpl.ACTIONTYPE = '" + "processing" + "' \n" + 
				" and acpl.STARTDATE is not null and acpl.ENDDATE is not null \n" +
				(groupByColumnTitle || groupByCategory || groupByInfluence? " group by " + (groupByColumnTitle? periodColumnTitle : "") + (groupByCategory? ((groupByColumnTitle? "," : "") + "inc.CATEGORY") : "") + (groupByInfluence? ((groupByColumnTitle || groupByCategory? "," : "") + "inc.INFLUENCE") : "") : "");

		return query;
	}

	/**
	 * Same as the period processing query, with items of type 'realProcessing'.
	 */
	private String preparePeriodBasedAverageRealProcessingTimeQuery(String periodColumnTitle, String orgunitsWhereBlock, String eventtimeWhereBlock,
			boolean groupByColumnTitle, boolean groupByCategory, boolean groupByInfluence) {

		String incidentStatisticsSource = ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();

		String query = "select " + (groupByColumnTitle? periodColumnTitle + " as columntitle, " : "") + (groupByCategory? " inc.CATEGORY, " : "") + (groupByInfluence? "inc.INFLUENCE, " : "") + "sum(acpl.HOURSAMOUNT) / count(*) \n" +
				"from " + incidentStatisticsSource + " inc, uib_actionplanner acpl \n" +
				"where (1=1)\n" + 
				" and not inc.ORGUNIT in (-1) \n" +
				" and inc.TYPE <> " + UibIncident.FIELD_Type_Incident_Type_Training_Index + "\n" +
				" and (inc.CLOSURECODE <> '" + "\u043b\u043e\u0436\u043d\u043e\u0435 \u0441\u0440\u0430\u0431\u0430\u0442\u044b\u0432\u0430\u043d\u0438\u0435" + "' or inc.CLOSURECODE is null)\n" +
				orgunitsWhereBlock + 
				eventtimeWhereBlock + 
				" and acpl.OBJECTID = inc.OBJECTID \n" +
				" and acpl.ACTIONTYPE = '" + "realProcessing" + "' \n" + 
				" and acpl.STARTDATE is not null and acpl.ENDDATE is not null \n" +
				(groupByColumnTitle || groupByCategory || groupByInfluence? " group by " + (groupByColumnTitle? periodColumnTitle : "") + (groupByCategory? ((groupByColumnTitle? "," : "") + "inc.CATEGORY") : "") + (groupByInfluence? ((groupByColumnTitle || groupByCategory? "," : "") + "inc.INFLUENCE") : "") : "");

		return query;
	}


	/**
	 * Adds resultNum to the value under aggregationKey, or stores the given result string when the
	 * key is absent. The existing value is parsed from its text, so the map holds a String after
	 * one row and an Integer after two. Example: rows of 3 and 4 store '3' and then 7. A value
	 * with a decimal part makes Integer.valueOf throw, and the callers' catch blocks absorb that.
	 */
	private void incrementAggregationValue(String aggregationKey, Map<String, Object> statisticsReportValues, String result, int resultNum) {
		if (statisticsReportValues.get(aggregationKey) != null) {
			statisticsReportValues.put(aggregationKey, Integer.valueOf(statisticsReportValues.get(aggregationKey).toString()) + resultNum);
		} else statisticsReportValues.put(aggregationKey, result);
	}

	/**
	 * Double variant, used by incidentDamage's sibling violationIndicator: '2.5' followed by 1.5
	 * stores 4.0.
	 */
	private void incrementAggregationValue(String aggregationKey, Map<String, Object> statisticsReportValues, String result, double resultNum) {
		if (statisticsReportValues.get(aggregationKey) != null) {
			statisticsReportValues.put(aggregationKey, Double.valueOf(statisticsReportValues.get(aggregationKey).toString()) + resultNum);
		} else statisticsReportValues.put(aggregationKey, result);
	}

	// The statement closes itself when its result set is closed.
	private static ResultSet executeClosingQuery(Connection connection, String query) throws SQLException {
		// If closeOnCompletion or the query throws, the statement is closed here before
		// rethrowing, because no result set exists to close it.
		Statement statement = connection.createStatement();
		try {
			statement.closeOnCompletion();
			return statement.executeQuery(query);
		} catch (SQLException | RuntimeException exc) {
			statement.close();
			throw exc;
		}
	}

	/**
	 * Fills every row that has a dataKey with one text value per column. '<column>' in the key is
	 * replaced by the column caption, and the map value's toString() becomes the text. Example:
	 * 'allIncidents_<column>_all_all' with caption '2024-03' reads allIncidents_2024-03_all_all. A
	 * missing key sets null text. A matching '_attachment' key adds that column's rate lists to
	 * the row's attachment, keyed by column name.
	 */
	public void fillStatistics(List<UcValueContainer> statisticsObjects, Map<String, Object> allStats, List<UcValueType> columnValueTypes) throws SOZException {
		for (UcValueContainer statisticsObject: statisticsObjects) {
			String dataKey = statisticsObject.getValue("dataKey", UcValueText.class).getText();
			if (null != dataKey && !"".equals(dataKey)) {
				Map<String, Object> attachments = null;
				for (UcValueType columnValueType: columnValueTypes) {
					// A value the row already has is reused; otherwise an empty value of the
					// column type is created. addValue is called in both cases.
					UcValueText statsValue = statisticsObject.getValue(columnValueType.getName(), UcValueText.class);
					if (null == statsValue)
						statsValue = (UcValueText)BusinessDataHandler.createEmptyValue(columnValueType);
					statisticsObject.addValue(statsValue);
					// replaceAll treats the caption as replacement text, in which a dollar sign or
					// backslash has a special meaning.
					String columnDataKey = dataKey.replaceAll("<column>", columnValueType.getUIExtension().getCaption());
					if (allStats.containsKey(columnDataKey))
						statsValue.setText(allStats.get(columnDataKey).toString());
					else statsValue.setText(null);
					if (allStats.containsKey(columnDataKey + "_attachment")) {
						if (null == attachments)
							attachments = new HashMap<>();
						attachments.put(columnValueType.getName(), allStats.get(columnDataKey + "_attachment"));
					}
				}
				// A row without any rate lists keeps whatever attachment it already had.
				if (null != attachments)
					statisticsObject.setAttachment(attachments);
			}
		}
	}

	/**
	 * Appends HTML trend marks, and only when the first column is 'prevPeriod'. The first column
	 * is the baseline, each later column is compared with the one before it, and the last column
	 * is left out when there are more than two. Example: columns prevPeriod, 2024-02, 2024-03 and
	 * Общ. with parsed values 40, 50, 45 and 95. Then 50 gets an up arrow and 25%, 45 a down arrow
	 * and 10%, and 95 nothing.
	 */
	public void calculateColumnComparisions(List<UcValueContainer> statisticsObjects, List<UcValueType> columnValueTypes) {

		int columnsAmount = columnValueTypes.size();
		// With fewer than two columns, or without a previous-period column first, there is nothing
		// to compare against.
		if (columnsAmount < 2 || !"prevPeriod".equals(columnValueTypes.get(0).getUIExtension().getCaption())) {
			return;
		}

		// Change percentages keep one decimal: a rise from 30 to 40 shows 33.3.
		DecimalFormat percentDecimalFormat = new DecimalFormat("0.#");

		for (UcValueContainer statisticsObject : statisticsObjects) {
			String dataKey = statisticsObject.getValue("dataKey", UcValueText.class).getText();
			if (dataKey == null || "".equals(dataKey)) {
				continue;
			}
			double previousPeriodValueDouble;
			try {
				// An unreadable or missing baseline counts as 0, so the first compared column gets
				// only an arrow and no percentage.
				previousPeriodValueDouble = StatisticsController.parseStatsDouble(
						statisticsObject.getValue(columnValueTypes.get(0).getName(), UcValueText.class).getText());
			} catch (Exception exc) {
				previousPeriodValueDouble = 0.;
			}
			// Trend 1 picks the '_positive' up image and the '_negative' down image, trend 0 the
			// reverse, and any other value the plain images.
			int trend = statisticsObject.getValue("positiveTrendType", UcValueInteger.class).getValue();
			boolean positiveTrend = trend == 1;
			boolean negativeTrend = trend == 0;
			// With more than two columns the last one is not compared
			for (int index = 1; index < columnsAmount && (index != columnsAmount - 1 || columnsAmount <= 2); index++) {
				UcValueText statsValue = statisticsObject.getValue(columnValueTypes.get(index).getName(), UcValueText.class);
				double statsValueDouble;
				try {
					// An empty text counts as 0. A null text throws, and the catch then resets the
					// baseline.
					statsValueDouble = statsValue.getText().equals("") ? 0. : StatisticsController.parseStatsDouble(statsValue.getText());
					if (previousPeriodValueDouble != 0. && statsValueDouble != 0.) {
						if (previousPeriodValueDouble != statsValueDouble) {
							// When the value text contains '%', the absolute difference of the
							// parsed numbers is shown; otherwise the difference is taken relative
							// to the baseline. For parsed values 40 and 50, a percent text shows
							// 10% and a plain number shows 10 / 0.4 = 25%.
							double changePercent = Math.abs(statsValueDouble - previousPeriodValueDouble) /
									(statsValue.getText().indexOf("%") != -1 ? 1. : previousPeriodValueDouble / 100.);
							statsValue.setText(statsValue.getText() + "<br />" +
									(statsValueDouble > previousPeriodValueDouble ? "&nbsp;<img src=\"images/stat_report_figure_up" +
											(positiveTrend ? "_positive" : (negativeTrend ? "_negative" : "")) + ".png\" />" :
											(statsValueDouble < previousPeriodValueDouble ? "&nbsp;<img src=\"images/stat_report_figure_down" +
													(positiveTrend ? "_negative" : (negativeTrend ? "_positive" : "")) + ".png\" />" : "")) +
									"&nbsp;" + percentDecimalFormat.format(changePercent) + "%");
						}
					} else if (statsValueDouble != 0.) {
						// A rise from 0 gets an up arrow without a percentage, since a relative
						// change from 0 has no value.
						statsValue.setText(statsValue.getText() + "&nbsp;<img src=\"images/stat_report_figure_up" +
								(positiveTrend ? "_positive" : (negativeTrend ? "_negative" : "")) + ".png\" />");
					} else if (previousPeriodValueDouble != 0.) {
						// A fall to 0 gets only a down arrow.
						statsValue.setText(statsValue.getText() + "&nbsp;<img src=\"images/stat_report_figure_down" +
								(positiveTrend ? "_negative" : (negativeTrend ? "_positive" : "")) + ".png\" />");
					}
					// The next column is compared with this column's parsed number, not with the
					// previous-period column, so the marks describe step-by-step changes. The HTML
					// appended above does not affect this number, because it was parsed first.
					previousPeriodValueDouble = statsValueDouble;
				} catch (Exception exc) {
					// A parse failure makes the next column compare against 0.
					previousPeriodValueDouble = 0.;
				}
			}

		}
	}

	/**
	 * Single quotes are doubled before the id goes into the SQL condition, and a null id becomes
	 * the text 'null'. Returns the first matching item, or null when nothing matches.
	 */
	public UcValueContainer getStatisticsReportMetaById(String id) throws SOZException {
		List<UcValueContainer> statisticsObjects = getStatisticsReportMeta("ITEMID = '" + String.valueOf(id).replace("'", "''") + "'");
		return statisticsObjects.isEmpty() ? null : statisticsObjects.get(0);
	}

	public List<UcValueContainer> getStatisticsReportMetaByParentId(String parentId) throws SOZException {
		// Both null and the text 'null' select the top-level items; any other id is quoted with
		// its single quotes doubled.
		return getStatisticsReportMeta(parentId != null && !"null".equals(parentId) ? "PARENTITEMID = '" + parentId.replace("'", "''") + "'" : "(PARENTITEMID is null)");
	}

	/**
	 * Builds the visible report tree as a flat list in display order. Roots are loaded first.
	 * Whenever an item is open, its children are inserted right after it and the loop bound grows,
	 * so the loop visits them next and expands them in turn. Example: roots A and B, with A open
	 * over children a1 and a2, give A, a1, a2, B.
	 */
	public List<UcValueContainer> getStatisticsReportMeta(Map<String, Boolean> openClosedNodes) throws SOZException {
		List<UcValueContainer> statisticsObjects = getStatisticsReportMetaByParentId(null);
		
		for (int index = 0, statisticsObjectsSize = statisticsObjects.size(); index < statisticsObjectsSize; index++) {
			UcValueContainer statisticsObject = statisticsObjects.get(index);
			UcValueBoolean isOpen = statisticsObject.getValue("isOpen", UcValueBoolean.class);
			// The caller's open or closed state overrides the stored flag, which starts true only
			// for top-level items.
			if (openClosedNodes != null && openClosedNodes.containsKey(statisticsObject.getId())) {
				isOpen.setValue(openClosedNodes.get(statisticsObject.getId()));
			}
			if (isOpen.getValue()) {
				// Children are looked up by the 'id' value, which holds the item's ITEMID.
				List<UcValueContainer> childStatisticsObjects = getStatisticsReportMetaByParentId(statisticsObject.getValue("id", UcValueText.class).getText());
				statisticsObjects.addAll(index + 1, childStatisticsObjects);
				statisticsObjectsSize += childStatisticsObjects.size();
			}
		}

		return statisticsObjects;
	}

	/**
	 * Reads a number from report text. Commas become dots first. If the text still does not parse,
	 * the longest leading run of digits and dots is parsed instead, with a dot not allowed as the
	 * first character. Example: '12,5%' becomes '12.5%', which fails, so the prefix '12.5' gives
	 * 12.5. '2/день; 14/нед.' gives 2. Text starting with anything else, such as '-3' or '%',
	 * rethrows the first error.
	 */
	public static double parseStatsDouble(String doubleStr) throws Exception {
		double result = 0.;
		try {
			doubleStr = doubleStr.replaceAll(",", ".");
			result = Double.parseDouble(doubleStr);
			return result;
		} catch (Exception exc) {
			// Fall back to the leading numeric part of the string
			char[] doubleStrChars = doubleStr.toCharArray();
			int doubleStrCharsLength = doubleStrChars.length;
			int charIndex = 0;
			for (; charIndex < doubleStrCharsLength; charIndex++) {
				// The scan stops at the first character that is neither a digit nor, after
				// position 0, a dot.
				if (!Character.isDigit(doubleStrChars[charIndex]) && ((doubleStrChars[charIndex] != '.') || (charIndex == 0))) {
					if (charIndex > 0) {
						result = Double.parseDouble(doubleStr.substring(0, charIndex));
						break;
					} else {
						throw exc;
					}
				}
			}
			// Reaching the end means every character was a digit or a dot and parsing still
			// failed, as with '1.2.3'; the first error is rethrown.
			if (charIndex == doubleStrCharsLength) {
				throw exc;
			}

			return result;
		}
	}

	/**
	 * Builds an XSSF workbook. The sheet 'отчет' lists every row with item number, designation and
	 * column values. Each row whose id appears in the comma-separated diagrams list also gets its
	 * own sheet with a title, captions, values, rate detail rows and line charts. Returns the
	 * workbook bytes. statisticsObjects must not be empty, because its first element supplies the
	 * header captions.
	 */
	public byte[] exportExcelFile(List<UcValueContainer> statisticsObjects, List<UcValueType> statsValueTypes, String diagrams, boolean orgunitStatistics) throws SOZException {
		try {
			XSSFWorkbook workbook = new XSSFWorkbook();
			Sheet sheet = workbook.createSheet("отчет");

			Font headerFont = workbook.createFont();
			headerFont.setBold(true);

			// Each style is created once per workbook and shared by every cell that uses it, since
			// a workbook holds a limited number of cell styles.
			CellStyle headerStyle = workbook.createCellStyle();
			headerStyle.setAlignment(HorizontalAlignment.CENTER);
			headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			headerStyle.setBorderTop(BorderStyle.THIN);
			headerStyle.setBorderRight(BorderStyle.THIN);
			headerStyle.setBorderBottom(BorderStyle.THIN);
			headerStyle.setBorderLeft(BorderStyle.THIN);
			headerStyle.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
			headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			headerStyle.setFont(headerFont);
			headerStyle.setWrapText(true);

			CellStyle generalValueStyle = workbook.createCellStyle();
			generalValueStyle.setAlignment(HorizontalAlignment.CENTER);
			generalValueStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			generalValueStyle.setBorderTop(BorderStyle.THIN);
			generalValueStyle.setBorderRight(BorderStyle.THIN);
			generalValueStyle.setBorderBottom(BorderStyle.THIN);
			generalValueStyle.setBorderLeft(BorderStyle.THIN);
			generalValueStyle.setWrapText(true);

			CellStyle valuePercentageStyle = workbook.createCellStyle();
			valuePercentageStyle.setAlignment(HorizontalAlignment.CENTER);
			valuePercentageStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			valuePercentageStyle.setBorderTop(BorderStyle.THIN);
			valuePercentageStyle.setBorderRight(BorderStyle.THIN);
			valuePercentageStyle.setBorderBottom(BorderStyle.THIN);
			valuePercentageStyle.setBorderLeft(BorderStyle.THIN);
			// Percent cells hold fractions, so 0.25 displays as 25.0%.
			valuePercentageStyle.setDataFormat(workbook.createDataFormat().getFormat("0.0%"));
			valuePercentageStyle.setWrapText(true);

			CellStyle numberStyle = workbook.createCellStyle();
			numberStyle.setAlignment(HorizontalAlignment.CENTER);
			numberStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			numberStyle.setBorderTop(BorderStyle.THIN);
			numberStyle.setBorderRight(BorderStyle.THIN);
			numberStyle.setBorderBottom(BorderStyle.THIN);
			numberStyle.setBorderLeft(BorderStyle.THIN);
			numberStyle.setWrapText(true);

			Font topLevelFont = workbook.createFont();
			topLevelFont.setBold(true);
			topLevelFont.setItalic(true);

			CellStyle topLevelStyle = workbook.createCellStyle();
			topLevelStyle.setAlignment(HorizontalAlignment.LEFT);
			topLevelStyle.setVerticalAlignment(VerticalAlignment.CENTER);
			topLevelStyle.setBorderTop(BorderStyle.THIN);
			topLevelStyle.setBorderRight(BorderStyle.THIN);
			topLevelStyle.setBorderBottom(BorderStyle.THIN);
			topLevelStyle.setBorderLeft(BorderStyle.THIN);
			topLevelStyle.setFont(topLevelFont);
			topLevelStyle.setWrapText(true);

			CellStyle itemDesignationStyle = workbook.createCellStyle();
			itemDesignationStyle.setAlignment(HorizontalAlignment.LEFT);
			itemDesignationStyle.setVerticalAlignment(VerticalAlignment.TOP);
			itemDesignationStyle.setBorderTop(BorderStyle.THIN);
			itemDesignationStyle.setBorderRight(BorderStyle.THIN);
			itemDesignationStyle.setBorderBottom(BorderStyle.THIN);
			itemDesignationStyle.setBorderLeft(BorderStyle.THIN);
			itemDesignationStyle.setWrapText(true);

			CellStyle headerStyleDiagrams = null;
			CellStyle headerStyleDiagramValues = null;
			CellStyle generalValueDiagramStyle = null;
			CellStyle valuePercentageDiagramStyle = null;
			Set<String> diagramsSet;
			Map<String, UcValueContainer> statisticsObjectById = null;
			// Diagram styles use 14-point fonts and are created only when diagrams were requested.
			// statisticsObjectById lets the diagram title walk up the parent chain.
			if (diagrams != null) {
				diagramsSet = new HashSet<>(TextUtils.string2StringCollection(diagrams, ","));

				Font headerDiagramsFont = workbook.createFont();
				headerDiagramsFont.setBold(true);
				headerDiagramsFont.setFontHeightInPoints((short) 14);

				headerStyleDiagrams = workbook.createCellStyle();
				headerStyleDiagrams.setAlignment(HorizontalAlignment.LEFT);
				headerStyleDiagrams.setVerticalAlignment(VerticalAlignment.TOP);
				headerStyleDiagrams.setBorderTop(BorderStyle.THIN);
				headerStyleDiagrams.setBorderRight(BorderStyle.THIN);
				headerStyleDiagrams.setBorderBottom(BorderStyle.THIN);
				headerStyleDiagrams.setBorderLeft(BorderStyle.THIN);
				headerStyleDiagrams.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
				headerStyleDiagrams.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				headerStyleDiagrams.setFont(headerDiagramsFont);
				headerStyleDiagrams.setWrapText(true);

				headerStyleDiagramValues = workbook.createCellStyle();
				headerStyleDiagramValues.setAlignment(HorizontalAlignment.CENTER);
				headerStyleDiagramValues.setVerticalAlignment(VerticalAlignment.CENTER);
				headerStyleDiagramValues.setBorderTop(BorderStyle.THIN);
				headerStyleDiagramValues.setBorderRight(BorderStyle.THIN);
				headerStyleDiagramValues.setBorderBottom(BorderStyle.THIN);
				headerStyleDiagramValues.setBorderLeft(BorderStyle.THIN);
				headerStyleDiagramValues.setFillForegroundColor(HSSFColor.GREY_25_PERCENT.index);
				headerStyleDiagramValues.setFillPattern(FillPatternType.SOLID_FOREGROUND);
				headerStyleDiagramValues.setFont(headerDiagramsFont);
				headerStyleDiagramValues.setWrapText(true);

				Font valuesDiagramsFont = workbook.createFont();
				valuesDiagramsFont.setFontHeightInPoints((short) 14);

				generalValueDiagramStyle = workbook.createCellStyle();
				generalValueDiagramStyle.setAlignment(HorizontalAlignment.CENTER);
				generalValueDiagramStyle.setVerticalAlignment(VerticalAlignment.CENTER);
				generalValueDiagramStyle.setBorderTop(BorderStyle.THIN);
				generalValueDiagramStyle.setBorderRight(BorderStyle.THIN);
				generalValueDiagramStyle.setBorderBottom(BorderStyle.THIN);
				generalValueDiagramStyle.setBorderLeft(BorderStyle.THIN);
				generalValueDiagramStyle.setFont(valuesDiagramsFont);
				generalValueDiagramStyle.setWrapText(true);

				valuePercentageDiagramStyle = workbook.createCellStyle();
				valuePercentageDiagramStyle.setAlignment(HorizontalAlignment.CENTER);
				valuePercentageDiagramStyle.setVerticalAlignment(VerticalAlignment.CENTER);
				valuePercentageDiagramStyle.setBorderTop(BorderStyle.THIN);
				valuePercentageDiagramStyle.setBorderRight(BorderStyle.THIN);
				valuePercentageDiagramStyle.setBorderBottom(BorderStyle.THIN);
				valuePercentageDiagramStyle.setBorderLeft(BorderStyle.THIN);
				valuePercentageDiagramStyle.setDataFormat(workbook.createDataFormat().getFormat("0.0%"));
				valuePercentageDiagramStyle.setFont(valuesDiagramsFont);
				valuePercentageDiagramStyle.setWrapText(true);

				statisticsObjectById = BusinessDataHandler.convertObjectCollection2MapById(statisticsObjects);
			} else {
				// With no diagram ids, the empty set makes every diagram test below false, and the
				// null styles and map are never read.
				diagramsSet = Collections.emptySet();
			}

			// The summary header takes the item number and full designation captions from the
			// value types of the first row.
			createSheetHeader(statsValueTypes, statisticsObjects.get(0), sheet, headerStyle, headerStyle, true);
			sheet.autoSizeColumn(0);
			// Size the columns by a placeholder text of fixed length, then restore the header text
			for (int index = 1; index < statsValueTypes.size() + 2; index++) {
				// Column 1, the designation, gets a placeholder of 80 'A' characters, and each
				// value column gets 15, so widths do not depend on caption lengths. The bound size
				// + 2 covers the two leading columns.
				Cell cell = sheet.getRow(0).getCell(index);
				String cellValue = cell.getStringCellValue();
				StringBuilder sizedValue = new StringBuilder();
				for (int symbolIndex = 0; symbolIndex < (index == 1 ? 80 : 15); symbolIndex++) {
					sizedValue.append('A');
				}
				cell.setCellValue(sizedValue.toString());
				sheet.autoSizeColumn(index);
				cell.setCellValue(cellValue);
			}

			// Roman numerals name the diagram sheets by their top-level item; the array covers six
			// top-level items.
			String[] shortTopLevelObjectDesignations = {"I", "II", "III", "IV", "V", "VI"};
			String currentTopLevelObjectId = null;
			// Index into the numerals. It rises by one for each top-level item other than the
			// first, because the list is in display order with children following their parent.
			int topLevelObjectIndex = 0;

			int rowIndex = 1;

			for (UcValueContainer statisticsObject : statisticsObjects) {
				// A row is top-level when its parent id is empty.
				boolean topLevelObject = statisticsObject.getValue("parentId", UcValueText.class).isEmpty();
				if (topLevelObject) {
					if (currentTopLevelObjectId == null) {
						currentTopLevelObjectId = statisticsObject.getId();
					} else if (!currentTopLevelObjectId.equals(statisticsObject.getId())) {
						topLevelObjectIndex++;
					}
				}
				Sheet statisticsObjectSheet = null;
				// A diagram sheet name is the current top-level numeral, ' - ' and the item
				// number. Sheet names must be unique within a workbook.
				if(diagramsSet.contains(statisticsObject.getId())) {
					statisticsObjectSheet = workbook.createSheet(shortTopLevelObjectDesignations[topLevelObjectIndex] + " - " +
							statisticsObject.getValue("itemNumber", UcValueText.class).getText());
					createSheetHeader(statsValueTypes, statisticsObject, statisticsObjectSheet, headerStyleDiagrams, headerStyleDiagramValues, false);
				}
				// Top-level rows show only the designation, merged across all columns, and no
				// values. Other rows put the item number in column 0 and the designation in column
				// 1.
				Row row = sheet.createRow(rowIndex);
				if (!topLevelObject) {
					Cell numberCell = row.createCell(0);
					numberCell.setCellValue(statisticsObject.getValue("itemNumber", UcValueText.class).getText());
					numberCell.setCellStyle(numberStyle);
				} else {
					row.setHeightInPoints(30);
				}
				Cell designationCell = row.createCell(topLevelObject ? 0 : 1);
				if (topLevelObject) {
					sheet.addMergedRegion(new CellRangeAddress(rowIndex, rowIndex, 0, statsValueTypes.size() + 1));
				}
				designationCell.setCellStyle(topLevelObject ? topLevelStyle : itemDesignationStyle);
				designationCell.setCellValue(statisticsObject.getValue("designation", UcValueText.class).getText());

				// The diagram sheet title is the path from the top-level item down to this item,
				// one line per level with the item number in front. The title row is 30 points
				// high per level, so a third-level item gets three lines and 90 points.
				if(diagramsSet.contains(statisticsObject.getId())) {
					StringBuilder fullStatisticsObjectName = new StringBuilder();
					UcValueContainer designatedStatisticsObject = statisticsObject;
					int designatedStatisticsObjectAmount = 0;
					while (designatedStatisticsObject != null) {
						UcValueText itemNumber = designatedStatisticsObject.getValue("itemNumber", UcValueText.class);
						String designatedStatisticsObjectName =
								(!itemNumber.isEmpty() ? itemNumber.getText() + " " : "") +
								designatedStatisticsObject.getValue("designation", UcValueText.class).getText();
						if (fullStatisticsObjectName.length() == 0) {
							fullStatisticsObjectName.append(designatedStatisticsObjectName);
						} else {
							fullStatisticsObjectName.insert(0, designatedStatisticsObjectName + '\n');
						}
						designatedStatisticsObjectAmount++;
						UcValueText parentId = designatedStatisticsObject.getValue("parentId", UcValueText.class);
						if (!parentId.isEmpty()) {
							// Parents are looked up in the id map built from the same list. A
							// parent that is not in the list returns null from the map and ends
							// the walk.
							designatedStatisticsObject = statisticsObjectById.get(parentId.getText());
						} else {
							designatedStatisticsObject = null;
						}
					}
					statisticsObjectSheet.getRow(0).getCell(0).setCellValue(fullStatisticsObjectName.toString());
					statisticsObjectSheet.getRow(0).setHeightInPoints(designatedStatisticsObjectAmount * 30);
				}

				if (!topLevelObject) {
					if(diagramsSet.contains(statisticsObject.getId())) {
						// Row 2 holds the values. A placeholder sizes each value column to an
						// equal share of 160 characters before the real values overwrite it; for
						// example, 4 columns get 40 characters each.
						Row valuesRow = statisticsObjectSheet.createRow(2);
						StringBuilder sizedValue = new StringBuilder();
						for (int symbolIndex = 0; symbolIndex < 160 / statsValueTypes.size(); symbolIndex++) {
							sizedValue.append('A');
						}
						for(int index = 0; index < statsValueTypes.size(); index ++) {
							Cell cell = valuesRow.createCell(index);
							cell.setCellValue(sizedValue.toString());
							statisticsObjectSheet.autoSizeColumn(index);
						}
						// Writing the values with checkAttachment creates detail rows below row 2
						// for the incidentRate rates, so the rows must be counted after this call.
						writeStatisticsObjectValues(statisticsObject, statsValueTypes, valuesRow, 0, generalValueDiagramStyle, valuePercentageDiagramStyle, true);
						int detailsAmount = 0;
						if(statisticsObject.getAttachment() != null) {
					        // Detail rows are consecutive from row 3, and the count stops at the
					        // first missing row.
					        while(statisticsObjectSheet.getRow(valuesRow.getRowNum() + 1 + detailsAmount) != null) {
					        	detailsAmount++;
					        }
						}
						if(detailsAmount == 0) {
						    // Without detail rows, one chart plots the captions in row 1 against
						    // the values in row 2, anchored from row 5 to row 25. It is titled
						    // 'Сравнение' for orgunit reports and 'Динамика' otherwise.
						    buildExcelChart(statisticsObjectSheet, statsValueTypes, orgunitStatistics ? "Сравнение" : "Динамика", 1, 2, 5, 25);
						} else {
							// With detail rows, each one gets its own chart, titled by the unit
							// name in the key column. The charts are stacked 22 rows apart,
							// starting two rows below the last detail row. Example: detail rows 3
							// and 4 give charts at rows 7 to 27 and 29 to 49.
							int firstDetailRowNum = valuesRow.getRowNum() + 1;
							int startDiagramRow = firstDetailRowNum + detailsAmount + 2;
							int endDiagramRow = firstDetailRowNum + detailsAmount + 22;
							for(int index = 0; index < detailsAmount; index ++) {
								buildExcelChart(statisticsObjectSheet, statsValueTypes, statisticsObjectSheet.getRow(firstDetailRowNum + index).getCell(statsValueTypes.size()).getStringCellValue(), 1, firstDetailRowNum + index, startDiagramRow + index * 22, endDiagramRow + index * 22);
							}
						}
					}
				    // Summary values start in column 2, after the number and the designation, and
				    // are written without detail rows.
				    writeStatisticsObjectValues(statisticsObject, statsValueTypes, row, 2, generalValueStyle, valuePercentageStyle, false);
				}

				rowIndex++;
			}

			// Freezes the header row of the summary sheet.
			sheet.createFreezePane(0, 1, 0, 1);

			// The bytes are taken after write; closing the in-memory stream has no effect on them.
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			workbook.write(baos);
			baos.close();
			workbook.close();

			return baos.toByteArray();
		} catch (Exception exc) {
			// A SOZException raised inside keeps its own code; everything else is wrapped with
			// ERROR_SYSTEM.
			if (exc instanceof SOZException) {
				throw (SOZException) exc;
			}

			throw new SOZException(Constants.ERROR_SYSTEM, exc);
		}
	}

	/**
	 * Building a line chart based on data with period
	 * 
	 * @param statisticsObjectSheet
	 * @param statsValueTypes
	 * @param serieTitle
	 * @param dataTitleRow
	 * @param dataRow
	 * @param startRow
	 * @param endRow
	 */
	private void buildExcelChart(Sheet statisticsObjectSheet, List<UcValueType> statsValueTypes, String serieTitle, int dataTitleRow, int dataRow, int startRow, int endRow) {
		// The chart spans columns 0 to the number of value columns and rows startRow to endRow.
		// Both data ranges stop at column size - 2, so the last value column is not plotted. With
		// captions prevPeriod, 2024-02, 2024-03 and Общ., the series has three points.
		Drawing drawing = statisticsObjectSheet.createDrawingPatriarch();
		ClientAnchor anchor = drawing.createAnchor(0, 0, 0, 0, 0, startRow, statsValueTypes.size(), endRow); // Adjust positioning.
		Chart chart = drawing.createChart(anchor);
		ChartLegend legend = chart.getOrCreateLegend();
		legend.setPosition(LegendPosition.TOP_RIGHT); 
		LineChartData data = chart.getChartDataFactory().createLineChartData();
		// The category axis at the bottom takes the labels from the title row; the value axis at
		// the left crosses it at zero.
		ChartAxis bottomAxis = chart.getChartAxisFactory().createCategoryAxis(AxisPosition.BOTTOM);
		ValueAxis leftAxis = chart.getChartAxisFactory().createValueAxis(AxisPosition.LEFT);
		leftAxis.setCrosses(AxisCrosses.AUTO_ZERO);
		ChartDataSource<String> xs = DataSources.fromStringCellRange(statisticsObjectSheet, new CellRangeAddress(dataTitleRow, dataTitleRow, 0, statsValueTypes.size() - 2));
		ChartDataSource<Number> ys1 = DataSources.fromNumericCellRange(statisticsObjectSheet, new CellRangeAddress(dataRow, dataRow, 0, statsValueTypes.size() - 2));
		LineChartSeries series = data.addSeries(xs, ys1);
		series.setTitle(serieTitle);
		chart.plot(data, bottomAxis, leftAxis);
	}


	/**
	 * Writes one cell per value type, starting at firstColumnCell. Text that parses as a number is
	 * stored as a number. A trailing '%' divides by 100 and switches to the percentage style, so
	 * '25%' becomes 0.25 shown as 25.0%, and '1,5' becomes 1.5. Anything else, such as '2/день;
	 * 14/нед.', is stored as text.
	 */
	private void writeStatisticsObjectValues(UcValueContainer statisticsObject, List<UcValueType> statsValueTypes, Row row, int firstColumnCell, CellStyle generalValueStyle, CellStyle valuePercentageStyle, boolean checkAttachment) {
		Map<String,Object> attachment = null;
		// The attachment is read only when checkAttachment is set: the diagram sheets set it and
		// the summary sheet does not.
		if(checkAttachment && statisticsObject.getAttachment() != null) 
			attachment = (Map<String,Object>)statisticsObject.getAttachment();
		int startCell = firstColumnCell;
		Cell valueCell;
		for (UcValueType statsValueType : statsValueTypes) {
			// CREATE_NULL_AS_BLANK reuses the cell that column sizing already created on a diagram
			// sheet.
			valueCell = row.getCell(startCell, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			valueCell.setCellStyle(generalValueStyle);
			String value = statisticsObject.getValue(statsValueType.getName(), UcValueText.class).getText();
			try {
				valueCell.setCellValue((Double.parseDouble((value.endsWith("%") ? value.substring(0, value.length() - 1) : value).replaceAll(",", ".")) / (value.endsWith("%") ? 100 : 1)));
				if(value.endsWith("%"))
					valueCell.setCellStyle(valuePercentageStyle);
			} catch (Exception exc) {
				valueCell.setCellValue(statisticsObject.getValue(statsValueType.getName(), UcValueText.class).getText());
			}
			if(checkAttachment && attachment != null && attachment.get(statsValueType.getName()) != null) {
				// attachment holds the keys at index 0 and the values at index 1
				List[] columnAttachment = (List[])attachment.get(statsValueType.getName());
				List<String> attachmentKeys = columnAttachment[0];
				List<Double> attachmentValues = columnAttachment[1];
				int columnAttachmentSize = attachmentKeys.size();
				for(int index = 0; index < columnAttachmentSize; index++) { // einfügen zeilendaten für anfügung wenn diese noch nich exisitert
					// Detail row i lies i + 1 rows below the value row and is shared by all
					// columns. Its key cell sits just after the last value column.
					Row detailsRow = row.getSheet().getRow(row.getRowNum()+1+index);
					if(detailsRow == null) 
						detailsRow = row.getSheet().createRow(row.getRowNum()+1+index);
					Cell keyCell = detailsRow.getCell(firstColumnCell+statsValueTypes.size(), Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					String key = keyCell.getStringCellValue();
					// The first column to reach a detail row writes the unit name. Later columns
					// write their rate only where their own key at that index matches. A column
					// with only a week unit, next to one with day and week, finds 'день' at index
					// 0 and writes nothing.
					if(key == null || "".equals(key)) {
						keyCell.setCellValue(attachmentKeys.get(index));
						keyCell.setCellStyle(generalValueStyle);
					} else if(!key.equals(attachmentKeys.get(index))) // attachment should be in the right row
						continue;
					Cell detailsValueCell = detailsRow.getCell(startCell, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
					double p = Math.pow(10.0, 2);
					// Rounds to two decimals, so 3.14159 becomes 3.14; Math.round rounds halves
					// up.
					detailsValueCell.setCellValue(Math.round(attachmentValues.get(index) * p) / p); // round cell values to 2 places after decimal point
					detailsValueCell.setCellStyle(generalValueStyle);
				}
			}
			startCell++;
		}
	}
	

	/**
	 * Writes the header of the summary sheet or of a diagram sheet. The summary sheet puts the
	 * item number and full designation captions in columns 0 and 1 and the value captions from
	 * column 2, all in row 0 at 40 points. A diagram sheet leaves row 0 as a merged title cell
	 * filled later, and writes the value captions in row 1 from column 0.
	 */
	private void createSheetHeader(List<UcValueType> statsValueTypes, UcValueContainer statisticsObject, Sheet sheet, CellStyle headerStyle, CellStyle headerStyleValues, boolean summarySheet) {
		Row headerRow = sheet.createRow(0);
		Cell headerCell = headerRow.createCell(0);
		int cellIndex;
		if(summarySheet) {
			headerRow.setHeightInPoints(40);
			
			headerCell.setCellValue(statisticsObject.getValue("itemNumber", UcValueText.class).getValueType().getUIExtension().getCaption());
			headerCell.setCellStyle(headerStyle);
			headerCell = headerRow.createCell(1);
			headerCell.setCellValue(statisticsObject.getValue("fullDesignation", UcValueText.class).getValueType().getUIExtension().getCaption());
			headerCell.setCellStyle(headerStyle);
			cellIndex = 2;
		} else {
			headerCell.setCellStyle(headerStyle);	
			sheet.addMergedRegion(new CellRangeAddress(0, 0, 0, statsValueTypes.size() - 1)); // merge the header cell across all value columns
			headerRow = sheet.createRow(1);
			cellIndex = 0;
		}
		
		for (UcValueType statsValueType : statsValueTypes) {
			headerCell = headerRow.createCell(cellIndex);
			// The internal 'prevPeriod' caption is shown as 'Предыдущий период'; every other
			// caption appears as it is.
			if(statsValueType.getUIExtension().getCaption().equals("prevPeriod"))
				headerCell.setCellValue("Предыдущий период");
			else
				headerCell.setCellValue(statsValueType.getUIExtension().getCaption());
			headerCell.setCellStyle(headerStyleValues);
			cellIndex++;
		}
	}
	
	/**
	 * Loads the report items matching a raw SQL condition, ordered by SORTINDEX, into containers
	 * with nine values in the type order below. The condition is pasted into the where clause as
	 * it is, so callers must quote and escape any literal.
	 */
	private List<UcValueContainer> getStatisticsReportMeta(String condition) throws SOZException {
		List<UcValueContainer> statisticsObjects = new ArrayList<UcValueContainer>();
		UibStatisticsObject metaStatisticsObject = new UibStatisticsObject();
		
		// The value order here must match the Object array built for each row below.
		UcValueTypeContainer dataValueTypesContainer = new UcValueTypeContainer(new UcValueType[]{
				metaStatisticsObject.getIdType(),
				metaStatisticsObject.getParentIdType(),
				metaStatisticsObject.getItemNumberType(),
				metaStatisticsObject.getDesignationType(),
				metaStatisticsObject.getFullDesignationType(),
				metaStatisticsObject.getDataKeyType(),
				metaStatisticsObject.getPositiveTrendType(),
				metaStatisticsObject.getIsOpenType(),
				metaStatisticsObject.getIsFolderType()});
		
		Connection connection = null;
		ResultSet resultSet = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			// childCount counts the direct children of each item through a correlated subquery.
			resultSet = executeClosingQuery(connection, SQLBuilder.prepareQuery("select ITEMID, PARENTITEMID, ITEMNUMBER, DESIGNATION, DATAKEY, POSITIVETREND, (select count(1) from UIB_STATREPORTITEM chld where chld.PARENTITEMID = prnt.ITEMID) as childCount \n"
					+ "from UIB_STATREPORTITEM prnt \n"
					+ "where "+condition+" order by SORTINDEX"));
			String parentItemId;
			String itemNumber;
			String designation;
			UcValueContainer statisticsItem; 
			while (resultSet.next()) {
				parentItemId = resultSet.getString(2);
				itemNumber = resultSet.getString(3);
				designation = resultSet.getString(4);
				// Derived values: fullDesignation is the item number, a space and the designation,
				// or just the designation when there is no number. isOpen starts true only for
				// top-level items, and isFolder is true when the item has children. Example: '2.1'
				// and 'Totals' give '2.1 Totals'.
				statisticsItem = new UcValueContainer(resultSet.getString(1), dataValueTypesContainer, new Object[]{
						resultSet.getString(1), 
						parentItemId,
						itemNumber, 
						designation, 
						(itemNumber != null ? itemNumber+" " : "") + designation,
						resultSet.getString(5),
						resultSet.getInt(6),
						parentItemId == null,
						resultSet.getInt(7) > 0});
				statisticsObjects.add(statisticsItem);
			}
		} catch (Exception exc) {
			// Any failure, including an invalid condition, becomes SOZException with
			// ERROR_DATABASE_ACCESS. The result set and then the connection are closed, with close
			// errors ignored.
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			try {
				if (resultSet != null) resultSet.close();
			} catch (Exception e) {};
			try {
				if (connection != null) connection.close();
			} catch (Exception e) {};
		}
		return statisticsObjects;
	}

}
