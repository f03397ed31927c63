/*
 * Reads, writes, searches and deletes security incidents kept in UIB_INCIDENT and related tables,
 * mixing the inherited object-store calls (getUcObject, saveUcObject, deleteUcObject,
 * getObjectsByIds) with direct JDBC statements. Most reads go through queryRows, which opens its
 * own connection per call, binds the parameters and returns string rows that first and firstColumn
 * reduce further. Searches build their where clause in buildWhere, which appends SQL fragments and
 * their parameters in lockstep so placeholder order always matches the parameter list. Saving
 * validates, fills derived fields, assigns an order, stores and then opens any action-planner
 * entries the stored state calls for; operator actions append log records, close planner entries,
 * flag the incident for outside pickup and store it.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncidentHelperFields;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncidentPhase;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentRuleCBI;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.ui.proxy.smartclient.data.ObjectResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Контроллер для работы с инцидентами ИБ
 */
public class IncidentController extends ADataController {

	/**
	 * Used only by queryRows and executeUpdate, which log the failing query text before
	 * rethrowing.
	 */
	private static Logger logger = Logger.getLogger(IncidentController.class);

	/**
	 * Сдвиг даты на часовой пояс подразделения (soz_settings.timeshift_[индекс подразделения], в часах):
	 * back = false - из серверного времени в местное, true - обратно
	 */
	public static Date shiftDateByRoad(UcValueList orgunit, Date date, boolean back) {
		// A null or empty orgunit means no offset is known, so the date passes through unchanged.
		if (orgunit == null || orgunit.isEmpty()) {
			return date;
		}
		// Delegates with the single selected item; the item overload handles a null item the same
		// way.
		return shiftDateByRoad(orgunit.getSingleListItem(), date, back);
	}

	public static Date shiftDateByRoad(UcListItem orgunitItem, Date date, boolean back) {
		// A null date is returned as null, so callers may pass unset field values.
		if (orgunitItem == null || date == null) {
			return date;
		}
		// The key carries the item index, so an orgunit with index 3 reads
		// "soz_settings.timeshift_3".
		String shift = ApplicationProperties.getSystemProperty("soz_settings.timeshift_" + orgunitItem.getIndex());
		// An unset or blank property means no shift for that orgunit.
		if (StringUtils.isBlank(shift)) {
			return date;
		}
		// The value must be a whole number of hours, possibly negative; anything else throws
		// NumberFormatException. With "3", back=false adds 3 hours and back=true subtracts 3, so
		// the two directions undo each other.
		int hours = Integer.parseInt(shift.trim());
		return DateTimeUtils.add(date, Calendar.HOUR_OF_DAY, back ? -hours : hours);
	}

	/**
	 * Телефон службы поддержки системы ("espp" или "uib"): сначала для подразделения
	 * (soz_settings.[system]_support_phone_[индекс]), затем общий
	 */
	public static String getSupportPhoneByRoad(String problemSystem, UcValueList orgunit) {
		// Stays null when there is no single selected orgunit, which forces the general property
		// below.
		String phone = null;
		if (orgunit != null && !orgunit.isEmpty() && orgunit.getSingleListItem() != null) {
			// For problemSystem "uib" and orgunit index 5 the key is
			// "soz_settings.uib_support_phone_5".
			phone = ApplicationProperties.getSystemProperty("soz_settings." + problemSystem + "_support_phone_" + orgunit.getSingleListItem().getIndex());
		}
		// Falls back only when the per-orgunit lookup gave null, e.g. to
		// "soz_settings.uib_support_phone".
		return phone != null ? phone : ApplicationProperties.getSystemProperty("soz_settings." + problemSystem + "_support_phone");
	}

	/**
	 * Элемент справочника подразделений (Type_Incident_Orgunit) по наименованию или примечанию
	 * (работает и без EntityManager)
	 */
	public UcListItem getOrgunitListItem(String roadDesignation) {
		// Matches the exact name, the exact note, or a name ending in "-" plus the designation
		// (designation "ABC" matches name "X-ABC"); the ordering by index means the lowest index
		// wins when several items match.
		List<String[]> rows = queryRows(
			"select li.LISTITEMID, li.LISTITEMINDEX, li.NAME, li.NOTE from UC_LISTITEM li, UC_VALUETYPE vt \n" +
			"where li.VALUETYPELISTID = vt.VALUETYPEID and vt.NAME = 'Type_Incident_Orgunit' and \n" +
			"(li.NAME = ? or li.NOTE = ? or li.NAME like ?) order by li.LISTITEMINDEX",
			4, roadDesignation, roadDesignation, "%-" + roadDesignation);
		// No matching item gives null, which notifyRoadNodesAmount turns into a false result.
		if (rows.isEmpty()) {
			return null;
		}
		String[] row = rows.get(0);
		// The item is built straight from the row, so the index column must parse as an integer.
		UcListItem listItem = new UcListItem(row[0], Integer.parseInt(row[1]), row[2]);
		listItem.setNote(row[3]);
		return listItem;
	}

	/**
	 * Загрузка инцидента (объект отсоединен от контекста сохранения); версия - счетчик изменений
	 */
	public UibIncident getIncident(String id) {
		// withVersion casts the loaded object, so an id belonging to another class fails with
		// ClassCastException.
		return withVersion(getUcObject(id));
	}

	/**
	 * Shared by getIncident and store, so every incident this controller hands out carries a
	 * version.
	 */
	private static UibIncident withVersion(UcObject object) {
		UibIncident incident = (UibIncident) object;
		// Copying the change counter lets callers compare it with getIncidentVersion(id, 2), which
		// for a single id returns that same counter.
		incident.setVersion(incident.getChangeCounter());
		return incident;
	}

	public UibIncident getIncidentByUibNumber(String uibNumber) {
		// If several incidents share a UIB number, the lowest OBJECTID in the database's text
		// ordering is used; none gives null.
		String id = first(queryRows("select OBJECTID from UIB_INCIDENT where UIBNUMBER = ? order by OBJECTID", 1, uibNumber));
		return id != null ? getIncident(id) : null;
	}

	public String getIncidentNumber(String incidentId) {
		// Returns null when no incident has that id.
		return first(queryRows("select INUMBER from UIB_INCIDENT where OBJECTID = ?", 1, incidentId));
	}

	public List<UcObject> getIncidentsByIds(List<String> objectIds) {
		// Plain delegation to the inherited bulk loader.
		return getObjectsByIds(objectIds);
	}

	/**
	 * Версия инцидентов по списку идентификаторов через запятую: versionType 1 - время последнего
	 * изменения (мс), 2 - сумма счетчиков изменений
	 */
	public long getIncidentsLastVersion(String objectIds, int versionType) {
		// Blank input returns 0 without touching the database.
		if (StringUtils.isBlank(objectIds)) {
			return 0;
		}
		// Each id gets its own placeholder, so "a,b,c" produces "in (?,?,?)" with three bound
		// values.
		List<String> ids = TextUtils.string2StringCollection(objectIds, ",");
		// Type 2 sums the change counters (counters 3 and 5 give 8); any other type gives the
		// latest UPDATEDATE as epoch milliseconds.
		String versionExpression = versionType == 2 ? "sum(o.CHANGECOUNTER)" : "max(extract(epoch from o.UPDATEDATE) * 1000)";
		// The aggregate always yields one row and coalesce turns no matches into 0, so parseLong
		// always gets integer text.
		return Long.parseLong(first(queryRows("select cast(coalesce(" + versionExpression + ", 0) as bigint) from UC_OBJECT o where o.OBJECTID in (" +
			placeholders(ids.size()) + ")", 1, ids.toArray())));
	}

