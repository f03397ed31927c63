/*
 * Counts incidents for the information security state report and turns the counts into bar charts,
 * text figures, ranked lists and a self-contained HTML report. Every query reads the table named
 * by a system property and filters it through getWhereBlock. getWhereBlock writes "?" marks into
 * the SQL text and appends the matching values to a shared parameter list in the same order, which
 * executeQuery then binds by position. Chart data travels as an Object[] pair of items and a
 * bar-filter map, so a prepare method must run before the matching build method and before
 * buildHtmlReport. Figures are picked by statistic key in getFigure and returned as display
 * strings.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryLabelPositions;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.labels.StandardCategoryToolTipGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.DefaultCategoryDataset;

/**
 * Figures, charts and the HTML report of the information security state form (incident report
 * form). Every figure is counted from the incident table named by
 * soz_settings.incident_statistics_source under the filters of the form's criteria incident.
 * Chart data is an Object[] of {List of StatisticsChartItem, Map of "series;;;designation" to the
 * image map filter parameters of that bar}.
 */
class StatisticsControllerIBStateHelper {

	private static Logger logger = Logger.getLogger(StatisticsControllerIBStateHelper.class);

	/**
	 * Closure code that marks a false alarm. KIND_FAKE rows must carry it, and every other kind
	 * excludes it while still keeping rows whose closure code is null.
	 */
	private static final String FAKE_CLOSURE_CODE = "ложное срабатывание";
	private static final String SERIES_INCIDENTS = "Инциденты";

	// Criteria parts that a query may leave out of the filter
	private static final String SKIP_PERIOD = "period";
	private static final String SKIP_STATE = "state";
	private static final String SKIP_INFLUENCE = "influence";
	private static final String SKIP_CATEGORY = "category";
	private static final String SKIP_ORGUNIT = "orgunit";
	private static final String SKIP_VIRUSRULE = "virusRule";

	// Row kinds for the type and false-alarm conditions
	private static final int KIND_REGULAR = 0;
	private static final int KIND_TRAINING = 1;
	private static final int KIND_FAKE = 2;

	/**
	 * Captions for the HTML report's summary table. A figure whose key is missing here is shown
	 * under its raw key.
	 */
	private static final Map<String, String> summaryFigureCaptions = new HashMap<String, String>();
	static {
		summaryFigureCaptions.put(StatisticsController.INCIDENT_GENERAL_STATS_ALL, "Всего инцидентов");
		summaryFigureCaptions.put(StatisticsController.INCIDENT_GENERAL_STATS_NEW_HIGH_CRITICAL,
				"Ур. влияния высокий, критический, не взятые в работу (за все время)");
	}

	/**
	 * Used only to get the road node totals for the node-percentage figure.
	 */
	private StatisticsController statisticsController;

	public StatisticsControllerIBStateHelper(StatisticsController statisticsController) {
		this.statisticsController = statisticsController;
	}

	/* ---------------------------------------------------------------- charts */

	public Object[] prepareIncidentByOrgunitData(UibIncident criteria) throws SOZException {
		// The orgunit criteria filter is skipped, so each orgunit that has incidents gets a
		// column. Inside each column the bars are stacked by influence level.
		List<Object> parameters = new ArrayList<Object>();
		String query = "select inc.ORGUNIT, inc.INFLUENCE, count(*) from " + getSource() + " inc where " +
				getWhereBlock(criteria, parameters, skip(SKIP_ORGUNIT), KIND_REGULAR) +
				"group by inc.ORGUNIT, inc.INFLUENCE order by inc.ORGUNIT, inc.INFLUENCE";
		List<StatisticsChartItem> items = new ArrayList<StatisticsChartItem>();
		Map<String, String> filters = new HashMap<String, String>();
		for (Object[] row : executeQuery(query, parameters)) {
			int orgunit = toInt(row[0]);
			String orgunitName = getListItemName(criteria.getOrgunit(), orgunit);
			// orgunit items are named "<code>-<name>"; the chart shows the name
			String designation = orgunitName.substring(orgunitName.indexOf('-') + 1);
			String series = getListItemName(criteria.getInfluence(), toInt(row[1]));
			items.add(new StatisticsChartItem(toInt(row[2]), series, designation));
			// The key must be built as series + ";;;" + designation, exactly as the chart's URL
			// generator builds it, or the bar gets no filter link.
			filters.put(series + ";;;" + designation, getFilterParams(criteria.getOrgunit(), orgunit));
		}
		return new Object[] {items, filters};
	}

	/**
	 * The chart is stacked and has a legend because the orgunit data has one series per influence
	 * level. The criteria argument is not read.
	 */
	public JFreeChart buildChartIncidentByOrgunit(UibIncident criteria, Object[] data) throws SOZException {
		return buildBarChart(data, "Зоны ответственности", true, true);
	}

	public Object[] prepareIncidentByPeriodData(UibIncident criteria) throws SOZException {
		return prepareTimeData(criteria, "inc.EVENTTIME", criteria.getEventtimeFrom().getValue(), criteria.getEventtimeTo().getValue(), "");
	}

	public JFreeChart buildChartIncidentByPeriod(UibIncident criteria, Object[] data) throws SOZException {
		return buildBarChart(data, "Время регистрации", false, false);
	}

	public Object[] prepareIncidentByClosureTimeData(UibIncident criteria) throws SOZException {
		// Only rows with STATE 7 and a non-null closure time are counted. The condition text
		// starts with " and", because the where block ends in a newline.
		return prepareTimeData(criteria, "inc.CLOSURETIME", criteria.getClosuretimeFrom().getValue(), criteria.getClosuretimeTo().getValue(),
				" and inc.STATE = 7 and inc.CLOSURETIME is not null\n");
	}

