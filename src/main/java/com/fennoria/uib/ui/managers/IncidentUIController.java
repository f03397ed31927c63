/*
 * Serves the incident module's UI requests. perform first requires at least one active item in the
 * incident org-unit list, except for getTaskAmountXML. It then dispatches either to a data proxy,
 * when the request carries a dataController attribute, or by action to form and dialog builders.
 * Handlers load incidents, orders, steps and griib groups through lazily cached IncidentController
 * and OrderController instances or controllers fetched by name, adjust field UI metadata, and pass
 * the objects as request attributes to IncidentUIBuilder or to the dialog and start-form builders
 * here. Each confirmation dialog and the start form get an event manager of their own.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.crypto.CryptoModule;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUser;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozUserRole;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.FileDescriptor;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibActionPlanner;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibGriib;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.IDetailFormValueConverter;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.events.EventManager;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;
import com.fennoria.uib.server.controller.ActionPlannerController;
import com.fennoria.uib.server.controller.IncidentController;
import com.fennoria.uib.server.controller.OrderController;
import com.ui.proxy.smartclient.data.ObjectResultSet;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Контроллер UI-взаимодействий для модуля администрирования работы со списком инцидентов
 * 
 */
public class IncidentUIController extends UIController {
    
    /**
     * Logger used only by calculateIncidentFields, to record failures that it swallows.
     */
    private static Logger logger = Logger.getLogger(IncidentUIController.class);
    
    /**
     * Incident data controller, filled on first call to getDataController and reused afterwards;
     * other code reaches it through that getter, so it is never read while still null.
     */
    private IncidentController dataController;
    /**
     * Order controller cached by getOrderDataController; only loadStepStartDialog uses that
     * getter, while other methods fetch an order controller through getDataController("uibOrder",
     * OrderController.class), which does not touch this field.
     */
    private OrderController orderDataController;
    
    /**
     * Form builder created on first getUIBuilder call with this controller passed to its
     * constructor, then reused for search, task, incident, new-incident and report forms.
     */
    private IncidentUIBuilder uiBuilder;
    
    /**
     * Получить контроллер данных для взаимодействия с сервером и базой данных
     */
    @Override
    public IncidentController getDataController() throws SOZException {
        // The controller is looked up by the name uibIncident only while the field is null; every
        // later call returns the same instance.
        if(dataController == null) {
            dataController = ControllerFactory.getController("uibIncident", IncidentController.class);
        }
        return dataController;
    }
    
    /**
     * Получить построитель UI-форм инцидентов
     */
    public IncidentUIBuilder getUIBuilder() throws SOZException {
        // Built once with this controller as its argument and cached for later calls.
        if(uiBuilder == null) {
            uiBuilder = new IncidentUIBuilder(this);
        }
        return uiBuilder;
    }
    
    /**
     * Получить контроллер данных для взаимодействия с сервером и базой данных ОРД
     */
    public OrderController getOrderDataController() throws SOZException {
        // Looked up by the name uibOrder on first use and cached like the incident controller.
        if(orderDataController == null) {
            orderDataController = ControllerFactory.getController("uibOrder", OrderController.class);
        }
        return orderDataController;
    }
    
    /**
     * Осуществить взаимодействие с клиентом
     * 
     * @param request                        Запрос клиента
     * @return                               Ответ сервера
     * @throws SOZException
     */
    public SOZResponse perform(SOZRequest request) throws SOZException {
        
        try {
            
            UcValueTypeList incidentOrgunitList = (UcValueTypeList) this.getDataController().getValueTypeManager().getValueType(Constants.UIB_DOMAINID, "Type_Incident_Orgunit", true);
            // Для запроса количества задач наличие структуры организации не требуется
            if(((request.getAction() != null && !"getTaskAmountXML".equals(request.getAction())) || (request.getAction() == null)) && incidentOrgunitList.getActiveListItems().isEmpty()) {
                throw new SOZException(Constants.ERROR_SYSTEM, "Для начала работы необходимо создать структуру организации", true);
            }
            
        } catch(UCatalogException ucexc) {
            // A failure while reading the org-unit value type is rewrapped as a system
            // SOZException, so callers only ever see SOZException from this check.
            throw new SOZException(Constants.ERROR_SYSTEM, ucexc);
        }
        
        SOZResponse response = null;
        
        String action = request.getAction();
        
        // A request carrying a dataController attribute goes to processDataControllerProxy
        // whatever its action, before any of the action matches below are tried.
        if(request.hasAttribute("dataController")) {
            response = processDataControllerProxy(request);
        } else if(action.equals("startsearch")) {
            response = processIncidentStartSearch(request);
        } else if(action.equals("searchchild1")) {
            response = processTasksStartSearch(request);
        } else if(action.equals("add")) {
            response = processIncidentNew(request);
        } else if(action.equals("edit") || action.equals("add") || action.equals("view") || action.equals("display")) {
            response = processIncidentEdit(request);
        } else if("delete".equals(action)) {
            response = processObjectDelete(request);
        } else if("start".equals(action)) {
            response = processStart(request);
        } else if("startchild1".equals(action)) {
            response = processStepStart(request);
        } else if("finish".equals(action)) {
            response = processIncidentFinish(request);
        } else if("report".equals(action)) {
            response = processReport(request);
        } else if("helper1".equals(action)) {
            response = processObjectImport(request);
        }
        
        return response;
    }

    private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
        
        // Each branch reads its inputs from request attributes and places its result under a fixed
        // key: dataObject, objectIds, amount, objects, reportResult or result. Branches that build
        // a new SOZResponse replace the one created below; an action listed nowhere returns that
        // empty response.
        String action = request.getAction();
        
        SOZResponse response = new SOZResponse();
        