	public long getIncidentVersion(String incidentId, int versionType) {
		// A single id is simply a comma list of one.
		return getIncidentsLastVersion(incidentId, versionType);
	}

	/**
	 * Сохранение инцидента: проверка значений, номер, время регистрации, правило, регламент,
	 * планирование действий оператора
	 */
	public UibIncident saveIncident(SOZSessionData sessionData, UibIncident incident) {
		// Any invalid field aborts the save before anything is changed; the message lists the
		// offending field keys.
		Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(incident.getValue());
		if (invalidFields.size() > 0) {
			throw new SOZException(Constants.ERROR_VALIDATION, "Ошибка ввода " + invalidFields.keySet(), true);
		}
		try {
			// Runs before storing; a UCatalogException here is rethrown as a system error and
			// nothing is stored.
			incident.refreshFilesDescriptor();
		} catch (UCatalogException ucexc) {
			throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
		}
		// The number is drawn from the sequence only while empty, so re-saving keeps an existing
		// number.
		if (incident.getInumber().isEmpty()) {
			incident.getInumber().setText(first(queryRows("select nextval('UIB_INCIDENT_INUMBER_SEQ')", 1)));
		}
		// Only a new incident (no id) without a registration time gets the current server time
		// shifted to the orgunit's local time.
		if (incident.getId() == null && incident.getUibRegistertime().isEmpty()) {
			incident.getUibRegistertime().setValue(shiftDateByRoad(incident.getOrgunit(), new Date(), false));
		}
		// The original influence is captured once, as the lower-cased item name, and later
		// influence changes never overwrite it.
		if (incident.getOriginalInfluence().isEmpty() && !incident.getInfluence().isEmpty()) {
			incident.getOriginalInfluence().setText(incident.getInfluence().getSingleListItem().getName().toLowerCase());
		}
		// Rule name and description are looked up only when a number is set and the name is still
		// empty; a missing rule leaves both empty.
		if (!incident.getRuleNumber().isEmpty() && incident.getRuleName().isEmpty()) {
			// Leading zeros are stripped on both sides, so rule number "007" matches stored "7".
			List<String[]> rules = queryRows("select NAME, DESCRIPTION from UIB_INCIDENTRULE where ltrim(RNUMBER, '0') = ltrim(?, '0')",
				2, incident.getRuleNumber().getText());
			if (!rules.isEmpty()) {
				incident.getRuleName().setText(rules.get(0)[0]);
				incident.getRuleDescription().setText(rules.get(0)[1]);
			}
		}
		// Must run before store so the assigned order is saved with the incident.
		assignOrder(incident);
		// Reassigned because the stored object is the one with an id and version; a new incident
		// has no id before this.
		incident = store(sessionData, incident);
		// Runs after store because planner entries are keyed by the incident id.
		openActionPlanners(incident);
		return incident;
	}

	/**
	 * Новому инциденту назначается действующий регламент его категории: по правилу регистрации,
	 * иначе регламент категории без правил (как при утверждении регламента в OrderController)
	 */
	private void assignOrder(UibIncident incident) {
		// Skips incidents that already have an order or processing order, are past the New state
		// index, or have no category; an empty state yields -1 and so passes.
		if (!incident.getIorder().isEmpty() || !incident.getProcessingOrder().isEmpty() || index(incident.getState()) > UibIncident.FIELD_Type_Incident_State_New_Index
				|| incident.getCategory().isEmpty()) {
			return;
		}
		// The category item index is bound as the order's CATEGORY value.
		int category = index(incident.getCategory());
		String orderId = null;
		if (!incident.getRuleNumber().isEmpty()) {
			// First tries top-level orders (no MAINORDERID) in state 2 of this category whose
			// INCIDENTRULES list holds the rule number; to_char with FM drops padding so integer
			// 42 matches rule "0042". The first returned row is used.
			orderId = first(queryRows(
				"select ord.OBJECTID from UIB_IORDER ord, UC_VALUE v, UC_VALUEINTEGER vi \n" +
				"where ord.MAINORDERID is null and ord.STATE = 2 and ord.CATEGORY = ? and \n" +
				"v.PARENTVALUEID = ord.INCIDENTRULES and vi.VALUEINTEGERID = v.VALUEID and \n" +
				"to_char(vi.VALUE, 'FM99999999') = ltrim(?, '0')", 1, category, incident.getRuleNumber().getText()));
		}
		// Without a rule match, falls back to an order of the category that has no rules at all.
		if (orderId == null) {
			orderId = first(queryRows(
				"select ord.OBJECTID from UIB_IORDER ord \n" +
				"where ord.MAINORDERID is null and ord.STATE = 2 and ord.CATEGORY = ? and \n" +
				"not exists (select v.VALUEID from UC_VALUE v where v.PARENTVALUEID = ord.INCIDENTRULES)", 1, category));
		}
		// No order found leaves the incident without one.
		if (orderId != null) {
			incident.getIorder().setObjectId(orderId);
		}
	}

	/**
	 * Every write path here ends in this, so returned incidents always carry a fresh version.
	 */
	private UibIncident store(SOZSessionData sessionData, UibIncident incident) {
		return withVersion(saveUcObject(sessionData, incident));
	}

	/**
	 * Удаление инцидента вместе с фазами, регламентом отработки, планом действий и узлами
	 */
	public void deleteIncident(SOZSessionData sessionData, UcObject object) {
		// Reloads by id so the phases and processing order come from stored data, not from the
		// caller's object.
		UibIncident incident = getIncident(object.getId());
		// Phases go first, before the incident they point to.
		for (UcObject phase : getIncidentPhases(incident)) {
			deleteUcObject(sessionData, phase);
		}
		// Captured before deleting the incident, after which it can no longer be read.
		String processingOrderId = incident.getProcessingOrder().getObjectId();
		deleteUcObject(sessionData, incident);
		if (processingOrderId != null) {
			// The processing order is removed through OrderController rather than deleted
			// directly.
			OrderController orderController = getController("uibOrder", OrderController.class);
			orderController.deleteOrder(sessionData, orderController.getUcObject(processingOrderId));
		}
		// Planner and node rows are cleared last by plain SQL; each statement runs on its own
		// connection.
		executeUpdate("delete from UIB_ACTIONPLANNER where OBJECTID = ?", incident.getId());
		executeUpdate("delete from UIB_INCIDENTNODE where INCIDENTID = ?", incident.getId());
	}

	/**
	 * Поиск инцидентов (задач, если задан признак IsTask); результат - идентификаторы через запятую
	 */
	public String searchIncidentIds(SOZSessionData sessionData, UibIncident criteriaIncident, String sortFieldName, boolean sortAscending) {
		// Parameters are collected by buildWhere in placeholder order and passed as one array.
		List<Object> params = new ArrayList<Object>();
		String where = buildWhere(sessionData, criteriaIncident, params);
		// An unknown sort field maps to null and falls back to the default ordering.
		String sortColumn = sortFieldName != null ? criteriaIncident.getSqlColumnName(sortFieldName) : null;
		// OBJECTID as a tie-breaker keeps the order stable among equal sort values; the default is
		// newest EVENTTIME first.
		String orderBy = " order by inc." + (sortColumn != null ? sortColumn + (sortAscending ? " asc" : " desc") : "EVENTTIME desc") + ", inc.OBJECTID";
		// Returns the matching ids joined with commas, in the chosen order.
		return TextUtils.stringCollection2String(firstColumn(queryRows("select inc.OBJECTID from UIB_INCIDENT inc" + where + orderBy, 1, params.toArray())), ",");
	}