	public JFreeChart buildChartIncidentByClosureTime(UibIncident criteria, Object[] data) throws SOZException {
		return buildBarChart(data, "Время закрытия", false, false);
	}

	public Object[] prepareIncidentByCategoryData(UibIncident criteria) throws SOZException {
		return prepareListData(criteria, "inc.CATEGORY", criteria.getCategory(), SKIP_CATEGORY);
	}

	public JFreeChart buildChartIncidentByCategoryBar(UibIncident criteria, Object[] data) throws SOZException {
		return buildBarChart(data, "Категории", false, false);
	}

	public Object[] prepareIncidentByInfluenceData(UibIncident criteria) throws SOZException {
		return prepareListData(criteria, "inc.INFLUENCE", criteria.getInfluence(), SKIP_INFLUENCE);
	}

	public JFreeChart buildChartIncidentByInfluenceBar(UibIncident criteria, Object[] data) throws SOZException {
		return buildBarChart(data, "Уровни влияния", false, false);
	}

	public Object[] prepareIncidentByStateData(UibIncident criteria) throws SOZException {
		return prepareListData(criteria, "inc.STATE", criteria.getState(), SKIP_STATE);
	}

	public JFreeChart buildChartIncidentByStateBar(UibIncident criteria, Object[] data) throws SOZException {
		return buildBarChart(data, "Состояния", false, false);
	}

	/**
	 * Counts per list item of one incident column. The column's own criteria filter is left out,
	 * so every item is shown and the selected ones are marked in their filter parameters.
	 */
	private Object[] prepareListData(UibIncident criteria, String column, UcValueList criteriaList, String skipPart) throws SOZException {
		List<Object> parameters = new ArrayList<Object>();
		String query = "select " + column + ", count(*) from " + getSource() + " inc where " +
				getWhereBlock(criteria, parameters, skip(skipPart), KIND_REGULAR) +
				"group by " + column + " order by " + column;
		List<StatisticsChartItem> items = new ArrayList<StatisticsChartItem>();
		Map<String, String> filters = new HashMap<String, String>();
		for (Object[] row : executeQuery(query, parameters)) {
			int index = toInt(row[0]);
			// For the category chart a non-empty short designation replaces the list item name.
			// Every other column always uses the list item name, or the bare index when no item
			// matches.
			String designation = SKIP_CATEGORY.equals(skipPart) && !"".equals(UibIncident.getCategoryShortDesignation(index)) ?
					UibIncident.getCategoryShortDesignation(index) : getListItemName(criteriaList, index);
			items.add(new StatisticsChartItem(toInt(row[1]), SERIES_INCIDENTS, designation));
			filters.put(SERIES_INCIDENTS + ";;;" + designation, getFilterParams(criteriaList, index));
		}
		return new Object[] {items, filters};
	}

	/**
	 * Counts per hour (a period of one day at most), per day (up to 62 days) or per month.
	 */
	private Object[] prepareTimeData(UibIncident criteria, String column, Date from, Date to, String condition) throws SOZException {
		// When there is no start, the span is Long.MAX_VALUE and the grouping is monthly. When
		// there is no end, the span runs to now. A span of exactly one day, plus up to one extra
		// second, is still grouped by hour. 30 days gives "DD.MM" and 90 days gives "MM.YYYY".
		long span = from == null ? Long.MAX_VALUE : (to != null ? to.getTime() : System.currentTimeMillis()) - from.getTime();
		String pattern = span <= 86400000L + 1000 ? "HH24:00" : (span <= 62L * 86400000L ? "DD.MM" : "MM.YYYY");
		List<Object> parameters = new ArrayList<Object>();
		// The groups are ordered by column 3, the earliest time in each group, so the labels
		// follow time and not text order. Text order would put "01.02" before "31.01". The period
		// filter stays on, and the extra condition goes between the where block and "group by".
		String query = "select to_char(" + column + ", '" + pattern + "'), count(*), min(" + column + ") from " + getSource() + " inc where " +
				getWhereBlock(criteria, parameters, skip(), KIND_REGULAR) + condition +
				"group by to_char(" + column + ", '" + pattern + "') order by 3";
		List<StatisticsChartItem> items = new ArrayList<StatisticsChartItem>();
		for (Object[] row : executeQuery(query, parameters)) {
			items.add(new StatisticsChartItem(toInt(row[1]), SERIES_INCIDENTS, String.valueOf(row[0])));
		}
		// The filter map is empty, so the URL generator finds no entry and time bars get no filter
		// link.
		return new Object[] {items, Collections.<String, String>emptyMap()};
	}

