/*
 * Serves a statistics report screen: perform dispatches on the request's action (defaulting to
 * "get") to return tree rows as JSON, record folder open/closed state, export Excel, render one
 * row as a PNG bar chart, or re-check the period daily. State is shared between actions through UI
 * object attributes: the top-level "get" computes and caches allStats, and child-node loads, Excel
 * and diagram exports reuse that cache rather than querying again. obtainStartEndDate converts a
 * period choice into the event time bounds of the statisticsCriteria that a later refresh queries
 * with.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStatisticsObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.StatisticsController;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.labels.ItemLabelAnchor;
import org.jfree.chart.labels.ItemLabelPosition;
import org.jfree.chart.labels.StandardCategoryItemLabelGenerator;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.BarRenderer;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.ui.TextAnchor;

abstract class AStatisticsReport_EventManager extends AnyWrapperCommonEventManager {
	private static final long serialVersionUID = 1L;

	private static Logger userOperationsLogger = Logger.getLogger("useroperations");
	/**
	 * Transient, so it is not serialized with the manager; the null check in getDataController
	 * fetches it again after deserialization.
	 */
	private transient StatisticsController dataController;
	
	protected StatisticsController getDataController() throws SOZException {
		if (dataController == null) {
			dataController = ControllerFactory.getController("uibStatistics", StatisticsController.class);
		}
		return dataController;
	}
	
	@Override
	public IResponse perform(IRequest request) {
		SOZRequest sozRequest = (SOZRequest)request;
		String action = sozRequest.getAction();
		if (action == null) {
			action = "get";
			sozRequest.put("action", action);
		}
		// Org-unit reports differ in three places: the chart includes column 0, no line overlay is
		// drawn, and no user-operation log line is written on Excel export.
		boolean orgunitStatistics = this instanceof OrgunitStatisticsReport_EventManager;
		UibStatisticsObject statisticsCriteria = getUIObject().getAttribute("statisticsCriteria", UibStatisticsObject.class);
		SOZResponse response = null;
		@SuppressWarnings("unchecked")
		Map<String, Boolean> openClosedNodes;
		List<UcValueContainer> statisticsObjects;
		String openClosedNodesStr;
		if ("get".equals(action)) {
			response = new SOZResponse();
			// The road form only gets its stored value container back; no statistics are loaded.
			if (request.get("form") != null && "roadForm".equals(request.get("form"))) {
				response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(getUIObject().getAttribute("roadFormValueContainer", UcValueContainer.class)));
			} else {
				boolean configureDialog = Boolean.parseBoolean(request.get("configureDialog"));
				// A literal "null" string is treated the same as a missing parentId, so the
				// request loads the top level.
				if (request.get("parentId") != null && !"null".equals(request.get("parentId"))) {
					statisticsObjects = getDataController().getStatisticsReportMetaByParentId(request.get("parentId"));
					if (!configureDialog) {
						// Child rows are always filled from the cached allStats, so a top-level
						// "get" must have run first.
						getDataController().fillStatistics(statisticsObjects, (Map<String, Object>)getUIObject().getAttribute("allStats", Map.class), (List<UcValueType>)getUIObject().getAttribute("columnValueTypes", List.class));
						postProcessStatistics(statisticsObjects, (List<UcValueType>)getUIObject().getAttribute("columnValueTypes", List.class));
					}
				} else {
					// Statistics are queried again only on an explicit refresh or when nothing is
					// cached yet; otherwise the top level is rebuilt from the cache.
					boolean refresh = Boolean.parseBoolean(request.get("refresh")) || getUIObject().getAttribute("allStats") == null;
					statisticsObjects = getDataController().getStatisticsReportMetaByParentId(null);
					// With configureDialog set, only the row metadata is returned, with no values
					// filled and nothing cached.
					if (!configureDialog && refresh) {
						Map<String, Object> allStats = getDataController().getStatisticsReportValues(statisticsCriteria);
						getDataController().fillStatistics(statisticsObjects, allStats, (List<UcValueType>)getUIObject().getAttribute("columnValueTypes", List.class));
						postProcessStatistics(statisticsObjects, (List<UcValueType>)getUIObject().getAttribute("columnValueTypes", List.class));
						getUIObject().setAttribute("allStats", allStats);
					} else if (!configureDialog) {
						getDataController().fillStatistics(statisticsObjects, (Map<String, Object>)getUIObject().getAttribute("allStats", Map.class), (List<UcValueType>)getUIObject().getAttribute("columnValueTypes", List.class));
						postProcessStatistics(statisticsObjects, (List<UcValueType>)getUIObject().getAttribute("columnValueTypes", List.class));
					}
				}
				// Restores folder state saved by openCloseFolder; rows whose id is not in the map
				// keep the isOpen value they came with.
				openClosedNodes = (Map<String, Boolean>)getUIObject().getAttribute("openClosedNodes", Map.class);
				if (openClosedNodes != null && !openClosedNodes.isEmpty()) {
					for (UcValueContainer statisticsObject : statisticsObjects) {
						String id = statisticsObject.getValue("id", UcValueText.class).getText();
						if (openClosedNodes.get(id) != null) {
							UcValueBoolean isOpenValue = statisticsObject.getValue("isOpen", UcValueBoolean.class);
							isOpenValue.setValue(openClosedNodes.get(id));
						}
					}
				}
				response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.objects2JSON(statisticsObjects));
			}
		} else if ("openCloseFolder".equals(action)) {
			openClosedNodesStr = request.get("openClosedNodes");
			// Drops the first and last character, the braces of the JSON object; e.g. {"12":true}
			// becomes "12":true, and then 12:true once the quotes are removed. An empty object
			// leaves nothing, and the stored state is left unchanged.
			openClosedNodesStr = openClosedNodesStr.substring(1, openClosedNodesStr.length()-1).trim();
			if (openClosedNodesStr.length() > 0) {
				openClosedNodesStr = openClosedNodesStr.replaceAll("\"", "");
				openClosedNodes = TextUtils.string2BooleanMap(openClosedNodesStr);
				// The first map is stored as is; later ones are merged with putAll, so the newest
				// state for an id replaces the older one.
				if (getUIObject().getAttribute("openClosedNodes") == null) {
					getUIObject().setAttribute("openClosedNodes", openClosedNodes);
				} else {
					((Map<String, Boolean>)getUIObject().getAttribute("openClosedNodes", Map.class)).putAll(openClosedNodes);
				}
			} 
			response = new SOZResponse();
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		} else if ("downloadExcel".equals(action)) {
			// The export builds the tree from the stored open/closed state, rather than one level
			// at a time as "get" does, and fills it from the cached allStats.
			statisticsObjects = getDataController().getStatisticsReportMeta((Map<String, Boolean>)getUIObject().getAttribute("openClosedNodes", Map.class));
			getDataController().fillStatistics(statisticsObjects, (Map<String, Object>)getUIObject().getAttribute("allStats", Map.class), (List<UcValueType>)getUIObject().getAttribute("columnValueTypes", List.class));
			byte[] excelData = getDataController().exportExcelFile(statisticsObjects, (List<UcValueType>)getUIObject().getAttribute("columnValueTypes", List.class), request.get("diagrams"), orgunitStatistics);
			response = new SOZResponse();
			response.getFileDetails().setFileName(getUIObject().getTitle() + " " + getUIObject().getProperty("periodDesignation") + ".xlsx");
			response.getFileDetails().setFileMimeType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
			response.getFileDetails().setFileExtension("xlsx");
			response.getFileDetails().setFileContent(excelData);
			response.addResult("SIMPLEASYNCHRESULT", "true");
			if (!orgunitStatistics) {
				// The period in the log line comes from the criteria dates, and an empty string
				// stands in for a missing bound.
				userOperationsLogger.info("70;Class_Incident;102;0;" + sozRequest.getUserDesignation() + ";" + sozRequest.getUserOrgunitId() + ";период: " + (statisticsCriteria.getEventTimeFrom() != null ? DateTimeUtils.dateFormat().format(statisticsCriteria.getEventTimeFrom()) : "") + " - " + (statisticsCriteria.getEventTimeTo() != null ? DateTimeUtils.dateFormat().format(statisticsCriteria.getEventTimeTo()) : ""));
			}
		} else if ("checkPeriod".equals(action)) {
			// The period is re-evaluated at most once per distinct currentDay value; lastCheckDate
			// is stored only after the nested call returns, so if it throws, the next check tries
			// again.
			Date currentDay = DateTimeUtils.floorHourMinSec(new Date());
			Date lastCheckDate = getUIObject().getAttribute("lastCheckDate", Date.class);
			if (lastCheckDate == null || lastCheckDate.before(currentDay)) {
				request.put("action", "changePeriod");
				// perform is invoked on this object, so any subclass override of perform receives
				// the "changePeriod" action; the nested result is discarded.
				perform(request);
				
				getUIObject().setAttribute("lastCheckDate", currentDay);
			}

			response = new SOZResponse();
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		} else if ("downloadDiagram".equals(action)) {
			UcValueContainer statisticsObject = getDataController().getStatisticsReportMetaById(sozRequest.get("id"));
			getDataController().fillStatistics(Collections.singletonList(statisticsObject), (Map<String, Object>)getUIObject().getAttribute("allStats", Map.class), (List<UcValueType>)getUIObject().getAttribute("columnValueTypes", List.class));
			byte[] chartData;
			try {
				List<UcValueType> statsValueTypes = (List<UcValueType>)getUIObject().getAttribute("columnValueTypes", List.class);
				int columnAmount = statsValueTypes.size();
				DefaultCategoryDataset dataset = new DefaultCategoryDataset();
				// The last column is always left out, and so is column 0 unless this is an
				// org-unit report; e.g. with five column types a non-org-unit chart gets the three
				// bars for columns 1 to 3.
				for (int columnIndex = orgunitStatistics ? 0 : 1; columnIndex < columnAmount - 1; columnIndex++) {
					UcValueType valueType = statsValueTypes.get(columnIndex);
					double value;
					try {
						// A missing or unparsable cell is drawn as a zero bar instead of failing
						// the chart.
						value = StatisticsController.parseStatsDouble(statisticsObject.getValue(valueType.getName(), UcValueText.class).getText());
					} catch (Exception exc) {
						value = 0;
					}
					// All values go into the single series "0", with the column captions as
					// categories.
					dataset.addValue(value, "0", valueType.getUIExtension().getCaption());
				}
				// No title or axis labels and no legend; tooltips and URLs are switched on.
				JFreeChart chart = ChartFactory.createBarChart(null, null, null, dataset, PlotOrientation.VERTICAL, false, true, true);
				CategoryPlot plot = (CategoryPlot)chart.getPlot();
				BarRenderer renderer = (BarRenderer)plot.getRenderer();
				CategoryAxis axis = plot.getDomainAxis();
				// Long column captions may wrap onto any number of lines instead of being cut off.
				axis.setMaximumCategoryLabelLines(Integer.MAX_VALUE);
				axis.setLowerMargin(0.01d);
				axis.setUpperMargin(0.01d);
				axis.setCategoryMargin(0.10d);
				renderer.setBaseItemLabelsVisible(true);
				renderer.setBaseItemLabelPaint(new Color(0, 0, 0));
				renderer.setBaseItemLabelFont(renderer.getBaseItemLabelFont().deriveFont(12f));
				renderer.setBaseItemLabelGenerator(new StandardCategoryItemLabelGenerator("{2}", NumberFormat.getInstance()));
				// Each value label is centred inside its bar; the fallback below applies when the
				// label does not fit inside the bar.
				ItemLabelPosition p = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.CENTER, TextAnchor.CENTER, 0.0);
				renderer.setBasePositiveItemLabelPosition(p);
				ItemLabelPosition p2 = new ItemLabelPosition(ItemLabelAnchor.CENTER, TextAnchor.BOTTOM_CENTER, TextAnchor.CENTER, 0.0);
				renderer.setPositiveItemLabelPositionFallback(p2);
				renderer.setSeriesPaint(0, new Color(45, 184, 181));
				renderer.setBarPainter(new StandardBarPainter());
				renderer.setMaximumBarWidth(0.35d);
				renderer.setShadowVisible(false);
				
				// The same values are added again as dataset 1; with FORWARD order dataset 0 is
				// drawn first, so the line renderer set next draws a line over the bars.
				plot.setDataset(1, dataset);
				plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
				
				if (!orgunitStatistics) {
					LineAndShapeRenderer renderer2 = new LineAndShapeRenderer();
					plot.setRenderer(1, renderer2);
				}
				
				plot.setOutlineVisible(false);
				
				chart.setBackgroundPaint(null);
				plot.setBackgroundPaint(null);

				NumberAxis rangeAxis = (NumberAxis)plot.getRangeAxis();
	            // Ticks are limited to whole numbers, which suits counts.
	            rangeAxis.setStandardTickUnits(NumberAxis.createIntegerTickUnits());

				ByteArrayOutputStream out = new ByteArrayOutputStream();
				// Width and height come from the request; a missing or non-numeric value raises an
				// exception that is rethrown below as a SOZException, like any charting failure.
				ChartUtilities.writeChartAsPNG(out, chart, Integer.parseInt(sozRequest.get("width")), Integer.parseInt(sozRequest.get("height")));
				out.close();
				chartData = out.toByteArray();
			} catch (Exception exc) {
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
			}

			response = new SOZResponse();
			// The rand request value only makes the file name differ between downloads.
			response.getFileDetails().setFileName("picture_" + sozRequest.get("rand")  + ".png");
			response.getFileDetails().setFileMimeType("image/png");
			response.getFileDetails().setFileExtension("png");
			response.getFileDetails().setFileContent(chartData);
		} else if ("downloadExcelWithDiagrams".equals(action)) {
			// With more than two data source fields, a dialog built from a template is returned
			// first; otherwise the Excel file is sent straight away by calling perform again with
			// "downloadExcel".
			if (((List<?>)getUIObject().getProperty("dataSourceFields", List.class)).size() > 2) {
				UIAnyWrapper configureDialog =  new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("uibIncidentPeriodStatisticsExportFile.template"));
				configureDialog.getData().getAnyUIObject().setProperty("componentID", getUIObject().getID());
				
				@SuppressWarnings("unchecked")
				List<IscUIFieldMeta> dataSourceFields = ((List<IscUIFieldMeta>)getUIObject().getProperty("dataSourceFields", List.class));
				// The dialog gets the first data source field, cloned and set to 95% width, along
				// with this component's ID.
				IscUIFieldMeta fullDesignationField = dataSourceFields.get(0).clone();
				fullDesignationField.setProperty("width", "95%");
				configureDialog.getData().getAnyUIObject().setProperty("fullDesignationField", fullDesignationField);
				response = new SOZResponse();
				addOneTimeDialog(response, configureDialog);
			} else {
				request.put("action", "downloadExcel");
				response = (SOZResponse)perform(request);
			}
		}
		// An action that matches no branch returns null.
		return response;
	}
	
	/**
	 * Hook with an empty default that runs after fillStatistics, but only in the "get" path;
	 * exports and diagrams get rows without this step.
	 */
	protected void postProcessStatistics(List<UcValueContainer> statisticsObjects, List<UcValueType> columnValueTypes) {
	}
	
	/**
	 * Sets eventTimeFrom and eventTimeTo on statisticsCriteria from periodSelection. The later
	 * branches also parse periodDesignation and store its parts as UI properties. An ID that
	 * matches no case leaves both bounds null.
	 */
	protected void obtainStartEndDate(int periodSelection, String periodDesignation, UibStatisticsObject statisticsCriteria) {
		Date startDate = null;
		Date endDate = null;
		Calendar calendar = new GregorianCalendar();
		if (periodSelection == StatisticsController.STATS_PERIOD_ID_CURRENT_DAY) { // сегодня
			calendar.setTime(new Date());
			// Only a start is set; endDate stays null.
			startDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
		} else if (periodSelection == StatisticsController.STATS_PERIOD_ID_REPORT_DAY) { // сутки с 6 до 6
			calendar.setTime(new Date());
			// Picks the last completed 6-to-6 day: if floorHourMinSec gives the start of the day,
			// then at 03:00 the calendar moves back a day, so the end is 06:00 yesterday minus one
			// second and the start is 06:00 the day before yesterday; at 08:00 the end is 05:59:59
			// today and the start is 06:00 yesterday.
			if (calendar.get(Calendar.HOUR_OF_DAY) < 6) {
				calendar.add(Calendar.DAY_OF_YEAR, -1);
			}
			endDate = calendar.getTime();
			endDate = DateTimeUtils.add(DateTimeUtils.floorHourMinSec(endDate), Calendar.HOUR_OF_DAY, 6);
			startDate = DateTimeUtils.add(endDate, Calendar.DAY_OF_YEAR, -1);
			endDate = DateTimeUtils.add(endDate, Calendar.SECOND, -1);
			// Only this branch switches on time-based search.
			statisticsCriteria.setTimeBasedSearch(true);
		} else if (periodSelection < StatisticsController.STATS_PERIOD_ID_SELECTED_MONTH) {
			calendar.setTime(new Date());
			switch (periodSelection) {
			case StatisticsController.STATS_PERIOD_ID_YEAR:
				calendar.add(Calendar.YEAR, -1);
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				break;
			case StatisticsController.STATS_PERIOD_ID_MONTH:
				calendar.add(Calendar.MONTH, -1);
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				break;
			case StatisticsController.STATS_PERIOD_ID_2WEEKS:
				calendar.add(Calendar.WEEK_OF_YEAR, -2);
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				break;
			case StatisticsController.STATS_PERIOD_ID_WEEK:
				calendar.add(Calendar.WEEK_OF_YEAR, -1);
				calendar.add(Calendar.DAY_OF_YEAR, 1);
				break;
			}
			startDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
		} else {
			switch (periodSelection) {
			case StatisticsController.STATS_PERIOD_ID_SELECTED_MONTH: // month
				// periodDesignation holds a Russian month name, a hyphen and a year. The parsed
				// month keeps the default year until the year is set, then day 1 is set; adding a
				// month and taking away a day gives the last day, e.g. day 30 for a 30-day month.
				DateFormat monthFormat = new SimpleDateFormat("MMMMM", new Locale("RU"));
				try {
					String selectedMonth = periodDesignation.substring(0, periodDesignation.indexOf("-")).trim();
					String selectedMonthYear = periodDesignation.substring(periodDesignation.indexOf("-") + 1).trim();
					startDate = monthFormat.parse(selectedMonth);
					calendar.setTime(startDate);
					calendar.set(Calendar.YEAR, Integer.parseInt(selectedMonthYear));
					calendar.set(Calendar.DATE, 1);
					startDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
					calendar.add(Calendar.MONTH, 1);
					calendar.add(Calendar.DAY_OF_YEAR, -1);
					endDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
					getUIObject().setProperty("selectedMonth", selectedMonth);
					getUIObject().setProperty("selectedMonthYear", selectedMonthYear);
				} catch (ParseException pexc) {
					throw new SOZException(Constants.ERROR_SYSTEM, pexc);
				}
				break;
			case StatisticsController.STATS_PERIOD_ID_SELECTED_QUARTER: // quarter
				String selectedQuarter = periodDesignation.substring(0, periodDesignation.indexOf("-")).trim();
				String selectedQuarterYear = periodDesignation.substring(periodDesignation.indexOf("-") + 1).trim();
				calendar.setTime(new Date());
				// "I", "II" and "III" map to January, April and July; any other text becomes
				// October.
				calendar.set(Calendar.MONTH, "I".equals(selectedQuarter) ? 0 : ("II".equals(selectedQuarter) ? 3 : ("III".equals(selectedQuarter) ? 6 : 9)));
				calendar.set(Calendar.YEAR, Integer.parseInt(selectedQuarterYear));
				calendar.set(Calendar.DATE, 1);
				startDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
				// Three months on from day 1, minus one day, gives the quarter's last day.
				calendar.add(Calendar.MONTH, 3);
				calendar.add(Calendar.DAY_OF_YEAR, -1);
				endDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
				getUIObject().setProperty("selectedQuarter", selectedQuarter);
				getUIObject().setProperty("selectedQuarterYear", selectedQuarterYear);
				break;
			case StatisticsController.STATS_PERIOD_ID_SELECTED_YEAR: // year
				// periodDesignation is just the year, and the range is from its first day to its
				// last.
				String selectedYear = periodDesignation;
				calendar.setTime(new Date());
				calendar.set(Calendar.MONTH, 0);
				calendar.set(Calendar.YEAR, Integer.parseInt(selectedYear));
				calendar.set(Calendar.DATE, 1);
				startDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
				calendar.add(Calendar.YEAR, 1);
				calendar.add(Calendar.DAY_OF_YEAR, -1);
				endDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
				getUIObject().setProperty("selectedYear", selectedYear);
				break;
			case StatisticsController.STATS_PERIOD_ID_SELECTED_PERIOD: // specific period
				try {
					DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
					// The formats are "...<date>" (no start), "<date>..." (no end),
					// "<date>-<date>", or one date used for both bounds. Dates are dd.MM.yyyy,
					// taken from the first or last ten characters.
					if (periodDesignation.startsWith("...")) {
						startDate = null;
						endDate = dateFormat.parse(periodDesignation.substring(periodDesignation.length()-10));
					} else if (periodDesignation.endsWith("...")) {
						startDate = dateFormat.parse(periodDesignation.substring(0, 10));
						endDate = null;
					} else if (periodDesignation.indexOf("-") != -1){
						startDate = dateFormat.parse(periodDesignation.substring(0, 10));
						endDate = dateFormat.parse(periodDesignation.substring(periodDesignation.length()-10));
					} else {
						// A single value that cannot be parsed clears both bounds, with no error.
						try {
							startDate = dateFormat.parse(periodDesignation);
							endDate = dateFormat.parse(periodDesignation);
						} catch (Exception exc) {
							startDate = null;
							endDate = null;
						}
					}
					// An empty property stands for an open bound, so the form can show it.
					getUIObject().setProperty("periodDateFrom", startDate != null ? dateFormat.format(startDate) : "");
					getUIObject().setProperty("periodDateTo", endDate != null ? dateFormat.format(endDate) : "");
				} catch (ParseException pexc) {
					throw new SOZException(Constants.ERROR_SYSTEM, pexc);
				}
				break;
			}
		}
		statisticsCriteria.setEventTimeFrom(startDate);
		statisticsCriteria.setEventTimeTo(endDate);
	}
}
