/*
 * Builds the two incident statistics report forms: one with a column per organisational unit, one
 * by period. Both read the caller's role first; any user who is not a global operator is tied to
 * the numeric company id of their session. Both then load the "Type_Incident_Orgunit" list type
 * through the data controller and fill a client template with default period properties. They also
 * attach a unit chooser form, a diagram and an event manager from the lazily created event manager
 * builder. The organisational unit form builds its grid columns here. The period form leaves its
 * columns to the event manager, and only the period form writes a user-operations log entry.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStatisticsObject;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.StatisticsController;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class StatisticsUIBuilder extends UIBuilder<StatisticsUIController> {
	/**
	 * Logger for the "useroperations" category; only loadPeriodStatisticsForm writes to it, one
	 * semicolon-separated line per form opened.
	 */
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");
	private StatisticsUIController uiController;
	private StatisticsUIEventManagerBuilder uiEventManagerBuilder;

	public StatisticsUIBuilder(StatisticsUIController uiController) {
		super(uiController);
		this.uiController = uiController;
	}

	public StatisticsUIController getUiController() {
		return uiController;
	}

	/**
	 * Delegates to the owning UI controller, which creates its data controller on first use.
	 */
	public StatisticsController getDataController() throws SOZException {
		return getUiController().getDataController();
	}

	/**
	 * Created on first call and reused by every later form this builder opens.
	 */
	public StatisticsUIEventManagerBuilder getUIEventManagerBuilder() throws SOZException {
		if (this.uiEventManagerBuilder == null) {
			this.uiEventManagerBuilder = new StatisticsUIEventManagerBuilder();
		}
		return (this.uiEventManagerBuilder);
	}

	/**
	 * Returns a response wrapping the organisational unit report template; the order of value
	 * types added to the grid container fixes the column order.
	 */
	public SOZResponse loadOrgunitStatisticsForm(SOZRequest request) throws SOZException {
		int roadId = -1; // -1 = not restricted to a single road
		SozUserRole role = (SozUserRole)request.getSession().getUcSession().getRole();
		// For a user who is not a global operator, the company id must parse as an int; a null or
		// non-numeric id is caught and raised as an illegal-parameters error.
		if (!role.isOperatorGlobal()) {
			try {
				roadId = Integer.parseInt(request.getSession().getUcSession().getCompanyId());
			}
			catch(Exception exc) {
				throw new SOZException(Constants.ERROR_ILLEGAL_PARAMETERS, "Невозможно определить зону ответственности текущего пользователя.", true);
			}
		}
		
		UibStatisticsObject statisticsObject = new UibStatisticsObject();
		// Default criteria window runs from one month before now to now, with the bounds passed
		// through the DateTimeUtils floor and ceil helpers.
		statisticsObject.setEventTimeFrom(DateTimeUtils.floorHourMinSec(DateTimeUtils.add(new Date(), Calendar.MONTH, -1)));
		statisticsObject.setEventTimeTo(DateTimeUtils.ceilHourMinSec(new Date()));
        statisticsObject.setOrgunitBased(true);
		// The full designation column goes in first, so it leads the grid; unit, total and blank
		// columns are appended after it.
		UcValueTypeContainer gridValueTypesContainer = new UcValueTypeContainer(new UcValueType[] { statisticsObject.getFullDesignationType() });
		

		UcValueTypeList orgunitValueType = null;
		try {
			// Catalog failures surface as a database-access error; the cast assumes the type is a
			// list type.
			orgunitValueType = (UcValueTypeList) getDataController().getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_Incident_Orgunit", true);
		}
		catch(UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
		
		List<UcValueType> orgunitValueTypes = new ArrayList<UcValueType>();
		// A TreeMap orders the unit columns alphabetically by caption; two items with the same
		// caption collapse into one column, and the later item's note is kept.
		Map<String, String> sortedListItemNames = new TreeMap<String, String>();
		for(UcListItem listItem : orgunitValueType.getActiveListItems()) {
			// column caption is the item name after its first '-'
			sortedListItemNames.put(listItem.getName().substring(listItem.getName().indexOf('-') + 1), listItem.getNote());
		}
		for(String orgunitName : sortedListItemNames.keySet()) {
			UcValueTypeText orgunitValueValueType = statisticsObject.addStatValueType();
			orgunitValueValueType.getUIExtension().setCaption(orgunitName);
			orgunitValueValueType.getUIExtension().setCaptionHint(sortedListItemNames.get(orgunitName));
			orgunitValueTypes.add(orgunitValueValueType);
		}
		// The total column follows the unit columns and is the last entry of orgunitValueTypes.
		UcValueTypeText orgunitValueValueType = statisticsObject.addStatValueType();
		orgunitValueValueType.getUIExtension().setCaption("Общ.");
		orgunitValueValueType.getUIExtension().setCaptionHint("Все филиалы");
		orgunitValueTypes.add(orgunitValueValueType);
		gridValueTypesContainer.addValueTypes(orgunitValueTypes);
		
		// The single-space caption column joins the grid but not orgunitValueTypes, so it is not
		// part of columnValueTypes.
		UcValueTypeText diagramOpenStatsValueType = statisticsObject.addStatValueType();
		diagramOpenStatsValueType.getUIExtension().setCaption(" ");
		gridValueTypesContainer.addValueType(diagramOpenStatsValueType);
		
		List<IscUIFieldMeta> gridFields = IscUIHelper.convertUcValueTypes(gridValueTypesContainer, IscUIHelper.TARGET_UI_GRID, "uib");
		// Every field gets an integer share of 90% spread over all fields but one; with 7 fields
		// each gets 90/6 = 15%. The next call then overrides the full designation field with a
		// fixed width of 500.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(gridFields, new Object[] { "width", String.valueOf(90/(gridFields.size() - 1)) + "%", "height", 30 });
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "fullDesignation", new Object[] { "width", 500 });

		
		UIAnyWrapper reportFormWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibIncidentOrgunitStatisticsReport.template"));
		IscUIObject reportFormUIObject = reportFormWrapper.getData().getAnyUIObject();
		reportFormUIObject.setProperty("dataSourceFields", gridFields);
		// The event manager is bound to the same wrapper that goes back in the response.
		reportFormUIObject.setEventManager(getUIEventManagerBuilder().getOrgunitStatisticsReportEventManager(reportFormWrapper));
		reportFormUIObject.setAttribute("statisticsCriteria", statisticsObject);
		reportFormUIObject.setAttribute("columnValueTypes", orgunitValueTypes);
		
		String periodDesignation = "за месяц";
		// The title HTML has three links: the period text, which opens the client period chooser,
		// a refresh link and an Excel download link. Each onclick calls a method on the client
		// object by its generated ID. The #periodDesignation# placeholder is kept in the stored
		// attribute, while the visible title gets the text substituted.
		String periodDesignationHtmlWrapper = "<" + "text" + " " + "style=\"cursor: pointer; font-weight: normal; text-decoration: underline;\"" + " " + "onclick=\"javascript: " + reportFormUIObject.getID() + ".periodChooserDialog.choosePeriod.call(taskTitleAdditionalPanel);\"" + ">" + "#periodDesignation#" + "<" + "/" + "text" + ">&nbsp;&nbsp;|&nbsp;&nbsp;<" + "text" + " " + "style=\"cursor: pointer; font-weight: normal; font-style: normal; text-decoration: underline;\"" + " " + "onclick=\"javascript: "+ reportFormUIObject.getID() + ".refreshData();\"" + ">" + "обновить" + "<" + "/" + "text" + ">&nbsp;&nbsp;<" + "text" + " " + "style=\"cursor: pointer; font-weight: normal; font-style: normal; text-decoration: underline;\"" + " " + "onclick=\"javascript: " + reportFormUIObject.getID() + ".downloadExcel();\"" + ">" + "в \u0435xcel" + "<" + "/" + "text" + ">";
		reportFormUIObject.setAttribute("periodDesignationHtmlWrapper", periodDesignationHtmlWrapper);
		reportFormUIObject.setProperty("periodDesignation", periodDesignation);
		reportFormWrapper.setAdditionalTitle(periodDesignationHtmlWrapper.replaceAll("#periodDesignation#", periodDesignation));
		// Turns every double quote into a backslash and a quote, so the title can sit inside a
		// double-quoted client string.
		reportFormUIObject.setProperty("taskTitleAdditional", reportFormWrapper.getAdditionalTitle().replaceAll("\"", "\\\\\""));
		
		reportFormUIObject.setProperty("periodSelection", StatisticsController.STATS_PERIOD_ID_MONTH);

		final Date currentDate = new Date();
		final Calendar calendar = new GregorianCalendar();

		calendar.setTime(currentDate);
		// Default year choice is the previous calendar year.
		calendar.add(Calendar.YEAR, - 1);
		reportFormUIObject.setProperty("selectedYear", String.valueOf(calendar.get(Calendar.YEAR)));
		
		calendar.setTime(currentDate);
		// Goes back three months and maps the zero-based month to a quarter. In February (index
		// 1), three months back is November (index 10) of the previous year, which gives "IV" with
		// that earlier year.
		calendar.add(Calendar.MONTH, -3);
		int month = calendar.get(Calendar.MONTH);
		reportFormUIObject.setProperty("selectedQuarter", month < 3 ? "I" : (month < 6 ? "II" : (month < 9 ? "III" : "IV")));
		reportFormUIObject.setProperty("selectedQuarterYear", String.valueOf(calendar.get(Calendar.YEAR)));

		calendar.setTime(currentDate);
		calendar.add(Calendar.MONTH, -1);
		// The full Russian name of the previous month; its year is taken from the same shifted
		// calendar, so January yields December of the previous year.
		final DateFormat monthFormat = new SimpleDateFormat("MMMMM", new Locale("RU"));
		reportFormUIObject.setProperty("selectedMonth", monthFormat.format(calendar.getTime()));
		reportFormUIObject.setProperty("selectedMonthYear", String.valueOf(calendar.get(Calendar.YEAR)));

		calendar.setTime(currentDate);
		// Both custom range bounds default to yesterday, formatted as dd.MM.yyyy.
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		reportFormUIObject.setProperty("periodDateFrom", dateFormat.format(calendar.getTime()));
		reportFormUIObject.setProperty("periodDateTo", dateFormat.format(calendar.getTime()));

		

		// The chooser form shows list item notes and holds a single unit value. For a restricted
		// user it is preset to that user's unit and made read-only.
		orgunitValueType.getUIExtension().setShowNotes(true);
		UcValueTypeContainer criteriaChooserFormValueTypeContainer = new UcValueTypeContainer(new UcValueType[] { orgunitValueType });
		UcValueContainer roadFormValueContainer = new UcValueContainer(criteriaChooserFormValueTypeContainer);
		if(roadId != -1) {
			UcValueList valueList = roadFormValueContainer.getValue("Type_Incident_Orgunit", UcValueList.class);
			valueList.setValue(roadId);
			valueList.getValueType().getUIExtension().setReadOnly(true);
		}
		List<IscUIFieldMeta> criteriaChooserFormFields = IscUIHelper.convertUcValueTypes(criteriaChooserFormValueTypeContainer, IscUIHelper.TARGET_UI_FORM, "uib");
		// An empty selection displays as "Все филиалы".
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaChooserFormFields, new Object[] { "emptyDisplayValue", "Все филиалы" });
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaChooserFormFields, new Object[] { "height", 30 });
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaChooserFormFields, new Object[] { "width", 300 });
		reportFormUIObject.setProperty("roadFormDataSourceFields", criteriaChooserFormFields);
		reportFormUIObject.setAttribute("roadFormValueContainer", roadFormValueContainer);
		
		
		// A fresh diagram object from its template, built with the same session-bound factory as
		// the form.
		IscUIObject diagram = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibDiagram_temp.template");
		reportFormUIObject.setProperty("diagram", diagram);
		
		SOZResponse response = new SOZResponse();
		response.setWrapper(reportFormWrapper);
		return response;
	}

	/**
	 * Like the unit form but for the period report: the grid columns come from the event manager
	 * rather than being built here, and the user's unit also narrows the criteria.
	 */
	public SOZResponse loadPeriodStatisticsForm(SOZRequest request) throws SOZException {
		int roadId = -1; // -1 = not restricted to a single road
		SozUserRole role = (SozUserRole)request.getSession().getUcSession().getRole();
		if (!role.isOperatorGlobal()) {
			try {
				roadId = Integer.parseInt(request.getSession().getUcSession().getCompanyId());
			}
			catch(Exception exc) {
				throw new SOZException(Constants.ERROR_ILLEGAL_PARAMETERS, "Невозможно определить зону ответственности текущего пользователя.", true);
			}
		}
		
		UibStatisticsObject statisticsCriteria = new UibStatisticsObject();
		statisticsCriteria.setEventTimeFrom(DateTimeUtils.floorHourMinSec(DateTimeUtils.add(new Date(), Calendar.MONTH, -1)));
		statisticsCriteria.setEventTimeTo(DateTimeUtils.ceilHourMinSec(new Date()));

		// The criteria object is attached before the unit restriction is set on it; both refer to
		// the same object.
		UIAnyWrapper reportFormWrapper = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibIncidentPeriodStatisticsReport.template"));
		IscUIObject reportFormUIObject = reportFormWrapper.getData().getAnyUIObject();
		reportFormUIObject.setAttribute("statisticsCriteria", statisticsCriteria);
		
		
		UcValueTypeList orgunitValueType = null;
		try {
			orgunitValueType = (UcValueTypeList) getDataController().getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_Incident_Orgunit", true);
		}
		catch(UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
		

		orgunitValueType.getUIExtension().setShowNotes(true);
		UcValueTypeContainer criteriaChooserFormValueTypeContainer = new UcValueTypeContainer(new UcValueType[] { orgunitValueType });
		UcValueContainer roadFormValueContainer = new UcValueContainer(criteriaChooserFormValueTypeContainer);
		// This is fetched whatever the role, because the title below reads it.
		UcValueList valueList = roadFormValueContainer.getValue("Type_Incident_Orgunit", UcValueList.class);
		if(roadId != -1) {
			valueList.setValue(roadId);
			valueList.getValueType().getUIExtension().setReadOnly(true);
			// Unlike the unit form, a restricted user's unit id is written into the criteria
			// themselves.
			statisticsCriteria.setOrgunitId(roadId);
		}

		// Appends either "все филиалы" when no unit is selected or the note of the selected list
		// item. For a restricted user this is the note of the preset unit.
		String periodDesignation = "за месяц" + ", " + (valueList.isEmpty() ? "все филиалы" : valueList.getSingleListItem().getNote());
		// Same three-link title as the unit form, but the refresh link calls fullRefresh and the
		// Excel link returns right after starting the download.
		String periodDesignationHtmlWrapper = "<" + "text" + " " + "style=\"cursor: pointer; font-weight: normal; text-decoration: underline;\"" + " " + "onclick=\"javascript: " + reportFormUIObject.getID() + ".periodChooserDialog.choosePeriod.call(taskTitleAdditionalPanel);\"" + ">" + "#periodDesignation#" + "<" + "/" + "text" + ">&nbsp;&nbsp;|&nbsp;&nbsp;<" + "text" + " " + "style=\"cursor: pointer; font-weight: normal; font-style: normal; text-decoration: underline;\"" + " " + "onclick=\"javascript: "+ reportFormUIObject.getID() + ".fullRefresh();\"" + ">" + "обновить" + "<" + "/" + "text" + ">&nbsp;&nbsp;<" + "text" + " " + "style=\"cursor: pointer; font-weight: normal; font-style: normal; text-decoration: underline;\"" + " " + "onclick=\"javascript: " + reportFormUIObject.getID() + ".downloadExcel(); return;\"" + ">" + "в excel" + "<" + "/" + "text" + ">";
		reportFormUIObject.setAttribute("periodDesignationHtmlWrapper", periodDesignationHtmlWrapper);
		reportFormUIObject.setProperty("periodDesignation", periodDesignation);
		reportFormWrapper.setAdditionalTitle(periodDesignationHtmlWrapper.replaceAll("#periodDesignation#", periodDesignation));
		reportFormUIObject.setProperty("taskTitleAdditional", reportFormWrapper.getAdditionalTitle().replaceAll("\"", "\\\\\""));
		
		reportFormUIObject.setProperty("periodSelection", StatisticsController.STATS_PERIOD_ID_MONTH);

		final Date currentDate = new Date();
		final Calendar calendar = new GregorianCalendar();

		calendar.setTime(currentDate);
		calendar.add(Calendar.YEAR, - 1);
		reportFormUIObject.setProperty("selectedYear", String.valueOf(calendar.get(Calendar.YEAR)));
		
		calendar.setTime(currentDate);
		calendar.add(Calendar.MONTH, -3);
		int month = calendar.get(Calendar.MONTH);
		reportFormUIObject.setProperty("selectedQuarter", month < 3 ? "I" : (month < 6 ? "II" : (month < 9 ? "III" : "IV")));
		reportFormUIObject.setProperty("selectedQuarterYear", String.valueOf(calendar.get(Calendar.YEAR)));

		calendar.setTime(currentDate);
		calendar.add(Calendar.MONTH, -1);
		final DateFormat monthFormat = new SimpleDateFormat("MMMMM", new Locale("RU"));
		reportFormUIObject.setProperty("selectedMonth", monthFormat.format(calendar.getTime()));
		reportFormUIObject.setProperty("selectedMonthYear", String.valueOf(calendar.get(Calendar.YEAR)));

		calendar.setTime(currentDate);
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		reportFormUIObject.setProperty("periodDateFrom", dateFormat.format(calendar.getTime()));
		reportFormUIObject.setProperty("periodDateTo", dateFormat.format(calendar.getTime()));
		
		
		List<IscUIFieldMeta> criteriaChooserFormFields = IscUIHelper.convertUcValueTypes(criteriaChooserFormValueTypeContainer, IscUIHelper.TARGET_UI_FORM, "uib");
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaChooserFormFields, new Object[] { "emptyDisplayValue", "Все филиалы" });
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaChooserFormFields, new Object[] { "height", 30 });
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaChooserFormFields, new Object[] { "width", 300 });
		reportFormUIObject.setProperty("roadFormDataSourceFields", criteriaChooserFormFields);
		reportFormUIObject.setAttribute("roadFormValueContainer", roadFormValueContainer);
		
		// Installs the period event manager, then has it build the report columns from the
		// criteria, which by this point already carry any unit restriction.
		IPeriodStatisticsReportEventManager periodStatisticsReportEventManager = getUIEventManagerBuilder().getPeriodStatisticsReportEventManager(reportFormWrapper);
		reportFormUIObject.setEventManager(periodStatisticsReportEventManager);
		periodStatisticsReportEventManager.buildPeriodStatsColumns(statisticsCriteria, reportFormUIObject);

		IscUIObject diagram = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("uibDiagram_temp.template");
		reportFormUIObject.setProperty("diagram", diagram);
		// Log fields are fixed codes, the user designation, the user's unit id and the criteria
		// period. Each bound is formatted by DateTimeUtils, or left empty when null.
		userOperationsLogger.info("70;Class_Incident;101;0;" + request.getUserDesignation() + ";" + request.getUserOrgunitId() + ";" + "период: " + (statisticsCriteria.getEventTimeFrom() != null ? DateTimeUtils.dateFormat().format(statisticsCriteria.getEventTimeFrom()) : "") + " - " + (statisticsCriteria.getEventTimeTo() != null ? DateTimeUtils.dateFormat().format(statisticsCriteria.getEventTimeTo()) : ""));

		SOZResponse response = new SOZResponse();
		response.setWrapper(reportFormWrapper);
		return response;
	}
}
