/*
 * Manages incident-handling regulations (orders) and the phases and steps under them. Template
 * orders are searched, saved with their timing values and six default phases, copied, and deleted.
 * startOrder clones a template and its steps into a working copy for one incident, updates the
 * incident and sends notifications. Step saves add timestamped protocol records, renumber sibling
 * steps and recompute the incident's state. Auto-registration assignments in
 * UIB_DEFAULTRESPONSIBILITY are read and written with plain SQL on connections opened and closed
 * inside each method, while catalog objects go through the inherited saveUcObject and getUcObject.
 */
package com.fennoria.uib.server.controller;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.data.SearchCriteriaProperties;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationItem;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationType;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueArray;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeInteger;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.controller.data.datamart.iskdata.RzdIskUserUcObject;
import com.fennoria.soz.server.controller.upperlevel.NotificationController;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.ui.proxy.smartclient.data.ObjectResultSet;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Контроллер для работы с регламентами и этапами
 */
public class OrderController extends ADataController {
	
	/**
	 * Audit channel for user operations: each line is semicolon-separated and carries the
	 * operation code, an OK or NOK state, the user designation, the org unit and the order name.
	 * It is kept apart from the class logger below.
	 */
	private static Logger userOperationsLogger = Logger.getLogger("useroperations");
	
	private static Logger logger = Logger.getLogger(OrderController.class);

    /**
     * Поиск по регламентам
     * 
     * @param session данные сессии
     * @param criteriaOrder критерий поиска регламента
     * @param sortFieldName имя поля для сортировки
     * @param sortAscending true - сортировка по возрастанию (asc), false - по убыванию (desc)
     * @return идентификаторы найденых регламентов
     * @throws SOZException
     */
    public List<String> searchOrderIds(SOZSessionData session, UibOrder criteriaOrder, 
		String sortFieldName, boolean sortAscending) throws SOZException {
        
		// Filled in database order, or in sort-column order when a sort field is given; an empty
		// list means no order matched.
		List<String> ordersIds = new ArrayList<String>();
		
    	Connection connection = null;
    	ResultSet resultSet = null;
    	
    	try {
    		// Every database method in this class gets its connection this way and closes it in
    		// its own finally block, so no connection outlives one call.
    		DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
    		connection = dataSource.getConnection();
    		// The sort field name is resolved against the criteria order's own composition, and
    		// that value type's relational column becomes the ORDER BY column. With a null name
    		// the query has no ORDER BY and rows come back in whatever order the database picks.
    		UcValueType sortValueType = sortFieldName != null ?
    			((UcValueComposition) criteriaOrder.getValue()).getValueByValueTypeName(sortFieldName).getValueType() : null;
			
    		// Only rows with no MAINORDERID are returned, which excludes the working copies that
    		// startOrder saves with a main-order link. The name filter is lower-cased, '*' becomes
    		// the SQL wildcard '%' and single quotes are doubled, so "Net*" gives like 'net%'. An
    		// empty name adds no filter.
    		String query = SQLBuilder.prepareQuery(
				"select order_.OBJECTID from UIB_IORDER order_\n" +
				"where\n" +
				"MAINORDERID is null\n" +
				(!criteriaOrder.getName().isEmpty() ? " and lower(order_.NAME) like '" + criteriaOrder.getName().getText().toLowerCase().replaceAll("\\*", "%").replace("'", "''") + "'\n" : "") +
        		(sortValueType != null ? " order by " + sortValueType.getRelationalColumn() + (sortAscending ? " asc" : " desc") : "")
			);
    		
    		// Every failure here, from the JNDI lookup through reading rows, is wrapped below as
    		// ERROR_DATABASE_ACCESS.
    		resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(query));
    		while (resultSet.next()) {
    			ordersIds.add(resultSet.getString(1));
    		}
    	} catch (Exception exc) {
    		throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
    	} finally {
    		// Close errors are swallowed so they cannot replace the result or the exception that
    		// is already on its way out.
    		try {if (resultSet != null)resultSet.close();} catch (Exception exc) {}
    		try {if (connection != null)connection.close();} catch (Exception exc) {}
    	}
    	