	public int getIncidentAmount(SOZSessionData sessionData, UibIncident criteriaIncident, String sortFieldName, boolean sortAscending) {
		List<Object> params = new ArrayList<Object>();
		String where = buildWhere(sessionData, criteriaIncident, params);
		// Uses the same where clause as searchIncidentIds, so the count matches the id list.
		return Integer.parseInt(first(queryRows("select count(*) from UIB_INCIDENT inc" + where, 1, params.toArray())));
	}

	/**
	 * Количество задач текущего пользователя
	 */
	public int getTaskAmount(SOZSessionData sessionData) {
		List<Object> params = new ArrayList<Object>();
		// An empty type set selects every task type.
		String taskCondition = buildTaskCondition(sessionData, Collections.<Integer>emptySet(), params);
		return Integer.parseInt(first(queryRows("select count(*) from UIB_INCIDENT inc where " + taskCondition, 1, params.toArray())));
	}

	/**
	 * Условия отбора по критериям (поля critera-контейнера инцидента); значения - параметрами
	 */
	private String buildWhere(SOZSessionData sessionData, UibIncident c, List<Object> params) {
		// The always-true condition lets every later fragment start with " and".
		StringBuilder where = new StringBuilder(" where 1 = 1");
		appendLike(where, params, "inc.UIBNUMBER", c.getUibNumber());
		appendLike(where, params, "inc.INUMBER", c.getInumber());
		appendLike(where, params, "inc.IPADDRESS", c.getIpAddress());
		appendLike(where, params, "inc.PCNAME", c.getPcName());
		// List criteria filter by the selected item indices; an empty selection adds nothing.
		appendIn(where, params, "inc.STATE", c.getState().getListItemIndicies());
		appendIn(where, params, "inc.CATEGORY", c.getCategory().getListItemIndicies());
		appendIn(where, params, "inc.INFLUENCE", c.getInfluence().getListItemIndicies());
		appendIn(where, params, "inc.ORGUNIT", c.getOrgunit().getListItemIndicies());
		// With no type selected, rows of TYPE 2 are excluded; otherwise only the selected types
		// are kept.
		if (c.getType().isEmpty()) {
			where.append(" and inc.TYPE <> 2");
		} else {
			appendIn(where, params, "inc.TYPE", c.getType().getListItemIndicies());
		}
		// Text list criteria are matched by item names, collected sorted and de-duplicated by
		// names().
		appendIn(where, params, "inc.SOURCEHOSTINFO", names(c.getSourceHostInfoList()));
		appendIn(where, params, "inc.RULENAME", names(c.getRuleNameList()));
		appendIn(where, params, "inc.INITIATOR", names(c.getInitiatorList()));
		appendIn(where, params, "inc.RESPONSIBLEUSER", names(c.getResponsibleList()));
		appendIn(where, params, "inc.CLOSURECODE", names(c.getClosureCodeList()));
		// Matches incidents having at least one step of their processing order assigned to one of
		// the selected users.
		Set<String> stepResponsibles = names(c.getStepResponsibleList());
		if (!stepResponsibles.isEmpty()) {
			where.append(" and exists (select st.OBJECTID from UIB_STEP st where st.SORDER = inc.PROCESSINGORDER and st.RESPONSIBLEUSER in (" +
				placeholders(stepResponsibles.size()) + "))");
			// Added right after its placeholders so the parameter order stays in step with the
			// SQL.
			params.addAll(stepResponsibles);
		}
		if (!c.getClosureCode().isEmpty()) {
			where.append(" and inc.CLOSURECODE = ?");
			params.add(c.getClosureCode().getText());
		}
		if (!c.getRuleNumber().isEmpty()) {
			where.append(" and inc.RULENUMBER = ?");
			params.add(c.getRuleNumber().getText());
		}
		appendPeriod(where, params, "inc.EVENTTIME", c.getEventtimeFrom().getValue(), c.getEventtimeTo().getValue());
		appendPeriod(where, params, "inc.CLOSURETIME", c.getClosuretimeFrom().getValue(), c.getClosuretimeTo().getValue());
		// Adds a second CLOSURECODE equality bound to the fake-incident code.
		if (c.getIsFakeIncident().getValue()) {
			where.append(" and inc.CLOSURECODE = ?");
			params.add(UibIncident.FIELD_Type_Incident_ClosureCode_Fake);
		}
		if (c.getRepeated().getValue()) {
			where.append(" and cast(inc.REPEATED as int) = 1");
		}
		// The registration-type filter applies only when exactly one type is selected and the
		// auto-create initiator list is configured; with both types selected no filter is added.
		Set<Integer> registrationTypes = c.getRegistrationType().getListItemIndicies();
		String autoCreateInitiators = ApplicationProperties.getSystemProperty("soz_settings.incident_autocreate_initiator");
		if (registrationTypes.size() == 1 && !StringUtils.isBlank(autoCreateInitiators)) {
			List<String> initiators = TextUtils.string2StringCollection(autoCreateInitiators, ",");
			// Auto-created means the initiator is in the configured list; the other type also
			// accepts a null initiator, which "not in" alone would drop.
			boolean autoCreated = registrationTypes.contains(Integer.valueOf(UibIncidentHelperFields.FIELD_Type_Incident_RegistrationType_IsAutoCreated));
			where.append(autoCreated ? " and inc.INITIATOR in (" : " and (inc.INITIATOR is null or inc.INITIATOR not in (")
				.append(placeholders(initiators.size())).append(autoCreated ? ")" : "))");
			params.addAll(initiators);
		}
		// Each action condition appends its own parameters while being built, and the conditions
		// are joined in the same order, so placeholders line up.
		Set<Integer> actions = c.getIncidentActions().getListItemIndicies();
		if (!actions.isEmpty()) {
			List<String> actionConditions = new ArrayList<String>();
			for (Integer action : actions) {
				actionConditions.add(incidentActionCondition(action.intValue(), params));
			}
			where.append(" and (" + StringUtils.join(actionConditions, " or ") + ")");
		}
		// Task conditions are added only for task searches, and the operator-delay filter only
		// inside them.
		if (c.getIsTask().getValue()) {
			where.append(" and " + buildTaskCondition(sessionData, c.getTaskType().getListItemIndicies(), params));
			// Open planner entries whose planned end has passed count as delayed.
			if (c.getIsOperatorDelayed().getValue()) {
				where.append(" and exists (select ap.OBJECTID from UIB_ACTIONPLANNER ap where ap.OBJECTID = inc.OBJECTID and " +
					"ap.ENDDATE is null and ap.PLANNEDENDDATE < now())");
			}
		}
		return where.toString();
	}

