/*
 * Searches, saves, deletes and exports the catalog objects of the SOPKA classes (subject, object,
 * system, incident, incident request) kept in the Postgres data source at
 * java:/comp/env/jdbc/PostgresSopkaDS. Search methods return comma-joined ids or id-to-name maps.
 * JSON methods read the JSON stored on objects, or rows of request tables such as
 * NEURODAT_INCIDENTS, which saveExternalObjects fills in list order. saveSopkaObject is the shared
 * write path: it assigns uuids and request numbers, records change info, converts dictionary texts
 * to codes, stores rebuilt JSON, saves, and logs a user action. Each database method opens and
 * closes its own connection.
 */
package com.fennoria.uib.server.controller.sopka;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.data.SearchCriteriaProperties;
import com.fennoria.lib.ucatalog.common.data.ValueDateSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.common.data.ValueSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.common.data.ValueTextSearchCriteriaProperty;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.SQLBuilder;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcSession;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.ValueConverter;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationItem;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationType;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDate;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueDateTime;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueUuid;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ADataController;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.server.controller.upperlevel.NotificationController;
import com.fennoria.soz.server.controller.upperlevel.UserActionController;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.uib.server.rest.data.ExternalObject;
import com.fennoria.uib.server.rest.data.IExternalObject;
import com.fennoria.uib.server.rest.neurodat.data.NeurodatIncident;
import com.fennoria.uib.server.rest.sopkacenter.client.SopkaCenterClient;
import com.fennoria.uib.ui.managers.sopka.IncidentRequestStatus;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.ui.proxy.smartclient.data.ObjectResultSet;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.sql.DataSource;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Object, class and value type managers, other controllers and the getUcObject, saveUcObject,
 * deleteUcObject, createEmptyUcObject and getDictionaryMap helpers come from ADataController. The
 * class holds no instance fields of its own, so each call works only from its arguments and the
 * database.
 */
public class SopkaController extends ADataController {
    private static Logger logger = Logger.getLogger(SopkaController.class);
    /**
     * Receives one semicolon-separated line for each failed save or delete. The line holds a
     * leading 100, the class name, the operation, the failure state constant, the user
     * designation, the org unit id and the object designation. Successful operations go to
     * UserActionController instead.
     */
    private static Logger userOperationsLogger = Logger.getLogger("useroperations");

    /**
     * List item indexes of the incidentrequest_parameters list. getProcessingSopkaRequests maps
     * SOPKA_SUBJECT, SOPKA_OBJECT, SOPKA_SYSTEM and Class_User onto the first four and compares
     * them with LISTITEMINDEX in SQL, so they must match the item order of that list.
     */
    public static final int INCIDENTREQUEST_PARAM_SUBJECT = 0;
    public static final int INCIDENTREQUEST_PARAM_OBJECT = 1;
    public static final int INCIDENTREQUEST_PARAM_SYSTEM = 2;
    public static final int INCIDENTREQUEST_PARAM_RESPONSIBLE = 3;
    public static final int INCIDENTREQUEST_PARAM_INCIDENT = 4;

    /**
     * Query-by-example search: an empty object of the class serves as the template. Each non-empty
     * criteria value is copied into the template value of the same value type name, and names
     * ending in _from or _to become date bounds on the base value. The object manager searches
     * without loading objects and packs the ids into one object's id, which is returned as is; no
     * match gives an empty string. A null criteria container searches with the bare template.
     */
    @SuppressWarnings("unchecked")
    public String searchSopkaObjectsIdsByCriteria(String sopkaClassName, UcValueContainer criteria, String sortFieldName, boolean sortAscending) throws SOZException {
        logger.info("SopkaController >> searchSopkaObjectsIdsByCriteria");
        try {
            SearchCriteriaProperties searchCriteriaProperties = new SearchCriteriaProperties();
            // The result is read only through objects.get(0).getId() below, which relies on these
            // two settings: objects are not loaded, and the ids arrive as a single string in one
            // object.
            searchCriteriaProperties.setLoadObjects(false);
            searchCriteriaProperties.setReturnIdsInSingleObjectAsString(true);
            UcObject criteriaObject = newSopkaObject(sopkaClassName);
            if (criteria != null) {
                UcValueComposition criteriaValue = (UcValueComposition) criteriaObject.getValue();
                for (UcValue criteriaValueItem : criteria.getValues()) {
                    if (!criteriaValueItem.isEmpty()) {
                        String criteriaItemVtName = criteriaValueItem.getValueType().getName();
                        // A null here means the criteria name is not a value of the class itself.
                        // Only then is the _from/_to suffix tried, so a class value whose own name
                        // ends in _to is matched directly.
                        UcValue criteriaValue4Search = criteriaValue.getValueByValueTypeName(criteriaItemVtName);
                        if (criteriaValue4Search != null) {
                            criteriaValue4Search.setValue(criteriaValueItem);
                            // Text criteria get a case-insensitive property keyed by value type
                            // id, so searching abc also matches ABC. Other meta types add no
                            // property in this branch.
                            if (criteriaValueItem.getValueType().getMetaType().getId() == Constants.METATYPE_TEXT) {
                                ValueTextSearchCriteriaProperty criteriaValueItemProperty = new ValueTextSearchCriteriaProperty();
                                criteriaValueItemProperty.setValueTypeId(criteriaValueItem.getValueType().getId());
                                criteriaValueItemProperty.setIgnoreCase(true);
                                searchCriteriaProperties.addProperty(criteriaValueItemProperty);
                            }
                        } else if (criteriaItemVtName.endsWith("_from") || criteriaItemVtName.endsWith("_to")) {
                            // date range criteria: "<name>_from" / "<name>_to" map onto the "<name>" value
                            boolean from = criteriaItemVtName.endsWith("_from");
                            // Strips everything after the last underscore, so
                            // incident_creationDate_from becomes incident_creationDate. The base
                            // value must exist on the class and be a UcValueDateTime, because its
                            // value type id is read without a null check.
                            criteriaItemVtName = criteriaItemVtName.substring(0, criteriaItemVtName.lastIndexOf('_'));
                            UcValue criteriaValue4SearchDt = (UcValueDateTime) criteriaValue.getValueByValueTypeName(criteriaItemVtName);
                            // Both bounds share one ValueDateSearchCriteriaProperty per value
                            // type. Whichever of _from and _to comes first creates the property
                            // and sets the template value with its operator. The second bound
                            // finds the property here and fills the additional value and operator.
                            ValueDateSearchCriteriaProperty criteriaValueItemProperty = (ValueDateSearchCriteriaProperty) searchCriteriaProperties.getProperty(criteriaValue4SearchDt.getValueTypeId());
                            Date dateValue = ((UcValueDateTime) criteriaValueItem).getValue();
                            if (criteriaValueItemProperty == null) {
                                criteriaValueItemProperty = new ValueDateSearchCriteriaProperty();
                                criteriaValueItemProperty.setValueTypeId(criteriaValue4SearchDt.getValueTypeId());
                                searchCriteriaProperties.addProperty(criteriaValueItemProperty);
                                // A from bound goes through floorHourMinSec with OPERATOR_GE, and
                                // a to bound through ceilHourMinSec with OPERATOR_LE. For a range
                                // of 1 Mar to 5 Mar with _from first, the template holds the
                                // floored 1 Mar with GE and the additional value holds the ceiled
                                // 5 Mar with LE. In the reverse order the roles swap, but the
                                // range is the same.
                                criteriaValue4SearchDt.setValue(from ? DateTimeUtils.floorHourMinSec(dateValue) : DateTimeUtils.ceilHourMinSec(dateValue));
                                criteriaValueItemProperty.setOperator(from ? ValueSearchCriteriaProperty.OPERATOR_GE : ValueSearchCriteriaProperty.OPERATOR_LE);
                                // Skips the additional-value lines below, which apply only to the
                                // second bound of a pair.
                                continue;
                            }
                            criteriaValueItemProperty.setAdditionalValue(from ? DateTimeUtils.floorHourMinSec(dateValue) : DateTimeUtils.ceilHourMinSec(dateValue));
                            criteriaValueItemProperty.setAdditionalOperator(from ? ValueSearchCriteriaProperty.OPERATOR_GE : ValueSearchCriteriaProperty.OPERATOR_LE);
                        }
                    }
                }
            }
            List<UcObject> objects = this.getObjectManager().searchObjects(criteriaObject, sortFieldName, sortAscending, searchCriteriaProperties);
            return objects.isEmpty() ? "" : objects.get(0).getId();
        }
        catch (UCatalogException ucexc) {
            // Only UCatalogException is converted here, into a SOZException with
            // ERROR_DATABASE_ACCESS; other exceptions leave the method unchanged.
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
        }
    }

