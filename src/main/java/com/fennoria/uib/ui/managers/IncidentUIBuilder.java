/*
 * Builds the server-side descriptions of the incident screens: incident search, task search,
 * new-incident registration, the incident card, and the statistics report dashboard. Each public
 * load method takes the same path. It gets or creates a UibIncident that holds criteria or data,
 * tunes display and query metadata on its value types, turns lists of field names into field metas
 * through IscUIHelper, and creates widget templates from the per-session IscUIObjectFactory. It
 * then attaches attributes, properties and an event manager from the lazily created
 * IncidentUIEventManagerBuilder, and returns the wrapper inside a new SOZResponse. Session role
 * checks decide whether the org-unit filter is locked to the user's company id. The report builder
 * numbers its widgets with one running index, which it passes on to the private summary-pane
 * helper.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncidentHelperFields;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncidentPhase;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibNodeObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeComposition;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.uib.server.controller.GriibController;
import com.fennoria.uib.server.controller.IncidentController;
import com.fennoria.uib.server.controller.StatisticsController;
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMetaFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Screen builder for incidents, tied to one IncidentUIController that it passes to UIBuilder and
 * also keeps in a field of its own typed as IncidentUIController.
 */
public class IncidentUIBuilder
	extends UIBuilder<IncidentUIController>
{
	/**
	 * Named log4j category; only loadIncidentForm writes to it, one semicolon-separated record
	 * each time an incident card is built.
	 */
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");
	
	/* Поля */
	private IncidentUIController uiController;
	/**
	 * Null until the first getUIEventManagerBuilder call; that instance is then reused for every
	 * later call on this builder.
	 */
	private IncidentUIEventManagerBuilder uiEventManagerBuilder;
	
	/* Конструктор */
	public IncidentUIBuilder(IncidentUIController uiController) {
		// The controller goes to the generic base as well as to the typed field below.
		super(uiController);
		// getUiController and getDataController read this field, so every load method reaches data
		// through the controller passed here.
		this.uiController = uiController;
	}
	
	/* Геттеры */
	public IncidentUIController getUiController() {
		// Returns the controller given to the constructor, unchanged.
		return uiController;
	}
	
	/**
	 * The load methods call this many times; each call goes through the UI controller rather than
	 * using a cached reference.
	 */
	public IncidentController getDataController() throws SOZException {
		return getUiController().getDataController();
	}
	
	/**
	 * Lazy creation: the first call builds the event-manager builder, and every later call returns
	 * that same object.
	 */
	public IncidentUIEventManagerBuilder getUIEventManagerBuilder() throws SOZException {
		// A null check alone decides creation, so the builder exists only once some load method
		// has needed an event manager.
		if (uiEventManagerBuilder == null) {
			uiEventManagerBuilder = new IncidentUIEventManagerBuilder();
		}
		// Every load method obtains its event managers from this one shared builder.
		return uiEventManagerBuilder;
	}
	
	/* Загрузка контейнеров UI-элементов формы поиска инцидентов */
	public SOZResponse loadIncidentSearchForm(SOZRequest request) throws SOZException {
		/* Получение имен критериев поиска */
		Collection<String> criteriaValueTypeNames = BusinessDataHandler.getFieldNamesFromDataContainerType(UibIncident.class, "criteria");
		
		/* Получение объекта критериев поиска (из запроса или создание нового) */
		UibIncident criteriaObject = (UibIncident) request.getAttribute("criteriaObject");
		// A missing criteriaObject attribute means the form opens fresh and gets the defaults
		// below; a supplied object keeps its values and goes through the else branch, where action
		// flags are translated.
		if (criteriaObject == null) {
			/* Создание объекта критериев поиска */
			criteriaObject = getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, UibIncident.class);
			
			/* Настройка отображения полей */
			criteriaObject.getOrgunit().getValueTypeList().getUIExtension().setShowNotes(true);
			// Allows up to 100 org units to be selected at once in the criteria form.
			criteriaObject.getOrgunit().getValueTypeList().setMaxSelectedAmount(100);
			// Registration-time bounds start as date-only pickers; the check after both branches
			// turns time display back on when a bound carries an hour.
			criteriaObject.getEventtimeFrom().getValueTypeDateTime().getUIExtension().setShowWithoutTime(true);
			// Same date-only display for the upper bound, so both bounds look alike.
			criteriaObject.getEventtimeTo().getValueTypeDateTime().getUIExtension().setShowWithoutTime(true);

			// Значение по умолчанию для фильтра "Время регистрации"
			criteriaObject.getEventtimeFrom().setValue(DateTimeUtils.floorHourMinSec(
				DateTimeUtils.add(new Date(), Calendar.MONTH, -1)
			)); /* Начало суток месяц назад */
			// Together with the lower bound set just above, the default window covers a whole
			// month. For example, a search opened on the 15th of a month runs from the start of
			// the 15th of the previous month to the end of the current day.
			criteriaObject.getEventtimeTo().setValue(DateTimeUtils.ceilHourMinSec(
				new Date()
			)); /* Конец текущих суток */

			// Closure-time bounds get the same date-only pickers but no default values, so that
			// filter starts empty.
			criteriaObject.getClosuretimeFrom().getValueTypeDateTime().getUIExtension().setShowWithoutTime(true);
			// The upper closure bound is configured the same way as the lower one.
			criteriaObject.getClosuretimeTo().getValueTypeDateTime().getUIExtension().setShowWithoutTime(true);
			
			/* Проверка возможности выборки всех зон ответственности */
			SozUserRole role = (SozUserRole) (Object) request.getSession().getUcSession().getRole();
			// Only a global operator may search across all org units; every other role is pinned
			// to its own company.
			if (!(role.isOperatorGlobal())) {
				// Integer.parseInt throws on a null or non-numeric company id, and the catch below
				// turns any such failure into a SOZException with ERROR_ILLEGAL_PARAMETERS, so the
				// form is never built without a usable org unit.
				try {
					// The parsed company id becomes the org-unit filter value.
					criteriaObject.getOrgunit().setValue(Integer.parseInt(request.getSession().getUcSession().getCompanyId()));
					// Locking the list read-only stops the user from widening the search beyond
					// that company.
					criteriaObject.getOrgunit().getValueTypeList().getUIExtension().setReadOnly(true);
				} catch (Exception exc) {
					// Thrown for any exception from the two calls above, whatever its kind.
					throw new SOZException(Constants.ERROR_ILLEGAL_PARAMETERS, "Невозможно определить зону ответственности текущего пользователя " +
							"(требуется для поиска инцидентов).", true);
				}
			}

			/* Значения по умолчанию для фильтра по типу */
			criteriaObject.getType().getNotNullListItems().add(criteriaObject.getType().getValueTypeList().getListItemByIndex(1));
			// Together with the add just above and the one below, this preselects the type list
			// items at indices 1, 0 and 2, in that order, as the initial type filter.
			criteriaObject.getType().getNotNullListItems().add(criteriaObject.getType().getValueTypeList().getListItemByIndex(0));
			// Third default type item; the else branch below preselects only indices 1 and 0 when
			// the supplied filter is empty.
			criteriaObject.getType().getNotNullListItems().add(criteriaObject.getType().getValueTypeList().getListItemByIndex(2));
		} else {
			// An incoming criteria object may carry one of several flags. The first set flag,
			// checked in this order, is moved into the IncidentActions selection and then cleared,
			// so the form shows it only as an action choice. For example, if both WorkResumed and
			// IsDelayed are true, only WorkResumed is converted and IsDelayed stays true.
			if (criteriaObject.getWorkResumed().getValue()) {
				// Selects the work-resumed choice in the combined actions field.
				criteriaObject.getIncidentActions().setValue(UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsWorkResumed);
				// The flag is cleared so the criteria do not hold the same condition twice.
				criteriaObject.getWorkResumed().setValue(false);
			} else if (criteriaObject.getIsDelayed().getValue()) {
				// Delayed incidents map to their own actions choice.
				criteriaObject.getIncidentActions().setValue(UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsDelayed);
				// Cleared once it has moved into the actions field.
				criteriaObject.getIsDelayed().setValue(false);
			} else if (criteriaObject.getProcessingViolation().getValue()) {
				// Processing violations map to their own actions choice.
				criteriaObject.getIncidentActions().setValue(UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_ProcessingViolation);
				// Cleared once it has moved into the actions field.
				criteriaObject.getProcessingViolation().setValue(false);
			} else if (criteriaObject.getRqConfirmRequired().equals(3)) {
				// Maps value 3 to the unapproved-disconnect choice of the actions field.
				criteriaObject.getIncidentActions().setValue(UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_UnapprovedResourceDisconnect);
				// Both RqConfirmRequired branches reset the field to -1 once the value has moved
				// into the actions field.
				criteriaObject.getRqConfirmRequired().setValue(-1);
			} else if (criteriaObject.getRqConfirmRequired().equals(2)) {
				// Maps value 2 to the disconnect choice of the actions field.
				criteriaObject.getIncidentActions().setValue(UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_ResourceDisconnect);
				// Same reset to -1 as in the branch for value 3.
				criteriaObject.getRqConfirmRequired().setValue(-1);
			}

			/* Значения по умолчанию для пустого фильтра по типу */
			if (criteriaObject.getType().isEmpty()) {
				// When the incoming type filter is empty, only items at indices 1 and 0 are
				// preselected, unlike the three items a fresh form gets.
				criteriaObject.getType().getNotNullListItems().add(criteriaObject.getType().getValueTypeList().getListItemByIndex(1));
				// Second default item; this branch adds nothing at index 2.
				criteriaObject.getType().getNotNullListItems().add(criteriaObject.getType().getValueTypeList().getListItemByIndex(0));
			}
		}
		
		// The value returned by this getter and the next two is discarded, so these calls matter
		// only for any effect the getters themselves have on the criteria object.
		criteriaObject.getIsFakeIncident();
		// Return value unused, like the call above.
		criteriaObject.getIncidentActions();
		// Return value unused, like the two calls above.
		criteriaObject.getRegistrationType();
		// These limits of 100 selections run in both branches, so reused criteria objects get them
		// too.
		criteriaObject.getState().getValueTypeList().setMaxSelectedAmount(100);
		// Influence list limit of 100, as for state.
		criteriaObject.getInfluence().getValueTypeList().setMaxSelectedAmount(100);
		// Category list limit of 100.
		criteriaObject.getCategory().getValueTypeList().setMaxSelectedAmount(100);
		// Type list limit of 100; this runs after the default type items were added.
		criteriaObject.getType().getValueTypeList().setMaxSelectedAmount(100);
		// If the lower event-time bound has a non-zero hour, both bounds switch back to showing
		// time so a time of day chosen earlier stays visible. A bound at 08:30 has hour 8 and
		// shows time; one at 00:45 has hour 0 and stays date-only even though its minutes are not
		// zero.
		if ((!criteriaObject.getEventtimeFrom().isEmpty())
				&& (DateTimeUtils.get(criteriaObject.getEventtimeFrom().getValue(), Calendar.HOUR_OF_DAY) != 0)) {
			// Only the hour of the lower bound decides the display of both bounds.
			criteriaObject.getEventtimeFrom().getValueTypeDateTime().getUIExtension().setShowWithoutTime(false);
			// Upper bound follows the lower bound's display setting.
			criteriaObject.getEventtimeTo().getValueTypeDateTime().getUIExtension().setShowWithoutTime(false);
		}
		// Same hour test for the closure-time pair.
		if ((!criteriaObject.getClosuretimeFrom().isEmpty())
				&& (DateTimeUtils.get(criteriaObject.getClosuretimeFrom().getValue(), Calendar.HOUR_OF_DAY) != 0)) {
			// Lower closure bound shows time again.
			criteriaObject.getClosuretimeFrom().getValueTypeDateTime().getUIExtension().setShowWithoutTime(false);
			// Upper closure bound follows the lower one.
			criteriaObject.getClosuretimeTo().getValueTypeDateTime().getUIExtension().setShowWithoutTime(false);
		}

		// Fills the closure-code choice list from the data controller on every call, whether the
		// criteria are new or reused.
		criteriaObject.initClosureCodeList(getDataController().getClosureCodes());
		// When a closure code text is already set, the list selection is set to the index of the
		// item whose name equals that text, so the dropdown and the text field agree.
		if (!criteriaObject.getClosureCode().isEmpty()) {
			criteriaObject.getClosureCodeList().setValue(
					criteriaObject.getClosureCodeList().getValueTypeList().getListItemByName(
							criteriaObject.getClosureCode().getText()
					).getIndex()
			);
		}
		// The rule-name, initiator, responsible, step-responsible and source-host lists below are
		// each filled by a separate data-controller call every time this form is built.
		criteriaObject.initRuleNameList(getDataController().getRuleNames());
		// Initiator choices come from the data controller.
		criteriaObject.initInitiatorList(getDataController().getInitiators());
		// Responsible-user choices come from the data controller.
		criteriaObject.initResponsibleList(getDataController().getResponsibleUsers());
		// Step-responsible choices come from the data controller.
		criteriaObject.initStepResponsibleList(getDataController().getStepResponsibleUsers());
		// Source-host choices come from the data controller.
		criteriaObject.initSourceHostInfoList(getDataController().getSourceHostInfos());
		
		/* Подготовка метаданных для передачи форме */
		UcValueTypeComposition criteriaValueType = (UcValueTypeComposition) criteriaObject.getUcClass().getValueType();
		// The criteria field names come from the fields that UibIncident marks for the "criteria"
		// container; the matching value types travel with the form as an attribute.
		Collection<UcValueType> criteriaValueTypes = BusinessDataHandler.getValueTypesByFieldNames(criteriaValueType, criteriaValueTypeNames);
		// The same name list is turned into client field metas for a criteria-form target.
		List<IscUIFieldMeta> criteriaFields = IscUIHelper.convertUcValueTypes(criteriaValueType, criteriaValueTypeNames,
				IscUIHelper.TARGET_UI_CRITERIA_FORM, "uib");
		// Generic width and height go on first and the name-based calls after them, so the
		// specific settings override. IncidentActions spans three columns at width 760,
		// Closuretimeto spans two, and Orgunit shows a read-only style.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaFields, new Object[] {"width", 250, "height", 30});
		// Widens the combined actions field across three columns.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(criteriaFields, "fieldName", "Type_Incident_IncidentActions", new Object[] {"colSpan", 3, "width", 760});
		// Gives the upper closure-time bound two columns.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(criteriaFields, "fieldName", "Type_Incident_Closuretimeto", new Object[] {"colSpan", 2});
		// Sets the read-only display style for the org-unit field, which may be locked above.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(criteriaFields, "fieldName", "Type_Incident_Orgunit", new Object[] {"readOnlyDisplay", "readOnly"});
		// Grid columns come from the fields that UibIncident marks for the "grid" container.
		Collection<String> gridValueTypeNames = BusinessDataHandler.getFieldNamesFromDataContainerType(UibIncident.class, "grid");
		// A second empty incident carries the grid's own metadata changes, such as the responsible
		// caption and the org-unit select below.
		UibIncident gridMetaObject = getDataController().createEmptyUcObject(
				Constants.UIB_DOMAINID, UibIncident.class);
		// The responsible-user column takes its caption from the criteria form's responsible list,
		// so column and filter share a label.
		gridMetaObject.getResponsibleUser().getValueType().getUIExtension().setCaption(
				criteriaObject.getResponsibleList().getValueType().getUIExtension().getCaption());
		// The org-unit column selects the NOTE column through the ___ALIAS___ token used by every
		// select expression in this class.
		gridMetaObject.getOrgunit().getValueType().getDBExtension().setDbSelect("___ALIAS___.NOTE");
		UcValueTypeComposition gridValueType = (UcValueTypeComposition) gridMetaObject.getUcClass().getValueType();
		// Value types are looked up from the grid field names before the two extra types are added
		// below.
		Collection<UcValueType> gridValueTypes = BusinessDataHandler.getValueTypesByFieldNames(gridValueType, gridValueTypeNames);
		// The columns are built here, before the adds that follow, so Deadlinetime,
		// ResponsibleUser and OriginalInfluence end up in the gridValueTypes attribute but not in
		// gridFields.
		List<IscUIFieldMeta> gridFields = IscUIHelper.convertUcValueTypes(gridValueType, gridValueTypeNames,
				IscUIHelper.TARGET_UI_GRID, "uib");
		// Extra value type sent with the grid attribute, with no matching column.
		gridValueTypes.add(gridMetaObject.getDeadlinetime().getValueType());
		// Responsible-user type added the same way.
		gridValueTypes.add(gridMetaObject.getResponsibleUser().getValueType());
		// Row height 35 for every grid column, before the per-column tweaks below.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(gridFields, new Object[] {"height", 35});
		// Event time is the initial descending sort and uses a client-side date-time sort
		// normalizer; it is also centered.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_Incident_Eventtime",
				new Object[] {"sortDirection", "descending", "method:sortNormalizer", "IscHelper.dateTimeSortNormalizer", "align", "center"});
		// Closure time is only centered.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(gridFields, "fieldName", "Type_Incident_Closuretime",
				new Object[] {"align", "center"});
		
		/* Создание и настройка UI-объекта формы поиска инцидентов */
		UIAnyWrapper searchFormWrapper = new UIAnyWrapper(
				IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
					newIscUIObject("uibIncidentSearchForm.template"));
		
		/* Создание и настройка UI-объекта формы критериев поиска */
		IscUIObject searchFormFormUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibIncidentCriteriaForm.template");
		// The outer wrapper's object keeps the criteria form under the property name
		// "searchFormForm".
		searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormForm", searchFormFormUIObject);
		// The criteria object itself rides along as an attribute, next to its value types.
		searchFormFormUIObject.setAttribute("criteria", criteriaObject);
		// The value types found for the criteria field names are attached as well.
		searchFormFormUIObject.setAttribute("criteriaValueTypes", criteriaValueTypes);
		// Only the incident search form sets this cell padding of 5; the task search form does
		// not.
		searchFormFormUIObject.setProperty("cellPadding", 5);
		// The field metas built and styled above become the form's data source fields.
		searchFormFormUIObject.setProperty("dataSourceFields", criteriaFields);
		// The criteria form gets its own event manager from the shared builder.
		searchFormFormUIObject.setEventManager(getUIEventManagerBuilder().getIncidentSearchFormCriteriaEventManager());
		
		/* Создание и настройка UI-объекта списка инцидентов */
		IscUIObject searchFormListUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibIncidentListGrid.template");
		// The result grid sits under the property name "searchFormListGrid" next to the criteria
		// form.
		searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormListGrid", searchFormListUIObject);
		// OriginalInfluence is taken from criteriaObject rather than gridMetaObject and joins the
		// grid value types after the columns were built.
		gridValueTypes.add(criteriaObject.getOriginalInfluence().getValueType());
		searchFormListUIObject.setAttribute("gridValueTypes", gridValueTypes);
		searchFormListUIObject.setProperty("dataSourceFields", gridFields);
		// The grid fetches data as soon as it is shown.
		searchFormListUIObject.setProperty("autoFetchData", true);
		// The initial sort uses the event-time value type name, which matches the column set to
		// sort descending above.
		searchFormListUIObject.setProperty("sortField", gridMetaObject.getEventtime().getValueType().getName());
		// Descending sort again, this time on the grid itself.
		searchFormListUIObject.setProperty("sortDirection", "descending");

		/* Разрешение на создание нового инцидента */
		SozUserRole role = (SozUserRole) (Object) request.getSession().getUcSession().getRole();
		// The create button shows only on a fresh form, and only for a global operator or for an
		// org-unit operator whose session has a company id. An org-unit operator with a null
		// company id, or anyone reopening with a criteriaObject, keeps it hidden.
		if ((role.isOperatorGlobal() || 
				(role.isOperatorOrgunit() && (request.getSession().getUcSession().getCompanyId() != null))) &&
			request.getAttribute("criteriaObject") == null) {
			// "inherit" makes the button take the visibility of its parent.
			searchFormListUIObject.setProperty("createIncident_visibility", "inherit");
		}
		
		/* Настройка данных формы поиска */
		searchFormWrapper.getData().getAnyUIObject().setProperty("criteriaFormExpanded", request.getAttribute("criteriaObject") == null);
		// One event manager, built for the wrapper, serves the search form and receives the data
		// controller before use.
		AIncidentAnyWrapperEventManager incidentSearchFormEventManager = getUIEventManagerBuilder().getIncidentSearchFormEventManager(searchFormWrapper);
		// The data controller is set before the manager is attached to any widget.
		incidentSearchFormEventManager.setDataController(getDataController());
		// The result grid uses the wrapper's event manager rather than one of its own.
		searchFormListUIObject.setEventManager(incidentSearchFormEventManager);
		// The wrapper's own object reuses the grid's manager, so events from both go to the same
		// instance.
		searchFormWrapper.getData().getAnyUIObject().setEventManager(searchFormListUIObject.getEventManager());

		/* Формирование ответа */
		SOZResponse response = new SOZResponse();
		// The response carries only the wrapper; every nested widget is reached through its
		// properties.
		response.setWrapper(searchFormWrapper);
		// A new SOZResponse is built on each call.
		return(response);
	}

	/* Загрузка контейнеров UI-элементов формы поиска задач */
	public SOZResponse loadTasksSearchForm(SOZRequest request) throws SOZException {
		/* Получение имен критериев поиска */
		Collection<String> criteriaValueTypeNames = TextUtils.string2StringCollection(
				"Type_Incident_Orgunit," +
				"Type_Incident_TaskType," +
				"Type_Incident_IsOperatorDelayed", ",");

		/* Создание объекта критериев поиска */
		UibIncident criteriaObject = getDataController().createEmptyUcObject(
				Constants.UIB_DOMAINID, UibIncident.class);
		
		/* Настройка отображения полей */
		criteriaObject.getOrgunit().getValueTypeList().getUIExtension().setShowNotes(true);
		
		// Return value discarded, as with the bare getter calls in the incident search form.
		criteriaObject.getIsOperatorDelayed();
		/** Типы задач */
		criteriaObject.getTaskType().getValueTypeList().setMaxSelectedAmount(100);
		// IsTask set to true tells this criteria object apart from an incident search criteria
		// object, which leaves the field untouched.
		criteriaObject.getIsTask().setValue(true);

		/* Проверка возможности выборки всех зон ответственности */
		SozUserRole role = (SozUserRole) (Object) request.getSession().getUcSession().getRole();
		// Same org-unit lock as in the incident search form: non-global roles are pinned to the
		// parsed company id.
		if (!(role.isOperatorGlobal())) {
			// A null or non-numeric company id fails here and becomes the SOZException below.
			try {
				// The company id becomes the fixed org-unit filter.
				criteriaObject.getOrgunit().setValue(Integer.parseInt(request.getSession().getUcSession().getCompanyId()));
				// Read-only, so the filter cannot be widened.
				criteriaObject.getOrgunit().getValueTypeList().getUIExtension().setReadOnly(true);
			} catch (Exception exc) {
				// Same error code and message as in the incident search form.
				throw new SOZException(Constants.ERROR_ILLEGAL_PARAMETERS, "Невозможно определить зону ответственности текущего пользователя " +
						"(требуется для поиска инцидентов).", true);
			}
		}

		/* Подготовка метаданных для передачи форме */
		UcValueTypeComposition criteriaValueType = (UcValueTypeComposition) criteriaObject.getUcClass().getValueType();
		// Only three criteria fields are shown: org unit, task type and the operator-delayed flag.
		Collection<UcValueType> criteriaValueTypes = BusinessDataHandler.getValueTypesByFieldNames(criteriaValueType, criteriaValueTypeNames);
		// Field metas for the three criteria names.
		List<IscUIFieldMeta> criteriaFields = IscUIHelper.convertUcValueTypes(criteriaValueType, criteriaValueTypeNames,
				IscUIHelper.TARGET_UI_CRITERIA_FORM, "uib");
		// Task criteria fields are 295 wide, against 250 in the incident search form.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaFields, new Object[] {"width", 295, "height", 30});
		// Starts from the same "grid" field set as incident search and adds the task-type column
		// to it.
		Collection<String> gridValueTypeNames = BusinessDataHandler.getFieldNamesFromDataContainerType(UibIncident.class, "grid");
		// TaskType is the column whose select is replaced by the CASE expression built below.
		gridValueTypeNames.add("Type_Incident_TaskType");
		// A separate empty incident carries the grid's metadata changes.
		UibIncident gridMetaObject = getDataController().createEmptyUcObject(
				Constants.UIB_DOMAINID, UibIncident.class);
		// Same NOTE select for the org-unit column as in incident search.
		gridMetaObject.getOrgunit().getValueType().getDBExtension().setDbSelect("___ALIAS___.NOTE");

		// The session user id is the basis for the ownership tests inside the CASE expression.
		String userId = request.getSession().getUcSession().getUserId();
		/* Экранирование кавычек для подстановки в SQL */
		String sqlUserId = StringUtils.replace(userId, "'", "''");
		// Builds a SQL CASE that labels each row with a task-type item name. SQL uses the first
		// WHEN that matches, so the order of the appends below sets priority, and rows matching
		// none get an empty string.
		StringBuilder taskTypeDbSelect = new StringBuilder("case ");
		// The registration WHEN is added only for org-unit or global operators who also have a
		// non-empty Griib id, found through the controller registered as "uibGriib".
		if ((role.isOperatorOrgunit() || role.isOperatorGlobal()) &&
			!StringUtils.isEmpty(
					(
						getDataController().getController(
								"uibGriib",
								GriibController.class))
					.getUserGriibId(userId, null))) {
			// Labels matching rows with the name of the RegisterIncident task-type item; the
			// numbers are written into the SQL as literals.
			taskTypeDbSelect.append(
					"when ___ALIAS___.STATE = " + 0 + " and " +
							"___ALIAS___.IORDER is not null then '" + gridMetaObject.getTaskType().getValueTypeList().getListItemByIndex(UibIncidentHelperFields.FIELD_Type_Incident_TaskType_RegisterIncident).getName() + "' ");
		}
		// User ids are written into the SQL with single quotes doubled, so an id such as ab'c
		// appears as 'ab''c'. This WHEN covers rows whose processing order is owned by the user
		// and which have a matching step.
		taskTypeDbSelect.append(
				"when ___ALIAS___.STATE > " + 0 + " and exists (" + 
						"\tselect po.OBJECTID from UIB_IORDER po, UIB_STEP st " +
						"\twhere ___ALIAS___.PROCESSINGORDER = po.OBJECTID and " +
						"\t\tpo.RESPONSIBLE = '" + sqlUserId + "' and " +
						"\t\tpo.OBJECTID = st.SORDER and st.STATE < " + 1 + " and not st.TYPE in (" + 0 + ", " + 5 + "))" +
						"then '" + gridMetaObject.getTaskType().getValueTypeList().getListItemByIndex(UibIncidentHelperFields.FIELD_Type_Incident_TaskType_ProcessIncident).getName() + "' ");
		// Next in priority: some step of the processing order has the user as its responsible.
		taskTypeDbSelect.append(
				"when ___ALIAS___.STATE > " + 0 + " and exists (" +
						"\tselect po.OBJECTID from UIB_IORDER po, UIB_STEP st " +
						"\twhere ___ALIAS___.PROCESSINGORDER = po.OBJECTID and " +
						"\t\tpo.OBJECTID = st.SORDER and " +
						"\t\tst.RESPONSIBLE = '" + sqlUserId + "' and " +
						"\t\tst.STATE = " + 1 + ")" +
						"then '" + gridMetaObject.getTaskType().getValueTypeList().getListItemByIndex(UibIncidentHelperFields.FIELD_Type_Incident_TaskType_ProcessStep).getName() + "' ");
		// Last labelled case: a state test plus an order owned by the user.
		taskTypeDbSelect.append(
				"when ___ALIAS___.STATE = " + 6 + " and exists (" +
						"\tselect po.OBJECTID from UIB_IORDER po, UIB_STEP st " +
						"\twhere ___ALIAS___.PROCESSINGORDER = po.OBJECTID and " +
						"\t\tpo.RESPONSIBLE = '" + sqlUserId + "')" +
						"then '" + gridMetaObject.getTaskType().getValueTypeList().getListItemByIndex(UibIncidentHelperFields.FIELD_Type_Incident_TaskType_CloseIncident).getName() + "' ");
		// Rows matching no WHEN get an empty label.
		taskTypeDbSelect.append(
				"else '' end");
		// The task-type column now computes its value with this CASE instead of its default
		// select.
		gridMetaObject.getTaskType().getValueType().getDBExtension().setDbSelect(taskTypeDbSelect.toString());
		// The column's join is cleared, so no join is made for it.
		gridMetaObject.getTaskType().getValueType().getDBExtension().setDbJoin(null);
		// Grid value types come from the metadata object that holds the CASE select.
		UcValueTypeComposition gridValueType = (UcValueTypeComposition) gridMetaObject.getUcClass().getValueType();
		// These value types include the TaskType type with the CASE select, and they travel to the
		// grid as an attribute.
		Collection<UcValueType> gridValueTypes = BusinessDataHandler.getValueTypesByFieldNames(gridValueType, gridValueTypeNames);
		// Built with the overload that takes no "uib" argument, unlike every other grid and form
		// conversion in this class.
		Collection<IscUIFieldMeta> gridFields = IscUIHelper.convertUcValueTypes(gridValueType, gridValueTypeNames,
				IscUIHelper.TARGET_UI_GRID);
		// As in incident search, these two types go only into the attribute, after the columns
		// were built.
		gridValueTypes.add(gridMetaObject.getDeadlinetime().getValueType());
		// The responsible-user type is added the same way.
		gridValueTypes.add(gridMetaObject.getResponsibleUser().getValueType());
		
		/* Создание и настройка UI-объекта формы поиска задач */
		UIAnyWrapper searchFormWrapper = new UIAnyWrapper(
				IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
					newIscUIObject("uibIncidentSearchForm.template"));
		
		/* Создание и настройка UI-объекта формы критериев поиска */
		IscUIObject searchFormFormUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibIncidentCriteriaForm.template");
		// The task search reuses the incident search templates and property names.
		searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormForm", searchFormFormUIObject);
		// Criteria object and its value types go on the form as attributes.
		searchFormFormUIObject.setAttribute("criteria", criteriaObject);
		// The value types of the three criteria names.
		searchFormFormUIObject.setAttribute("criteriaValueTypes", criteriaValueTypes);
		// No cell padding is set here, unlike in incident search.
		searchFormFormUIObject.setProperty("dataSourceFields", criteriaFields);
		// Same criteria event-manager source as in incident search.
		searchFormFormUIObject.setEventManager(getUIEventManagerBuilder().getIncidentSearchFormCriteriaEventManager());
		
		/* Создание и настройка UI-объекта списка инцидентов */
		IscUIObject searchFormListUIObject = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibIncidentListGrid.template");
		// The result grid sits under the same property name as in incident search.
		searchFormWrapper.getData().getAnyUIObject().setProperty("searchFormListGrid", searchFormListUIObject);
		// The grid value types include the task-type CASE select.
		searchFormListUIObject.setAttribute("gridValueTypes", gridValueTypes);
		// Columns from the conversion above.
		searchFormListUIObject.setProperty("dataSourceFields", gridFields);
		// The grid loads as soon as it is shown.
		searchFormListUIObject.setProperty("autoFetchData", true);
		// Initial sort on event time.
		searchFormListUIObject.setProperty("sortField", gridMetaObject.getEventtime().getValueType().getName());
		// Sorted newest first.
		searchFormListUIObject.setProperty("sortDirection", "descending");
		
		/* Настройка данных формы поиска */
		AIncidentAnyWrapperEventManager incidentSearchFormEventManager = getUIEventManagerBuilder().getIncidentSearchFormEventManager(searchFormWrapper);
		// The data controller must be set before the manager handles events.
		incidentSearchFormEventManager.setDataController(getDataController());
		// Only the grid receives this manager; nothing here sets an event manager on the wrapper's
		// object or sets the create button and criteriaFormExpanded properties.
		searchFormListUIObject.setEventManager(incidentSearchFormEventManager);

		/* Формирование ответа */
		SOZResponse response = new SOZResponse();
		// The response carries only the wrapper.
		response.setWrapper(searchFormWrapper);
		// Returned to the caller.
		return(response);
	}

	/* Загрузка контейнеров UI-элементов формы регистрации нового инцидента */
	public SOZResponse loadNewIncidentForm(SOZRequest request) throws SOZException {
		/* Подготовка списков полей формы */
		List<String> newIncidentValueTypeNames = TextUtils.string2StringCollection(
				"Type_Incident_ShortDescription," +
				"Type_Incident_Type," +
				"Type_Incident_Category," +
				"Type_Incident_Influence," +
				"Type_Incident_Orgunit," +
				"Type_Incident_Eventtime," +
				"Type_Incident_Deadlinetime," +
				"Type_Incident_Description," +
				"Type_Incident_Initiator," +
				"Type_Incident_IpAddress," +
				"Type_Incident_PcName," +
				"Type_Incident_OsVersion," +
				"Type_Incident_SozAgentInstalled," +
				"Type_Incident_PoKAVInstalled," +
				"Type_Incident_AntivirusUpdateDate," +
				"Type_File", ",");	
		
		/* Формирование массивов значений полей формы */
		UibIncident incident = (UibIncident) request.getAttribute("incident");
		/* Показывать примечания элементов списка подразделений */
		incident.getOrgunit().getValueTypeList().getUIExtension().setShowNotes(true);
		// Event time and deadline are shown but cannot be edited on the registration form.
		incident.getEventtime().getValueType().getUIExtension().setReadOnly(true);
		// Deadline is read-only, like event time.
		incident.getDeadlinetime().getValueType().getUIExtension().setReadOnly(true);
		// Return value discarded; the file field is the Type_File entry named in the field list.
		incident.getFirstFile();
		// Field metadata comes from the incident's own value composition, not from a fresh empty
		// object.
		UcValueTypeComposition incidentValueType = (UcValueTypeComposition) incident.getValue().getValueType();
		// Value types for the 16 names, attached later as "valueTypes".
		Collection<UcValueType> newIncidentValueTypes = BusinessDataHandler.getValueTypesByFieldNames(incidentValueType, newIncidentValueTypeNames);
		// The insert positions below rely on these metas following the name list in order, one
		// meta per name.
		List<IscUIFieldMeta> newIncidentFields = IscUIHelper.convertUcValueTypes(incidentValueType, newIncidentValueTypeNames,
				IscUIHelper.TARGET_UI_FORM, "uib");
		// Each section header comes from a section item template and names the fields it groups.
		IscUIFieldMeta sectionSystem = IscUIFieldMetaFactory.getIscUIObjectFactory().
				getTemplate("uibFieldMetaSectionItem.fld");
		// The system section groups the six node fields, from IpAddress to AntivirusUpdateDate.
		sectionSystem.setProperty("sectionName", "sectionSystem").
				setProperty("sectionCaption", "Доп. сведения").
					setProperty("fieldNames",
							TextUtils.string2StringCollection("Type_Incident_IpAddress,Type_Incident_PcName," +
								"Type_Incident_OsVersion,Type_Incident_SozAgentInstalled,Type_Incident_PoKAVInstalled,Type_Incident_AntivirusUpdateDate", ","));
		// A second section header from the same template, for attachments.
		IscUIFieldMeta sectionFiles = IscUIFieldMetaFactory.getIscUIObjectFactory().
				getTemplate("uibFieldMetaSectionItem.fld");
		// The attachments section contains only Type_File.
		sectionFiles.setProperty("sectionName", "sectionFiles").
				setProperty("sectionCaption", "Вложения").
					setProperty("fieldNames",
							TextUtils.string2StringCollection("Type_File", ","));
		// IpAddress is at index 9 of the name list, so the system section header is inserted at 9
		// and comes right before the IpAddress field.
		newIncidentFields.add(newIncidentValueTypeNames.indexOf("Type_Incident_IpAddress"), sectionSystem);
		// Type_File is at index 15, but the insert above shifted its meta to 16, so 15 + 1 = 16
		// puts the attachments header right before it.
		newIncidentFields.add(newIncidentValueTypeNames.indexOf("Type_File") + 1, sectionFiles);
		// Default height 30 for every field, section headers included, before the type-based
		// overrides.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(newIncidentFields, new Object[] {"height", 30});
		// Text areas get height 120.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(newIncidentFields, "type", "textArea", new Object[] {"height", 120});
		// Sections are 650 wide, use their own header style and start collapsed.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(newIncidentFields, "type", "section", new Object[] {"width", 650,
				"sectionHeaderClass", "uibFormSectionHeader", "sectionExpanded", false});
		// The file field has no title and spans two columns.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(newIncidentFields, "fieldName", "Type_File", new Object[] {"showTitle", false, "colSpan", 2});
		// Changing the org unit calls a client-side handler named in the property.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(newIncidentFields, "fieldName", "Type_Incident_Orgunit", new Object[] {"method:changed", "IscHelper.newIncidentOrgunitChanged"});
		
		/* Создание и настройка UI-объекта формы регистрации нового инцидента */
		UIAnyWrapper formWrapper = new UIAnyWrapper(
				IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
					newIscUIObject("uibNewIncidentForm.template"));
		// The registration form is the wrapper's own object, not a nested widget.
		IscUIObject formUIObject = formWrapper.getData().getAnyUIObject();
		// The incident from the request becomes the form's attribute and is what the form shows.
		formUIObject.setAttribute("incident", incident);
		// Value types for the field names.
		formUIObject.setAttribute("valueTypes", newIncidentValueTypes);
		// Field metas, including the two section headers.
		formUIObject.setProperty("dataSourceFields", newIncidentFields);
		
		/* Создание обработчиков событий кнопок на форме */
		AIncidentAnyWrapperEventManager eventManager = getUIEventManagerBuilder().getNewIncidentFormEventManager(formWrapper);
		// The data controller goes into the manager before it is attached.
		eventManager.setDataController(getDataController());
		// Button events on the form go to this manager.
		formUIObject.setEventManager(eventManager);

		/* Формирование ответа */
		SOZResponse response = new SOZResponse();
		// The response carries only the wrapper.
		response.setWrapper(formWrapper);
		// Returned to the caller.
		return(response);
	}
	
	/* Загрузка контейнеров UI-элементов формы инцидента */
	public SOZResponse loadIncidentForm(SOZRequest request) throws SOZException {
		// The incident must be present: it is dereferenced at once in the previewMode test.
		UibIncident incident = request.getAttribute("incident", UibIncident.class);
		// The action name takes part in both the previewMode and readOnly decisions.
		String action = request.getAction();
		// Preview mode needs both a previewMode request value that Boolean.parseBoolean reads as
		// true ("TRUE" counts, "yes" does not) and one of: external, action display/delete/view,
		// sent to ESPP, or state not 0. For example, previewMode=true with action edit on a
		// non-external, unsent incident in state 0 gives false.
		boolean previewMode = ((request.get("previewMode") != null) ? Boolean.parseBoolean(request.get("previewMode")) : false) &&
				(
						(incident.getExternal().getValue()) || action.equals("display") || action.equals("delete") || action.equals("view") ||
						(incident.getSendToESPP().getValue()) || !incident.getState().equals(0)
				);

		// The role is later attached to the form as an attribute.
		SozUserRole role = (SozUserRole) (Object) request.getSession().getUcSession().getRole();

		// A phase may be absent; its presence switches the history list between phase and step
		// columns.
		UibIncidentPhase incidentPhase = request.getAttribute("incidentPhase", UibIncidentPhase.class);
		// The step is dereferenced below without a null check, so it must be present even when a
		// phase is given.
		UibStep incidentStep = request.getAttribute("incidentStep", UibStep.class);
		// Every incident-card field meta is taken from this composition.
		UcValueTypeComposition incidentValueType = (UcValueTypeComposition) incident.getValue().getValueType();

		// Настройка отображения полей
		/* Показывать примечания элементов списка подразделений */
		incident.getOrgunit().getValueTypeList().getUIExtension().setShowNotes(true);
		// The process-order field shows as a reference, and a link is added to it later if it has
		// a value.
		incident.getIorder().getValueTypeObject().getUIExtension().setShowReference(true);
		// The org unit cannot be edited on the incident card.
		incident.getOrgunit().getValueTypeList().getUIExtension().setReadOnly(true);

		// Экранирование текстовых полей шагов для вывода в HTML
		incidentStep.getProtocol().getValueTypeText().getDBExtension().setDbSelect(
				"case when a.___RELATIONALCOLUMN___" +
				" is null then '' " +
				"else replace(replace(replace(replace(a.___RELATIONALCOLUMN___, '\\', '\\\\'), '\n', '<br />'), '''', '\\'''), '\"', '\\\"') end"
		);
		// Step text columns are read through a CASE: null becomes an empty string; otherwise
		// backslashes are doubled first, then newlines become <br />, single quotes become \' and
		// double quotes become \". Backslashes come first so those added later are not doubled.
		// For example, a'b followed by a newline and c reads as a\'b<br />c.
		incidentStep.getTask().getValueTypeText().getDBExtension().setDbSelect(
				"case when a.___RELATIONALCOLUMN___" +
				" is null then '' " +
				"else replace(replace(replace(replace(a.___RELATIONALCOLUMN___, '\\', '\\\\'), '\n', '<br />'), '''', '\\'''), '\"', '\\\"') end"
		);
		// The same escaping expression is applied to the actions text.
		incidentStep.getActions().getValueTypeText().getDBExtension().setDbSelect(
				"case when a.___RELATIONALCOLUMN___" +
				" is null then '' " +
				"else replace(replace(replace(replace(a.___RELATIONALCOLUMN___, '\\', '\\\\'), '\n', '<br />'), '''', '\\'''), '\"', '\\\"') end"
		);
		// The same escaping expression is applied to the incident reason text.
		incidentStep.getIncidentReason().getValueTypeText().getDBExtension().setDbSelect(
				"case when a.___RELATIONALCOLUMN___" +
				" is null then '' " +
				"else replace(replace(replace(replace(a.___RELATIONALCOLUMN___, '\\', '\\\\'), '\n', '<br />'), '''', '\\'''), '\"', '\\\"') end"
		);
		// The same escaping expression is applied to the report text.
		incidentStep.getReport().getValueTypeText().getDBExtension().setDbSelect(
				"case when a.___RELATIONALCOLUMN___" +
				" is null then '' " +
				"else replace(replace(replace(replace(a.___RELATIONALCOLUMN___, '\\', '\\\\'), '\n', '<br />'), '''', '\\'''), '\"', '\\\"') end"
		);

		// Переименование
		incidentStep.getResponsibleUser().getValueType().getUIExtension().setCaption("Исполнитель");
		// These captions apply to the step value types used by the step list columns.
		incidentStep.getActions().getValueType().getUIExtension().setCaption("Рекомендуемые действия");
		// Report is labelled as the solution.
		incidentStep.getReport().getValueType().getUIExtension().setCaption("Решение");
		// Type is labelled as the task.
		incidentStep.getType().getValueType().getUIExtension().setCaption("Задание");

		// Подготовка списков полей формы
		List<String> topFormValueTypeNames = TextUtils.string2StringCollection(
				"Type_Incident_Inumber," +
				"Type_Incident_UibNumber," +
				"Type_Incident_State," +
				"Type_Incident_ShortDescription", ",");
		// In preview mode the four top fields are repeated at the head of the detail list.
		// Optional fields are added only when they have a value, and the six node fields only
		// while state is 0, the ESPP number is empty and the incident is not sent. For example, a
		// state-2 incident with only a rule name set gets the eleven fixed fields plus RuleName
		// and RuleDescription.
		List<String> detailFormValueTypeNames = TextUtils.string2StringCollection((previewMode ?
				"Type_Incident_Inumber," +
				"Type_Incident_UibNumber," +
				"Type_Incident_State," +
				"Type_Incident_ShortDescription," :
				"") +
				"Type_Incident_Description," +
				"Type_Incident_Type," +
				"Type_Incident_Category," +
				"Type_Incident_Influence," +
				"Type_Incident_Orgunit," +
				"Type_Incident_Eventtime," +
				"Type_Incident_UibRegisterTime," +
				"Type_Incident_Deadlinetime," +
				"Type_Incident_Closuretime," +
				"Type_Incident_ClosureCode," +
				"Type_Incident_Initiator," +
				(incident.getIorder().isEmpty() ? "" : "Type_Incident_Iorder,") +
				(incident.getSourceHostInfo().isEmpty() ? "" : "Type_Incident_SourceHostInfo,") +
				(incident.getSourceHost().isEmpty() ? "" : "Type_Incident_SourceHost,") +
				(incident.getRuleName().isEmpty() ? "" : "Type_Incident_RuleName,Type_Incident_RuleDescription,") +
				(incident.getConfirmDisconnectActions().isEmpty() ? "" : "Type_Incident_ConfirmDisconnectActions,") +
				(incident.getConfirmConnectActions().isEmpty() ? "" : "Type_Incident_ConfirmConnectActions,") +
				(incident.getConfirmClosureActions().isEmpty() ? "" : "Type_Incident_ConfirmClosureActions,") +
				(incident.getProcessingViolationReason().isEmpty() ? "" : "Type_Incident_ProcessingViolationReason,") +
				((incident.getState().equals(Integer.valueOf(0))) && incident.getEsppNumber().isEmpty() && !incident.getSendToESPP().getValue() ?
						"Type_Incident_IpAddress," +
						"Type_Incident_PcName," +
						"Type_Incident_OsVersion," +
						"Type_Incident_SozAgentInstalled," +
						"Type_Incident_PoKAVInstalled," +
						"Type_Incident_AntivirusUpdateDate" : ""), ",");
		// Contact fields for the Griib details, the operator and the responsible user, shown as
		// their own form.
		List<String> responsibleUserFormValueTypeNames = TextUtils.string2StringCollection(
				"Type_Incident_GriibDetails," +
				"Type_Incident_Operator," +
				"Type_Incident_OperatorEmail," +
				"Type_Incident_OperatorPhone," +
				"Type_Incident_ResponsibleUser," +
				"Type_Incident_ResponsibleUserEmail," +
				"Type_Incident_ResponsibleUserPhone", ",");
		// The attachment form has one field per file value of the incident, named after its value
		// type, so an incident with no files gets an empty list.
		List<String> attachmentsFormValueTypeNames = new ArrayList<String>();
		// Reading file values can throw UCatalogException, the only exception caught in this
		// method.
		try {
			// Each file value adds its value-type name, in the order they are returned.
			for (UcValueFile valueFile: incident.getFileValues()) {
				// The type name is the key used by the later lookup in the incident composition.
				attachmentsFormValueTypeNames.add(valueFile.getValueType().getName());
			}
		} catch (UCatalogException ucexc) {
			// The catalog failure is re-thrown as a SOZException with the database-access code and
			// the original exception.
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
		// With a phase the history list uses 14 phase fields; without one it uses 9 step fields.
		// The widths set further down rely on both lists having at least four columns.
		List<String> incidentPhaseListValueTypeNames = TextUtils.string2StringCollection(
				(incidentPhase != null ?
					"Type_IncidentPhase_EsppNumber," +
					"Type_IncidentPhase_Type," +
					"Type_IncidentPhase_ResponsibleUser," +
					"Type_IncidentPhase_State," +
					"Type_IncidentPhase_ShortDescription," +
					"Type_IncidentPhase_Description," +
					"Type_IncidentPhase_Protocol," +
					"Type_IncidentPhase_Solution," +
					"Type_IncidentPhase_Orgunit," +
					"Type_IncidentPhase_Griib," +
					"Type_IncidentPhase_Deadlinetime," +
					"Type_IncidentPhase_Opentime," +
					"Type_IncidentPhase_TimeActualStart," +
					"Type_IncidentPhase_TimeActualEnd" :
				"Type_Step_StepNumber," +
				"Type_Step_Type," +
				"Type_Step_ResponsibleUser," +
				"Type_Step_State," +
				"Type_Step_Task," +
				"Type_Step_Actions," +
				"Type_Step_IncidentReason," +
				"Type_Step_Report," +
				"Type_Step_Protocol"), ",");

		// Collects the top, detail and responsible field metas so shared styling can be applied
		// once. Attachment, history and node metas are not in it.
		List<IscUIFieldMeta> allFormFields = new ArrayList<IscUIFieldMeta>();
		// The top form's value types, attached later under "topForm".
		Collection<UcValueType> topFormValueTypes = BusinessDataHandler.getValueTypesByFieldNames(incidentValueType, topFormValueTypeNames);
		// Metas for number, state and short description.
		List<IscUIFieldMeta> topFormFields = IscUIHelper.convertUcValueTypes(incidentValueType, topFormValueTypeNames,
				IscUIHelper.TARGET_UI_FORM, "uib");
		// Top fields go first into the shared styling list.
		allFormFields.addAll(topFormFields);
		// Detail value types, attached later under "detailForm" together with OriginalInfluence.
		Collection<UcValueType> detailFormValueTypes = BusinessDataHandler.getValueTypesByFieldNames(incidentValueType, detailFormValueTypeNames);
		// Detail metas, whose field set depends on preview mode and on which optional values are
		// present.
		List<IscUIFieldMeta> detailFormFields = IscUIHelper.convertUcValueTypes(incidentValueType, detailFormValueTypeNames,
				IscUIHelper.TARGET_UI_FORM, "uib");
		// Detail fields join the shared styling list.
		allFormFields.addAll(detailFormFields);
		// Contact value types, attached later under "responsibleUserForm".
		Collection<UcValueType> responsibleUserFormValueTypes = BusinessDataHandler.getValueTypesByFieldNames(incidentValueType, responsibleUserFormValueTypeNames);
		// Contact metas, styled with the shared defaults.
		List<IscUIFieldMeta> responsibleUserFormFields = IscUIHelper.convertUcValueTypes(incidentValueType, responsibleUserFormValueTypeNames,
				IscUIHelper.TARGET_UI_FORM, "uib");
		// Contact fields join the shared styling list.
		allFormFields.addAll(responsibleUserFormFields);
		// Attachment value types are looked up in the incident composition by file type name.
		Collection<UcValueType> attachmentsFormValueTypes = BusinessDataHandler.getValueTypesByFieldNames(incidentValueType, attachmentsFormValueTypeNames);
		// Attachment metas get no shared styling here; customizeAttachmentFields runs on the event
		// manager at the end.
		List<IscUIFieldMeta> attachmentsFormFields = IscUIHelper.convertUcValueTypes(incidentValueType, attachmentsFormValueTypeNames,
				IscUIHelper.TARGET_UI_FORM, "uib");
		// The composition comes from the phase when there is one, otherwise from the step,
		// matching the choice of field names above.
		Collection<UcValueType> incidentPhaseListValueTypes = BusinessDataHandler.getValueTypesByFieldNames(
				((UcValueTypeComposition) (incidentPhase != null ? incidentPhase : incidentStep).getValue().getValueType()), incidentPhaseListValueTypeNames);
		// History list metas are built for a grid target, not a form.
		List<IscUIFieldMeta> incidentPhaseListFields = IscUIHelper.convertUcValueTypes((UcValueTypeComposition) (incidentPhase != null ? incidentPhase : incidentStep).getValue().getValueType(),
				incidentPhaseListValueTypeNames, IscUIHelper.TARGET_UI_GRID, "uib");

		// A fresh node object supplies nine column value types for the node list; its values are
		// not used here.
		UibNodeObject nodeObject = new UibNodeObject();
		// The order of this array sets the column order that the width settings below index into.
		UcValueTypeContainer incidentNodeValueTypesContainer = new UcValueTypeContainer(new UcValueType[] {
				nodeObject.getIpAddressType(),
				nodeObject.getPcNameType(),
				nodeObject.getOsVersionType(),
				nodeObject.getStatusType(),
				nodeObject.getTypeType(),
				nodeObject.getZoneType(),
				nodeObject.getSozAgentInstalledType(),
				nodeObject.getPoKAVInstalledType(),
				nodeObject.getAntivirusUpdateDateType()});

		// Nine grid metas, one per node value type, in array order.
		List<IscUIFieldMeta> incidentNodeListFields = IscUIHelper.convertUcValueTypes(incidentNodeValueTypesContainer,
				IscUIHelper.TARGET_UI_GRID, "uib");

		/* Создание и настройка UI-объекта формы инцидента */
		UIAnyWrapper formWrapper = new UIAnyWrapper(
				IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
					newIscUIObject(previewMode ? "uibIncidentViewForm.template" : "uibIncidentForm.template"));
		// The wrapper was built from the view template in preview mode and from the editable
		// template otherwise.
		IscUIObject formUIObject = formWrapper.getData().getAnyUIObject();
		// The client form receives the computed preview flag.
		formUIObject.setAttribute("previewMode", previewMode);
		// The incident is attached whole, next to the value-type map.
		formUIObject.setAttribute("incident", incident);
		// Six entries are put in although the map was created with capacity 5; HashMap grows as
		// needed.
		Map<String, Collection<UcValueType>> valueTypes = new HashMap<String, Collection<UcValueType>>(5);
		// Each key groups the value types of one sub-form or list.
		valueTypes.put("topForm", topFormValueTypes);
		// OriginalInfluence is added after the detail metas were built, so it travels as a value
		// type without being a detail field.
		detailFormValueTypes.add(incident.getOriginalInfluence().getValueType());
		// Detail value types now include OriginalInfluence.
		valueTypes.put("detailForm", detailFormValueTypes);
		// Contact value types.
		valueTypes.put("responsibleUserForm", responsibleUserFormValueTypes);
		// Attachment value types, possibly empty.
		valueTypes.put("attachmentsForm", attachmentsFormValueTypes);
		// Phase or step value types, depending on which was used above.
		valueTypes.put("incidentPhaseList", incidentPhaseListValueTypes);
		// Node list value types come from the container built from the node object.
		valueTypes.put("incidentNodeList", incidentNodeValueTypesContainer.getValueTypes());
		// The user id and role are attached for the client-side form.
		formUIObject.setAttribute("userId", request.getSession().getUcSession().getUserId());
		// Role as read from the session.
		formUIObject.setAttribute("role", role);
		// The whole value-type map is one attribute.
		formUIObject.setAttribute("valueTypes", valueTypes);
		// The combined field list travels too, after shared styling is applied to the same list
		// objects.
		formUIObject.setAttribute("allFormFields", allFormFields);
		// Each sub-form gets its own data-source property.
		formUIObject.setProperty("topFormDataSourceFields", topFormFields);
		// Detail form fields.
		formUIObject.setProperty("detailFormDataSourceFields", detailFormFields);
		// Contact form fields.
		formUIObject.setProperty("responsibleUserFormDataSourceFields", responsibleUserFormFields);
		// The protocol list columns are written directly as a JSON-like array string with a single
		// title column.
		formUIObject.setProperty("protocolsListFields", "[" +
					"{name: \"title\", type: \"text\"}" +
				"]");
		// Its data source has a title and a full-width text-area column.
		formUIObject.setProperty("protocolsListDataSourceFields", "[" +
					"{name: \"title\", type: \"text\"}, " +
					"{name: \"text\", type: \"textArea\", width: \"100%\"}" +
				"]");
		// Attachment form fields.
		formUIObject.setProperty("attachmentsFormDataSourceFields", attachmentsFormFields);
		// History list data-source fields.
		formUIObject.setProperty("incidentPhaseListDataSourceFields", incidentPhaseListFields);
		// Node list data-source fields.
		formUIObject.setProperty("incidentNodeListDataSourceFields", incidentNodeListFields);
		// Only four of the history fields are shown as columns, taken from the phase or step set
		// matching the data source.
		if (incidentPhase != null) {
			formUIObject.setProperty("incidentPhaseListFields", "[" +
						"{name: \"Type_IncidentPhase_EsppNumber\"}," +
						"{name: \"Type_IncidentPhase_Type\"}," +
						"{name: \"Type_IncidentPhase_ResponsibleUser\"}," +
						"{name: \"Type_IncidentPhase_State\"}" +
					"]");
		} else {
			// Step variant with number, type, responsible user and state.
			formUIObject.setProperty("incidentPhaseListFields", "[" +
					"{name: \"Type_Step_StepNumber\"}," +
					"{name: \"Type_Step_Type\"}," +
					"{name: \"Type_Step_ResponsibleUser\"}," +
					"{name: \"Type_Step_State\"}" +
					"]");
		}
		// The node list sorts by IP address, ascending.
		formUIObject.setProperty("incidentNodeList_sortField", nodeObject.getIpAddress().getValueType().getName());
		// Ascending, in contrast to the descending event-time sort of the search grids.
		formUIObject.setProperty("incidentNodeList_sortDirection", "ascending");
		// contextUrl is copied from the request attribute as is.
		formUIObject.setProperty("contextUrl", request.getAttribute("contextUrl"));
		
		/* Создание обработчиков событий кнопок на форме */
		IIncidentFormEventManager incidentFormEventManager = getUIEventManagerBuilder().getIncidentFormEventManager(formWrapper);
		((AIncidentAnyWrapperEventManager) incidentFormEventManager).setDataController(getDataController());
		// The manager was cast to AIncidentAnyWrapperEventManager just above to receive the data
		// controller, so the builder must return that subtype here.
		formUIObject.setEventManager(incidentFormEventManager);

		// Настройка общего стиля
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(allFormFields, new Object[] {"width", 300, "height", 30});
		// Styling order matters: after the generic 300 by 30, text and text-area fields switch to
		// width "*", closure code goes back to "300", and the top fields get 500 last. A top text
		// field such as ShortDescription goes 300, then "*", then 500.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(allFormFields, "type", "text", new Object[] {"readOnlyDisplay", "readOnly"});
		// Text areas are 120 high and use the read-only display style.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(allFormFields, "type", "textArea", new Object[] {"height", 120, "readOnlyDisplay", "readOnly"});
		// Text fields stretch to the free width.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(allFormFields, "type", "text", new Object[] {"width", "*"});
		// Text areas stretch as well.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(allFormFields, "type", "textArea", new Object[] {"width", "*"});
		// Links stretch as well.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(allFormFields, "type", "link", new Object[] {"width", "*"});
		// Closure code is pinned back to width "300", given as a string.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(detailFormFields, "fieldName", incident.getClosureCode().getValueType().getName(), new Object[] {"width", "300"});
		// Applied last, so all four top fields end at 500 whatever their type.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(topFormFields, new Object[] {"width", 500});

		// The read-only decision ignores the previewMode request value. For example, action edit
		// on a state-0 incident that is neither external nor sent stays editable, while any state
		// other than 0 makes the card read-only.
		boolean readOnly = !incident.getState().equals(0) || (incident.getExternal().getValue()) || action.equals("display") || action.equals("delete") || action.equals("view") ||
				(incident.getSendToESPP().getValue()) || (incident.getExternal().getValue());
		// Read-only cards show influence through a client-side formatter.
		if (readOnly) {
			// Only the influence detail field gets the formatter.
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(detailFormFields, "fieldName", incident.getInfluence().getValueType().getName(),
					new Object[] {"method:formatValue", "IscHelper.incidentInfluenceFormatValue"});
		}

		// A non-empty process order becomes a link that submits the form asynchronously with
		// action openOrder, addressing the form by its generated id.
		if (!incident.getIorder().isEmpty()) {
			// The form id is built into the client call string.
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(detailFormFields, "fieldName", incident.getIorder().getValueType().getName(),
					new Object[] {"link", "IscHelper.formSubmit('" + formUIObject.getID() + "', 'asynchronous', 'action', 'openOrder');"});
		}

		// Row height 35 for the node list.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(incidentNodeListFields, new Object[] {"height", 35});
		// And for the history list.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(incidentPhaseListFields, new Object[] {"height", 35});
		// Phase columns: 20+20+40+20 = 100 percent, with the responsible user widest.
		if (incidentPhase != null) {
			// Phase column widths follow the order of the visible field list.
			incidentPhaseListFields.get(0).setProperty("width", "20%");
			// Second phase column at 20 percent.
			incidentPhaseListFields.get(1).setProperty("width", "20%");
			// Third phase column at 40 percent.
			incidentPhaseListFields.get(2).setProperty("width", "40%");
			// Fourth phase column at 20 percent.
			incidentPhaseListFields.get(3).setProperty("width", "20%");
		} else {
			// Step columns split 4 × 25 = 100 percent.
			incidentPhaseListFields.get(0).setProperty("width", "25%");
			// Second step column at 25 percent.
			incidentPhaseListFields.get(1).setProperty("width", "25%");
			// Third step column at 25 percent.
			incidentPhaseListFields.get(2).setProperty("width", "25%");
			// Fourth step column at 25 percent.
			incidentPhaseListFields.get(3).setProperty("width", "25%");
		}
		// Node widths by column: 10+20+15+7+7+7+7+15+12 = 100 percent across the nine columns.
		incidentNodeListFields.get(0).setProperty("width", "10%");
		// Second node column at 20 percent.
		incidentNodeListFields.get(1).setProperty("width", "20%");
		// Third node column at 15 percent.
		incidentNodeListFields.get(2).setProperty("width", "15%");
		// Four columns at 7 percent follow.
		incidentNodeListFields.get(3).setProperty("width", "7%");
		// Fifth node column at 7 percent.
		incidentNodeListFields.get(4).setProperty("width", "7%");
		// Sixth node column at 7 percent.
		incidentNodeListFields.get(5).setProperty("width", "7%");
		// Seventh node column at 7 percent.
		incidentNodeListFields.get(6).setProperty("width", "7%");
		// Eighth node column at 15 percent.
		incidentNodeListFields.get(7).setProperty("width", "15%");
		// Ninth node column at 12 percent.
		incidentNodeListFields.get(8).setProperty("width", "12%");
		
		// The event manager runs after all properties are set and reads the request to update the
		// form state.
		incidentFormEventManager.updateFormState(request);
		// Attachment fields are customized by the manager, not by the shared styling above.
		incidentFormEventManager.customizeAttachmentFields();

		// One log record per card build: a fixed semicolon-separated prefix, then user
		// designation, org-unit id and the incident number text, joined with semicolons.
		userOperationsLogger.info("70;Class_Incident;238;0;" +
				request.getSession().getUcSession().getUserDesignation() + ";" +
				request.getSession().getUcSession().getOrgunitId() + ";" +
				"номер инцидента: " + incident.getInumber().getText()
			);
		
		/* Формирование ответа */
		SOZResponse response = new SOZResponse();
		// The response carries only the wrapper.
		response.setWrapper(formWrapper);
		// Returned to the caller.
		return(response);
	}
	
	/* Загрузка контейнеров UI-элементов формы параметров отчетов */
	public SOZResponse loadReportForm(SOZRequest request) throws SOZException {
		/* Получение имен критериев для отчетов */
		Collection<String> criteriaValueTypeNames = TextUtils.string2StringCollection(
				"Type_Incident_Eventtimefrom," +
				"Type_Incident_Eventtimeto", ",");

		/* Создание объекта критериев отчета */
		UibIncident criteriaObject = getDataController().createEmptyUcObject(
				Constants.UIB_DOMAINID, UibIncident.class);
		
		/* Настройка отображения полей */
		/* Показывать примечания элементов списка подразделений */
		criteriaObject.getOrgunit().getValueTypeList().getUIExtension().setShowNotes(true);
		// The first period bounds are date-only; the second period, set below, shows time.
		criteriaObject.getEventtimeFrom().getValueTypeDateTime().getUIExtension().setShowWithoutTime(true);
		// Same date-only display for the upper bound.
		criteriaObject.getEventtimeTo().getValueTypeDateTime().getUIExtension().setShowWithoutTime(true);
		/* Разрешить для отчета выбор более 1 элемента */
		criteriaObject.getOrgunit().getValueTypeList().setMaxSelectedAmount(100);
		/* Автоматически созданные инциденты */
		criteriaObject.getIsAutoCreated();
		/* Инциденты с регистрацией вручную */
		criteriaObject.getIsManuallyCreated();
		/* Возобновление работы */
		criteriaObject.getWorkResumed();
		/* Изменение уровня влияния */
		criteriaObject.getIsInfluenceChanged();
		/* Среднее время реагирования */
		criteriaObject.getShowAverageProcessingTime();
		// An empty category selection is shown with its own text instead of a blank.
		criteriaObject.getCategory().getValueTypeList().getUIExtension().
				setEmptyDesignation("все категории");
		// An empty org-unit selection is shown the same way.
		criteriaObject.getOrgunit().getValueType().getUIExtension().
				setEmptyDesignation("все подразделения");
		// Results of these bare getter calls are discarded, as elsewhere in this class.
		criteriaObject.getEventtimeFrom();
		// Return value unused.
		criteriaObject.getEventtimeTo();
		/* Второй период */
		criteriaObject.getEventtimeFrom2();
		// Return value unused.
		criteriaObject.getEventtimeTo2();
		/* Время закрытия */
		criteriaObject.getClosuretimeFrom();
		// Return value unused.
		criteriaObject.getClosuretimeTo();
		// Return value unused.
		criteriaObject.getIsTimeBasedSearch();
		// The second-period bounds show time, unlike the first period.
		criteriaObject.getEventtimeFrom2().getValueTypeDateTime().getUIExtension().setShowWithoutTime(false);
		// Second-period upper bound shows time as well.
		criteriaObject.getEventtimeTo2().getValueTypeDateTime().getUIExtension().setShowWithoutTime(false);
		/* Значение по умолчанию для критерия "Время события с" */
		criteriaObject.getEventtimeFrom().setValue(DateTimeUtils.floorHourMinSec(new Date()));
		
		/* Проверка возможности выборки всех зон ответственности */
		SozUserRole role = (SozUserRole) (Object) request.getSession().getUcSession().getRole();
		// Same org-unit lock as the search forms; a parse failure here throws, while the later
		// roadId parse uses a fallback instead.
		if (!(role.isOperatorGlobal())) {
			// A null or non-numeric company id ends the build with the exception below.
			try {
				// The company id becomes the fixed org-unit filter.
				criteriaObject.getOrgunit().setValue(Integer.parseInt(request.getSession().getUcSession().getCompanyId()));
				// Locked read-only.
				criteriaObject.getOrgunit().getValueTypeList().getUIExtension().setReadOnly(true);
			} catch (Exception exc) {
				// Same error code and message as in the search forms.
				throw new SOZException(Constants.ERROR_ILLEGAL_PARAMETERS, "Невозможно определить зону ответственности текущего пользователя " +
						"(требуется для поиска инцидентов).", true);
			}
		}
		// Called after all defaults and the org-unit lock are applied, so whatever point it
		// records includes them.
		criteriaObject.getValue().fixResetValuePoint();
		
		// Only the two first-period bounds are criteria fields in the form itself.
		UcValueTypeComposition criteriaValueType = (UcValueTypeComposition) criteriaObject.getUcClass().getValueType();
		// Value types for those two names.
		Collection<UcValueType> criteriaValueTypes = BusinessDataHandler.getValueTypesByFieldNames(criteriaValueType, criteriaValueTypeNames);
		// Metas for a criteria-form target.
		List<IscUIFieldMeta> criteriaFields = IscUIHelper.convertUcValueTypes(criteriaValueType, criteriaValueTypeNames,
				IscUIHelper.TARGET_UI_CRITERIA_FORM, "uib");
		// Width 350 and height 30 by default, then both date fields go down to 150.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(criteriaFields, new Object[] {"width", 350, "height", 30});
		// The text part of the date picker cannot be edited, so dates are set only through the
		// picker.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(criteriaFields, "fieldName", criteriaObject.getEventtimeFrom().getValueType().getName(),
				new Object[] {"textFieldProperties", "{canEdit: false}", "width", 150});
		// Same setting for the upper bound.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(criteriaFields, "fieldName", criteriaObject.getEventtimeTo().getValueType().getName(),
				new Object[] {"textFieldProperties", "{canEdit: false}", "width", 150});
		
		/* Создание и настройка UI-объекта формы отчета */
		UIAnyWrapper reportFormWrapper = new UIAnyWrapper(
				IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
					newIscUIObject("uibIncidentReportForm.template"));
		// The report form is the wrapper's own object; diagram ids below are built from its id.
		IscUIObject reportFormUIObject = reportFormWrapper.getData().getAnyUIObject();
		
		/* Обработчик событий и данные формы отчета */
		AIncidentAnyWrapperEventManager incidentFormEventManager = getUIEventManagerBuilder().getIncidentReportFormEventManager(reportFormWrapper);
		// The report manager receives the data controller before it is attached at the end of the
		// method.
		incidentFormEventManager.setDataController(getDataController());
		// Criteria, their value types and the field metas go onto the report form.
		reportFormUIObject.setAttribute("criteria", criteriaObject);
		// The value types of the two criteria names.
		reportFormUIObject.setAttribute("criteriaValueTypes", criteriaValueTypes);
		// The two date fields.
		reportFormUIObject.setProperty("dataSourceFields", criteriaFields);
		// Running number shared by every report widget: each takes the current value for its id
		// suffix and then increments it. For a global operator: stats 1, org units 2, period 3,
		// closure 4, viruses 5, attack events 6, rules 7, categories 8, influence 9, states 10,
		// summary pane 11. Without the org-unit diagram, each later number is one lower.
		int imageContainerIndex = 1;
		// Collects every widget so they can be indexed by container name and counted.
		Collection<IscUIObject> reportContainers = new ArrayList<IscUIObject>();
		
		/* Диаграммы отчета: ряд 0 */
		List<IscUIObject> diagramsRow0 = new ArrayList<IscUIObject>();
		
		// The summary stats list is widget 1, with id "<formId>_1".
		IscUIObject reportFigureStatsList = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibReportFigureStatsListGrid.template", reportFormUIObject.getID() + "_" + imageContainerIndex);
		// Each widget keeps the report form id so it can address the form.
		reportFigureStatsList.setProperty("reportFormID", reportFormUIObject.getID());
		// Post-increment: this widget gets 1 and the next gets 2.
		reportFigureStatsList.setProperty("imageContainerIndex", (imageContainerIndex++));
		// Added in creation order; the diagram count below is the size of this collection.
		reportContainers.add(reportFigureStatsList);
		
		// Six columns per stats row, and every row below gives its values in this order: label,
		// value, key, criteria, visible flag and select mode. The value is always null here.
		UcValueTypeContainer figureStatsValueTypeContainer = new UcValueTypeContainer(new UcValueType[] {
				criteriaObject.getStatsParameter().getValueType(),
				criteriaObject.getStatsValue().getValueType(),
				criteriaObject.getStatsType().getValueType(),
				criteriaObject.getStatsCriteria().getValueType(),
				criteriaObject.getStatsVisible().getValueType(),
				criteriaObject.getStatsSelectMode().getValueType()});
		
		// Ordered rows: group headers are followed by their items.
		List<UcValueContainer> reportFigureStatsObjects = new ArrayList<UcValueContainer>();
		// Group header row with no id, no key and no criteria, and select mode None.
		reportFigureStatsObjects.add(new UcValueContainer(figureStatsValueTypeContainer, new Object[] {
			"Инциденты", null, null,
			null, true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_None}));
		// Item rows use one string for id and key, and get their criteria from
		// StatisticsController for that same key.
		reportFigureStatsObjects.add(new UcValueContainer(
			"autoCreated", figureStatsValueTypeContainer, new Object[] {
			"зарегистрировано автоматически", null, "autoCreated",
			StatisticsController.getStatsCriteria("autoCreated"), true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_PositiveNumber}));
		// Same pattern for manually registered incidents.
		reportFigureStatsObjects.add(new UcValueContainer(
			"manualCreated", figureStatsValueTypeContainer, new Object[] {
			"зарегистрировано вручную", null, "manualCreated",
			StatisticsController.getStatsCriteria("manualCreated"), true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_PositiveNumber}));
		// Same pattern for changed influence.
		reportFigureStatsObjects.add(new UcValueContainer(
			"influenceChanged", figureStatsValueTypeContainer, new Object[] {
			"с измененным уровнем влияния", null, "influenceChanged",
			StatisticsController.getStatsCriteria("influenceChanged"), true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_PositiveNumber}));
		// Same pattern for repeated incidents.
		reportFigureStatsObjects.add(new UcValueContainer(
			"repeated", figureStatsValueTypeContainer, new Object[] {
			"повторно зарегистрированные", null, "repeated",
			StatisticsController.getStatsCriteria("repeated"), true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_PositiveNumber}));
		// Same pattern for duplicated incidents.
		reportFigureStatsObjects.add(new UcValueContainer(
			"duplicated", figureStatsValueTypeContainer, new Object[] {
			"дублированные", null, "duplicated",
			StatisticsController.getStatsCriteria("duplicated"), true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_PositiveNumber}));
		// Same pattern for incidents sent back for rework.
		reportFigureStatsObjects.add(new UcValueContainer(
			"rejectedIncidents", figureStatsValueTypeContainer, new Object[] {
			"отправлено на доработку", null, "rejectedIncidents",
			StatisticsController.getStatsCriteria("rejectedIncidents"), true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_PositiveNumber}));
		// Same pattern for processing-time violations.
		reportFigureStatsObjects.add(new UcValueContainer(
			"processingTimeViolation", figureStatsValueTypeContainer, new Object[] {
			"нарушение сроков реагирования", null, "processingTimeViolation",
			StatisticsController.getStatsCriteria("processingTimeViolation"), true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_PositiveNumber}));
		// The only item with select mode Yes instead of PositiveNumber.
		reportFigureStatsObjects.add(new UcValueContainer(
			"averageProcessingTime", figureStatsValueTypeContainer, new Object[] {
			"среднее время реагирования (часы)", null, "averageProcessingTime",
			StatisticsController.getStatsCriteria("averageProcessingTime"), true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_Yes}));
		// PositiveNumber select mode, like most items.
		reportFigureStatsObjects.add(new UcValueContainer(
			"training", figureStatsValueTypeContainer, new Object[] {
			"тренировка", null, "training",
			StatisticsController.getStatsCriteria("training"), true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_PositiveNumber}));
		// PositiveNumber select mode.
		reportFigureStatsObjects.add(new UcValueContainer(
			"fakeIncident", figureStatsValueTypeContainer, new Object[] {
			"ложное срабатывание", null, "fakeIncident",
			StatisticsController.getStatsCriteria("fakeIncident"), true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_PositiveNumber}));
		
		// Second group header, for rates.
		reportFigureStatsObjects.add(new UcValueContainer(figureStatsValueTypeContainer, new Object[] {
			"Частота", null, null,
			null, true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_None}));
		// Rate row with null criteria and select mode None.
		reportFigureStatsObjects.add(new UcValueContainer(
			"incidentRate", figureStatsValueTypeContainer, new Object[] {
			"появления инцидентов", null, "incidentRate",
			null, true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_None}));
		// One hidden rate row per category key, with id and key "categoryRate_<key>", no criteria
		// and select mode None.
		for (Integer categoryKey: UibIncident.categoryShortDesignationKeys()) {
			reportFigureStatsObjects.add(new UcValueContainer(
					"categoryRate_" + categoryKey, figureStatsValueTypeContainer, new Object[] {
					"появления инцидентов ИБ " + UibIncident.getCategoryShortDesignation(categoryKey),
					null, "categoryRate_" + categoryKey,
					null, false, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_None}));
		}

		// Third group header, for nodes.
		reportFigureStatsObjects.add(new UcValueContainer(figureStatsValueTypeContainer, new Object[] {
			"Узлы", null, null,
			null, true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_None}));
		// Node total with select mode OpenLinkPositiveNumber.
		reportFigureStatsObjects.add(new UcValueContainer(
			"incidentNodes", figureStatsValueTypeContainer, new Object[] {
			"узлов, на которых выявлен инцидент всего", null, "incidentNodes",
			StatisticsController.getStatsCriteria("incidentNodes"), true, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_OpenLinkPositiveNumber}));
		// For each category key, two hidden rows: a node total with criteria and a link select
		// mode, and a percentage with neither.
		for (Integer categoryKey: UibIncident.categoryShortDesignationKeys()) {
			reportFigureStatsObjects.add(new UcValueContainer(
					"categoryNodesTotal_" + categoryKey, figureStatsValueTypeContainer, new Object[] {
					"подверженных " + UibIncident.getCategoryShortDesignation(categoryKey),
					null, "categoryNodesTotal_" + categoryKey,
					StatisticsController.getStatsCriteria("categoryNodesTotal_" + categoryKey), false, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_OpenLinkPositiveNumber}));
			// The percentage row has no criteria and select mode None.
			reportFigureStatsObjects.add(new UcValueContainer(
					"categoryNodesPercentage_" + categoryKey, figureStatsValueTypeContainer, new Object[] {
					"подверженных " + UibIncident.getCategoryShortDesignation(categoryKey) + " (% от общ. кол-ва)",
					null, "categoryNodesPercentage_" + categoryKey,
					null, false, UibIncidentHelperFields.FIELD_Type_Incident_StatsSelectMode_None}));
		}

		// Rows are keyed by their id property for lookup by the client list.
		Map<String, UcValueContainer> reportFigureStatsObjectsMap = BusinessDataHandler.convertObjectCollection2Map(reportFigureStatsObjects, "id");

		// The visible list shows only the label and value columns.
		UcValueTypeContainer figureStatsListValueTypeContainer = new UcValueTypeContainer(new UcValueType[] {
				criteriaObject.getStatsParameter().getValueType(),
				criteriaObject.getStatsValue().getValueType()});
		// Converted with the overload that takes a container and "uib".
		List<IscUIFieldMeta> reportFigureStatsListFields = IscUIHelper.convertUcValueTypes(
				figureStatsListValueTypeContainer,
				"uib");
		// The value column is centered.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(reportFigureStatsListFields, "fieldName", "Type_Incident_StatsValue",
				new Object[] {"align", "center"});
		// Label 65 percent and value 35 percent.
		reportFigureStatsListFields.get(0).setProperty("width", "65%");
		// Value column at 35 percent.
		reportFigureStatsListFields.get(1).setProperty("width", "35%");
		
		// The container name is the key in reportContainersMap.
		reportFigureStatsList.setAttribute("container", "reportFigureStats");
		// The stats list takes 70 percent of the height.
		reportFigureStatsList.setProperty("height", "70%");
		// Rows and their map are attached as attributes.
		reportFigureStatsList.setAttribute("reportFigureStatsObjects", reportFigureStatsObjects);
		// Map of rows by id.
		reportFigureStatsList.setAttribute("reportFigureStatsObjectsMap", reportFigureStatsObjectsMap);
		// The two visible columns.
		reportFigureStatsList.setProperty("dataSourceFields", reportFigureStatsListFields);
		// Title shown above the list.
		reportFigureStatsList.setProperty("diagramTitle", "Общая cводная статистика");
		// Row 0 holds only this list.
		diagramsRow0.add(reportFigureStatsList);
		// Row 0 is handed to the form.
		reportFormUIObject.setProperty("diagramsRow0", diagramsRow0);

		/** Диаграммы отчета: ряд 1 */
		int roadId;
		// roadId is -1 for a global operator, the parsed company id otherwise, and 1000000 when
		// parsing fails. Unlike the earlier lock, a failure here does not stop the build.
		if (role.isOperatorGlobal()) {
			// -1 marks the global layout throughout the rest of the method.
			roadId = -1;
		} else {
			try {
				// Any exception from the session or the parse lands in the catch below.
				roadId = Integer.parseInt(request.getSession().getUcSession().getCompanyId());
			} catch (Exception exc) {
				// Fallback value when the company id cannot be parsed.
				roadId = 1000000;
			}
		}
		// The form receives roadId as an attribute.
		reportFormUIObject.setAttribute("roadId", roadId);
		// Non-global users get a horizontal middle layout, a full-size row 1 and a row 2 that is
		// 40 percent wide, vertical and initially hidden.
		if (roadId != -1) {
			// Middle layout is not vertical.
			reportFormUIObject.setProperty("middleLayoutVertical", false);
			// Row 1 takes full width.
			reportFormUIObject.setProperty("diagramsRow1Width", "100%");
			// Row 1 takes full height.
			reportFormUIObject.setProperty("diagramsRow1Height", "100%");
			// Row 2 is 40 percent wide.
			reportFormUIObject.setProperty("diagramsRow2Width", "40%");
			// Row 2 takes full height.
			reportFormUIObject.setProperty("diagramsRow2Height", "100%");
			// Row 2 starts hidden.
			reportFormUIObject.setProperty("diagramsRow2Visibility", "hidden");
			// Row 2 stacks its items vertically.
			reportFormUIObject.setProperty("diagramsRow2Vertical", true);
		}
		// Rows 1 and 2 are filled differently for global and non-global users.
		List<IscUIObject> diagramsRow1 = new ArrayList<IscUIObject>();
		// Second row list.
		List<IscUIObject> diagramsRow2 = new ArrayList<IscUIObject>();
		
		// Only global users get the org-unit distribution diagram, so only they use one more index
		// number.
		if (roadId == -1) {
			// Org-unit diagram built from the shared diagram template.
			IscUIObject orgunitsDiagram = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
					newIscUIObject("uibIncidentReportDiagram.template", reportFormUIObject.getID() + "_" + imageContainerIndex);
			// The diagram keeps the form id.
			orgunitsDiagram.setProperty("reportFormID", reportFormUIObject.getID());
			// Takes the next running number.
			orgunitsDiagram.setProperty("imageContainerIndex", (imageContainerIndex++));
			// Collected for the map and the count.
			reportContainers.add(orgunitsDiagram);
			// Title stored even though the line below hides it.
			orgunitsDiagram.setProperty("diagramTitle", "Распределение по зона ответственности");
			// Its title is hidden.
			orgunitsDiagram.setProperty("titleVisibility", "hidden");
			// Container name ByOrgunit.
			orgunitsDiagram.setAttribute("container", "ByOrgunit");
			// Placed in row 1.
			diagramsRow1.add(orgunitsDiagram);
		}

		// The period diagram is always created and visible.
		IscUIObject periodDiagram = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibIncidentReportDiagram.template", reportFormUIObject.getID() + "_" + imageContainerIndex);
		// Keeps the form id.
		periodDiagram.setProperty("reportFormID", reportFormUIObject.getID());
		// Takes the next running number.
		periodDiagram.setProperty("imageContainerIndex", (imageContainerIndex++));
		// Visible from the start.
		periodDiagram.setProperty("visibility", "inherit");
		// Collected.
		reportContainers.add(periodDiagram);
		// Title for this diagram.
		periodDiagram.setProperty("diagramTitle", "Распределение по времени регистрации");
		// Container name ByPeriod.
		periodDiagram.setAttribute("container", "ByPeriod");
		// Global users get it in row 2, others in row 1.
		if (roadId == -1) {
			// Row 2 for global users.
			diagramsRow2.add(periodDiagram);
		} else {
			// Row 1 otherwise.
			diagramsRow1.add(periodDiagram);
		}

		// The closure-time diagram starts hidden and goes into the same row as the period diagram.
		IscUIObject closureTimeDiagram = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibIncidentReportDiagram.template", reportFormUIObject.getID() + "_" + imageContainerIndex);
		// Keeps the form id.
		closureTimeDiagram.setProperty("reportFormID", reportFormUIObject.getID());
		// Takes the next running number.
		closureTimeDiagram.setProperty("imageContainerIndex", (imageContainerIndex++));
		// Hidden from the start.
		closureTimeDiagram.setProperty("visibility", "hidden");
		// Collected.
		reportContainers.add(closureTimeDiagram);
		// Title for this diagram.
		closureTimeDiagram.setProperty("diagramTitle", "Распределение по времени закрытия");
		// Container name ByClosureTime.
		closureTimeDiagram.setAttribute("container", "ByClosureTime");
		// Row 2 for global users.
		if (roadId == -1) {
			// Added to row 2.
			diagramsRow2.add(closureTimeDiagram);
		} else {
			// Row 1 otherwise.
			diagramsRow1.add(closureTimeDiagram);
		}
		
		// The virus list uses its own grid template and the next index.
		IscUIObject reportVirusesList = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibReportVirusesListGrid.template", reportFormUIObject.getID() + "_" + imageContainerIndex);
		// Keeps the form id.
		reportVirusesList.setProperty("reportFormID", reportFormUIObject.getID());
		// Takes the next running number.
		reportVirusesList.setProperty("imageContainerIndex", (imageContainerIndex++));
		// Collected.
		reportContainers.add(reportVirusesList);
		
		// Three value types for the data: name, value and criteria.
		UcValueTypeContainer reportVirusesValueTypeContainer = new UcValueTypeContainer(new UcValueType[] {
				criteriaObject.getVirusName().getValueType(),
				criteriaObject.getStatsValue().getValueType(),
				criteriaObject.getStatsCriteria().getValueType()});
		
		// Only name and value are visible columns.
		UcValueTypeContainer reportVirusesListValueTypeContainer = new UcValueTypeContainer(new UcValueType[] {
				criteriaObject.getVirusName().getValueType(),
				criteriaObject.getStatsValue().getValueType()});
		// Converted from the two-column container.
		List<IscUIFieldMeta> reportVirusesListFields = IscUIHelper.convertUcValueTypes(
				reportVirusesListValueTypeContainer,
				"uib");
		// The value column is centered.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(reportVirusesListFields, "fieldName", "Type_Incident_StatsValue",
				new Object[] {"align", "center"});
		// Columns split 65 and 35 percent.
		reportVirusesListFields.get(0).setProperty("width", "65%");
		// Value column at 35 percent.
		reportVirusesListFields.get(1).setProperty("width", "35%");
		
		// Container name reportViruses.
		reportVirusesList.setAttribute("container", "reportViruses");
		// The three-type container goes along as an attribute.
		reportVirusesList.setAttribute("valueTypeContainer", reportVirusesValueTypeContainer);
		// The two visible columns.
		reportVirusesList.setProperty("dataSourceFields", reportVirusesListFields);
		// The title contains a $virusAmount placeholder that this builder never replaces.
		reportVirusesList.setProperty("diagramTitle", "$virusAmount вирусов (кол-во инцид-ов / кол-во узлов)");
		// Global users get a 40 percent width; others a 50 percent height.
		if (roadId == -1) {
			// 40 percent width.
			reportVirusesList.setProperty("width", "40%");
		} else {
			// 50 percent height.
			reportVirusesList.setProperty("height", "50%");
		}
		
		// Row 1 for global users, row 2 otherwise, which is the reverse of the period diagram.
		if (roadId == -1) {
			// Row 1.
			diagramsRow1.add(reportVirusesList);
		} else {
			// Row 2.
			diagramsRow2.add(reportVirusesList);
		}

		// The attack events list mirrors the virus list, including its use of the virus-name value
		// type.
		IscUIObject hackerAttackEventsList = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibHackerAttackEventsListGrid.template", reportFormUIObject.getID() + "_" + imageContainerIndex);
		// Keeps the form id.
		hackerAttackEventsList.setProperty("reportFormID", reportFormUIObject.getID());
		// Takes the next running number.
		hackerAttackEventsList.setProperty("imageContainerIndex", (imageContainerIndex++));
		// Collected.
		reportContainers.add(hackerAttackEventsList);
		
		// Same three value types as the virus list.
		UcValueTypeContainer hackerAttackEventsValueTypeContainer = new UcValueTypeContainer(new UcValueType[] {
				criteriaObject.getVirusName().getValueType(),
				criteriaObject.getStatsValue().getValueType(),
				criteriaObject.getStatsCriteria().getValueType()});
		
		// Same two visible columns.
		UcValueTypeContainer hackerAttackEventsListValueTypeContainer = new UcValueTypeContainer(new UcValueType[] {
				criteriaObject.getVirusName().getValueType(),
				criteriaObject.getStatsValue().getValueType()});
		// Converted from the two-column container.
		List<IscUIFieldMeta> hackerAttackEventsListFields = IscUIHelper.convertUcValueTypes(
				hackerAttackEventsListValueTypeContainer,
				"uib");
		// The value column is centered.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(hackerAttackEventsListFields, "fieldName", "Type_Incident_StatsValue",
				new Object[] {"align", "center"});
		// 65/35 split.
		hackerAttackEventsListFields.get(0).setProperty("width", "65%");
		// Value column at 35 percent.
		hackerAttackEventsListFields.get(1).setProperty("width", "35%");
		
		// Container name hackerAttackEvents.
		hackerAttackEventsList.setAttribute("container", "hackerAttackEvents");
		// Three-type container as an attribute.
		hackerAttackEventsList.setAttribute("valueTypeContainer", hackerAttackEventsValueTypeContainer);
		// The two visible columns.
		hackerAttackEventsList.setProperty("dataSourceFields", hackerAttackEventsListFields);
		// Fixed initial title text.
		hackerAttackEventsList.setProperty("diagramTitle", "0 событий (кол-во инцид-ов / кол-во узлов)");
		// Same width or height choice as the virus list.
		if (roadId == -1) {
			// 40 percent width.
			hackerAttackEventsList.setProperty("width", "40%");
		} else {
			// 50 percent height.
			hackerAttackEventsList.setProperty("height", "50%");
		}
		
		// Same row placement as the virus list.
		if (roadId == -1) {
			// Row 1.
			diagramsRow1.add(hackerAttackEventsList);
		} else {
			// Row 2.
			diagramsRow2.add(hackerAttackEventsList);
		}

		/** Список правил: ряд 2 */
		IscUIObject reportRulesList = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibReportRulesListGrid.template", reportFormUIObject.getID() + "_" + imageContainerIndex);
		// The rules list always goes into row 2.
		reportRulesList.setProperty("reportFormID", reportFormUIObject.getID());
		// Takes the next running number.
		reportRulesList.setProperty("imageContainerIndex", (imageContainerIndex++));
		// Collected.
		reportContainers.add(reportRulesList);
		
		// Four value types for the data, including description and criteria.
		UcValueTypeContainer reportRulesValueTypeContainer = new UcValueTypeContainer(new UcValueType[] {
				criteriaObject.getRuleName().getValueType(),
				criteriaObject.getRuleDescription().getValueType(),
				criteriaObject.getStatsValue().getValueType(),
				criteriaObject.getStatsCriteria().getValueType()});
		
		// Two visible columns: rule name and value.
		UcValueTypeContainer reportRulesListValueTypeContainer = new UcValueTypeContainer(new UcValueType[] {
				criteriaObject.getRuleName().getValueType(),
				criteriaObject.getStatsValue().getValueType()});
		// Converted from the two-column container.
		List<IscUIFieldMeta> reportRulesListFields = IscUIHelper.convertUcValueTypes(
				reportRulesListValueTypeContainer,
				"uib");
		// The data source adds the description, which the detailField property below shows per
		// row.
		UcValueTypeContainer reportRulesDataSourceValueTypeContainer = new UcValueTypeContainer(new UcValueType[] {
				criteriaObject.getRuleName().getValueType(),
				criteriaObject.getStatsValue().getValueType(),
				criteriaObject.getRuleDescription().getValueType()});
		// Converted from the three-type container.
		List<IscUIFieldMeta> reportRulesDataSourceFields = IscUIHelper.convertUcValueTypes(
				reportRulesDataSourceValueTypeContainer,
				"uib");
		// Centered value column.
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(reportRulesListFields, "fieldName", "Type_Incident_StatsValue",
				new Object[] {"align", "center"});
		// 65/35 split.
		reportRulesListFields.get(0).setProperty("width", "65%");
		// Value column at 35 percent.
		reportRulesListFields.get(1).setProperty("width", "35%");
		
		// Container name reportRules.
		reportRulesList.setAttribute("container", "reportRules");
		// Four-type container as an attribute.
		reportRulesList.setAttribute("valueTypeContainer", reportRulesValueTypeContainer);
		// Visible columns are set through fields, separately from the data-source fields.
		reportRulesList.setProperty("fields", reportRulesListFields);
		// The rule description is shown as row detail.
		reportRulesList.setProperty("detailField", "Type_Incident_RuleDescription");
		// Data-source fields with the description.
		reportRulesList.setProperty("dataSourceFields", reportRulesDataSourceFields);
		// Title for this list.
		reportRulesList.setProperty("diagramTitle", "Правила создания инцидентов (кол-во инцидентов)");
		// Only global users get a fixed 40 percent width.
		if (roadId == -1) {
			// 40 percent width.
			reportRulesList.setProperty("width", "40%");
		}
		// Added after any diagrams already placed in row 2, so it always comes last there.
		diagramsRow2.add(reportRulesList);
		
		// Both rows are handed over once they are complete.
		reportFormUIObject.setProperty("diagramsRow1", diagramsRow1);
		// Row 2.
		reportFormUIObject.setProperty("diagramsRow2", diagramsRow2);
		
		/* Диаграммы отчета: ряд 3 */
		List<IscUIObject> diagramsRow3 = new ArrayList<IscUIObject>();
		
		// Row 3 stacks three diagrams at 40, 30 and 30 percent of the height, 100 percent in
		// total.
		IscUIObject categoriesDiagram = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibIncidentReportDiagram.template", reportFormUIObject.getID() + "_" + imageContainerIndex);
		// Keeps the form id.
		categoriesDiagram.setProperty("reportFormID", reportFormUIObject.getID());
		// Takes the next running number.
		categoriesDiagram.setProperty("imageContainerIndex", (imageContainerIndex++));
		// Collected.
		reportContainers.add(categoriesDiagram);
		// Title for this diagram.
		categoriesDiagram.setProperty("diagramTitle", "Распределение по категориям");
		// 40 percent.
		categoriesDiagram.setProperty("height", "40%");
		// Container name ByCategory.
		categoriesDiagram.setAttribute("container", "ByCategory");
		// Added to row 3.
		diagramsRow3.add(categoriesDiagram);

		// The influence diagram allows multiple bar selection.
		IscUIObject influenceDiagram = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibIncidentReportDiagram.template", reportFormUIObject.getID() + "_" + imageContainerIndex);
		// Keeps the form id.
		influenceDiagram.setProperty("reportFormID", reportFormUIObject.getID());
		// Takes the next running number.
		influenceDiagram.setProperty("imageContainerIndex", (imageContainerIndex++));
		// Collected.
		reportContainers.add(influenceDiagram);
		// Several bars can be selected at once.
		influenceDiagram.setProperty("multipleBarsSelect", true);
		// Title for this diagram.
		influenceDiagram.setProperty("diagramTitle", "Распределение по уровням влияния");
		// 30 percent.
		influenceDiagram.setProperty("height", "30%");
		// Container name ByInfluence.
		influenceDiagram.setAttribute("container", "ByInfluence");
		// Added to row 3.
		diagramsRow3.add(influenceDiagram);

		// The state diagram allows multiple bar selection as well.
		IscUIObject statesDiagram = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibIncidentReportDiagram.template", reportFormUIObject.getID() + "_" + imageContainerIndex);
		// Keeps the form id.
		statesDiagram.setProperty("reportFormID", reportFormUIObject.getID());
		// Takes the next running number.
		statesDiagram.setProperty("imageContainerIndex", (imageContainerIndex++));
		// Collected.
		reportContainers.add(statesDiagram);
		// Several bars can be selected at once.
		statesDiagram.setProperty("multipleBarsSelect", true);
		// Title for this diagram.
		statesDiagram.setProperty("diagramTitle", "Состояние отработки");
		// 30 percent.
		statesDiagram.setProperty("height", "30%");
		// Container name ByState.
		statesDiagram.setAttribute("container", "ByState");
		// Added to row 3.
		diagramsRow3.add(statesDiagram);
		
		// Row 3 is handed to the form.
		reportFormUIObject.setProperty("diagramsRow3", diagramsRow3);
		
		/* Информационная панель - сводные данные по инцидентам */
		IscUIObject reportSummaryFiguresPane = addReportSummaryFigures(request, reportFormUIObject, imageContainerIndex++);
		// The summary pane received the current index before the post-increment; the incremented
		// value is not used again.
		reportContainers.add(reportSummaryFiguresPane);
		
		// The full collection and a map by container name are both attached.
		reportFormUIObject.setAttribute("reportContainers", reportContainers);
		// Sized to the collection.
		Map<String, IscUIObject> reportContainersMap = new HashMap<String, IscUIObject>(reportContainers.size());
		// Every widget added above sets a container attribute, so each goes into the map; widgets
		// without one would be skipped.
		for (IscUIObject reportContainer: reportContainers) {
			if (reportContainer.getAttribute("container") != null) {
				// Keyed by the container name read as a String.
				reportContainersMap.put(reportContainer.getAttribute("container", String.class), reportContainer);
			}
		}
		// The map by container name.
		reportFormUIObject.setAttribute("reportContainersMap", reportContainersMap);
		// The count is 11 for global users and 10 otherwise, because only global users get the
		// org-unit diagram.
		reportFormUIObject.setProperty("diagramAmount", reportContainers.size());
		
		/* Установка таймера для автоматического обновления данных */
		String autoRefreshOnTitle = "Время до автообновления, нажмите на таймер для отключения.";
		// Tooltip for when auto refresh is off.
		String autoRefreshOffTitle = "Автообновление выключено, нажмите на таймер для включения.";
		// Default period label; it replaces the placeholder in the template.
		String periodDesignation = "за текущие сутки";
		// HTML for the title bar. Its clickable texts call period chooser, refresh, auto-refresh
		// toggle, reset and print on the client form object named by the form id, and it holds a
		// #periodDesignation# placeholder. It closes one table cell and opens another for the
		// clock text.
		String additionalTitleTemplate = "<text style=\"cursor: pointer; font-weight: normal; text-decoration: underline;\" onclick=\"javascript: " + reportFormUIObject.getID() + ".periodChooserDialog.choosePeriod.call(taskTitleAdditionalPanel);\">" +
				"#periodDesignation#</text>&nbsp;&nbsp;|&nbsp;&nbsp;<text style=\"cursor: pointer; font-weight: normal; font-style: normal; text-decoration: underline;\" onclick=\"javascript: " +
				reportFormUIObject.getID() + ".refreshData();\">обновить</text>&nbsp;<text style=\"font-weight: normal; font-style: normal;\">(</text><text title=\"" +
				autoRefreshOnTitle +
				"\" id=\"autoRefreshTimer\" style=\"cursor: pointer; font-weight: normal; font-style: normal; text-decoration: underline;\" onclick=\"javascript: " +
				reportFormUIObject.getID() + ".setAutoRefresh();\">00:00" +
				"</text><text style=\"font-weight: normal; font-style: normal;\">)</text>&nbsp;&nbsp;" +
				"<text title=\"Сбросить текущую выборку на диаграммах\" style=\"cursor: pointer; font-weight: normal; font-style: normal; text-decoration: underline;\" onclick=\"javascript: " +
				reportFormUIObject.getID() + ".reset();\">сбросить</text>&nbsp;&nbsp;" +
				"<text style=\"cursor: pointer; font-weight: normal; font-style: normal; text-decoration: underline;\" onclick=\"javascript: " +
				"IscHelper.print(" + reportFormUIObject.getID() + "); return;\">печать</text></td><td style=\"width: 180px;\">" +
				"<text id=\"currentTimeText\" style=\"font-weight: bold; font-style: normal;\">&nbsp;</text>";
		// The unreplaced template is kept so the period label can be filled in again later.
		reportFormUIObject.setAttribute("additionalTitleTemplate", additionalTitleTemplate);
		// Both tooltips go onto the form as well.
		reportFormUIObject.setProperty("autoRefreshOnTitle", autoRefreshOnTitle);
		// Tooltip for the off state.
		reportFormUIObject.setProperty("autoRefreshOffTitle", autoRefreshOffTitle);
		// Auto refresh starts on.
		reportFormUIObject.setProperty(
				"autoRefreshDataEnabled", true);
		// The timer text "03:00" matches the period of 180000 ms = 3 × 60 × 1000.
		reportFormUIObject.setProperty("autoRefreshTimer", "03:00");
		// Auto-refresh period in milliseconds.
		reportFormUIObject.setProperty("autoRefreshPeriod", 180000);
		// Default period label.
		reportFormUIObject.setProperty("periodDesignation", periodDesignation);
		// The wrapper title is the template with the placeholder replaced by the current-day
		// label.
		reportFormWrapper.setAdditionalTitle(additionalTitleTemplate.replaceAll("#periodDesignation#", periodDesignation));
		// Each double quote becomes \" (the regex replacement \\\\\" yields backslash plus quote),
		// so the title can sit inside a quoted string on the client.
		reportFormUIObject.setProperty("taskTitleAdditional", reportFormWrapper.getAdditionalTitle().replaceAll("\"", "\\\\\""));
		// The initial period is the current day.
		reportFormUIObject.setProperty("periodSelection", StatisticsController.STATS_PERIOD_ID_CURRENT_DAY);
		// Default choices for the period dialog are all computed from the current time.
		Date currentDate = new Date();
		// Calendar reused for each offset.
		Calendar calendar = new GregorianCalendar();
		// Start from now.
		calendar.setTime(currentDate);
		// Default year: the previous one.
		calendar.add(Calendar.YEAR, -1);
		// Year as a string.
		reportFormUIObject.setProperty("selectedYear", String.valueOf(calendar.get(Calendar.YEAR)));
		// Reset to now before the next offset.
		calendar.setTime(currentDate);
		// Three months back; Calendar.MONTH is 0-based, so months 0–2 map to I, 3–5 to II, 6–8 to
		// III and the rest to IV. In February, three months back is November (month 10), giving IV
		// in the previous year.
		calendar.add(Calendar.MONTH, -3);
		// Month index 0–11.
		int month = calendar.get(Calendar.MONTH);
		// Quarter label from the index.
		reportFormUIObject.setProperty("selectedQuarter", month < 3 ? "I" : (month < 6 ? "II" : (month < 9 ? "III" : "IV")));
		// The quarter's year can differ from the current year.
		reportFormUIObject.setProperty("selectedQuarterYear", String.valueOf(calendar.get(Calendar.YEAR)));
		// Reset to now.
		calendar.setTime(currentDate);
		// Default month: the previous one.
		calendar.add(Calendar.MONTH, -1);
		// Full month name formatted with a Russian locale.
		DateFormat monthFormat = new SimpleDateFormat("MMMMM", new Locale("RU"));
		// Month name as text.
		reportFormUIObject.setProperty("selectedMonth", monthFormat.format(calendar.getTime()));
		// Year of that month.
		reportFormUIObject.setProperty("selectedMonthYear", String.valueOf(calendar.get(Calendar.YEAR)));
		// Reset to now.
		calendar.setTime(currentDate);
		// Default date range: yesterday only.
		calendar.add(Calendar.DAY_OF_YEAR, -1);
		// Day.month.year format.
		DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
		// Both ends of the default range are yesterday.
		reportFormUIObject.setProperty("periodDateFrom", dateFormat.format(calendar.getTime()));
		// Same date as the start.
		reportFormUIObject.setProperty("periodDateTo", dateFormat.format(calendar.getTime()));

		/* Настройка данных формы отчета */
		reportFormUIObject.setEventManager(incidentFormEventManager);

		/* Формирование ответа */
		SOZResponse response = new SOZResponse();
		// The response carries only the wrapper.
		response.setWrapper(reportFormWrapper);
		// Returned to the caller.
		return(response);
	}
	
	/* Создание информационной панели со сводными показателями */
	private IscUIObject addReportSummaryFigures(SOZRequest request, IscUIObject reportFormUIObject, int imageContainerIndex) {
		// Blocks are collected in order and handed to the pane as one property.
		Collection<IscUIObject> reportSummaryFigureBlocks = new ArrayList<IscUIObject>();
		
		/** Блок: всего инцидентов */
		int reportSummaryFigureBlockIndex = 1;
		// Block ids extend the pane's index: "<formId>_<index>_block_<n>", with n starting at 1.
		IscUIObject reportSummaryFigureBlockAll = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibReportSummaryFigureBlockWithLink.template", reportFormUIObject.getID() + "_" + imageContainerIndex + "_block_" + reportSummaryFigureBlockIndex);
		// Keeps the form id.
		reportSummaryFigureBlockAll.setProperty("reportFormID", reportFormUIObject.getID());
		// Title for the total block.
		reportSummaryFigureBlockAll.setProperty("summaryFigureTitle", "ВСЕГО ИНЦИДЕНТОВ");
		// Figure style.
		reportSummaryFigureBlockAll.setProperty("reportSummaryFigureStyle", "reportSummaryFigure");
		// Figure text style.
		reportSummaryFigureBlockAll.setProperty("reportSummaryFigureTextStyle", "reportSummaryFigureText");
		// Font size 18.
		reportSummaryFigureBlockAll.setProperty("summaryFigureFontSize", 18);
		// Link text on the block.
		reportSummaryFigureBlockAll.setProperty("summaryFigureLinkText", "открыть список");
		// Half the pane width.
		reportSummaryFigureBlockAll.setProperty("width", "50%");
		// Pointer cursor on hover.
		reportSummaryFigureBlockAll.setProperty("cursor", "pointer");
		// statsParameter tells the blocks apart: this one is allIncidents.
		reportSummaryFigureBlockAll.setProperty("statsParameter", "allIncidents");
		// Incremented before the next block, so the second block's id ends in _block_2.
		++reportSummaryFigureBlockIndex;
		// First block added.
		reportSummaryFigureBlocks.add(reportSummaryFigureBlockAll);

		// The second block is built the same way as the first.
		IscUIObject reportNewHighCriticalFigureBlockAll = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibReportSummaryFigureBlockWithLink.template", reportFormUIObject.getID() + "_" + imageContainerIndex + "_block_" + reportSummaryFigureBlockIndex);
		// Keeps the form id.
		reportNewHighCriticalFigureBlockAll.setProperty("reportFormID", reportFormUIObject.getID());
		// Title for the second block.
		reportNewHighCriticalFigureBlockAll.setProperty("summaryFigureTitle", "ур. влияния высокий, критический, не взятые в работу (за все время)");
		// Same figure style.
		reportNewHighCriticalFigureBlockAll.setProperty("reportSummaryFigureStyle", "reportSummaryFigure");
		// Same text style.
		reportNewHighCriticalFigureBlockAll.setProperty("reportSummaryFigureTextStyle", "reportSummaryFigureText");
		// Font size 18.
		reportNewHighCriticalFigureBlockAll.setProperty("summaryFigureFontSize", 18);
		// Same link text.
		reportNewHighCriticalFigureBlockAll.setProperty("summaryFigureLinkText", "открыть список");
		// The second block starts hidden.
		reportNewHighCriticalFigureBlockAll.setProperty("visibility", "hidden");
		// Half the pane width.
		reportNewHighCriticalFigureBlockAll.setProperty("width", "50%");
		// Pointer cursor on hover.
		reportNewHighCriticalFigureBlockAll.setProperty("cursor", "pointer");
		// Its parameter is incidentsNewHighCritical.
		reportNewHighCriticalFigureBlockAll.setProperty("statsParameter", "incidentsNewHighCritical");
		// The counter is incremented after the last block as well, though it is not used again.
		++reportSummaryFigureBlockIndex;
		// Second block added.
		reportSummaryFigureBlocks.add(reportNewHighCriticalFigureBlockAll);
		
		/* Информационная панель с перечнем блоков */
		IscUIObject reportSummaryFigurePane = IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).
				newIscUIObject("uibReportSummaryFigurePane.template", reportFormUIObject.getID() + "_nonImageReportComponent_" + imageContainerIndex);
		// The pane id uses the "_nonImageReportComponent_" infix instead of the plain
		// "<formId>_<index>" pattern used by the diagrams.
		reportSummaryFigurePane.setProperty("reportFormID", reportFormUIObject.getID());
		// Container name for the report map.
		reportSummaryFigurePane.setAttribute("container", "reportSummaryFigurePane");
		// It still records the running index it was given.
		reportSummaryFigurePane.setProperty("imageContainerIndex", imageContainerIndex);
		// The two blocks.
		reportSummaryFigurePane.setProperty("reportSummaryFigureBlocks", reportSummaryFigureBlocks);
		// The pane is set on the report form here and also returned, so the caller can add it to
		// reportContainers.
		reportFormUIObject.setProperty("reportSummaryFigurePane", reportSummaryFigurePane);
		// Returned to loadReportForm.
		return(reportSummaryFigurePane);
	}

}