	/**
	 * Условие для пункта "Действия с инцидентом ИБ" (индексы UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_*)
	 */
	private static String incidentActionCondition(int action, List<Object> params) {
		// Maps one action index to one SQL condition; the cases that bind parameters append them
		// to params here.
		switch (action) {
		case UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsDelayed:
			// Delayed means the deadline passed before closure or, for open incidents, before the
			// database's current time shifted by the incident's orgunit.
			return "(inc.DEADLINETIME is not null and (inc.CLOSURETIME is not null and inc.DEADLINETIME < inc.CLOSURETIME or " +
				"inc.CLOSURETIME is null and inc.DEADLINETIME < " + StatisticsController.getDbCurrentDatePlusOrgunitShift("inc.ORGUNIT") + "))";
		// Fixed conditions without parameters; the state and influence numbers are compared as
		// stored.
		case UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsOperatorRequired_TakeResponsibility:
			return "(inc.INFLUENCE >= 2 and inc.STATE < 7 and inc.OPERATORID is null)";
		case UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsOperatorRequired_ResourceDisconnect:
			return "(inc.RQCONFIRMREQUIRED = 2 and inc.STATUSRQDISCONNECT is null)";
		case UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsOperatorRequired_ResourceConnect:
			return "(inc.RQCONFIRMREQUIRED = 1 and inc.STATUSRQCONNECT is null)";
		case UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsOperatorRequired_CloseConfirm:
			return "(inc.ESPPNUMBER is not null and inc.STATE = 6 and inc.INFLUENCE >= 2 and coalesce(cast(inc.OPERATORACTIONPERFORMED as int), 0) = 0)";
		// The three delayed-confirmation cases share one query and differ only in the bound action
		// type.
		case UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_ResourceDisconnect:
		case UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_ResourceConnect:
		case UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_CloseConfirm:
			// Disconnect and connect map to their action types; CloseConfirm falls through to the
			// closure type.
			params.add(action == UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_ResourceDisconnect ? ActionPlannerController.ACTION_TYPE_INCIDENT_CONFIRM_DISCONNECT
				: action == UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsOperatorDelayed_ResourceConnect ? ActionPlannerController.ACTION_TYPE_INCIDENT_CONFIRM_CONNECT : ActionPlannerController.ACTION_TYPE_INCIDENT_CONFIRM_CLOSURE);
			// Counts as delayed when the entry was flagged delayed or is still open past its
			// planned end.
			return "exists (select ap.OBJECTID from UIB_ACTIONPLANNER ap where ap.OBJECTID = inc.OBJECTID and ap.ACTIONTYPE = ? and " +
				"(ap.DELAYED = 1 or ap.ENDDATE is null and ap.PLANNEDENDDATE < now()))";
		case UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_ProcessingViolation:
			return "cast(inc.PROCESSINGVIOLATION as int) = 1";
		// Every other index, including unlisted ones, becomes a substring search in the incident
		// log; an index not named here searches for the connect prefix.
		default:
			params.add("%" + (action == UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_IsWorkResumed ? UibIncident.FIELD_Type_Incident_ClosureProtocol_Return_Prefix
				: action == UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_UnapprovedResourceDisconnect ? UibIncident.FIELD_Type_Incident_StatusRqUnapprovedDisconnect_Prefix
				: action == UibIncidentHelperFields.FIELD_Type_Incident_IncidentActions_ResourceDisconnect ? UibIncident.FIELD_Type_Incident_StatusRqDisconnect_Prefix : UibIncident.FIELD_Type_Incident_StatusRqConnect_Prefix) + "%");
			return "inc.UIBLOG like ?";
		}
	}

	/**
	 * Задачи пользователя (как в столбце "Тип задачи" журнала задач): 0 - регистрация (для операторов,
	 * входящих в ГРИИБ), 1 - отработка, 2 - задание, 3 - закрытие
	 */
	private String buildTaskCondition(SOZSessionData sessionData, Set<Integer> taskTypes, List<Object> params) {
		// The same user id is bound once for each condition that uses it.
		String userId = sessionData.getUcSession().getUserId();
		List<String> conditions = new ArrayList<String>();
		// Registration tasks are offered only to orgunit or global operators who belong to a
		// GRIIB.
		if (taskTypes.isEmpty() || taskTypes.contains(Integer.valueOf(UibIncidentHelperFields.FIELD_Type_Incident_TaskType_RegisterIncident))) {
			// The session role is cast through Object to SozUserRole.
			SozUserRole role = (SozUserRole) (Object) sessionData.getUcSession().getRole();
			if ((role.isOperatorOrgunit() || role.isOperatorGlobal())
					&& !StringUtils.isEmpty(getController("uibGriib", GriibController.class).getUserGriibId(userId, null))) {
				conditions.add("inc.STATE = 0 and inc.IORDER is not null");
			}
		}
		// Processing tasks: the user is responsible for the processing order and some step is
		// below state 1 and not of type 0 or 5.
		if (taskTypes.isEmpty() || taskTypes.contains(Integer.valueOf(UibIncidentHelperFields.FIELD_Type_Incident_TaskType_ProcessIncident))) {
			conditions.add("inc.STATE > 0 and exists (select po.OBJECTID from UIB_IORDER po, UIB_STEP st where inc.PROCESSINGORDER = po.OBJECTID and " +
				"po.RESPONSIBLE = ? and po.OBJECTID = st.SORDER and st.STATE < 1 and st.TYPE not in (0, 5))");
			params.add(userId);
		}
		// Step tasks: the user is responsible for a step in state 1.
		if (taskTypes.isEmpty() || taskTypes.contains(Integer.valueOf(UibIncidentHelperFields.FIELD_Type_Incident_TaskType_ProcessStep))) {
			conditions.add("inc.STATE > 0 and exists (select st.OBJECTID from UIB_STEP st where st.SORDER = inc.PROCESSINGORDER and " +
				"st.RESPONSIBLE = ? and st.STATE = 1)");
			params.add(userId);
		}
		// Closing tasks: incidents in state 6 whose processing order the user is responsible for.
		if (taskTypes.isEmpty() || taskTypes.contains(Integer.valueOf(UibIncidentHelperFields.FIELD_Type_Incident_TaskType_CloseIncident))) {
			conditions.add("inc.STATE = 6 and exists (select po.OBJECTID from UIB_IORDER po where po.OBJECTID = inc.PROCESSINGORDER and po.RESPONSIBLE = ?)");
			params.add(userId);
		}
		// No condition yields "1 = 0", which matches nothing; e.g. a non-operator asking only for
		// registration tasks gets zero rows.
		return conditions.isEmpty() ? "1 = 0" : "((" + StringUtils.join(conditions, ") or (") + "))";
	}

