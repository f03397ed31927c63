/*
 * Routes notification requests either to data operations on the notification controller or to the
 * UI builder's forms. perform first checks for a "dataController" attribute. When it is present,
 * the request is a proxied data call and goes to processDataControllerProxy whatever its action;
 * otherwise the action chooses the search form or the settings form. The data controller and the
 * UI builder are each created on first use and then reused for the life of this instance. The grid
 * helper near the end assembles a notification-type list wrapper from request attributes.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.notification.SozNotificationItem;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.upperlevel.NotificationController;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.uib.ui.managers.NotificationUIBuilder;

import java.util.Collection;
import java.util.List;

public class NotificationUIController extends UIController
{

  /**
   * Fetched from ControllerFactory under the name "Notification" and cached; it stays null until
   * getDataController is first called.
   */
  private NotificationController dataController;
  /**
   * Created with this controller passed to its constructor on the first getUIBuilder call, then
   * reused.
   */
  private NotificationUIBuilder uiBuilder;

  @Override
  public NotificationController getDataController() throws SOZException {
    if (dataController == null) {
      dataController = ControllerFactory.getController("Notification", NotificationController.class);
    }
    return dataController;
  }

  public NotificationUIBuilder getUIBuilder() throws SOZException {
    if (uiBuilder == null) {
      uiBuilder = new NotificationUIBuilder(this);
    }
    return uiBuilder;
  }

  @Override
  public SOZResponse perform(SOZRequest request) throws SOZException {
    SOZResponse response = null;
    String action = request.getAction();
    if (request.hasAttribute("dataController")) {
      response = processDataControllerProxy(request);
    } else if (action.equals("startsearch")) {
      response = processNotificationItemStartSearch(request);
    } else if ("editchild1".equals(action) || "edit".equals(action) || "viewchild1".equals(action) || "view".equals(action)) {
      if ("editchild1".equals(action) || "viewchild1".equals(action)) {
        request.setAttribute("userId", request.getSession().getUcSession().getUserId());
      }
      response = processNotificationTypeEdit(request);
    }
    return response;
  }

  /**
   * Each action reads its inputs from request attributes and writes results under fixed response
   * keys. save and read only have side effects and return an empty response, and an unknown action
   * also returns an empty response rather than null.
   */
  private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
    String action = request.getAction();
    SOZResponse response = new SOZResponse();
    if ("save".equals(action)) {
      List<UcObject> dataObjects = (List<UcObject>) request.getAttribute("dataObjects");
      getDataController().saveNotificationTypes(request.getSession(), dataObjects);
    } else if ("check".equals(action)) {
      boolean newMessage = getDataController().checkNewMessage(request.getSession());
      response.put("newMessage", newMessage);
    } else if ("getAmount".equals(action)) {
      // Both counts come back in one array: element 0 becomes unreadMessageAmount and element 1
      // becomes unreadSecurityMessageAmount, so the array must hold at least two entries.
      int[] amount = getDataController().getUnreadMessageAmount(request.getSession());
      response.put("unreadMessageAmount", amount[0]);
      response.put("unreadSecurityMessageAmount", amount[1]);
    } else if ("get".equals(action)) {
      SozNotificationItem notificationItem = getDataController().readNewMessage(request.getSession());
      response.put("notificationItem", notificationItem);
    } else if (action.equals("search")) {
      SozNotificationItem criteriaNotificationItem = (SozNotificationItem) request.getAttribute("criteriaNotificationItem");
      String sortFieldName = (String) request.getAttribute("sortFieldName");
      boolean sortAscending = (Boolean) request.getAttribute("sortAscending");
      response = new SOZResponse();
      // Search returns only ids, under the same objectIds key that loadobjects reads its input
      // from.
      response.put("objectIds", getDataController().searchNotificationItemIds(criteriaNotificationItem, sortFieldName, sortAscending));
    } else if (action.equals("read")) {
      Collection<String> notificationItemIds = (Collection<String>) request.getAttribute("notificationItemIds", Collection.class);
      getDataController().setMessagesAsRead(notificationItemIds);
    } else if (action.equals("loadobjects")) {
      response = new SOZResponse();
      List<String> objectIds = (List<String>) request.getAttribute("objectIds");
      List<UcObject> objects = getDataController().getObjectsByIds(objectIds);
      // Objects are fetched by id first; the list returned by loadRelatedObjects then replaces
      // that list before it is put into the response.
      objects = getDataController().loadRelatedObjects(objects);
      response.put("objects", objects);
    }
    return response;
  }

  private SOZResponse processNotificationTypeEdit(SOZRequest request) throws SOZException {
    SOZResponse response = getUIBuilder().loadNotificationSettingsForm(request);
    // The title gets an extra word only when userId is set, which perform does for editchild1 and
    // viewchild1. This tells a per-user settings form apart from the general one.
    String taskTitle = "Настройки уведомлений" + (request.getAttribute("userId") != null ? " пользователя" : "");
    response.put("taskTitle", taskTitle);
    return response;
  }

  private SOZResponse processNotificationItemStartSearch(SOZRequest request) throws SOZException {
    return getUIBuilder().loadNotificationSearchForm(request);
  }

  /**
   * Builds an editable, unsortable four-column grid of notification types whose widths add up to
   * 100 percent (64 + 12 + 12 + 12). The wrapper name ends with the userId attribute, so it ends
   * in "null" when no user is given. The same attribute switches the client-side cell-edit check
   * between its user and system variants and, when present, is passed on as a description item.
   * The name column is read-only in both cases, and one save action is offered.
   */
  private SOZResponse loadNotificationTypeEditDisplayPage(SOZRequest request) throws SOZException {
    List<UcObject> dataObjects = (List<UcObject>) request.getAttribute("dataObjects");
    UIListWrapper notificationTypeListWrapper = new UIListWrapper("notificationTypeList_" + request.getAttribute("userId"));
    notificationTypeListWrapper.getData().setMetaObject((UcObject) request.getAttribute("metaObject"));
    notificationTypeListWrapper.getData().setObjects(dataObjects);
    notificationTypeListWrapper.getProperties().addFieldName("Type_NotificationType_Name");
    notificationTypeListWrapper.getProperties().addFieldName("Type_NotificationType_DeliveryScheduleType");
    notificationTypeListWrapper.getProperties().addFieldName("Type_NotificationType_DeliveryType");
    notificationTypeListWrapper.getProperties().addFieldName("Type_NotificationType_State");
    notificationTypeListWrapper.getProperties().addFieldWidth("Type_NotificationType_Name", "64%");
    notificationTypeListWrapper.getProperties().addFieldWidth("Type_NotificationType_DeliveryScheduleType", "12%");
    notificationTypeListWrapper.getProperties().addFieldWidth("Type_NotificationType_DeliveryType", "12%");
    notificationTypeListWrapper.getProperties().addFieldWidth("Type_NotificationType_State", "12%");
    notificationTypeListWrapper.getProperties().addDataSetFieldName("Type_NotificationType_Operation");
    notificationTypeListWrapper.getProperties().setCanSort(false);
    notificationTypeListWrapper.getProperties().setEditable(true);
    if (request.getAttribute("userId") != null) {
      notificationTypeListWrapper.getProperties().setCanEditCellJSMethod("IscHelper.notificationTypeUserCanEditCell");
    } else {
      notificationTypeListWrapper.getProperties().setCanEditCellJSMethod("IscHelper.notificationTypeSystemCanEditCell");
    }
    notificationTypeListWrapper.getProperties().addReadOnlyFieldName("Type_NotificationType_Name");
    if (request.getAttribute("userId")!=null) {
      notificationTypeListWrapper.getProperties().addAdditionalDescriptionItem("userId", request.getAttribute("userId"));
    }
    notificationTypeListWrapper.getProperties().addAction(new Action("save", "Сохранить"));
    notificationTypeListWrapper.setEventManager(new NotificationTypeList_EventManager());
    SOZResponse response = new SOZResponse();
    response.setWrapper(notificationTypeListWrapper);
    return response;
  }

}
