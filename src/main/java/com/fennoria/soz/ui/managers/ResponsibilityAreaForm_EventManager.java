/*
 * Handles the requests sent by the responsibility-area properties form, branching on the action
 * name. The branches all work on the value container held in the UI object's "responsibilityArea"
 * attribute: "get" returns it as JSON, "save" and "update" merge request values into it ("save"
 * also validates), and "continue" writes it as one list item into three list value types. "delete"
 * checks whether the area is in use and shows either an info dialog or a yes/no confirmation; a
 * "yes" answer from that confirmation marks the item deleted in the same three types. Create, edit
 * and delete each write one user-operations log line from a finally block, and once they finish
 * without an exception they close the current task of the client tab.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.UserController;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.AnyWrapperCommonEventManager;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.ui.proxy.smartclient.widget.IRequest;
import com.ui.proxy.smartclient.widget.IResponse;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Класс-обработчик события формы свойств зоны ответственности
 * 
 */
class ResponsibilityAreaForm_EventManager extends AnyWrapperCommonEventManager {
    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is not serialized with the manager; getDataController creates it again on
     * first use when it is null.
     */
    private transient UserController dataController;

    /** Специальный логгер для журналов пользовательских активностей */
    public static Logger userOperationsLogger = Logger.getLogger("useroperations");

    /**
     * Escapes the five HTML-sensitive characters so the short name can be placed inside dialog
     * markup, e.g. "A&B" becomes "A&amp;B". Null is returned as null.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return null;
        }
        // The initial capacity is only a hint: escaped characters make the result longer, and
        // StringBuilder grows as needed, e.g. "<b>" becomes "&lt;b&gt;".
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Creates the controller lazily on first call by asking ControllerFactory for the "User"
     * controller, then returns the cached instance on later calls; a failure from the factory
     * surfaces as SOZException.
     */
    public UserController getDataController() throws SOZException {
        if (dataController == null) {
            dataController = ControllerFactory.getController("User", UserController.class);
        }
        return dataController;
    }