        if("save".equals(action)) {
            response = new SOZResponse();
            
            UibIncident incident = (UibIncident)request.getAttribute("dataObject");
            
            // saveIncident returns the saved incident, which replaces the local reference and is
            // what the caller receives.
            incident = getDataController().saveIncident(request.getSession(), incident);
            
            response.put("dataObject", incident);
            
        } else if("start".equals(action)) {
            response = new SOZResponse();
            
            UibIncident incident = getDataController().getIncident((String)request.getAttribute("id"));
            OrderController orderController = getDataController("uibOrder", OrderController.class);
            // autoStartOrder reports whether it started the order; only then is the incident
            // reread by id, so the response carries its state after the start rather than the copy
            // loaded before it.
            boolean result = orderController.autoStartOrder(request.getSession(), incident);
            if(result) {
                incident = getDataController().getIncident(incident.getId());
            }
            response.put("dataObject", incident);
            
        } else if("get".equals(action)) {
            response = new SOZResponse();
            
            response.put("dataObject", getDataController().getIncident((String)request.getAttribute("id")));            
            
        } else if("search".equals(action)) {
            
            UibIncident criteriaIncident = (UibIncident)request.getAttribute("criteriaIncident");
            String sortFieldName = (String)request.getAttribute("sortFieldName");
            // sortAscending is false when the attribute is absent; a present value must be a
            // Boolean or the cast throws ClassCastException.
            boolean sortAscending = false;
            if(request.getAttribute("sortAscending") != null) {
                sortAscending = (Boolean)request.getAttribute("sortAscending");
            }
            
            // Only the matching ids are returned here; the loadobjects action is the branch that
            // turns a list of ids into objects.
            response.put("objectIds", getDataController().searchIncidentIds(request.getSession(), criteriaIncident, sortFieldName, sortAscending));
        } else if("getAmount".equals(action)) {
            UibIncident criteriaIncident = (UibIncident)request.getAttribute("criteriaIncident");
            String sortFieldName = (String)request.getAttribute("sortFieldName");
            // Same defaulting as in search: false unless a Boolean attribute is given.
            boolean sortAscending = false;
            if(request.getAttribute("sortAscending") != null) {
                sortAscending = (Boolean)request.getAttribute("sortAscending");
            }
            
            // Takes the same criteria and sort inputs as search but returns only the count, under
            // amount.
            response.put("amount", getDataController().getIncidentAmount(request.getSession(), criteriaIncident, sortFieldName, sortAscending));
        } else if(action.equals("loadobjects")) {
            response = new SOZResponse();
            
            // Unchecked cast: the attribute must hold a List of id strings.
            List<String> objectIds = (List<String>)request.getAttribute("objectIds");
            List<UcObject> objects = getDataController().getIncidentsByIds(objectIds);
            
            response.put("objects", objects);
        } else if(action.equals("searchchild3")) {
            
            response = new SOZResponse();
            
            // searchchild3 returns the user roles of the given order, read through the order
            // controller rather than the incident controller.
            String orderId = (String)request.getAttribute("orderId");
            
            List<UcObject> objects = getDataController("uibOrder", OrderController.class).getOrderUserRolesList(orderId);
            
            response.put("objects", objects);
            
        } else if(action.equals("delete")) {
            
            // delete puts nothing into the response; success is signalled only by returning
            // without an exception.
            UcObject object = (UcObject)request.getAttribute("dataObject");
            
            getDataController().deleteIncident(request.getSession(), object);
            
        }
        else if("report".equals(action)) {
            response.put("reportResult", getDataController().buildIncidentReport((String)request.getAttribute("incidentId")));
        }
        else if("helper2".equals(action) || "sendToEspp".equals(action)) {
            // helper2 and sendToEspp are handled identically: the incident from the request
            // attribute is passed to createIncidentInESPP and its result is returned as
            // dataObject.
            UibIncident incident = getDataController().createIncidentInESPP(request.getSession(), (UibIncident)request.getAttribute("incident"));
            response.put("dataObject", incident);
        }
        else if("takeResponsibility".equals(action)) {
            // The incident is reloaded by id before takeResponsibility, so the operation runs on
            // the stored incident, not on an object sent with the request.
            UibIncident incident = getDataController().takeResponsibility(request.getSession(), getDataController().getIncident((String)request.getAttribute("id")));
            response.put("dataObject", incident);
        }
        else if(action.equals("helper3") || action.equals("helper4")) {
            UibIncident incident = getDataController().getIncident((String)request.getAttribute("id"));
            // The operator-action flag works as a one-time guard: once it is set, every further
            // helper3 or helper4 request for the incident fails with a validation error that
            // carries the incident.
            if(incident.getOperatorActionPerformed().getValue()) {
                throw new SOZException(Constants.ERROR_VALIDATION, "Действие уже выполнено другим пользователем", incident, true);
            }
            
            // Flag, closure comment and optional closure file are set on the freshly loaded
            // incident and saved before the send, so the stored incident already holds them when
            // sendConfirmedIncidentToESPP runs.
            incident.getOperatorActionPerformed().setValue(true);
            String closureComment = (String)request.getAttribute("closureComment");
            FileDescriptor closureFile = request.getAttribute("closureFile", FileDescriptor.class);
            incident.getClosureComment().setText(closureComment);
            if(closureFile != null) {
                try {
                    incident.getFilesDescriptor().add(closureFile);
                } catch(UCatalogException ucexc) {
                    throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
                }
            }
            // helper4 stores workResumed as true and helper3 as false; the send call below gets
            // the opposite boolean, true only for helper3.
            incident.getWorkResumed().setValue(action.equals("helper4"));
            incident = getDataController().saveIncident(request.getSession(), incident);
            incident = getDataController().sendConfirmedIncidentToESPP(request.getSession(), incident, action.equals("helper3"));
            
            response.put("dataObject", incident);
        }
        else if(action.equals("helper5")) {
            UibIncident incident = getDataController().getIncident((String)request.getAttribute("id"));
            // The request is refused when no confirmation is pending (value 0) or the status field
            // for the pending kind already has text. Example: required equals 1 and
            // statusRqConnect is filled, so the request fails; required is 2 and
            // statusRqDisconnect is empty, so it goes on.
            if((incident.getRqConfirmRequired().getValue() == 0 || incident.getRqConfirmRequired().equals(1) && !incident.getStatusRqConnect().isEmpty() || !incident.getRqConfirmRequired().equals(1) && !incident.getStatusRqDisconnect().isEmpty())){
                throw new SOZException(Constants.ERROR_VALIDATION, "Действие уже выполнено другим пользователем", incident, true);
            } else {
                String statusRq = (String)request.getAttribute("statusRq");
                FileDescriptor attachment = request.getAttribute("attachment", FileDescriptor.class);
                // Value 1 writes the status into the connect field; any other non-zero value
                // writes it into the disconnect field.
                if(incident.getRqConfirmRequired().equals(1)) {
                    incident.getStatusRqConnect().setText(statusRq);
                } else {
                    incident.getStatusRqDisconnect().setText(statusRq);
                }
                
                if(attachment != null) {
                    try {
                        incident.getFilesDescriptor().add(attachment);
                    } catch(UCatalogException ucexc) {
                        throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
                    }
                }
                
                // The incident is saved before confirmResourceConnectOrDisconnectToESPP, and the
                // result of that call is what the response returns.
                incident = getDataController().saveIncident(request.getSession(), incident);
                
                incident = getDataController().confirmResourceConnectOrDisconnectToESPP(request.getSession(), incident);
                
                response.put("dataObject", incident);
            }
        }
        else if("getJSONIncidentByIds".equals(action)) {
            try {
                // Both attributes are read as raw Collections and cast unchecked to ids and value
                // types; UCatalogException from the lookup becomes a database-access SOZException.
                Collection<String> objectIds = (Collection<String>)request.getAttribute("objectIds", Collection.class);
                Collection<UcValueType> valueTypes = (Collection<UcValueType>)request.getAttribute("valueTypes", Collection.class);
                ObjectResultSet<UibIncident> incidents = getDataController().getJSONIncidentByIds(objectIds, valueTypes);
                response.put("result", incidents);
            } catch(UCatalogException ucexc) {
                throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
            }
        }
        
        else if(action.equals("getTaskAmountXML")) {
            
            int taskAmount = getDataController().getTaskAmount(request.getSession()); 
                    
            // The reply is an XML string built by concatenation with status 0. Example: 5 tasks
            // give <response><status>0</status><taskAmount>5</taskAmount></response>; an int count
            // needs no escaping.
            response.put("result", "<response><status>0</status><taskAmount>" + taskAmount + "</taskAmount></response>");
        }
        