	@SuppressWarnings("unchecked")
	private JFreeChart buildBarChart(Object[] data, String categoryAxisTitle, boolean stacked, boolean legend) {
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		for (StatisticsChartItem item : (List<StatisticsChartItem>) data[0]) {
			dataset.addValue(item.getValue(), item.getSeries(), item.getDesignation());
		}
		final Map<String, String> filters = (Map<String, String>) data[1];
		JFreeChart chart = stacked ?
				ChartFactory.createStackedBarChart(null, categoryAxisTitle, "Количество", dataset, PlotOrientation.VERTICAL, legend, true, true) :
				ChartFactory.createBarChart(null, categoryAxisTitle, "Количество", dataset, PlotOrientation.VERTICAL, legend, true, true);
		CategoryPlot plot = (CategoryPlot) chart.getPlot();
		plot.getRangeAxis().setStandardTickUnits(NumberAxis.createIntegerTickUnits());
		// With more than 12 columns the category labels are turned vertical so they do not
		// overlap.
		if (dataset.getColumnCount() > 12) {
			plot.getDomainAxis().setCategoryLabelPositions(CategoryLabelPositions.UP_90);
		}
		CategoryItemRenderer renderer = plot.getRenderer();
		renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator());
		renderer.setBaseItemLabelsVisible(true);
		renderer.setBaseToolTipGenerator(new StandardCategoryToolTipGenerator());
		// the image map link carries the criteria filter of the bar (see the report form's image map)
		renderer.setBaseItemURLGenerator((chartDataset, series, category) ->
				filters.get(chartDataset.getRowKey(series) + ";;;" + chartDataset.getColumnKey(category)));
		return chart;
	}

	/**
	 * "'<criteria field>','<item index>'", followed by ",'selected'" when the criteria already
	 * hold that item.
	 */
	private String getFilterParams(UcValueList criteriaList, int index) {
		// For a list whose value type is named X, index 3 that is already selected gives
		// "'X','3','selected'". An unselected index gives "'X','3'".
		return "'" + criteriaList.getValueType().getName() + "','" + index + "'" + (criteriaList.contains(index) ? ",'selected'" : "");
	}

	/* ---------------------------------------------------------------- figures */

	/**
	 * Fills Type_Incident_StatsValue of each row that names a statistic in Type_Incident_StatsType
	 * and returns the visible rows.
	 */
	public List<UcValueContainer> getIncidentGeneralStatistics(UibIncident criteria, List<UcValueContainer> reportFigureStatsObjects) throws SOZException {
		// Writes each computed figure into the given containers in place. Rows are returned in
		// input order. A row with no visibility value counts as visible, and a hidden row still
		// has its figure computed.
		List<UcValueContainer> result = new ArrayList<UcValueContainer>();
		for (UcValueContainer statsObject : reportFigureStatsObjects) {
			UcValueText statsType = statsObject.getValue("Type_Incident_StatsType", UcValueText.class);
			if (statsType != null && !statsType.isEmpty()) {
				statsObject.getValue("Type_Incident_StatsValue", UcValueText.class).setText(getFigure(criteria, statsType.getText()));
			}
			UcValueBoolean visible = statsObject.getValue("Type_Incident_StatsVisible", UcValueBoolean.class);
			if (visible == null || visible.getValue()) {
				result.add(statsObject);
			}
		}
		return result;
	}

	/**
	 * The figures of the given statistics, keyed and ordered as asked.
	 */
	public Map<String, Object> getIncidentGeneralStatistics(UibIncident criteria, Collection<String> generalIncidentStatsTypes) throws SOZException {
		// The LinkedHashMap returns the figures in the order the types were asked for. A repeated
		// type keeps its first position.
		Map<String, Object> result = new LinkedHashMap<String, Object>();
		for (String statsType : generalIncidentStatsTypes) {
			result.put(statsType, getFigure(criteria, statsType));
		}
		return result;
	}

	private String getFigure(UibIncident criteria, String statsType) throws SOZException {
		String source = getSource();
		List<Object> parameters = new ArrayList<Object>();
		// Splits a trailing numeric suffix off as a category. "categoryRate_3" gives category 3
		// and key "categoryRate". A suffix that is not all digits leaves the whole string as the
		// key and the category null.
		int underscore = statsType.lastIndexOf('_');
		// per-category statistics end with "_<category>"
		Integer category = underscore != -1 && statsType.substring(underscore + 1).matches("\\d+") ? Integer.valueOf(statsType.substring(underscore + 1)) : null;
		String statsKey = category != null ? statsType.substring(0, underscore) : statsType;
		String countFrom = "select count(*) from " + source + " inc where ";
		// Counts distinct IP addresses of the incidents' nodes. Rows with a null address are
		// excluded, and the where block is appended right after the trailing "and ".
		String nodesFrom = "select count(distinct incnod.IPADDRESS) from " + source + " inc, UIB_INCIDENTNODE incnod where " +
				"incnod.INCIDENTID = inc.OBJECTID and incnod.IPADDRESS is not null and ";
		// The source name was upper-cased by getSource. When it is UIB_INCIDENT, returned-to-work
		// incidents are found by a text in the log column, and any other source uses the
		// WORKRESUMED column.
		boolean fromLogText = "UIB_INCIDENT".equals(source);

		if (StatisticsController.INCIDENT_GENERAL_STATS_ALL.equals(statsKey)) {
			return count(countFrom + getWhereBlock(criteria, parameters, skip(), KIND_REGULAR), parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_NEW_HIGH_CRITICAL.equals(statsKey)) {
			// over all time: only the category and orgunit filters apply, as in the list it opens
			return count(countFrom + getWhereBlock(criteria, parameters, skip(SKIP_PERIOD, SKIP_STATE, SKIP_INFLUENCE, SKIP_VIRUSRULE), KIND_REGULAR) +
					" and inc.STATE = 0 and inc.INFLUENCE in (2, 3)\n", parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_TRAINING.equals(statsKey)) {
			return count(countFrom + getWhereBlock(criteria, parameters, skip(), KIND_TRAINING), parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_FAKEINCIDENT.equals(statsKey)) {
			return count(countFrom + getWhereBlock(criteria, parameters, skip(), KIND_FAKE), parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_AUTOCREATED.equals(statsKey)) {
			// The where block must be built before the initiator marks, because its "?" marks come
			// first in the query text. Calling addParameters first would bind the initiator values
			// to the where-block marks.
			String where = getWhereBlock(criteria, parameters, skip(), KIND_REGULAR);
			return count(countFrom + where + " and inc.INITIATOR in (" + addParameters(parameters, getAutoCreateInitiators()) + ")\n", parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_MANUALCREATED.equals(statsKey)) {
			String where = getWhereBlock(criteria, parameters, skip(), KIND_REGULAR);
			// "not in" is never true for a null initiator in SQL, so null initiators need their
			// own "or" branch to count as manual.
			return count(countFrom + where + " and (inc.INITIATOR not in (" + addParameters(parameters, getAutoCreateInitiators()) +
					") or inc.INITIATOR is null)\n", parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_INFLUENCECHANGED.equals(statsKey)) {
			// Maps the original influence text to 0..3 and compares it with the current level. Any
			// other text, and a null, maps to 3.
			return count(countFrom + getWhereBlock(criteria, parameters, skip(), KIND_REGULAR) +
					" and inc.INFLUENCE <> (case when inc.ORIGINALINFLUENCE = 'низкий' then 0 when inc.ORIGINALINFLUENCE = 'средний' then 1" +
					" when inc.ORIGINALINFLUENCE = 'высокий' then 2 else 3 end)\n", parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_REPEATED.equals(statsKey)) {
			return count(countFrom + getWhereBlock(criteria, parameters, skip(), KIND_REGULAR) + " and inc.REPEATED = true\n", parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_DUPLICATED.equals(statsKey)) {
			String where = getWhereBlock(criteria, parameters, skip(), KIND_REGULAR);
			return count(countFrom + where + " and inc.CLOSURECODE = " + addParameter(parameters, "дублирование") + "\n", parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_REJECTEDINCIDENTS.equals(statsKey)) {
			String where = getWhereBlock(criteria, parameters, skip(), KIND_REGULAR);
			return count(countFrom + where + (fromLogText ? " and inc.UIBLOG like " + addParameter(parameters, "%Инцидент ИБ возвращен в работу%") :
					" and inc.WORKRESUMED = 1") + "\n", parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_PROCESSINGTIMEVIOLATION.equals(statsKey)) {
			// A violation is a closure after the deadline, or an open incident whose deadline is
			// already earlier than the database's current date shifted for its orgunit. Rows
			// without a deadline never count.
			return count(countFrom + getWhereBlock(criteria, parameters, skip(), KIND_REGULAR) +
					" and inc.DEADLINETIME is not null and (inc.CLOSURETIME is not null and inc.DEADLINETIME < inc.CLOSURETIME or" +
					" inc.CLOSURETIME is null and inc.DEADLINETIME < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + ")\n", parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_AVERAGEPROCESSINGTIME.equals(statsKey)) {
			// The where block comes last here, after "and ", and it is the only source of
			// parameters, so the marks and values stay in step. avg returns a null row when
			// nothing matches, and that is shown as 0.
			List<Object[]> rows = executeQuery("select avg(acpl.HOURSAMOUNT) from " + source + " inc, uib_actionplanner acpl where " +
					"acpl.OBJECTID = inc.OBJECTID and acpl.ACTIONTYPE = 'processing' and acpl.STARTDATE is not null and acpl.ENDDATE is not null and " +
					getWhereBlock(criteria, parameters, skip(), KIND_REGULAR), parameters);
			Object average = rows.isEmpty() ? null : rows.get(0)[0];
			// "0.#" keeps one decimal. An average of 12.34 hours is shown as "12.3".
			return new DecimalFormat("0.#").format(average != null ? ((Number) average).doubleValue() : 0.);
		} else if (StatisticsController.INCIDENT_STATS_INCIDENTRATE.equals(statsKey) || StatisticsController.INCIDENT_GENERAL_STATS_CATEGORYRATE.equals(statsKey)) {
			// The incident rate and the per-category rate share one count. For a per-category key,
			// the category condition is added after the where block.
			String amount = count(countFrom + getWhereBlock(criteria, parameters, skip(), KIND_REGULAR) + getCategoryBlock(category, parameters), parameters);
			return getRate(Integer.parseInt(amount), criteria);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_INCIDENTNODES.equals(statsKey) ||
				StatisticsController.INCIDENT_GENERAL_STATS_CATEGORYNODESTOTAL.equals(statsKey)) {
			return count(nodesFrom + getWhereBlock(criteria, parameters, skip(), KIND_REGULAR) + getCategoryBlock(category, parameters), parameters);
		} else if (StatisticsController.INCIDENT_GENERAL_STATS_CATEGORYNODESPERCENTAGE.equals(statsKey)) {
			// 15 distinct nodes against 600 road nodes gives "2.5%". A missing or zero total gives
			// "0%" instead of dividing by zero.
			int nodes = Integer.parseInt(count(nodesFrom + getWhereBlock(criteria, parameters, skip(), KIND_REGULAR) + getCategoryBlock(category, parameters), parameters));
			// against the road nodes of the single selected orgunit, otherwise of all roads
			Map<String, Integer> roadNodesAmount = statisticsController.getRoadNodesAmount(
					criteria.getEventtimeTo().getValue() != null ? criteria.getEventtimeTo().getValue() : new Date());
			// Uses the single selected orgunit's index as the key. No selection, or more than one,
			// uses "all".
			Integer allNodes = roadNodesAmount.get(criteria.getOrgunit().getListItems() != null && criteria.getOrgunit().getListItems().size() == 1 ?
					String.valueOf(criteria.getOrgunit().getSingleListItem().getIndex()) : "all");
			return new DecimalFormat("0.##").format(allNodes != null && allNodes > 0 ? 100. * nodes / allNodes : 0.) + "%";
		}
		// An unknown key is logged and yields an empty figure instead of an error.
		logger.info("getFigure --> unknown statistics type: " + statsType);
		return "";
	}

	/**
	 * Incidents per day for periods up to 90 days, per week from 28 days, per month above 90 days;
	 * the period is counted in started days from the criteria start to its end or now.
	 */
	private String getRate(int amount, UibIncident criteria) {
		// Without a start date no rate can be worked out, so the result is empty.
		Date from = criteria.getEventtimeFrom().getValue();
		if (from == null) {
			return "";
		}
		Date to = criteria.getEventtimeTo().getValue();
		// An end date in the future, or no end date, is replaced by now.
		long end = to != null && to.before(new Date()) ? to.getTime() : System.currentTimeMillis();
		// Partial days round up and the minimum is 1 day, so a start in the future cannot divide
		// by zero or a negative number. 10 days and 3 hours counts as 11 days.
		double days = Math.max(1., Math.ceil((end - from.getTime()) / 86400000.));
		DecimalFormat decimalFormat = new DecimalFormat("0.##");
		StringBuilder rate = new StringBuilder();
		// 80 incidents over 40 days gives "2/день; 14/нед.". 240 incidents over 120 days gives
		// "14/нед.; 60/мес.", with no daily part.
		if (days <= 90) {
			rate.append(decimalFormat.format(amount / days)).append("/день");
		}
		if (days >= 28) {
			rate.append(rate.length() > 0 ? "; " : "").append(decimalFormat.format(amount / days * 7)).append("/нед.");
		}
		if (days > 90) {
			rate.append("; ").append(decimalFormat.format(amount / days * 30)).append("/мес.");
		}
		return rate.toString();
	}

	// the category of a per-category statistic ("categoryRate_3"), placed after the criteria block
	private static String getCategoryBlock(Integer category, List<Object> parameters) {
		// Adds its own parameter, so it must be appended to the query after the where block whose
		// marks it follows.
		return category != null ? " and inc.CATEGORY = " + addParameter(parameters, category) + "\n" : "";
	}

	private List<String> getAutoCreateInitiators() {
		// Values are separated by commas and not trimmed. An empty property gives a one-element
		// list holding "", so the "in" list is never empty.
		return Arrays.asList(ApplicationProperties.getSystemProperty("soz_settings.incident_autocreate_initiator", "").split(","));
	}

	/* ---------------------------------------------------------------- lists */

	/**
	 * Viruses found on the incidents' nodes: incidents / nodes per virus, most frequent first.
	 */
	public List<UcValueContainer> getIncidentViruses(UibIncident criteria, UcValueTypeContainer valueTypeContainer) throws SOZException {
		// The virus and rule filter is skipped so that every virus is listed. StatsValue reads
		// "distinct incidents / distinct node addresses", and ties are ordered by node count and
		// then by name.
		List<Object> parameters = new ArrayList<Object>();
		String query = "select vir.VIRUSNAME, count(distinct inc.OBJECTID), count(distinct vir.IPADDRESS) from " + getSource() +
				" inc, UIB_INCIDENTNODEVIRUS vir where vir.INCIDENTID = inc.OBJECTID and vir.VIRUSNAME is not null and " +
				getWhereBlock(criteria, parameters, skip(SKIP_VIRUSRULE), KIND_REGULAR) +
				"group by vir.VIRUSNAME order by 2 desc, 3 desc, 1";
		List<UcValueContainer> result = new ArrayList<UcValueContainer>();
		for (Object[] row : executeQuery(query, parameters)) {
			String virusName = String.valueOf(row[0]);
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("VirusName", virusName);
			values.put("StatsValue", toInt(row[1]) + " / " + toInt(row[2]));
			values.put("StatsCriteria", "Type_Incident_Category=0&Type_Incident_VirusName=" + virusName);
			result.add(newContainer(virusName, valueTypeContainer, values));
		}
		return result;
	}

	/**
	 * Incident creation rules with their incident amounts, most frequent first.
	 */
	public List<UcValueContainer> getIncidentRules(UibIncident criteria, UcValueTypeContainer valueTypeContainer) throws SOZException {
		List<Object> parameters = new ArrayList<Object>();
		// max() picks one name and description per rule number. A rule without a name is shown
		// under its number.
		String query = "select inc.RULENUMBER, max(inc.RULENAME), max(inc.RULEDESCRIPTION), count(*) from " + getSource() +
				" inc where inc.RULENUMBER is not null and " + getWhereBlock(criteria, parameters, skip(SKIP_VIRUSRULE), KIND_REGULAR) +
				"group by inc.RULENUMBER order by 4 desc, 1";
		List<UcValueContainer> result = new ArrayList<UcValueContainer>();
		for (Object[] row : executeQuery(query, parameters)) {
			String ruleNumber = String.valueOf(row[0]);
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("RuleNumber", ruleNumber);
			values.put("RuleName", row[1] != null ? row[1].toString() : ruleNumber);
			values.put("RuleDescription", row[2] != null ? row[2].toString() : null);
			values.put("StatsValue", String.valueOf(toInt(row[3])));
			values.put("StatsCriteria", "Type_Incident_RuleNumber=" + ruleNumber);
			result.add(newContainer(ruleNumber, valueTypeContainer, values));
		}
		return result;
	}

	/**
	 * The ten nodes (IP addresses) with the most incidents.
	 */
	public List<UcValueContainer> getTopNodes(UibIncident criteria, UcValueTypeContainer valueTypeContainer) throws SOZException {
		List<Object> parameters = new ArrayList<Object>();
		// Nodes are ranked by distinct incidents, and ties are ordered by address. The "limit 10"
		// caps the list at ten rows.
		String query = "select incnod.IPADDRESS, max(incnod.PCNAME), count(distinct inc.OBJECTID) from " + getSource() +
				" inc, UIB_INCIDENTNODE incnod where incnod.INCIDENTID = inc.OBJECTID and incnod.IPADDRESS is not null and " +
				getWhereBlock(criteria, parameters, skip(), KIND_REGULAR) +
				"group by incnod.IPADDRESS order by 3 desc, 1 limit 10";
		List<UcValueContainer> result = new ArrayList<UcValueContainer>();
		for (Object[] row : executeQuery(query, parameters)) {
			String ipAddress = String.valueOf(row[0]);
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("IpAddress", ipAddress);
			values.put("PcName", row[1] != null ? row[1].toString() : null);
			values.put("StatsValue", String.valueOf(toInt(row[2])));
			values.put("StatsCriteria", "object=node&Type_Incident_IpAddress=" + ipAddress);
			result.add(newContainer(ipAddress, valueTypeContainer, values));
		}
		return result;
	}

	/**
	 * A row of the given value types; each takes the value named by the last part of its type name
	 * (Type_Incident_StatsValue takes "StatsValue").
	 */
	private UcValueContainer newContainer(String id, UcValueTypeContainer valueTypeContainer, Map<String, Object> values) {
		// A value type with no matching key in the map gets null as its default value.
		List<Object> defaultValues = new ArrayList<Object>();
		for (UcValueType valueType : valueTypeContainer.getValueTypes()) {
			defaultValues.add(values.get(valueType.getName().substring(valueType.getName().lastIndexOf('_') + 1)));
		}
		return new UcValueContainer(id, valueTypeContainer, defaultValues.toArray());
	}

	/* ---------------------------------------------------------------- HTML report */

	/**
	 * The report as files: "main.html" and the chart pictures it refers to as src="pictureN.png".
	 * Tables carry border="0" and CSS borders, which the MS Word export swaps.
	 */
	public Map<String, byte[]> buildHtmlReport(UibIncident reportCriteria, List<UcValueContainer> incidentCurrentState,
			List<UcValueContainer> incidentStats, List<UcValueContainer> reportViruses, List<UcValueContainer> reportRules,
			Map<String, Object> summaryFigures, Object[] incidentByOrgunitData, JFreeChart incidentByOrgunitChart,
			JFreeChart incidentByPeriodChart, JFreeChart incidentByClosuretimeChart, Object[] incidentByCategoryData,
			JFreeChart incidentByCategoryChart, Object[] incidentByInfluenceData, JFreeChart incidentByInfluenceChart,
			Object[] incidentByStateData, JFreeChart incidentByStateChart) throws SOZException {
		// Every failure, including chart rendering, is wrapped as a system error.
		try {
			// The LinkedHashMap keeps the pictures in chart order, with main.html added last.
			Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
			SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			Date from = reportCriteria.getEventtimeFrom().getValue();
			Date to = reportCriteria.getEventtimeTo().getValue();
			StringBuilder html = new StringBuilder();
			html.append("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" /><title>Состояние ИБ</title>")
				.append("<style>table { border-collapse: collapse; } td, th { border: 1px solid #808080; padding: 2px 6px; }</style></head><body>\n")
				.append("<h2>Состояние ИБ</h2>\n<p>Период: ").append(from != null ? dateFormat.format(from) : "...").append(" - ")
				.append(to != null ? dateFormat.format(to) : "...").append("</p>\n");

			// The summary figures are optional. The other four tables are always attempted, but
			// appendTable drops any that has no rows.
			if (summaryFigures != null && !summaryFigures.isEmpty()) {
				List<String[]> rows = new ArrayList<String[]>();
				for (Map.Entry<String, Object> figure : summaryFigures.entrySet()) {
					String caption = summaryFigureCaptions.get(figure.getKey());
					rows.add(new String[] {caption != null ? caption : figure.getKey(), String.valueOf(figure.getValue())});
				}
				appendTable(html, "Сводные показатели", null, rows);
			}
			appendTable(html, "Текущее состояние", null, getRows(incidentCurrentState, "Type_Incident_StatsParameter", "Type_Incident_StatsValue"));
			appendTable(html, "Сводная статистика", null, getRows(incidentStats, "Type_Incident_StatsParameter", "Type_Incident_StatsValue"));
			appendTable(html, "Вирусы (кол-во инцидентов / кол-во узлов)", null, getRows(reportViruses, "Type_Incident_VirusName", "Type_Incident_StatsValue"));
			appendTable(html, "Правила создания инцидентов (кол-во инцидентов)", null, getRows(reportRules, "Type_Incident_RuleName", "Type_Incident_StatsValue"));

			int pictureIndex = 1;
			Object[][] charts = {
					{"Распределение по зонам ответственности", incidentByOrgunitChart, incidentByOrgunitData},
					{"Распределение по времени регистрации", incidentByPeriodChart, null},
					{"Распределение по времени закрытия", incidentByClosuretimeChart, null},
					{"Распределение по категориям", incidentByCategoryChart, incidentByCategoryData},
					{"Распределение по уровням влияния", incidentByInfluenceChart, incidentByInfluenceData},
					{"Состояние отработки", incidentByStateChart, incidentByStateData}};
			for (Object[] chart : charts) {
				// A chart that was not built is skipped without using a picture number, so the
				// file names stay consecutive.
				if (chart[1] == null) {
					continue;
				}
				String fileName = "picture" + (pictureIndex++) + ".png";
				ByteArrayOutputStream picture = new ByteArrayOutputStream();
				ChartUtilities.writeChartAsPNG(picture, (JFreeChart) chart[1], 700, 400);
				files.put(fileName, picture.toByteArray());
				html.append("<h3>").append(escape((String) chart[0])).append("</h3>\n<img src=\"").append(fileName)
					.append("\" width=\"700\" height=\"400\" />\n");
				if (chart[2] != null) {
					List<String[]> rows = new ArrayList<String[]>();
					@SuppressWarnings("unchecked")
					List<StatisticsChartItem> items = (List<StatisticsChartItem>) ((Object[]) chart[2])[0];
					// A third column is added only if some item's series is not the single
					// incidents series. Only the orgunit chart does this, because its series are
					// influence levels.
					boolean withSeries = false;
					for (StatisticsChartItem item : items) {
						withSeries |= !SERIES_INCIDENTS.equals(item.getSeries());
					}
					for (StatisticsChartItem item : items) {
						rows.add(withSeries ? new String[] {item.getDesignation(), item.getSeries(), String.valueOf((int) item.getValue())} :
							new String[] {item.getDesignation(), String.valueOf((int) item.getValue())});
					}
					appendTable(html, null, null, rows);
				}
			}
			html.append("</body></html>\n");
			// The HTML is encoded as UTF-8 to match the charset declared in its head.
			files.put("main.html", html.toString().getBytes(StandardCharsets.UTF_8));
			return files;
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_SYSTEM, exc);
		}
	}

	/**
	 * A null list gives no rows. A missing caption or value becomes an empty cell.
	 */
	private List<String[]> getRows(List<UcValueContainer> objects, String captionValueTypeName, String valueValueTypeName) {
		List<String[]> rows = new ArrayList<String[]>();
		if (objects != null) {
			for (UcValueContainer object : objects) {
				UcValueText caption = object.getValue(captionValueTypeName, UcValueText.class);
				UcValueText value = object.getValue(valueValueTypeName, UcValueText.class);
				rows.add(new String[] {caption != null ? caption.getText() : "", value != null ? value.getText() : ""});
			}
		}
		return rows;
	}

	private void appendTable(StringBuilder html, String title, String[] header, List<String[]> rows) {
		// An empty table writes nothing, not even its title.
		if (rows.isEmpty()) {
			return;
		}
		if (title != null) {
			html.append("<h3>").append(escape(title)).append("</h3>\n");
		}
		html.append("<table border=\"0\">\n");
		for (String[] row : rows) {
			html.append("<tr>");
			for (int index = 0; index < row.length; index++) {
				// The first column is left-aligned and the others are centered. Every cell is
				// HTML-escaped.
				html.append(index == 0 ? "<td>" : "<td align=\"center\">").append(escape(row[index])).append("</td>");
			}
			html.append("</tr>\n");
		}
		html.append("</table>\n");
	}

	private static String escape(String text) {
		return text != null ? StringEscapeUtils.escapeHtml(text) : "";
	}

	/* ---------------------------------------------------------------- SQL */

	private static String getSource() {
		// The name is upper-cased so that the "UIB_INCIDENT" comparison in getFigure does not
		// depend on how the property is written.
		return ApplicationProperties.getSystemProperty("soz_settings.incident_statistics_source", "uib_incident").toUpperCase();
	}

	private static Set<String> skip(String... parts) {
		return new HashSet<String>(Arrays.asList(parts));
	}

	/**
	 * The criteria filter on alias "inc", starting with the orgunit condition, each further
	 * condition on its own line starting with "and". Values go to parameters in ? order.
	 */
	private String getWhereBlock(UibIncident criteria, List<Object> parameters, Set<String> skip, int kind) {
		// The block starts without "and", so callers place it straight after "where" or "and ".
		// Each condition ends in a newline, so text appended afterwards such as "group by" stays
		// separate.
		StringBuilder where = new StringBuilder("inc.ORGUNIT <> -1 and inc.ORGUNIT is not null\n");
		// Training rows are TYPE 2. With no type selected they are excluded, and otherwise the
		// selected type's index is matched.
		if (kind == KIND_TRAINING) {
			where.append(" and inc.TYPE = 2\n");
		} else if (criteria.getType().isEmpty()) {
			where.append(" and inc.TYPE <> 2\n");
		} else {
			where.append(" and inc.TYPE = ").append(addParameter(parameters, criteria.getType().getSingleListItem().getIndex())).append("\n");
		}
		// "<>" alone would drop rows whose closure code is null, so the "or is null" branch keeps
		// them among the regular incidents.
		if (kind == KIND_FAKE) {
			where.append(" and inc.CLOSURECODE = ").append(addParameter(parameters, FAKE_CLOSURE_CODE)).append("\n");
		} else {
			where.append(" and (inc.CLOSURECODE <> ").append(addParameter(parameters, FAKE_CLOSURE_CODE)).append(" or inc.CLOSURECODE is null)\n");
		}
		if (!skip.contains(SKIP_ORGUNIT)) {
			appendInBlock(where, "inc.ORGUNIT", criteria.getOrgunit(), parameters);
		}
		if (!skip.contains(SKIP_CATEGORY)) {
			appendInBlock(where, "inc.CATEGORY", criteria.getCategory(), parameters);
		}
		if (!skip.contains(SKIP_INFLUENCE)) {
			appendInBlock(where, "inc.INFLUENCE", criteria.getInfluence(), parameters);
		}
		if (!skip.contains(SKIP_STATE)) {
			appendInBlock(where, "inc.STATE", criteria.getState(), parameters);
		}
		if (!skip.contains(SKIP_PERIOD)) {
			// a date-only search covers whole days
			boolean timeBased = criteria.getIsTimeBasedSearch().getValue();
			appendTimeBlock(where, "inc.EVENTTIME", criteria.getEventtimeFrom().getValue(), criteria.getEventtimeTo().getValue(), timeBased, parameters);
			appendTimeBlock(where, "inc.CLOSURETIME", criteria.getClosuretimeFrom().getValue(), criteria.getClosuretimeTo().getValue(), timeBased, parameters);
		}
		if (!skip.contains(SKIP_VIRUSRULE)) {
			if (!criteria.getVirusName().isEmpty()) {
				where.append(" and exists (select 1 from UIB_INCIDENTNODEVIRUS incnodvir where incnodvir.INCIDENTID = inc.OBJECTID and incnodvir.VIRUSNAME = ")
					.append(addParameter(parameters, criteria.getVirusName().getText())).append(")\n");
			}
			if (!criteria.getRuleNumber().isEmpty()) {
				where.append(" and inc.RULENUMBER = ").append(addParameter(parameters, criteria.getRuleNumber().getText())).append("\n");
			}
		}
		return where.toString();
	}

	private static void appendInBlock(StringBuilder where, String column, UcValueList criteriaList, List<Object> parameters) {
		// An empty selection adds no condition, so every value of the column passes. Three
		// selected items give "inc.ORGUNIT in (?, ?, ?)".
		if (criteriaList.isEmpty() || criteriaList.getListItems() == null || criteriaList.getListItems().isEmpty()) {
			return;
		}
		List<Object> indexes = new ArrayList<Object>();
		for (UcListItem listItem : criteriaList.getListItems()) {
			indexes.add(listItem.getIndex());
		}
		where.append(" and ").append(column).append(" in (").append(addParameters(parameters, indexes)).append(")\n");
	}

	/**
	 * Both bounds are inclusive, and each is added only when present, so an open side is left
	 * unbounded.
	 */
	private static void appendTimeBlock(StringBuilder where, String column, Date from, Date to, boolean timeBased, List<Object> parameters) {
		if (from != null) {
			where.append(" and ").append(column).append(" >= ")
				.append(addParameter(parameters, new Timestamp((timeBased ? from : DateTimeUtils.floorHourMinSec(from)).getTime()))).append("\n");
		}
		if (to != null) {
			where.append(" and ").append(column).append(" <= ")
				.append(addParameter(parameters, new Timestamp((timeBased ? to : DateTimeUtils.ceilHourMinSec(to)).getTime()))).append("\n");
		}
	}

	/**
	 * Records the value and returns its mark, so a caller can put the mark in the text at the same
	 * moment the value's position is fixed.
	 */
	private static String addParameter(List<Object> parameters, Object value) {
		parameters.add(value);
		return "?";
	}

	private static String addParameters(List<Object> parameters, Collection<?> values) {
		StringBuilder marks = new StringBuilder();
		for (Object value : values) {
			marks.append(marks.length() > 0 ? ", " : "").append(addParameter(parameters, value));
		}
		return marks.toString();
	}

	/**
	 * No row gives "0". Figures are returned as text because they are shown as text values.
	 */
	private static String count(String query, List<Object> parameters) throws SOZException {
		List<Object[]> rows = executeQuery(query, parameters);
		return String.valueOf(rows.isEmpty() ? 0 : toInt(rows.get(0)[0]));
	}

	private static int toInt(Object value) {
		// A null, such as an aggregate over no rows, reads as 0.
		return value != null ? ((Number) value).intValue() : 0;
	}

	private static String getListItemName(UcValueList list, int index) {
		// Falls back to the bare index when the list has no item type or no item with that index.
		UcListItem listItem = list.getValueTypeList() != null ? list.getValueTypeList().getListItemByIndex(index) : null;
		return listItem != null ? listItem.getName() : String.valueOf(index);
	}

	/**
	 * Looks up the data source and opens a new connection on each call. It reads every row into
	 * memory before the finally block closes the result set, statement and connection.
	 */
	private static List<Object[]> executeQuery(String query, List<Object> parameters) throws SOZException {
		Connection connection = null;
		ResultSet resultSet = null;
		PreparedStatement statement = null;
		try {
			DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			connection = dataSource.getConnection();
			// The parameter values are bound by position, starting at 1, in the order the builders
			// added them.
			statement = connection.prepareStatement(SQLBuilder.prepareQuery(query));
			for (int index = 0; index < parameters.size(); index++) {
				statement.setObject(index + 1, parameters.get(index));
			}
			resultSet = statement.executeQuery();
			int columnCount = resultSet.getMetaData().getColumnCount();
			List<Object[]> rows = new ArrayList<Object[]>();
			while (resultSet.next()) {
				Object[] row = new Object[columnCount];
				for (int column = 0; column < columnCount; column++) {
					row[column] = resultSet.getObject(column + 1);
				}
				rows.add(row);
			}
			return rows;
		} catch (Exception exc) {
			// Any failure, from the lookup to reading rows, is reported as a database access
			// error.
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// Each close is guarded on its own and its failure is ignored, so one failed close
			// does not skip the rest or replace the result or the first exception.
			try {
				if (resultSet != null) resultSet.close();
			} catch (Exception exc) {}
			try {
				if (statement != null) statement.close();
			} catch (Exception exc) {}
			try {
				if (connection != null) connection.close();
			} catch (Exception exc) {}
		}
	}
}