    @Override
    public IResponse perform(IRequest request) {
        // The cast assumes every request reaching this manager is a SOZRequest; any other IRequest
        // type fails here with ClassCastException.
        SOZRequest sozRequest = (SOZRequest) request;
        String action = sozRequest.getAction();
        // A request without an action is handled as "get", so a bare request returns the current
        // form data.
        if (action == null) {
            action = "get";
        }

        // One response is filled and returned by every branch; "continue", "cancel" and a
        // confirmed delete add no result, so the client gets it empty.
        SOZResponse response = new SOZResponse();
        if ("continue".equals(action)) {
            // Нажата кнопка Продолжить. Сохраняем изменения
            // Вначале получим контейнер значений свойств зоны ответственности из формы
            UcValueContainer responsibilityArea =
                    getUIObject().getAttribute("responsibilityArea", UcValueContainer.class);
            // Признак, что это новая запись
            boolean isNew = (responsibilityArea.getId() == null);
            // An existing record's id is the decimal text of its list item index; -1 marks a new
            // record below, and an id that is not a number throws NumberFormatException.
            int responsibilityAreaIndex = isNew ? -1 : Integer.parseInt(responsibilityArea.getId());
            // Получим значения
            String code = responsibilityArea.getValue("Code", UcValueText.class).getText();
            String shortName =
                    responsibilityArea.getValue("ShortName", UcValueText.class).getText();
            String name = responsibilityArea.getValue("Name", UcValueText.class).getText();
            // Признак выполнения операции
            boolean success = false;
            try {
                try {
                    // The three types are looked up with the same arguments except the type name;
                    // they are then processed in this fixed order, which the index < 2 checks
                    // below rely on.
                    UcValueTypeList orgunitValueType =
                            (UcValueTypeList) getDataController().getValueTypeManager().getValueType(
                                    70, "Type_Incident_Orgunit", true);
                    UcValueTypeList incidentPhaseOrgunitValueType =
                            (UcValueTypeList) getDataController().getValueTypeManager().getValueType(
                                    70, "Type_IncidentPhase_Orgunit", true);
                    UcValueTypeList targetObjectRoadValueType =
                            (UcValueTypeList) getDataController().getValueTypeManager().getValueType(
                                    70, "Type_TargetObject_RoadId", true);
                    // Сводим значения типов, в которых следует внести изменения, в массив
                    UcValueTypeList[] orgunitValueTypes =
                            { orgunitValueType, incidentPhaseOrgunitValueType, targetObjectRoadValueType };
                    // Определим код нового элемента
                    int listItemIndex = 0;
                    // Если это новая запись, то определим ее код
                    if (responsibilityAreaIndex == -1) {
                        // The new index is computed from the first type only and reused for all
                        // three, so one area has the same index in every type. Example: existing
                        // indices 1, 2 and 5 give 6; an empty list gives 1; a null list leaves the
                        // index at 0.
                        if (orgunitValueType.getListItems() != null) {
                            for (UcListItem listItem : orgunitValueType.getListItems()) {
                                if (listItem.getIndex() > listItemIndex)
                                    listItemIndex = listItem.getIndex();
                            }
                            // Новый код элемента на единицу больше существующего макимального значения кода
                            ++listItemIndex;
                        }
                    }

                    // Вносим изменения в значения зоны ответственности
                    for (int index = 0; index < orgunitValueTypes.length; ++index) {
                        // Убедимся, что список значений типов существуют
                        if (orgunitValueTypes[index].getListItems() == null) {
                            // Creates an empty, insertion-ordered set when a type has no items
                            // yet, so the add below has a collection to add to.
                            orgunitValueTypes[index].setListItems(new LinkedHashSet<UcListItem>());
                        }
                        UcListItem responsibilityAreaListItem;
                        // Если новое значение, создаем соответствующий листитем для каждого из типов
                        if (responsibilityAreaIndex == -1) {
                            // New records get a fresh item carrying the shared index; existing
                            // records reuse the item already stored under their index.
                            responsibilityAreaListItem = new UcListItem();
                            responsibilityAreaListItem.setIndex(listItemIndex);
                        } else {
                            // Иначе берем элемент из типа
                            responsibilityAreaListItem =
                                    orgunitValueTypes[index].getListItemByIndex(responsibilityAreaIndex);
                        }
                        // Наименование для всех 3 типов
                        responsibilityAreaListItem.setName(index < 2 ? code : shortName);
                        // Заполним дополнительные поля для первых двух типов
                        if (index < 2) {
                            // The first two types store the code as name, the short name as note
                            // and the full name as description; the third type gets only the short
                            // name as its name. The duplicate check on "save" reads note and name
                            // in exactly this layout.
                            responsibilityAreaListItem.setNote(shortName);
                            responsibilityAreaListItem.setDescription(name);
                        }
                        // Добавляем к значениям типа
                        orgunitValueTypes[index].getListItems().add(responsibilityAreaListItem);
                        // Получаем обновленное значение типа, попутно сохраняя его
                        orgunitValueTypes[index] = getDataControllerProxy().invokeServerMethod(
                                sozRequest, "ValueType", "save", true,
                                "valueType", orgunitValueTypes[index]).get(
                                "valueType", UcValueTypeList.class);
                    }
                } catch (Exception exc) {
                    // SOZException is rethrown unchanged; any other exception is wrapped as a
                    // system error, so callers of this block only see SOZException.
                    if (exc instanceof SOZException)
                        throw (SOZException) exc;
                    throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_SYSTEM, exc);
                }
                success = true;
            } finally {
                // The semicolon-separated log line holds a fixed prefix, the create or edit
                // operation code, the OK/NOK state, the user designation, the user's orgunit id
                // and the area name. Being in finally, it is written even when the save throws,
                // and in that case the task is not closed.
                userOperationsLogger.info("30;Class_Orgunit;" + (isNew ? com.fennoria.soz.common.constants.Constants.OPERATION_RESPONSIBILITYAREA_CREATE : com.fennoria.soz.common.constants.Constants.OPERATION_RESPONSIBILITYAREA_EDIT) + ";" + (success ? com.fennoria.soz.common.constants.Constants.OPERATION_STATE_OK : com.fennoria.soz.common.constants.Constants.OPERATION_STATE_NOK) + ";"
                        + getUIObject().getAttribute("userDesignation") + ";"
                        + getUIObject().getAttribute("userOrgunitId")
                        + ";зона ответственности: " + name);
            }

            // закрываем задачу
            getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
        } else if ("cancel".equals(action)) {
            // Нажата кнопка Отмена. Закрываем задачу
            getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
        } else if ("delete".equals(action)) {
            // Нажата кнопка Удалить. Получим контейнер значений в форме
            UcValueContainer responsibilityArea =
                    getUIObject().getAttribute("responsibilityArea", UcValueContainer.class);
            // Проверим, не используется ли зона ответственности
            String usageDescription =
                    getDataController().checkResponsibilityAreaInUse(Integer.parseInt(responsibilityArea.getId()));
            // A non-null description means the area is referenced somewhere; the text is inserted
            // into the dialog as is, after the escaped short name.
            if (usageDescription != null) {
                // Dialogs are created through the session's object factory from a template, so
                // each request builds a new dialog object.
                UIAnyWrapper deleteErrorDialog =
                        new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId())
                                .newIscUIObject("InfoDialog.template", "deleteErrorDialog"));
                deleteErrorDialog.getData().getAnyUIObject().setProperty("contents",
                        "<i>В зоне ответственности " +
                                escapeHtml(responsibilityArea.getValue("ShortName", UcValueText.class)
                                        .getText()) + " найдены " + usageDescription + "<br />Удаление невозможно</i>");
                // The dialog is flagged oneTime and handed to addOneTimeDialog, so it travels with
                // this response.
                deleteErrorDialog.getData().getAnyUIObject().setProperty("oneTime", true);
                // Добавение диалогового окна к результату
                addOneTimeDialog(response, deleteErrorDialog);
            } else {
                // ошибки не обнаружены
                UIAnyWrapper deleteConfirmDialog =
                        new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId())
                                .newIscUIObject("YesNoDialog.template", "deleteConfirmDialog"));
                deleteConfirmDialog.getData().getAnyUIObject().setProperty("contents",
                        "<i>Удалить зону ответственности " +
                                escapeHtml(responsibilityArea.getValue("ShortName", UcValueText.class)
                                        .getText()) + "?</i>");
                // The confirmation carries this form's ID as componentID; the final else branch of
                // perform handles requests whose "dialog" parameter names "deleteConfirmDialog".
                deleteConfirmDialog.getData().getAnyUIObject().setProperty("componentID",
                        getUIObject().getID());
                deleteConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", true);

                // Добавение диалогового окна к результату
                addOneTimeDialog(response, deleteConfirmDialog);
            }
        } else if ("save".equals(action) || "update".equals(action)) {
            // Нажата кнопка Сохранить или Обновить
            // Получим значения из запроса в контейнер свойств зоны ответственности
            UcValueContainer responsibilityArea =
                    getUIObject().getAttribute("responsibilityArea", UcValueContainer.class);
            // Request values are copied into the container before any checks, so even a "save"
            // that fails validation leaves the entered values in the form's container.
            BusinessDataHandler.getValueFromMap(responsibilityArea.getValues(), sozRequest, true, true, null);
            // Stays true for "update" and for a "save" with no errors, in which case the updated
            // container is returned to the client.
            boolean returnObject = true;
            // Если нажата кнопка Сохранить, проверим значения на корректность.
            if ("save".equals(action)) {
                // Проверим значения на корректность
                Map<String, Integer> invalidFields =
                        BusinessDataHandler.validateValue(responsibilityArea.getValues(), false);
                // Stays null until the first error is found; it maps a field name to the message
                // shown next to that field.
                Map<String, String> invalidFieldErrors = null;
                // When basic validation already fails, the duplicate check against stored areas is
                // skipped, but the code-length check below still runs.
                if (!invalidFields.isEmpty()) {
                    invalidFieldErrors = new HashMap<>();
                    for (String fieldName : invalidFields.keySet()) {
                        int error = invalidFields.get(fieldName);
                        // Each numeric validation error code becomes a readable message through
                        // the library's constants.
                        invalidFieldErrors.put(fieldName, Constants.getValidationMessage(error));
                    }
                } else {
                    // Ошибки валидации не обнаружены.
                    // Проверим наличие пересечений с существующими в базе значениями зон ответственности
                    // Индекс редактируемой записи, -1 для новой
                    int responsibilityAreaIndex = responsibilityArea.getId() == null ? -1 : Integer
                            .parseInt(responsibilityArea.getId());
                    // Получим значения
                    String shortName =
                            responsibilityArea.getValue("ShortName", UcValueText.class)
                                    .getText();

                    try {
                        // Only the first type is consulted, because its items hold both the short
                        // name (note) and the code (name) of every area.
                        UcValueTypeList orgunitValueType =
                                (UcValueTypeList) getDataController().getValueTypeManager().getValueType(
                                        70, "Type_Incident_Orgunit", true);
                        // Only active items are compared, so areas marked deleted by a confirmed
                        // delete do not block their short name or code from being reused.
                        if (!orgunitValueType.getActiveListItems().isEmpty()) {
                            for (UcListItem listItem : orgunitValueType.getActiveListItems()) {
                                // The edited record is skipped so that saving it without changes
                                // does not report a duplicate of itself.
                                if (responsibilityAreaIndex != -1 && listItem.getIndex() == responsibilityAreaIndex)
                                    continue;
                                // Short names are compared case-insensitively: an existing note
                                // "North" and an entered "north" produce the duplicate error.
                                if (listItem.getNote() != null
                                        && listItem.getNote().toLowerCase().equals(shortName.toLowerCase())) {
                                    if (invalidFieldErrors == null)
                                        invalidFieldErrors = new HashMap<String, String>();
                                    invalidFieldErrors
                                            .put("ShortName",
                                                    "Зона ответственности с указанным наименованием уже существует");
                                }
                                // Codes are compared with the same case-insensitive rule, against
                                // each item's name.
                                String code = responsibilityArea.getValue("Code", UcValueText.class)
                                        .getText();
                                if (listItem.getName() != null
                                        && listItem.getName().toLowerCase().equals(code.toLowerCase())) {
                                    if (invalidFieldErrors == null)
                                        invalidFieldErrors = new HashMap<String, String>();
                                    invalidFieldErrors
                                            .put("Code",
                                                    "Зона ответственности с указанным кодом уже существует");
                                }
                            }

                        }
                    } catch (Exception exc) {
                        // Same wrapping as in the "continue" branch: SOZException passes through,
                        // anything else becomes a system error.
                        if (exc instanceof SOZException)
                            throw (SOZException) exc;
                        throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_SYSTEM, exc);
                    }
                }
                // Проверим число знаков кода
                if (invalidFieldErrors == null || !invalidFieldErrors.containsKey("Code")) {
                    String code = responsibilityArea.getValue("Code", UcValueText.class)
                            .getText();
                    if (code.length() > 5) {
                        if (invalidFieldErrors == null)
                            invalidFieldErrors = new HashMap<String, String>();
                        invalidFieldErrors.put("Code",
                                "Значение поля не может содержать более 5-ти символов");
                    }
                }
                // Errors are sent as a JSON object of the form {response : {errors: {...}}}, and
                // the container itself is not returned.
                if (invalidFieldErrors != null && !invalidFieldErrors.isEmpty()) {
                    // Возвращаем объект с ошибками
                    response.addResult("SIMPLEASYNCHRESULT", "{response : {errors: "
                            + com.ui.proxy.smartclient.utils.IscUIHelper.serializeMap2JSON(invalidFieldErrors) + "}}");
                    // Ошибочный возврат, не будем сохранять и генерировать объект содержимого
                    returnObject = false;
                }
            }
            if (returnObject) {
                // Если нажата не кнопка Сохранить, или если ошибки валидации не выявлены, 
                // вернем объект
                response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(responsibilityArea));
            }
        } else if ("get".equals(action)) {
            // Получение данных формы 
            UcValueContainer responsibilityArea =
                    getUIObject().getAttribute("responsibilityArea", UcValueContainer.class);
            // Returns the container exactly as it is held in the UI object, with nothing read from
            // the request.
            response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(responsibilityArea));
        } else {
            // Only the answer to the delete confirmation is handled here; any answer other than
            // "yes" adds nothing and returns an empty response.
            if ((request.get("dialog") != null && "deleteConfirmDialog".equals(request.get("dialog")))) {
                if ("yes".equals(action)) {
                    // Получим контейнер значений из формы
                    UcValueContainer responsibilityArea =
                            getUIObject().getAttribute("responsibilityArea", UcValueContainer.class);
                    // Usage is checked again because the area may have come into use between the
                    // first "delete" request and this confirmation.
                    int responsibilityAreaIndex = Integer.parseInt(responsibilityArea.getId());
                    // Проверим, не используется ли зона ответственности
                    String usageDescription = getDataController().checkResponsibilityAreaInUse(responsibilityAreaIndex);
                    if (usageDescription != null) {
                        UIAnyWrapper deleteErrorDialog =
                                new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId())
                                        .newIscUIObject("InfoDialog.template", "deleteErrorDialog"));
                        deleteErrorDialog
                                .getData()
                                .getAnyUIObject()
                                .setProperty(
                                        "contents",
                                        "<i>В зоне ответственности " +
                                                escapeHtml((responsibilityArea.getValue("ShortName",
                                                        UcValueText.class)).getText()) + " найдены " + usageDescription
                                                + "<br />Удаление невозможно</i>");
                        deleteErrorDialog.getData().getAnyUIObject().setProperty("oneTime", true);
                        // Добавение диалогового окна к результату
                        addOneTimeDialog(response, deleteErrorDialog);
                    } else {
                        // Filled from the first type's item, whose name is the area code, and used
                        // only in the log line; it stays null if the lookup fails before that.
                        String responsibilityAreaName = null;
                        // Признак выполнения операции
                        boolean operationOk = false;
                        try {
                            try {
                                UcValueTypeList orgunitValueType =
                                        (UcValueTypeList) getDataController().getValueTypeManager().getValueType(
                                                70, "Type_Incident_Orgunit", true);
                                UcValueTypeList incidentPhaseOrgunitValueType =
                                        (UcValueTypeList) getDataController().getValueTypeManager().getValueType(
                                                70, "Type_IncidentPhase_Orgunit", true);
                                UcValueTypeList targetObjectRoadValueType =
                                        (UcValueTypeList) getDataController().getValueTypeManager().getValueType(
                                                70, "Type_TargetObject_RoadId", true);
                                UcValueTypeList[] orgunitValueTypes =
                                        { orgunitValueType, incidentPhaseOrgunitValueType, targetObjectRoadValueType };
                                // Вносим изменения в значения типов зоны ответственности
                                for (int index = 0; index < orgunitValueTypes.length; ++index) {
                                    // The name is read only on the first pass, because later types
                                    // store the short name there instead of the code.
                                    if (responsibilityAreaName == null)
                                        responsibilityAreaName =
                                                orgunitValueTypes[index].getListItemByIndex(responsibilityAreaIndex)
                                                        .getName();
                                    // Deletion only sets the deleted flag; the item stays in the
                                    // list under its index, and getActiveListItems leaves it out
                                    // afterwards.
                                    orgunitValueTypes[index].getListItemByIndex(responsibilityAreaIndex)
                                            .setDeleted(true);
                                    // Each type is saved separately through the same server method
                                    // as in "continue", and the returned value type replaces the
                                    // array slot.
                                    orgunitValueTypes[index] = getDataControllerProxy()
                                            .invokeServerMethod(sozRequest, "ValueType",
                                                    "save", true, "valueType",
                                                    orgunitValueTypes[index])
                                            .get("valueType", UcValueTypeList.class);
                                }
                            } catch (Exception exc) {
                                if (exc instanceof SOZException)
                                    throw (SOZException) exc;
                                throw new SOZException(com.fennoria.soz.common.constants.Constants.ERROR_SYSTEM, exc);
                            }
                            operationOk = true;
                        } finally {
                            // Same log layout as create and edit, but with a fixed operation code;
                            // it is written in finally, so failed deletions are logged with the
                            // NOK state.
                            userOperationsLogger.info("30;Class_Orgunit;205;" + (operationOk ? com.fennoria.soz.common.constants.Constants.OPERATION_STATE_OK : com.fennoria.soz.common.constants.Constants.OPERATION_STATE_NOK) + ";"
                                    + getUIObject().getAttribute("userDesignation") + ";"
                                    + getUIObject().getAttribute("userOrgunitId")
                                    + ";зона ответственности: " + responsibilityAreaName);
                        }
                        // закрываем задачу
                        getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
                    }
                }
            } else {
                // Requests with an unknown action that do not come from the delete confirmation
                // get a plain status object.
                response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
            }
        }
        // Возвращаем наполненный ответ на запрос
        return response;
    }

}
