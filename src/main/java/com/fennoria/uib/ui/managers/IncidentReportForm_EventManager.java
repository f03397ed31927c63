/*
 * Serves requests from an incident statistics form. perform dispatches on the request action,
 * defaulting to get, and can save or reset the criteria object held in the UI object's criteria
 * attribute, toggle auto refresh, fetch data for one numbered report container, start a search
 * task, change the reporting period, or produce a chart PNG, a .doc file or a printable page.
 * Category and state choices reshape the form through handleCategoryChange and handleStateChange,
 * which set visibility and size properties on the containers in reportContainersMap. The get
 * action leaves each fetched list in a UI attribute, and prepareReport later reads those
 * attributes, so an exported report shows the data last fetched per container. createChart fills
 * imageMaps and getImageMap reads it for the same picture number, so a chart must be downloaded
 * before its map is requested.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.common.utils.document.ContentHandler;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueBoolean;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.uib.server.controller.StatisticsController;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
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

import org.apache.log4j.Logger;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.entity.StandardEntityCollection;
import org.jfree.chart.imagemap.StandardToolTipTagFragmentGenerator;
import org.jfree.chart.imagemap.ToolTipTagFragmentGenerator;
import org.jfree.chart.imagemap.URLTagFragmentGenerator;

/**
 * Keeps nearly all form state in the UI object's attributes and properties, which persist between
 * requests; its only own state is imageMaps.
 */
class IncidentReportForm_EventManager extends AIncidentAnyWrapperEventManager {
    /**
     * The changePeriod action writes one line here per period change: semicolon-separated fields
     * that end with the user designation, the orgunit id and the period bounds.
     */
    private static Logger userOperationsLogger = Logger.getLogger("useroperations");
    private static Logger logger = Logger.getLogger(IncidentUIEventManagerBuilder.class);

    private static final long serialVersionUID = 1L;

    /**
     * HTML image maps keyed by the picture number string from downloadFile requests. Each render
     * of a picture replaces its entry, and getImageMap returns null for a picture that has not
     * been rendered yet.
     */
    private Map<String, String> imageMaps = new HashMap<String, String>();