	/**
	 * Инциденты в формате JSON (значения заданных типов) по идентификаторам
	 */
	public ObjectResultSet<UibIncident> getJSONIncidentByIds(Collection<String> objectIds, Collection<UcValueType> valueTypes)
	throws UCatalogException {
		// The id list is set even when empty, so callers always get it back.
		ObjectResultSet<UibIncident> objectResultSet = new ObjectResultSet<UibIncident>();
		List<String> ids = new ArrayList<String>(objectIds);
		objectResultSet.setObjectIds(ids);
		// An empty id list returns without opening a connection.
		if (ids.isEmpty()) {
			return objectResultSet;
		}
		Connection connection = null;
		Statement statement = null;
		ResultSet resultSet = null;
		try {
			connection = openConnection();
			statement = connection.createStatement();
			// The statement text comes from the inherited createJSONSQL with the ids built into
			// it; no parameters are bound.
			resultSet = statement.executeQuery(SQLBuilder.prepareQuery(createJSONSQL("UIB_INCIDENT", valueTypes, ids).toString()));
			while (resultSet.next()) {
				// Column 1 is the object id and column 2 its JSON text.
				objectResultSet.addObject(resultSet.getString(1), resultSet.getString(2));
			}
			return objectResultSet;
		} catch (Exception exc) {
			// Any failure, SQL or otherwise, surfaces as a database-access UCatalogException.
			throw new UCatalogException(com.fennoria.lib.ucatalog.common.Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// Closed in reverse order of opening; close errors are ignored so they cannot mask the
			// result or the original exception.
			if (resultSet != null) {try {resultSet.close();} catch (Exception exc) {}}
			if (statement != null) {try {statement.close();} catch (Exception exc) {}}
			if (connection != null) {try {connection.close();} catch (Exception exc) {}}
		}
	}

	/**
	 * Администратор (оператор) системы или подразделения, в котором зафиксирован инцидент
	 */
	public boolean checkAdminAccessToIncident(SOZSessionData sessionData, UibIncident incident) {
		// Global admins and operators may access any incident.
		SozUserRole role = (SozUserRole) (Object) sessionData.getUcSession().getRole();
		if (role.isAdminGlobal() || role.isOperatorGlobal()) {
			return true;
		}
		// Orgunit roles need the incident's orgunit index as text to equal the session company id,
		// e.g. index 4 and company "4"; an incident without orgunit is denied.
		return (role.isAdminOrgunit() || role.isOperatorOrgunit()) && !incident.getOrgunit().isEmpty()
			&& String.valueOf(index(incident.getOrgunit())).equals(sessionData.getUcSession().getCompanyId());
	}

	/**
	 * Ответственный за отработку инцидента (ответственный регламента отработки)
	 */
	public boolean checkResponsibleUserAccessToIncident(SOZSessionData sessionData, UibIncident incident) {
		// True only when the incident has a processing order whose RESPONSIBLE is the current
		// user.
		return !incident.getProcessingOrder().isEmpty() && !queryRows("select OBJECTID from UIB_IORDER where OBJECTID = ? and RESPONSIBLE = ?", 1,
			incident.getProcessingOrder().getObjectId(), sessionData.getUcSession().getUserId()).isEmpty();
	}

	public boolean checkResponsibleUserAccessToStep(SOZSessionData sessionData, UibStep step) {
		// An unassigned step gives false.
		return !step.getResponsible().isEmpty() && sessionData.getUcSession().getUserId().equals(step.getResponsible().getObjectId());
	}

	/**
	 * Фазы инцидента (ЕСПП) в порядке открытия
	 */
	public List<UcObject> getIncidentPhases(UibIncident incident) {
		// Phases come back ordered by open time, then id; an empty list skips the bulk loader.
		List<String> ids = firstColumn(queryRows("select OBJECTID from UIB_INCIDENTPHASE where INCIDENT = ? order by OPENTIME, OBJECTID", 1, incident.getId()));
		return ids.isEmpty() ? new ArrayList<UcObject>() : getObjectsByIds(ids);
	}

	/**
	 * Задания регламента реагирования (кроме регистрации и закрытия), для которых у инцидента нет фазы
	 */
	private Set<String> getMissingPhases(UibIncident incident) {
		// Phase types are normalised to the lower-cased type name plus a fixed suffix, so they
		// compare with lower-cased step descriptions.
		Set<String> phaseTypes = new TreeSet<String>();
		for (UibIncidentPhase phase : BusinessDataHandler.convert2ObjectList(getIncidentPhases(incident), UibIncidentPhase.class)) {
			phaseTypes.add(phase.getType().getSingleListItem().getName().toLowerCase() + " инцидента иб");
		}
		Set<String> missingPhases = new TreeSet<String>();
		// An incident without an order has no expected phases, even if it has phases.
		if (incident.getIorder().isEmpty()) {
			return missingPhases;
		}
		OrderController orderController = getController("uibOrder", OrderController.class);
		// Uses the steps of IORDER, not the processing order.
		for (UibStep step : BusinessDataHandler.convert2ObjectList(orderController.getOrderStepsList(incident.getIorder().getObjectId()), UibStep.class)) {
			String stepName = step.getDescription().getText().toLowerCase();
			// Registration and closure steps never count as missing; the result keeps the original
			// spelling, sorted and de-duplicated by the TreeSet.
			if (!stepName.startsWith("регистрация") && !stepName.startsWith("закрытие") && !phaseTypes.contains(stepName)) {
				missingPhases.add(step.getDescription().getText());
			}
		}
		return missingPhases;
	}

	public String getProcessingViolationReason(UibIncident incident) {
		Set<String> missingPhases = getMissingPhases(incident);
		// Missing phase names are listed comma-separated in sorted order.
		return missingPhases.isEmpty() ? "Фазы отработки инцидента ИБ выполнены в соответствии с регламентом реагирования"
			: "Не выполнены фазы отработки инцидента ИБ, предусмотренные регламентом реагирования: " + StringUtils.join(missingPhases, ", ");
	}

	public List<String> getClosureCodes() {
		// Distinct non-empty values feed the search criteria lists.
		return distinctIncidentValues("CLOSURECODE");
	}

	public List<String> getRuleNames() {
		return distinctIncidentValues("RULENAME");
	}

	public List<String> getInitiators() {
		return distinctIncidentValues("INITIATOR");
	}

	public List<String> getResponsibleUsers() {
		return distinctIncidentValues("RESPONSIBLEUSER");
	}

	public List<String> getSourceHostInfos() {
		return distinctIncidentValues("SOURCEHOSTINFO");
	}

	public List<String> getStepResponsibleUsers() {
		// Only steps that belong to some incident's processing order are listed, sorted and
		// distinct.
		return firstColumn(queryRows("select distinct st.RESPONSIBLEUSER from UIB_STEP st, UIB_INCIDENT inc \n" +
			"where st.SORDER = inc.PROCESSINGORDER and st.RESPONSIBLEUSER is not null and st.RESPONSIBLEUSER <> '' order by 1", 1));
	}

	private List<String> distinctIncidentValues(String column) {
		// The column name is inserted into the SQL; the callers here pass fixed column names only.
		return firstColumn(queryRows("select distinct " + column + " from UIB_INCIDENT where " + column + " is not null and " + column + " <> '' order by 1", 1));
	}

	/**
	 * Отчет по инциденту (HTML): реквизиты и задания регламента отработки
	 */
	public String buildIncidentReport(String incidentId) {
		// Throws through getIncident if the id is not an incident.
		UibIncident incident = getIncident(incidentId);
		// The ESPP number is added in parentheses only when present.
		String title = "Отчет по инциденту " + incident.getInumber().getText()
			+ (!incident.getEsppNumber().isEmpty() ? " (" + incident.getEsppNumber().getText() + ")" : "");
		String cell = "<td style=\"border: 1px solid #000000; vertical-align: top\">";
		StringBuilder html = new StringBuilder("<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\"><title>")
			.append(html(title)).append("</title></head><body><h3>").append(html(title)).append("</h3>\n")
			.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"4\" style=\"border: 1px solid #000000; border-collapse: collapse\">\n");
		// Each listed field becomes one table row: its UI caption in bold, then its displayed
		// value.
		for (UcValue value : Arrays.<UcValue>asList(incident.getInumber(), incident.getEsppNumber(), incident.getShortDescription(), incident.getDescription(),
				incident.getType(), incident.getCategory(), incident.getInfluence(), incident.getOrgunit(), incident.getState(), incident.getEventtime(),
				incident.getUibRegistertime(), incident.getDeadlinetime(), incident.getClosuretime(), incident.getInitiator(), incident.getRuleName(),
				incident.getIpAddress(), incident.getPcName(), incident.getGriib(), incident.getResponsibleUser(), incident.getOperator(),
				incident.getSolution(), incident.getClosureCode(), incident.getClosureComment(), incident.getAvoidRepeatedHint(), incident.getProtocol())) {
			html.append("<tr>").append(cell).append("<b>").append(html(value.getValueType().getUIExtension().getCaption())).append("</b></td>")
				.append(cell).append(presentation(value)).append("</td></tr>\n");
		}
		html.append("</table>\n");
		// The step table appears only when a processing order exists.
		if (!incident.getProcessingOrder().isEmpty()) {
			List<UibStep> steps = BusinessDataHandler.convert2ObjectList(
				getController("uibOrder", OrderController.class).getOrderStepsList(incident.getProcessingOrder().getObjectId()), UibStep.class);
			html.append("<h4>Задания по реагированию на инцидент</h4>\n")
				.append("<table border=\"0\" cellspacing=\"0\" cellpadding=\"4\" style=\"border: 1px solid #000000; border-collapse: collapse\">\n<tr>");
			for (String caption : new String[] {"Номер", "Задание", "Ответственный", "Состояние", "Отчет"}) {
				html.append(cell).append("<b>").append(caption).append("</b></td>");
			}
			html.append("</tr>\n");
			for (UibStep step : steps) {
				html.append("<tr>");
				// Step columns follow the header captions in the same order.
				for (UcValue value : Arrays.<UcValue>asList(step.getStepNumber(), step.getDescription(), step.getResponsibleUser(), step.getState(), step.getReport())) {
					html.append(cell).append(presentation(value)).append("</td>");
				}
				html.append("</tr>\n");
			}
			html.append("</table>\n");
		}
		return html.append("</body></html>").toString();
	}