    /**
     * Maps CLASSID to NAME for each class listed in Constants.EXPORT_SOPKA_CLASSES that exists in
     * UC_CLASS. The LinkedHashMap keeps the query's order by NAME, and listed names absent from
     * UC_CLASS simply yield no entry.
     */
    public Map<String, String> getExportSopkaClasses() throws SOZException {
        logger.info("SopkaController >> getSopkaClasses");
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            // Each call looks up the DataSource by its JNDI name and takes its own connection,
            // which the finally block closes.
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            // The names are inlined as an SQL list: joining {"A","B"} with "','" and adding the
            // outer quotes gives ('A','B'). The names come from a constant array, not from the
            // caller.
            resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery("select CLASSID, NAME from UC_CLASS where NAME in ('" + Stream.of(Constants.EXPORT_SOPKA_CLASSES).collect(Collectors.joining("','")) + "') order by NAME"));
            Map<String, String> exportSopkaClasses = new LinkedHashMap<String, String>();
            while (resultSet.next()) {
                exportSopkaClasses.put(resultSet.getString("CLASSID"), resultSet.getString("NAME"));
            }
            return exportSopkaClasses;
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            // The result set is closed before the connection, and failures while closing are
            // swallowed, so they cannot replace the returned value or the exception already being
            // thrown. The same closing pattern ends the other database methods.
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Returns the OBJECTID of every object whose class has the given NAME, joined with commas by
     * TextUtils.stringCollection2String.
     */
    public String searchSopkaObjectsIds(String className, String sortFieldName, boolean sortAscending) throws SOZException {
        logger.info("SopkaController >> searchSopkaObjectIds");
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            // to_number sorts the text ids numerically, so ids 9, 10 and 3 come out as 3,9,10
            // rather than the text order 10,3,9. Every OBJECTID of the class must therefore be
            // numeric text.
            PreparedStatement statement = connection.prepareStatement(SQLBuilder.prepareQuery("select obj.OBJECTID \nfrom UC_OBJECT obj, UC_CLASS cl \nwhere \n obj.CLASSID = cl.CLASSID and cl.NAME = ? \norder by to_number(obj.OBJECTID)"));
            statement.setString(1, className);
            resultSet = statement.executeQuery();
            ArrayList<String> ids = new ArrayList<String>();
            while (resultSet.next()) {
                ids.add(resultSet.getString(1));
            }
            return TextUtils.stringCollection2String(ids, ",");
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Returns the comma-joined ids of SOZ_USERACTION rows for the export operation, newest first,
     * limited by optional date bounds and by object class. criteria must hold
     * Type_UserAction_Date_from, Type_UserAction_Date_to and sopkaObjectClassList values, because
     * isEmpty is called on each of them without a null check.
     */
    public String searchExportJsonUserActionIds(UcValueContainer criteria) throws SOZException {
        logger.info("SopkaController >> searchExportJsonUserActionIds");
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            UcValueDate dateFrom = criteria.getValue("Type_UserAction_Date_from", UcValueDate.class);
            UcValueDate dateTo = criteria.getValue("Type_UserAction_Date_to", UcValueDate.class);
            UcValueList objectClassList = criteria.getValue("sopkaObjectClassList", UcValueList.class);
            // Collects the ids of all items defined by the list's value type, not only the
            // selected one; these fill the OBJECTCLASSID in (...) clause.
            ArrayList<String> classIdList = objectClassList.getValueTypeList().getListItems().stream().map(UcListItem::getId).collect(Collectors.toCollection(ArrayList::new));
            // An empty item list gets one empty-string id, so the clause becomes in (?) rather
            // than in (), which Postgres rejects as a syntax error.
            if (classIdList.isEmpty()) {
                classIdList.add("");
            }
            // Builds one ? per id, so three ids give ?,?,?. The ids themselves are bound after the
            // statement is prepared.
            String classIds = classIdList.stream().map(id -> "?").collect(Collectors.joining(","));
            SimpleDateFormat dateFormat = DateTimeUtils.dateInputFormat();
            // The end date is made exclusive by adding one day: a Date_to of 05.03 yields
            // EVENTDATETIME < 06.03, so all of 5 March is included. Dates are formatted with
            // dateInputFormat and parsed back with the DD.MM.YYYY pattern, so the two formats must
            // agree. When a class is selected, an extra OBJECTCLASSID = ? comes before the in
            // list.
            PreparedStatement statement = connection.prepareStatement(SQLBuilder.prepareQuery("select OBJECTID from SOZ_USERACTION \nwhere (1=1) \n" + (!dateFrom.isEmpty() ? " and EVENTDATETIME >= to_timestamp('" + dateFormat.format(dateFrom.getValue()) + "', 'DD.MM.YYYY') \n" : "") + (!dateTo.isEmpty() ? " and EVENTDATETIME < to_timestamp('" + dateFormat.format(DateTimeUtils.add(dateTo.getValue(), Calendar.DAY_OF_YEAR, 1)) + "', 'DD.MM.YYYY') \n" : "") + (!objectClassList.isEmpty() ? " and OBJECTCLASSID = ? \n" : "") + "and OPERATIONID = '" + Constants.OPERATION_GENERAL_EXPORT + "' \nand OBJECTCLASSID in (" + classIds + ") \norder by EVENTDATETIME desc"));
            // Bind order follows placeholder order in the text: the selected class first if one is
            // present, then every list item id. With a selection and three items, index 1 gets the
            // selection and indexes 2 to 4 get the items.
            int parameterIndex = 1;
            if (!objectClassList.isEmpty()) {
                statement.setString(parameterIndex++, objectClassList.getSingleListItem().getId());
            }
            for (String classId : classIdList) {
                statement.setString(parameterIndex++, classId);
            }
            resultSet = statement.executeQuery();
            ArrayList<String> ids = new ArrayList<String>();
            while (resultSet.next()) {
                ids.add(resultSet.getString(1));
            }
            return TextUtils.stringCollection2String(ids, ",");
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Loads stored JSON for the given SOZ_USERACTION ids through createJSONSQL, which builds the
     * query from the table, the value types and the ids. Each row gives an id in column 1 and a
     * JSON string in column 2. The result set is seeded with the requested ids in the caller's
     * order, and rows are added as they arrive.
     */
    public ObjectResultSet<UcObject> getExportJsonObjectsByIds(Collection<String> objectIds, Collection<UcValueType> valueTypes) throws SOZException {
        logger.info("SopkaController >> getExportJsonObjectsByIds --> objectIds: " + objectIds);
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            StringBuilder sql = this.createJSONSQL("SOZ_USERACTION", valueTypes, objectIds);
            resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(sql.toString()));
            ObjectResultSet<UcObject> objectResultSet = new ObjectResultSet<UcObject>();
            objectResultSet.setObjectIds(new ArrayList<String>(objectIds));
            while (resultSet.next()) {
                objectResultSet.addObject(resultSet.getString(1), resultSet.getString(2));
            }
            return objectResultSet;
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Produces the outgoing JSON for one SOPKA object. The stored JSON is parsed into maps,
     * reference fields are replaced per class with external ids or user uuids, incident status is
     * mapped to one of three words, and updateInfo is stamped. The string is rebuilt only when
     * something changed, so an object without such fields returns its stored JSON unchanged. A
     * referenced user or object without an external identifier aborts the call with the
     * SOZException raised in replaceObjectRefWithUuid.
     */
    public String getJSON2SopkaCenter(UcObject object) throws SOZException {
        try {
            boolean jsonChanged = false;
            String json = object.getJson();
            ObjectMapper objectMapper = new ObjectMapper();
            // Jackson reads JSON objects as Maps and arrays as Lists, which is what
            // replaceObjectRefWithUuid tests for with instanceof Map and instanceof Collection.
            Map<Object, Object> jsonMap = objectMapper.readValue(json, Map.class);
            if (object.getUcClass().getName().equals("SOPKA_SUBJECT")) {
                // responsiblePersons holds user ids, so isUser true swaps them for SozUser uuids.
                // The subject, object and system fields below hold catalog object ids and get the
                // objects' external ids instead.
                if (this.replaceObjectRefWithUuid(jsonMap, true, 0, "responsiblePersons")) {
                    jsonChanged = true;
                }
            } else if (object.getUcClass().getName().equals("SOPKA_OBJECT")) {
                if (this.replaceObjectRefWithUuid(jsonMap, false, 0, "subject")) {
                    jsonChanged = true;
                }
                if (this.replaceObjectRefWithUuid(jsonMap, true, 0, "responsiblePersons")) {
                    jsonChanged = true;
                }
            } else if (object.getUcClass().getName().equals("SOPKA_SYSTEM")) {
                if (this.replaceObjectRefWithUuid(jsonMap, false, 0, "subject")) {
                    jsonChanged = true;
                }
                if (this.replaceObjectRefWithUuid(jsonMap, false, 0, "object")) {
                    jsonChanged = true;
                }
            } else if (object.getUcClass().getName().equals("SOPKA_INCIDENT")) {
                if (this.replaceObjectRefWithUuid(jsonMap, false, 0, "subject")) {
                    jsonChanged = true;
                }
                if (this.replaceObjectRefWithUuid(jsonMap, false, 0, "object")) {
                    jsonChanged = true;
                }
                if (this.replaceObjectRefWithUuid(jsonMap, false, 0, "system")) {
                    jsonChanged = true;
                }
                // the last two list items of the state list are the closing states
                UcValueTypeList statusVt = (UcValueTypeList) this.getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_Incident_State", true);
                List<String> listItems = statusVt.getListItems().stream().map(UcListItem::getName).collect(Collectors.toList());
                String status = (String) jsonMap.get("status");
                status = status.equals(listItems.get(listItems.size() - 1)) ? "closed" : (status.equals(listItems.get(listItems.size() - 2)) ? "waiting-close" : "open");
                jsonMap.put("status", status);
            }
            // updateInfo is overwritten only when it is a JSON object. who gets the update user
            // designation and datetime gets Unix seconds, so an update date of 1700000000123 ms
            // becomes 1700000000. A present updateInfo always forces re-serialization.
            if (jsonMap.containsKey("updateInfo") && jsonMap.get("updateInfo") instanceof Map) {
                Map updateInfo = (Map) jsonMap.get("updateInfo");
                updateInfo.put("who", object.getUpdateUserDesignation());
                updateInfo.put("datetime", object.getUpdateDate().getTime() / 1000L);
                jsonChanged = true;
            }
            if (jsonChanged) {
                json = objectMapper.writeValueAsString(jsonMap);
            }
            return json;
        }
        catch (Exception exc) {
            // A SOZException from a missing external id or uuid is rethrown as is, so its message
            // reaches the caller. Anything else, such as unparsable JSON, becomes ERROR_SYSTEM.
            if (exc instanceof SOZException) {
                throw (SOZException) exc;
            }
            throw new SOZException(Constants.ERROR_SYSTEM, exc);
        }
    }

    /**
     * Walks a path of field names starting at jsonFieldNames[startIndex]. Intermediate map fields
     * are entered and lists are searched for maps. At the last name, the referenced id or list of
     * ids is replaced by the user uuid (isUser) or by the object's external id. For the path ("a",
     * "b") and {"a": [{"b": "7"}, 5]}, the first element's b is replaced and 5 is skipped. Returns
     * whether any replacement happened; a missing field or a non-container intermediate value
     * returns false.
     */
    private boolean replaceObjectRefWithUuid(Map<Object, Object> jsonMap, boolean isUser, int startIndex, String ... jsonFieldNames) {
        Object jsonValue = jsonMap.get(jsonFieldNames[startIndex]);
        if (jsonValue == null) {
            return false;
        }
        boolean jsonChanged = false;
        if (startIndex + 1 == jsonFieldNames.length) {
            // A list of references is rebuilt element by element in the same order, each element
            // turned into text first. An empty list is still replaced by an empty one but leaves
            // the result false.
            if (jsonValue instanceof Collection) {
                ArrayList<String> newJsonValue = new ArrayList<String>();
                for (Object refObjectId : (Collection) jsonValue) {
                    if (isUser) {
                        // The user is looked up by the referenced id. A blank uuid stops the whole
                        // conversion with error 11020, whose message is built around getFio().
                        SozUser user = this.getController("User", UserController.class).getUser(refObjectId.toString());
                        if (StringUtils.isBlank(user.getUuid())) {
                            throw new SOZException(11020, "\u0421\u0441\u044b\u043b\u0430\u0435\u043c\u044b\u0439 \u043f\u043e\u043b\u044c\u043e\u0432\u0430\u0442\u0435\u043b\u044c " + user.getFio() + " \u0435\u0449\u0435 \u043d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u043d \u0432 \u041d\u041a\u0426 \u041a\u0418", true);
                        }
                        newJsonValue.add(user.getUuid());
                    } else {
                        // The referenced catalog object is loaded by id. A blank external id stops
                        // the conversion with error 11020, whose message carries the class name
                        // and presentation string.
                        UcObject refObject = this.getUcObject(refObjectId.toString());
                        if (StringUtils.isBlank(refObject.getExternalId())) {
                            throw new SOZException(11020, "\u0421\u0441\u044b\u043b\u0430\u0435\u043c\u044b\u0439 \u043e\u0431\u044a\u0435\u043a\u0442 " + refObject.getUcClass().getName() + ", " + refObject.getPresentationString() + " \u0435\u0449\u0435 \u043d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u043d \u0432 \u041d\u041a\u0426 \u041a\u0418", true);
                        }
                        newJsonValue.add(refObject.getExternalId());
                    }
                    jsonChanged = true;
                }
                jsonMap.put(jsonFieldNames[startIndex], newJsonValue);
            } else {
                if (isUser) {
                    // For a single reference, the same lookup and check as in the list branch
                    // apply, but the field value itself is replaced and the result is true.
                    SozUser user = this.getController("User", UserController.class).getUser(jsonValue.toString());
                    if (StringUtils.isBlank(user.getUuid())) {
                        throw new SOZException(11020, "\u0421\u0441\u044b\u043b\u0430\u0435\u043c\u044b\u0439 \u043f\u043e\u043b\u044c\u043e\u0432\u0430\u0442\u0435\u043b\u044c " + user.getFio() + " \u0435\u0449\u0435 \u043d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u043d \u0432 \u041d\u041a\u0426 \u041a\u0418", true);
                    }
                    jsonMap.put(jsonFieldNames[startIndex], user.getUuid());
                } else {
                    UcObject refObject = this.getUcObject(jsonValue.toString());
                    if (StringUtils.isBlank(refObject.getExternalId())) {
                        throw new SOZException(11020, "\u0421\u0441\u044b\u043b\u0430\u0435\u043c\u044b\u0439 \u043e\u0431\u044a\u0435\u043a\u0442 " + refObject.getUcClass().getName() + ", " + refObject.getPresentationString() + " \u0435\u0449\u0435 \u043d\u0435 \u043f\u0435\u0440\u0435\u0434\u0430\u043d \u0432 \u041d\u041a\u0426 \u041a\u0418", true);
                    }
                    jsonMap.put(jsonFieldNames[startIndex], refObject.getExternalId());
                }
                jsonChanged = true;
            }
        } else if (jsonValue instanceof Map) {
            // Descends one name deeper into a nested object, keeping isUser for the whole path.
            if (this.replaceObjectRefWithUuid((Map) jsonValue, isUser, startIndex + 1, jsonFieldNames)) {
                jsonChanged = true;
            }
        } else if (jsonValue instanceof Collection) {
            for (Object jsonValueItem : (Collection) jsonValue) {
                // Only map elements are descended into; the result becomes true if any element had
                // a replacement.
                if (!(jsonValueItem instanceof Map) || !this.replaceObjectRefWithUuid((Map) jsonValueItem, isUser, startIndex + 1, jsonFieldNames)) continue;
                jsonChanged = true;
            }
        }
        return jsonChanged;
    }

    /**
     * Follows the same flow as getExportJsonObjectsByIds, but the SQL comes from the two-argument
     * createJSONSQL, which takes only the value types and the ids.
     */
    public ObjectResultSet<UcObject> getJSONSopkaObjectsByIds(Collection<String> sopkaObjectIds, Collection<UcValueType> valueTypes) throws SOZException {
        logger.info("SopkaController >> getJSONSopkaObjectByIds --> sopkaObjectIds: " + sopkaObjectIds);
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            StringBuilder sql = this.createJSONSQL(valueTypes, sopkaObjectIds);
            resultSet = connection.createStatement().executeQuery(SQLBuilder.prepareQuery(sql.toString()));
            ObjectResultSet<UcObject> objectResultSet = new ObjectResultSet<UcObject>();
            objectResultSet.setObjectIds(new ArrayList<String>(sopkaObjectIds));
            while (resultSet.next()) {
                objectResultSet.addObject(resultSet.getString(1), resultSet.getString(2));
            }
            return objectResultSet;
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Returns, in POSITION order, the stored JSON of each NEURODAT_INCIDENTS row of the request.
     * Each entry is extended with the REQUESTID and EXTERNALID of the catalog object it refers to.
     * The left outer join keeps rows without OBJREF or without a matching object; their two added
     * fields are empty strings.
     */
    public List<String> getUibIncidentJSONs(String incidentRequestId) throws SOZException {
        logger.info("SopkaController >> getUibIncidentJSONs --> incidentRequestId: " + incidentRequestId);
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(SQLBuilder.prepareQuery("select inc.JSON, OBJ.REQUESTID, OBJ.EXTERNALID \nfrom NEURODAT_INCIDENTS inc \n\tleft outer join UC_OBJECT obj on obj.OBJECTID = inc.OBJREF \nwhere inc.REQUEST_ID = ? \norder by inc.POSITION"));
            statement.setString(1, incidentRequestId);
            resultSet = statement.executeQuery();
            ArrayList<String> uibIncidents = new ArrayList<String>();
            while (resultSet.next()) {
                String json = StringUtils.trim(resultSet.getString("JSON"));
                String requestId = resultSet.getString("REQUESTID");
                String externalId = resultSet.getString("EXTERNALID");
                // append the request and external ids before the closing brace of the JSON object
                json = json.substring(0, json.lastIndexOf(125));
                json = json + ", \"requestId\": \"" + (StringUtils.isNotBlank(requestId) ? requestId : "") + "\"";
                json = json + ", \"externalId\": \"" + (StringUtils.isNotBlank(externalId) ? externalId : "") + "\"";
                json = json + '}';
                uibIncidents.add(json);
            }
            return uibIncidents;
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Builds a JSON array from the catalog objects' JSON for the incidents of a request. With
     * incidentIds given as a comma list, only those incidents are read, ten ids per query, and the
     * TreeMap keyed by POSITION restores request order across portions; rows sharing a POSITION
     * keep the last one read. With incidentIds null, all incidents are read in one query ordered
     * by POSITION. Blank JSON is skipped, and no match gives [].
     */
    public String getIncidentJsonsForExternal(String incidentRequestId, String incidentIds) throws SOZException {
        logger.info("SopkaController >> getIncidentJsonsForExternal --> incidentRequestId: " + incidentRequestId);
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            StringBuilder jsonArray = new StringBuilder("[");
            if (incidentIds != null) {
                int startIndex;
                TreeMap<Integer, String> sortedJsons = new TreeMap<Integer, String>();
                int portionIndex = 0;
                int portionSize = 10;
                int endIndex = startIndex = 0;
                // the ids are queried in portions of portionSize
                while (true) {
                    // ordinalIndexOf finds the comma that ends the current portion. For 23 ids,
                    // portion 0 stops at the 10th comma (ids 1-10) and portion 1 at the 20th (ids
                    // 11-20). No 30th comma exists, so -1 takes the rest (ids 21-23) and ends the
                    // loop. Exactly 10 ids have only nine commas, so a single query covers them.
                    endIndex = StringUtils.ordinalIndexOf(incidentIds, ",", portionSize * portionIndex + portionSize);
                    String subIncidentIds = endIndex != -1 ? incidentIds.substring(startIndex, endIndex) : incidentIds.substring(startIndex);
                    String[] subIncidentIdArray = subIncidentIds.split(",");
                    // Parameter 1 is the request id, and parameters 2 onward are the portion's
                    // ids, one ? each.
                    PreparedStatement statement = connection.prepareStatement(SQLBuilder.prepareQuery("select obj.JSON, inc.POSITION from UC_OBJECT obj, NEURODAT_INCIDENTS inc where inc.REQUEST_ID = ? and inc.OBJREF = obj.OBJECTID and obj.JSON is not null and inc.OBJECT_ID in (" + Stream.of(subIncidentIdArray).map(id -> "?").collect(Collectors.joining(",")) + ")"));
                    statement.setString(1, incidentRequestId);
                    for (int i = 0; i < subIncidentIdArray.length; i++) {
                        statement.setString(i + 2, subIncidentIdArray[i]);
                    }
                    resultSet = statement.executeQuery();
                    while (resultSet.next()) {
                        String json = resultSet.getString("JSON");
                        if (!StringUtils.isNotBlank(json)) continue;
                        sortedJsons.put(resultSet.getInt("POSITION"), json);
                    }
                    // Each portion's statement is closed before the next one is prepared. The
                    // final join runs only after the last portion, once all positions are
                    // collected.
                    statement.close();
                    if (endIndex == -1) {
                        jsonArray.append(sortedJsons.values().stream().collect(Collectors.joining(",")));
                        break;
                    }
                    startIndex = endIndex + 1;
                    ++portionIndex;
                }
            } else {
                PreparedStatement statement = connection.prepareStatement(SQLBuilder.prepareQuery("select obj.JSON from UC_OBJECT obj, NEURODAT_INCIDENTS inc where inc.REQUEST_ID = ? and inc.OBJREF = obj.OBJECTID and obj.JSON is not null order by inc.POSITION"));
                statement.setString(1, incidentRequestId);
                resultSet = statement.executeQuery();
                while (resultSet.next()) {
                    String json = resultSet.getString("JSON");
                    if (!StringUtils.isNotBlank(json)) continue;
                    // A comma is added only once something follows the opening bracket, so the
                    // array never starts with a comma.
                    if (jsonArray.length() > 1) {
                        jsonArray.append(",");
                    }
                    jsonArray.append(json);
                }
            }
            jsonArray.append("]");
            return jsonArray.toString();
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Returns the catalog incident for one NEURODAT_INCIDENTS row, creating it when the row has no
     * OBJREF. In that case the stored JSON is read with Gson into NeurodatIncident, copied into a
     * new SOPKA_INCIDENT and saved through saveSopkaObject. Afterwards the hrid, tlp, status and
     * creation date fields are marked read-only through their value types' UI extensions, for new
     * and existing incidents alike.
     */
    public UcObject getIncidentForExternal(SOZSessionData session, String incidentRequestId, String neurodatIncidentId) throws SOZException {
        logger.info("SopkaController >> getIncidentForExternal --> neurodatIncidentId: " + neurodatIncidentId);
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(SQLBuilder.prepareQuery("select JSON, OBJREF from NEURODAT_INCIDENTS where REQUEST_ID = ? and OBJECT_ID = ?"));
            statement.setString(1, incidentRequestId);
            statement.setString(2, neurodatIncidentId);
            resultSet = statement.executeQuery();
            // The row must exist: when next() returns false, the following getString throws and
            // the call ends with ERROR_DATABASE_ACCESS.
            resultSet.next();
            String incidentId = resultSet.getString("OBJREF");
            boolean newObject = !StringUtils.isNotBlank(incidentId);
            // newObject is true when OBJREF is null or blank; only then is the stored JSON parsed.
            UcObject incident = !newObject ? this.getUcObject(incidentId) : this.createEmptyUcObject(Constants.SOPKA_DOMAINID, "SOPKA_INCIDENT");
            if (newObject) {
                Gson gson = new Gson();
                NeurodatIncident neurodatIncident = gson.fromJson(resultSet.getString("JSON"), NeurodatIncident.class);
                this.fillNeurodatIncidentFields(neurodatIncident, incident);
                // saveSopkaObject assigns the incident_id uuid, builds the JSON and saves. The
                // object it returns, which carries the new id, is used from here on.
                incident = this.saveSopkaObject(session, incident);
            }
            UcValueComposition incidentValue = (UcValueComposition) incident.getValue();
            incidentValue.getValueByValueTypeName("incident_hrid", UcValueText.class).getValueType().getUIExtension().setReadOnly(true);
            incidentValue.getValueByValueTypeName("incident_tlp", UcValueText.class).getValueType().getUIExtension().setReadOnly(true);
            incidentValue.getValueByValueTypeName("incident_status", UcValueText.class).getValueType().getUIExtension().setReadOnly(true);
            incidentValue.getValueByValueTypeName("incident_creationDate", UcValueDateTime.class).getValueType().getUIExtension().setReadOnly(true);
            return incident;
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Copies NeurodatIncident fields into the incident's values: number to incident_hrid, state to
     * incident_status, influence to incident_tlp, category type to incident_type, and event time
     * to incident_creationDate. incident_description joins the responsibility area and the
     * description with ", ". North and Port scan give "North, Port scan"; a blank area gives just
     * "Port scan"; both blank give an empty text.
     */
    private void fillNeurodatIncidentFields(NeurodatIncident neurodatIncident, UcObject incident) {
        UcValueComposition incidentValue = (UcValueComposition) incident.getValue();
        incidentValue.getValueByValueTypeName("incident_hrid", UcValueText.class).setText(neurodatIncident.getNumber());
        incidentValue.getValueByValueTypeName("incident_status", UcValueText.class).setText(neurodatIncident.getState());
        incidentValue.getValueByValueTypeName("incident_tlp", UcValueText.class).setText(neurodatIncident.getInfluence());
        incidentValue.getValueByValueTypeName("incident_type", UcValueText.class).setText(neurodatIncident.getCategoryType());
        incidentValue.getValueByValueTypeName("incident_creationDate", UcValueDateTime.class).setValue(neurodatIncident.getEventtime());
        StringBuilder description = new StringBuilder();
        if (StringUtils.isNotBlank(neurodatIncident.getResponsibilityarea())) {
            description.append(neurodatIncident.getResponsibilityarea());
        }
        if (StringUtils.isNotBlank(neurodatIncident.getDescription())) {
            if (description.length() > 0) {
                description.append(", ");
            }
            description.append(neurodatIncident.getDescription());
        }
        incidentValue.getValueByValueTypeName("incident_description", UcValueText.class).setText(description.toString());
    }

    /**
     * Creates an empty object of the named class in the SOPKA domain;
     * searchSopkaObjectsIdsByCriteria uses it as the search template.
     */
    public UcObject newSopkaObject(String className) throws UCatalogException {
        return BusinessDataHandler.createEmptyObject(this.getClassManager().getClass(Constants.SOPKA_DOMAINID, className));
    }

    /**
     * Shared save path for SOPKA objects. New objects (empty id) get a generated uuid in their
     * class's id value unless that value type is external, and a new incident request gets the
     * next eight-digit number. Subjects, objects and systems get change info appended. The value
     * tree is serialized with dictionary texts turned into codes, trimmed per class and stored as
     * the object's JSON before saveUcObject. Incident requests may then notify the responsible
     * user, and the finally block records a user action or a failure line.
     */
    public UcObject saveSopkaObject(SOZSessionData session, UcObject sopkaObject) throws SOZException {
        boolean isNew = StringUtils.isEmpty(sopkaObject.getId());
        String className = sopkaObject.getUcClass().getName();
        String objectDesignation = null;
        boolean success = false;
        try {
            UcValueUuid idValue;
            UcValueComposition mainValue = (UcValueComposition) sopkaObject.getValue();
            if (isNew) {
                if ("SOPKA_OBJECT".equals(className)) {
                    idValue = mainValue.getValueByValueTypeName("object_id", UcValueUuid.class);
                } else if ("SOPKA_SUBJECT".equals(className)) {
                    idValue = mainValue.getValueByValueTypeName("subject_id", UcValueUuid.class);
                } else if ("SOPKA_SYSTEM".equals(className)) {
                    idValue = mainValue.getValueByValueTypeName("system_id", UcValueUuid.class);
                } else if ("SOPKA_INCIDENTREQUEST".equals(className)) {
                    idValue = mainValue.getValueByValueTypeName("incidentrequest_id", UcValueUuid.class);
                    // Only a null id gets a number here; an empty-string id counts as new above
                    // but is not numbered.
                    if (sopkaObject.getId() == null) {
                        UcValueText numberValue = ((UcValueComposition) sopkaObject.getValue()).getValueByValueTypeName("incidentrequest_number", UcValueText.class);
                        numberValue.setText(this.getIncidentRequestNextNumber(numberValue.getValueType().getName()));
                    }
                } else {
                    idValue = "SOPKA_INCIDENT".equals(className) ? mainValue.getValueByValueTypeName("incident_id", UcValueUuid.class) : null;
                }
                // The same random UUID goes to the object and to its id value, so the JSON id
                // field equals the object's uuid. An external id value type is left unchanged, and
                // classes without an id value get no uuid.
                if (idValue != null && !idValue.getValueTypeUuid().isExternal()) {
                    sopkaObject.setUuid(UUID.randomUUID().toString());
                    idValue.setUuid(sopkaObject.getUuid());
                }
            }
            // Computed before any save so that both branches of the finally block can report it.
            // It stays null if the code fails before this point, and the failure line then shows
            // null.
            objectDesignation = SopkaController.getObjectDesignation(sopkaObject);
            // changed applies only to existing objects; new objects are covered by isNew.
            boolean changed = !isNew && sopkaObject.isChanged();
            // Keys are value type names whose text is replaced by the code from getDictionaryMap
            // for the named dictionary. Only subjects, objects, systems and incidents have
            // dictionaries, so other classes serialize without a converter.
            final HashMap<String, Map<String, String>> dictionaries = new HashMap<String, Map<String, String>>();
            final HashSet<String> integerJsonTypes = new HashSet<String>();
            if ("SOPKA_SUBJECT".equals(className)) {
                dictionaries.put("subject_industry", this.getDictionaryMap("industry"));
                dictionaries.put("subject_legalEntityForm", this.getDictionaryMap("legalEntityForm"));
            } else if ("SOPKA_OBJECT".equals(className)) {
                dictionaries.put("object_category", this.getDictionaryMap("objectCategory"));
                dictionaries.put("object_objectTypes_objectTypesItem", this.getDictionaryMap("objectType"));
                dictionaries.put("object_processingDataTypes_processingDataTypesItem", this.getDictionaryMap("processedDataType"));
                dictionaries.put("object_agreements_agreementsItem_referenceValueses_referenceValuesesItem_services_servicesItem", this.getDictionaryMap("agreementServiceType"));
            } else if ("SOPKA_SYSTEM".equals(className)) {
                dictionaries.put("system_referenceValueses_referenceValuesesItem_systemTypes_systemTypesItem_type", this.getDictionaryMap("systemType"));
                dictionaries.put("system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_type", this.getDictionaryMap("systemDataType"));
                dictionaries.put("system_referenceValueses_referenceValuesesItem_categoryImportance", this.getDictionaryMap("systemCategoryImportance"));
                dictionaries.put("system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted_secrets_secretItem_type", this.getDictionaryMap("systemSecretType"));
                dictionaries.put("system_referenceValueses_referenceValuesesItem_dataTypes_dataTypesItem_restricted_confidential_confidentialItem_type", this.getDictionaryMap("systemConfidentialityType"));
            } else if ("SOPKA_INCIDENT".equals(className)) {
                dictionaries.put("incident_type", this.getDictionaryMap("incidentType"));
                dictionaries.put("incident_tlp", this.getDictionaryMap("incidentTlp"));
                dictionaries.put("incident_impacts_ddosAttacks_ddosAttacksItem_attackType_type", this.getDictionaryMap("incidentImpactsDdosAttacksDdosAttacksItemAttackTypeType"));
            }
            ValueConverter<UcValue> valueConverter = null;
            if (!dictionaries.isEmpty()) {
                // maps dictionary values to their export codes
                valueConverter = new ValueConverter<UcValue>(){

                    @Override
                    public Object convert(UcValue value) {
                        // Empty values, except booleans, become an empty string. For a dictionary
                        // value type the text is looked up: if Energy maps to energy, the result
                        // is "energy" with quotes, while a text missing from the dictionary gives
                        // an empty string. The quotes are left off when the name is in
                        // integerJsonTypes. Value types without a dictionary return null.
                        String valueTypeName = value.getValueType().getName();
                        if (value.isEmpty() && value.getValueType().getMetaType().getId() != Constants.METATYPE_BOOLEAN) {
                            return "";
                        }
                        if (dictionaries.containsKey(valueTypeName)) {
                            Map dictionary = (Map)dictionaries.get(valueTypeName);
                            String convertedValue = (String)dictionary.get(((UcValueText)value).getText());
                            if (convertedValue == null) {
                                return "";
                            }
                            boolean integerJsonType = integerJsonTypes.contains(valueTypeName);
                            return (integerJsonType ? "" : "\"") + convertedValue + (integerJsonType ? "" : "\"");
                        }
                        return null;
                    }
                };
            }
            // Change info is written into the value tree before serialization, so it appears in
            // the JSON. Incidents and incident requests get none.
            if (isNew || changed) {
                if ("SOPKA_SUBJECT".equals(className)) {
                    this.trackChanges(session, isNew, mainValue, "subject", "\u0441\u0443\u0431\u044a\u0435\u043a\u0442");
                } else if ("SOPKA_OBJECT".equals(className)) {
                    this.trackChanges(session, isNew, mainValue, "object", "\u043e\u0431\u044a\u0435\u043a\u0442");
                } else if ("SOPKA_SYSTEM".equals(className)) {
                    this.trackChanges(session, isNew, mainValue, "system", "\u0441\u0438\u0441\u0442\u0435\u043c\u0430");
                }
            }
            // The serialized value is wrapped in braces to form one JSON object whose single
            // top-level entry holds the object. The next steps parse it and keep only that entry's
            // value, so {"subject": {...}} becomes the inner map.
            String json = "{" + sopkaObject.getValue().toJson(false, true, 1, valueConverter) + "}";
            ObjectMapper objectMapper = new ObjectMapper();
            Map<Object, Object> jsonMap = objectMapper.readValue(json, Map.class);
            jsonMap = (Map<Object, Object>) jsonMap.values().toArray()[0];
            // The JSON id carries the external id when one exists; otherwise the key is dropped,
            // so objects without an external id carry no id.
            if (StringUtils.isNotBlank(sopkaObject.getExternalId())) {
                jsonMap.put("id", sopkaObject.getExternalId());
            } else {
                jsonMap.remove("id");
            }
            if ("SOPKA_INCIDENT".equals(className)) {
                Map<String, ?> impacts;
                // Only the impacts entry named after the incident type survives, with
                // controlCenters mapped to the botnets entry. Type ddosAttacks with impacts
                // {ddosAttacks, botnets} leaves {ddosAttacks}. With no type at all, every entry is
                // removed.
                String incidentType = (String) jsonMap.get("type");
                if (StringUtils.equals(incidentType, "controlCenters")) {
                    incidentType = "botnets";
                }
                // keep only the impacts of the incident's own type
                if ((impacts = (Map<String, ?>) jsonMap.get("impacts")) != null) {
                    Iterator<String> impactsIterator = impacts.keySet().iterator();
                    while (impactsIterator.hasNext()) {
                        if (impactsIterator.next().equals(incidentType)) continue;
                        impactsIterator.remove();
                    }
                }
            }
            json = objectMapper.writeValueAsString(jsonMap);
            sopkaObject.setJson(json);
            // The object returned by saveUcObject replaces the local reference, so the
            // notification and the user action below use its id and class id.
            sopkaObject = this.saveUcObject(session, sopkaObject);
            if ("SOPKA_INCIDENTREQUEST".equals(className)) {
                // A new request always notifies; an existing one notifies only when the
                // responsible value changed and both the responsible and its fio value are filled.
                // The item is prepared for the responsible user, sent as the session user and
                // points at the request. Its description template gets the fio for :param1 and the
                // request number for :param2. A null item from prepareNotificationItem means
                // nothing is saved.
                boolean sendNotification = isNew;
                UcValueUuid responsibleValue = mainValue.getValueByValueTypeName("incidentrequest_responsible", UcValueUuid.class);
                UcValueText responsibleFioValue = mainValue.getValueByValueTypeName("incidentrequest_responsiblefio", UcValueText.class);
                if (!sendNotification) {
                    sendNotification = responsibleValue.isChanged() && !responsibleValue.isEmpty() && !responsibleFioValue.isEmpty();
                }
                if (sendNotification) {
                    NotificationController notificationController = this.getController("Notification", NotificationController.class);
                    SozNotificationItem notificationItem = notificationController.prepareNotificationItem("assignIncidentRequestResponsible", responsibleValue.getObjectId(), null);
                    if (notificationItem != null) {
                        notificationItem.getUserId().setObjectId(session.getUcSession().getUserId());
                        notificationItem.getUserDescription().setText(session.getUcSession().getUserDesignation());
                        notificationItem.getObjectId().setValue(sopkaObject.getId());
                        String requestNumber = mainValue.getValueByValueTypeName("incidentrequest_number", UcValueText.class).getText();
                        notificationItem.getObjectDescription().setText(requestNumber);
                        notificationItem.getDescription().setText(StringUtils.replace(StringUtils.replace(SozNotificationType.getOperationDescription("assignIncidentRequestResponsible"), ":param1", responsibleFioValue.getText()), ":param2", requestNumber));
                        this.saveUcObject(session, notificationItem);
                    }
                }
            }
            success = true;
            return sopkaObject;
        }
        catch (Exception exc) {
            // Every failure, a SOZException included, is rethrown as ERROR_DATABASE_ACCESS with
            // the cause attached.
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            // Runs after both return and throw. On success the create or edit is recorded through
            // UserActionController; on failure the semicolon line described at
            // userOperationsLogger is written. The operation is chosen from isNew alone.
            if (success) {
                UserActionController userActionController = this.getController("UserAction", UserActionController.class);
                userActionController.addUserAction(sopkaObject.getClassId(), String.valueOf(isNew ? Constants.OPERATION_GENERAL_CREATE : Constants.OPERATION_GENERAL_EDIT), session.getUcSession().getUserDesignation(), objectDesignation, true, null, null);
            } else {
                userOperationsLogger.info(new StringBuilder().append("100;").append(className).append(";").append(isNew ? Constants.OPERATION_GENERAL_CREATE : Constants.OPERATION_GENERAL_EDIT).append(";").append(Constants.OPERATION_STATE_NOK).append(";").append(session.getUcSession().getUserDesignation()).append(";").append(session.getUcSession().getOrgunitId()).append(";").append(objectDesignation).toString());
            }
        }
    }

    /**
     * Appends a timestamped line to <prefix>_updateInfo_who, separated from earlier text by a
     * newline. The line is built from one of two fixed texts chosen by isNew, the class
     * designation and the session user. It also sets <prefix>_updateInfo_datetime to now. With
     * prefix subject, the values are subject_updateInfo_who and subject_updateInfo_datetime inside
     * subject_updateInfo, and both must exist on the class.
     */
    private void trackChanges(SOZSessionData session, boolean isNew, UcValueComposition mainValue, String objectValuePrefix, String objectClassDesignation) {
        UcValueText changesValue = mainValue.getValueByValueTypeName(objectValuePrefix + "_updateInfo", UcValueComposition.class).getValueByValueTypeName(objectValuePrefix + "_updateInfo_who", UcValueText.class);
        String changes = DateTimeUtils.dateTimeDisplayFormat().format(new Date()) + ": " + (isNew ? "\u0441\u043e\u0437\u0434\u0430\u043d\u0438\u0435" : "\u0440\u0435\u0434\u0430\u043a\u0442\u0438\u0440\u043e\u0432\u0430\u043d\u0438\u0435") + " \u0437\u0430\u043f\u0438\u0441\u0438 \u043e\u0431 \u043e\u0431\u044a\u0435\u043a\u0442\u0435 \u0421\u041e\u041f\u041a\u0410 \u0442\u0438\u043f\u0430 " + objectClassDesignation + ", " + session.getUcSession().getUserDesignation();
        changesValue.setText((!changesValue.isEmpty() ? changesValue.getText() + "\n" : "") + changes);
        UcValueDateTime changesDateTimeValue = mainValue.getValueByValueTypeName(objectValuePrefix + "_updateInfo", UcValueComposition.class).getValueByValueTypeName(objectValuePrefix + "_updateInfo_datetime", UcValueDateTime.class);
        changesDateTimeValue.setValue(new Date());
    }

    /**
     * Deletes a SOPKA object. Subjects and objects are first checked for any UC_VALUEUUID row with
     * their OBJECTID, and if one exists the delete is refused with error 10030. That SOZException
     * is rethrown as is, while other failures become ERROR_DATABASE_ACCESS. The inner finally
     * closes the check's connection before deleteUcObject runs, and the outer finally logs the
     * outcome as saveSopkaObject does.
     */
    public void deleteSopkaObject(SOZSessionData session, UcObject sopkaObject) throws SOZException {
        boolean success = false;
        String objectDesignation = SopkaController.getObjectDesignation(sopkaObject);
        try {
            if (sopkaObject.getUcClass().getName().equals("SOPKA_OBJECT") || sopkaObject.getUcClass().getName().equals("SOPKA_SUBJECT")) {
                Connection connection = null;
                ResultSet resultSet = null;
                try {
                    DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
                    connection = dataSource.getConnection();
                    PreparedStatement statement = connection.prepareStatement(SQLBuilder.prepareQuery("select VALUEUUIDID from UC_VALUEUUID where OBJECTID = ?"));
                    statement.setString(1, sopkaObject.getId());
                    resultSet = statement.executeQuery();
                    if (resultSet.next()) {
                        throw new SOZException(10030, "\u0423\u0434\u0430\u043b\u0435\u043d\u0438\u0435 \u043d\u0435\u0432\u043e\u0437\u043c\u043e\u0436\u043d\u043e, \u043d\u0430\u0439\u0434\u0435\u043d\u044b \u0441\u0441\u044b\u043b\u043a\u0438 \u043d\u0430 \u043e\u0431\u044a\u0435\u043a\u0442", true);
                    }
                }
                finally {
                    if (resultSet != null) {
                        try {
                            resultSet.close();
                        }
                        catch (Exception ex) {
                            // empty catch block
                        }
                    }
                    if (connection != null) {
                        try {
                            connection.close();
                        }
                        catch (Exception ex) {
                            // empty catch block
                        }
                    }
                }
            }
            this.deleteUcObject(session, sopkaObject);
            success = true;
        }
        catch (Exception exc) {
            if (exc instanceof SOZException) {
                throw (SOZException) exc;
            }
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (success) {
                UserActionController userActionController = this.getController("UserAction", UserActionController.class);
                userActionController.addUserAction(sopkaObject.getClassId(), String.valueOf(Constants.OPERATION_GENERAL_DELETE), session.getUcSession().getUserDesignation(), objectDesignation, true, null, null);
            } else {
                userOperationsLogger.info(new StringBuilder().append("100;").append(sopkaObject.getUcClass().getName()).append(";").append(Constants.OPERATION_GENERAL_DELETE).append(";").append(Constants.OPERATION_STATE_NOK).append(";").append(session.getUcSession().getUserDesignation()).append(";").append(session.getUcSession().getOrgunitId()).append(";").append(objectDesignation).toString());
            }
        }
    }

    /**
     * Returns the number for each OBJECTID of the incident requests matching three conditions:
     * userId is the responsible, the status list item has index 2, and the parameters list
     * contains the item for the given class. Results are ordered by number text. Each request's
     * values are reached by joining UC_VALUE rows, found through the value type name, to the typed
     * value tables. Unmapped class names put -1 into the query.
     */
    public Map<String, String> getProcessingSopkaRequests(String className, String userId) throws SOZException {
        logger.info("SopkaController >> getSopkaClasses");
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            int paramsIndex = className.equals("SOPKA_SUBJECT") ? INCIDENTREQUEST_PARAM_SUBJECT : (className.equals("SOPKA_OBJECT") ? INCIDENTREQUEST_PARAM_OBJECT : (className.equals("SOPKA_SYSTEM") ? INCIDENTREQUEST_PARAM_SYSTEM : (className.equals("Class_User") ? INCIDENTREQUEST_PARAM_RESPONSIBLE : -1)));
            PreparedStatement statement = connection.prepareStatement(SQLBuilder.prepareQuery("select vnumber.OBJECTID, tnumber.TEXT \nfrom \nUC_OBJECT increq \njoin UC_VALUE vresp on vresp.OBJECTID = increq.OBJECTID and vresp.VALUETYPEID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'incidentrequest_responsible') \njoin UC_VALUEUUID resp on resp.valueuuidid = vresp.VALUEID \njoin UC_VALUE vnumber on vnumber.OBJECTID = increq.OBJECTID and vnumber.VALUETYPEID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'incidentrequest_number') \njoin UC_VALUETEXT tnumber on tnumber.valuetextid = vnumber.VALUEID \njoin UC_VALUE statusv on statusv.OBJECTID = increq.OBJECTID and statusv.VALUETYPEID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'incidentrequest_status') \njoin UC_VALUELISTLISTITEM statusvli on statusvli.VALUELISTID = statusv.VALUEID \njoin UC_LISTITEM statusli on statusvli.LISTITEMID = statusli.LISTITEMID \njoin UC_VALUE paramsv on paramsv.OBJECTID = increq.OBJECTID and paramsv.VALUETYPEID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'incidentrequest_parameters') \njoin UC_VALUELISTLISTITEM paramsvli on paramsvli.VALUELISTID = paramsv.VALUEID \njoin UC_LISTITEM paramsli on paramsvli.LISTITEMID = paramsli.LISTITEMID \nwhere \nincreq.CLASSID = (select CLASSID from UC_CLASS where NAME = 'SOPKA_INCIDENTREQUEST') and \nparamsli.LISTITEMINDEX = " + paramsIndex + " and \nstatusli.LISTITEMINDEX = 2 and \nresp.OBJECTID = ? \norder by \ntnumber.TEXT"));
            statement.setString(1, userId);
            resultSet = statement.executeQuery();
            LinkedHashMap<String, String> sopkaRequests = new LinkedHashMap<String, String>();
            while (resultSet.next()) {
                sopkaRequests.put(resultSet.getString("OBJECTID"), resultSet.getString("TEXT"));
            }
            return sopkaRequests;
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Computes the next incident request number: the greatest stored text of the value type plus
     * one, padded to eight digits. 00000041 gives 00000042. max compares text, which orders padded
     * numbers of equal width numerically. Stored text that is not a number makes parseInt fail,
     * and the call then ends with ERROR_DATABASE_ACCESS.
     */
    public String getIncidentRequestNextNumber(String valueTypeName) throws SOZException {
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(SQLBuilder.prepareQuery("select max(TEXT) from UC_VALUETEXT vt join UC_VALUE v on vt.VALUETEXTID = v.VALUEID where v.VALUETYPEID = (select VALUETYPEID from UC_VALUETYPE where NAME = ?)"));
            statement.setString(1, valueTypeName);
            resultSet = statement.executeQuery();
            // An aggregate without grouping returns one row, so with no values the empty case
            // shows up as SQL NULL. wasNull then turns it into 0, and the result is 00000001.
            String maxNumber = resultSet.next() ? resultSet.getString(1) : "0";
            if (resultSet.wasNull()) {
                maxNumber = "0";
            }
            int nextNumber = Integer.parseInt(maxNumber) + 1;
            DecimalFormat decimalFormat = new DecimalFormat("00000000");
            return decimalFormat.format(nextNumber);
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Returns each row of the named request table for requestId as an ExternalObject of OBJECT_ID
     * and JSON, in POSITION order. A table name cannot be bound as a parameter, so it goes into
     * the text through quotePostgresTableName.
     */
    public List<ExternalObject> getExternalObjects(String tableName, String requestId) throws SOZException {
        logger.info("SopkaController >> getExternalObjects --> tableName: " + tableName + ", requestId: " + requestId);
        ArrayList<ExternalObject> result = new ArrayList<ExternalObject>();
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            PreparedStatement statement = connection.prepareStatement(SQLBuilder.prepareQuery("select OBJECT_ID, JSON from " + quotePostgresTableName(tableName) + " where REQUEST_ID = ? order by POSITION"));
            statement.setString(1, requestId);
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                result.add(new ExternalObject(resultSet.getString("OBJECT_ID"), resultSet.getString("JSON")));
            }
            return result;
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Inserts one row per object into the named table with REQUEST_ID, OBJECT_ID, a POSITION
     * counting from 0 in list order, and the Gson JSON; getExternalObjects and the incident
     * readers rely on that POSITION for order. A NeurodatIncident also gets a new SOPKA_INCIDENT
     * saved through saveSopkaObject, whose id becomes OBJREF; other objects get SQL NULL. The one
     * prepared statement is reused, with every parameter rebound for each row.
     */
    public void saveExternalObjects(SOZSessionData session, String tableName, String requestId, List<IExternalObject> objects) throws SOZException {
        logger.info("SopkaController >> saveExternalObjects --> tableName: " + tableName + ", requestId: " + requestId + ", objectsAmount: " + objects.size());
        Connection connection = null;
        PreparedStatement preparedStatement = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            Gson gson = TextUtils.getGson();
            preparedStatement = connection.prepareStatement(SQLBuilder.prepareQuery("insert into " + quotePostgresTableName(tableName) + "(REQUEST_ID, OBJECT_ID, POSITION, JSON, OBJREF) values(?, ?, ?, ?, ?)"));
            int position = 0;
            for (IExternalObject object : objects) {
                preparedStatement.setString(1, requestId);
                preparedStatement.setString(2, object.getId());
                preparedStatement.setInt(3, position++);
                preparedStatement.setString(4, gson.toJson(object));
                if (object instanceof NeurodatIncident) {
                    UcObject incident = this.createEmptyUcObject(Constants.SOPKA_DOMAINID, "SOPKA_INCIDENT");
                    this.fillNeurodatIncidentFields((NeurodatIncident) object, incident);
                    incident = this.saveSopkaObject(session, incident);
                    preparedStatement.setString(5, incident.getId());
                } else {
                    preparedStatement.setNull(5, Types.VARCHAR);
                }
                preparedStatement.executeUpdate();
            }
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (preparedStatement != null) {
                try {
                    preparedStatement.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Creates an incidentRequestDeadline notification for each incident request that meets four
     * conditions. Its status item index differs from IncidentRequestStatus.CLOSED, its deadline
     * plus requestdeadline_warningdays days lies in the past, it has a responsible user, and
     * SOZ_NOTIFICATIONITEM holds no notification of that operation referencing it. With 3 warning
     * days and a deadline of 1 March 12:00, the request is picked after 4 March 12:00. The
     * description template gets the fio, the day count and the number.
     */
    public void prepareIncidentRequestDeadlineNotifications(UcSession session) {
        logger.info("SopkaController >> prepareIncidentRequestDeadlineNotifications");
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            // The property defaults to "0" and must be an integer: it is parsed into the interval,
            // and a non-numeric value ends the call with ERROR_DATABASE_ACCESS.
            String requestDeadlineWarningDays = ApplicationProperties.getSystemProperty("requestdeadline_warningdays", "0");
            resultSet = connection.createStatement().executeQuery("select increq.OBJECTID, numbert.TEXT as NUMBER, resp.OBJECTID as RESPONSIBLE, respfio.TEXT as RESPONSIBLEFIO \nfrom \nUC_OBJECT increq \njoin UC_VALUE deadlinev on deadlinev.OBJECTID = increq.OBJECTID and deadlinev.VALUETYPEID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'incidentrequest_deadlinedatetime') \njoin UC_VALUEDATETIME deadline on deadline.VALUEDATETIMEID = deadlinev.VALUEID \njoin UC_VALUE numberv on numberv.OBJECTID = increq.OBJECTID and numberv.VALUETYPEID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'incidentrequest_number') \njoin UC_VALUETEXT numbert on numbert.VALUETEXTID = numberv.VALUEID \njoin UC_VALUE respv on respv.OBJECTID = increq.OBJECTID and respv.VALUETYPEID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'incidentrequest_responsible') \njoin UC_VALUEUUID resp on resp.VALUEUUIDID = respv.VALUEID \njoin UC_VALUE respfiov on respfiov.OBJECTID = increq.OBJECTID and respfiov.VALUETYPEID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'incidentrequest_responsiblefio') \njoin UC_VALUETEXT respfio on respfio.VALUETEXTID = respfiov.VALUEID \njoin UC_VALUE statusv on statusv.OBJECTID = increq.OBJECTID and statusv.VALUETYPEID = (select VALUETYPEID from UC_VALUETYPE where NAME = 'incidentrequest_status') \njoin UC_VALUELISTLISTITEM statusvli on statusvli.VALUELISTID = statusv.VALUEID \njoin UC_LISTITEM statusli on statusvli.LISTITEMID = statusli.LISTITEMID \nwhere \nincreq.classid = (select classid from UC_CLASS where NAME = 'SOPKA_INCIDENTREQUEST') \nand deadline.VALUE + interval '" + Integer.parseInt(requestDeadlineWarningDays) + " day' < now()::timestamp \nand statusli.LISTITEMINDEX <> " + IncidentRequestStatus.CLOSED.value() + " \nand resp.OBJECTID is not null \nand not exists ( \nselect ni.OBJECTID from SOZ_NOTIFICATIONITEM ni \nwhere \nni.NOTIFICATIONTYPEID in (select OBJECTID from SOZ_NOTIFICATIONTYPE where OPERATION = '" + "incidentRequestDeadline" + "') \nand ni.REFOBJECTID = increq.OBJECTID \n)");
            while (resultSet.next()) {
                String objectId = resultSet.getString("OBJECTID");
                String number = resultSet.getString("NUMBER");
                String userId = resultSet.getString("RESPONSIBLE");
                String userFio = resultSet.getString("RESPONSIBLEFIO");
                NotificationController notificationController = this.getController("Notification", NotificationController.class);
                SozNotificationItem notificationItem = notificationController.prepareNotificationItem("incidentRequestDeadline", userId, null);
                // prepareNotificationItem may return null for the user; such rows are skipped
                // without a notification.
                if (notificationItem == null) continue;
                notificationItem.getUserId().setObjectId(session.getUserId());
                notificationItem.getUserDescription().setText(session.getUserDesignation());
                notificationItem.getObjectId().setValue(objectId);
                notificationItem.getObjectDescription().setText(number);
                notificationItem.getDescription().setText(StringUtils.replace(StringUtils.replace(StringUtils.replace(SozNotificationType.getOperationDescription("incidentRequestDeadline"), ":param1", userFio), ":param2", requestDeadlineWarningDays), ":param3", number));
                // The item is saved through the object manager with the given UcSession, which
                // also supplies the sender's id and designation above.
                this.getObjectManager().saveObject(session, notificationItem);
            }
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Reads address data from the SQLite file named by application_settings.fias and returns a map
     * of id to display name. The addressobject table is keyed by aoguid and shows shortname.
     * formalname, plus postalcode-oktmo after a bar. Other tables use extid and the trimmed
     * formalname. A parentTable restricts rows to the children of parentId, level > 0 adds an
     * aolevel filter, and results are sorted by formalname.
     */
    public Map<String, String> getFiasData(String table, int level, String parentTable, String parentId) throws SOZException {
        File sqlite = new File(ApplicationProperties.getSystemProperty("application_settings.fias"));
        Connection  connection  = null;
        ResultSet   resultSet   = null;
        try {
            // Loads the SQLite JDBC driver class so DriverManager can open the jdbc:sqlite: URL.
            Class.forName("org.sqlite.JDBC");
            logger.info("fias connection: jdbc:sqlite:" + sqlite.getAbsolutePath() + ", fias DB exists: " + sqlite.exists());
            connection = DriverManager.getConnection("jdbc:sqlite:" + sqlite.getAbsolutePath());
            
            Map<String, String> federalDistricts = new LinkedHashMap<String, String>();
            // With addressobject as the parent, the join is parent.aoguid = ? and parent.aoid =
            // obj.parentguid. With any other parent table, it is parent.extid = ? and parent.id =
            // obj.federaldistrict. Table names are quoted through quoteIdentifier, and level is an
            // int, so its text is always a number.
            String query = "select obj." + ("addressobject".equals(table) ? "aoguid" : "extid") + ", obj.formalname " + ("addressobject".equals(table) ? ", obj.shortname, obj.postalcode || '-' || obj.oktmo " : "") + "from " + quoteIdentifier(table) + " obj " + (parentTable != null ? "join " + quoteIdentifier(parentTable) + " parent on parent." + ("addressobject".equals(parentTable) ? "aoguid" : "extid") + " = ? and parent." + ("addressobject".equals(parentTable) ? "aoid" : "id") + " = obj." + ("addressobject".equals(parentTable) ? "parentguid" : "federaldistrict") + " " : "") + "where 1=1 " + (level > 0 ? "and obj.aolevel = " + level + " " : "") + "order by obj.formalname asc";
            PreparedStatement statement = connection.prepareStatement(query);
            if (parentTable != null) {
                statement.setString(1, parentId);
            }
            resultSet = statement.executeQuery();
            while (resultSet.next()) {
                String id = resultSet.getString(1);
                String name = resultSet.getString(2);
                String additionalInfo = null;
                if ("addressobject".equals(table)) {
                    String shortName = resultSet.getString(3);
                    // Short name st and formal name Main give st. Main. With postal code 123456
                    // and OKTMO 45000000, the entry is st. Main|123456-45000000. In SQLite, ||
                    // with a NULL operand yields NULL, so a missing part drops the whole suffix.
                    if (StringUtils.isNotBlank(shortName)) {
                        name = shortName.trim() + ". " + name.trim();
                    } else {
                        name = name.trim();
                    }
                    additionalInfo = resultSet.getString(4);
                } else {
                    name = name.trim();
                }
                federalDistricts.put(id, name + (StringUtils.isNotBlank(additionalInfo) ? "|" + additionalInfo : ""));
            }
            resultSet.close();
            return federalDistricts;
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            // Closing runs only when a connection was opened, and a close failure is logged
            // instead of replacing the result.
            if (connection != null) {
                try {
                    if (resultSet != null) {
                        resultSet.close();
                    }
                    if (connection != null) {
                        connection.close();
                    }
                }
                catch (SQLException sqlexc) {
                    logger.error("error", sqlexc);
                }
            }
        }
    }

    /**
     * Wraps a name in double quotes and doubles any quote inside, so a"b becomes "a""b" and cannot
     * end the identifier early.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Splits a schema-qualified name on dots, lowercases each part with Locale.ROOT and quotes it,
     * so Sopka.Neurodat_Incidents becomes "sopka"."neurodat_incidents". This matches how Postgres
     * stores unquoted names in lower case. The -1 limit keeps empty parts, so a trailing dot gives
     * an empty quoted part.
     */
    private static String quotePostgresTableName(String tableName) {
        return Stream.of(tableName.split("\\.", -1)).map(part -> quoteIdentifier(part.toLowerCase(Locale.ROOT))).collect(Collectors.joining("."));
    }

    /**
     * Builds the label used in the user action and failure logs: a class-specific prefix followed
     * by object_name, subject_name, system_name, incidentrequest_number or incident_hrid. Other
     * classes give null.
     */
    public static String getObjectDesignation(UcObject sopkaObject) {
        String className = sopkaObject.getUcClass().getName();
        UcValueComposition mainValue = (UcValueComposition) sopkaObject.getValue();
        return "SOPKA_OBJECT".equals(className) ? "\u041e\u0431\u044a\u0435\u043a\u0442 " + mainValue.getValueByValueTypeName("object_name", UcValueText.class).getText() : ("SOPKA_SUBJECT".equals(className) ? "\u0421\u0443\u0431\u044a\u0435\u043a\u0442 " + mainValue.getValueByValueTypeName("subject_name", UcValueText.class).getText() : ("SOPKA_SYSTEM".equals(className) ? "\u0421\u0438\u0441\u0442\u0435\u043c\u0430 " + mainValue.getValueByValueTypeName("system_name", UcValueText.class).getText() : ("SOPKA_INCIDENTREQUEST".equals(className) ? "\u0417\u0430\u043f\u0440\u043e\u0441 " + mainValue.getValueByValueTypeName("incidentrequest_number", UcValueText.class).getText() : ("SOPKA_INCIDENT".equals(className) ? "\u0418\u043d\u0446\u0438\u0434\u0435\u043d\u0442 " + mainValue.getValueByValueTypeName("incident_hrid", UcValueText.class).getText() : null))));
    }

    /**
     * For each SOPKA_INCIDENT with a REQUESTID but no EXTERNALID, asks
     * SopkaCenterClient.checkRequestId for the external id and saves it on the object. A blank
     * answer leaves the object unchanged, so the same object is queried again on the next call.
     */
    public void loadSopkaIncidentExternalIds(SOZSessionData sessionData) {
        logger.info("SopkaController >> prepareIncidentRequestDeadlineNotifications");
        Connection connection = null;
        ResultSet resultSet = null;
        try {
            DataSource dataSource = (DataSource) InitialContextManager.lookup("java:/comp/env/jdbc/PostgresSopkaDS");
            connection = dataSource.getConnection();
            resultSet = connection.createStatement().executeQuery("select OBJECTID, REQUESTID from UC_OBJECT where CLASSID = (select CLASSID from UC_CLASS where NAME = 'SOPKA_INCIDENT') and REQUESTID is not null and EXTERNALID is null");
            while (resultSet.next()) {
                String objectId = resultSet.getString("OBJECTID");
                String requestId = resultSet.getString("REQUESTID");
                String externalId = SopkaCenterClient.checkRequestId(requestId);
                if (!StringUtils.isNotBlank(externalId)) continue;
                UcObject object = this.getUcObject(objectId);
                object.setExternalId(externalId);
                this.saveUcObject(sessionData, object);
            }
        }
        catch (Exception exc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
        }
        finally {
            if (resultSet != null) {
                try {
                    resultSet.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                }
                catch (Exception ex) {
                    // empty catch block
                }
            }
        }
    }

    /**
     * Always returns null; the methods of this controller take class names from their arguments or
     * from the objects they handle.
     */
    protected String getClassName() {
        return null;
    }
}
