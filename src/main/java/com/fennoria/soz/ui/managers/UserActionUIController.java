/*
 * Serves the user-action log screens by turning UI requests into calls on a lazily created
 * UserActionController that is cached in one field. perform sends any request carrying a
 * "dataController" attribute to a proxy, which either searches for matching record IDs or loads
 * records for given IDs. A "startsearch" action instead builds a criteria object with operation
 * and object-class pick lists and a default one-month period, and passes it through the request to
 * the form builder. The form builder sets up a search form with a sorted result list and runs an
 * initial "search" on a cloned request.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.data.datamart.utils.UserActionUcObject;
import com.fennoria.soz.server.controller.upperlevel.UserActionController;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.wrappers.UISearchFormWrapper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class UserActionUIController extends UIController {
    
    /**
     * Created on first use by getDataController and reused for every later request handled by this
     * instance.
     */
    private UserActionController dataController;

    /**
     * Looks the controller up from ControllerFactory under the key "UserAction" only while the
     * cached field is still null, so each instance asks the factory once.
     */
    @Override
    public UserActionController getDataController() throws SOZException {
        if (dataController == null) {
            dataController = ControllerFactory.getController("UserAction", UserActionController.class);
        }
        return dataController;
    }
    
    /**
     * The "dataController" attribute is checked first, so it wins even when the action is
     * "startsearch". Any other request falls through both branches and returns null.
     */
    @Override
    public SOZResponse perform(SOZRequest request) throws SOZException {
        SOZResponse response = null;
        String action = request.getAction(); 
        if (request.hasAttribute("dataController")) {
            response = processDataControllerProxy(request);
        } else if (action.equals("startsearch")) {
            response = processUserActionStartSearch(request);            
        }
        return response;
    }    
    
    /**
     * An action other than "search" or "loadobjects" returns an empty SOZResponse, not null.
     */
    private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
        String action = request.getAction();
        SOZResponse response = new SOZResponse();
        if ("search".equals(action)) {
            UserActionUcObject criteriaUserAction = (UserActionUcObject) request.getAttribute("criteriaUserAction");
            String sortFieldName = (String) request.getAttribute("sortFieldName");
            // A missing "sortAscending" attribute leaves the default, so results come back
            // newest-first when sorting by date.
            boolean sortAscending = false; // true - по возрастанию, false - по убыванию
            if (request.getAttribute("sortAscending") != null)
                sortAscending = ((Boolean) request.getAttribute("sortAscending")).booleanValue();
            
            // получить ID выборки
            response.put("objectIds", getDataController().searchUserActionIds(request.getSession(), criteriaUserAction, sortFieldName, sortAscending));
        } else if (action.equals("loadobjects")) {
            response = new SOZResponse();

            // получить набор объектов реестра по набору ID
            List<String> objectIds = (List<String>) request.getAttribute("objectIds");
            UserActionUcObject criteriaUserAction = (UserActionUcObject) request.getAttribute("criteriaUserAction");
            // The criteria object is passed along with the IDs, so loading uses the same criteria
            // object that the caller sent with the search.
            List<UcObject> objects = getDataController().getUserActionsByIds(criteriaUserAction, objectIds);

            response.put("objects", objects);
        }
        return response;
    }
    
    private SOZResponse processUserActionStartSearch(SOZRequest request) throws SOZException {
        UserActionUcObject criteriaUserAction;
        try {
            // Builds a blank UserAction criteria object in the SOZ domain. A catalog failure is
            // rethrown as a SOZException carrying the database-access error code.
            criteriaUserAction = (UserActionUcObject) BusinessDataHandler.createEmptyObject(Constants.SOZ_DOMAINID, "Class_UserAction", getDataController().getEntityManager());
        } catch (UCatalogException ucexc) {
            throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
        }
        
        // init lists:
        List<String> operationIds = new ArrayList<String>();
        // Each name list is parallel to its ID list: the entry at index i labels the ID at index
        // i, so additions must be made to both lists in the same order.
        List<String> operationNames = new ArrayList<String>();
        List<String> objectClassIds = new ArrayList<String>();
        List<String> objectClassNames = new ArrayList<String>();
        
        String arm = request.get("arm");
        // For any other "arm" value, all four lists stay empty and the criteria object gets empty
        // operation and class lists.
        if (arm.equals("uib_1")) {
            // Eleven operation codes, matched one by one with the eleven labels added below.
            operationIds.add(String.valueOf(Constants.OPERATION_LOGIN));
            operationIds.add(String.valueOf(Constants.OPERATION_USER_CREATE));
            operationIds.add(String.valueOf(Constants.OPERATION_USER_EDIT));
            operationIds.add(String.valueOf(Constants.OPERATION_USER_VIEW));
            operationIds.add(String.valueOf(Constants.OPERATION_USER_DELETE));
            operationIds.add(String.valueOf(Constants.OPERATION_NOTIFICATION_SETTINGS_EDIT));
            operationIds.add(String.valueOf(Constants.OPERATION_GENERAL_CREATE));
            operationIds.add(String.valueOf(Constants.OPERATION_GENERAL_EDIT));
            operationIds.add(String.valueOf(Constants.OPERATION_GENERAL_VIEW));
            operationIds.add(String.valueOf(Constants.OPERATION_GENERAL_EXPORT));
            operationIds.add(String.valueOf(Constants.OPERATION_GENERAL_DELETE));
            
            operationNames.add("вход в систему");
            operationNames.add("создание пользователя");
            operationNames.add("редактирование пользователя");
            operationNames.add("просмотр пользователя");
            operationNames.add("удаление пользователя");
            operationNames.add("редактирование настроек уведомлений");
            operationNames.add("создание");
            operationNames.add("редактирование");
            operationNames.add("просмотр");
            operationNames.add("экспорт");
            operationNames.add("удаление");

            // Class IDs are read at runtime from two domains, SOZ and SOPKA, rather than
            // hard-coded. The six IDs line up with the six labels that follow.
            UcClass userClass = getDataController().getUcClass(Constants.SOZ_DOMAINID, "Class_RzdIskUser");
            UcClass sopkaSubjectClass = getDataController().getUcClass(Constants.SOPKA_DOMAINID, "SOPKA_SUBJECT");
            UcClass sopkaObjectClass = getDataController().getUcClass(Constants.SOPKA_DOMAINID, "SOPKA_OBJECT");
            UcClass sopkaSystemClass = getDataController().getUcClass(Constants.SOPKA_DOMAINID, "SOPKA_SYSTEM");
            UcClass sopkaIncidentRequestClass = getDataController().getUcClass(Constants.SOPKA_DOMAINID, "SOPKA_INCIDENTREQUEST");
            UcClass sopkaIncidentClass = getDataController().getUcClass(Constants.SOPKA_DOMAINID, "SOPKA_INCIDENT");


            objectClassIds.add(userClass.getId());
            objectClassIds.add(sopkaSubjectClass.getId());
            objectClassIds.add(sopkaObjectClass.getId());
            objectClassIds.add(sopkaSystemClass.getId());
            objectClassIds.add(sopkaIncidentRequestClass.getId());
            objectClassIds.add(sopkaIncidentClass.getId());
            
            objectClassNames.add("пользователь");
            objectClassNames.add("сопка субъект");
            objectClassNames.add("сопка объект");
            objectClassNames.add("сопка система");
            objectClassNames.add("сопка запрос");
            objectClassNames.add("сопка инцидент");
        }

        // The lists are handed over before the pulldown getters below are called, and pairs are
        // matched by position.
        criteriaUserAction.initObjectClassList(objectClassIds, objectClassNames);
        criteriaUserAction.initOperationList(operationIds, operationNames);

        criteriaUserAction.getStateList(); // init pulldown list
        criteriaUserAction.getObjectClassText(); // init pulldown list
        criteriaUserAction.getOperationText(); // init pulldown list

        // Replaces the caption shown for the state field through its value type's UI extension.
        criteriaUserAction.getState().getValueType().getUIExtension()
                .setCaption("Вып. успешно");

        // search period: the last month up to today
        Calendar calendar = new GregorianCalendar();
        // dateTo is set before the calendar is moved back, because add mutates the same Calendar
        // and getTime takes a snapshot at each call. On the 31st of a month that follows a 30-day
        // month, stepping back one month gives day 30, since Calendar.add clamps the day to the
        // length of the target month.
        calendar.setTime(new Date());
        DateTimeUtils.clearHH_MM_SS(calendar);
        criteriaUserAction.getDateTo().setValue(calendar.getTime());
        calendar.add(Calendar.MONTH, -1);
        criteriaUserAction.getDateFrom().setValue(calendar.getTime());

        // loadUserActionSearchForm reads the criteria back from this "dataObject" attribute.
        request.setAttribute("dataObject", criteriaUserAction);

        return loadUserActionSearchForm(request);
    }
    
    private SOZResponse loadUserActionSearchForm(SOZRequest request) throws SOZException {

        UserActionUcObject criteriaUserAction = (UserActionUcObject) request.getAttribute("dataObject");

        // Builds a four-column form, 1000 wide, whose fields are the criteria object's fields of
        // container type "criteria". It has a single "search" button at the bottom right.
        UISearchFormWrapper userActionSearchForm = new UISearchFormWrapper("userActionSearchForm", true);
        userActionSearchForm.getProperties().setColumnAmount(4);
        userActionSearchForm.getProperties().setFieldNames(
                BusinessDataHandler.getFieldNamesFromDataContainerType(criteriaUserAction, "criteria"));
        userActionSearchForm.getProperties().setFormWidth(1000);
        userActionSearchForm.getProperties().setButtonsLocation(com.fennoria.soz.ui.Constants.FORM_BUTTONS_LOCATION_BOTTOM_RIGHT);
        userActionSearchForm.getProperties().setShowFieldsAdditionalInfo(false);
        userActionSearchForm.getData().setDataObject(criteriaUserAction);

        userActionSearchForm.getData().addAction(new Action("search", "Поиск"));

        // The default sort is event date-time, descending, at sort column 0. This matches the
        // proxy's descending default, and that field is the only sortable one.
        userActionSearchForm.getListWrapper().getData().setSortFieldNumber(0);
        userActionSearchForm.getListWrapper().getData().setSortFieldName("Type_UserAction_EventDateTime");
        userActionSearchForm.getListWrapper().getData().setSortAscending(false);
        userActionSearchForm.getListWrapper().getData().addSortableFieldName("Type_UserAction_EventDateTime");

        userActionSearchForm.getListWrapper().getProperties().setShowRecordsAmount(true);
        // The column widths add up to 100 percent: 12 + 15 + 13 + 15 + 5 + 40.
        userActionSearchForm.getListWrapper().getProperties().addFieldWidth("Type_UserAction_EventDateTime", "12%");
        userActionSearchForm.getListWrapper().getProperties().addFieldWidth("Type_UserAction_UserDesignation", "15%");
        userActionSearchForm.getListWrapper().getProperties().addFieldWidth("Type_UserAction_ObjectObjectClassText", "13%");
        userActionSearchForm.getListWrapper().getProperties().addFieldWidth("Type_UserAction_OperationText", "15%");
        userActionSearchForm.getListWrapper().getProperties().addFieldWidth("Type_UserAction_State", "5%");        
        userActionSearchForm.getListWrapper().getProperties().addFieldWidth("Type_UserAction_Description", "40%");
            
        userActionSearchForm.getListWrapper().getData().setMetaObject(criteriaUserAction);
        userActionSearchForm.getListWrapper().getData().setObjectClass(criteriaUserAction.getUcClass());
        // The list gets an event manager over the same cached data controller, and the form reuses
        // that manager, so form and list events reach one handler.
        userActionSearchForm.getListWrapper().setEventManager(new UserActionSearchForm_EventManager(getDataController()));
        userActionSearchForm.setEventManager(userActionSearchForm.getListWrapper().getEventManager());

        // The request is cloned so that forcing "action" to "search" does not change the caller's
        // request. Performing that action on the form runs the first search before the wrapper is
        // returned.
        SOZRequest searchRequest = (SOZRequest) request.clone();
        searchRequest.put("action", "search");
        userActionSearchForm.performAction(searchRequest);

        SOZResponse response = new SOZResponse();
        response.setWrapper(userActionSearchForm);        
        
        return response;
    }    
}