	/**
	 * Empty values show "-"; list values use the string value, other types their presentation
	 * value.
	 */
	private static String presentation(UcValue value) {
		return value.isEmpty() ? "-" : html(value instanceof UcValueList ? value.getStringValue() : value.getPresentationValue());
	}

	private static String html(String text) {
		// Text is HTML-escaped before newlines become "<br />", so the inserted tags are not
		// escaped; null gives an empty string.
		return text == null ? "" : StringEscapeUtils.escapeHtml(text).replaceAll("\r?\n", "<br />");
	}

	/**
	 * Взятие инцидента на контроль текущим пользователем
	 */
	public UibIncident takeResponsibility(SOZSessionData sessionData, UibIncident incident) {
		// A second take-over is refused and reports who already holds the incident.
		if (!incident.getOperatorId().isEmpty()) {
			throw new SOZException(Constants.ERROR_VALIDATION, "Инцидент " + incident.getInumber().getText() + " уже взят на контроль: " + incident.getOperator().getText(), incident, true);
		}
		// Operator id, name, e-mail and phone are copied from the current user's record.
		SozUser user = getController("User", UserController.class).getUser(sessionData.getUcSession().getUserId());
		incident.getOperatorId().setText(user.getId());
		incident.getOperator().setText(user.getFio());
		incident.getOperatorEmail().setText(user.getEmail());
		incident.getOperatorPhone().setText(user.getPhone());
		appendLog(incident.getUibLog(), logTime(incident) + UibIncident.FIELD_Type_Incident_TakeResponsibility_Prefix + ": " + user.getFio());
		// Ends the open take-responsibility planner entry, if any, with working hours counted.
		closeActionPlanner(sessionData, incident, ActionPlannerController.ACTION_TYPE_INCIDENT_TAKERESPONSIBILITY, null);
		// Must precede store so the flag is saved in the same write.
		markChanged4UIBm(incident);
		return store(sessionData, incident);
	}

	/**
	 * Передача инцидента в АСУ ЕСПП: инцидент ставится в очередь коннектора ЕСПП (признак SENDTOESPP)
	 */
	public UibIncident createIncidentInESPP(SOZSessionData sessionData, UibIncident incident) {
		// The unavailability switch defaults to false when the property is missing.
		if (Boolean.parseBoolean(ApplicationProperties.getSystemProperty("esppconnector.unavailable", "false"))) {
			throw new SOZException(10010, "АСУ ЕСПП не доступна");
		}
		// An unsaved incident is saved first so it has an id and number for the log and the queue.
		if (incident.getId() == null) {
			incident = saveIncident(sessionData, incident);
		}
		// Refused when already queued or when an ESPP number was already assigned.
		if (incident.getSendToESPP().getValue() || !incident.getEsppNumber().isEmpty()) {
			throw new SOZException(Constants.ERROR_VALIDATION, "Инцидент " + incident.getInumber().getText() + " уже передан в АСУ ЕСПП", incident, true);
		}
		incident.getSendToESPP().setValue(true);
		appendLog(incident.getUibLog(), logTime(incident) + "Инцидент " + incident.getInumber().getText() + " передан на регистрацию в АСУ ЕСПП ("
			+ sessionData.getUcSession().getUserDesignation() + ")");
		return store(sessionData, incident);
	}

	/**
	 * Подтверждение закрытия (confirm) или возврат инцидента в работу для передачи в АСУ ЕСПП
	 */
	public UibIncident sendConfirmedIncidentToESPP(SOZSessionData sessionData, UibIncident incident, boolean confirm) {
		// The confirm or return prefix heads both the closure protocol record and the log record.
		String prefix = confirm ? UibIncident.FIELD_Type_Incident_ClosureProtocol_Confirm_Prefix : UibIncident.FIELD_Type_Incident_ClosureProtocol_Return_Prefix;
		// The same local time is used for the protocol record and the confirmation time.
		Date currentDate = shiftDateByRoad(incident.getOrgunit(), new Date(), false);
		appendLog(incident.getClosureProtocol(), DateTimeUtils.dateTimeInputFormat().format(currentDate) + "\n" + prefix + "\n"
			+ incident.getClosureComment().getValueType().getUIExtension().getCaption() + ": " + incident.getClosureComment().getText());
		appendLog(incident.getUibLog(), logTime(incident) + prefix + " (" + sessionData.getUcSession().getUserDesignation() + ")");
		incident.getUibConfirmedTime().setValue(currentDate);
		if (confirm) {
			incident.getUibConfirmed().setValue(true);
			// The processing-violation flag is recomputed only on confirmation of incidents at or
			// above high influence that have an order.
			if (index(incident.getInfluence()) >= UibIncident.FIELD_Influence_High && !incident.getIorder().isEmpty()) {
				incident.getProcessingViolation().setValue(!getMissingPhases(incident).isEmpty());
			}
		} else {
			// Returning the incident to work counts one more resumption.
			incident.getWorkResumeAmount().setValue(incident.getWorkResumeAmount().getValue() + 1);
		}
		// The planner entry gets the prefix and the closure comment as its comment.
		closeActionPlanner(sessionData, incident, ActionPlannerController.ACTION_TYPE_INCIDENT_CONFIRM_CLOSURE,
			prefix + "\n" + incident.getClosureComment().getText());
		incident.getSendToESPP().setValue(true);
		markChanged4UIBm(incident);
		return store(sessionData, incident);
	}

	/**
	 * Передача решения по согласованию подключения/отключения ресурса к СПД
	 */
	public UibIncident confirmResourceConnectOrDisconnectToESPP(SOZSessionData sessionData, UibIncident incident) {
		// Connect is one value; Disconnect is another; any other value is treated as unapproved
		// disconnect for the prefix and the planner type.
		int rqConfirmRequired = incident.getRqConfirmRequired().getValue();
		boolean connect = rqConfirmRequired == UibIncident.FIELD_Type_Incident_RqConfirmRequired_Connect;
		String prefix = connect ? UibIncident.FIELD_Type_Incident_StatusRqConnect_Prefix
			: rqConfirmRequired == UibIncident.FIELD_Type_Incident_RqConfirmRequired_Disconnect ? UibIncident.FIELD_Type_Incident_StatusRqDisconnect_Prefix
			: UibIncident.FIELD_Type_Incident_StatusRqUnapprovedDisconnect_Prefix;
		// Connect reports the connect status; both disconnect kinds report the disconnect status.
		String status = connect ? incident.getStatusRqConnect().getText() : incident.getStatusRqDisconnect().getText();
		appendLog(incident.getUibLog(), logTime(incident) + prefix + ": " + status + " (" + sessionData.getUcSession().getUserDesignation() + ")");
		closeActionPlanner(sessionData, incident, connect ? ActionPlannerController.ACTION_TYPE_INCIDENT_CONFIRM_CONNECT
			: rqConfirmRequired == UibIncident.FIELD_Type_Incident_RqConfirmRequired_Disconnect ? ActionPlannerController.ACTION_TYPE_INCIDENT_CONFIRM_DISCONNECT
			: ActionPlannerController.ACTION_TYPE_INCIDENT_CONFIRM_UNAPPROVEDDISCONNECT, status);
		incident.getSendToESPP().setValue(true);
		markChanged4UIBm(incident);
		return store(sessionData, incident);
	}