        return response;
    }
    
    private SOZResponse processIncidentStartSearch(SOZRequest request) throws SOZException {
        
        // A taskId parameter is echoed back with an underscore and the current milliseconds
        // appended, e.g. inc becomes inc_1234567, so two calls made in different milliseconds get
        // different task ids.
        SOZResponse response = getUIBuilder().loadIncidentSearchForm(request);
        
        if(request.get("taskId") != null) {
            response.put("taskId", request.get("taskId") + "_" + System.currentTimeMillis());
        }
        
        return response;
    }
    
    private SOZResponse processTasksStartSearch(SOZRequest request) throws SOZException {
        
        // Same as the incident search handler, but the builder loads the tasks search form.
        SOZResponse response = getUIBuilder().loadTasksSearchForm(request);
        
        if(request.get("taskId") != null) {
            response.put("taskId", request.get("taskId") + "_" + System.currentTimeMillis());
        }
        
        return response;
    }
    
    private SOZResponse processIncidentEdit(SOZRequest request) throws SOZException {
        
        // The id comes from the request parameter first and falls back to the id attribute when
        // the parameter is null or empty.
        String incidentId = request.get("id");
        
        if(incidentId == null || "".equals(incidentId)) {
            incidentId = (String)request.getAttribute("id");
        }
        
        UibIncident incident = getDataController().getIncident(incidentId);
        
        // Установка конвертеров значений текстовых полей для форм инцидента
        configureIncidentFields(incident, request);
        
        // Расчитать значения ряда полей инцидента
        calculateIncidentFields(incident, request);
        
        // A user who asks for edit without admin access to the incident is switched to display
        // before the form is built, so the builder only sees display for that user.
        if(request.getAction().equals("edit") && !getDataController().checkAdminAccessToIncident(request.getSession(), incident)) {
            request.put("action", "display");
        }
        
        request.setAttribute("incident", incident);
        
        // A blank step object is created in the UIB domain and handed to the builder as
        // incidentStep together with the incident.
        UibStep incidentStep = getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, UibStep.class);
        request.setAttribute("incidentStep", incidentStep);
        
        SOZResponse response = getUIBuilder().loadIncidentForm(request);
        // The form title is the incident number plus the ESPP number in parentheses when one
        // exists; e.g. number 17 with ESPP number E5 gives "17 (E5)", and without it just "17".
        String taskTitle = incident.getInumber().getText() + (!incident.getEsppNumber().isEmpty() ? " (" + incident.getEsppNumber().getText() + ")" : "");
        response.getWrapper().setTitle(taskTitle);
        
        return response;
    }
    
    private SOZResponse processIncidentNew(SOZRequest request) throws SOZException {
        
        // The new incident is not saved here; it only gets defaults written as list indexes: type
        // 1, category 0, influence 2, state 0 and source 0.
        UibIncident incident = (UibIncident)getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, "Class_Incident");
        
        incident.getType().setValue(1);
        incident.getCategory().setValue(0);
        incident.getInfluence().setValue(2);
        incident.getState().setValue(0);
        incident.getSource().setValue(0);
        
        Date currentDate = new Date();
        
        // Сдвиг на смещение часового пояса пользователя относительно МСК (в минутах)
        int timeOffsetMin = request.getSession().getUcSession().getMskTimeZoneOffset();
        // A zero offset leaves server time as it is; otherwise the offset in minutes is added,
        // e.g. 120 moves the event time two hours later and -60 one hour earlier.
        if(timeOffsetMin != 0) {
            currentDate = DateTimeUtils.add(currentDate, Calendar.MINUTE, timeOffsetMin);
        }
        
        incident.getEventtime().setValue(currentDate);
        
        CryptoModule cryptoModule = CryptoModule.getInstance();
        try {
            
            // The key is two hex digests joined by a slash: the first from the year-week text of
            // the event date, so incidents of one week share a prefix; the second from the current
            // milliseconds and the object's hash code, to tell incidents within that week apart.
            String objectKey = new String(cryptoModule.toHex(cryptoModule.getDigest(DateTimeUtils.yearWeekFormat().format(currentDate).getBytes())))
            + "/"
            + new String(cryptoModule.toHex(cryptoModule.getDigest((System.currentTimeMillis() + "_" + incident.hashCode()).getBytes())))
            ;
            
            incident.setObjectKey(objectKey);
            
        } catch(Exception exc) {
            // Any failure while building the key becomes a system SOZException, so the form is
            // never returned without an object key.
            throw new SOZException(Constants.ERROR_SYSTEM, exc);
        }
        
        // The session role is cast through Object to SozUserRole; users with global operator
        // rights skip the org-unit restriction below and may choose any unit.
        SozUserRole role = (SozUserRole)(Object)request.getSession().getUcSession().getRole();
        if(!role.isOperatorGlobal()) {
            String roadId = request.getSession().getUcSession().getCompanyId();
            
            // Other users must have a company id in the session. It is stored as the org-unit
            // value, so it must parse as an integer or parseInt throws NumberFormatException.
            if(roadId == null) {
                throw new SOZException(Constants.ERROR_ILLEGAL_PARAMETERS, "Невозможно определить зону ответственности текущего пользователя.", true);
            }
            
            incident.getOrgunit().setValue(Integer.parseInt(roadId));
            // Ограничиваем выбор подразделений для пользователей без глобальных полномочий оператора
            incident.getOrgunit().getValueType().getUIExtension().setReadOnly(true);
        }
        
        UserController userController = getDataController("User", UserController.class);
        SozUser currentUser = userController.getUser(
            request.getSession(), 
            request.getSession().getUcSession().getUserId()
        );
        incident.getInitiator().setText(currentUser.getFio().toUpperCase() + (currentUser.getEmail() != null && !"".equals(currentUser.getEmail().trim()) ? " (" + currentUser.getEmail().trim().toUpperCase() + ")" : ""));
        
        // Сделать поля заполнения подразделения создателя и времени события обязательными
        incident.getOrgunit().getValueType().setMandatory(true);
        incident.getEventtime().getValueType().setMandatory(true);
      
        incident.getFirstFile();
        
        // Установка конвертеров значений текстовых полей для форм инцидента
        configureIncidentFields(incident, request);
        
        // The builder gets the incident only through this request attribute.
        request.setAttribute("incident", incident);
        
        SOZResponse response = getUIBuilder().loadNewIncidentForm(request);
        String taskTitle = "Новый инцидент";
        response.getWrapper().setTitle(taskTitle);
        
        return response;
    }
    
    private void configureIncidentFields(UibIncident incident, SOZRequest request) throws SOZException {
        
        // Установка конвертера текста для вывода в TextArea
        IDetailFormValueConverter esppTextAreaValuesConverter = new EsppTextAreaValuesConverter();
        // One converter instance is shared by five long-text fields: description, griib, griib
        // details, solution and protocol, each set on its text value type.
        incident.getDescription().getValueTypeText().getUIExtension().setDetailFormValueConverter(esppTextAreaValuesConverter);
        incident.getGriib().getValueTypeText().getUIExtension().setDetailFormValueConverter(esppTextAreaValuesConverter);
        incident.getGriibDetails().getValueTypeText().getUIExtension().setDetailFormValueConverter(esppTextAreaValuesConverter);
        incident.getSolution().getValueTypeText().getUIExtension().setDetailFormValueConverter(esppTextAreaValuesConverter);
        incident.getProtocol().getValueTypeText().getUIExtension().setDetailFormValueConverter(esppTextAreaValuesConverter);
        
    }
    
    private void calculateIncidentFields(UibIncident incident, SOZRequest request) throws SOZException {
        
        // The rule name is rewritten to number, colon and name only when a name exists; e.g.
        // number 12 and name Scan become "12: Scan". processIncidentEdit calls this on each
        // freshly loaded incident, so the prefix is added once per load.
        if(!incident.getRuleName().isEmpty()) {
            incident.getRuleName().setText(incident.getRuleNumber().getText() + ": " + incident.getRuleName().getText());
        }
        
        // All planner lookups share one current time shifted by the incident's org unit and one
        // date format with the full month name. Any exception is logged and swallowed, so the form
        // still opens with whatever fields were set before the failure.
        try {
            Date currentDate = IncidentController.shiftDateByRoad(incident.getOrgunit(), new Date(), false);
            DateFormat dateFormat = new SimpleDateFormat("dd MMMMM yyyy HH:mm");
            
            ActionPlannerController actionPlannerController = getDataController("uibActionPlanner", ActionPlannerController.class);
            // Planners are looked up by incident id, kind and the shifted time. Disconnect and
            // connect get a fixed "no request received" sentence when none are found; closure text
            // is left untouched when its list is empty.
            List<UibActionPlanner> confirmDisconnectPlanners = actionPlannerController.getActionPlanners(incident.getId(), "confirm_disconnect", currentDate);
            if(!confirmDisconnectPlanners.isEmpty()) {
                incident.getConfirmDisconnectActions().setText(actionPlanners2String("confirm_disconnect", confirmDisconnectPlanners, dateFormat));
            } else {
                incident.getConfirmDisconnectActions().setText("Запрос на согласование отключения источника инцидента ИБ не поступал");
            }
            
            List<UibActionPlanner> confirmConnectPlanners = actionPlannerController.getActionPlanners(incident.getId(), "confirm_connect", currentDate);
            if(!confirmConnectPlanners.isEmpty()) {
                incident.getConfirmConnectActions().setText(actionPlanners2String("confirm_connect", confirmConnectPlanners, dateFormat));
            } else {
                incident.getConfirmConnectActions().setText("Запрос на согласование подключения источника инцидента ИБ не поступал");
            }
            
            List<UibActionPlanner> confirmClosurePlanners = actionPlannerController.getActionPlanners(incident.getId(), "confirm_closure", currentDate);
            
            if(!confirmClosurePlanners.isEmpty()) {
                incident.getConfirmClosureActions().setText(actionPlanners2String("confirm_closure", confirmClosurePlanners, dateFormat));
            }
            
            // The violation reason is asked from the data controller only when the violation flag
            // is set; otherwise a fixed sentence saying no violation was found is shown.
            if(incident.getProcessingViolation().getValue()) {
                incident.getProcessingViolationReason().setText(getDataController().getProcessingViolationReason(incident));
            } else {
                incident.getProcessingViolationReason().setText("Нарушение порядка реагирования на инцидент ИБ не выявлено");
            }
        } catch(Exception exc) {
            logger.error("Cannot calculate connect / disconnect fields", exc);
        }
    }
    
    private String actionPlanners2String(String actionType, List<UibActionPlanner> actionPlanners, DateFormat dateFormat) {
        // Builds one block of lines per planner, with blocks separated by a blank line; missing
        // dates, names and comments print as " - ". confirm_closure gets its own layout, every
        // other kind shares one layout whose wording depends on the kind.
        StringBuilder actionPlannersSummary = new StringBuilder();
        
        for(UibActionPlanner actionPlanner : actionPlanners) {
            if(actionPlannersSummary.length() > 0) {
                actionPlannersSummary.append("\n\n");
            }
            if("confirm_closure".equals(actionType)) {
                actionPlannersSummary.append("Запрос на подтверждение закрытия получен: " + (actionPlanner.getStartDate() != null ? dateFormat.format(actionPlanner.getStartDate()) : " - " ) + "\n");
                actionPlannersSummary.append("Срок исполнения: " + (actionPlanner.getPlannedEndDate() != null ? dateFormat.format(actionPlanner.getPlannedEndDate()) : " - " ) + "\n");
                actionPlannersSummary.append("Рассмотрение запроса на подтверждение закрытия выполнил (а): " + (actionPlanner.getUserDesignation() != null ? actionPlanner.getUserDesignation() : " - ") + "\n");
                actionPlannersSummary.append("Результат подтверждения закрытия: " + (actionPlanner.getUserComment() != null ? actionPlanner.getUserComment() : " - ") + "\n");
                actionPlannersSummary.append("Дата фактической отработки запроса: " + (actionPlanner.getEndDate() != null ? dateFormat.format(actionPlanner.getEndDate()) : " - ") + "\n");
                actionPlannersSummary.append("Задержка отработки: " + (actionPlanner.isDelayed() ? "Да" : "Нет"));
            } else {
                // Kind to wording: confirm_disconnect gives disconnection,
                // confirm_unapproveddisconnect gives operative disconnection, and any other kind
                // gives connection.
                String action = "confirm_disconnect".equals(actionType) ? "отключения" : "confirm_unapproveddisconnect".equals(actionType) ? "оперативного отключения" : "подключения";
                // Without an initiator, the text reports a missing responsible person for the
                // consequence-removal task when the kind is confirm_connect and for the
                // containment task for every other kind.
                actionPlannersSummary.append("Запрос на согласование " + action + " источника инцидента ИБ сформировал (а): " + (actionPlanner.getInitiatorUserDesignation() != null ? actionPlanner.getInitiatorUserDesignation() : " отсутствует ответственный по заданию на " + ("confirm_connect".equals(actionType) ? "устранение последствий" : "сдерживание")) + "\n");
                actionPlannersSummary.append("Запрос получен: " + (actionPlanner.getStartDate() != null ? dateFormat.format(actionPlanner.getStartDate()) : " - " ) + "\n");
                // Operative disconnections get no deadline line here and no delay line at the end
                // of the block.
                if(!"confirm_unapproveddisconnect".equals(actionType)) {
                    actionPlannersSummary.append("Срок исполнения: " + (actionPlanner.getPlannedEndDate() != null ? dateFormat.format(actionPlanner.getPlannedEndDate()) : " - " ) + "\n");
                }
                actionPlannersSummary.append("Рассмотрение запроса на согласование " + action + " источника инцидента ИБ выполнил (а): " + (actionPlanner.getUserDesignation() != null ? actionPlanner.getUserDesignation() : " - ") + "\n");
                String actionResult = null;
                String userComment = actionPlanner.getUserComment();
                // A comment containing a line break is split into result (first line) and comment
                // (the rest), both trimmed. Example: "Approved\nby phone" gives result "Approved"
                // and comment "by phone". Without a break the whole text stays the comment and the
                // result prints " - ".
                if(userComment != null) {
                    if(userComment.indexOf("\n") != -1) {
                        actionResult = userComment.substring(0, userComment.indexOf("\n")).trim();
                        userComment = userComment.substring(userComment.indexOf("\n") + 1).trim();
                    }
                }
                actionPlannersSummary.append("Результат согласования: " + (actionResult != null ? actionResult : " - ") + "\n");
                actionPlannersSummary.append("Комментарий исполнителя: " + (userComment != null ? userComment : " - ") + "\n");
                actionPlannersSummary.append("Дата фактической отработки: " + (actionPlanner.getEndDate() != null ? dateFormat.format(actionPlanner.getEndDate()) : " - ") + "\n");
                if(!"confirm_unapproveddisconnect".equals(actionType)) {
                    actionPlannersSummary.append("Задержка отработки: " + (actionPlanner.isDelayed() ? "Да" : "Нет"));
                }
                
            }
        }
        
        return actionPlannersSummary.toString();
    }
    
    private SOZResponse processObjectDelete(SOZRequest request) throws SOZException {
        
        // Nothing is deleted here: the object is loaded by the id parameter and only a yes/no
        // confirmation dialog is returned.
        String id = request.get("id");
        
        UcObject dataObject = getDataController().getUcObject(id);
        
        request.setAttribute("dataObject", dataObject);
        
        return loadDeleteConfirmDialog(request);
    }
    
    private SOZResponse processObjectImport(SOZRequest request) throws SOZException {
        
        // Same pattern as delete: the object is loaded by id and handed to the import confirmation
        // dialog.
        String id = request.get("id");
        
        UcObject dataObject = getDataController().getUcObject(id);
        
        request.setAttribute("dataObject", dataObject);
        
        return loadImportConfirmDialog(request);
    }
    
    private SOZResponse processIncidentFinish(SOZRequest request) throws SOZException {
        
        String id = request.get("id");
        
        UibIncident incident = getDataController().getIncident(id);
        
        // Access is checked before any dialog is built, so a user without rights gets the
        // validation error instead of the closing question.
        if(!getDataController().checkAdminAccessToIncident(request.getSession(), incident) && !getDataController().checkResponsibleUserAccessToIncident(request.getSession(), incident)) {
            // Завершить инцидент может только ответственный за инцидент или администратор подразделения
            throw new SOZException(Constants.ERROR_VALIDATION, "Невозможно завершить инцидент по причине отсутствия доступа к инциденту"
                + " (пользователь д.б. ответственным за инцидент или администратором подразделения, в котором зафиксирован инцидент)", true);
        }
        
        request.setAttribute("dataObject", incident);
        
        return loadIncidentFinishDialog(request);
    }
    
    private SOZResponse processStepStart(SOZRequest request) throws SOZException {
        
        String id = request.get("id");
        
        // The step is loaded through the order controller, then its order and that order's
        // incident are reached through object references, so the access check uses the incident
        // the step belongs to.
        UibStep step = getDataController("uibOrder", OrderController.class).getUibStep(id);
        UibOrder order = (UibOrder)step.getSorder().getObject();
        UibIncident incident = (UibIncident)order.getIncident().getObject();
        
        if(!getDataController().checkAdminAccessToIncident(request.getSession(), incident) && !getDataController().checkResponsibleUserAccessToIncident(request.getSession(), incident) && !getDataController().checkResponsibleUserAccessToStep(request.getSession(), step)) {
            // Запустить шаг может только ответственный за инцидент, за шаг или администратор подразделения
            throw new SOZException(Constants.ERROR_VALIDATION, "Невозможно запустить шаг по причине отсутствия доступа к шагу (пользователь д.б. ответственным за инцидент,"
                + " за шаг или администратором подразделения, в котором зафиксирован инцидент)", true);
        }
        
        request.setAttribute("dataObject", step);
        
        return loadStepStartDialog(request);
    }
    
    private SOZResponse processStart(SOZRequest request) throws SOZException {
        
        // Unlike most handlers, the incident id here is read from a request attribute, not from a
        // parameter.
        String incidentId = (String)request.getAttribute("incidentId");
        
        UibIncident incident = getDataController().getIncident(incidentId);
        OrderController orderController = getDataController("uibOrder", OrderController.class);
        // State index 0 means registration: the order comes from the incident's iorder reference
        // and the griib id from the request. Any other state means processing: the processing
        // order is used and the griib id is read from that order.
        boolean start = incident.getState().getSingleListItem().getIndex() == 0;
        
        UibOrder order = orderController.getUibOrder(start ? incident.getIorder().getObjectId() : incident.getProcessingOrder().getObjectId());
        // Related objects are loaded before the UI metadata is adjusted, and the order is linked
        // back to the incident by id.
        order = (UibOrder)getDataController().loadRelatedObjects(order);
        
        order.getGriibId().getValueType().getUIExtension().setReadOnly(true);
        order.getGriibMainUserDesignation().getValueType().getUIExtension().setReadOnly(true);
        order.getMainOrderId().getValueTypeObject().getUIExtension().setShowReference(true);
        order.getIncident().setObjectId(incident.getId());
        
        String griibId = start ? (String)request.getAttribute("griibId") : order.getGriibId().getObjectId();
        List<UcObject> steps = orderController.getOrderStepsList(order.getId());
        
        UserController userController = getDataController("User", UserController.class);
        
        UibGriib griib = (UibGriib)getDataController().getUcObject(griibId);
        
        // Insertion order puts the main user first, then deputies, then members; a user in several
        // roles appears only once, at the first position added.
        Set<String> griibUserIds = new LinkedHashSet<String>();
        
        griibUserIds.add(griib.getMainUserId().getText());
        griibUserIds.addAll(griib.getDeputyUserIds());
        griibUserIds.addAll(griib.getUserIds());
        
        // The ids are joined with commas for getUsersByIds, e.g. a, b and c give "a,b,c"; the
        // users are converted to UcObjects for the responsible lists.
        List<UcObject> users = userController.convertToUcObjects(userController.getUsersByIds(TextUtils.stringCollection2String(griibUserIds, ",")));
        
        if(start) {
            // At registration the order is set as its own main order.
            order.getMainOrderId().setObject(order);
            
            // A separate copy is filtered to the ids that are also operators, for the griib member
            // list; griibUserIds itself stays complete for the responsible lists. Example: users
            // a, b, c with operators b and d leave only b.
            Set<String> mgmtUserIds = new HashSet<String>(griibUserIds);
            
            Set<String> operatorUserIds = userController.getAllOperators();
            Iterator<String> mgmtUserIdsIterator = mgmtUserIds.iterator();
            while(mgmtUserIdsIterator.hasNext()) {
                if(!operatorUserIds.contains(mgmtUserIdsIterator.next())) {
                    mgmtUserIdsIterator.remove();
                }
            }
            
            // An empty operator intersection skips the user lookup and yields an empty list.
            List<UcObject> mgmtUsers = !mgmtUserIds.isEmpty() ? userController.convertToUcObjects(userController.getUsersByIds(TextUtils.stringCollection2String(mgmtUserIds, ","))) : new ArrayList<UcObject>(0);
            
            // Пересчитываем список мандатников ГРИИБ, поскольку в нем нужно показывать только операторов в подсистеме ИБ
            griib.getUsersList(mgmtUsers);
            
            // Подставляем обозначение ответственного ГРИИБ
            order.getGriibMainUserDesignation().setText(griib.getMainUserDesignation().getText());
            
            // Список пользователей ГРИИБ для назначения ответственным
            order.getResponsibleList(users);
            
            // A responsible already set is preselected: its id is mapped to the list item and that
            // item's index becomes the list value.
            if(!order.getResponsible().isEmpty()) {
                order.getResponsibleList().setValue(order.getResponsibleList().getValueTypeList().getListItemById(order.getResponsible().getObjectId()).getIndex());
            }
            
            order.getGriibId().setObject(griib);
            
            // The counter starts at 1 and advances only for steps that stay in the list, so
            // numbers have no gaps; each number is the incident number, a dash and the counter
            // formatted by threeDigitsDecimalFormat.
            int stepIndex = 1;
            
            Iterator<UcObject> stepsIterator = steps.iterator();
            while(stepsIterator.hasNext()) {
                UibStep step = (UibStep)stepsIterator.next();
                int influence = incident.getInfluence().getSingleListItem().getIndex();
                int stepType = step.getType().getSingleListItem().getIndex();
                
                // Type 0 and type 5 steps fill the order's register and close descriptions, with
                // the caption from the step description and the text from its actions, and stay in
                // the list. Among the others, only type 2 steps are kept when the influence index
                // is below 2.
                if(stepType == 0) {
                    order.getRegisterIncidentDescription().getValueType().getUIExtension().setCaption(step.getDescription().getText());
                    order.getRegisterIncidentDescription().getValueType().getUIExtension().setReadOnly(true);
                    order.getRegisterIncidentDescription().setText(step.getActions().getText());
                } else if(stepType == 5) {
                    order.getCloseIncidentDescription().getValueType().getUIExtension().setCaption(step.getDescription().getText());
                    order.getCloseIncidentDescription().getValueType().getUIExtension().setReadOnly(true);
                    order.getCloseIncidentDescription().setText(step.getActions().getText());
                } else if(influence < 2 && stepType != 2) {
                    stepsIterator.remove(); // Не монтируем шаги, которые не показываются для инцидентов, отличных от среднего или высокого воздействия
                } else {
                    step.getStepNumber().setValue(incident.getInumber().getText() + "-" + TextUtils.threeDigitsDecimalFormat.format(stepIndex++));
                    // Список пользователей ГРИИБ для назначения ответственным
                    step.getResponsibleList(users);
                    if(!step.getResponsible().isEmpty()) {
                        step.getResponsibleList().setValue(step.getResponsibleList().getValueTypeList().getListItemById(step.getResponsible().getObjectId()).getIndex());
                    }
                    step.getCanAddAnotherStep().setValue(true);
                }
            }
            
        } else {
            // In processing the griib is loaded again from the order's reference and replaces the
            // object loaded above, before the order is linked to it.
            griib = (UibGriib)getDataController().getUcObject(order.getGriibId().getObjectId());
            
            order.getGriibId().setObject(griib);
            
            UibOrder mainOrder = orderController.getUibOrder(order.getMainOrderId().getObjectId());
            order.getMainOrderId().setObject(mainOrder);
            
            order.getResponsibleDesignation().getValueType().getUIExtension().setReadOnly(true);
            
            String currentUserId = request.getSession().getUcSession().getUserId();
            // Privileged here are the griib main user, any deputy and the order's responsible.
            Set<String> deputyUserIds = griib.getDeputyUserIds();
            // Признак привилегированного доступа
            boolean orderPrivilegedUser = currentUserId.equals(griib.getMainUserId().getText()) || deputyUserIds.contains(currentUserId) || currentUserId.equals(order.getResponsible().getObjectId());
            
            for(UibStep step : BusinessDataHandler.convert2ObjectList(steps, UibStep.class)) {
                int stepType = step.getType().getSingleListItem().getIndex();
                if(stepType == 0) {
                    order.getRegisterIncidentDescription().getValueType().getUIExtension().setCaption(step.getDescription().getText());
                    order.getRegisterIncidentDescription().getValueType().getUIExtension().setReadOnly(true);
                    order.getRegisterIncidentDescription().setText(step.getActions().getText());
                } else if(stepType == 5) {
                    order.getCloseIncidentDescription().getValueType().getUIExtension().setCaption(step.getDescription().getText());
                    order.getCloseIncidentDescription().getValueType().getUIExtension().setReadOnly(true);
                    order.getCloseIncidentDescription().setText(step.getActions().getText());
                } else {
                    // Privileged users get the flag on every ordinary step; loadStartForm sends
                    // that flag to the list as a data field for such users.
                    if(orderPrivilegedUser) {
                        step.getPrivilegedAccess().setValue(true);
                    }
                    
                    if(incident.getState().getSingleListItem().getIndex() < 6) {
                        // Можно добавлять шаги, пока инцидент не дошел до этапа 6
                        step.getCanAddAnotherStep().setValue(true);
                    }
                    // Список пользователей ГРИИБ для назначения ответственным
                    step.getResponsibleList(users);
                    if(!step.getResponsible().isEmpty()) {
                        step.getResponsibleList().setValue(step.getResponsibleList().getValueTypeList().getListItemById(step.getResponsible().getObjectId()).getIndex());
                    }
                }
            }
        }
        
        // loadStartForm reads these four attributes back by name, so the names must match there.
        request.setAttribute("incident", incident);
        request.setAttribute("order", order);
        request.setAttribute("griib", griib);
        request.setAttribute("steps", steps);
        
        SOZResponse response = loadStartForm(request);
        
        // The title prefix is registration for state 0 and processing otherwise, followed by the
        // incident number; it is sent as taskTitle and also set on the wrapper.
        String taskTitle = (start ? "Регистрация инцидента " : "Отработка инцидента ") + incident.getInumber().getText();
        response.put("taskTitle", taskTitle);
        
        response.getWrapper().setTitle(taskTitle);
                
        return response;
    }
    
    private SOZResponse processReport(SOZRequest request) throws SOZException {
        
        UibIncident reportCriteria; 
        try {
            // An empty incident serves only as a criteria holder for the report form; a failure to
            // create it is treated as fatal.
            reportCriteria = BusinessDataHandler.createEmptyObject(Constants.UIB_DOMAINID, UibIncident.class, getDataController().getEntityManager());
        } catch(UCatalogException ucexc) {
            throw new SOZException(Constants.ERROR_FATAL_SYSTEM, ucexc);
        }
        
        // The default period is the last month: closure time holds now and event time holds now
        // minus one calendar month, computed with GregorianCalendar.
        Date now = new Date();
        reportCriteria.getClosuretime().setValue(now);
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(now);
        calendar.add(Calendar.MONTH, -1);
        reportCriteria.getEventtime().setValue(calendar.getTime());
        reportCriteria.getCategory().getValueTypeList().getUIExtension().setEmptyDesignation("все категории");
        reportCriteria.getCategory().getValueType().setMandatory(false);
        reportCriteria.getOrgunitObj().getValueTypeObject().getUIExtension().setEmptyDesignation("Все подразделения");
        reportCriteria.getEventtime().getValueType().getUIExtension().setCaption("Начало периода");
        reportCriteria.getClosuretime().getValueType().getUIExtension().setCaption("Окончание периода");
        reportCriteria.getOrgunitObj().getValueType().getUIExtension().setCaption("Подразделения");
        // All active org units are preselected by copying them into a LinkedHashSet, which keeps
        // the order of the list.
        reportCriteria.getOrgunitList().setListItems(new LinkedHashSet<>(reportCriteria.getOrgunitList().getValueTypeList().getActiveListItems()));
        
        request.setAttribute("reportCriteria", reportCriteria);
        
        SOZResponse response = getUIBuilder().loadReportForm(request);
        response.put("taskTitle", "Состояние ИБ");
        
        // Same taskId echo with a millisecond suffix as the search handlers.
        if(request.get("taskId") != null) {
            response.put("taskId", request.get("taskId") + "_" + System.currentTimeMillis());
        }
        
        return response;
    }
    
    private SOZResponse loadIncidentFinishDialog(SOZRequest request) throws SOZException {
        
        // The question names the incident by number; the incident is attached as the object item
        // of a one-time yes/no dialog handled by IncidentFinishDialog_EventManager.
        UibIncident dataObject = (UibIncident)request.getAttribute("dataObject");
        
        String message = "Закрыть инцидент " + dataObject.getInumber().getText() + "?";
        UIDialogWrapper confirmDialog = UIController.createYesNoDialog("startStep", "Вопрос", message);
        confirmDialog.getProperties().setOneTime(true);
        confirmDialog.getProperties().addAdditionalDescriptionItem("object", dataObject);
        confirmDialog.setEventManager(new IncidentFinishDialog_EventManager());
        
        SOZResponse response = new SOZResponse();
        response.setWrapper(confirmDialog);        
        
        return response;
    }        
    
    private SOZResponse loadStepStartDialog(SOZRequest request) throws SOZException {
        
        // phaseObject is the parent step, loaded only when the step has a parent; otherwise null
        // is attached to the dialog.
        UibStep dataObject = (UibStep)request.getAttribute("dataObject");
        UibStep phaseObject = null;
        if(!dataObject.getParent().isEmpty()) {
            phaseObject = (UibStep)getDataController("uibOrder").getUcObject(dataObject.getParent().getObjectId());
        }
        
        List<UcObject> stepObjects  = getOrderDataController().getOrderStepsList(dataObject.getSorder().getObjectId());
        
        // The start is refused with an info dialog when any step of the same order has state value
        // 2 and a parent. The loop does not stop at the first match, which gives the same result.
        boolean alreadyInProgress = false;
        for(UcObject stepObject:stepObjects) {
            UibStep existingStep = (UibStep)stepObject;
            if(existingStep.getStateValue() == 2 && !existingStep.getParent().isEmpty()) {
                alreadyInProgress = true;
            }
        }
        
        SOZResponse response = new SOZResponse();
        if(alreadyInProgress) {
            UIDialogWrapper stepInfoDialog = createInfoMessageDialog("startStepInfo", 
                                                                     "Информация", 
                                                                     "Шаг не может быть запущен, пока выполняется другой шаг", 
                                                                     new String[] {"close"});
            stepInfoDialog.getProperties().setOneTime(true);
            
            response.setWrapper(stepInfoDialog);
            
            return response;
        }
        
        // The question uses the step's snumber value; the step and its parent are attached for
        // StartStepConfirmDialog_EventManager.
        String message = "Запустить шаг " + dataObject.getSnumber().getStringValue() + "?";
        
        UIDialogWrapper confirmDialog = UIController.createYesNoDialog("startStep", "Вопрос", message);
        confirmDialog.getProperties().setOneTime(true);
        confirmDialog.getProperties().addAdditionalDescriptionItem("object", dataObject);
        confirmDialog.getProperties().addAdditionalDescriptionItem("phaseObject", phaseObject);
        confirmDialog.setEventManager(new StartStepConfirmDialog_EventManager());
        
        response.setWrapper(confirmDialog);        
        
        return response;
    }        
    
    private SOZResponse loadDeleteConfirmDialog(SOZRequest request) throws SOZException {
        
        UibIncident dataObject = (UibIncident)request.getAttribute("dataObject");
        
        String message = "Удалить инцидент " + dataObject.getInumber().getText() + "-" + dataObject.getInumber().getText() + "?";
        UIDialogWrapper deleteConfirmDialog = UIController.createYesNoDialog("deleteIncident", "Вопрос", message);
        deleteConfirmDialog.getProperties().setOneTime(true);
        // The loaded incident is attached as object, and IncidentDeleteConfirmDialog_EventManager
        // handles the answer.
        deleteConfirmDialog.getProperties().addAdditionalDescriptionItem("object", dataObject);
        deleteConfirmDialog.setEventManager(new IncidentDeleteConfirmDialog_EventManager());
        
        SOZResponse response = new SOZResponse();
        response.setWrapper(deleteConfirmDialog);        
        
        return response;
    }
    
    private SOZResponse loadImportConfirmDialog(SOZRequest request) throws SOZException {
        
        UibIncident dataObject = (UibIncident)request.getAttribute("dataObject");
        
        String message = "Импорт?";
        UIDialogWrapper confirmDialog = UIController.createYesNoDialog("deleteIncident", "Вопрос", message);
        confirmDialog.getProperties().setOneTime(true);
        // The object loaded by id is attached as object, and ImportConfirmDialog_EventManager
        // handles the answer.
        confirmDialog.getProperties().addAdditionalDescriptionItem("object", dataObject);
        confirmDialog.setEventManager(new ImportConfirmDialog_EventManager());
        
        SOZResponse response = new SOZResponse();
        response.setWrapper(confirmDialog);        
        
        return response;
    }
    
    private SOZResponse loadStartForm(SOZRequest request) throws SOZException {
        
        // start is worked out again from the incident state, by the same rule as in processStart.
        // The step list must hold at least two entries: the first and last are taken as register
        // and close steps and removed from the shown copy; with fewer, get or remove throws
        // IndexOutOfBoundsException.
        UibIncident incident = (UibIncident)request.getAttribute("incident");
        boolean start = incident.getState().getSingleListItem().getIndex() == 0;
        UibOrder order = (UibOrder)request.getAttribute("order");
        UibGriib griib = (UibGriib)request.getAttribute("griib");
        List<UcObject> allSteps = (List<UcObject>)request.getAttribute("steps");
        List<UcObject> steps = new ArrayList<UcObject>(allSteps);
        List<UcObject> registerAndCloseSteps = new ArrayList<UcObject>(2);
        registerAndCloseSteps.add(steps.get(0));
        registerAndCloseSteps.add(steps.get(steps.size() - 1));
        steps.remove(0);
        steps.remove(steps.size() - 1);
        
        // Griib privilege covers the main user and deputies; order privilege below adds the
        // order's responsible.
        String currentUserId = request.getSession().getUcSession().getUserId();
        Set<String> deputyUserIds = griib.getDeputyUserIds();
        // Признак привилегированного доступа
        boolean griibPrivilegedUser = currentUserId.equals(griib.getMainUserId().getText()) || deputyUserIds.contains(currentUserId);
        boolean orderPrivilegedUser = griibPrivilegedUser || currentUserId.equals(order.getResponsible().getObjectId());
        
        UIFormWrapper orderDetailForm = new UIFormWrapper("incidentStartForm_" + incident.getId());
        orderDetailForm.getData().setDataObject(order);
        orderDetailForm.getProperties().setFormType(com.fennoria.soz.ui.Constants.FORM_TYPE_UNDEFINED);
        // Processing forms are asynchronous and, further down, read-only; the registration form
        // stays editable and gets a Continue action.
        if(!start) {
            orderDetailForm.setAsynchronous(true);
        }
        
        if(start) {
            // Кнопка подтверждения регистрации инцидента
            orderDetailForm.getData().addAction(new Action("continue", "Продолжить"));
        }
        
        // Reopen and Close actions appear only for order-privileged users while the state index is
        // below 7; each is shown but disabled when not allowed.
        if(orderPrivilegedUser && incident.getState().getSingleListItem().getIndex() < 7) {
            
            // Закрыть инцидент можно на этапе 6, если все задания выполнены;
            // вернуть в работу - если есть хотя бы одно выполненное задание
            boolean canCloseIncident = incident.getState().getSingleListItem().getIndex() == 6;
            boolean canResetIncident = false;
            
            // Close stays allowed only at state 6 while no middle step has a state index below 3;
            // reset is allowed once any step has index 3 or more. The loop stops early once close
            // is ruled out and reset is allowed. Example: at state 6, steps with indexes 3 and 1
            // disable close and enable reset.
            for(UibStep step :  BusinessDataHandler.convert2ObjectList(steps, UibStep.class)) {
                if(!canCloseIncident && canResetIncident) {
                    break;
                }
                
                if(step.getState().getSingleListItem().getIndex() < 3) {
                    if(canCloseIncident) {
                        canCloseIncident = false;
                    }
                } else {
                    if(!canResetIncident) {
                        canResetIncident = true;
                    }
                }
            }
            
            Action resetIncidentAction = new Action("open", "Вернуть в работу");
            resetIncidentAction.setDisabled(!canResetIncident);
            orderDetailForm.getData().addAction(resetIncidentAction);
            Action closeIncidentAction = new Action("close", "Закрыть инцидент");
            closeIncidentAction.setDisabled(!canCloseIncident);
            orderDetailForm.getData().addAction(closeIncidentAction);
        }
        
        orderDetailForm.getProperties().setReadOnly(!start);
        
        orderDetailForm.getProperties().addFieldName("Type_Order_GriibMainUserDesignation");
        if(start) {
            orderDetailForm.getProperties().addFieldName("Type_Order_ResponsibleList");
        } else {
            orderDetailForm.getProperties().addFieldName("Type_Order_Protocol");
            order.getProtocol().getValueType().getUIExtension().setHeight(200);
            // Дополнительное поле - отображение назначенного ответственного
            orderDetailForm.getProperties().setColumnAmount(4);
            orderDetailForm.getProperties().addFieldName("Type_Order_ResponsibleDesignation");
        }
        orderDetailForm.getProperties().addFieldName("Type_Order_GriibId");
        orderDetailForm.getProperties().addFieldName("Type_Order_MainOrderId");
        // rowAmount starts at 4 and grows by one for each description field shown, giving the
        // protocol's row span in processing mode; e.g. both descriptions present give 6.
        int rowAmount = 4;
        if(!order.getRegisterIncidentDescription().isEmpty()) {
            orderDetailForm.getProperties().addFieldName("Type_Order_RegisterIncidentDescription");
            ++rowAmount;
        }
        if(!order.getCloseIncidentDescription().isEmpty()) {
            orderDetailForm.getProperties().addFieldName("Type_Order_CloseIncidentDescription");
            ++rowAmount;
        }
        if(!start) {
            order.getProtocol().getValueType().getUIExtension().setRowSpan(rowAmount);
        }     
        
        orderDetailForm.getProperties().setShowFieldsAdditionalInfo(false);
        orderDetailForm.getProperties().setButtonsLocation(com.fennoria.soz.ui.Constants.FORM_BUTTONS_LOCATION_BOTTOM_LEFT);
        
        UISectionStackWrapper orderEditSections = new UISectionStackWrapper(orderDetailForm.getName() + "_Sections");
        orderEditSections.getData().addSection("Общая информация", orderDetailForm, true, true);
        
        UIListWrapper stepList = new UIListWrapper(orderDetailForm.getName() + "_stepList");
        stepList.getProperties().setCanSort(false);
        stepList.getProperties().setHeight("600");
        // The step list is registered as a dependant of the order form.
        orderDetailForm.getProperties().addDependantWrapper(stepList.getName());
        
        orderDetailForm.getProperties().addAdditionalDescriptionItem("incident", incident);
        
        orderEditSections.getData().addSection("Задания по реагированию на инцидент", stepList, true, true);
        
        // The first middle step serves as the list's meta object, so at least one step must remain
        // after the register and close steps are removed; column captions are set on its value
        // types.
        UibStep metaObject = (UibStep)steps.get(0);
        metaObject.getResponsibleList().getValueType().getUIExtension().setCaption("Отв. исполнитель");
        if(!start) {
            metaObject.getReport().getValueType().getUIExtension().setCaption("Решение");
        }
        metaObject.getActions().getValueType().getUIExtension().setCaption("Рекомендуемые действия");
        metaObject.getType().getValueType().getUIExtension().setCaption("Задание");
        stepList.getData().setMetaObject(metaObject);
        stepList.getProperties().setShowRecordsAmount(false);
        stepList.getProperties().addFieldName("Type_Step_StepNumber");
        stepList.getProperties().addFieldName("Type_Step_Type");
        stepList.getProperties().addFieldName("Type_Step_Task");
        stepList.getProperties().addFieldName("Type_Step_Actions");
        stepList.getProperties().addDataSetFieldName("Type_Step_CanAddAnotherStep");
        stepList.getProperties().setRowActions(true);
        stepList.getProperties().setCanExpandRecords(true);
        stepList.getProperties().setEditable(true);
        if(start) {
            stepList.getProperties().addFieldName("Type_Step_ResponsibleList");
            // Widths depend on griib privilege: 8, 8, 32, 35 and 15 percent for privileged users,
            // and 10, 9, 35, 39 and 17 percent otherwise.
            stepList.getProperties().addFieldWidth("Type_Step_StepNumber", (griibPrivilegedUser ? 8 : 10) + "%");
            stepList.getProperties().addFieldWidth("Type_Step_Type", (griibPrivilegedUser ? 8 : 9) + "%");
            stepList.getProperties().addFieldWidth("Type_Step_Task", (griibPrivilegedUser ? 32 : 35) + "%");
            stepList.getProperties().addFieldWidth("Type_Step_Actions", (griibPrivilegedUser ? 35 : 39) + "%");            
            stepList.getProperties().addFieldWidth("Type_Step_ResponsibleList", (griibPrivilegedUser ? 15 : 17) + "%");
            
            stepList.getProperties().addDataSetFieldName("Type_Step_State");
            stepList.getProperties().addReadOnlyFieldName("Type_Step_StepNumber");
            stepList.getProperties().addReadOnlyFieldName("Type_Step_Actions");            
            
            stepList.getProperties().setRowActionsJSMethod("IscHelper.incidentRegistrationStepActions");
            stepList.getProperties().setCanEditCellJSMethod("IscHelper.incidentRegistrationStepCanEditCell");
            stepList.getProperties().setGetExpansionComponentJSMethod("IscHelper.incidentRegistrationStepGetExpansionComponent");
            // Редактор списка должен реагировать на изменение значения ряда полей
            
            stepList.getProperties().addDependantListFieldName("Type_Step_Type");
            // Скрипт для возврата карты значений редактора элемента списка стадий инцидента
            stepList.getProperties().setGetCustomEditorValueMapJSMethod("IscHelper.incidentRegistrationGetStepEditorValueMap");
            
        } else {
            stepList.getProperties().addFieldName("Type_Step_Report");
            stepList.getProperties().addFieldName("Type_Step_State");
            stepList.getProperties().addFieldName("Type_Step_ResponsibleList");
            stepList.getProperties().addFieldWidth("Type_Step_StepNumber", "7%");
            stepList.getProperties().addFieldWidth("Type_Step_Type", "9%");
            stepList.getProperties().addFieldWidth("Type_Step_Task", "18%");
            stepList.getProperties().addFieldWidth("Type_Step_Actions", "22%");
            stepList.getProperties().addFieldWidth("Type_Step_Report", "25%");
            stepList.getProperties().addFieldWidth("Type_Step_ResponsibleList", "17%");
            stepList.getProperties().addFieldWidth("Type_Step_State", "6%");
            
            // Non-privileged users receive the responsible id as a data field, privileged ones the
            // privileged-access flag set in processStart.
            if(!orderPrivilegedUser) {
                stepList.getProperties().addDataSetFieldName("Type_Step_Responsible");
            } else {
                stepList.getProperties().addDataSetFieldName("Type_Step_PrivilegedAccess");
            }
            stepList.getProperties().addDataSetFieldName("Type_Step_IncidentReason");
            stepList.getProperties().addDataSetFieldName("Type_Step_Protocol");
            
            stepList.getProperties().addReadOnlyFieldName("Type_Step_StepNumber");
            stepList.getProperties().addReadOnlyFieldName("Type_Step_Actions");            
            stepList.getProperties().addReadOnlyFieldName("Type_Step_Report");
            stepList.getProperties().addReadOnlyFieldName("Type_Step_State");
            
            stepList.getProperties().setRowActionsJSMethod("IscHelper.incidentProcessingStepActions");
            stepList.getProperties().setCanEditCellJSMethod("IscHelper.incidentProcessingStepCanEditCell");
            stepList.getProperties().setGetExpansionComponentJSMethod("IscHelper.incidentProcessingStepGetExpansionComponent");
            // Редактор списка должен реагировать на изменение значения ряда полей
            
            stepList.getProperties().addDependantListFieldName("Type_Step_Type");
            // Скрипт для возврата карты значений редактора элемента списка стадий инцидента
            stepList.getProperties().setGetCustomEditorValueMapJSMethod("IscHelper.incidentProcessingGetStepEditorValueMap");
            // Значения поля "Отчет" форматируются отдельным скриптом
            stepList.getProperties().addCustomFormatCellValueFieldName("Type_Step_Report");
            // Скрипт форматирования значения ячейки
            stepList.getProperties().setFormatCellValueJSMethod("IscHelper.incidentProcessingStepFormatCellValue");
        }
        
        stepList.getProperties().setCellHeight(100);
        
        // Only middle steps are shown as rows; the register and close steps travel as an
        // additional description item.
        stepList.getData().setObjects(steps);
        
        stepList.getProperties().addAdditionalDescriptionItem("registerAndCloseSteps", registerAndCloseSteps);
        
        // One event manager instance serves both the step list and the order form.
        EventManager eventManager = new IncidentOrderDetailForm_EventManager();
        stepList.setEventManager(eventManager);
        orderDetailForm.setEventManager(eventManager);
        
        SOZResponse response = new SOZResponse();
        response.setWrapper(orderEditSections);
        
        return response;
    }
}