    	// Only the ids are returned; callers load the orders themselves.
    	return ordersIds;
    }
    
    /**
     * Сохранение параметров регламента и таймингов.
     *  
     * @param sessionData данные сессии пользователя
     * @param order регламент
     * @param timings тайминги
     * @param doNotCreateSteps признак того, что для нового регламента не нужно создавать 6 этапов
     * @return регламент после сохранения
     * @throws SOZException
     */
    public UibOrder saveOrder(SOZSessionData sessionData, UibOrder order, List<UcObject> timings, boolean doNotCreateSteps) 
    throws SOZException {
    	
    	// Read before saving, because saveUcObject gives a new order its id and the create/edit
    	// audit code depends on this flag.
    	boolean isNew = order.getId() == null;
    	
        // Валидация значения согласно условиям заполнения
        Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(order.getValue());
        // validateValue returns the names of fields that break their fill rules; a non-empty
        // result stops the save before any database work, and the field names are shown in the
        // message.
        if (invalidFields.size() > 0) {
        	throw new SOZException(Constants.ERROR_VALIDATION, "Ошибка ввода " + invalidFields.keySet(), true);
        }
        
        //При сохранении действующего регламента проверить, что для категории инцидентов 
        //и правил регистрации инцидентов не задан другой действующий регламент.        
        boolean incidentRulesChanged = order.getIncidentRulesList() != null && order.getIncidentRulesList().isChanged();
        // True only when a state is set and its list index equals Finished. incidentRulesChanged,
        // on the previous line, is false when the client sent no rules list at all.
        boolean orderStateIsFinished = !order.getState().isEmpty() && order.getState().getSingleListItem().getIndex() == UibOrder.FIELD_State_Finished;
        // Rule sync and the duplicate check run only when the rules list or the state changed; a
        // plain edit of other fields skips both blocks.
        if (incidentRulesChanged || order.getState().isChanged()) {
            Set<String> newAssignedIncidentRuleIds = null;
            // The id set is built whenever it will be read later: by the duplicate check when
            // finished, or by the sync when the rules changed. Outside this condition it stays
            // null, and neither later use is reached then.
            if (incidentRulesChanged || orderStateIsFinished) {
                newAssignedIncidentRuleIds = new HashSet<String>();
                // Two sources are used. With no list value, the ids come from the stored integer
                // values, so stored 3 and 7 give {"3", "7"}. Otherwise they are the ids of the
                // list items the client selected.
                if (order.getIncidentRulesList() == null && !order.getIncidentRules().isEmpty()) {
                    for (UcValue incidentRuleValue : order.getIncidentRules().getValues()) {
                    	newAssignedIncidentRuleIds.add(String.valueOf(((UcValueInteger) incidentRuleValue).getValue()));
                    }
                } else if (order.getIncidentRulesList() != null && !order.getIncidentRulesList().isEmpty()) {
                    // List item ids are used as text; the sync below turns them back into ints
                    // with parseInt, so they must be numeric.
                    for (UcListItem listItem : order.getIncidentRulesList().getListItems()) {
                    	newAssignedIncidentRuleIds.add(listItem.getId());
                    }
                }
            }
        	// A finished order must be unique among finished main orders of its category, either
        	// for each rule number or, when it has no rules, as the category default.
        	if (orderStateIsFinished) {
                Connection connection = null;
    			ResultSet resultSet = null;
    			try {
    				DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
    				connection = dataSource.getConnection();
    				// With rules, a conflict is any other finished main order of the same category
    				// whose INCIDENTRULES array holds at least one of these rule numbers. The
    				// array members are the UC_VALUE rows whose parent is that array, joined to
    				// their integer values.
    				if (!newAssignedIncidentRuleIds.isEmpty()) {
                        String query = SQLBuilder.prepareQuery(
    						"select order_.OBJECTID, order_.NAME from UIB_IORDER order_\n" +
    						"where\n" +
    						"\torder_.MAINORDERID is null \n" +
    						"\tand order_.STATE = " + UibOrder.FIELD_State_Finished + " \n" +
    						"\tand order_.CATEGORY = " + order.getCategory().getSingleListItem().getIndex() + "\n" +
    						"\tand exists ( \n" +
    						"\t\tselect vi.VALUEINTEGERID \n" +
    						"\t\tfrom UC_VALUEINTEGER vi, UC_VALUE v \n" +
    						"\t\twhere \n" +
    						"\t\t\tv.VALUEID = vi.VALUEINTEGERID \n" +
    						"\t\t\tand v.PARENTVALUEID = order_.INCIDENTRULES \n" +
    						"\t\t\tand vi.VALUE in (" + TextUtils.stringCollection2String(newAssignedIncidentRuleIds, ",") + ")" + 							
    						"\t)"
    					);
    	                // A row for this same order is skipped when editing, since saving an order
    	                // again must not clash with itself. For a new order any row is a clash,
    	                // and the first one found ends the save with that order's name.
    	                resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(query));
    	                while (resultSet.next()) {
    	                	String otherOrderId = resultSet.getString(1); 
        	                // Comparison by id string: this order's stored id against the OBJECTID
        	                // column.
        	                if (isNew || !order.getId().equals(otherOrderId)) {
    	                        throw new SOZException(Constants.ERROR_VALIDATION, 
        	                		"Для данной категории инцидентов и правил регистрации инцидентов регламент уже задан - " + resultSet.getString(2), true);
        	                }
    	                }    	                    				
    				} else {
                        // Without rules the order is the category default, so the clash is another
                        // finished main order of the category whose rules array has no members.
                        String query = SQLBuilder.prepareQuery(
                		"select order_.OBJECTID, order_.NAME from UIB_IORDER order_\n" +
                		"where\n" +
                		"\torder_.MAINORDERID is null \n" +
                		"\tand order_.STATE = " + UibOrder.FIELD_State_Finished + " \n" +
                		"\tand order_.CATEGORY = " + order.getCategory().getSingleListItem().getIndex() + "\n" +
                		"\tand not exists ( \n" +
                		"\t\tselect vi.VALUEINTEGERID \n" +
                		"\t\tfrom UC_VALUEINTEGER vi, UC_VALUE v \n" +
                		"\t\twhere \n" +
                		"\t\t\tv.VALUEID = vi.VALUEINTEGERID \n" +
                		"\t\t\tand v.PARENTVALUEID = order_.INCIDENTRULES \n" +
                		"\t)"
        				);
    	                resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(query));
    	                while (resultSet.next()) {
    	                	String otherOrderId = resultSet.getString(1); 
        	                // Same self-exclusion as in the rules branch: only a different order,
        	                // or any order when this one is new, blocks the save.
        	                if (isNew || !order.getId().equals(otherOrderId)) {
    	                        throw new SOZException(Constants.ERROR_VALIDATION, 
        	                		"Для данной категории инцидентов регламент по умолчанию уже задан - " + resultSet.getString(2), true);
        	                }    	                	
    	                }    	                    				
    				}
    			} catch (Exception exc) {
    				// Validation errors thrown inside the try keep their message for the user;
    				// anything else becomes a database-access error.
    				if (exc instanceof SOZException) {
    					throw (SOZException) exc;
    				} else {
    					throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
    				}
    			} finally {
    	    		// Close failures are ignored here as well, so the validation exception thrown
    	    		// above is what reaches the caller.
    	    		try {if (resultSet != null)resultSet.close();} catch (Exception exc) {}
    	    		try {if (connection != null)connection.close();} catch (Exception exc) {}				
    			}
        	}
        	// Rewrites the stored integer values to match the selected ids by walking both in
        	// step. Pairs are overwritten, extra stored values are removed and extra ids become
        	// new values. Stored [5, 9, 12] with new ids {3, 8} ends as two values and one
        	// removal. The pairing follows iteration order, and the id set is a HashSet, so a
        	// value may receive any id.
        	if (incidentRulesChanged) {
        		//Синхронизация значений правил регистрации инцидентов и обновление их текстового представления
                UcValueTypeInteger incidentRuleType = getValueTypeInteger();
            	// Runs only when incidentRulesChanged, which means the rules list is present and
            	// the id set is non-null, so the list lookups in the loop have a source.
            	Iterator<String> newAssignedIncidentRuleIdsIterator = newAssignedIncidentRuleIds.iterator();
            	Iterator<UcValue> assignedIncidentRuleIdValuesIterator = order.getIncidentRules().getValues().iterator();
            	// Cached hasNext flags tell the loop which side has run out; each flag is
            	// refreshed only while it is still true.
            	boolean newIncidentRuleIdsIteratorNext = newAssignedIncidentRuleIdsIterator.hasNext(), 
            		assignedIncidentRuleIdValuesIteratorNext = assignedIncidentRuleIdValuesIterator.hasNext();
            	// New values are gathered here and added after the loop, so the collection is not
            	// changed while its iterator is still being used.
            	List<UcValue> addedValues = new ArrayList<UcValue>();
            	// A TreeSet sorts the "id - name" labels as strings, so "10 - x" comes before "2 -
            	// y", and repeated labels collapse.
            	Set<String> assignedIncidentRuleDesignations = new TreeSet<String>();
            	while (newIncidentRuleIdsIteratorNext || assignedIncidentRuleIdValuesIteratorNext) {
            		// New ids are used up: each remaining stored value is dropped. Iterator.remove
            		// needs the next() call just before it.
            		if (!newIncidentRuleIdsIteratorNext) {
            			assignedIncidentRuleIdValuesIterator.next();
            			assignedIncidentRuleIdValuesIterator.remove();
            		} else if (!assignedIncidentRuleIdValuesIteratorNext) {
                		// Stored values are used up: an empty integer value is created from the
                		// shared integer type, filled with the parsed id and queued for adding
                		// after the loop.
                		String newAssignedIncidentRuleId = newAssignedIncidentRuleIdsIterator.next();
                    	UcValueInteger newAssignedIncidentRuleIdValue = (UcValueInteger) BusinessDataHandler.createEmptyValue(incidentRuleType);
                    	int incidentRuleId = Integer.parseInt(newAssignedIncidentRuleId);
                    	newAssignedIncidentRuleIdValue.setValue(incidentRuleId);
                    	addedValues.add(newAssignedIncidentRuleIdValue);
                        // The label is looked up by id in the rules list type; it needs a list
                        // item for every selected id.
                        UcListItem incidentRuleListItem = order.getIncidentRulesList().getValueTypeList().getListItemById(String.valueOf(incidentRuleId));
                        assignedIncidentRuleDesignations.add(incidentRuleListItem.getId() + " - " + incidentRuleListItem.getName());
            		} else {
                    	// Both sides still have items: the stored value is reused and simply given
                    	// the new id, which keeps its identity.
                    	UcValueInteger assignedIncidentRuleIdValue = (UcValueInteger) assignedIncidentRuleIdValuesIterator.next();
                		String newAssignedIncidentRuleId = newAssignedIncidentRuleIdsIterator.next();
                		assignedIncidentRuleIdValue.setValue(Integer.parseInt(newAssignedIncidentRuleId));
                        UcListItem incidentRuleListItem = order.getIncidentRulesList().getValueTypeList().getListItemById(String.valueOf(newAssignedIncidentRuleId));
                        assignedIncidentRuleDesignations.add(incidentRuleListItem.getId() + " - " + incidentRuleListItem.getName());            			
            		}
            		// Flags are refreshed after each step so the next pass chooses the right
            		// branch.
            		if (newIncidentRuleIdsIteratorNext) {
            			newIncidentRuleIdsIteratorNext = newAssignedIncidentRuleIdsIterator.hasNext();
            		}
            		if (assignedIncidentRuleIdValuesIteratorNext) {
            			assignedIncidentRuleIdValuesIteratorNext = assignedIncidentRuleIdValuesIterator.hasNext();		
					}            		
            	}
            	// Added only now, once no iterator over the collection is live.
            	order.getIncidentRules().getValues().addAll(addedValues);
            	// The text field always mirrors the sorted labels joined by ", ", or an empty
            	// string when no rules are left.
            	order.getIncidentRulesText().setText(
        			!assignedIncidentRuleDesignations.isEmpty() ? TextUtils.stringCollection2String(assignedIncidentRuleDesignations, ", ") : ""
        		);
            }        		
        }
        // Предварительное сохранение "массива" файлов в аттачменты поля File
        preSaveFilesArray(sessionData, Constants.UIB_DOMAINID, order.getFiles(), order.getFile());
        // The timing rows built by getOrderTimings are written into the order's timings array
        // before saving, so they are stored with the order.
        saveOrderTimings(order, timings);
        try {
        	// The returned instance replaces the argument; for a new order it carries the newly
        	// given id that the updates and phases below refer to.
        	order = (UibOrder) super.saveUcObject(sessionData, order);
        	// After a finished order is saved, new unprocessed incidents are pointed at it. This
        	// runs only after the save, so the SQL sees the stored category and rules.
        	if (orderStateIsFinished) {
            	// Обновление ссылок на регламенты у новых инцидентов
            	Connection connection = null;
            	try {
    				DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
    				connection = dataSource.getConnection();
    				// First pass: new incidents of the same category with neither a processing
    				// order nor an order get this order. The order id is bound to the single
    				// placeholder by executeUpdateForObjectId.
    				executeUpdateForObjectId(connection, order.getId(), SQLBuilder.prepareQuery(
    						"update UIB_INCIDENT inc \n" +
    						"\tset IORDER = ord.OBJECTID \n" + 
    						"from UIB_IORDER ord \n" +
    						"where \n" +
    						"\tinc.CATEGORY = ord.CATEGORY and ord.OBJECTID = ? and \n" +
    						"\tinc.STATE = " + UibIncident.FIELD_Type_Incident_State_New_Index + " and \n" +
    						"\tinc.PROCESSINGORDER is null and \n" +
    						"\tinc.IORDER is null and \n" +
    						"\tinc.CATEGORY = ord.CATEGORY" 
    				));
    				// Rule-based relinking only applies when the order has rules.
    				if (!order.getIncidentRules().isEmpty()) {
        				// Second pass: a new, unprocessed incident whose RULENUMBER matches one of
        				// this order's rules gets this order. This happens when it has no order,
        				// or when its current order of the same category does not list that rule
        				// number. Numbers are compared as text made by to_char with 'FM99999999',
        				// so 42 becomes "42" with no padding. A rule match therefore overrides the
        				// category default set by the first pass.
        				executeUpdateForObjectId(connection, order.getId(), SQLBuilder.prepareQuery(
        						"update UIB_INCIDENT inc \n" +
        						"\tset IORDER = ordrul.OBJECTID \n" +
        						"from \t( \n" +
        						"\t\tselect ord.OBJECTID, ord.CATEGORY, to_char(vi.VALUE, 'FM99999999') as RULENUMBER \n" +
        						"\t\tfrom UIB_IORDER ord, UC_VALUE v, UC_VALUEINTEGER vi \n" +
        						"\t\twhere v.PARENTVALUEID = ord.INCIDENTRULES and vi.VALUEINTEGERID = v.VALUEID \n" +
        						"\t) ordrul \n" +
        						"where \n" +
        						"\tinc.CATEGORY = ordrul.CATEGORY and \n " +
        						"\tordrul.OBJECTID = ? and \n " +
        						"\tordrul.RULENUMBER = inc.RULENUMBER and \n" +
        						"\tinc.STATE = " + UibIncident.FIELD_Type_Incident_State_New_Index + " and \n" +
        						"\tinc.PROCESSINGORDER is null and \n" +
        						"\t( \n" +
        						"\t\tinc.IORDER is null or \n" +
        						"\t\tinc.IORDER is not null and \n" +
        						"\t\tnot exists ( \n" +
        						"\t\t\tselect otherord.OBJECTID from UIB_IORDER otherord, UC_VALUE otherv, UC_VALUEINTEGER othervi \n" +
        						"\t\t\twhere \n" +
        						"\t\t\t\tinc.IORDER = otherord.OBJECTID and \n" +
        						"\t\t\t\tinc.CATEGORY = otherord.CATEGORY and \n" +
        						"\t\t\t\totherv.PARENTVALUEID = otherord.INCIDENTRULES and \n" +
        						"\t\t\t\tothervi.VALUEINTEGERID = otherv.VALUEID and \n" +
        						"\t\t\t\tto_char(othervi.VALUE, 'FM99999999') = inc.RULENUMBER \n" +
        						"\t\t) \n" +
        						"\t)"	
        				));    					
    				}        					
    			} catch (Exception exc) {
    				if (exc instanceof SOZException) {
    					throw (SOZException) exc;
    				} else {
    					throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
    				}
    			} finally {
    	    		try {if (connection != null)connection.close();} catch (Exception exc) {}				
    			}        		
        	}
            // A new order gets six phases unless the caller opts out; edits never add phases.
            if (isNew && !doNotCreateSteps) {
            	// Автоматическое добавление этапов для регламента
				UibStep phase1 = createEmptyUcObject(Constants.UIB_DOMAINID, UibStep.class);
				phase1.getSnumber().setValue(1);
				phase1.getType().setValue(UibStep.FIELD_Type_Step_Type_Register);
				phase1.getDescription().setValue(phase1.getType().getSingleListItem().getName());
				phase1.getSorder().setObjectId(order.getId());
				phase1.getState().setValue(UibStep.FIELD_Type_Step_State_New_Index);
				phase1.getIsphase().setValue(true);
            	try {
            		// Each further phase is a clone of phase1 with its own number, type and
            		// description, so phases 1 to 6 run Register, Deterrence, Elimination,
            		// DetectionEffects, EliminationEffects and Close.
            		UibStep phase2 = (UibStep) phase1.clone();
            		phase2.getSnumber().setValue(2);
            		phase2.getType().setValue(UibStep.FIELD_Type_Step_Type_Deterrence);
            		phase2.getDescription().setValue(phase2.getType().getSingleListItem().getName());
            		UibStep phase3 = (UibStep) phase1.clone();
            		phase3.getSnumber().setValue(3);
            		phase3.getType().setValue(UibStep.FIELD_Type_Step_Type_Elimination);
            		phase3.getDescription().setValue(phase3.getType().getSingleListItem().getName());
            		UibStep phase4 = (UibStep) phase1.clone();
            		phase4.getSnumber().setValue(4);
            		phase4.getType().setValue(UibStep.FIELD_Type_Step_Type_DetectionEffects);
            		phase4.getDescription().setValue(phase4.getType().getSingleListItem().getName());
                	UibStep phase5 = (UibStep) phase1.clone();
            		phase5.getSnumber().setValue(5);
            		phase5.getType().setValue(UibStep.FIELD_Type_Step_Type_EliminationEffects);
            		phase5.getDescription().setValue(phase5.getType().getSingleListItem().getName());
                	UibStep phase6 = (UibStep) phase1.clone();
            		phase6.getSnumber().setValue(6);
            		phase6.getType().setValue(UibStep.FIELD_Type_Step_Type_Close);
            		phase6.getDescription().setValue(phase6.getType().getSingleListItem().getName());
            		// All six are saved only after every clone succeeded, so a clone failure
            		// leaves the new order with no phases at all.
            		super.saveUcObject(sessionData, phase1);
            		super.saveUcObject(sessionData, phase2);
            		super.saveUcObject(sessionData, phase3);
            		super.saveUcObject(sessionData, phase4);
            		super.saveUcObject(sessionData, phase5);
            		super.saveUcObject(sessionData, phase6);
            	} catch (CloneNotSupportedException cnsexc) {
            		// A clone failure counts as a fatal system error, unlike the plain system
            		// error used below.
            		throw new SOZException(Constants.ERROR_FATAL_SYSTEM, cnsexc);
            	}            	
        	}
       		// Success audit line; the create or edit code comes from isNew, and an empty name is
       		// written as empty text.
       		userOperationsLogger.info("70;Class_Order;" + (isNew ? Constants.OPERATION_UIB_CREATE_ORDER : Constants.OPERATION_UIB_EDIT_ORDER) + ";" + 
        		Constants.OPERATION_STATE_OK + ";" + sessionData.getUcSession().getUserDesignation() + ";" +
        		sessionData.getUcSession().getOrgunitId() + ";регламент: " + (!order.getName().isEmpty() ? order.getName().getText() : ""));
        	return order;
        } catch (Exception exc) {
       		// Failures inside the try are audited as NOK and then rethrown. Validation errors
       		// raised before the try leave no audit line.
       		userOperationsLogger.info("70;Class_Order;" + (isNew ? Constants.OPERATION_UIB_CREATE_ORDER : Constants.OPERATION_UIB_EDIT_ORDER) + ";" + 
        		Constants.OPERATION_STATE_NOK + ";" + sessionData.getUcSession().getUserDesignation() + ";" +
        		sessionData.getUcSession().getOrgunitId() + ";регламент: " + (!order.getName().isEmpty() ? order.getName().getText() : ""));
        	// SOZException keeps its code and message; any other exception becomes ERROR_SYSTEM.
        	if (exc instanceof SOZException) {
				throw (SOZException) exc;
			} else {
				throw new SOZException(Constants.ERROR_SYSTEM, exc);
			}
        }
    }

    /**
     * Сохранение шагов
     * 
     * @param sessionData данные сессии
     * @param order регламент
     * @param step шаг регламента
     * @return измененные шаги
     * @throws SOZException
     */
    public List<UcObject> saveStep(SOZSessionData sessionData, UibOrder order, UibStep step) throws SOZException {
   		// Holds only the step saved here; callers get it back as a one-element list.
   		List<UcObject> changedSteps = new ArrayList<UcObject>();
    	// Each protocol record starts with "[day/month/year hours:minutes:seconds] user
    	// designation".
    	DateFormat protocolDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    	boolean notifyStepResponsible = false, notifyIncidentResponsible = false;
    	// A step read alone (getUibStep) has no responsible list: it keeps its stored responsible
    	if (step.getResponsibleList() != null && !step.getResponsibleList().isEmpty()) {
			// The selected user is loaded, and its name, email and phone are copied into the
			// step's text fields, so the stored step keeps the contact data without a join.
			UserController userController = getController("User", UserController.class);
	        RzdIskUserUcObject stepResponsibleUser = (RzdIskUserUcObject) userController.
	            convertToUcObject(userController.getUser(step.getResponsibleList().getSingleListItem().getId()));
	        step.getResponsible().setObject(stepResponsibleUser);
	        step.getResponsibleUser().setText(stepResponsibleUser.getPresentationString());
	        step.getResponsibleUserEmail().setText(stepResponsibleUser.getEmail().getText());
	        step.getResponsibleUserPhone().setText(stepResponsibleUser.getPhone().getText());
    	}    	
    	// Shared prefix for every record this save adds, built once so all of them carry the same
    	// time.
    	String protocolRecordStart = 
			"[" + protocolDateFormat.format(new Date()) + "] " + sessionData.getUcSession().getUserDesignation();
    	// A new step always counts as a state change, so the incident is recalculated when it is
    	// linked.
    	boolean stateChanged;
    	if (step.getId() == null) {
    		stateChanged = true;
    		// A step created directly in Ready state notifies its responsible user, just like a
    		// move from New to Ready.
    		if (step.getState().equals(UibStep.FIELD_Type_Step_State_Ready_Index)) {
    			notifyStepResponsible = true;
    		}
    		// For a new step the whole protocol becomes a single "added task" record; any text the
    		// client put in the protocol field is replaced.
    		step.getProtocol().setText(protocolRecordStart + " добавил задание");
    	} else {
	    	// The stored version is the baseline for the notification rules, the change detection
	    	// and the protocol text.
	    	UibStep originalStep = (UibStep) getUcObject(step.getId());
		    // At most one notification is chosen. A move from New to Ready notifies the step's
		    // responsible user. A move from any state below Finished into Finished notifies the
		    // order's responsible user.
		    if (originalStep.getState().equals(UibStep.FIELD_Type_Step_State_New_Index) && step.getState().equals(UibStep.FIELD_Type_Step_State_Ready_Index)) {
	    		notifyStepResponsible = true;
		    } else if (originalStep.getState().getSingleListItem().getIndex() < UibStep.FIELD_Type_Step_State_Finished_Index && step.getState().equals(UibStep.FIELD_Type_Step_State_Finished_Index)) {
	    		notifyIncidentResponsible = true;
	    	}
	    	// The protocol is rebuilt from the stored text, so the client's protocol field is
	    	// never kept as it is; below it only serves as the comment for a return or a close.
	    	StringBuilder protocol = new StringBuilder(!originalStep.getProtocol().isEmpty() ? originalStep.getProtocol().getText() : "");
	    	StringBuilder protocolRecord = new StringBuilder();
			// State equality compares the stored list value with the new one.
			stateChanged = !originalStep.getState().equals(step.getState());
	    	// Changes to the report and to the incident reason are logged unless the state moves
	    	// into InProgress.
	    	if (!stateChanged || stateChanged && !step.getState().equals(UibStep.FIELD_Type_Step_State_InProgress_Index)) {
	    		//Фиксация в протоколе изменений отчета и причины инцидента
				if (!originalStep.getReport().equals(step.getReport())) {
					// The record names the field by its UI caption, not by its internal name.
					protocolRecord.append("изменил поле \"" + step.getReport().getValueType().getUIExtension().getCaption() + "\"");
				}
				if (!originalStep.getIncidentReason().equals(step.getIncidentReason())) {
					if (protocolRecord.length() > 0) {
						protocolRecord.append(", ");
					}
					protocolRecord.append("изменил поле \"" + step.getIncidentReason().getValueType().getUIExtension().getCaption() + "\"");
				}
				// The prefix is added only when something changed. Records are separated by a
				// blank line, and the first record gets no leading separator.
				if (protocolRecord.length() > 0) {
					protocolRecord.insert(0, protocolRecordStart + " ");
					if (protocol.length() == 0) {
						protocol.append(protocolRecord);
					} else {
						protocol.append("\n\n" + protocolRecord);
					}
				}
			}
			// The state record reuses the buffer after clearing it, so the field-change record
			// already in the protocol is not repeated.
			if (stateChanged) {
				// Cleared because the buffer may still hold the field-change record added just
				// above.
				protocolRecord.delete(0, protocolRecord.length());
				protocolRecord.append(protocolRecordStart);
				// Wording depends on the transition. New to Ready: sent to the group. Ready to
				// InProgress: work started. Any other move into InProgress: returned, with the
				// client's protocol text as the comment. Into Finished: the report caption and
				// text. Every other change: closed, with the optional comment.
				if (step.getState().equals(UibStep.FIELD_Type_Step_State_Ready_Index) && originalStep.getState().equals(UibStep.FIELD_Type_Step_State_New_Index)) {
					protocolRecord.append(" направил задание в группу");
				} else if (step.getState().equals(UibStep.FIELD_Type_Step_State_InProgress_Index) && originalStep.getState().equals(UibStep.FIELD_Type_Step_State_Ready_Index)) {
					protocolRecord.append(" начал работу над заданием");
				} else if (step.getState().equals(UibStep.FIELD_Type_Step_State_InProgress_Index) && !originalStep.getState().equals(UibStep.FIELD_Type_Step_State_Ready_Index)) {
					// The comment comes from the step's incoming protocol field, and it is added
					// only when that field is not empty.
					protocolRecord.append(" вернул задание в работу" + (!step.getProtocol().isEmpty() ? ", комментарий: \n" + step.getProtocol().getText() : ""));
				} else if (step.getState().equals(UibStep.FIELD_Type_Step_State_Finished_Index)) {
					// The report text is quoted in full under its caption.
					protocolRecord.append(" завершил работу над заданием, " + step.getReport().getValueType().getUIExtension().getCaption() + ": \n" + step.getReport().getText());
				} else {
					protocolRecord.append(" закрыл задание" + (!step.getProtocol().isEmpty() ? ", комментарий: \n" + step.getProtocol().getText() : ""));
				}
				// Same separator rule as above: a blank line between records, none before the
				// first.
				if (protocol.length() == 0) {
					protocol.append(protocolRecord.toString());
				} else {
					protocol.append("\n\n" + protocolRecord.toString());
				}
			}						
			// Written back only for existing steps; new steps already got their text above.
			step.getProtocol().setText(protocol.toString());
    	}    	
        // Saved before notifying, so the notification text sees the stored step, including its
        // step number.
        step = (UibStep) saveUcObject(sessionData, step);
        // Notification failures are logged and swallowed, so a failed message never undoes the
        // step save.
        if (notifyStepResponsible) {
        	try {
        		//При переводе задания в новое состояние для ответственного нужно отправить нотификацию
        		// об этом 
        		UibIncident incident = getIncidentForOrder(order);
    			NotificationController notificationController = getController("Notification", NotificationController.class);
    			logger.info("getIncidentFromESPP --> требуется выслать уведомления ответственному за обработку нового задания " + step.getStepNumber().getText());
    			// prepareNotificationItem may return null, and then nothing is sent. Otherwise the
    			// sender is the session user, the object is the incident, and :param1 in the
    			// type's text becomes the incident and step numbers.
    			SozNotificationItem notificationItem = 
    				notificationController.prepareNotificationItem("stepIsReadyForWork_stepResponsible", step.getResponsible().getObjectId(), null);
            	// Each field is filled before saveUcObject stores the item; the item is saved as a
            	// catalog object like any other.
            	if (notificationItem != null) {
            		notificationItem.getUserId().setObjectId(sessionData.getUcSession().getUserId());
            		notificationItem.getUserDescription().setText(sessionData.getUcSession().getUserDesignation());
            		notificationItem.getObjectId().setObjectId(incident.getId());
            		notificationItem.getObjectDescription().setText(incident.getInumber().getText());
            		// replaceAll fills every :param1 in the notification type's template.
            		notificationItem.getDescription().setText(SozNotificationType.
        				getOperationDescription("stepIsReadyForWork_stepResponsible").replaceAll(":param1", "(Номер: " + incident.getInumber().getText() + ", номер наряда: " + step.getStepNumber().getText() + ")"));
            		saveUcObject(sessionData, notificationItem);
            	}
        	} catch (Exception exc) {
        		// Only logged; the caller still gets the saved step.
        		logger.error("Send notification when step is ready to work", exc);
        	}
        } else if (notifyIncidentResponsible) {
        	// Same flow as above, but the recipient is the order's responsible user and the
        	// notification type differs.
        	try {
        		//При завершении задания ответственному за инцидент нужно отправить нотификацию
        		// об этом 
        		UibIncident incident = getIncidentForOrder(order);
    			NotificationController notificationController = getController("Notification", NotificationController.class);
    			logger.info("getIncidentFromESPP --> требуется выслать уведомления ответственному за обработку инцидента " + step.getStepNumber().getText());
    			// The recipient id comes from the order passed in, not from the stored step.
    			SozNotificationItem notificationItem = 
    				notificationController.prepareNotificationItem("stepIsReadyForWork_incidentResponsible", order.getResponsible().getObjectId(), null);
            	if (notificationItem != null) {
            		notificationItem.getUserId().setObjectId(sessionData.getUcSession().getUserId());
            		notificationItem.getUserDescription().setText(sessionData.getUcSession().getUserDesignation());
            		notificationItem.getObjectId().setObjectId(incident.getId());
            		notificationItem.getObjectDescription().setText(incident.getInumber().getText());
            		notificationItem.getDescription().setText(SozNotificationType.
        				getOperationDescription("stepIsReadyForWork_incidentResponsible").replaceAll(":param1", "(Номер: " + incident.getInumber().getText() + ", номер наряда: " + step.getStepNumber().getText() + ")"));
            		saveUcObject(sessionData, notificationItem);
            	}
        	} catch (Exception exc) {
        		logger.error("Send notification when step is finished", exc);
        	}        	
        }
		// The incident is recalculated only when the state really changed and the order is linked
		// to an incident. The order's protocol text is passed on to become the incident protocol.
		if (stateChanged && !order.getIncident().isEmpty()) {
			//При изменении состояния задания пересчитываются состояние и протокол инцидента
			refreshIncidentStateAndProtocol(sessionData, order.getId(), order.getIncident().getObjectId(), order.getProtocol().getText());
		}        
	    // Only the saved step is returned; renumbered siblings are not included.
	    changedSteps.add(step);
        return changedSteps;    	
    }
    
    /**
     * Автоматическая регистрация инцидента
     * 
     * @param sessionData данные сессии пользователя
     * @param incident инцидент
     * @return результат регистрации
     * @throws SOZException
     */
    public boolean autoStartOrder(SOZSessionData sessionData, UibIncident incident) 
    throws SOZException {
    	// Without an assigned order there is nothing to start, so the method returns early without
    	// touching the database.
    	if (incident.getIorder().isEmpty()) {
    		return false;
    	}
    	// The map holds the assignments active on the incident's event date, keyed by step id; the
    	// order-level assignment sits under the order id itself.
    	return autoStartOrder(sessionData, incident, getActiveResponsibilityDurations(incident));
    }

    /**
     * Автоматическая регистрация инцидента, если определен период ответственности ГРИИБ
     * 
     * @param sessionData данные сессии пользователя
     * @param incident инцидент
     * @param incidentResponsibilityDurations ответственность за инцидент
     * @return результат регистрации
     * @throws SOZException
     */
	@SuppressWarnings("unchecked")
	public boolean autoStartOrder(SOZSessionData sessionData, UibIncident incident, Map<String, ResponsibilityDuration> incidentResponsibilityDurations) 
    throws SOZException {
    	// No active assignment means no auto start, and the caller gets false.
    	if (incidentResponsibilityDurations.isEmpty()) {
    		return false;
    	}
		// getUibOrder returns a detached copy, so the changes below are not written until
		// startOrder saves its own clone.
		UibOrder order = getUibOrder(incident.getIorder().getObjectId());
		// The template points at itself as its main order, so the clone saved by startOrder
		// carries the template id in MAINORDERID. The map must hold an entry under the order id:
		// the next line reads its user as the order's responsible without a null check.
		order.getMainOrderId().setObject(order);		
		// Подставляем ответственного
		order.getResponsible().setObjectId(incidentResponsibilityDurations.get(order.getId()).getUserId());
        // Phases and steps come sorted by number, which fixes the order of the running index
        // below.
        List<UcObject> steps = getOrderStepsList(order.getId());
        // Распределяем пользователей и отбираем этапы по уровню влияния
        int stepIndex = 1;
        // Working variable for the list index of the current step's type.
        int stepType;
        // An explicit iterator is used so steps can be dropped from the list while looping.
        for (Iterator<UcObject> stepIterator = steps.iterator(); stepIterator.hasNext();) {
        	UibStep step = (UibStep) stepIterator.next(); 
			stepType = step.getType().getSingleListItem().getIndex();
			// Below High influence, only Elimination, Register and Close steps are kept. A
			// Deterrence step of a low-influence incident is dropped here and is never copied into
			// the working order.
			if (incident.getInfluence().getSingleListItem().getIndex() < UibIncident.FIELD_Influence_High && 
    			stepType != UibStep.FIELD_Type_Step_Type_Elimination && 
     			stepType != UibStep.FIELD_Type_Step_Type_Register && 
     			stepType != UibStep.FIELD_Type_Step_Type_Close) {
        		// Removed through the iterator, so the loop continues over the shortened list.
        		stepIterator.remove();
        		continue;
        	}
			// Register and Close steps get no number. Every other kept step is numbered from the
			// incident number, a hyphen and a running index formatted by threeDigitsDecimalFormat.
			// Skipped steps don't use up an index.
			if (stepType != UibStep.FIELD_Type_Step_Type_Register && 
			    stepType != UibStep.FIELD_Type_Step_Type_Close) {
				// stepIndex is increased only here, so the numbering stays dense over the kept
				// steps.
				step.getStepNumber().setValue(incident.getInumber().getText() + "-" + TextUtils.threeDigitsDecimalFormat.format(stepIndex++));
			}
    		// A step-level assignment, keyed by the step id, overrides the template's responsible
    		// user; steps without one keep theirs.
    		ResponsibilityDuration responsibilityDuration = incidentResponsibilityDurations.get(step.getId());
    		if (responsibilityDuration != null) {
            	step.getResponsible().setObjectId(responsibilityDuration.getUserId());    			
    		}
        }
		// The group comes from the order-level assignment, the same entry that supplied the
		// responsible user.
		String griibId = incidentResponsibilityDurations.get(order.getId()).getGriibId();
		// The group object is attached to the order; startOrder later reads it through getGriibId
		// for the incident details.
		UibGriib griib = (UibGriib) getUcObject(griibId);
        order.getGriibId().setObject(griib);
        order.getGriibMainUserDesignation().setText(griib.getMainUserDesignation().getText());
        // Any exception in startOrder propagates, so true is returned only after a full start.
        startOrder(sessionData, incident, order, steps);
    	return true;
    }

    /**
     * Заведение инцидента
     * 
     * @param sessionData данные сессии пользователя
     * @param incident инцидент
     * @param order регламент
     * @param stepObjects этапы регламента
     * @throws SOZException
     */
	@SuppressWarnings("unchecked")
	public void startOrder(SOZSessionData sessionData, UibIncident incident, UibOrder order, List<UcObject> stepObjects) 
    throws SOZException {
        // Wraps the whole start so that a clone failure becomes an ERROR_SYSTEM exception.
        try {
        	//Определение ответственного за инцидент	
			IncidentController incidentController = getController("uibIncident", IncidentController.class);
			// Used for user lookups of the order and step responsibles and of the registering
			// operator.
			UserController userController = getController("User", UserController.class);
			// Choice of the responsible user: one already set on the order wins, then the selected
			// list item. With neither, the start stops with a validation error named after the
			// list field's caption.
			if (order.getResponsible().isEmpty()) {
				if (order.getResponsibleList().isEmpty()) {
	                throw new SOZException(Constants.ERROR_VALIDATION, 
						"Поле \"" + order.getResponsibleList().getValueType().getUIExtension().getCaption() + "\" должно быть заполнено", true);
				}
				// Copies the list selection into the reference field.
				order.getResponsible().setObjectId(order.getResponsibleList().getSingleListItem().getId());
			}			
            // The full user is loaded and kept on the reference, so its contact data can be copied
            // to the incident below.
            RzdIskUserUcObject responsibleUser = (RzdIskUserUcObject) userController.
                convertToUcObject(userController.getUser(order.getResponsible().getObjectId()));
	        order.getResponsible().setObject(responsibleUser);
			order.getResponsibleDesignation().setText(responsibleUser.getPresentationString());
			// Конвертируем тип возвращенного объекта 	
        	List<UibStep> steps = BusinessDataHandler.convert2ObjectList(stepObjects, UibStep.class);
            // Register and Close steps are left alone. Other steps take their responsible from the
            // list when empty, and any step with a responsible user gets that user's name, email
            // and phone copied in.
            for (UibStep step : steps) {
				int stepType = step.getType().getSingleListItem().getIndex();
    			if (stepType != UibStep.FIELD_Type_Step_Type_Register && 
    			    stepType != UibStep.FIELD_Type_Step_Type_Close) {
    				// The list may be null for steps loaded without it, hence the null check
    				// before isEmpty.
    				if (step.getResponsible().isEmpty() && step.getResponsibleList() != null && !step.getResponsibleList().isEmpty()) {
						step.getResponsible().setObjectId(step.getResponsibleList().getSingleListItem().getId());
    				}
    				// Checked again because the list may have filled the reference just above.
    				if (!step.getResponsible().isEmpty()) {
    					RzdIskUserUcObject stepResponsibleUser = (RzdIskUserUcObject) userController.
			                convertToUcObject(userController.getUser(step.getResponsible().getObjectId()));
    					step.getResponsible().setObject(stepResponsibleUser);
    					step.getResponsibleUser().setText(stepResponsibleUser.getPresentationString());
    					step.getResponsibleUserEmail().setText(stepResponsibleUser.getEmail().getText());
    					step.getResponsibleUserPhone().setText(stepResponsibleUser.getPhone().getText());
       				}
    			}
        	}
	        // The group is read from the object set by autoStartOrder, before cloning, and is used
	        // for the incident details.
	        UibGriib griib = order.getGriibId().getObject(UibGriib.class);
        	// The clone becomes the working order for this incident, while the template object
        	// stays untouched. It starts in Ready state with no files.
        	order = (UibOrder) order.clone();
        	order.getState().setValue(UibOrder.FIELD_State_Ready);
        	order.getFiles().getValues().clear();
        	// The main-order reference is reduced to its id, so the saved clone stores the
        	// template link without carrying the template object itself.
        	String mainOrderId = order.getMainOrderId().getObjectId();
        	order.getMainOrderId().setObject(null);
        	order.getMainOrderId().setObjectId(mainOrderId);
        	// The protocol is reset to one "registered the incident" record, whatever the template
        	// had.
        	DateFormat protocolDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
    		order.getProtocol().setText(
				"[" + protocolDateFormat.format(new Date()) + "] " + sessionData.getUcSession().getUserDesignation() + " зарегистрировал инцидент"
    		);
    		order.getFiles().getValues().clear();
			// The saved working order is what the cloned steps and the incident are linked to
			// below.
			order = (UibOrder) saveUcObject(sessionData, order);
        	// Collects the users to tell that they were put into the response group.
        	Set<String> userIds = new HashSet<String>();
        	for (UibStep step : steps) {
				int stepType = step.getType().getSingleListItem().getIndex();
	        	// Each step is cloned and linked to the saved working order, so the template steps
	        	// stay with the template.
	        	step = (UibStep) step.clone();
	        	step.getSorder().setObject(order);
	        	saveUcObject(sessionData, step);
	        	// Only non-Register, non-Close steps in New or Ready state with a responsible user
	        	// add a recipient. The set removes repeats when one user owns several steps.
	        	if (stepType != UibStep.FIELD_Type_Step_Type_Register && 
	        		stepType != UibStep.FIELD_Type_Step_Type_Close && 
	        	    (step.getState().equals(UibStep.FIELD_Type_Step_State_New_Index) ||
	        	    step.getState().equals(UibStep.FIELD_Type_Step_State_Ready_Index)) && !step.getResponsible().isEmpty()) {
	        		userIds.add(step.getResponsible().getObjectId());
	        	}
        	}
        	// The order's responsible user gets a separate message below, so they are removed from
        	// the group list.
        	userIds.remove(order.getResponsible().getObjectId());
        	// The incident stores the group name plus a text block with the name, head, deputies
        	// when present, members and working hours.
        	incident.getGriib().setText(griib.getName().getText());
        	StringBuilder griibDetails = new StringBuilder();
        	griibDetails.append("Наименование: " + griib.getName().getText() + "\n");
        	griibDetails.append("Руководитель группы: " + griib.getMainUserDesignation().getText() + "\n");
        	if (!griib.getDeputyUsersText().isEmpty()) {
        		griibDetails.append("Заместители руководителя группы: " + griib.getDeputyUsersText().getText() + "\n");
        	}
        	griibDetails.append("Сотрудники, входящие в ГРИИБ: " + griib.getUsersText().getText() + "\n");
        	// Working hours are printed as HH:mm in the zone "GMT+" plus the configured shift.
        	// With a shift of 3, a stored 06:00 UTC prints as 09:00.
        	DateFormat timeFormat = new SimpleDateFormat("HH:mm");
        	// The shift is read from the system property soz_settings.timeZoneShift and appended
        	// to "GMT+".
        	timeFormat.setTimeZone(TimeZone.getTimeZone("GMT+" + ApplicationProperties.getSystemProperty("soz_settings.timeZoneShift")));
        	griibDetails.append(
    			"Время работы ГРИИБ: " + timeFormat.format(griib.getStartWorkingTime().getValue()) + 
    			" - " + timeFormat.format(griib.getEndWorkingTime().getValue())
    		);
        	// The incident is linked to the working order. Its state moves straight to Registered,
        	// and the operator fields take the current session user.
        	incident.getProcessingOrder().setObject(order);
        	incident.getGriibDetails().setText(griibDetails.toString());
        	//При старте инцидента сразу перевести его в следующее состояние	
        	incident.getState().setValue(UibIncident.FIELD_Type_Incident_State_Registered_Index);
			// The registering operator's id, name, email and phone are copied from the user behind
			// the session.
			SozUser registerUser = userController.getUser(sessionData.getUcSession().getUserId());
			incident.getOperatorId().setText(registerUser.getId());
			incident.getOperator().setText(registerUser.getFio());
			incident.getOperatorEmail().setText(registerUser.getEmail());
			incident.getOperatorPhone().setText(registerUser.getPhone());
			//Протоколировать ответственного
        	incident.getResponsibleUser().setText(responsibleUser.getPresentationString());
        	incident.getResponsibleUserEmail().setText(responsibleUser.getEmail().getText());
        	incident.getResponsibleUserPhone().setText(responsibleUser.getPhone().getText());
        	// The incident is saved through its own controller before any notification, so a
        	// failed notification cannot leave it unregistered.
        	incidentController.saveIncident(sessionData, incident);
			//После старта инцидента разослать всем нотификацию об включении их в список ГРИИБ,
			//а ответственному отправить отдельное сообщение.
			NotificationController notificationController = getController("Notification", NotificationController.class);
			SozNotificationItem notificationItem;
        	// A null item, meaning no notification is prepared for that user, is skipped, and the
        	// loop carries on with the next user.
        	if (!userIds.isEmpty()) {
				logger.info("getIncidentFromESPP --> требуется выслать уведомления ответственным за обработку заданий по инциденту " + incident.getInumber().getText() + ", идентификатор " + incident.getId());
        		for (String userId : userIds) {
        			// Every notification names the incident number in :param1.
        			notificationItem = notificationController.prepareNotificationItem("includeUserToGriib", userId, null);
                	if (notificationItem == null) {
                		continue;
                	}
                	notificationItem.getUserId().setObjectId(sessionData.getUcSession().getUserId());
                	notificationItem.getUserDescription().setText(sessionData.getUcSession().getUserDesignation());
                	notificationItem.getObjectId().setObjectId(incident.getId());
                	notificationItem.getObjectDescription().setText(incident.getInumber().getText());
                	notificationItem.getDescription().setText(
        				SozNotificationType.getOperationDescription("includeUserToGriib").replaceAll(":param1", "(Номер: " + incident.getInumber().getText() + ")"));
                	saveUcObject(sessionData, notificationItem);
        		}
        	}
        	// The responsible user gets the separate responsibility notice.
        	if (!order.getResponsible().isEmpty()) {
				logger.info("getIncidentFromESPP --> требуется выслать уведомление ответственному за обработку инцидента " + incident.getInumber().getText() + ", идентификатор " + incident.getId());
        		// The recipient is the responsible user chosen at the start of this method.
        		notificationItem = notificationController.prepareNotificationItem("setIncidentResponsibleUser", order.getResponsible().getObjectId(), null);
            	if (notificationItem != null) {
            		notificationItem.getUserId().setObjectId(sessionData.getUcSession().getUserId());
            		notificationItem.getUserDescription().setText(sessionData.getUcSession().getUserDesignation());
            		notificationItem.getObjectId().setObjectId(incident.getId());
            		notificationItem.getObjectDescription().setText(incident.getInumber().getText());
            		notificationItem.getDescription().setText(
        				SozNotificationType.getOperationDescription("setIncidentResponsibleUser").replaceAll(":param1", "(Номер: " + incident.getInumber().getText() + ")"));
            		saveUcObject(sessionData, notificationItem);
            	}        		
        	}
        } catch (CloneNotSupportedException cnsexc) {
            // Here the clone failure is mapped to ERROR_SYSTEM.
            throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
        }
    }
    
    /**
     * Возобновление работы по наряду
     * 
     * @param sessionData данные сессии пользователя
     * @param order регламент
     * @param incidentId идентификатор инцидента
     * @return регламент после изменений
     * @throws SOZException
     */
    @SuppressWarnings("unchecked")
	public UibOrder resetOrder(SOZSessionData sessionData, UibOrder order, String incidentId) 
    throws SOZException {
    	// The stored order supplies the existing protocol, so the client's protocol field is only
    	// used as the comment.
    	UibOrder originalOrder = (UibOrder) getUcObject(order.getId());
		DateFormat protocolDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// One shared record is appended to every reopened step, all with the same time.
		String stepProtocolRecord = "[" + protocolDateFormat.format(new Date()) + "] " + sessionData.getUcSession().getUserDesignation() +
			" вернул задание в работу по причине возобновления работы над инцидентом";
    	// All phases and steps of the order, sorted by number.
    	List<UcObject> stepObjects = getOrderStepsList(order.getId());
    	// Steps whose state index is below Finished are still open and are left alone. The rest go
    	// back to InProgress with the reopening record appended after a blank line.
    	for (UibStep step : BusinessDataHandler.convert2ObjectList(stepObjects, UibStep.class)) {
    		// Open steps are skipped so they keep their current state and protocol.
    		if (step.getState().getSingleListItem().getIndex() < UibStep.FIELD_Type_Step_State_Finished_Index) {
    			continue;
    		}
    		// Both Finished and any later state, such as Closed, are reset to InProgress.
    		step.getState().setValue(UibStep.FIELD_Type_Step_State_InProgress_Index);
    		if (step.getProtocol().isEmpty()) {
    			step.getProtocol().setText(stepProtocolRecord);
    		} else {
    			step.getProtocol().setText(step.getProtocol().getText() + "\n\n" + stepProtocolRecord);
    		}
    		saveUcObject(sessionData, step);
    	}
		// The order record carries the client's protocol text as a comment when one was given, and
		// it is appended to the stored protocol.
		String protocolRecord = "[" + protocolDateFormat.format(new Date()) + "] " + sessionData.getUcSession().getUserDesignation() +
			" вернул инцидент в работу" + (!order.getProtocol().isEmpty() ? ", комментарий: \n" + order.getProtocol().getText() : "");
		// The blank-line separator is used only when the stored protocol already has text.
		if (!originalOrder.getProtocol().isEmpty()) {
			protocolRecord = originalOrder.getProtocol().getText() + "\n\n" + protocolRecord;
		}
		order.getProtocol().setText(protocolRecord);
    	// The order is saved before the incident refresh, which gets the same combined protocol
    	// text.
    	order = (UibOrder) saveUcObject(sessionData, order);
    	// Moving steps back below Finished makes the incident state recalculate to an active stage
    	// again.
    	refreshIncidentStateAndProtocol(sessionData, order.getId(), incidentId, protocolRecord);
    	return order;
    }
    
    /**
     * Закрытие наряда
     * 
     * @param sessionData данные сессии пользователя
     * @param order регламент
     * @param incidentId идентификатор инцидента
     * @param closureComment комментарий при закрытии "наряда"
     * @param solution решение
     * @param avoidRepeatedHint рекомендации по избежанию повторения
     * @return регламент после изменений
     * @throws SOZException
     */
    @SuppressWarnings("unchecked")
	public UibOrder closeOrder(SOZSessionData sessionData, UibOrder order, String incidentId, String closureComment, String solution, String avoidRepeatedHint) 
    throws SOZException {
    	// The stored order supplies the protocol base, as in resetOrder.
    	UibOrder originalOrder = (UibOrder) getUcObject(order.getId());
		DateFormat protocolDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		String stepProtocolRecord = "[" + protocolDateFormat.format(new Date()) + "] " + sessionData.getUcSession().getUserDesignation() +
			" закрыл инцидент";		
    	List<UcObject> stepObjects = getOrderStepsList(order.getId());
    	// Every step not already Closed is set to Closed with a "closed the incident" record
    	// appended; steps already Closed keep their protocol.
    	for (UibStep step : BusinessDataHandler.convert2ObjectList(stepObjects, UibStep.class)) {
    		// The Closed check compares by list index, so steps are not stamped twice.
    		if (step.getState().getSingleListItem().getIndex() == UibStep.FIELD_Type_Step_State_Closed_Index) {
    			continue;
    		}
    		// Finished and unfinished steps alike are moved to Closed.
    		step.getState().setValue(UibStep.FIELD_Type_Step_State_Closed_Index);
    		if (step.getProtocol().isEmpty()) {
    			step.getProtocol().setText(stepProtocolRecord);
    		} else {
    			step.getProtocol().setText(step.getProtocol().getText() + "\n\n" + stepProtocolRecord);
    		}
    		saveUcObject(sessionData, step);
    	}   	
		// The order record has no comment; the closure comment goes to the incident field instead.
		String protocolRecord = "[" + protocolDateFormat.format(new Date()) + "] " + sessionData.getUcSession().getUserDesignation() +
			" закрыл инцидент";
		if (!originalOrder.getProtocol().isEmpty()) {
			protocolRecord = originalOrder.getProtocol().getText() + "\n\n" + protocolRecord;
		}
		order.getProtocol().setText(protocolRecord);
    	order = (UibOrder) saveUcObject(sessionData, order);
    	// The incident is changed directly here rather than through
    	// refreshIncidentStateAndProtocol, because its state goes straight to Closed.
    	IncidentController incidentController = getController("uibIncident", IncidentController.class);
    	// Loaded by the id from the caller, not from the order's incident link.
    	UibIncident incident = incidentController.getIncident(incidentId);
    	incident.getClosureComment().setText(closureComment);
    	incident.getSolution().setText(solution);
    	incident.getAvoidRepeatedHint().setText(avoidRepeatedHint);
        // The incident protocol becomes an exact copy of the order protocol just saved.
        incident.getProtocol().setText(order.getProtocol().getText());
        incident.getState().setValue(UibIncident.FIELD_Type_Incident_State_Closed_Index);
        // The closure time is the server's current time.
        incident.getClosuretime().setValue(new Date());
    	// The order is already saved when the incident is saved, so a failure here leaves the
    	// steps and the order closed.
    	incidentController.saveIncident(sessionData, incident);    	
    	return order;
    }

    /**
     * Перерасчет состояния инцидента по переданному регламенту
     * 
     * @param sessionData данные сессии пользователя
     * @param orderId идентификатор регламента 
     * @param incidentId идентификатор инцидента
     * @param protocol протокол работы
     */
    @SuppressWarnings("unchecked")
	public void refreshIncidentStateAndProtocol(SOZSessionData sessionData, String orderId, String incidentId, String protocol) {
		// The incident protocol is always replaced by the given text; the state is recalculated
		// only for incidents still below Closed.
		IncidentController incidentController = getController("uibIncident", IncidentController.class);
    	UibIncident incident = incidentController.getIncident(incidentId);
     	// Set before the state check, so even closed incidents get the new protocol.
     	incident.getProtocol().setText(protocol);
    	// Closed incidents keep their state whatever the steps say.
    	if (incident.getState().getSingleListItem().getIndex() < UibIncident.FIELD_Type_Incident_State_Closed_Index) {
        	List<UcObject> stepObjects = getOrderStepsList(orderId);
    		// 1000 marks "no open middle stage found". The loop keeps the smallest type index
    		// among steps below Finished whose type lies between Deterrence and
    		// EliminationEffects.
    		int minimumStateType = 1000;
    		for (UibStep orderStep : BusinessDataHandler.convert2ObjectList(stepObjects, UibStep.class)) {
    			if (orderStep.getState().getSingleListItem().getIndex() >= UibStep.FIELD_Type_Step_State_Finished_Index) {
    				continue;
    			}
    			int stateType = orderStep.getType().getSingleListItem().getIndex();
    			// This range test relies on those four type indexes being in ascending order. Open
    			// Elimination and DetectionEffects steps give Elimination.
    			if (stateType >= UibStep.FIELD_Type_Step_Type_Deterrence && 
    				stateType <= UibStep.FIELD_Type_Step_Type_EliminationEffects &&
    				minimumStateType > stateType) {
    				minimumStateType = stateType;
    			}
    		}
    		// An open middle stage fixes the incident state through the one-to-one mapping below.
    		if (minimumStateType != 1000) {
        		// Type to state: Deterrence, Elimination and DetectionEffects map to the incident
        		// state of the same name; anything else in the range maps to EliminationEffects.
        		int incidentState = minimumStateType == UibStep.FIELD_Type_Step_Type_Deterrence ? UibIncident.FIELD_Type_Incident_State_Deterrence_Index : 
    					minimumStateType == UibStep.FIELD_Type_Step_Type_Elimination ? UibIncident.FIELD_Type_Incident_State_Elimination_Index :
    						minimumStateType == UibStep.FIELD_Type_Step_Type_DetectionEffects ? UibIncident.FIELD_Type_Incident_State_DetectionEffects_Index : UibIncident.FIELD_Type_Incident_State_EliminationEffects_Index;    			
    			incident.getState().setValue(incidentState);
    		} else {
    			// No open middle stage means all work is done, and the incident becomes Finished,
    			// even when Register or Close steps are still open.
    			incident.getState().setValue(UibIncident.FIELD_Type_Incident_State_Finished_Index);
    		}
    	}
    	// Saved only when the state or the protocol really changed, so a no-op recalculation
    	// writes nothing.
    	if (incident.getState().isChanged() || incident.getProtocol().isChanged()) {
    		incidentController.saveIncident(sessionData, incident);
		}    	
    }
    
    /**
     * Сохранение шагов
     * @param sessionData данные сессии пользователя
     * @param step Сохраняемый этап
     * @param relativeSteps Относительные этапы
     * @return Сохраненный шаг
     * @throws SOZException
     */
    public UibStep saveStep(SOZSessionData sessionData, UibStep step, UibStep... relativeSteps) 
    throws SOZException {
        // Catalog errors from the step save and the numbering check become ERROR_SYSTEM.
        try {
        	UibStep relativeStep = null;
        	// Only the first relative step counts, and it is reloaded from storage so its current
        	// state and number are used instead of the client's copy.
        	if (relativeSteps != null && relativeSteps.length > 0 && relativeSteps[0] != null) {
        		// getUibStep also attaches the order and the responsible user to the reloaded
        		// step.
        		relativeStep = getUibStep(relativeSteps[0].getId());
        	}
            // Валидация значения согласно условиям заполнения
            Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(step.getValue());
            // Same fill-rule validation as for orders; it runs before any state change or save.
            if (invalidFields.size() > 0) {
                throw new SOZException(Constants.ERROR_VALIDATION, "Ошибка ввода " + invalidFields.keySet(), true);
            }
            if (relativeStep != null) {
            	// A new step may only be placed next to a step that is not Finished.
            	if (relativeStep.getState().getSingleListItem().getIndex() == UibStep.FIELD_Type_Step_State_Finished_Index) {
                    throw new SOZException(Constants.ERROR_VALIDATION, "Добавление новых шагов возможно только относительно незавершенного шага", true);            		
            	}
            	// Same number as the relative step: the new step takes that position as New. A
            	// relative step in InProgress or Ready drops back to Ready, and its start time is
            	// cleared either way. The relative step is saved here, before the new one.
            	if (relativeStep.getSnumber().getValue() == step.getSnumber().getValue()) {
            		//Относительный шаг в состоянии 1 или 2 переводится в состояние 1, дата начала выполнения сбрасывается
            		if (relativeStep.getState().getSingleListItem().getIndex() != UibStep.FIELD_Type_Step_State_InProgress_Index &&
         			    relativeStep.getState().getSingleListItem().getIndex() != UibStep.FIELD_Type_Step_State_Ready_Index) {
                		// The relative step keeps its state in this branch; only the new step is
                		// set to New.
                		step.getState().setValue(UibStep.FIELD_Type_Step_State_New_Index);            			
            		} else {
                		// Same new-step state as the other branch; only the relative step changes
                		// here.
                		step.getState().setValue(UibStep.FIELD_Type_Step_State_New_Index);
                		relativeStep.getState().setValue(UibStep.FIELD_Type_Step_State_Ready_Index);
            		}
        			// Clearing the start time applies in both branches, even when the relative
        			// step's state is unchanged.
        			relativeStep.getDatetimefrom().setValue(null);
        			// Saved through the base method, so this step gets no protocol record and no
        			// readiness check.
        			super.saveUcObject(sessionData, relativeStep);
            	} else {
            		// A different number means the new step simply goes in as New, and the
            		// relative step is not touched.
            		step.getState().setValue(UibStep.FIELD_Type_Step_State_New_Index);
            	}
            }
            // The role text mirrors the selected role's name and is cleared when none is selected.
            // This is done only when the role list type defines items, so steps whose role list
            // has no items keep the role text they have.
            if (step.getResponsibleRoleList().getValueTypeList().getListItems() != null && !step.getResponsibleRoleList().getValueTypeList().getListItems().isEmpty()) {
                if (step.getResponsibleRoleList().isEmpty()) {
                    step.getResponsibleRole().setText(null);
                } else {
                    step.getResponsibleRole().setText(step.getResponsibleRoleList().getSingleListItem().getName());
                }
            }
            // The condition reference mirrors the selected check step. When a check is chosen, the
            // condition result must be filled or the save stops.
            if (step.getConditionCheckList().isEmpty()) {
            	step.getConditionCheck().setObjectId(null);
            } else {
            	// The id comes from the selected list item.
            	step.getConditionCheck().setObjectId(step.getConditionCheckList().getSingleListItem().getId());
            	if (step.getConditionResult().isEmpty()) {
                    throw new SOZException(Constants.ERROR_VALIDATION, 
						"Необходимо указать значение поля \"Условие выполнения\" для заданной проверки", true);            		
            	}
            }
            // Сохранение этапа
            UibOrder order = getUibOrder(step.getSorder().getObjectId());
            // Read before saving, because the save gives a new step its id and the number change
            // must still be seen afterwards.
            boolean numberIsChanged = (step.getId() == null || step.getSnumber().isChanged());
            // The saved step carries the id that the sibling check needs to exclude itself.
            step  = (UibStep) super.saveUcObject(sessionData, step);
            // Нумерация проверяется среди шагов этапа; у этапа (без родителя) таких шагов нет
            if (numberIsChanged && !step.getParent().isEmpty()) {
            	// Siblings are reloaded after the save, so the list already holds this step with
            	// its new number; checkPhaseSteps skips it by id.
            	checkPhaseSteps(
        			sessionData, step, 
        			BusinessDataHandler.convert2ObjectList(getPhaseStepsList(step.getParent().getObjectId()), UibStep.class),
        			false
				);
            } 
            // Readiness is recalculated against all steps of the order, with this step as the one
            // edited.
            checkOrderIsReady(
    			sessionData, order, step, 
    			BusinessDataHandler.convert2ObjectList(getOrderStepsList(step.getSorder().getObjectId()), UibStep.class),
    			false
			);
            return step;
        } catch (UCatalogException ucexc) {
            // Only catalog errors are wrapped here; SOZExceptions from the checks above pass
            // through unchanged.
            throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
        }
    }
    
    /**
     * Проверка готовности регламента к исполнению по наличию заданных ответственных на этапах.
     * 
     * @param sessionData - данные сессии
     * @param order - проверяемый регламент
     * @param step - этап, относительно которого производится расчет готовности
     * @param orderSteps - все этапы регламента
     * @param delete - признак удаления этапа
     * @throws SOZException
     */
    private void checkOrderIsReady(SOZSessionData sessionData, UibOrder order, UibStep step, List<UibStep> orderSteps, boolean delete) 
    throws SOZException {
    	// The stored flag decides the direction: a ready order is only checked for losing
    	// readiness, an unready one only for gaining it.
    	boolean orderIsReady = order.getIsReady().getValue();
    	if (orderIsReady) {
            // Deleting from a ready order clears the flag only when exactly four entries remain in
            // the list passed in.
            if (delete) {
            	// The count is taken from orderSteps as given by the caller, not read from
            	// storage.
            	if (orderSteps.size() == 4) {
                	order.getIsReady().setValue(false);
                	saveUcObject(sessionData, order);    		
            	}
            } else if (step.getResponsibleRole().isEmpty()) {
        		//Ответственный на этапе был удален
	            order.getIsReady().setValue(false);
	            saveUcObject(sessionData, order);            	
            } 
    	} else if (delete || !step.getResponsibleRole().isEmpty()) {
        	// The scan stops at the first step without a role.
        	for (UibStep orderStep : orderSteps) {
        		// Phases need no role and are left out of the check.
        		if (orderStep.getIsphase().getValue()) {
        			continue;
        		}
        		// One step without a role keeps the whole order unready.
        		if (orderStep.getResponsibleRole().isEmpty()) {
        			orderIsReady = false;
        			break;
        		}
        		// Set true after each step that has a role; the break above makes a missing role
        		// final.
        		orderIsReady = true;
        	}
        	// Saved only on a real change to ready, so an unready result writes nothing.
        	if (orderIsReady) {
        		//Ответственные назначены на всех этапах
        		order.getIsReady().setValue(true);
        		saveUcObject(sessionData, order);        		
        	}
        }    	
    }
    
    /**
     * Проверка корректности нумерации шагов в этапе
     * 
     * @param sessionData данные сессии
     * @param step - изменяемый шаг
     * @param phaseSteps - шаги этапа 
     * @param delete - признак удаления шага 
     * @throws UCatalogException
     */
    private void checkPhaseSteps(SOZSessionData sessionData, UibStep step, List<UibStep> phaseSteps, boolean delete) 
    throws UCatalogException, SOZException {
		//Если в списке уже есть шаг с тем же номером, то необходимо сдвинуть номера
    	//последующих шагов на один.
    	//А при удалении шага, наоборот, уменьшить номера остальных шагов, номер которых больше
    	//удаляемого шага, на один
    	if (!phaseSteps.isEmpty()) {
			// The list is sorted by number. On insert, a chain of equal numbers is pushed up by
			// one until a gap is reached. Siblings 1, 2, 3, 5 with a new step 2: the old 2 becomes
			// 3, the old 3 becomes 4, and 5 stops the chain.
			int conflictNumber = step.getSnumber().getValue();
    		// Insert and delete differ only in the direction of renumbering; both end in
    		// saveStepList.
    		if (!delete) {
    			// Runs in list order, which is number order, so the first gap ends the chain.
    			for (UibStep phaseStep : phaseSteps) {
					// The saved step itself is in the reloaded list and must not shift; lower
					// numbers are never affected.
					if (phaseStep.getId().equals(step.getId()) || phaseStep.getSnumber().getValue() < conflictNumber) {
						continue;
					}
	    			// A gap means everything after it is already above the conflict, so the loop
	    			// ends.
	    			if (phaseStep.getSnumber().getValue() != conflictNumber) {
						break;
					}
					// The bumped number becomes the next number to collide with.
					phaseStep.getSnumber().setValue(++conflictNumber);
				}
    			// Only steps whose values changed are written, so untouched siblings cost nothing.
    			saveStepList(sessionData, BusinessDataHandler.convert2ObjectList(phaseSteps));
        	} else {
    			// On delete, every sibling above the removed number moves down by one, so deleting
    			// 2 turns 3 and 4 into 2 and 3. References to the deleted step as a condition
    			// check are cleared.
    			for (UibStep nearbyStep : phaseSteps) {					
					// Runs over the whole list, without the early stop used for inserts.
					if (nearbyStep.getSnumber().getValue() > conflictNumber) {
						nearbyStep.getSnumber().setValue(nearbyStep.getSnumber().getValue() - 1);
					}
					// Any sibling whose condition pointed at the removed step loses that
					// condition.
					if (!nearbyStep.getConditionCheck().isEmpty() && nearbyStep.getConditionCheck().getObjectId().equals(step.getId())) {
						nearbyStep.getConditionCheck().setObjectId(null);
					}
				}
    			// Persists the decremented numbers and cleared conditions in one pass.
    			saveStepList(sessionData, BusinessDataHandler.convert2ObjectList(phaseSteps));
			}
    	}
    }
    
    /**
     * Сохранение измененных объектов шагов из списка
     */
    public void saveStepList(SOZSessionData sessionData, List<UcObject> stepList) 
    throws SOZException {
    	// Unsaved steps (null id) and unchanged ones are skipped; the rest go through the
    	// validating save.
    	for (UcObject stepObject : stepList) {
    		if (stepObject.getId() != null && stepObject.isChanged()) {
    			saveUcObjectWithValidation(sessionData, stepObject);
    		}
    	}
    }
    
    /**
     * Этапы и шаги регламента, упорядоченные по номеру
     * 
     * @param orderId идентификатор регламента
     * @return этапы и шаги регламента
     */
    public List<UcObject> getOrderStepsList(String orderId) 
    throws SOZException {
    	try {
	        // An empty step object serves as search criteria; only the fields set on it filter the
	        // search.
	        UibStep stepCriteria = (UibStep) BusinessDataHandler.createEmptyObject(
				Constants.UIB_DOMAINID, "Class_Step", getEntityManager());
	        // Filters by order, so both phases and their child steps come back.
	        stepCriteria.getSorder().setValue(orderId);
	        // Sorted ascending by step number; callers such as autoStartOrder and checkPhaseSteps
	        // rely on this order.
	        return getObjectManager().
				searchObjects(stepCriteria, stepCriteria.getSnumber().getValueTypeId(), true);    		
    	} catch (UCatalogException ucexc) {
    		throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
    	}
    }
    
    /**
     * Формирование двух наборов таймингов регламента (сдерживание и общий срок реагирования)
     */
    public List<UcObject> getOrderTimings(UibOrder order) 
    throws SOZException {
    	// Two rows of four: the first is the deterrence times, the second the total response
    	// times, each for Low, Medium, High and Critical influence.
    	int[][] timingsIntArray = new int[2][4];
    	UcValueArray timingsArray = order.getTimings();
    	// Stored values are spread by position: index / 4 picks the row and index % 4 picks the
    	// level, so the sixth value (index 5) lands in the processing row at Medium. The array may
    	// hold at most eight values.
    	if (timingsArray != null && timingsArray.getValues() != null && !timingsArray.getValues().isEmpty()) {
        	int index = 0;
        	for (UcValue timingsArrayValue : timingsArray.getValues()) {
        		UcValueInteger timingsArrayValueInteger = (UcValueInteger) timingsArrayValue;
    			// Values beyond eight would fall outside the two rows.
    			timingsIntArray[index / 4][index % 4] = timingsArrayValueInteger.getValue();
    			index++;
        	}    		
    	} else {
	    	// With no stored values both rows read as zero.
	    	for (int i = 0; i < 2; i++) {
		    	for (int j = 0; j < 4; j++) {
			    	timingsIntArray[i][j] = 0;
		    	}    		
	    	}    		
    	}
    	// Формирование пары наборов
    	List<UcObject> timings = new ArrayList<UcObject>(2);
        // Each row is a clone of the order, used only as a view for the client; the fixed ids tell
        // the two rows apart. saveOrderTimings reads them back by list position, not by id.
        UibOrder timingDeterrence = (UibOrder) order.clone();
        // The fixed id marks this clone as the deterrence row.
        timingDeterrence.setId("timingDeterrence");
        timingDeterrence.getTimingDescription().setText("Срок для выполнения сдерживания (от момента создания инцидента ИБ до перевода его на этап \"Устранение\")");
        timingDeterrence.getTimingLow().setValue(timingsIntArray[0][0]);
        timingDeterrence.getTimingMedium().setValue(timingsIntArray[0][1]);
        timingDeterrence.getTimingHigh().setValue(timingsIntArray[0][2]);
        timingDeterrence.getTimingCritical().setValue(timingsIntArray[0][3]);
        timings.add(timingDeterrence);
        // The second clone carries the total response time row.
        UibOrder timingProcessing = (UibOrder) order.clone();
        timingProcessing.setId("timingProcessing");
        timingProcessing.getTimingDescription().setText("Общий срок реагирования на инцидент ИБ (от момента создания инцидента ИБ до перевода его на этап \"Закрыт\")");
        timingProcessing.getTimingLow().setValue(timingsIntArray[1][0]);
        timingProcessing.getTimingMedium().setValue(timingsIntArray[1][1]);
        timingProcessing.getTimingHigh().setValue(timingsIntArray[1][2]);
        timingProcessing.getTimingCritical().setValue(timingsIntArray[1][3]);
        timings.add(timingProcessing);
        // Always two entries, deterrence first and processing second.
        return timings;
    }

    /**
     * Перенос значений таймингов в массив значений регламента
     * 
     * @param order регламент
     * @param timings тайминги
     */   
	private void saveOrderTimings(UibOrder order, List<UcObject> timings) 
	throws SOZException {
		// The stored array is filled in place, so the values are saved along with the order that
		// owns it.
		UcValueArray timingsArray = order.getTimings();
		// A null set is replaced with a LinkedHashSet, whose insertion order gives the values a
		// stable position.
		if (timingsArray.getValues() == null) {
			timingsArray.setValues(new LinkedHashSet<UcValue>());
		}
		// An empty array gets eight empty integer values, one per row and level slot.
		if (timingsArray.getValues().isEmpty()) {
			for (int index = 0; index < 8; index++) {
				timingsArray.getValues().add(BusinessDataHandler.createEmptyValue(getValueTypeInteger()));
			}
		}
    	// Copied to a list only for positional access; the elements are the same value objects, so
    	// setting them changes the array.
    	List<UcValue> timingValues = new ArrayList<UcValue>(timingsArray.getValues());
    	int index = 0;
    	// Each timing row fills four slots in turn, Low to Critical. The first row fills slots 0
    	// to 3 and the second fills slots 4 to 7, so more than two rows would run past the eight
    	// values.
    	for (UibOrder timingObject : BusinessDataHandler.convert2ObjectList(timings, UibOrder.class)) {
    		((UcValueInteger) timingValues.get(index++)).setValue(timingObject.getTimingLow().getValue());
    		((UcValueInteger) timingValues.get(index++)).setValue(timingObject.getTimingMedium().getValue());
    		((UcValueInteger) timingValues.get(index++)).setValue(timingObject.getTimingHigh().getValue());
    		((UcValueInteger) timingValues.get(index++)).setValue(timingObject.getTimingCritical().getValue());
    	}
    }
	
    /**
     * Получение списка шагов в JSON формате.
     * 
     * @param orderId идентификатор регламента
     * @param valueTypes список полей для возврата значений
     * @return список шагов и их значений
     * @throws UCatalogException
     */
    public ObjectResultSet<UibStep> getJSONOrderSteps(String orderId, Collection<UcValueType> valueTypes) 
    throws UCatalogException {
        
    	// Info-level trace of each call, with the order id.
    	logger.info("OrderController >> getJSONOrderSteps --> order: " + orderId);
    	
    	Connection connection = null;
    	ResultSet resultSet = null;
    	
    	try {
    		DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
    		connection = dataSource.getConnection();
    		
    		List<String> stepIds = new ArrayList<String>();
    		
    		// Ids of the order's steps except Register and Close, sorted by number. The order id
    		// is quoted with doubled single quotes.
    		resultSet = connection.createStatement().executeQuery(
    			SQLBuilder.prepareQuery(
					"select OBJECTID from UIB_STEP " +
					"where " +
					"SORDER = '" + orderId.replace("'", "''") + "' and " +
					"not TYPE in (" + UibStep.FIELD_Type_Step_Type_Register + "," + UibStep.FIELD_Type_Step_Type_Close + ") " +
					"order by SNUMBER" 
    			)
    		);

    		while (resultSet.next()) {
    			stepIds.add(resultSet.getString(1));
    		}
    		
    		// Closed early because the variable is reused for the second query; the finally block
    		// closes whatever is open at the end.
    		resultSet.close();
    		
    		ObjectResultSet<UibStep> objectResultSet = new ObjectResultSet<UibStep>();
    		
    		// With no steps an empty result set is returned and no JSON query runs.
    		if (!stepIds.isEmpty()) {
        		// createJSONSQL builds the query over UIB_STEP for these ids and value types; each
        		// row it returns holds an id and a text payload.
        		StringBuilder sql = createJSONSQL(
    				"UIB_STEP", 
        			valueTypes, 
        			stepIds
    			);
        		
        		// The ids are set first, so the result keeps the SNUMBER order of the first query.
        		objectResultSet.setObjectIds(stepIds);

        		resultSet = connection.createStatement().executeQuery(
    				SQLBuilder.prepareQuery(sql.toString())
    			);
        		
        		// Each row pairs a step id with its payload.
        		while (resultSet.next()) {
        			objectResultSet.addObject(resultSet.getString(1), resultSet.getString(2));
        		}
    		}
    		
    		return objectResultSet;
    		
    	} catch (Exception exc) {
            // Failures become the catalog library's database error, not SOZException, matching the
            // declared throws clause.
            throw new UCatalogException(com.fennoria.lib.ucatalog.common.Constants.ERROR_DATABASE_ACCESS, exc);  
        } finally {
    		if (resultSet != null) {try {resultSet.close();} catch (Exception exc) {}}
    		if (connection != null) {try {connection.close();} catch (Exception exc) {}}
    	}        
    }

    /**
     * Шаги этапа, упорядоченные по номеру
     * 
     * @param phaseId идентификатор этапа
     * @return шаги этапа
     */
    public List<UcObject> getPhaseStepsList(String phaseId) 
    throws SOZException {
    	try {
	        UibStep stepCriteria = (UibStep) BusinessDataHandler.createEmptyObject(
				Constants.UIB_DOMAINID, "Class_Step", getEntityManager());
	        // Filters by parent, so only the child steps of one phase come back, without the phase
	        // itself.
	        stepCriteria.getParent().setValue(phaseId);
	        // Sorted ascending by number, which checkPhaseSteps depends on.
	        return getObjectManager().
				searchObjects(stepCriteria, stepCriteria.getSnumber().getValueTypeId(), true);
    	} catch (UCatalogException ucexc) {
    		throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
    	}
    }

    /**
     * Список ролей ответственных по шагам регламента с объединенными данными пользователей
     * 
     * @param orderId идентификатор регламента
     * @return по одному шагу на каждую роль
     */
    public List<UcObject> getOrderUserRolesList(String orderId) 
    throws SOZException {
    	try {
	        // Same criteria object as getOrderStepsList, but the search below sorts by role.
	        UibStep stepCriteria = (UibStep) BusinessDataHandler.createEmptyObject(
				Constants.UIB_DOMAINID, "Class_Step", getEntityManager());
	        stepCriteria.getSorder().setValue(orderId);
	        // Sorting by responsible role keeps each role's group together, and the LinkedHashMap
	        // keeps that order in the result.
	        List<UcObject> orderSteps = getObjectManager().
				searchObjects(stepCriteria, stepCriteria.getResponsibleRole().getValueTypeId(), true);
	        // Role text to its representative step; the first step seen for a role becomes the
	        // representative.
	        Map<String, UibStep> userRoles = new LinkedHashMap<String, UibStep>();
	        if (!orderSteps.isEmpty()) {
	        	for (Iterator<UcObject> uibStepIterator = orderSteps.iterator(); uibStepIterator.hasNext();) {
					UibStep userRoleStep = (UibStep) uibStepIterator.next();
		        	// Phases and steps without a role are left out.
		        	if (!userRoleStep.getIsphase().getValue() && !userRoleStep.getResponsibleRole().isEmpty()) {
						// Contact line: "user (email, phone)", with the brackets only when an
						// email or phone exists and the comma only when both do.
						StringBuilder combinedResponsibleUser = new StringBuilder();
						if (!userRoleStep.getResponsibleUser().isEmpty()) {
			        		combinedResponsibleUser.append(userRoleStep.getResponsibleUser().getText());
			        		// Brackets are added only when there is at least one contact detail to
			        		// show.
			        		if (!userRoleStep.getResponsibleUserEmail().isEmpty() || !userRoleStep.getResponsibleUserPhone().isEmpty()) {
			        			combinedResponsibleUser.append(" (");
			        			if (!userRoleStep.getResponsibleUserEmail().isEmpty()) {
				        			combinedResponsibleUser.append(userRoleStep.getResponsibleUserEmail().getText());
				        			if (!userRoleStep.getResponsibleUserPhone().isEmpty()) {
				        				combinedResponsibleUser.append(", ");
						        	}
				        		}
				        		if (!userRoleStep.getResponsibleUserPhone().isEmpty()) {
				        			combinedResponsibleUser.append(userRoleStep.getResponsibleUserPhone().getText());
							    }
	        					combinedResponsibleUser.append(")");
			        		}
		        		}
						// For an already seen role, a new contact line is appended on its own line
						// unless the existing text already contains it, so users A and B on two
						// Analyst steps give "A (...)\nB (...)".
						if (userRoles.containsKey(userRoleStep.getResponsibleRole().getText())) {
							if (combinedResponsibleUser.length() > 0) {
				        		UibStep roleStep = userRoles.get(userRoleStep.getResponsibleRole().getText());
				        		if (roleStep.getResponsibleUser().isEmpty()) {
				        			roleStep.getResponsibleUser().setText(combinedResponsibleUser.toString());
				        		} else if (roleStep.getResponsibleUser().getText().indexOf(combinedResponsibleUser.toString()) == -1) {
				        			roleStep.getResponsibleUser().setText(roleStep.getResponsibleUser().getText() + "\n" + combinedResponsibleUser.toString());
				        		}
				        	}
						} else {
							try {
				        		// A clone is stored, so merging contact lines never changes the
				        		// loaded step.
				        		UibStep roleStep = (UibStep) userRoleStep.clone();
				        		if (combinedResponsibleUser.length() > 0) {
				        			roleStep.getResponsibleUser().setText(combinedResponsibleUser.toString());
				        		}
				        		// Keyed by role text: steps whose role text is the same merge into
				        		// one entry.
				        		userRoles.put(roleStep.getResponsibleRole().getText(), roleStep);
							} catch (CloneNotSupportedException cnsexc) {
								throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
							}
						}
					}
		        }
	        }
    		// One entry per role, in sorted role order.
    		return new ArrayList<UcObject>(userRoles.values());    		
    	} catch (UCatalogException ucexc) {
    		throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
    	}
    }

    /**
     * Назначение ответственных на шаги регламента по ролям
     * 
     * @param sessionData данные сессии
     * @param orderId идентификатор регламента
     * @param userRoleSteps шаги ролей с заданными ответственными
     */
    public void saveOrderUserRolesList(SOZSessionData sessionData, String orderId, List<UcObject> userRoleSteps) 
    throws SOZException {
        // An empty input changes nothing, not even clearing responsibles.
        if (userRoleSteps.isEmpty()) {
        	return;
        }
        // Role text to user id. When two inputs share a role, the later one wins.
        Map<String, String> userIdsByRole = new HashMap<String, String>();
        for (UibStep userRoleStep : BusinessDataHandler.convert2ObjectList(userRoleSteps, UibStep.class)) {
        	// The user id comes from the responsible reference on each role row.
        	userIdsByRole.put(userRoleStep.getResponsibleRole().getText(), userRoleStep.getResponsible().getObjectId());
        }
    	// All phases and steps of the order are loaded from storage, not taken from the input.
    	List<UcObject> orderSteps = getOrderStepsList(orderId);
        for (UibStep orderStep : BusinessDataHandler.convert2ObjectList(orderSteps, UibStep.class)) {
        	// Every step gets the user mapped to its role. Steps whose role is not in the map,
        	// including phases without a role, get a null responsible.
        	orderStep.getResponsible().setObjectId(userIdsByRole.get(orderStep.getResponsibleRole().getText()));
        }
        // Only steps whose responsible actually changed are written.
        saveStepList(sessionData, orderSteps);
    }
    
    /**
     * Этапы и шаги регламента в виде иерархии
     * 
     * @param orderId идентификатор регламента
     * @return этапы и шаги регламента
     */
    public List<IHierarchyObject> getOrderSteps(String orderId) 
    throws SOZException {
    	try {
	        // Search criteria as in getOrderStepsList: every phase and step of the order, by
	        // number.
	        UibStep stepCriteria = (UibStep) BusinessDataHandler.createEmptyObject(
				Constants.UIB_DOMAINID, "Class_Step", getEntityManager());
	        stepCriteria.getSorder().setValue(orderId);
	        List<UcObject> orderSteps = getObjectManager().
				searchObjects(stepCriteria, stepCriteria.getSnumber().getValueTypeId(), true);
	        // Related objects are loaded before users are filled in, and the ranged hierarchy is
	        // built from the loaded list.
	        orderSteps = loadRelatedObjects(orderSteps);
	        // Attaches the user objects to the responsible fields in one batched lookup.
	        fillUsers(orderSteps);	        
	        // The flat list is turned into parent-child objects and ranged into hierarchy order;
	        // only the values of the ranged map are returned.
	        return new ArrayList<IHierarchyObject>(
				BusinessDataHandler.rangeHierarchyObjects(	       
    				BusinessDataHandler.convert2HierarchyObjects(orderSteps, null)
				).values()
			);
    	} catch (UCatalogException ucexc) {
    		throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
    	}
	}
    
    /**
     * Шаги-проверки этапа
     * 
     * @param phaseId идентификатор этапа
     * @return шаги-проверки этапа
     */
    public List<UcObject> getCheckStepsOfThePhase(String phaseId) 
    throws SOZException {
    	try {
	        UibStep stepCriteria = (UibStep) BusinessDataHandler.createEmptyObject(
				Constants.UIB_DOMAINID, "Class_Step", getEntityManager());
	        // Both filters apply: children of this phase whose activity type is Check.
	        stepCriteria.getParent().setValue(phaseId);
	        // Only steps marked as checks are returned.
	        stepCriteria.getActivityType().setValue(UibStep.FIELD_Type_Step_ActivityType_Check_Index);
	        SearchCriteriaProperties searchCriteriaProperties = new SearchCriteriaProperties();
	        List<UcObject> orderChecks = getObjectManager().
				searchObjects(stepCriteria, stepCriteria.getSnumber().getValueTypeId(), true, searchCriteriaProperties);
	        // Related objects are loaded so each check step is complete for the caller.
	        orderChecks = loadRelatedObjects(orderChecks);
	        return orderChecks;
	    } catch (UCatalogException ucexc) {
	            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
	    }
    }
    
   /**
    * Загрузка шага вместе с регламентом и ответственным
    */
	public UibStep getUibStep(String id)
	throws SOZException {
    	// The step is loaded, then its related objects, then a detached copy of its order and the
    	// full responsible user.
    	UibStep uibStep = (UibStep) super.getUcObject(id);
		// "detail" and "presentation" name the sets of related objects to load.
		uibStep = (UibStep) loadRelatedObjects(uibStep, "detail", "presentation");
		// The order comes through getUibOrder, so it is detached and its File field is filled.
		uibStep.getSorder().setObject(getUibOrder(uibStep.getSorder().getObjectId()));
    	// The user is loaded only when a responsible is set.
    	if (!uibStep.getResponsible().isEmpty()) {
			UserController userController = getController("User", UserController.class);
	        RzdIskUserUcObject responsibleUser = (RzdIskUserUcObject) userController.
	            convertToUcObject(userController.getUser(uibStep.getResponsible().getObjectId()));
	        uibStep.getResponsible().setObject(responsibleUser);
    	}
		return uibStep;
	}

   /**
    * Загрузка регламента, отсоединенного от контекста сохранения
    */
	public UibOrder getUibOrder(String id)
	throws SOZException {
    	// The order is loaded with its related objects and its File field is set from the files
    	// array.
    	UibOrder uibOrder = (UibOrder) super.getUcObject(id);
		// Related objects are loaded with the same "detail" and "presentation" sets as for steps.
		uibOrder = (UibOrder) loadRelatedObjects(uibOrder, "detail", "presentation");
		// processOrderFile runs before detaching, so the File value is part of what gets detached.
		processOrderFile(uibOrder);
    	// Отсоединение значений и регламента от контекста сохранения
		for (UcValue value : ((UcValueComposition) uibOrder.getValue()).getValues()) {
			getEntityManager().detach(value);
		}
		// The order itself is detached last.
		getEntityManager().detach(uibOrder);
		return uibOrder;
	}
	
   /**
    * Заполнение поля File первым файлом из массива файлов регламента
    * 
    * @param order регламент
    * @throws SOZException
    */
    private void processOrderFile(UibOrder order) 
    throws SOZException {
		// The File field is cleared first; then the first element of the files array, when there
		// is one, is copied into it together with its value id.
		order.deleteFile();
		if (!order.getFiles().isEmpty()) {	
	            // Position 0 is the file shown in the File field.
	            UcValue srcValue = order.getFiles().getValue(0);
	            // copy takes the content, and the next line sets the id to the source value's id.
	            order.getFile().copy(srcValue);
	            // Необходимо переустановить Id значения
	            order.getFile().setId(srcValue.getId());
		} else {
	        order.getFile();
		}
    }
    
    /**
     * Поиск инцидента, связанного с регламентом
     * 
     * @param order регламент
     * @return инцидент или null, если не найден
     */
    private UibIncident getIncidentForOrder(UibOrder order) 
    {
        try {
    		UibIncident incident = null;
    		// Lookup order: the incident object already loaded on the order, then a load by the
    		// stored id, then a search for incidents whose IORDER is this order, taking the first
    		// hit. The result is null when nothing is found.
    		if (!order.getIncident().isEmpty()) {
        		// A loaded object is used as it is, with no database access.
        		if (order.getIncident().getObject() != null) {
        			incident = (UibIncident) order.getIncident().getObject();
        		} else {
        			// Only the id is known, so the incident controller loads it.
        			IncidentController incidentController = getController("uibIncident", IncidentController.class);
        			incident = incidentController.getIncident(order.getIncident().getObjectId());
        		}
	        } else {
	            // With no direct link, the incident is searched by its IORDER field; no sort is
	            // given, so with several matches the first is whichever the search returns first.
	            UibIncident incidentCriteria = BusinessDataHandler.
            		createEmptyObject(Constants.UIB_DOMAINID, UibIncident.class, getEntityManager());
	            incidentCriteria.getIorder().setObjectId(order.getId());
	            List<UcObject> incidents = getObjectManager().
	                searchObjects(incidentCriteria, null, true);
	            // No match leaves the result null.
	            if (!incidents.isEmpty()) {
	                incident = (UibIncident) incidents.get(0);
	            }
	        }
    		return incident;
    	} catch (UCatalogException ucexc) {
    		throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
    	}
    }
   
   /**
    * Удаление регламента с проверкой использования и дочерними этапами
    * 
    * @param sessionData данные сессии
    * @param object удаляемый регламент
    * @throws SOZException
    */
   public void deleteOrder(SOZSessionData sessionData, UcObject object) 
   throws SOZException {
       
   		// Set only after the delete finished, so the audit line in finally records OK or NOK for
   		// every path.
   		boolean success = false;
       
   		try {
        try {
       		// An order nothing refers to is deleted directly. One that is referenced is refused
       		// when an incident has it as IORDER; otherwise its steps are deleted first and then
       		// the order.
       		if (!getObjectManager().checkObjectInUse(object.getId())) {
       			super.deleteUcObject(sessionData, object);
       		} else {
                // The blocking check looks only at incidents pointing to this order through
                // IORDER.
                UibIncident incidentCriteria = BusinessDataHandler.
	                createEmptyObject(Constants.UIB_DOMAINID, UibIncident.class, getEntityManager());
	            incidentCriteria.getIorder().setObjectId(object.getId());
	            List<UcObject> incidents = getObjectManager().
	                searchObjects(incidentCriteria, null, true);
	            // The first matching incident is named in the message, and nothing is deleted.
	            if (!incidents.isEmpty()) {
	                throw new SOZException(Constants.ERROR_VALIDATION, "Удаление невозможно, т.к. регламент назначен на инцидент: " + 
                		((UibIncident) incidents.get(0)).getPresentationString(), true);
	            }
       			// Удаление этапов регламента	       			
                UibStep stepCriteria = BusinessDataHandler.
	                createEmptyObject(Constants.UIB_DOMAINID, UibStep.class, getEntityManager());
	            // The steps are found by their order link, phases and child steps alike.
	            stepCriteria.getSorder().setObjectId(object.getId());
	            List<UcObject> steps = getObjectManager().
	                searchObjects(stepCriteria, null, true);
	            // Each step is deleted before the order, so none is left pointing at a deleted
	            // order.
	            for (UcObject step : steps) {
	            	super.deleteUcObject(sessionData, step);
	            }
       			// The order goes last, after its steps.
       			super.deleteUcObject(sessionData, object);
       		}
        } catch (UCatalogException ucexc) {
        	throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
        }
        // Reached only when no exception was thrown above.
        success = true;
       } finally {
	       // The audit line is written in every case, with the order's presentation string as its
	       // label.
	       userOperationsLogger.info(
	           "70;Class_Order;207;" + 
	    	   (success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK) +
	    		   ";" + sessionData.getUcSession().getUserDesignation() + ";" + 
	    		   sessionData.getUcSession().getOrgunitId() + ";регламент: " + object.getPresentationString()
	       );
       }
   }

   /**
    * Проверка настроек автоматической регистрации, генерация уведомлений
    * 
    * @param sessionData данные сессии пользователя
    * @throws SOZException
    */
   public void checkAutoRegisterSettings(SOZSessionData sessionData) {
		Connection connection = null;
	    ResultSet resultSet = null;
	    try {
        	DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
        	connection = dataSource.getConnection();
        	// "Today" is the server's current date; both windows end at 23:59:59 of it.
        	Date currentDate = new Date();
        	// Назначения, срок действия которых истекает в ближайшее время
        	int weekDay = DateTimeUtils.get(currentDate, Calendar.DAY_OF_WEEK);
        	// On Fridays the expiry window reaches three days ahead, so a Friday run also catches
        	// periods ending by the end of Monday; on other days it reaches one day.
        	int notifyBeforeDays = (weekDay == Calendar.FRIDAY) ? 3 : 1;
            SimpleDateFormat dbDateFormat = DateTimeUtils.dbDateFormat();
    		// Expiring assignments: state 1, active, not yet notified, with an end between the end
    		// of today and that time plus the window. Highest influence comes first.
    		String query = 
				"select ID, GRIIBID, ORDERID, ENDDATE, INFLUENCE from UIB_DEFAULTRESPONSIBILITY where " +
				"\tSTATE = " + 1 + " and " +
				"\tACTIVE = 1 and " +
				"\tEXPIRENOTIFICATIONDATE is null and " +
				"\tENDDATE <= to_timestamp('" + dbDateFormat.format(currentDate) + " 23:59:59', 'YYYYMMDD HH24:MI:SS') + " + "interval '" + notifyBeforeDays + " day'" + " and " +
				"\tENDDATE >= to_timestamp('" + dbDateFormat.format(currentDate) + " 23:59:59', 'YYYYMMDD HH24:MI:SS') " +
            	"\torder by INFLUENCE desc";
        	resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(query));
        	// Grouped by group id, then order id, then end date, holding the distinct influence
        	// values in order of arrival.
        	Map<String, Map<String, Map<Date, List<Integer>>>> expiringDefaultResponsibilities = new HashMap<String, Map<String,Map<Date,List<Integer>>>>();
        	Set<Integer> expiringDefaultResponsibilityIds = new HashSet<Integer>();
        	Set<String> orderIds = new HashSet<String>();
        	while (resultSet.next()) {
        		int id = resultSet.getInt(1);
        		String griibId = resultSet.getString(2);
        		String orderId = resultSet.getString(3);
        		// The end timestamp becomes a Date and serves as a map key, so rows with the same
        		// end instant share one notification.
        		Date endDate = new Date(resultSet.getTimestamp(4).getTime());
        		int influence = resultSet.getInt(5);
        		Map<String, Map<Date, List<Integer>>> griibDefaultResponsibilities = expiringDefaultResponsibilities.get(griibId);
        		if (griibDefaultResponsibilities == null) {
        			griibDefaultResponsibilities = new HashMap<String, Map<Date,List<Integer>>>();
        			expiringDefaultResponsibilities.put(griibId, griibDefaultResponsibilities);
        		}
        		Map<Date, List<Integer>> orderDefaultResponsibilities = griibDefaultResponsibilities.get(orderId);
        		if (orderDefaultResponsibilities == null) {
        			orderDefaultResponsibilities = new HashMap<Date, List<Integer>>();
        			griibDefaultResponsibilities.put(orderId, orderDefaultResponsibilities);
        		}
        		List<Integer> influences = orderDefaultResponsibilities.get(endDate);
        		if (influences == null) {
        			influences = new ArrayList<Integer>();
        			orderDefaultResponsibilities.put(endDate, influences);
        		}
        		// Boxed once and added only if absent, so each influence appears once per group,
        		// order and end date.
        		Integer influenceKey = Integer.valueOf(influence);
        		if (!influences.contains(influenceKey)) {
        			influences.add(influenceKey);
        		}
        		// Row ids are kept so the rows can be marked as notified in one update.
        		expiringDefaultResponsibilityIds.add(id);
        		orderIds.add(orderId);
        	}
        	// Closed before the variable is reused; the second result set is closed in finally.
        	resultSet.close();
        	// Назначения, срок действия которых истек
    		query = 
				"select ID, GRIIBID, ORDERID, INFLUENCE from UIB_DEFAULTRESPONSIBILITY where " +
				"\tSTATE = " + 1 + " and " +
				"\tACTIVE = 1 and " +
				"\tEXPIREDNOTIFICATIONDATE is null and " +
				"\tENDDATE < to_timestamp('" + dbDateFormat.format(currentDate) + " 23:59:59', 'YYYYMMDD HH24:MI:SS')" +
            	"\torder by INFLUENCE desc";
        	resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(query));
        	// Expired assignments: state 1, active, not yet notified, ending before the end of
        	// today, including ends earlier today. Grouped by group, then order, then influences.
        	Map<String, Map<String, List<Integer>>> expiredDefaultResponsibilities = new HashMap<String, Map<String,List<Integer>>>();
        	Set<Integer> expiredDefaultResponsibilityIds = new HashSet<Integer>();
        	while (resultSet.next()) {
        		int id = resultSet.getInt(1);
        		String griibId = resultSet.getString(2);
        		String orderId = resultSet.getString(3);
        		int influence = resultSet.getInt(4);
        		Map<String, List<Integer>> griibDefaultResponsibilities = expiredDefaultResponsibilities.get(griibId);
        		if (griibDefaultResponsibilities == null) {
        			griibDefaultResponsibilities = new HashMap<String, List<Integer>>();
        			expiredDefaultResponsibilities.put(griibId, griibDefaultResponsibilities);
        		}
        		List<Integer> influences = griibDefaultResponsibilities.get(orderId);
        		if (influences == null) {
        			influences = new ArrayList<Integer>();
        			griibDefaultResponsibilities.put(orderId, influences);
        		}
        		Integer influenceKey = Integer.valueOf(influence);
        		if (!influences.contains(influenceKey)) {
        			influences.add(influenceKey);
        		}
        		expiredDefaultResponsibilityIds.add(id);
        		orderIds.add(orderId);
        	}
        	// Nothing is loaded and nothing is sent when neither query found rows.
        	if (!expiringDefaultResponsibilities.isEmpty() || !expiredDefaultResponsibilities.isEmpty()) {
            	// Словарь типа влияния
            	UcValueTypeList influenceValueType = (UcValueTypeList) getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_Incident_Influence", true);
            	// Подготовка параметров для уведомлений
            	NotificationController notificationController = 
    				getController("Notification", NotificationController.class);
            	UserController userController = getController("User", UserController.class);
            	SimpleDateFormat dateFormat = DateTimeUtils.dateFormat();
            	// Определение ГРИИБ, получателей уведомлений
            	Set<String> griibIds = new HashSet<String>(expiringDefaultResponsibilities.keySet());
            	griibIds.addAll(expiredDefaultResponsibilities.keySet());
            	Map<String, UibGriib> griibById = new HashMap<String, UibGriib>();
            	Map<String, Set<String>> userIdsByGriibId = new HashMap<String, Set<String>>();
            	Set<String> allUserIds = new HashSet<String>();
            	for (String griibId : griibIds) {
            		UibGriib griib = (UibGriib) getUcObject(griibId);
            		griibById.put(griibId, griib);
            		Set<String> userIds = new HashSet<String>();
            		// The head's id is read as text from the group and merged with the deputy ids.
            		userIds.add(griib.getMainUserId().getText());
            		userIds.addAll(griib.getDeputyUserIds());
            		allUserIds.addAll(userIds);
            		userIdsByGriibId.put(griibId, userIds);
            		
            	}
            	// Информация о пользователях
            	List<SozUser> users = userController.getUsersByIds(TextUtils.stringCollection2String(allUserIds, ","), 0, false);
            	Map<String, SozUser> userByIds = BusinessDataHandler.convertObjectCollection2MapById(users);
            	// Информация о регламентах
            	Map<String, UibOrder> orderById = BusinessDataHandler.convertObjectCollection2MapById(
            		BusinessDataHandler.convert2ObjectList(getObjectsByIds(new ArrayList<String>(orderIds)), UibOrder.class));
            	// Обработка истекающих назначений
            	if (!expiringDefaultResponsibilities.isEmpty()) {
                	// One notification per recipient, per group, per order and per end date. The
                	// influence list is written as the all-levels text when it holds -1, otherwise
                	// as list item names joined by commas.
                	for (Map.Entry<String, Map<String, Map<Date, List<Integer>>>> expiringDefaultResponsibilitiesEntry : expiringDefaultResponsibilities.entrySet()) {
                		String griibId = expiringDefaultResponsibilitiesEntry.getKey();
                		UibGriib griib = griibById.get(griibId);
                		for (Map.Entry<String, Map<Date, List<Integer>>> griibDefaultResponsibilitiesEntry : expiringDefaultResponsibilitiesEntry.getValue().entrySet()) {
                			String orderId = griibDefaultResponsibilitiesEntry.getKey();
                    		UibOrder order = orderById.get(orderId);
                    		for (Map.Entry<Date, List<Integer>> orderDefaultResponsibilitiesEntry : griibDefaultResponsibilitiesEntry.getValue().entrySet()) {
                    			Date endDate = orderDefaultResponsibilitiesEntry.getKey();
                    			String endDateStr = dateFormat.format(endDate);
                    			List<Integer> influences = orderDefaultResponsibilitiesEntry.getValue();
                    			StringBuilder influencesStr = new StringBuilder();
                    			// -1 is the all-levels value; any other value is shown by its
                    			// influence list item name.
                    			if (influences.contains(Integer.valueOf(-1))) {
                    				influencesStr.append("все уровни");
                    			} else {
                    				for (Integer influenceKey : influences) {
                    					influencesStr.append(influenceValueType.getListItemByIndex(influenceKey).getName() + ",");
                    				}
                    				influencesStr.deleteCharAt(influencesStr.length() - 1);
                    			}
                    			// Users not found in the batch lookup are skipped, and so are
                    			// users for whom no notification is prepared.
                    			for (String userId : userIdsByGriibId.get(griibId)) {
                    				SozUser user = userByIds.get(userId);
                    				if (user == null) {
                    					continue;
                    				}
                    	            SozNotificationItem notificationItem = 
                    	            	notificationController.prepareNotificationItem("autoRegistrationAppointmentExpiration", userId, null);                    				
                                	if (notificationItem == null) {
                    	                continue;
                    	            }
                	                notificationItem.getUserId().setObjectId(sessionData.getUcSession().getUserId());
                	                notificationItem.getUserDescription().setText(sessionData.getUcSession().getUserDesignation());
                	                notificationItem.getObjectId().setObjectId(order.getId());
                	                notificationItem.getObjectDescription().setText(order.getName().getText());
                	                // The template parameters in turn: user name, end date,
                	                // influence text, group name and order name.
                	                String notificationText = 
            	                		SozNotificationType.getOperationDescription("autoRegistrationAppointmentExpiration").
                	                		replace(":param1", user.getFio()).replace(":param2", endDateStr).
                	                		replace(":param3", influencesStr.toString()).replace(":param4", griib.getName().getText()).
                	                		replace(":param5", order.getName().getText());
                    	            notificationItem.getDescription().setText(notificationText);	
                    	            saveUcObject(sessionData, notificationItem);
                    			}
                    		}
                		}
                	}
                	// All expiring rows read above are marked as notified, so later runs skip them
                	// until an update clears the marks.
                	connection.createStatement().executeUpdate(SQLBuilder.prepareQuery(
                		"update UIB_DEFAULTRESPONSIBILITY set " +
                		"EXPIRENOTIFICATIONDATE = now()::timestamp, " +
                		"LASTCHECKDATE = now()::timestamp " +
                		"where ID in (" + TextUtils.objectCollection2String(expiringDefaultResponsibilityIds, ",") + ")"
            		));
            	}
            	// Обработка истекших назначений
            	if (!expiredDefaultResponsibilities.isEmpty()) {
                	// Orders whose assignments expired need their auto-registration text rebuilt
                	// after the state change below.
                	Set<String> recalculateOrderIds = new HashSet<String>();
                	for (Map.Entry<String, Map<String, List<Integer>>> expiredDefaultResponsibilitiesEntry : expiredDefaultResponsibilities.entrySet()) {
                		String griibId = expiredDefaultResponsibilitiesEntry.getKey();
                		UibGriib griib = griibById.get(griibId);
                		for (Map.Entry<String, List<Integer>> griibDefaultResponsibilitiesEntry : expiredDefaultResponsibilitiesEntry.getValue().entrySet()) {
                			String orderId = griibDefaultResponsibilitiesEntry.getKey();
                    		UibOrder order = orderById.get(orderId);
                    		recalculateOrderIds.add(orderId);
                			List<Integer> influences = griibDefaultResponsibilitiesEntry.getValue();
                			StringBuilder influencesStr = new StringBuilder();
                			// Same influence text rules as for expiring rows; there is no end-date
                			// level here.
                			if (influences.contains(Integer.valueOf(-1))) {
                				influencesStr.append("все уровни");
                			} else {
                				for (Integer influenceKey : influences) {
                					influencesStr.append(influenceValueType.getListItemByIndex(influenceKey).getName() + ",");
                				}
                				influencesStr.deleteCharAt(influencesStr.length() - 1);
                			}
                			for (String userId : userIdsByGriibId.get(griibId)) {
                				SozUser user = userByIds.get(userId);
                				if (user == null) {
                					continue;
                				}
                	            SozNotificationItem notificationItem = 
                	            	notificationController.prepareNotificationItem("autoRegistrationAppointmentExpired", userId, null);                    				
                            	if (notificationItem == null) {
                	                continue;
                	            }
            	                notificationItem.getUserId().setObjectId(sessionData.getUcSession().getUserId());
            	                notificationItem.getUserDescription().setText(sessionData.getUcSession().getUserDesignation());
            	                notificationItem.getObjectId().setObjectId(order.getId());
            	                notificationItem.getObjectDescription().setText(order.getName().getText());
            	                String notificationText = 
            	                	SozNotificationType.getOperationDescription("autoRegistrationAppointmentExpired").
            	                	replace(":param1", user.getFio()).replace(":param2", influencesStr.toString()).
            	                	replace(":param3", griib.getName().getText()).replace(":param4", order.getName().getText());
            	                notificationItem.getDescription().setText(notificationText);	
                	            saveUcObject(sessionData, notificationItem);
                			}
                		}
                	}
                	// Expired rows are marked as notified and moved to state 2, which drops them
                	// from every query here that needs state 1.
                	connection.createStatement().executeUpdate(SQLBuilder.prepareQuery(
                		"update UIB_DEFAULTRESPONSIBILITY set " +
                		"EXPIREDNOTIFICATIONDATE = now()::timestamp, " +
                		"LASTCHECKDATE = now()::timestamp, " +
                		"STATE = " + 2 + " " +
                		"where ID in (" + TextUtils.objectCollection2String(expiredDefaultResponsibilityIds, ",") + ")"
            		));
                	// Пересчет описания автоматической регистрации для затронутых регламентов
                	for (String orderId : recalculateOrderIds) {
                		// Runs after the state update, so the rebuilt text leaves out the rows
                		// that just expired.
                		recalculateOrderAutoRegister(connection, orderId);
                	}
            	}
        	}
        } catch (Exception exc) {
    		// Any failure, including one while notifying, is wrapped as a database error; updates
    		// already run stay in place.
    		throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        } finally {
    		if (resultSet != null) {try {resultSet.close();} catch (Exception exc) {}}
    		if (connection != null) {try {connection.close();} catch (Exception exc) {}}
        }
   }

   /**
    * Подбор группы ответственной за инцидент по автоматической регистрации.
    * 
    * @param incident инцидент
    * @return регистрационная группа с активной ответственностью, подходящая инциденту по правилам 
    * автоматической регистрации. Если не определено или не найдено - возвращает null
    */
   public UibGriib getAutoRegisterGriib(UibIncident incident) {
       // Подбор ответственности и ГРИИБ, ответственной за заданный инцидент на дату события
	   if (!incident.getIorder().isEmpty() && incident.getState().equals(UibIncident.FIELD_Type_Incident_State_New_Index)) {
		   Connection connection = null;
		   ResultSet resultSet = null;
		   try {
			   UibGriib griib = null;		   
			   // Runs only for a New incident that has an order; in any other case null is
			   // returned without a query.
			   DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			   connection = dataSource.getConnection();
			   SimpleDateFormat dbDateFormat = DateTimeUtils.dbDateFormat();
			   // Подбор активного назначения на уровне регламента для заданного инцидента
			   String query = 
				   "select dr.GRIIBID from UIB_DEFAULTRESPONSIBILITY dr, UIB_GRIIB gr where " +
				   "\tdr.GRIIBID = gr.OBJECTID and " + 
				   "\tgr.ORGUNITID = '" + incident.getOrgunit().getSingleListItem().getIndex() + "' and " +
				   "\tdr.ORDERID = ? and " +
				   "\tdr.STEPID = ? and " +
				   "\t(dr.INFLUENCE = -1 or dr.INFLUENCE = " + incident.getInfluence().getSingleListItem().getIndex() + ") and " +
				   "\tdr.STATE = " + 1 + " and " +
				   "\tdr.ACTIVE = 1 and " +
				   "\tdr.STARTDATE <= to_date('" + dbDateFormat.format(incident.getEventtime().getValue()) + "', 'YYYYMMDD') and " +
				   "\tdr.ENDDATE >= to_date('" + dbDateFormat.format(incident.getEventtime().getValue()) + "', 'YYYYMMDD')";
			   // The org unit, influence and event date are put into the text, while the order id
			   // is bound to both placeholders. Only rows whose STEPID equals the order id match,
			   // which are the order-level assignments.
			   PreparedStatement preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(query));
			   // First placeholder: ORDERID.
			   preparedStatement.setString(1, incident.getIorder().getObjectId());
			   // Second placeholder: STEPID, given the same order id.
			   preparedStatement.setString(2, incident.getIorder().getObjectId());
			   resultSet = preparedStatement.executeQuery();
			   // The query has no ORDER BY, so with several matches the group comes from whichever
			   // row the database returns first.
			   if (resultSet.next()) {
				   String griibId = resultSet.getString(1);
				   griib = (UibGriib) getUcObject(griibId);
			   } 
			   // Null when no assignment covers the event date.
			   return griib;
	       } catch (Exception exc) {
	    	   throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
	       } finally {
	    	   if (resultSet != null) {try {resultSet.close();} catch (Exception exc) {}}
	    	   if (connection != null) {try {connection.close();} catch (Exception exc) {}}
	       }
	   }
	   // Reached for incidents that have no order or are not New.
	   return null;
   }
   
   /**
    * Подбор периода ответственности регистрационной группы за инцидент по автоматической регистрации
    * 
    * @param incident инцидент
    * @return ответственность регистрационной группы с активными назначениями, подходящая инциденту по правилам автоматической 
    * регистрации. Если не определено или не найдено - возвращает пустой список
    */
   private Map<String, ResponsibilityDuration> getActiveResponsibilityDurations(UibIncident incident) {
       // Подбор ответственности за заданный инцидент на дату события
	   if (!incident.getIorder().isEmpty() && incident.getState().equals(UibIncident.FIELD_Type_Incident_State_New_Index)) {
		   Connection connection = null;
		   ResultSet resultSet = null;
		   try {
			   // Same gate as getAutoRegisterGriib: only New incidents with an order. The order
			   // itself must also be Finished.
			   DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
			   connection = dataSource.getConnection();
			   SimpleDateFormat dbDateFormat = DateTimeUtils.dbDateFormat();
			   // Подбор активных назначений к заданному инциденту с учетом уровня влияния
			   String query = 
				   "select dr.ID, dr.STEPID, dr.USERID, dr.GRIIBID from UIB_DEFAULTRESPONSIBILITY dr, UIB_IORDER ord, UIB_GRIIB gr where " +
				   "\tdr.ORDERID = ? and " +
				   "\tdr.ORDERID = ord.OBJECTID and " +
				   "\tdr.GRIIBID = gr.OBJECTID and " +
				   "\tgr.ORGUNITID = '" + incident.getOrgunit().getSingleListItem().getIndex() + "' and " +
				   "\tord.STATE = " + UibOrder.FIELD_State_Finished + " and " + 
				   "\t(dr.INFLUENCE = -1 or dr.INFLUENCE = " + incident.getInfluence().getSingleListItem().getIndex() + ") and " +
				   "\tdr.STATE = " + 1 + " and " +
				   "\tdr.ACTIVE = 1 and " +
				   "\tdr.STARTDATE <= to_date('" + dbDateFormat.format(incident.getEventtime().getValue()) + "', 'YYYYMMDD') and " +
				   "\tdr.ENDDATE >= to_date('" + dbDateFormat.format(incident.getEventtime().getValue()) + "', 'YYYYMMDD')";
			   // The event date is compared at day granularity through to_date on both bounds.
			   PreparedStatement preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery(query));
			   preparedStatement.setString(1, incident.getIorder().getObjectId());
			   resultSet = preparedStatement.executeQuery();
			   // Keyed by STEPID, so order-level rows end up under the order id and autoStartOrder
			   // can find them there. The query has no ORDER BY, so for two rows on the same step,
			   // one for -1 and one for the incident's own influence, the one read last is kept.
			   Map<String, ResponsibilityDuration> incidentResponsibilityDurations = new HashMap<String, ResponsibilityDuration>();
			   while (resultSet.next()) {
				   int id = resultSet.getInt(1);
				   String stepId = resultSet.getString(2);
				   String userId = resultSet.getString(3);
				   String griibId = resultSet.getString(4);
				   ResponsibilityDuration responsibilityDuration =
					   new ResponsibilityDuration(
						   id, incident.getIorder().getObjectId(), griibId, userId, null, null, stepId, -1, 
						   1, true, null
					   );
				   // Only the ids, user and group matter to callers; the dates stay null and the
				   // influence is stored as -1.
				   incidentResponsibilityDurations.put(stepId, responsibilityDuration);				   
			   } 
			   return incidentResponsibilityDurations;
	       } catch (Exception exc) {
	    	   throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
	       } finally {
	    	   if (resultSet != null) {try {resultSet.close();} catch (Exception exc) {}}
	    	   if (connection != null) {try {connection.close();} catch (Exception exc) {}}
	       }
	   }
	   // An immutable empty map, so callers must not add to it.
	   return Collections.emptyMap();
   }
   
   /**
    * Подбор периодов ответственности регистрационной группы за регламент
    * 
    * @param orderId идентификатор регламента
    * @param griibId идентификатор регистрационной группы
    * @return периоды ответственности регистрационной группы за регламент
    */
   public Map<Integer, Map<String, ResponsibilityDuration>> getResponsibilityDurations(String orderId, String griibId) {
	   // Grouped by influence, then by step id, for one group and one order, whatever their state
	   // or active flag.
	   Map<Integer, Map<String, ResponsibilityDuration>> responsibilityDurations = new HashMap<Integer, Map<String,ResponsibilityDuration>>();
	   Connection connection = null;
	   ResultSet resultSet = null;
	   try {
		   DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
		   connection = dataSource.getConnection();
		   // Both ids are quoted with doubled single quotes.
		   String query =
			   "select ID, INFLUENCE, STEPID, USERID, STARTDATE, ENDDATE, STATE, ACTIVE, USERCHANGED " +
			   "from UIB_DEFAULTRESPONSIBILITY " +
			   "where GRIIBID = '" + griibId.replace("'", "''") + "' and ORDERID = '" + orderId.replace("'", "''") + "'";
		   resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(query));
		   while (resultSet.next()) {
			   int id = resultSet.getInt(1);
			   Integer influence = Integer.valueOf(resultSet.getInt(2));
			   String stepId = resultSet.getString(3);
			   String userId = resultSet.getString(4);
			   // Start and end must not be null, since both are turned into Dates without a check.
			   Date startDate = new Date(resultSet.getTimestamp(5).getTime());
			   Date endDate = new Date(resultSet.getTimestamp(6).getTime());
			   int state = resultSet.getInt(7);
			   boolean active = resultSet.getInt(8) == 1;
			   String userChanged = resultSet.getString(9);
			   ResponsibilityDuration responsibilityDuration = 
				   new ResponsibilityDuration(
					   id, orderId, griibId, userId, startDate, endDate, stepId, influence.intValue(), state, active, userChanged
				   );
			   // Each influence gets its own step map, created on first use.
			   Map<String, ResponsibilityDuration> influenceResponsibilityDurations = responsibilityDurations.get(influence);
			   if (influenceResponsibilityDurations == null) {
				   influenceResponsibilityDurations = new HashMap<String, ResponsibilityDuration>();
				   responsibilityDurations.put(influence, influenceResponsibilityDurations);
			   }
			   influenceResponsibilityDurations.put(stepId, responsibilityDuration);
		   }			   
		   return responsibilityDurations;
       } catch (Exception exc) {
   		   throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
       } finally {
    	   if (resultSet != null) {try {resultSet.close();} catch (Exception exc) {}}
    	   if (connection != null) {try {connection.close();} catch (Exception exc) {}}
       }
   }

   /**
    * Подбор активных периодов ответственности других регистрационных групп за регламент
    * 
    * @param orderId идентификатор регламента
    * @param griibId идентификатор регистрационной группы, которая не попадает в выборку
    * @return периоды ответственности регистрационных групп за регламент
    */
   public Map<String, Map<Integer, Map<String, ResponsibilityDuration>>> getOtherActiveResponsibilityDurations(String orderId, String griibId) {
	   // Grouped by the other group's id, then influence, then step id.
	   Map<String, Map<Integer, Map<String, ResponsibilityDuration>>> responsibilityDurations = new HashMap<String, Map<Integer,Map<String,ResponsibilityDuration>>>();
	   Connection connection = null;
	   ResultSet resultSet = null;
	   try {			   
		   // The given group is loaded only for its org unit, so only groups of the same org unit
		   // are compared.
		   UibGriib griib = (UibGriib) getUcObject(griibId);
		   DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
		   connection = dataSource.getConnection();
		   // Rows below state 2 that are active, excluding the given group.
		   String query =
			   "select dr.ID, dr.INFLUENCE, dr.STEPID, dr.USERID, dr.STARTDATE, dr.ENDDATE, dr.STATE, dr.ACTIVE, dr.GRIIBID, dr.USERCHANGED " +
			   "from UIB_DEFAULTRESPONSIBILITY dr, UIB_GRIIB gr " +
			   "where " +
			   "\tdr.GRIIBID = gr.OBJECTID and " +
			   "\tgr.ORGUNITID = '" + griib.getOrgunitId().getText() + "' and " +
			   "\tdr.ORDERID = '" + orderId.replace("'", "''") + "' and " +
			   "\tdr.GRIIBID <> '" + griibId.replace("'", "''") + "' and " +
			   "\tdr.STATE < " + 2 + " and " +			   
			   "\tdr.ACTIVE = 1";
		   resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(query));
		   while (resultSet.next()) {
			   int id = resultSet.getInt(1);
			   Integer influence = Integer.valueOf(resultSet.getInt(2));
			   String stepId = resultSet.getString(3);
			   String userId = resultSet.getString(4);
			   Date startDate = new Date(resultSet.getTimestamp(5).getTime());
			   Date endDate = new Date(resultSet.getTimestamp(6).getTime());
			   int state = resultSet.getInt(7);
			   boolean active = resultSet.getInt(8) == 1;
			   String otherGriibId = resultSet.getString(9);
			   String userChanged = resultSet.getString(10);
			   ResponsibilityDuration responsibilityDuration =
				   new ResponsibilityDuration(
					   id, orderId, otherGriibId, userId, startDate, endDate, stepId, influence.intValue(), state, active, userChanged
				   );
			   // Nested maps are created on first use for each group and influence.
			   Map<Integer, Map<String, ResponsibilityDuration>> griibResponsibilityDurations = responsibilityDurations.get(otherGriibId);
			   if (griibResponsibilityDurations == null) {
				   griibResponsibilityDurations = new HashMap<Integer, Map<String,ResponsibilityDuration>>();
				   responsibilityDurations.put(otherGriibId, griibResponsibilityDurations);
			   }
			   Map<String, ResponsibilityDuration> influenceResponsibilityDurations = griibResponsibilityDurations.get(influence);
			   if (influenceResponsibilityDurations == null) {
				   influenceResponsibilityDurations = new HashMap<String, ResponsibilityDuration>();
				   griibResponsibilityDurations.put(influence, influenceResponsibilityDurations);
			   }
			   influenceResponsibilityDurations.put(stepId, responsibilityDuration);
		   }			   
		   return responsibilityDurations;
       } catch (Exception exc) {
   		   throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
       } finally {
    	   if (resultSet != null) {try {resultSet.close();} catch (Exception exc) {}}
    	   if (connection != null) {try {connection.close();} catch (Exception exc) {}}
       }
   }
   
   /**
    * Сохранение ответственности регистрационной группы за регламент
    * 
    * @param sessionData данные сессии пользователя
    * @param orderId идентификатор регламента
    * @param responsibilityDurations ответственность регистрационной группы за регламент
    */
   public Map<Integer, Map<String, ResponsibilityDuration>> saveResponsibilityDurations(
       SOZSessionData sessionData, String orderId, Map<Integer, Map<String, ResponsibilityDuration>> responsibilityDurations)
   {
	   Connection connection = null;
	   PreparedStatement preparedStatementSelectId = null;
	   PreparedStatement preparedStatementInsert = null;
	   PreparedStatement preparedStatementUpdate = null;
	   ResultSet resultSet = null;
	   try {
		   //Сохранение/обновление записей ответственности
		   DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
		   connection = dataSource.getConnection();
		   // Three statements are prepared once and reused for every row: a sequence read for new
		   // ids, an insert and an update.
		   preparedStatementSelectId =
			   connection.prepareStatement(SQLBuilder.prepareQuery("SELECT nextval('UIB_DEFAULTRESPONSIBILITY_SEQ')"));
		   // A new row stores every field, with USERCHANGED set to the session user's designation.
		   preparedStatementInsert =
			   connection.prepareStatement(
				   SQLBuilder.prepareQuery(
					   "insert into UIB_DEFAULTRESPONSIBILITY(ID, ORDERID, GRIIBID, STEPID, INFLUENCE, USERID, STARTDATE, ENDDATE, STATE, ACTIVE, USERCHANGED) " +
					   "values(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"
				   )
			   );
		   // The update clears both notification dates, so checkAutoRegisterSettings will warn
		   // again about the changed period.
		   preparedStatementUpdate =
			   connection.prepareStatement(
				   SQLBuilder.prepareQuery(
					   "update UIB_DEFAULTRESPONSIBILITY set " +
					   "USERID = ?, STARTDATE = ?, ENDDATE = ?, STATE = ?, ACTIVE = ?, " + 
					   "EXPIRENOTIFICATIONDATE = null, EXPIREDNOTIFICATIONDATE = null, USERCHANGED = ? " +
					   "where ID = ?"
				   )
			   );
		   // Rows whose user should hear about the assignment.
		   List<ResponsibilityDuration> notifyUsers = new ArrayList<ResponsibilityDuration>();
		   for (Map<String, ResponsibilityDuration> influenceResponsibilityDurations : responsibilityDurations.values()) {
			   for (ResponsibilityDuration responsibilityDuration : influenceResponsibilityDurations.values()) {
				   // Id 0 marks a new row: it takes the next sequence value, and the object is
				   // given that id so the caller sees it in the returned map.
				   if (responsibilityDuration.getId() == 0) {
					   // One sequence read per new row; the result set is closed right after use.
					   resultSet = preparedStatementSelectId.executeQuery();
					   resultSet.next();
					   responsibilityDuration.setId(resultSet.getInt(1));
					   resultSet.close();
					   preparedStatementInsert.setInt(1, responsibilityDuration.getId());
					   preparedStatementInsert.setString(2, responsibilityDuration.getOrderId());
					   preparedStatementInsert.setString(3, responsibilityDuration.getGriibId());
					   preparedStatementInsert.setString(4, responsibilityDuration.getStepId());
					   preparedStatementInsert.setInt(5, responsibilityDuration.getInfluence());
					   preparedStatementInsert.setString(6, responsibilityDuration.getUserId());
					   preparedStatementInsert.setTimestamp(7, new Timestamp(responsibilityDuration.getStartDate().getTime()));
					   preparedStatementInsert.setTimestamp(8, new Timestamp(responsibilityDuration.getEndDate().getTime()));
					   preparedStatementInsert.setInt(9, responsibilityDuration.getState());
					   preparedStatementInsert.setInt(10, responsibilityDuration.isActive() ? 1 : 0);
					   preparedStatementInsert.setString(11, sessionData.getUcSession().getUserDesignation());
					   preparedStatementInsert.executeUpdate();
					   // A new row is notified only when it is active, at state 1 and has a user.
					   if (responsibilityDuration.isActive() && 
						   responsibilityDuration.getState() == 1 &&
						   !StringUtils.isEmpty(responsibilityDuration.getUserId())) {
						   notifyUsers.add(responsibilityDuration);
					   }
				   } else {
					   // Existing rows are updated by id; the group, order, step and influence are
					   // not changed.
					   preparedStatementUpdate.setString(1, responsibilityDuration.getUserId());
					   preparedStatementUpdate.setTimestamp(2, new Timestamp(responsibilityDuration.getStartDate().getTime()));
					   preparedStatementUpdate.setTimestamp(3, new Timestamp(responsibilityDuration.getEndDate().getTime()));
					   preparedStatementUpdate.setInt(4, responsibilityDuration.getState());
					   preparedStatementUpdate.setInt(5, responsibilityDuration.isActive() ? 1 : 0);
					   preparedStatementUpdate.setString(6, sessionData.getUcSession().getUserDesignation());
					   preparedStatementUpdate.setInt(7, responsibilityDuration.getId());
					   preparedStatementUpdate.executeUpdate();
					   // An existing row is notified only when its user changed.
					   if (responsibilityDuration.isUserIdChanged()) {
						   notifyUsers.add(responsibilityDuration);
					   }
				   }
				   // The object's changed-by value mirrors what was just written to the database.
				   responsibilityDuration.setUserChanged(sessionData.getUcSession().getUserDesignation());				   
			   }
		   }
		   // Пересчет описания автоматической регистрации регламента
		   recalculateOrderAutoRegister(connection, orderId);
		   // Отправка уведомлений по измененной/назначенной ответственности
		   if (!notifyUsers.isEmpty()) {
               // Словарь типа влияния
               UcValueTypeList influenceValueType = 
            	   (UcValueTypeList) getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_Incident_Influence", true);
			   // Загрузка данных для уведомлений
			   StringBuilder responsibilityDurationIds = new StringBuilder();
			   // The ids are joined with commas, and the trailing comma is removed.
			   for (ResponsibilityDuration responsibilityDuration : notifyUsers) {
				   responsibilityDurationIds.append(responsibilityDuration.getId() + ",");
			   }
			   // The list is known to be non-empty here, so there is always a trailing comma to
			   // delete.
			   responsibilityDurationIds.deleteCharAt(responsibilityDurationIds.length() - 1);
			   // User id to that user's assignment details; a user may have several.
			   Map<String, List<ResponsibilityDurationNotifyInfo>> notifyData = new HashMap<String, List<ResponsibilityDurationNotifyInfo>>();
			   // The left join on steps leaves DESCRIPTION null for order-level rows, whose STEPID
			   // is the order id, and that null picks the order-level notification type below.
			   resultSet = connection.createStatement().executeQuery(
				   SQLBuilder.prepareQuery(
					   "select dr.INFLUENCE, dr.USERID, dr.STARTDATE, dr.ENDDATE, ord.NAME as ORDERNAME, st.DESCRIPTION \n" + 
					   "from " +
					   "UIB_DEFAULTRESPONSIBILITY dr " + 
					   "\tjoin UIB_IORDER ord on dr.ORDERID = ord.OBJECTID " + 
					   "left outer join UIB_STEP st on dr.STEPID = st.OBJECTID \n" + 
					   "where dr.ID in (" + responsibilityDurationIds + ")"
				   )
			   );
			   // Rows are grouped per user before sending.
			   while (resultSet.next()) {
				   String userId = resultSet.getString("USERID");
				   List<ResponsibilityDurationNotifyInfo> userNotifyData = notifyData.get(userId);
				   if (userNotifyData == null) {
					   userNotifyData = new ArrayList<ResponsibilityDurationNotifyInfo>();
					   notifyData.put(userId, userNotifyData);
				   }
				   // -1 is shown as the all-levels text; other values are shown by their influence
				   // list item name.
				   int influence = resultSet.getInt("INFLUENCE");
				   // Looked up in the influence list type loaded above.
				   String influenceName = 
					   influence != -1 ? influenceValueType.getListItemByIndex(influence).getName() : "все уровни"; 
				   userNotifyData.add(
					   new ResponsibilityDurationNotifyInfo(
						   resultSet.getString("ORDERNAME"),
						   resultSet.getString("DESCRIPTION"),
						   new Date(resultSet.getTimestamp("STARTDATE").getTime()),
						   new Date(resultSet.getTimestamp("ENDDATE").getTime()),
						   influenceName
					   )
				   );
			   }
           	   // Информация о пользователях
			   UserController userController = getController("User", UserController.class);
			   // One batch lookup for every user to notify; users that are not found are skipped.
			   Map<String, SozUser> users = BusinessDataHandler.convertObjectCollection2MapById(
				   userController.getUsersByIds(TextUtils.stringCollection2String(notifyData.keySet(), ","), 0, false));
               NotificationController notificationController = 
				   getController("Notification", NotificationController.class);			   
			   // One notification per assignment, for each user found.
			   for (Map.Entry<String, List<ResponsibilityDurationNotifyInfo>> notifyDataEntry : notifyData.entrySet()) {
				   String userId = notifyDataEntry.getKey();
				   SozUser user = users.get(userId);
				   if (user == null) {
					   continue;
				   }
				   // Written once per user found, before that user's notifications.
				   logger.info("getIncidentFromESPP --> требуется выслать уведомления уведомления назначенному ответственным при авто регистрации, orderId: " + orderId);
				   for (ResponsibilityDurationNotifyInfo notifyInfo : notifyDataEntry.getValue()) {
					   // Step-level and order-level notifications use different templates.
					   String notificationType = 
						   StringUtils.isEmpty(notifyInfo.getStepDescription()) ? 
							   "autoRegistrationResponsibleAppointment" : "autoRegistrationPhaseResponsibleAppointment";
				       SozNotificationItem notificationItem = 
				           notificationController.prepareNotificationItem(notificationType, userId, null);
				       if (notificationItem != null) {
			       		    notificationItem.getUserId().setObjectId(sessionData.getUcSession().getUserId());
			       		    notificationItem.getUserDescription().setText(sessionData.getUcSession().getUserDesignation());
			       		    notificationItem.getObjectId().setObjectId(orderId);
			       		    notificationItem.getObjectDescription().setText(notifyInfo.getOrderName());
			       		    String notificationText = 
					                SozNotificationType.getOperationDescription(notificationType).replace(":param1", user.getFio());
			       		    // Parameters are numbered in a running sequence. A step assignment
			       		    // fills :param2 with the step, then influence, order name and period
			       		    // as :param3 to :param5. An order-level one uses :param2 to :param4.
			       		    int paramIndex = 2;
			       		    // Only step-level assignments have a description, and only they take
			       		    // up a parameter slot for it.
			       		    if (!StringUtils.isEmpty(notifyInfo.getStepDescription())) {
					       		notificationText = notificationText.replace(":param" + paramIndex++, notifyInfo.getStepDescription());
			       		    }
			       		    // Each replace uses the current number and then moves it on.
			       		    notificationText = notificationText.replace(":param" + paramIndex++, notifyInfo.getInfluence());
			       		    notificationText = notificationText.replace(":param" + paramIndex++, notifyInfo.getOrderName());
				       		SimpleDateFormat dateFormat = DateTimeUtils.dateFormat();
			       		    // The period is written as start date, a dash and the end date in the
			       		    // application's date format.
			       		    notificationText = 			       		    	
				       			notificationText.replaceAll(":param" + paramIndex++, dateFormat.format(notifyInfo.getStartDate()) + " - " + dateFormat.format(notifyInfo.getEndDate()));
				       		notificationItem.getDescription().setText(notificationText);
				       		saveUcObject(sessionData, notificationItem);
			       		}
				   }
			   }
		   }
       } catch (Exception exc) {
   		   throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
       } finally {
    	   if (resultSet != null) {try {resultSet.close();} catch (Exception exc) {}}
    	   if (preparedStatementSelectId != null) {try {preparedStatementSelectId.close();} catch (Exception exc) {}}
    	   if (preparedStatementInsert != null) {try {preparedStatementInsert.close();} catch (Exception exc) {}}
    	   if (preparedStatementUpdate != null) {try {preparedStatementUpdate.close();} catch (Exception exc) {}}
    	   if (connection != null) {try {connection.close();} catch (Exception exc) {}}
       }
	   // The same map is returned, with the ids of new rows now filled in.
	   return responsibilityDurations;
   }
   
   /**
    * Переключение отдельного/совместного режима автоматической регистрации для регистрационной группы
    * 
    * @param orderId идентификатор регламента
    * @param griibId идентификатор регистрационной группы
    * @param separateAutoRegistration true - переключение в режим отдельной авторегистрации, false - совместной
    */
   public void changeSeparateAutoRegistration(String orderId, String griibId, boolean separateAutoRegistration) {
	   Connection connection = null;
	   PreparedStatement preparedStatementUpdate = null;
	   try {
		   //Обновление признаков активности записей ответственности
		   DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
		   connection = dataSource.getConnection();
		   // Separate mode activates the per-influence rows and deactivates the -1 row; shared
		   // mode does the opposite. Every row of the group and order is flipped in one statement.
		   preparedStatementUpdate = connection.prepareStatement(SQLBuilder.prepareQuery(
		       "update UIB_DEFAULTRESPONSIBILITY set ACTIVE = (case when INFLUENCE = -1 then " + 
				   (separateAutoRegistration ? 0 : 1) + " else " + (separateAutoRegistration ? 1 : 0) + " end) " +
                   "where ORDERID = '" + orderId.replace("'", "''") + "' and GRIIBID = '" + griibId.replace("'", "''") + "'"
           ));
		   // The auto-registration text is rebuilt on the same connection right after the flip.
		   preparedStatementUpdate.executeUpdate();
		   // Пересчет описания автоматической регистрации регламента
		   recalculateOrderAutoRegister(connection, orderId);
       } catch (Exception exc) {
   		   throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
       } finally {
    	   if (preparedStatementUpdate != null) {try {preparedStatementUpdate.close();} catch (Exception exc) {}}
    	   if (connection != null) {try {connection.close();} catch (Exception exc) {}}
       }
   }

   /**
    * Пересчет автоматического регистрационного значения по регламенту для отображения в журнале
    * регламентов
    * 
    * @param connection соединение с БД
    * @param orderId идентификатор регламента
    * @throws SQLException
    */
   public void recalculateOrderAutoRegister(Connection connection, String orderId) 
   throws SQLException {
	   PreparedStatement preparedStatementCalculateOrder = null;
	   ResultSet resultSet = null;
	   try {
           // Reads the active order-level rows at state 1, the ones whose STEPID equals the order
           // id. Each gets the NOTE of its org unit list item as area label and its influence
           // name, or 'all' when no influence list item matches, as for -1.
           preparedStatementCalculateOrder =
        	   connection.prepareStatement(SQLBuilder.prepareQuery(
                  "select liorg.NOTE, case when liinfl.NAME is null then 'all' else liinfl.NAME end from " +
        		  "\tUIB_DEFAULTRESPONSIBILITY dr " + 
        		  "\tjoin UIB_GRIIB gr on dr.GRIIBID = gr.OBJECTID " +
        		  "\tjoin UC_LISTITEM liorg on gr.ORGUNITID = to_char(liorg.LISTITEMINDEX, 'FM999999') \n" +
        		  "\tleft outer join UC_LISTITEM liinfl on dr.INFLUENCE = liinfl.LISTITEMINDEX \n" +
        		  "where \n" +
        		  "dr.STATE = " + 1 + " and \n" +
        		  "dr.ACTIVE = 1 and \n" +
        		  "dr.STEPID = ORDERID and \n" +
        		  "liorg.VALUETYPELISTID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'Type_Incident_Orgunit') and \n" +
        		  "(liinfl.VALUETYPELISTID is null or liinfl.VALUETYPELISTID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'Type_Incident_Influence')) and \n" +
        		  "ORDERID = '" + orderId.replace("'", "''") + "' \n" +
        		  "order by liorg.NOTE, dr.INFLUENCE"
        	   ));
           // A TreeMap sorts the areas by label; each value collects that area's influence text.
           Map<String, StringBuilder> orderAutoRegisterValues = new TreeMap<String, StringBuilder>();
           resultSet = preparedStatementCalculateOrder.executeQuery();
           // Rows come sorted by area and influence, so -1 comes first: "all" writes the
           // all-levels text and later influences follow after ", ".
           while (resultSet.next()) {
        	   String responsibilityArea = resultSet.getString(1);
			   StringBuilder orderAutoRegisterValue = orderAutoRegisterValues.get(responsibilityArea);
			   if (orderAutoRegisterValue == null) {
				   orderAutoRegisterValue = new StringBuilder();
				   orderAutoRegisterValues.put(responsibilityArea, orderAutoRegisterValue);
			   }
			   String influence = resultSet.getString(2);
			   // The all-levels text starts the area's text with no prefix.
			   if (influence.equals("all")) {
				   orderAutoRegisterValue.append("Для всех уровней влияния");
			   } else {
				   // The prefix is written only before the first named influence of an area; later
				   // ones are joined with ", ".
				   if (orderAutoRegisterValue.length() == 0) {
					   orderAutoRegisterValue.append("для уровней влияния: ");
				   } else {
					   orderAutoRegisterValue.append(", ");
				   }
				   orderAutoRegisterValue.append(influence);
			   }
           }
           // One line per area as "area: text". No active rows give an empty string, which is
           // still written.
           StringBuilder orderAutoRegisterValuesStr = new StringBuilder();
           if (!orderAutoRegisterValues.isEmpty()) {
        	   // Lines are joined with newlines in TreeMap order.
        	   for (Map.Entry<String, StringBuilder> orderAutoRegisterValuesEntry : orderAutoRegisterValues.entrySet()) {
        		   if (orderAutoRegisterValuesStr.length() > 0) {
        			   orderAutoRegisterValuesStr.append("\n");
        		   }
        		   orderAutoRegisterValuesStr.append(orderAutoRegisterValuesEntry.getKey() + ": " + orderAutoRegisterValuesEntry.getValue().toString());
        	   }
           }
           // The text is written to the order's AUTOREGISTER column, quoted with doubled single
           // quotes. The caller's connection is used and is not closed here.
           connection.createStatement().executeUpdate(
    		   SQLBuilder.prepareQuery("update UIB_IORDER set AUTOREGISTER = '" + orderAutoRegisterValuesStr.toString().replace("'", "''") + "' where OBJECTID = '" + orderId.replace("'", "''") + "'")
    	   );
       } catch (Exception exc) {
   		   throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
       } finally {
    	   if (resultSet != null) {try {resultSet.close();} catch (Exception exc) {}}
    	   if (preparedStatementCalculateOrder != null) {try {preparedStatementCalculateOrder.close();} catch (Exception exc) {}}
       }
   }
   
   /**
    * Копирование регламента
    * 
    * @param sessionData данные сессии пользователя
    * @param copySettings параметры нового регламента (идентификатор исходного регламента, новое имя и область) 
    * Переносится только часть атрибутов, файлы регламента не переносятся
    * @return новый регламент
    * @throws SOZException 
    */
    @SuppressWarnings("unchecked")
	public UibOrder copyOrder(SOZSessionData sessionData, UibOrder copySettings) 
    throws SOZException {
    	UibOrder newOrder = null;
    	UibOrder order = null;
    	boolean success = false;
    	try {
    		try {
    			// Old id to new id for the order, phases and steps, used to re-point parents and
    			// condition links.
    			Map<String, String> objectIdsLinker = new HashMap<String, String>();
    			// Создание копии регламента
    			order = getUibOrder(copySettings.getId());
    			// The copy starts from a detached template, so changes to the clone are not
    			// written back to it.
    			newOrder = (UibOrder) order.clone();
    			newOrder.getName().setText(copySettings.getName().getText());
    			newOrder.getArea().setText(copySettings.getArea().getText());
    			// The copy gets the new name and area, starts InProgress, and drops its files,
    			// start and end dates; the responsible user is kept.
    			newOrder.getState().setValue(UibOrder.FIELD_State_InProgress);
    			newOrder.getFiles().getValues().clear();
    			// A typed null is used so the Date overload of setValue is chosen.
    			Date emptyDate = null;
    			newOrder.getStartdatetime().setValue(emptyDate);
    			newOrder.getEnddatetime().setValue(emptyDate);
    			// The responsible id is set explicitly from the source order.
    			newOrder.getResponsible().setObjectId(order.getResponsible().getObjectId());
    			// The saved copy supplies the new order id for every step below.
    			newOrder = (UibOrder) saveUcObject(sessionData, newOrder);
    			// В objectIdsLinker старым идентификаторам сопоставляются новые
    			objectIdsLinker.put(order.getId(), newOrder.getId());
    			// The hierarchy of the source order, with users filled in.
    			List<IHierarchyObject> orderSteps = getOrderSteps(order.getId());
    			if (orderSteps != null && !orderSteps.isEmpty()) {
    				// В первую очередь записываем фазы, а потом сами этапы, чтобы можно было установить корректные parentId
    				for (IHierarchyObject hierarchyObject : orderSteps) {
    					// First pass: top-level phases only, so their new ids exist before
    					// children are linked. Each copy is New, with dates, responsible and
    					// report cleared.
    					if (hierarchyObject.getParentId() != null && !"".equals(hierarchyObject.getParentId())) {
    						continue;
    					}
    					// Each step is reloaded through getUibStep before cloning.
    					UibStep step = getUibStep(hierarchyObject.getId());
    					UibStep newStep = (UibStep)step.clone();
    					// The copy is linked to the new order.
    					newStep.getSorder().setObjectId(newOrder.getId());
    					newStep.getState().setValue(UibStep.FIELD_Type_Step_State_New_Index);
    					// Сбрасываем даты
    					newStep.getDatetimefrom().setValue(null);
    					newStep.getDatetimeto().setValue(null);
    					newStep.getDatetimeDeadline().setValue(null);     // Дата/время предельного срока выполнения
    					// Стираем ответственного
    					newStep.getResponsible().setObjectId(null);
    					// Очищаем отчет
    					newStep.getReport().setText(null);
    					newStep = (UibStep) saveUcObject(sessionData, newStep);
    					objectIdsLinker.put(step.getId(), newStep.getId());
    				}
    				// Second pass: children. Their parent and condition-check ids are mapped
    				// through objectIdsLinker, which at this point holds the order, all phases and
    				// the children already copied in this pass.
    				for (IHierarchyObject hierarchyObject : orderSteps) {
    					if (hierarchyObject.getParentId() != null && !"".equals(hierarchyObject.getParentId())) {
    						// Loaded and cleared the same way as the phases in the first pass.
    						UibStep step = getUibStep(hierarchyObject.getId());
    						UibStep newStep = (UibStep)step.clone();
    						newStep.getSorder().setObjectId(newOrder.getId());
    						newStep.getState().setValue(UibStep.FIELD_Type_Step_State_New_Index);
    						// Сбрасываем даты
    						newStep.getDatetimefrom().setValue(null);
    						newStep.getDatetimeto().setValue(null);
    						newStep.getDatetimeDeadline().setValue(null);     // Дата/время предельного срока выполнения
    						// Стираем ответственного
    						newStep.getResponsible().setObjectId(null);
    						// Очищаем отчет
    						newStep.getReport().setText(null);
    						// Устанавливаем новый ID для заданий условий
    						if (!newStep.getConditionCheck().isEmpty()) {
        						// The condition id is looked up by its old value in the linker.
        						newStep.getConditionCheck().setObjectId(objectIdsLinker.get(newStep.getConditionCheck().getObjectId()));    							
    						}
    						// The parent is always a phase copied in the first pass.
    						newStep.getParent().setObjectId(objectIdsLinker.get(step.getParent().getObjectId()));
    						newStep = (UibStep) saveUcObject(sessionData, newStep);
    						// Recorded so later children can map a condition that points at this
    						// step.
    						objectIdsLinker.put(step.getId(), newStep.getId());
    					}
    				}				
    			}
    		} catch (CloneNotSupportedException cnsexc) {
    			throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
    		} catch (Exception exc) {
    			// Any failure other than clone support is logged and reported as a database error;
    			// copies saved so far stay in place.
    			logger.error("copyOrder error", exc);
    			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
    		}
    		success = true;
    	} finally {
    		// The audit line is written in every case; without a loaded source the source id
    		// stands in for its name.
    		userOperationsLogger.info("70;Class_Order;257;" + (success ? Constants.OPERATION_STATE_OK : Constants.OPERATION_STATE_NOK) + ";" +
    			sessionData.getUcSession().getUserDesignation() + ";" + sessionData.getUcSession().getOrgunitId() +
    				";регламент: " + (order != null ? order.getName().getText() : copySettings.getId()) +
    				" -> " + copySettings.getName().getText()
    		);
    	}
    	// Null only when the try failed, and in that case an exception has already left the
    	// method.
    	return newOrder;
    }
    
   /**
    * Для списка объектов шагов добавление объектов пользователей в поле responsible
    * 
    * @param orderSteps шаги регламента
    * @throws SOZException
    */
   private void fillUsers(List<UcObject> orderSteps) 
   throws SOZException {
   		// The responsible ids are parsed as ints for the batch lookup, so they must be numeric.
   		List<Integer> userIds = new ArrayList<Integer>();
   		for (UibStep step : BusinessDataHandler.convert2ObjectList(orderSteps, UibStep.class)) {
	   		if (!step.getResponsible().isEmpty()) {
	   			// Only steps with a responsible user add an id.
	   			userIds.add(Integer.parseInt(step.getResponsible().getObjectId()));
	   		}
   		}
	   	// With no responsible users, no user lookup is made.
	   	if (!userIds.isEmpty()) {
	   		UserController userController = getController("User", UserController.class);
	   		// One batch call fetches all the users.
	   		List<UcObject> userObjects = userController.convertToUcObjects(userController.getUsersByIds(TextUtils.objectCollection2String(userIds, ",")));
	   		// Users are keyed by their id so each step can find its user.
	   		Map<String, UcObject> usersMap = BusinessDataHandler.convertUcObjectCollection2Map(userObjects);
	   		UibStep step;
	   		// The lookup walks the original list, so the attached users are visible to the caller.
	   		for (UcObject orderStep : orderSteps) {
				step = (UibStep) orderStep;
				if (!step.getResponsible().isEmpty()) {
					step.getResponsible().setObject(usersMap.get(step.getResponsible().getObjectId()));
	   			}
	   		}
	   	}   	
   }    

	/**
	 * Binds objectId to the only placeholder, runs the statement and closes it whatever happens.
	 * It returns the row count, which the callers here ignore.
	 */
	private static int executeUpdateForObjectId(Connection connection, String objectId, String query) 
	throws SQLException {
		PreparedStatement preparedStatement = connection.prepareStatement(query);
		try {
			// The query must have exactly one placeholder.
			preparedStatement.setString(1, objectId);
			return preparedStatement.executeUpdate();
		} finally {
			preparedStatement.close();
		}
	}

	/**
	 * "Class_Order" is the catalog class name of orders, the same name the audit lines carry.
	 */
	protected String getClassName() {
		return "Class_Order";
	}
   
}
