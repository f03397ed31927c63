/*
 * Handles events for a period statistics report form and rebuilds its grid columns for the chosen
 * reporting period. perform first lets the parent handler answer. On "changePeriod" it reads the
 * period, designation and org unit from the request, falling back to values stored on the UI
 * object, then updates the shared statistics criteria, retitles the wrapper and calls
 * buildPeriodStatsColumns. That method takes columns from a pool of 18 pre-created value types and
 * grid fields kept as UI-object attributes, relabels them by day, week or month, and stores the
 * result under "dataSourceFields" and "columnValueTypes". perform compares the column list before
 * and after the rebuild to choose between a light async reply and a full wrapper refresh, and it
 * logs only real date changes.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStatisticsObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.uib.server.controller.StatisticsController;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

@SuppressWarnings("serial")
class PeriodStatisticsReport_EventManager extends AStatisticsReport_EventManager 
implements IPeriodStatisticsReportEventManager {
	/**
	 * Log4j logger named "useroperations"; perform writes one semicolon-separated line to it each
	 * time a period change actually moves the dates.
	 */
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");
	private static final long serialVersionUID = 1L;
	
	/**
	 * Encode plain text for insertion into HTML markup.
	 * @param text text
	 * @return HTML encoded text
	 */
	private static String escapeHtml(String text) {
		// Ampersands are replaced first so the entities made by the later replacements are not
		// escaped again. For example, "a<b" becomes "a&lt;b", whereas escaping & last would give
		// "a&amp;lt;b". A null text throws NullPointerException.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
			.replace("\"", "&quot;").replace("'", "&#39;");
	}
	
	/**
	 * Post process creation statistics.   
	 * @param statisticsObjects statistics objects
	 * @param columnValueTypes column value types list
	 */
	protected void postProcessStatistics(List<UcValueContainer> statisticsObjects, List<UcValueType> columnValueTypes) {
		// Passes the list stored under the "columnValueTypes" attribute, not the columnValueTypes
		// argument. buildPeriodStatsColumns writes that list with the previous-period column at
		// index 0.
		getDataController().calculateColumnComparisions(statisticsObjects, getUIObject().getAttribute("columnValueTypes", List.class));
	}
	
	/**
	 * UI Object event performing method.
	 * @param request request
	 * @return response
	 */
	public IResponse perform(IRequest request) {
		// The parent handler gets the first chance at every request. Any non-null answer from it
		// is returned unchanged, and none of the actions below run.
		SOZResponse response = (SOZResponse)super.perform(request);
		if (response != null) return response;
		
		response = new SOZResponse();
		SOZRequest sozRequest = (SOZRequest)request;
		String action = sozRequest.getAction();
		if ("refresh".equals(action)) {
			// "refresh" only acknowledges with a placeholder async result and changes nothing on
			// the UI object.
			response.addResult("ASYNCHRESULT", "DUMMY");
					
		} else if ("changePeriod".equals(action)) {		
			// Get statistics criteria object
			UibStatisticsObject statisticsCriteria = getUIObject().getAttribute("statisticsCriteria", UibStatisticsObject.class);
			
			// Save original values
			Date originalEventDateFrom = statisticsCriteria.getEventTimeFrom();
			// Both original dates are kept only to decide, after the rebuild, whether the period
			// really changed and must be logged.
			Date originalEventDateTo = statisticsCriteria.getEventTimeTo();
			
			// Get period selection;
			int periodSelection = 0;
			try {				
				// A missing or non-numeric parameter makes parseInt throw, and the selection last
				// stored on the UI object is used instead. That property must then exist, or
				// unboxing it fails.
				periodSelection = Integer.parseInt(request.get("periodSelection"));
			} catch (Exception exc) {
				periodSelection = getUIObject().getProperty("periodSelection", Integer.class);
			}
			
			// Get period designation
			String periodAndOrgunitDesignation = request.get("periodDesignation");
			if (periodAndOrgunitDesignation == null) {
				// The designation is stored back further down, so a request without it reuses the
				// previous text.
				periodAndOrgunitDesignation = getUIObject().getProperty("periodDesignation", String.class);
			}
			
			// Get Orgunit Code
			int orgunitId;
			try {				
				orgunitId = Integer.parseInt(sozRequest.get("Type_Incident_Orgunit"));				
			} catch (Exception exc) {
				// An absent or non-integer org unit parameter keeps the criteria's current org
				// unit id.
				orgunitId = statisticsCriteria.getOrgunitId();
			}
			
			// The designation holds the period and the org unit separated by the last comma, and
			// only the period part is kept. For example, "Q1 2024, North" gives "Q1 2024". Text
			// without a comma makes lastIndexOf return -1, and substring then throws.
			String periodDesignation = periodAndOrgunitDesignation.substring(0, periodAndOrgunitDesignation.lastIndexOf(",")).trim();
			
			// Set new orgunit
			UcValueContainer roadFormValueContainer = getUIObject().getAttribute("roadFormValueContainer", UcValueContainer.class);
			UcValueList valueList = roadFormValueContainer.getValue("Type_Incident_Orgunit", UcValueList.class);
			// Writes the same org unit id into the road form's value list and into the criteria,
			// so the form selection and the query criteria match.
			valueList.setValue(Integer.valueOf(orgunitId));
			statisticsCriteria.setOrgunitId(orgunitId);
			statisticsCriteria.setTimeBasedSearch(false);
			
			// Get start/end date (will be set within given parameter)
			obtainStartEndDate(periodSelection, periodDesignation, statisticsCriteria);
			
			// Process title change
			String periodDesignationHtmlWrapper = getUIObject().getAttribute("periodDesignationHtmlWrapper", String.class);
			// The full designation, org unit included, is HTML-escaped before it replaces the
			// "#periodDesignation#" placeholder in the stored wrapper template.
			getWrapper().setAdditionalTitle(periodDesignationHtmlWrapper.replace("#periodDesignation#", escapeHtml(periodAndOrgunitDesignation)));			
			// The regex replacement turns each double quote into a backslash and a quote, so 'say
			// "x"' becomes 'say \"x\"'. The stored title can then sit inside a double-quoted
			// string.
			getUIObject().setProperty("taskTitleAdditional", getWrapper().getAdditionalTitle().replaceAll("\"", "\\\\\""));
			
			// Set new parameters to UI object			
			getUIObject().setProperty("periodSelection", periodSelection);
			// Stored so that later requests lacking these parameters fall back to them.
			getUIObject().setProperty("periodDesignation", periodAndOrgunitDesignation);
					
			// Get stats value types before change UI				
			List<UcValueType> statsValueTypes = getUIObject().getAttribute("columnValueTypes", List.class);
			// The caption is copied as a String before the rebuild, because
			// buildPeriodStatsColumns relabels the same value-type objects in place. Index 1 is
			// the first column after the previous-period entry at index 0. The list built there
			// always has at least two entries.
			String firstStatsValueTypeCaption = statsValueTypes.get(1).getUIExtension().getCaption();
			int statsValueTypesAmount = statsValueTypes.size();
								
			// Build value columns (according to period selected)
			buildPeriodStatsColumns(statisticsCriteria, getUIObject());
			
			// Check if to send refresh response or only now async result
			List<UcValueType> refreshedStatsValueTypes = getUIObject().getAttribute("columnValueTypes", List.class);
			String refreshedFirstStatsValueTypeCaption = refreshedStatsValueTypes.get(1).getUIExtension().getCaption();
			int refreshedStatsValueTypesAmount = refreshedStatsValueTypes.size();
			// The same first caption and the same column count are taken to mean an unchanged grid
			// layout, so only the data is reloaded. Moving a day-grouped week forward changes the
			// first "dd/MM" caption and forces the full refresh branch.
			if (firstStatsValueTypeCaption.equals(refreshedFirstStatsValueTypeCaption) &&				
				statsValueTypesAmount == refreshedStatsValueTypesAmount) 
			{
				response.addResult("ASYNCHRESULT", "DUMMY");
				
			} else {			
				// The UI object's serialize cache is reset before the wrapper is returned, because
				// its columns and title have changed.
				getUIObject().resetSerializeCache();
				response.addResult("REFRESHWRAPPER", getWrapper());				
			}		
			
			// USER LOGGING
			boolean periodChanged =
				(originalEventDateFrom == null && statisticsCriteria.getEventTimeFrom() != null) ||
				(originalEventDateFrom != null && statisticsCriteria.getEventTimeFrom() == null) ||
				(originalEventDateFrom != null && statisticsCriteria.getEventTimeFrom() != null && !originalEventDateFrom.equals(statisticsCriteria.getEventTimeFrom())) ||
				(originalEventDateTo == null && statisticsCriteria.getEventTimeTo() != null) ||
				(originalEventDateTo != null && statisticsCriteria.getEventTimeTo() == null) ||
				(originalEventDateTo != null && statisticsCriteria.getEventTimeTo() != null && !originalEventDateTo.equals(statisticsCriteria.getEventTimeTo()));				
			// The null-safe comparison above counts a date moving to or from null as a change.
			// Only then is a log line written. Its fields are separated by semicolons and end with
			// the new dates, which are blank when null.
			if (periodChanged) {
				userOperationsLogger.info("70;Class_Incident;" + Constants.OPERATION_UIB_CREATE_STATISTICS_REPORT + ";" + Constants.OPERATION_STATE_OK +
					 ";" + sozRequest.getUserDesignation() + ";" + sozRequest.getUserOrgunitId() + ";" +
					 "период: " +
					 (statisticsCriteria.getEventTimeFrom() != null ? DateTimeUtils.dateFormat().format(statisticsCriteria.getEventTimeFrom()) : "") + 
					 " - " + 
					 (statisticsCriteria.getEventTimeTo() != null ? DateTimeUtils.dateFormat().format(statisticsCriteria.getEventTimeTo()) : ""));
			} 
			
		} else {		
			// Any other action gets a plain status 0 reply.
			response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
		}
				
		return response;
	}

	/**
	 * Build column value types.
	 * @param statisticsObject statistics object
	 * @param reportFormUIObject report UI object
	 * @throws SOZException 
	 */
	@SuppressWarnings("unchecked")
	public void buildPeriodStatsColumns(UibStatisticsObject statisticsObject, IscUIObject reportFormUIObject) 
	throws SOZException {
	    // Size of the column pool. Every period loop below indexes into it, so the chosen range
	    // must fit into 18 period columns.
	    int maxColNum = 18;
		List<UcValueType> allStatsValueTypes;
		List<IscUIFieldMeta> allGridFields, gridFields;
		List<UcValueType> statsValueTypes;
		
		// Initialize report value types
		if (statisticsObject.getStatValues() == null || statisticsObject.getStatValues().isEmpty()) {				
			// Pre-create fields
			UcValueTypeContainer gridValueTypesContainer = new UcValueTypeContainer(new UcValueType[] {statisticsObject.getFullDesignationType()});				
			// On the first call the pool is created. It holds the full designation type, then 18
			// new stat value types, then the last three entries of the stat value list as the
			// previous-period, summary and diagram columns.
			allStatsValueTypes = new ArrayList<UcValueType>();
			for (int i = 0; i < maxColNum; i++) {
				allStatsValueTypes.add(statisticsObject.addStatValueType());
			}		
			gridValueTypesContainer.addValueTypes(allStatsValueTypes);					
			
			// Add previous period and 'SUMMARY' statistics
			UcValueTypeText prevPeriodValueType = statisticsObject.getStatValues().get(statisticsObject.getStatValues().size() - 3);
			prevPeriodValueType.getUIExtension().setCaption("prevPeriod");
			gridValueTypesContainer.addValueType(prevPeriodValueType);
			UcValueTypeText summaryStatsValueType = statisticsObject.getStatValues().get(statisticsObject.getStatValues().size() - 2);
			summaryStatsValueType.getUIExtension().setCaption("Общ.");
			gridValueTypesContainer.addValueType(summaryStatsValueType);
			
			// Add diagram open statistics
			UcValueTypeText diagramOpenStatsValueType = statisticsObject.getStatValues().get(statisticsObject.getStatValues().size() - 1);
			diagramOpenStatsValueType.getUIExtension().setCaption(" ");
			gridValueTypesContainer.addValueType(diagramOpenStatsValueType);
			
			// Pre-create grid fields	
			allGridFields = IscUIHelper.convertUcValueTypes(gridValueTypesContainer, IscUIHelper.TARGET_UI_GRID, "uib");
			// Every field gets height 30. The designation column is fixed at width 500 and the
			// diagram column at 70. The percentage widths set later don't touch these two, because
			// both are added to gridFields after that step.
			com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(allGridFields, new Object[] {"height", 30});
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(allGridFields, "fieldName", "fullDesignation", new Object[] {"width", 500});
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(allGridFields, "fieldName", diagramOpenStatsValueType.getName(), new Object[] {"width", 70});
			// Both pools are stored on the UI object and reused by later calls, so captions set
			// below stay on the shared objects between calls.
			reportFormUIObject.setAttribute("allGridFields", allGridFields);
			reportFormUIObject.setAttribute("allStatsValueTypes", allStatsValueTypes);						
			
			// Ini grid fields
			gridFields = new ArrayList<IscUIFieldMeta>();
			statsValueTypes = new ArrayList<UcValueType>();
			// The working lists are stored once. Later calls clear and refill these same list
			// objects, so the stored references stay valid.
			reportFormUIObject.setAttribute("gridFields", gridFields);
			reportFormUIObject.setAttribute("statsValueTypes", statsValueTypes);		
		} else {
			allGridFields = reportFormUIObject.getAttribute("allGridFields", List.class);
			allStatsValueTypes = reportFormUIObject.getAttribute("allStatsValueTypes", List.class);
			
			gridFields = reportFormUIObject.getAttribute("gridFields", List.class);
			statsValueTypes = reportFormUIObject.getAttribute("statsValueTypes", List.class);
			
			// Cleared in place rather than replaced, so the attributes keep pointing at the lists
			// filled below.
			gridFields.clear();
			statsValueTypes.clear();		
		}
					
		// Get period selection
		int periodSelection = reportFormUIObject.getProperty("periodSelection", Integer.class);
		
		// Day grouping makes one column per day from the criteria's start date. The previous
		// period starts one day earlier.
		if (periodSelection == StatisticsController.STATS_PERIOD_ID_WEEK || periodSelection == StatisticsController.STATS_PERIOD_ID_2WEEKS) { // Grouped by day
			String dayFormat = "dd/MM";
			DateFormat dayFormatter = new SimpleDateFormat(dayFormat);
			Date currentDate = new Date();
			Date startDate;
			
			// Grid field i is paired with value type i-1, because pool field 0 is the criterion
			// column. valueIndex always equals valueTypeIndex here.
			int valueTypeIndex = 1, valueIndex = 1;
			IscUIFieldMeta colFieldMeta;	
			UcValueType statsValueType;

			startDate = statisticsObject.getEventTimeFrom();
			statisticsObject.setEventTimeFromPrev(DateTimeUtils.add(startDate, Calendar.DAY_OF_YEAR, -1));
			statisticsObject.setPeriodGrouping(StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_DAY);
			
			// Only the date test below ends this loop. Example: with days stamped 20:00 and the
			// time now 18:30 on the 10th, the 10th lies after now on the same date, but hour 18 is
			// above 17, so its column is added. At 16:00 the loop would stop before it.
			while (true) {
				colFieldMeta = allGridFields.get(valueIndex);
				statsValueType = allStatsValueTypes.get(valueIndex - 1);						
				
				// Change stats value type caption/UI caption
				statsValueType.getUIExtension().setCaption(dayFormatter.format(startDate));
				colFieldMeta.setProperty("fieldCaption", statsValueType.getUIExtension().getCaption());
				gridFields.add(colFieldMeta);
				statsValueTypes.add(statsValueType);
				
				// Shift to next day; stop once it lies past the current date
				startDate = DateTimeUtils.add(startDate, Calendar.DAY_OF_YEAR, 1);
				// Stops once the next day starts after now and either falls on a later date (across
				// a year end too) or the current hour is 17 or earlier.
				if (startDate.after(currentDate) && 
					(DateTimeUtils.floorHourMinSec(currentDate).before(DateTimeUtils.floorHourMinSec(startDate)) ||
					 DateTimeUtils.get(currentDate, Calendar.HOUR_OF_DAY) <= 17))
				{
					break;
				}				
				
				valueTypeIndex++;
				valueIndex = valueTypeIndex;		
			}			
			
		} else if (periodSelection == StatisticsController.STATS_PERIOD_ID_SELECTED_QUARTER || periodSelection == StatisticsController.STATS_PERIOD_ID_SELECTED_YEAR) { // Grouped by month
			String monthFormat = "yyyy-MM";
			DateFormat monthFormatter = new SimpleDateFormat(monthFormat);
			
			int valueTypeIndex = 1, valueIndex;
			IscUIFieldMeta colFieldMeta;	
			UcValueType statsValueType;

			Date startDate = statisticsObject.getEventTimeFrom();
			statisticsObject.setEventTimeFromPrev(DateTimeUtils.add(startDate, Calendar.MONTH, -1));
			statisticsObject.setPeriodGrouping(StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_MONTH);
			
			// A quarter gives 3 monthly columns and a year gives 12, labelled yyyy-MM from the
			// start date. The previous period starts one month earlier.
			for (int periodIndex = 0; periodIndex < (periodSelection == StatisticsController.STATS_PERIOD_ID_SELECTED_QUARTER ? 3 : 12); periodIndex++) {
				valueIndex = valueTypeIndex;
				colFieldMeta = allGridFields.get(valueIndex);
				statsValueType = allStatsValueTypes.get(valueIndex - 1);
				
				// Change stats value type caption/UI caption
				statsValueType.getUIExtension().setCaption(monthFormatter.format(startDate));
				colFieldMeta.setProperty("fieldCaption", statsValueType.getUIExtension().getCaption());
				gridFields.add(colFieldMeta);
				statsValueTypes.add(statsValueType);
				
				// Shift to next period		
				startDate = DateTimeUtils.add(startDate, Calendar.MONTH, 1);																				
				
				valueTypeIndex++;				
			}
		} else if (periodSelection == StatisticsController.STATS_PERIOD_ID_SELECTED_PERIOD) { // By dates
			if (statisticsObject.getEventTimeFrom() != null) {
				// Get start/end date
				Date startDate = statisticsObject.getEventTimeFrom();
				Date currentDate = new Date();
				Date endDate = statisticsObject.getEventTimeTo();
				// With no end date the range runs to today's floored date, or to tomorrow's from
				// 17:00 on. An end date later than now is clamped the same way. For example, at
				// 17:10 with no end, the range ends at tomorrow's floored date.
				if (endDate == null) {
					endDate = DateTimeUtils.floorHourMinSec(currentDate);
					if (DateTimeUtils.get(currentDate, Calendar.HOUR_OF_DAY) >= 17) {
						endDate = DateTimeUtils.add(endDate, Calendar.DAY_OF_YEAR, 1);
					}
				} else {
					// Limit end date to the current day
					if (endDate.after(currentDate)) {
						if (DateTimeUtils.get(currentDate, Calendar.HOUR_OF_DAY) >= 17) {
							endDate = DateTimeUtils.floorHourMinSec(DateTimeUtils.add(currentDate, Calendar.DAY_OF_YEAR, 1));
						} else {
							endDate = DateTimeUtils.floorHourMinSec(currentDate);
						}
					}
				}
				
				// Whole days between start and end, truncated. For example, the 1st 00:00 to the
				// 15th 00:00 gives 14, which still takes the daily branch and yields 15 columns,
				// because the loop stops only once it passes the end date.
				long daysAmount = (endDate.getTime() - startDate.getTime()) / (60 * 60 * 24 * 1000);
				if (daysAmount <= 14) { // By day for 14 days
					statisticsObject.setEventTimeFromPrev(DateTimeUtils.add(startDate, Calendar.DAY_OF_YEAR, -1));
					statisticsObject.setPeriodGrouping(StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_DAY);
					
					String dayFormat = "dd/MM";
					DateFormat dayFormatter = new SimpleDateFormat(dayFormat);
					
					IscUIFieldMeta colFieldMeta;	
					UcValueType statsValueType;
					int valueTypeIndex = 1;
					
					while (true) {
						colFieldMeta = allGridFields.get(valueTypeIndex);
						statsValueType = allStatsValueTypes.get(valueTypeIndex - 1);						
						
						// Change stats value type caption/UI caption
						statsValueType.getUIExtension().setCaption(dayFormatter.format(startDate));
						colFieldMeta.setProperty("fieldCaption", statsValueType.getUIExtension().getCaption());
						gridFields.add(colFieldMeta);
						statsValueTypes.add(statsValueType);
						
						// Shift to next day		
						startDate = DateTimeUtils.add(startDate, Calendar.DAY_OF_YEAR, 1);
						if (startDate.after(endDate)) {
							break;
						}
						
						valueTypeIndex++;				
					}	
				} else if (daysAmount <= 84 && DateTimeUtils.get(startDate, Calendar.DAY_OF_WEEK) == 2 && 
					(statisticsObject.getEventTimeTo() == null || 
					DateTimeUtils.get(statisticsObject.getEventTimeTo(), Calendar.DAY_OF_WEEK) == 1)) 
				{ // Check - by week?
					statisticsObject.setEventTimeFromPrev(DateTimeUtils.add(startDate, Calendar.WEEK_OF_YEAR, -1));
					statisticsObject.setPeriodGrouping(StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_WEEK);
					
					// "YYYY-ww" formats the week-based year and the week number, so a caption like
					// 2025-01 can belong to a week starting in late December. Week numbering
					// follows the default locale.
					String monthFormat = "YYYY-ww";
					DateFormat monthFormatter = new SimpleDateFormat(monthFormat);
					
					IscUIFieldMeta colFieldMeta;	
					UcValueType statsValueType;
					int valueTypeIndex = 1;
					
					while (true) {
						colFieldMeta = allGridFields.get(valueTypeIndex);
						statsValueType = allStatsValueTypes.get(valueTypeIndex - 1);						
						
						// Change stats value type caption/UI caption
						statsValueType.getUIExtension().setCaption(monthFormatter.format(startDate));
						colFieldMeta.setProperty("fieldCaption", statsValueType.getUIExtension().getCaption());
						gridFields.add(colFieldMeta);
						statsValueTypes.add(statsValueType);
						
						// Shift to next week		
						startDate = DateTimeUtils.add(startDate, Calendar.WEEK_OF_YEAR, 1);
						if (startDate.after(endDate)) {
							break;
						}
						
						valueTypeIndex++;				
					}
				} else if (daysAmount <= 366 && DateTimeUtils.get(startDate, Calendar.DAY_OF_MONTH) == 1 && 
					(statisticsObject.getEventTimeTo() == null || 
					DateTimeUtils.get(DateTimeUtils.add(statisticsObject.getEventTimeTo(), Calendar.DAY_OF_YEAR, 1), Calendar.DAY_OF_MONTH) == 1)) 
				{ // Check - by month?
					statisticsObject.setEventTimeFromPrev(DateTimeUtils.add(startDate, Calendar.MONTH, -1));
					statisticsObject.setPeriodGrouping(StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_MONTH);
					
					String monthFormat = "yyyy-MM";
					DateFormat monthFormatter = new SimpleDateFormat(monthFormat);
					
					IscUIFieldMeta colFieldMeta;	
					UcValueType statsValueType;
					int valueTypeIndex = 1;
					
					while (true) {
						colFieldMeta = allGridFields.get(valueTypeIndex);
						statsValueType = allStatsValueTypes.get(valueTypeIndex - 1);						
						
						// Change stats value type caption/UI caption
						statsValueType.getUIExtension().setCaption(monthFormatter.format(startDate));
						colFieldMeta.setProperty("fieldCaption", statsValueType.getUIExtension().getCaption());
						gridFields.add(colFieldMeta);
						statsValueTypes.add(statsValueType);
						
						// Shift to next month		
						startDate = DateTimeUtils.add(startDate, Calendar.MONTH, 1);
						if (startDate.after(endDate)) {
							break;
						}
						
						valueTypeIndex++;				
					}
				} else {
					// A range that fits no grouping gets no period columns. The previous period is
					// set to the same number of days just before the start, so a 20-day range
					// gives a previous start 20 days earlier.
					statisticsObject.setEventTimeFromPrev(DateTimeUtils.add(startDate, Calendar.DAY_OF_YEAR, -1 * (int)daysAmount));
					statisticsObject.setPeriodGrouping(StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_TWO_PERIODS);
				}
			} else {
				// Without a start date no period columns are built and the previous-period start
				// is cleared.
				statisticsObject.setEventTimeFromPrev(null);
			}
		} else if (periodSelection == StatisticsController.STATS_PERIOD_ID_CURRENT_DAY) {
			// This and the remaining selections build no period columns. They only move the
			// previous-period start back one day, month or year and set the grouping.
			statisticsObject.setEventTimeFromPrev(DateTimeUtils.add(statisticsObject.getEventTimeFrom(), Calendar.DAY_OF_YEAR, -1));
			statisticsObject.setPeriodGrouping(StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_DAY);
		} else if (periodSelection == StatisticsController.STATS_PERIOD_ID_REPORT_DAY) {
			statisticsObject.setEventTimeFromPrev(DateTimeUtils.add(statisticsObject.getEventTimeFrom(), Calendar.DAY_OF_YEAR, -1));
			statisticsObject.setPeriodGrouping(StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_TWO_PERIODS);
		} else if (periodSelection == StatisticsController.STATS_PERIOD_ID_MONTH) {
			statisticsObject.setEventTimeFromPrev(DateTimeUtils.add(statisticsObject.getEventTimeFrom(), Calendar.MONTH, -1));
			statisticsObject.setPeriodGrouping(StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_TWO_PERIODS);
		} else if (periodSelection == StatisticsController.STATS_PERIOD_ID_YEAR) {
			statisticsObject.setEventTimeFromPrev(DateTimeUtils.add(statisticsObject.getEventTimeFrom(), Calendar.YEAR, -1));
			statisticsObject.setPeriodGrouping(StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_TWO_PERIODS);
		} else if (periodSelection == StatisticsController.STATS_PERIOD_ID_SELECTED_MONTH) {
			statisticsObject.setEventTimeFromPrev(DateTimeUtils.add(statisticsObject.getEventTimeFrom(), Calendar.MONTH, -1));
			statisticsObject.setPeriodGrouping(StatisticsController.STATS_PERIOD_ID_PERIOD_GROUPING_MONTH);
		}
		
		// Pre-process total prev period column - add it on first position
		statsValueTypes.add(0, allStatsValueTypes.get(allStatsValueTypes.size() - 3));
		
		// Post-process ungrouped (possible) - add summary column
		if (gridFields.size() != 1) {
			// The summary column is added unless exactly one period column was built. With none,
			// as for the current-day selection, it becomes the only data column. This also keeps
			// gridFields non-empty for the 90 / size width split, so 6 data columns get "15%"
			// each.
			gridFields.add(allGridFields.get(allGridFields.size() - 2));
			statsValueTypes.add(allStatsValueTypes.get(allStatsValueTypes.size() - 2));
		}
		
		// Set widths
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(gridFields, new Object[] {"width", String.valueOf(90 / gridFields.size()) + "%"});
		
		// Post-process - add criterion column on first position
		gridFields.add(0, allGridFields.get(0));
		
		// Add diagram open column
		if (gridFields.size() > 2) {
			// The diagram column is added only when at least two data columns follow the criterion
			// column. A lone summary column gives size 2, so no diagram column.
			gridFields.add(allGridFields.get(allGridFields.size() - 1));
		}
				
		// Set grid fields and stats value types
		reportFormUIObject.setProperty("dataSourceFields", gridFields);
		// columnValueTypes starts with the previous-period type, which has no grid field.
		// dataSourceFields starts with the criterion column instead. perform and
		// postProcessStatistics read columnValueTypes back.
		reportFormUIObject.setAttribute("columnValueTypes", statsValueTypes);
	}
}