	/**
	 * Уведомление АСУ ЕСПП об изменении инцидента: запись в журнал ЕСПП найденного инцидента
	 */
	public UibIncident getIncidentFromESPP(SOZSessionData sessionData, String esppNumber, String esppLogRecord) {
		// Several matches resolve to the lowest OBJECTID; none aborts with a validation error.
		String id = first(queryRows("select OBJECTID from UIB_INCIDENT where ESPPNUMBER = ? order by OBJECTID", 1, esppNumber));
		if (id == null) {
			throw new SOZException(Constants.ERROR_VALIDATION, "Инцидент с номером АСУ ЕСПП " + esppNumber + " не найден", true);
		}
		// The incident is reloaded and only its ESPP log gets a record before storing.
		UibIncident incident = getIncident(id);
		appendLog(incident.getEsppLog(), logTime(incident) + "Получено уведомление АСУ ЕСПП об изменении инцидента"
			+ (StringUtils.isEmpty(esppLogRecord) ? "" : ": " + esppLogRecord));
		return store(sessionData, incident);
	}

	/**
	 * Уведомление АСУ ЕСПП об изменении фазы инцидента: запись в журнал ЕСПП фазы
	 */
	public UibIncidentPhase getIncidentPhaseFromESPP(SOZSessionData sessionData, String phaseEsppNumber) {
		String id = first(queryRows("select OBJECTID from UIB_INCIDENTPHASE where ESPPNUMBER = ? order by OBJECTID", 1, phaseEsppNumber));
		if (id == null) {
			throw new SOZException(Constants.ERROR_VALIDATION, "Фаза инцидента с номером АСУ ЕСПП " + phaseEsppNumber + " не найдена", true);
		}
		UibIncidentPhase phase = (UibIncidentPhase) getUcObject(id);
		// This stamp uses plain server time, unlike logTime, which shifts to orgunit time.
		appendLog(phase.getEsppLog(), "[" + DateTimeUtils.dateTimeInputFormat().format(new Date()) + "] Получено уведомление АСУ ЕСПП об изменении фазы");
		return (UibIncidentPhase) saveUcObject(sessionData, phase);
	}

	/**
	 * Номера УИБ внешних инцидентов, измененных с момента последней выборки
	 */
	public String[] getModifiedIncidentIdList(String incidentUibNumberPrefix) {
		// A null prefix matches every UIB number; the prefix itself is not escaped, so '%' or '_'
		// in it act as wildcards.
		return firstColumn(queryRows("select UIBNUMBER from UIB_INCIDENT where cast(CHANGED4UIBM as int) = 1 and UIBNUMBER like ? order by UIBNUMBER", 1,
			(incidentUibNumberPrefix != null ? incidentUibNumberPrefix : "") + "%")).toArray(new String[0]);
	}

	public void resetModifiedIncidentIdList(String[] uibNumbers) {
		// A null array is a no-op.
		if (uibNumbers == null) {
			return;
		}
		for (String uibNumber : uibNumbers) {
			// Each number is cleared in its own statement.
			executeUpdate("update UIB_INCIDENT set CHANGED4UIBM = ? where UIBNUMBER = ?", Boolean.FALSE, uibNumber);
		}
	}

	/**
	 * Количество узлов сети подразделения (история в UIB_ROADNODESAMT)
	 */
	public boolean notifyRoadNodesAmount(String roadDesignation, Integer roadNodesAmount) {
		// Unknown designations return false and record nothing.
		UcListItem road = getOrgunitListItem(roadDesignation);
		if (road == null) {
			return false;
		}
		// Stored under the item name, not the designation given, with the database's current time.
		executeUpdate("insert into UIB_ROADNODESAMT(ROAD, NODESAMOUNT, UPDATEDATE) values (?, ?, now())", road.getName(), roadNodesAmount);
		return true;
	}

	/**
	 * Обновление справочника правил регистрации инцидентов (по номеру правила)
	 */
	public void refreshIncidentRules(ArrayList<IncidentRuleCBI> incidentRules) {
		// Upserts by rule number: update first, insert when no row was updated.
		for (IncidentRuleCBI rule : incidentRules) {
			Object[] values = {rule.getName(), rule.getDescription(), rule.getState(), rule.getSource(), rule.getDataSet(),
				rule.getCategory(), rule.getType(), rule.getIncidentState(), rule.getNumber()};
			// The value order matches both statements, with the number last for the where clause
			// and the last insert column.
			if (executeUpdate("update UIB_INCIDENTRULE set NAME = ?, DESCRIPTION = ?, STATE = ?, SOURCE = ?, DATASET = ?, CATEGORY = ?, TYPE = ?, " +
					"INCIDENTSTATE = ? where RNUMBER = ?", values) == 0) {
				executeUpdate("insert into UIB_INCIDENTRULE(NAME, DESCRIPTION, STATE, SOURCE, DATASET, CATEGORY, TYPE, INCIDENTSTATE, RNUMBER) " +
					"values (?, ?, ?, ?, ?, ?, ?, ?, ?)", values);
			}
		}
	}

	/**
	 * Открытие плана действий оператора по требующим его реакции состояниям инцидента
	 */
	private void openActionPlanners(UibIncident incident) {
		List<String> actionTypes = new ArrayList<String>();
		// Empty influence or state gives -1, which fails the at-or-above-high comparisons.
		int influence = index(incident.getInfluence());
		int state = index(incident.getState());
		if (influence >= UibIncident.FIELD_Influence_High && state < UibIncident.FIELD_Type_Incident_State_Closed_Index && incident.getOperatorId().isEmpty()) {
			actionTypes.add(ActionPlannerController.ACTION_TYPE_INCIDENT_TAKERESPONSIBILITY);
		}
		int rqConfirmRequired = incident.getRqConfirmRequired().getValue();
		// The connect and disconnect checks are chained, so at most one confirmation type is added
		// per save.
		if (rqConfirmRequired == UibIncident.FIELD_Type_Incident_RqConfirmRequired_Connect && incident.getStatusRqConnect().isEmpty()) {
			actionTypes.add(ActionPlannerController.ACTION_TYPE_INCIDENT_CONFIRM_CONNECT);
		} else if (rqConfirmRequired > 0 && incident.getStatusRqDisconnect().isEmpty()) {
			actionTypes.add(rqConfirmRequired == UibIncident.FIELD_Type_Incident_RqConfirmRequired_Disconnect ? ActionPlannerController.ACTION_TYPE_INCIDENT_CONFIRM_DISCONNECT
				: ActionPlannerController.ACTION_TYPE_INCIDENT_CONFIRM_UNAPPROVEDDISCONNECT);
		}
		// Closure confirmation is asked for finished, high-influence incidents known to ESPP until
		// the operator action is recorded.
		if (!incident.getEsppNumber().isEmpty() && state == UibIncident.FIELD_Type_Incident_State_Finished_Index && influence >= UibIncident.FIELD_Influence_High && !incident.getOperatorActionPerformed().getValue()) {
			actionTypes.add(ActionPlannerController.ACTION_TYPE_INCIDENT_CONFIRM_CLOSURE);
		}
		if (actionTypes.isEmpty()) {
			return;
		}
		ActionPlannerController actionPlannerController = getController("uibActionPlanner", ActionPlannerController.class);
		for (String actionType : actionTypes) {
			// Only types with no existing start date are created, so repeated saves never
			// duplicate an entry.
			if (actionPlannerController.getActionPlannerStartDate(incident.getId(), actionType) == null) {
				// New entries start now; the remaining arguments are passed as null or 0.
				actionPlannerController.createActionPlanner(incident.getId(), actionType, new Date(), null, null, 0, 0);
			}
		}
	}