    @SuppressWarnings("serial")
    @Override
    public IResponse perform(IRequest request) {
	// Assumes the request is an SOZRequest. A missing action is handled as get, and any unknown
	// action returns the empty response built below.
	SOZRequest sozRequest = (SOZRequest) request;
	String action = sozRequest.getAction();
	if (action == null) {
	    action = "get";
	}
	SOZResponse response = new SOZResponse();
	// Unboxed to int, so the roadId attribute must be set. handleCategoryChange uses the value -1
	// to pick which set of layout properties it changes.
	int roadId = getUIObject().getAttribute("roadId", Integer.class);
	StatisticsController statisticsController = getDataController().getController(
		"uibStatistics", StatisticsController.class);
	// Save path: write the request's edits into the criteria, record any picker selection, then
	// decide whether the whole form must be rebuilt.
	if ("save".equals(action)) { // сохранение всех или одного раздела
				     // (категории, состояния, селектора)
	    UibIncident criteriaObject = getUIObject().getAttribute("criteria", UibIncident.class);
	    // Copies the submitted field values from the request into the stored criteria value first,
	    // so the category and state checks below see this request's edits.
	    BusinessDataHandler.getValueFromMap(criteriaObject.getValue(), sozRequest, true, true, null);

	    // A selectedRecordId comes with a 1-based container number. The literal string "null"
	    // clears the stored selection and any other value replaces it. Only the two figure
	    // containers keep a selection here; other container kinds ignore it.
	    if (sozRequest.get("selectedRecordId") != null) { // вызван из пикера
		// The container number is 1-based, so "3" selects index 2 of reportContainers; a number
		// outside the list makes get throw.
		int container = Integer.parseInt(sozRequest.get("container")) - 1;
		@SuppressWarnings("unchecked")
		List<IscUIObject> reportContainers = (List<IscUIObject>) getUIObject().getAttribute("reportContainers",
			List.class);
		IscUIObject reportContainer = reportContainers.get(container);
		if (reportContainer.getAttribute("container").equals("reportFigureStats")) { // Детальный
											     // отчет
											     // по
											     // статистике
		    if (sozRequest.get("selectedRecordId").equals("null")) {
			getUIObject().deleteAttribute("reportFigureStatsSelectedRecordId");
		    } else {
			getUIObject().setAttribute("reportFigureStatsSelectedRecordId",
				sozRequest.get("selectedRecordId"));
		    }
		} else if (reportContainer.getAttribute("container").equals("reportFigureCurrentState")) { // Детальный
													   // отчет
													   // по
													   // состоянию
													   // ИБ
		    if (sozRequest.get("selectedRecordId").equals("null")) {
			getUIObject().deleteAttribute("reportFigureCurrentStateSelectedRecordId");
		    } else {
			getUIObject().setAttribute("reportFigureCurrentStateSelectedRecordId",
				sozRequest.get("selectedRecordId"));
		    }
		}
	    } else if (sozRequest.get("reportVirusesSelectedRecordId") != null) { // активировали
										  // нужный
										  // вирус
										  // в
										  // пикере
										  // вирусов
		if (sozRequest.get("reportVirusesSelectedRecordId").equals("null")) {
		    // The string "null" from the virus picker clears the selection, so the next get marks
		    // no virus row as selected. The rules picker below follows the same rule.
		    getUIObject().deleteAttribute("reportVirusesSelectedRecordId");
		} else {
		    getUIObject().setAttribute("reportVirusesSelectedRecordId",
			    sozRequest.get("reportVirusesSelectedRecordId"));
		}
	    } else if (sozRequest.get("reportRulesSelectedRecordId") != null) { // активировали
										// нужное
										// правило
										// в
										// пикере
										// правил
		if (sozRequest.get("reportRulesSelectedRecordId").equals("null")) {
		    getUIObject().deleteAttribute("reportRulesSelectedRecordId");
		} else {
		    getUIObject().setAttribute("reportRulesSelectedRecordId",
			    sozRequest.get("reportRulesSelectedRecordId"));
		}
	    }

	    // A category change takes precedence over a state change in the same request. Either one
	    // may rebuild the form, which is sent as REFRESHWRAPPER; plain edits only echo the
	    // criteria JSON back.
	    if (criteriaObject.getCategory().isChanged()) { // изменили категорию
		// After changing visibility and summary rows, handleCategoryChange ends by fixing the
		// category's reset point.
		handleCategoryChange(roadId, criteriaObject);
		response.addResult("REFRESHWRAPPER", getWrapper());
	    } else if (criteriaObject.getState().isChanged()) { // изменили
								// состояние
								// инцидента
		if (handleStateChange(roadId, criteriaObject)) { // изменили
								 // UI
		    response.addResult("REFRESHWRAPPER", getWrapper());
		} else { // иначе только сохраняем
		    // The state change left both panels as they were, so only the criteria JSON is
		    // returned, serialized with the stored criteriaValueTypes.
		    response.addResult(
			    "SIMPLEASYNCHRESULT",
			    IscUIHelper.object2JSON(criteriaObject,
				    getUIObject().getAttribute("criteriaValueTypes", Collection.class)));
		}
	    } else { // иначе только сохраняем
		response.addResult(
			"SIMPLEASYNCHRESULT",
			IscUIHelper.object2JSON(criteriaObject,
				getUIObject().getAttribute("criteriaValueTypes", Collection.class)));
	    }
	} else if ("reset".equals(action)) {
	    // Reset path: clear the criteria, lay the form out for no category and drop every stored
	    // picker selection.
	    UibIncident criteriaObject = getUIObject().getAttribute("criteria", UibIncident.class);
	    // Resets the whole composite value, then sets category and state to null and the
	    // average-processing-time flag to false explicitly.
	    criteriaObject.getValue().resetValue();
	    criteriaObject.getCategory().setValue(null);
	    criteriaObject.getState().setValue(null);
	    criteriaObject.getShowAverageProcessingTime().setValue(false);
	    // Read before handleCategoryChange fixes the category's reset point, so it reflects the
	    // reset itself. A category that was already empty gives a plain criteria echo rather than
	    // a form rebuild.
	    boolean categoryIsChanged = criteriaObject.getCategory().isChanged();
	    // Runs even when the category did not change, so that visibility, widths and summary rows
	    // always match an empty category after a reset.
	    handleCategoryChange(roadId, criteriaObject);
	    // Selections are dropped so that the next get flags no row with isSelected.
	    getUIObject().deleteAttribute("reportFigureCurrentStateSelectedRecordId");
	    getUIObject().deleteAttribute("reportFigureStatsSelectedRecordId");
	    getUIObject().deleteAttribute("reportVirusesSelectedRecordId");
	    getUIObject().deleteAttribute("reportRulesSelectedRecordId");

	    if (categoryIsChanged) {
		response.addResult("REFRESHWRAPPER", getWrapper());
	    } else {
		response.addResult(
			"SIMPLEASYNCHRESULT",
			IscUIHelper.object2JSON(criteriaObject,
				getUIObject().getAttribute("criteriaValueTypes", Collection.class)));
	    }
	} else if ("autoRefreshData".equals(action)) {
	    // A missing property counts as disabled. The value is then flipped and stored, so each
	    // call toggles the state.
	    Boolean autoRefreshDataEnabled = getUIObject().getProperty("autoRefreshDataEnabled") != null
		    && getUIObject().getProperty("autoRefreshDataEnabled", Boolean.class);

	    autoRefreshDataEnabled = !autoRefreshDataEnabled;
	    getUIObject().setProperty("autoRefreshDataEnabled", autoRefreshDataEnabled);

	    String additionalTitleTemplate = getUIObject().getAttribute("additionalTitleTemplate",
		    String.class);
	    String autoRefreshOnTitle = getUIObject().getProperty("autoRefreshOnTitle", String.class);
	    String autoRefreshOffTitle = getUIObject().getProperty("autoRefreshOffTitle", String.class);

	    // Swaps the title of the old state for the title of the new state inside the stored
	    // template. For example, on enabling, the off title found in the template is replaced by
	    // the on title. The template must already contain the old title.
	    StringBuilder newAdditionalTitle = new StringBuilder(additionalTitleTemplate);
	    String currentTimerTitle = autoRefreshDataEnabled ? autoRefreshOffTitle : autoRefreshOnTitle;
	    String newTimerTitle = autoRefreshDataEnabled ? autoRefreshOnTitle : autoRefreshOffTitle;
	    int indexOfTimerTitle = newAdditionalTitle.indexOf(currentTimerTitle);
	    newAdditionalTitle.replace(indexOfTimerTitle, indexOfTimerTitle + currentTimerTitle.length(),
		    newTimerTitle);
	    additionalTitleTemplate = newAdditionalTitle.toString();
	    getUIObject().setAttribute("additionalTitleTemplate", additionalTitleTemplate);

	    // The visible title is the template with every #periodDesignation# replaced by the stored
	    // period designation.
	    getWrapper().setAdditionalTitle(
		    additionalTitleTemplate.replaceAll("#periodDesignation#",
			    getUIObject().getProperty("periodDesignation", String.class)));
	    // Double quotes are escaped with a backslash for the stored property, for example a"b
	    // becomes a\"b.
	    getUIObject().setProperty("taskTitleAdditional",
		    getWrapper().getAdditionalTitle().replaceAll("\"", "\\\\\""));
	    // Drops the cached serialization so that the changed property and title go out with the
	    // next serialization of the UI object.
	    getUIObject().resetSerializeCache();
	} else if ("get".equals(action)) { // получение данных для заданного
					   // контейнера
	    UibIncident criteriaObject = getUIObject().getAttribute("criteria", UibIncident.class);
	    // Without a container number the request comes from the criteria form itself, which gets
	    // the criteria JSON.
	    if (sozRequest.get("container") == null) { // вызов form-а
		response.addResult(
			"SIMPLEASYNCHRESULT",
			IscUIHelper.object2JSON(criteriaObject,
				getUIObject().getAttribute("criteriaValueTypes", Collection.class)));
	    } else { // получение данных для конкретного контейнера
		// Same 1-based numbering as in save: "1" selects index 0 of reportContainers.
		int container = Integer.parseInt(sozRequest.get("container")) - 1;
		@SuppressWarnings("unchecked")
		List<IscUIObject> reportContainers = (List<IscUIObject>) getUIObject().getAttribute("reportContainers",
			List.class);
		IscUIObject reportContainer = reportContainers.get(container);
		// Container kinds are matched on the container attribute. Each branch asks the statistics
		// controller for its data under the current criteria, and an unknown kind gets an empty
		// array.
		if ("topNodes".equals(reportContainer.getAttribute("container"))) {
		    response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.objects2JSON(statisticsController
			    .getTopNodes(criteriaObject, reportContainer.getAttribute(
				    "valueTypeContainer", UcValueTypeContainer.class))));
		} else if ("reportFigureStats".equals(reportContainer.getAttribute("container"))) { // Детальный
												   // отчет
												   // по
												   // статистике
		    @SuppressWarnings("unchecked")
		    List<UcValueContainer> reportFigureStatsObjects = (List<UcValueContainer>) reportContainer
			    .getAttribute("reportFigureStatsObjects", List.class);
		    // Rows are built from the stats objects stored on this container, each carrying the
		    // Type_Incident_StatsVisible flag that handleCategoryChange sets.
		    List<UcValueContainer> incidentStats = statisticsController.getIncidentGeneralStatistics(
			    criteriaObject, reportFigureStatsObjects);

		    String result = IscUIHelper.objects2JSON(incidentStats);
		    // Marks the selected row by inserting text after its first id entry in the JSON. With
		    // selection 5, "{id: '5', name..." becomes "{id: '5', isSelected: true, name...". If
		    // the id text is not found, the JSON is sent unchanged.
		    if (getUIObject().getAttribute("reportFigureStatsSelectedRecordId") != null) {
			String objectIdString = "id: '"
				+ getUIObject().getAttribute("reportFigureStatsSelectedRecordId") + "'";
			int objectIdIndex = result.indexOf(objectIdString);
			if (objectIdIndex != -1) {
			    result = result.substring(0, objectIdIndex + objectIdString.length())
				    + ", isSelected: true" + result.substring(objectIdIndex + objectIdString.length());
			}
		    }
		    response.addResult("SIMPLEASYNCHRESULT", result);
		    // Kept for prepareReport, which builds the exported report from the lists left by the
		    // last get for each container.
		    getUIObject().setAttribute("incidentStats", incidentStats);
		} else if ("reportFigureCurrentState".equals(reportContainer.getAttribute("container"))) { // Детальный
													   // отчет
													   // по
													   // состоянию
													   // ИБ
		    @SuppressWarnings("unchecked")
		    List<UcValueContainer> reportFigureCurrentStateObjects = (List<UcValueContainer>) reportContainer
			    .getAttribute("reportFigureCurrentStateObjects", List.class);
		    // Uses the same statistics call as reportFigureStats, but with this container's own
		    // object list. The selection marking below works the same way.
		    List<UcValueContainer> incidentCurrentState = statisticsController.getIncidentGeneralStatistics(
			    criteriaObject, reportFigureCurrentStateObjects);

		    String result = IscUIHelper.objects2JSON(incidentCurrentState);
		    if (getUIObject().getAttribute("reportFigureCurrentStateSelectedRecordId") != null) {
			String objectIdString = "id: '"
				+ getUIObject().getAttribute("reportFigureCurrentStateSelectedRecordId") + "'";
			int objectIdIndex = result.indexOf(objectIdString);
			if (objectIdIndex != -1) {
			    result = result.substring(0, objectIdIndex + objectIdString.length())
				    + ", isSelected: true" + result.substring(objectIdIndex + objectIdString.length());
			}
		    }
		    response.addResult("SIMPLEASYNCHRESULT", result);
		    getUIObject().setAttribute("incidentCurrentState", incidentCurrentState);
		} else if ("reportViruses".equals(reportContainer.getAttribute("container"))) { // Детальный
												     // отчет
												     // по
												     // вирусам
		    UcValueTypeContainer valueTypeContainer = reportContainer.getAttribute(
			    "valueTypeContainer", UcValueTypeContainer.class);
		    // The virus list is fetched with the container's value type container. Its rows get
		    // the same isSelected marking from the virus picker selection.
		    List<UcValueContainer> reportViruses = statisticsController.getIncidentViruses(criteriaObject,
			    valueTypeContainer);

		    String result = IscUIHelper.objects2JSON(reportViruses);
		    if (getUIObject().getAttribute("reportVirusesSelectedRecordId") != null) {
			String objectIdString = "id: '" + getUIObject().getAttribute("reportVirusesSelectedRecordId")
				+ "'";
			int objectIdIndex = result.indexOf(objectIdString);
			if (objectIdIndex != -1) {
			    result = result.substring(0, objectIdIndex + objectIdString.length())
				    + ", isSelected: true" + result.substring(objectIdIndex + objectIdString.length());
			}
		    }
		    response.addResult("SIMPLEASYNCHRESULT", result);
		    // Read by prepareReport only while category 0 is chosen.
		    getUIObject().setAttribute("reportViruses", reportViruses);
		} else if ("reportRules".equals(reportContainer.getAttribute("container"))) { // Детальный
												   // отчет
												   // по
												   // правилам
		    UcValueTypeContainer valueTypeContainer = reportContainer.getAttribute(
			    "valueTypeContainer", UcValueTypeContainer.class);
		    // Same pattern as viruses, using the rules picker selection.
		    List<UcValueContainer> reportRules = statisticsController.getIncidentRules(criteriaObject,
			    valueTypeContainer);

		    String result = IscUIHelper.objects2JSON(reportRules);
		    if (getUIObject().getAttribute("reportRulesSelectedRecordId") != null) {
			String objectIdString = "id: '" + getUIObject().getAttribute("reportRulesSelectedRecordId")
				+ "'";
			int objectIdIndex = result.indexOf(objectIdString);
			if (objectIdIndex != -1) {
			    result = result.substring(0, objectIdIndex + objectIdString.length())
				    + ", isSelected: true" + result.substring(objectIdIndex + objectIdString.length());
			}
		    }
		    response.addResult("SIMPLEASYNCHRESULT", result);
		    // Read by prepareReport while category 0, 1 or 6 is chosen.
		    getUIObject().setAttribute("reportRules", reportRules);
		} else if ("reportSummaryFigurePane".equals(reportContainer.getAttribute("container"))) { // Обобщенный
												       // отчет
		    @SuppressWarnings("unchecked")
		    List<IscUIObject> blocks = (List<IscUIObject>) reportContainer.getProperty(
			    "reportSummaryFigureBlocks", List.class);
		    // Collects each block's statsParameter in block order and requests all of them in a
		    // single statistics call.
		    Collection<String> statsParameters = new ArrayList<String>();
		    for (IscUIObject block : blocks) {
			statsParameters.add(block.getProperty("statsParameter", String.class));
		    }
		    @SuppressWarnings("unchecked")
		    Map<String, Object> summaryFigures = statisticsController
			    .getIncidentGeneralStatistics(criteriaObject, statsParameters);

		    // The map's values are joined into a quoted array; for example, values 3 and 5 give
		    // ['3','5']. Their order is the map's iteration order.
		    Collection<Object> figures = summaryFigures.values();
		    response.addResult("SIMPLEASYNCHRESULT",
			    "['" + TextUtils.objectCollection2String(figures, "','") + "']");
		    // Kept whole, keys included, for prepareReport.
		    getUIObject().setAttribute("summaryFigures", summaryFigures);
		} else {
		    // Unknown container kinds answer with an empty array so the client still receives a
		    // result.
		    response.addResult("SIMPLEASYNCHRESULT", "[]");
		}
	    }
	} else if ("startsearch".equals(action)) { // создание задачи
	    // Search path: build a search-specific criteria object and open its result as a new task,
	    // either a node search or an incident search.
	    UibIncident criteriaObject = getUIObject().getAttribute("criteria", UibIncident.class);
	    // A node search goes to the uibNode server method; every other value, or none, runs the
	    // incident search further down.
	    if (request.get("object") != null && "node".equals(request.get("object"))) { // запуск
											 // поиска
											 // по
											 // узлу
		String taskTitle;
		try {
		    // The search works on the clone returned by clone(). The request's values and the
		    // period adjustments below are written into that clone.
		    criteriaObject = (UibIncident) criteriaObject.clone();
		} catch (CloneNotSupportedException cnsexc) {
		    throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
		}
		BusinessDataHandler.getValueFromMap(criteriaObject.getValue(), sozRequest, true, true, null);
		// задан режим без интервала
		if (Boolean.parseBoolean(request.get("ignorePeriod"))) {
		    // With ignorePeriod the event-time bounds are cleared, and no periodDesignation is
		    // passed to the server.
		    criteriaObject.getEventtimeFrom().setValue(null);
		    criteriaObject.getEventtimeTo().setValue(null);

		    response = getDataControllerProxy().invokeServerMethod(
			    sozRequest,
			    "uibNode",
			    "startsearch",
			    false,
			    new Object[] { "criteriaObject", criteriaObject, "stats", request.get("stats") });
		} else {
		    // Bounds typed into the DateTime fields replace the period bounds. When those fields
		    // show time of day, the search is also flagged as time based.
		    if (!criteriaObject.getEventtimeFrom2().isEmpty()) { // если
									 // задан
									 // интервал
									 // через
									 // DateTime
			criteriaObject.getEventtimeFrom().setValue(criteriaObject.getEventtimeFrom2().getValue());
			criteriaObject.getEventtimeTo().setValue(criteriaObject.getEventtimeTo2().getValue());
			if (!criteriaObject.getEventtimeFrom2().getValueTypeDateTime().getUIExtension()
				.isShowWithoutTime()) { // задан с точностью до времени
			    criteriaObject.getIsTimeBasedSearch().setValue(true);
			}
		    }
		    // For a time-based search with an end bound, the end moves one second later; for
		    // example, an end of 12:30:00 becomes 12:30:01.
		    if (!criteriaObject.getEventtimeTo().isEmpty() && criteriaObject.getIsTimeBasedSearch().getValue()) {
			criteriaObject.getEventtimeTo().setValue(
				DateTimeUtils.add(criteriaObject.getEventtimeTo().getValue(), Calendar.SECOND, 1));
		    }

		    response = getDataControllerProxy().invokeServerMethod(
			    sozRequest,
			    "uibNode",
			    "startsearch",
			    false,
			    new Object[] { "criteriaObject", criteriaObject, "periodDesignation",
				    getUIObject().getProperty("periodDesignation", String.class), "stats",
				    request.get("stats") });
		}

		// The title comes back from the server and is passed as both title arguments. The task id
		// joins the UI object id and the current milliseconds, so repeated searches get distinct
		// ids.
		taskTitle = response.get("taskTitle", String.class);
		addTask(getUIObject().getID() + "_" + System.currentTimeMillis(), false, response.getWrapper(),
			taskTitle, taskTitle, sozRequest.get("clientTabId"));

	    } else { // поиск по инцидентам
		// Fixed base title; the suffixes added below depend on the criteria.
		String taskTitle = "Инциденты ИБ";
		try {
		    criteriaObject = (UibIncident) criteriaObject.clone();
		} catch (CloneNotSupportedException cnsexc) {
		    throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
		}
		BusinessDataHandler.getValueFromMap(criteriaObject.getValue(), sozRequest, true, true, null);
		// For the incidentsNewHighCritical figure, every criterion except category and orgunit is
		// cleared. The state is set to 0, and influence gets value 2 plus the list item at index
		// 3, so two influence items are selected. The DateTime bound handling below is skipped.
		if (request.get("statsParameter") != null
			&& request.get("statsParameter").equals("incidentsNewHighCritical")) { // новые
													   // ВИ
													   // с
													   // высоким,
													   // критическим
													   // уровнем
													   // влияния
		    for (UcValue value : ((UcValueComposition) criteriaObject.getValue()).getValues()) {
			String valueTypeName = value.getValueType().getName();
			if (!"Type_Incident_Category".equals(valueTypeName)
				&& !"Type_Incident_Orgunit".equals(valueTypeName)) {
			    value.setValue(null);
			}
		    }
		    // Set after the loop, which has just cleared these values along with the others.
		    criteriaObject.getState().setValue(0);
		    criteriaObject.getInfluence().setValue(2);
		    criteriaObject.getInfluence().getListItems()
			    .add(criteriaObject.getInfluence().getValueTypeList().getListItemByIndex(3));
		} else {
		    if (!criteriaObject.getEventtimeFrom2().isEmpty()) { // если
									 // задан
									 // интервал
									 // через
									 // DateTime
			criteriaObject.getEventtimeFrom().setValue(criteriaObject.getEventtimeFrom2().getValue());
			criteriaObject.getEventtimeTo().setValue(criteriaObject.getEventtimeTo2().getValue());

			if (!criteriaObject.getEventtimeFrom2().getValueTypeDateTime().getUIExtension()
				.isShowWithoutTime()) { // задан с точностью до времени
			    criteriaObject.getIsTimeBasedSearch().setValue(true);
			}
		    }
		    if (!criteriaObject.getEventtimeTo().isEmpty() && criteriaObject.getIsTimeBasedSearch().getValue()) {
			criteriaObject.getEventtimeTo().setValue(
				DateTimeUtils.add(criteriaObject.getEventtimeTo().getValue(), Calendar.SECOND, 1));
		    }
		}
		// Suffixes are appended for a virus name, changed influence, repeated registration and the
		// given closure code. For example, a set virus name adds its text in brackets after the
		// base title.
		if (!criteriaObject.getVirusName().isEmpty()) {
		    taskTitle += " (вирус: " + criteriaObject.getVirusName().getText() + ")";
		}
		if (criteriaObject.getIsInfluenceChanged().getValue()) {
		    taskTitle += " (с измененным уровнем влияния)";
		}
		if (criteriaObject.getRepeated().getValue()) {
		    taskTitle += " (повторно зарегистрированные)";
		}
		if (criteriaObject.getClosureCode().equals("дублирование")) {
		    taskTitle += " (дублированные)";
		}

		// The action string, startsearch, is passed on unchanged as the uibIncident server method
		// name.
		response = getDataControllerProxy().invokeServerMethod(sozRequest, "uibIncident", action, false,
			new Object[] { "criteriaObject", criteriaObject });
		addTask(getUIObject().getID() + "_" + System.currentTimeMillis(), false, response.getWrapper(),
			taskTitle, taskTitle, sozRequest.get("clientTabId"));
	    }
	} else if ("downloadFile".equals(action)) {
	    if (sozRequest.get("picture") != null) {
		UibIncident criteriaObject = getUIObject().getAttribute("criteria", UibIncident.class);
		// The file name uses the client's rand value. The content comes from createChart, which
		// returns null if rendering failed.
		response.getFileDetails().setFileName("picture_" + sozRequest.get("rand") + ".png");
		response.getFileDetails().setFileMimeType("image/png");
		response.getFileDetails().setFileExtension("png");

		// width and height must be numeric request values; createChart draws 10 pixels smaller on
		// each axis.
		response.getFileDetails().setFileContent(
			createChart(
				getUIObject().getID(),
				sozRequest.get("picture"),
				Integer.parseInt(sozRequest.get("width")),
				Integer.parseInt(sozRequest.get("height")),
				criteriaObject,
				statisticsController));
	    } else {
		// получение определения отчета в html-формате
		try {
		    // получение html
		    String result = prepareReport(sozRequest, true);

		    // The report HTML is encoded as UTF-8 and converted from htm to the target format
		    // named in the call. ContentHandler is set up with a timestamped file name and a temp
		    // path. Any failure in building or converting becomes a SOZException.
		    ContentHandler contentHandler = new ContentHandler();
		    Map<String, String> settings = new HashMap<String, String>(2);
		    settings.put("fileName", "test_" + System.currentTimeMillis());
		    settings.put("tmpPath", "temp");
		    contentHandler.initialize(settings);
		    byte[] docFileContent = contentHandler.convert2Other(result.getBytes("UTF8"), "htm", "MS Word 97");

		    // Sent with the .doc name and the msword MIME type.
		    downloadFile(sozRequest, response, "Состояние ИБ.doc", "application/msword", docFileContent);
		} catch (Exception exc) {
		    throw new SOZException(Constants.ERROR_SYSTEM, exc);
		}
	    }
	} else if ("getImageMap".equals(action)) {
	    // Returns the image map saved by the last createChart call for this picture number, or
	    // null before any such call.
	    response.addResult("SIMPLEASYNCHRESULT", imageMaps.get(sozRequest.get("picture")));
	} else if ("checkPeriod".equals(action)) {
	    // Today at midnight. A stored check date earlier than it means the day has changed since
	    // the last check.
	    Date currentDay = DateTimeUtils.floorHourMinSec(new Date());
	    Date lastCheckDate = getUIObject().getAttribute("lastCheckDate", Date.class);
	    if (lastCheckDate == null || lastCheckDate.before(currentDay)) { // если
									     // еще
									     // не
									     // проверяли
									     // или
									     // сменился
									     // день
		request.put("action", "changePeriod");
		// Re-dispatches on the same request as changePeriod, and the response of that call is
		// dropped, so this action returns an empty response. Because the check date is then set to
		// today, this action recomputes the period at most once per day.
		perform(request);
		// Stored only after the recomputation, so the check repeats if the call above throws.
		getUIObject().setAttribute("lastCheckDate", currentDay);
	    }
	} else if ("changePeriod".equals(action)) {
	    // Period path: turn periodSelection and periodDesignation into start and end dates, store
	    // them in the criteria and update the title.
	    UibIncident criteriaObject = getUIObject().getAttribute("criteria", UibIncident.class);
	    int periodSelection;
	    String periodDesignation;

	    try {
		// If periodSelection is missing or not a number, parseInt throws before the reset below
		// runs. In that case the stored selection and designation are reused, and the criteria and
		// selections are left as they were. This is the path checkPeriod takes when its request
		// carries no periodSelection.
		periodSelection = Integer.parseInt(request.get("periodSelection"));
		periodDesignation = request.get("periodDesignation");

		// A new period starts from cleared criteria and no picker selections.
		criteriaObject.getValue().resetValue();
		getUIObject().deleteAttribute("reportFigureCurrentStateSelectedRecordId");
		getUIObject().deleteAttribute("reportFigureStatsSelectedRecordId");
		getUIObject().deleteAttribute("reportVirusesSelectedRecordId");
		getUIObject().deleteAttribute("reportRulesSelectedRecordId");

		// Time-based search is cleared here; only the report-day branch below sets it again.
		criteriaObject.getIsTimeBasedSearch().setValue(false);
	    } catch (Exception exc) {
		periodSelection = getUIObject().getProperty("periodSelection", Integer.class);
		periodDesignation = getUIObject().getProperty("periodDesignation", String.class);
	    }

	    Date startDate = null;
	    Date endDate = null;
	    Calendar calendar = new GregorianCalendar();
	    // периоды: сегодня, 6:00 вчера - 6:00 сегодня, неделя, 2 недели, месяц, год
	    if (periodSelection == StatisticsController.STATS_PERIOD_ID_CURRENT_DAY) {
		// Current day: starts at today's midnight and has no end bound.
		calendar.setTime(new Date());
		startDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
	    } else if (periodSelection == StatisticsController.STATS_PERIOD_ID_REPORT_DAY) {
		// Report day runs from 06:00 to 05:59:59 of the next day. At 04:30 the hour is below 6, so
		// the window is 06:00 two days back to 05:59:59 yesterday. At 14:00 it is 06:00 yesterday
		// to 05:59:59 today.
		calendar.setTime(new Date());
		if (calendar.get(Calendar.HOUR_OF_DAY) < 6) {
		    calendar.add(Calendar.DAY_OF_YEAR, -1);
		}
		endDate = calendar.getTime();
		endDate = DateTimeUtils.floorHourMinSec(endDate);
		endDate = DateTimeUtils.add(endDate, Calendar.HOUR_OF_DAY, 6);
		startDate = DateTimeUtils.add(endDate, Calendar.DAY_OF_YEAR, -1);
		endDate = DateTimeUtils.add(endDate, Calendar.SECOND, -1);
		criteriaObject.getIsTimeBasedSearch().setValue(true);
	    } else if (periodSelection < StatisticsController.STATS_PERIOD_ID_SELECTED_MONTH) {
		// Rolling periods go back one week, two weeks, a month or a year, move forward one day and
		// start at that midnight; for example, a week gives today plus the six days before it. No
		// end bound is set. This relies on these ids being below the selected-month id.
		calendar.setTime(new Date());
		switch (periodSelection) {
		case StatisticsController.STATS_PERIOD_ID_WEEK:
		    calendar.add(Calendar.WEEK_OF_YEAR, -1);
		    calendar.add(Calendar.DAY_OF_YEAR, 1);
		    break;
		case StatisticsController.STATS_PERIOD_ID_2WEEKS:
		    calendar.add(Calendar.WEEK_OF_YEAR, -2);
		    calendar.add(Calendar.DAY_OF_YEAR, 1);
		    break;
		case StatisticsController.STATS_PERIOD_ID_MONTH:
		    calendar.add(Calendar.MONTH, -1);
		    calendar.add(Calendar.DAY_OF_YEAR, 1);
		    break;
		case StatisticsController.STATS_PERIOD_ID_YEAR:
		    calendar.add(Calendar.YEAR, -1);
		    calendar.add(Calendar.DAY_OF_YEAR, 1);
		    break;
		}
		startDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
	    } else { // задан месяц/квартал/год/период
		switch (periodSelection) {
		case StatisticsController.STATS_PERIOD_ID_SELECTED_MONTH: // месяц
		    // Parses a full month name in the Russian locale; the parsed date supplies only the
		    // month.
		    DateFormat monthFormat = new SimpleDateFormat("MMMMM", new Locale("RU"));
		    try {
			// The designation is split at the first hyphen into a month name and a year. The range
			// runs from the 1st at midnight to the ceiling of the month's last day. A designation
			// without a hyphen makes substring throw.
			String selectedMonth = periodDesignation.substring(0, periodDesignation.indexOf("-")).trim();
			String selectedMonthYear = periodDesignation.substring(periodDesignation.indexOf("-") + 1)
				.trim();
			startDate = monthFormat.parse(selectedMonth);
			calendar.setTime(startDate);
			calendar.set(Calendar.YEAR, Integer.parseInt(selectedMonthYear));
			calendar.set(Calendar.DAY_OF_MONTH, 1);
			startDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
			// One month forward and one day back lands on the month's last day; for example, the
			// 1st of a 30-day month gives the 30th.
			calendar.add(Calendar.MONTH, 1);
			calendar.add(Calendar.DAY_OF_YEAR, -1);
			endDate = DateTimeUtils.ceilHourMinSec(calendar.getTime());
			// These properties are stored only after parsing succeeded.
			getUIObject().setProperty("selectedMonth", selectedMonth); // необходимо
											   // для
											   // условия
											   // period_month
											   // в
											   // lucene
			getUIObject().setProperty("selectedMonthYear", selectedMonthYear); // необходимо
											   // для
											   // условия
											   // period_month
											   // в
											   // lucene
		    } catch (ParseException pexc) {
			throw new SOZException(Constants.ERROR_SYSTEM, pexc);
		    }
		    break;
		case StatisticsController.STATS_PERIOD_ID_SELECTED_QUARTER: // квартал
		    // The Roman numerals I, II and III map to months 0, 3 and 6, and any other text maps
		    // to 9. For example, II starts on the 1st of month index 3 and, after three months
		    // forward and one day back, ends on the last day of month index 5.
		    String selectedQuarter = periodDesignation.substring(0, periodDesignation.indexOf("-")).trim();
		    String selectedQuarterYear = periodDesignation.substring(
			    periodDesignation.indexOf("-") + 1).trim();
		    calendar.setTime(new Date());
		    calendar.set(
			    Calendar.MONTH,
			    "I".equals(selectedQuarter) ? 0 : ("II".equals(selectedQuarter) ? 3
				    : ("III".equals(selectedQuarter) ? 6 : 9)));
		    calendar.set(Calendar.YEAR, Integer.parseInt(selectedQuarterYear));
		    calendar.set(Calendar.DAY_OF_MONTH, 1);
		    startDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
		    calendar.add(Calendar.MONTH, 3);
		    calendar.add(Calendar.DAY_OF_YEAR, -1);
		    endDate = DateTimeUtils.ceilHourMinSec(calendar.getTime());
		    getUIObject().setProperty("selectedQuarter", selectedQuarter); // необходимо
										   // для
										   // условия
										   // period_quarter
										   // в
										   // lucene
		    getUIObject().setProperty("selectedQuarterYear", selectedQuarterYear); // необходимо
											   // для
											   // условия
											   // period_quarter
											   // в
											   // lucene
		    break;
		case StatisticsController.STATS_PERIOD_ID_SELECTED_YEAR: // год
		    // Here the designation is just the year. The range runs from the 1st of month 0 to the
		    // last day of month 11.
		    String selectedYear = periodDesignation;
		    calendar.setTime(new Date());
		    calendar.set(Calendar.MONTH, 0);
		    calendar.set(Calendar.YEAR, Integer.parseInt(selectedYear));
		    calendar.set(Calendar.DAY_OF_MONTH, 1);
		    startDate = DateTimeUtils.floorHourMinSec(calendar.getTime());
		    calendar.add(Calendar.YEAR, 1);
		    calendar.add(Calendar.DAY_OF_YEAR, -1);
		    endDate = DateTimeUtils.ceilHourMinSec(calendar.getTime());
		    getUIObject().setProperty("selectedYear", selectedYear); // необходимо
									     // для
									     // условия
									     // period_year
									     // в
									     // lucene
		    break;
		case StatisticsController.STATS_PERIOD_ID_SELECTED_PERIOD: // произвольный период
		    try {
			// Designations use dd.MM.yyyy dates. A designation starting with ... has only an end,
			// taken from its last 10 characters. One ending with ... has only a start, taken from
			// its first 10. One containing a hyphen has both. A bare date gives a one-day range. A
			// bare date that fails to parse leaves both bounds null instead of throwing.
			DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
			if (periodDesignation.startsWith("...")) { // период
								  // вида "...
								  // - 29.07.2012"
			    startDate = null;
			    endDate = DateTimeUtils.ceilHourMinSec(dateFormat.parse(periodDesignation
				    .substring(periodDesignation.length() - 10)));
			} else if (periodDesignation.endsWith("...")) { // период
									// вида
									// "16.07.2012 - ..."
			    startDate = dateFormat.parse(periodDesignation.substring(0, 10));
			    endDate = null;
			} else if (periodDesignation.indexOf("-") != -1) { // период
								    // вида
								    // "16.07.2012 - 29.07.2012"
			    startDate = dateFormat.parse(periodDesignation.substring(0, 10));
			    endDate = DateTimeUtils.ceilHourMinSec(dateFormat.parse(periodDesignation
				    .substring(periodDesignation.length() - 10)));
			} else { // период вида "16.07.2012"
			    try {
				startDate = dateFormat.parse(periodDesignation);
				endDate = DateTimeUtils.ceilHourMinSec(dateFormat.parse(periodDesignation));
			    } catch (Exception exc) {
				startDate = null;
				endDate = null;
			    }
			}
			// Formatted bounds are stored as properties, with empty strings for open ends.
			getUIObject().setProperty("periodDateFrom",
				startDate != null ? dateFormat.format(startDate) : ""); // необходимо
											// для
											// lucene
			getUIObject().setProperty("periodDateTo",
				endDate != null ? dateFormat.format(endDate) : ""); // необходимо
										    // для
										    // lucene
		    } catch (ParseException pexc) {
			throw new SOZException(Constants.ERROR_SYSTEM, pexc);
		    }
		    break;
		}
	    }

	    // если активирован таб по датам или период просто не удовлетворяет
	    // прошлому значению, то обнуляем критерии по датам
	    if (!criteriaObject.getEventtimeFrom().equals(startDate)
		    || !criteriaObject.getEventtimeTo().equals(endDate)) {
		// The DateTime fields are cleared whenever the stored from or to value differs from the
		// new bound. The comparison runs before the new bounds are stored.
		criteriaObject.getEventtimeFrom2().setValue(null);
		criteriaObject.getEventtimeTo2().setValue(null);
	    }

	    // Length of the period in whole days. It decides whether the DateTime fields show time of
	    // day.
	    long periodDays;
	    if (startDate != null) {
		// The span ends at endDate when endDate is at most one day after now; otherwise, including
		// an open end, it ends at now.
		long timemillis = endDate != null && !endDate.after(DateTimeUtils.add(new Date(), Calendar.DAY_OF_YEAR, 1)) ? endDate
			.getTime() : (new Date()).getTime();
		timemillis -= startDate.getTime();
		// если timemillis покрывает полностью определенное количество суток (24 * 60 * 60 * 1000 миллисекунды) -
		// добавляем timemillis еще 1 секунду или 1 миллисекунду, чтобы не считать следующий день
		if ((timemillis + 1) % 86400000 == 0) {
		    timemillis += 1;
		} else if ((timemillis + 1000) % 86400000 == 0) {
		    timemillis += 1000;
		}
		// floor
		periodDays = timemillis / 86400000;
	    } else {
		// No start bound gives -1, which is treated as a long period.
		periodDays = -1;
	    }
	    // Open periods and periods longer than one day show dates only. Periods of 0 or 1 days
	    // show time, such as the current day (0) and the report day (1).
	    criteriaObject.getEventtimeFrom2().getValueTypeDateTime().getUIExtension()
		    .setShowWithoutTime(periodDays < 0 || periodDays > 1); // показывать
									   // время,
									   // если
									   // период
									   // не
									   // превышает
									   // одних
									   // суток
	    criteriaObject.getEventtimeTo2().getValueTypeDateTime().getUIExtension()
		    .setShowWithoutTime(periodDays < 0 || periodDays > 1); // показывать
									   // время,
									   // если
									   // период
									   // не
									   // превышает
									   // одних
									   // суток
	    criteriaObject.getEventtimeFrom().setValue(startDate);
	    criteriaObject.getEventtimeTo().setValue(endDate);
	    criteriaObject.getEventtimeFrom().fixResetValuePoint();
	    criteriaObject.getEventtimeTo().fixResetValuePoint();

	    String additionalTitleTemplate = getUIObject().getAttribute("additionalTitleTemplate",
		    String.class);
	    // The title uses the new designation, even when it came from the stored property.
	    getWrapper().setAdditionalTitle(additionalTitleTemplate.replaceAll("#periodDesignation#", periodDesignation));
	    getUIObject().setProperty("taskTitleAdditional", getWrapper().getAdditionalTitle().replaceAll("\"", "\\\\\""));

	    // Stored last. The catch path above and the auto-refresh title read these values on later
	    // calls.
	    getUIObject().setProperty("periodSelection", periodSelection);
	    getUIObject().setProperty("periodDesignation", periodDesignation);
	    getUIObject().resetSerializeCache();

	    // The client receives only a placeholder result and refreshes on its own.
	    response.addResult("ASYNCHRESULT", "DUMMY");

	    // The start and end bounds are formatted with the shared date-time format, and open ends
	    // are left empty.
	    userOperationsLogger
		    .info("70;Class_Incident;5;0;"
			    + sozRequest.getUserDesignation()
			    + ";"
			    + sozRequest.getUserOrgunitId()
			    + ";период: "
			    + (startDate != null ? DateTimeUtils.dateTimeFormat().format(startDate) : "")
			    + " - "
			    + (endDate != null ? DateTimeUtils.dateTimeFormat().format(endDate) : ""));
	} else if ("print".equals(action)) { // печать
	    // получение определения отчета в html-формате со скриптом на печать страницы
	    String result = prepareReport(sozRequest, false);
	    // The printable HTML goes under the print key instead of as an async result.
	    response.put("print", result);
	}
	// Actions that match no branch reach this point with the empty response created at the start.
	return response;
    }

    // изменили категорию (в том числе - Все)
    private void handleCategoryChange(int roadId, UibIncident criteriaObject) {
	// The map must contain reportViruses, hackerAttackEvents, reportRules and reportFigureStats,
	// and, for roadId -1, also ByOrgunit, ByPeriod and ByClosureTime; otherwise get returns null
	// and the calls below throw.
	@SuppressWarnings("unchecked")
	Map<String, IscUIObject> reportContainersMap = (Map<String, IscUIObject>) getUIObject().getAttribute(
		"reportContainersMap", Map.class);
	// Each flag compares the category value with a list index. Indices 0, 1 and 6 decide which
	// panels are shown.
	boolean categoryVirusIsSelected = criteriaObject.getCategory().equals(0); // вирус
	boolean categoryAccessViolationIsSelected = criteriaObject.getCategory().equals(1); // нарушение
											    // доступа
	boolean categoryHackerAttackIsSelected = criteriaObject.getCategory().equals(6); // хакерская
											 // атака
	int category;
	try {
	    // Any exception from this call yields -1, which the summary rows below handle as all
	    // categories.
	    category = criteriaObject.getCategory().getSingleListItem().getIndex();
	} catch (Exception exc) {
	    category = -1; // будем считать, что не задано ни одного итема либо
			   // несколько
	}

	if (categoryVirusIsSelected) { // показываем пикер вирусов
	    // The virus picker is shown only for 0 and hacker-attack events only for 6. The rules top
	    // below is shown for any of 0, 1 and 6.
	    reportContainersMap.get("reportViruses").setProperty("visibility", "inherit");
	} else {
	    reportContainersMap.get("reportViruses").setProperty("visibility", "hidden");
	}
	if (categoryHackerAttackIsSelected) { // показываем анализ хакерских
					      // атак
	    reportContainersMap.get("hackerAttackEvents").setProperty("visibility", "inherit");
	} else {
	    reportContainersMap.get("hackerAttackEvents").setProperty("visibility", "hidden");
	}

	if (categoryVirusIsSelected || categoryAccessViolationIsSelected || categoryHackerAttackIsSelected) { // показываем
													     // топ
													     // правил
													     // для
													     // заданной
													     // категории
	    reportContainersMap.get("reportRules").setProperty("visibility", "inherit");
	} else {
	    reportContainersMap.get("reportRules").setProperty("visibility", "hidden");
	}

	// With roadId -1 the container widths change: ByOrgunit narrows to 60% for 0 or 6, ByPeriod
	// and ByClosureTime narrow for 0, 1 or 6, and each otherwise takes 100%.
	if (roadId == -1) {
	    if (categoryVirusIsSelected || categoryHackerAttackIsSelected) { // вирус
									     // либо
									     // хакерская
									     // атака
									     // -
									     // выделяем
									     // место
									     // под
									     // соседние
									     // панели
		reportContainersMap.get("ByOrgunit").setProperty("width", "60%");
	    } else {
		reportContainersMap.get("ByOrgunit").setProperty("width", "100%");
	    }
	    if (categoryVirusIsSelected || categoryAccessViolationIsSelected || categoryHackerAttackIsSelected) { // вирус
														 // либо
														 // нарушение
														 // доступа
														 // либо
														 // хакерская
														 // атака
														 // -
														 // выделяем
														 // место
														 // под
														 // топ
														 // правил
		reportContainersMap.get("ByPeriod").setProperty("width", "60%");
		reportContainersMap.get("ByClosureTime").setProperty("width", "60%");
	    } else {
		reportContainersMap.get("ByPeriod").setProperty("width", "100%");
		reportContainersMap.get("ByClosureTime").setProperty("width", "100%");
	    }
	} else {
	    if (categoryVirusIsSelected || categoryAccessViolationIsSelected || categoryHackerAttackIsSelected) { // вирус
														 // либо
														 // нарушение
														 // доступа
														 // либо
														 // хакерская
														 // атака
														 // -
														 // выделяем
														 // место
														 // под
														 // топ
														 // правил
		getUIObject().setProperty("diagramsRow2Visibility", "inherit");
		// For any other road the form-level row properties change instead: row 2 is shown and row
		// 1 narrowed to 60%. reportRules takes half the height for 0 or 6 and the full height for
		// 1.
		getUIObject().setProperty("diagramsRow1Width", "60%");
		reportContainersMap.get("reportRules").setProperty("height",
			(categoryVirusIsSelected || categoryHackerAttackIsSelected) ? "50%" : "100%");
	    } else {
		// With no rules top, row 2 is hidden and row 1 takes the full width.
		getUIObject().setProperty("diagramsRow2Visibility", "hidden");
		getUIObject().setProperty("diagramsRow1Width", "100%");
	    }
	}

	// Virus name and rule number text are cleared on every category change, so no picker filter
	// carries over to another category.
	criteriaObject.getVirusName().setText(null);
	criteriaObject.getRuleNumber().setText(null);

	// показываем только нужные строки Обобщенного отчета
	IscUIObject reportFigureStatsList = reportContainersMap.get("reportFigureStats");
	@SuppressWarnings("unchecked")
	Map<String, UcValueContainer> reportFigureStatsObjectsMap = (Map<String, UcValueContainer>) reportFigureStatsList
		.getAttribute("reportFigureStatsObjectsMap", Map.class);
	// With all categories the incidentRate and incidentNodes rows are visible; with a single
	// category they are hidden and the title names that category.
	if (category == -1) { // все категории
	    reportFigureStatsList.setProperty("diagramTitle", "Общая сводная статистика");
	    (reportFigureStatsObjectsMap.get("incidentRate").getValue("Type_Incident_StatsVisible",
		    UcValueBoolean.class)).setValue(true);
	    (reportFigureStatsObjectsMap.get("incidentNodes").getValue("Type_Incident_StatsVisible",
		    UcValueBoolean.class)).setValue(true);
	} else {
	    reportFigureStatsList.setProperty("diagramTitle",
		    "Сводная статистика для " + UibIncident.getCategoryShortDesignation(category));
	    (reportFigureStatsObjectsMap.get("incidentRate").getValue("Type_Incident_StatsVisible",
		    UcValueBoolean.class)).setValue(false);
	    (reportFigureStatsObjectsMap.get("incidentNodes").getValue("Type_Incident_StatsVisible",
		    UcValueBoolean.class)).setValue(false);
	}
	// Rows whose keys start with categoryRate, categoryNodesPercentage or categoryNodesTotal end
	// in _N, and each is visible only when N equals the chosen index. For example, categoryRate_6
	// is shown only for category 6.
	for (Map.Entry<String, UcValueContainer> reportFigureStatsObject : reportFigureStatsObjectsMap.entrySet()) {
	    if (reportFigureStatsObject.getKey() != null
		    && (reportFigureStatsObject.getKey().startsWith("categoryRate")
			    || reportFigureStatsObject.getKey().startsWith("categoryNodesPercentage") || reportFigureStatsObject
			    .getKey().startsWith("categoryNodesTotal"))) { // только
									   // строки,
									   // обладающие
									   // полем
									   // visible
									   // и
									   // привязанные
									   // к категориям
		// выбираем только нужные строки
		int statsCategory = Integer.parseInt(reportFigureStatsObject.getKey().substring(
			reportFigureStatsObject.getKey().lastIndexOf('_') + 1));
		(reportFigureStatsObject.getValue().getValue("Type_Incident_StatsVisible",
			UcValueBoolean.class)).setValue(statsCategory == category);
	    }
	}

	criteriaObject.getCategory().fixResetValuePoint();
    }

    // изменили состояние инцидента
    protected boolean handleStateChange(int roadId, UibIncident criteriaObject) {
	// Returns true only when the two panels were swapped, which tells the save action to rebuild
	// the form.
	boolean refreshForm = false;

	@SuppressWarnings("unchecked")
	Map<String, IscUIObject> reportContainersMap = (Map<String, IscUIObject>) getUIObject().getAttribute(
		"reportContainersMap", Map.class);

	// The by-period panel is shown unless exactly one state is chosen and it equals 7. An empty
	// state or several chosen states keep it.
	boolean showByPeriod = criteriaObject.getState().isEmpty() || criteriaObject.getState().getListItems().size() > 1
		|| !criteriaObject.getState().equals(7); // "закрыт" или нет
	// панели по дате закрытия и по дате возникновения инцидента
	IscUIObject periodDiagram = reportContainersMap.get("ByPeriod");
	IscUIObject closuretimeDiagram = reportContainersMap.get("ByClosureTime");

	// Swaps only when the panel that should be shown is currently hidden. Switching to by-period
	// clears the closure-time bounds; switching to closure time clears the DateTime event bounds.
	// Both panels must have a visibility property.
	if (showByPeriod && periodDiagram.getProperty("visibility").equals("hidden")) {
	    // панель по дате возникновения инцидента показываем
	    periodDiagram.setProperty("visibility", "inherit");
	    closuretimeDiagram.setProperty("visibility", "hidden");

	    // очищаем даты закрытия инцидентов
	    criteriaObject.getClosuretimeFrom().setValue(null);
	    criteriaObject.getClosuretimeTo().setValue(null);

	    refreshForm = true;
	} else if (!showByPeriod && closuretimeDiagram.getProperty("visibility").equals("hidden")) {
	    // панель по дате закрытия показываем
	    periodDiagram.setProperty("visibility", "hidden");
	    closuretimeDiagram.setProperty("visibility", "inherit");

	    // очищаем даты возникновения инцидентов
	    criteriaObject.getEventtimeFrom2().setValue(null);
	    criteriaObject.getEventtimeTo2().setValue(null);

	    refreshForm = true;
	}

	// Runs whether or not the panels were swapped.
	criteriaObject.getState().fixResetValuePoint();
	return refreshForm;
    }

    /**
     * Builds the report HTML for the .doc export or for printing. Six charts are built from the
     * current criteria, and buildHtmlReport returns the HTML and its image files. The images are
     * written to a folder per UI object, and main.html is returned with absolute picture links.
     * Returns an empty string when no content is built.
     */
    private String prepareReport(SOZRequest sozRequest, boolean forMSWord) {
	StatisticsController statisticsController = getDataController().getController(
		"uibStatistics", StatisticsController.class);
	UibIncident criteriaObject = getUIObject().getAttribute("criteria", UibIncident.class);
	boolean categoryVirusIsSelected = criteriaObject.getCategory().equals(0); // вирус
	boolean categoryAccessViolationIsSelected = criteriaObject.getCategory().equals(1); // нарушение
											    // доступа
	boolean categoryHackerAttackIsSelected = criteriaObject.getCategory().equals(6); // хакерская
											 // атака

	@SuppressWarnings("unchecked")
	List<UcValueContainer> incidentCurrentState = (List<UcValueContainer>) getUIObject().getAttribute(
		"incidentCurrentState", List.class);
	@SuppressWarnings("unchecked")
	List<UcValueContainer> incidentStats = (List<UcValueContainer>) getUIObject().getAttribute("incidentStats",
		List.class);
	// Virus rows go into the report only for category 0, and rule rows only for 0, 1 or 6;
	// otherwise null is passed. These and the other lists are the ones left by the last get calls,
	// and null if never fetched.
	@SuppressWarnings("unchecked")
	List<UcValueContainer> reportViruses = categoryVirusIsSelected ? (List<UcValueContainer>) getUIObject()
		.getAttribute("reportViruses", List.class) : null;
	@SuppressWarnings("unchecked")
	List<UcValueContainer> reportRules = (categoryVirusIsSelected || categoryAccessViolationIsSelected || categoryHackerAttackIsSelected) ? (List<UcValueContainer>) getUIObject()
		.getAttribute("reportRules", List.class) : null;
	@SuppressWarnings("unchecked")
	Map<String, Object> summaryFigures = (Map<String, Object>) getUIObject().getAttribute("summaryFigures", Map.class);

	// Each chart is built from its prepared data, and the orgunit, category, influence and state
	// data are also passed to the HTML builder for the report.
	Object[] incidentByOrgunitData = statisticsController.prepareIncidentByOrgunitData(criteriaObject);
	JFreeChart incidentByOrgunitChart = statisticsController.buildChartIncidentByOrgunit(criteriaObject,
		incidentByOrgunitData);
	Object[] incidentByPeriodData = statisticsController.prepareIncidentByPeriodData(criteriaObject);
	JFreeChart incidentByPeriodChart = statisticsController.buildChartIncidentByPeriod(criteriaObject,
		incidentByPeriodData);
	Object[] incidentByClosuretimeData = statisticsController.prepareIncidentByClosuretimeData(criteriaObject);
	JFreeChart incidentByClosuretimeChart = statisticsController.buildChartIncidentByClosuretime(criteriaObject,
		incidentByClosuretimeData);
	Object[] incidentByCategoryData = statisticsController.prepareIncidentByCategoryData(criteriaObject);
	JFreeChart incidentByCategoryChart = statisticsController.buildChartIncidentByCategoryBar(criteriaObject,
		incidentByCategoryData);
	Object[] incidentByInfluenceData = statisticsController.prepareIncidentByInfluenceData(criteriaObject);
	JFreeChart incidentByInfluenceChart = statisticsController.buildChartIncidentByInfluenceBar(criteriaObject,
		incidentByInfluenceData);
	Object[] incidentByStateData = statisticsController.prepareIncidentByStateData(criteriaObject);
	JFreeChart incidentByStateChart = statisticsController.buildChartIncidentByStateBar(criteriaObject,
		incidentByStateData);

	// Returns file names mapped to bytes, or null when no report is built.
	Map<String, byte[]> htmlContent = statisticsController.buildHtmlReport(criteriaObject, incidentCurrentState,
		incidentStats, reportViruses, reportRules, summaryFigures, incidentByOrgunitData, incidentByOrgunitChart,
		incidentByPeriodChart, incidentByClosuretimeChart, incidentByCategoryData, incidentByCategoryChart,
		incidentByInfluenceData, incidentByInfluenceChart, incidentByStateData, incidentByStateChart);

	String result = null;
	if (htmlContent != null) {
	    // получение временного пути для хранения файлов отчета и временного
	    // пути
	    String tmpFilesDir = (String) sozRequest.getAttribute("tmpFilesDir");
	    // Both paths come from request attributes. Files go to tmpFilesDir/<UI object id>/ and
	    // links point to tmpFilesHttpUrl followed by the id, so tmpFilesHttpUrl must end with a
	    // separator.
	    String tmpFilesHttpUrl = (String) sozRequest.getAttribute("tmpFilesHttpUrl");

	    // если уже существует папка для вышеуказанного пути - удаляем все
	    // файлы внутри, иначе - создаем
	    File viewFileDir = new File(tmpFilesDir + "/" + getUIObject().getID() + "/");
	    if (!viewFileDir.exists()) { // папка еще не существует - создаем ее
		viewFileDir.mkdirs();
	    } else { // папка уже существует - удаляем файлы,хранящиеся в
		     // ней, если таковые имеются
		int attemptNumber;
		// Each old file gets repeated delete calls while a counter starting at 10 counts down. The
		// loop for a file ends once a delete call returns false after the counter is spent.
		File[] files = viewFileDir.listFiles();
		for (int index = 0; index < files.length; index++) {
		    attemptNumber = 10; // 10 попыток на удаление
		    while (files[index].delete() || attemptNumber-- > 0)
			;
		}
	    }

	    try {
		// Only main.html becomes the returned text; every other entry is written as a file into
		// the folder.
		for (String fileName : htmlContent.keySet()) {
		    byte[] fileContent = htmlContent.get(fileName);
		    if (fileName.equals("main.html")) {
			result = new String(fileContent);

			// заменяем в тексте отчета адреса изображений, указанные
			// по умолчанию,
			// на абсолютные (с указанием пути на сервере)
			result = result.replaceAll("src=\"picture",
				"src=\"" + tmpFilesHttpUrl + getUIObject().getID() + "/picture");
			// For .doc output, CSS border properties are renamed to xborder so they no longer
			// apply, and tables with border="0" get border="1". For printing, the plain <body> tag
			// gets an onLoad call to window.print.
			if (forMSWord) {
			    // для MS Word отключаем CSS-границы и включаем атрибут border у таблиц
			    result = result.replaceAll("border:", "xborder:").replaceAll("border-", "xborder-")
				    .replaceAll(" border=\"0\"", " border=\"1\"");
			} else {
			    // добавляем на страницу скрипт на печать
			    result = result.replaceAll("<body>", "<body onLoad=\"window.print();\">");
			}
		    } else { // только один файл предназначен для показа в
			     // форме: main.html
			File file = new File(viewFileDir.getAbsolutePath() + "/" + fileName);
			// Each image file is written whole and closed before the next entry is handled.
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(fileContent);
			fos.close();
		    }
		}

	    } catch (IOException ioe) {
		throw new SOZException(Constants.ERROR_SYSTEM, ioe);
	    }
	} else { // отчет не построен
	    // No content gives an empty page rather than null.
	    result = "";
	}

	return result;
    }

    // создание диаграммы
    private byte[] createChart(String ID, String picture, int width, int height, UibIncident criteriaObject,
	    StatisticsController statisticsController) {
	// Renders one diagram container as PNG. picture is the 1-based container number, and the chart
	// kind follows the container attribute. The HTML image map from this render is saved in
	// imageMaps under the same picture string. Returns null, after logging, when rendering fails.
	byte[] result = null;
	JFreeChart chart = null;

	// picture "2" selects index 1 of reportContainers.
	int diagramIndex = Integer.parseInt(picture) - 1;
	@SuppressWarnings("unchecked")
	List<IscUIObject> reportContainers = (List<IscUIObject>) getUIObject()
		.getAttribute("reportContainers", List.class);
	IscUIObject diagram = reportContainers.get(diagramIndex);

	// Six container kinds have charts. For any other kind, chart stays null and whatever rendering
	// then throws is caught below.
	if (diagram.getAttribute("container") != null && "ByOrgunit".equals(diagram.getAttribute("container"))) {
	    Object[] incidentByOrgunitData = statisticsController.prepareIncidentByOrgunitData(criteriaObject);
	    chart = statisticsController.buildChartIncidentByOrgunit(criteriaObject, incidentByOrgunitData);
	} else if (diagram.getAttribute("container") != null && "ByPeriod".equals(diagram.getAttribute("container"))) {
	    Object[] incidentByPeriodData = statisticsController.prepareIncidentByPeriodData(criteriaObject);
	    chart = statisticsController.buildChartIncidentByPeriod(criteriaObject, incidentByPeriodData);
	} else if (diagram.getAttribute("container") != null
		&& "ByClosureTime".equals(diagram.getAttribute("container"))) {
	    Object[] incidentByClosureTimeData = statisticsController.prepareIncidentByClosuretimeData(criteriaObject);
	    chart = statisticsController.buildChartIncidentByClosuretime(criteriaObject, incidentByClosureTimeData);
	} else if (diagram.getAttribute("container") != null && "ByCategory".equals(diagram.getAttribute("container"))) {
	    Object[] incidentByCategoryData = statisticsController.prepareIncidentByCategoryData(criteriaObject);
	    chart = statisticsController.buildChartIncidentByCategoryBar(criteriaObject, incidentByCategoryData);
	} else if (diagram.getAttribute("container") != null && "ByInfluence".equals(diagram.getAttribute("container"))) {
	    Object[] incidentByInfluenceData = statisticsController.prepareIncidentByInfluenceData(criteriaObject);
	    chart = statisticsController.buildChartIncidentByInfluenceBar(criteriaObject, incidentByInfluenceData);
	} else if (diagram.getAttribute("container") != null && "ByState".equals(diagram.getAttribute("container"))) {
	    Object[] incidentByStateData = statisticsController.prepareIncidentByStateData(criteriaObject);
	    chart = statisticsController.buildChartIncidentByStateBar(criteriaObject, incidentByStateData);
	}

	ByteArrayOutputStream out = null;
	try {
	    // The entity collection records chart areas during rendering, and the image map is built
	    // from them.
	    ChartRenderingInfo chartRenderingInfo = new ChartRenderingInfo(new StandardEntityCollection());
	    out = new ByteArrayOutputStream();
	    // Draws 10 pixels smaller than requested on each axis; for example, 400 by 300 gives 390
	    // by 290.
	    ChartUtilities.writeChartAsPNG(out, chart, width - 10, height - 10, chartRenderingInfo);
	    // Each map area gets a title attribute that carries the tooltip text as given.
	    ToolTipTagFragmentGenerator tooltipConstructor = new StandardToolTipTagFragmentGenerator() {
		public String generateToolTipFragment(String tooltip) {
		    return " title = \"" + tooltip + "\"";
		}
	    };
	    // Strips the outer characters and splits on ','. An odd count ending in selected loses
	    // that item and adds class="selected". For example, 'a','b','selected' becomes
	    // filterParams="'a','b'" class="selected", while 'a','b' is kept as is.
	    URLTagFragmentGenerator urlConstructor = new URLTagFragmentGenerator() {
		public String generateURLFragment(String urlParams) {
		    List<String> urlParamsList = TextUtils.string2StringCollection(
			    urlParams.substring(1, urlParams.length() - 1), "','");
		    boolean selected = (urlParamsList.size() % 2) == 1
			    && urlParamsList.get(urlParamsList.size() - 1).equals("selected");
		    if (selected) {
			urlParams = "'"
				+ TextUtils.stringCollection2String(urlParamsList.subList(0, urlParamsList.size() - 1),
					"','") + "'";
		    }
		    return " filterParams=\"" + urlParams + "\"" + (selected ? " class=\"selected\"" : "");
		}
	    };
	    // The map is named chart and stored under picture, so getImageMap returns the map of the
	    // last render of that picture.
	    String map = ChartUtilities.getImageMap("chart", chartRenderingInfo, tooltipConstructor, urlConstructor);
	    imageMaps.put(picture, map);
	    out.close();
	    // Closing a ByteArrayOutputStream keeps its bytes, so reading them after close still
	    // returns the whole PNG.
	    result = out.toByteArray();
	} catch (Exception exc) {
	    logger.error("createChart error", exc);
	}
	return result;
    }
}