	/**
	 * Закрытие открытой записи плана действий с расчетом рабочих часов (рабочее время ГРИИБ, иначе 9-18)
	 */
	private void closeActionPlanner(SOZSessionData sessionData, UibIncident incident, String actionType, String comment) {
		ActionPlannerController actionPlannerController = getController("uibActionPlanner", ActionPlannerController.class);
		// No open entry of that type means nothing to close.
		Date startDate = actionPlannerController.getActionPlannerStartDate(incident.getId(), actionType);
		if (startDate == null) {
			return;
		}
		int startHour = incident.getGriibStartWorkingHour().getValue();
		int endHour = incident.getGriibEndWorkingHour().getValue();
		// Unset or inverted hours (end not after start, including both zero) fall back to 9 to 18.
		if (endHour <= startHour) {
			startHour = 9;
			endHour = 18;
		}
		Date endDate = new Date();
		// Working hours between start and now are computed in GMT+3.
		actionPlannerController.updateActionPlanner(incident.getId(), actionType, null, endDate, 0,
			DateTimeUtils.calculateHoursAmount(startDate, endDate, startHour, endHour, 1, "GMT+3"), sessionData.getUcSession().getUserDesignation(), comment);
	}

	/**
	 * Внешний (созданный через сервис) инцидент, кроме поступивших из ЕСПП, помечается для выборки
	 */
	private static void markChanged4UIBm(UibIncident incident) {
		// Only external incidents whose number does not start with the checked letter are flagged
		// for outside pickup.
		if (incident.getExternal().getValue() && !incident.getInumber().getText().startsWith("Е")) {
			incident.getChanged4UIBm().setValue(true);
		}
	}

	private static String logTime(UibIncident incident) {
		// Log stamps use the orgunit's local time, in square brackets with a trailing space.
		return "[" + DateTimeUtils.dateTimeInputFormat().format(shiftDateByRoad(incident.getOrgunit(), new Date(), false)) + "] ";
	}

	private static void appendLog(UcValueText log, String record) {
		// Records are separated by one blank line; the first record is stored alone.
		log.setText(log.isEmpty() ? record : log.getText() + "\n\n" + record);
	}

	private static int index(UcValueList value) {
		// -1 stands for no selection, which every caller's comparisons treat as below any real
		// index.
		return value.isEmpty() || value.getSingleListItem() == null ? -1 : value.getSingleListItem().getIndex();
	}

	private static Set<String> names(UcValueList value) {
		// Sorted and unique, so the same names always give the same parameter order.
		Set<String> names = new TreeSet<String>();
		if (!value.isEmpty()) {
			for (UcListItem listItem : value.getListItems()) {
				names.add(listItem.getName());
			}
		}
		return names;
	}

	private static void appendIn(StringBuilder where, List<Object> params, String column, Collection<?> values) {
		// An empty collection adds neither SQL nor parameters.
		if (!values.isEmpty()) {
			where.append(" and " + column + " in (" + placeholders(values.size()) + ")");
			params.addAll(values);
		}
	}

	/**
	 * Сравнение без учета регистра; "*" - любая подстрока
	 */
	private static void appendLike(StringBuilder where, List<Object> params, String column, UcValueText value) {
		// Case-insensitive; '*' becomes '%', so "10.1.*" matches any text starting with "10.1.".
		if (!value.isEmpty()) {
			where.append(" and lower(" + column + ") like ?");
			params.add(value.getText().toLowerCase().replace('*', '%'));
		}
	}

	/**
	 * Период; граница "по" без времени включает весь день
	 */
	private static void appendPeriod(StringBuilder where, List<Object> params, String column, Date from, Date to) {
		// Either bound may be null and is then left open.
		if (from != null) {
			where.append(" and " + column + " >= ?");
			params.add(from);
		}
		if (to != null) {
			where.append(" and " + column + " <= ?");
			// A "to" value exactly at midnight is raised by ceilHourMinSec, so a date-only upper
			// bound includes that whole day.
			params.add(to.equals(DateTimeUtils.floorHourMinSec(to)) ? DateTimeUtils.ceilHourMinSec(to) : to);
		}
	}

	private static String placeholders(int amount) {
		// 3 gives "?,?,?"; 0 gives an empty string.
		return StringUtils.repeat("?", ",", amount);
	}

	private static String first(List<String[]> rows) {
		// Null when there are no rows; the first cell itself may also be null.
		return rows.isEmpty() ? null : rows.get(0)[0];
	}

	private static List<String> firstColumn(List<String[]> rows) {
		List<String> values = new ArrayList<String>(rows.size());
		for (String[] row : rows) {
			values.add(row[0]);
		}
		return values;
	}

	private static Connection openConnection() throws Exception {
		// Each call looks up the data source and opens a new connection, which the caller must
		// close.
		return ((DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS")).getConnection();
	}

	private static void bind(PreparedStatement statement, Object... params) throws Exception {
		// JDBC parameter indexes start at 1, hence index + 1.
		for (int index = 0; index < params.length; index++) {
			Object param = params[index];
			// Dates are bound as Timestamp so the time of day is kept.
			if (param instanceof Date) {
				statement.setTimestamp(index + 1, new Timestamp(((Date) param).getTime()));
			} else {
				statement.setObject(index + 1, param);
			}
		}
	}

	/**
	 * Выполнение запроса с параметрами; строки результата - первые columnAmount столбцов в виде строк
	 */
	private static List<String[]> queryRows(String query, int columnAmount, Object... params) {
		// Shared by almost every read here; the SQL passes through SQLBuilder.prepareQuery before
		// preparing.
		Connection connection = null;
		PreparedStatement statement = null;
		ResultSet resultSet = null;
		try {
			connection = openConnection();
			statement = connection.prepareStatement(SQLBuilder.prepareQuery(query));
			bind(statement, params);
			resultSet = statement.executeQuery();
			List<String[]> rows = new ArrayList<String[]>();
			while (resultSet.next()) {
				// Only the first columnAmount columns are read, each as a string, so numbers come
				// back as text.
				String[] row = new String[columnAmount];
				for (int column = 0; column < columnAmount; column++) {
					row[column] = resultSet.getString(column + 1);
				}
				rows.add(row);
			}
			return rows;
		} catch (Exception exc) {
			// Logs the query text before wrapping, so the SQL that failed is recorded.
			logger.error("IncidentController >> query: " + query, exc);
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			// Resources are closed in reverse order and close errors are swallowed.
			if (resultSet != null) {try {resultSet.close();} catch (Exception exc) {}}
			if (statement != null) {try {statement.close();} catch (Exception exc) {}}
			if (connection != null) {try {connection.close();} catch (Exception exc) {}}
		}
	}

	/**
	 * Returns the affected row count, which refreshIncidentRules uses to choose between update and
	 * insert.
	 */
	private static int executeUpdate(String query, Object... params) {
		Connection connection = null;
		PreparedStatement statement = null;
		try {
			connection = openConnection();
			statement = connection.prepareStatement(SQLBuilder.prepareQuery(query));
			bind(statement, params);
			return statement.executeUpdate();
		} catch (Exception exc) {
			// Any failure is logged with the statement text and rethrown as a database-access
			// SOZException.
			logger.error("IncidentController >> update: " + query, exc);
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
		} finally {
			if (statement != null) {try {statement.close();} catch (Exception exc) {}}
			if (connection != null) {try {connection.close();} catch (Exception exc) {}}
		}
	}

	/**
	 * The catalogue class name the inherited object-store methods use for this controller.
	 */
	protected String getClassName() {
		return "Class_Incident";
	}
}
