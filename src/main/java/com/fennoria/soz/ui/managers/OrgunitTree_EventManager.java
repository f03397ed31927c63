/*
 * Handles client events for the organisational-unit tree. The get action, which is also used when
 * no action is sent, loads the orgunit hierarchy from the user controller and adds road entries.
 * When the tree carries a userId, it narrows the list to the units under that user's
 * administration. It returns one JSON row per unit, with a folder flag taken from list order. The
 * other actions open tasks in the client's task explorer through server calls on the "User"
 * controller, switching to an existing task with the same id instead of opening a second one.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozOrgunit;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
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
import com.ui.proxy.smartclient.widget.IscUIObject;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.ArrayList;
import java.util.List;

class OrgunitTree_EventManager extends AnyWrapperCommonEventManager {

  private static final long serialVersionUID = 1L;
	/**
	 * Transient and rebuilt lazily by getDataController, so it is never serialized with the
	 * manager.
	 */
	private transient UserController dataController;
	
	
	public UserController getDataController() throws SOZException {
	  if (dataController == null) {
	    dataController = ControllerFactory.getController("User", UserController.class);
	  }
	  return dataController;
	}
	
	
	@Override
	public IResponse perform(IRequest request) {
    SOZRequest sozRequest = (SOZRequest) request;
	  String action = sozRequest.getAction();
	  if (action == null) {
	    action = "get";
	  }
	  SOZResponse response = new SOZResponse();
	  if ("get".equals(action)) {
	    List<UcValueContainer> orgunitObjects = new ArrayList<UcValueContainer>();
	    List<IHierarchyObject> orgunits = getDataController().getOrgunitsList(-1, true);
	    orgunits = getDataController().injectRoads2OrgunitList(orgunits);
	    if (getUIObject().getAttribute("userId")!=null) {
	      // The controller returns the user's allowed orgunit ids as one comma-separated string.
	      // It is split into a set that filters the list in place.
	      String availableOrgunitIds = getDataController().getAdminOrgunitChildOrgunitIds(getUIObject().getAttribute("userId", String.class));
	      BusinessDataHandler.filterHierarchyObjects(orgunits, TextUtils.string2StringSet(availableOrgunitIds, ","), true);
	    }
	    UcValueTypeContainer dataSourceValueTypesContainer = getUIObject().getAttribute("dataSourceValueTypesContainer", UcValueTypeContainer.class);
	    boolean isFolder;
	    int orgunitsSize = orgunits.size();
	    for (int index = 0; index < orgunitsSize; index++) {
	      // Every list entry, including those added by injectRoads2OrgunitList, must be a
	      // SozOrgunit or the cast fails.
	      SozOrgunit orgunit = (SozOrgunit) orgunits.get(index);
	      // an orgunit is a folder when the next list item is its child
	      isFolder = false;
	      // This relies on children coming directly after their parent in the list. For example,
	      // with A (no parent), B (parent A) and C (no parent), A becomes a folder. B does not,
	      // because C is not its child, and the last item, C, is never a folder.
	      if (index < orgunitsSize - 1) {
	        String nextParentId = orgunits.get(index + 1).getParentId();
	        isFolder = nextParentId != null && nextParentId.equals(orgunit.getId());
	      }
        // The array order must match the field order of dataSourceValueTypesContainer; the folder
        // flag fills two consecutive fields.
        orgunitObjects.add(new UcValueContainer(orgunit.getId(), dataSourceValueTypesContainer, new Object[]{orgunit.getName(), orgunit.getUserAmount(), orgunit.getParentOrgunitId(), orgunit.isRoad(), isFolder, isFolder}));
	    }
      response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.objects2JSON(orgunitObjects));
	  } else if ("searchchild1".equals(action)) {
      String orgunitId = request.get("id");
	    // The server builds the user search form with area "user"; the orgunit criterion is then
	    // preset to the clicked unit and locked.
	    response = getDataControllerProxy().invokeServerMethod(sozRequest, "User", "startsearch", false, "area", "user");
      IscUIObject searchForm = ((UIAnyWrapper) response.getWrapper()).getData().getAnyUIObject().getProperty("searchFormForm", IscUIObject.class);
      UcValueContainer criteriaObject = searchForm.getAttribute("criteria", UcValueContainer.class);
      UcValueList orgunitListValue = criteriaObject.getValue("Type_User_OrgunitList", UcValueList.class);
      UcListItem selectedOrgunit = orgunitListValue.getValueTypeList().getListItemById(orgunitId);
      // An id missing from the list leaves the criterion unset, but the field is still made
      // non-editable a few lines below.
      if (selectedOrgunit!=null) {
        orgunitListValue.setValue(selectedOrgunit.getIndex());
        orgunitListValue.getValueType().getUIExtension().setReadOnly(true);
      }
      List<IscUIFieldMeta> criteriaFields = searchForm.getProperty("dataSourceFields", List.class);
      com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(criteriaFields, "fieldName", "Type_User_OrgunitList", "canEdit", false);
      // The task id includes the current time, so each search opens a new task rather than reusing
      // one.
      addTask(getUIObject().getID() + "_" + System.currentTimeMillis(), false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
	  } else if ("addResponsibilityArea".equals(action)) {
	    // Fixed task ids here and in addchild1 and addchild2 allow only one such task at a time.
	    // editOrgunit appends the unit id, as in editOrgunit_17, so each unit gets its own edit
	    // task. When the task already exists it is only made current, and the response stays
	    // empty.
	    String taskId = action;
	    if (!isTask(taskId)) {
        response = getDataControllerProxy().invokeServerMethod(sozRequest, "User", action, false);
        addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
	    } else {
        setCurrentTask(taskId, sozRequest.get("clientTabId"));
	    }
	  } else if ("editOrgunit".equals(action)) {
	    String id = sozRequest.get("id");
	    String taskId = action + "_" + id;
      if (!isTask(taskId)) {
        response = getDataControllerProxy().invokeServerMethod(sozRequest, "User", action, false, "id", id);
        addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
      } else {
        setCurrentTask(taskId, sozRequest.get("clientTabId"));
      }
	  } else if ("addchild1".equals(action)) {
	    String taskId = "createUser";
      if (!isTask(taskId)) {
        response = getDataControllerProxy().invokeServerMethod(sozRequest, "User", "add", false);
        addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
      } else {
        setCurrentTask(taskId, sozRequest.get("clientTabId"));
      }
	  } else if ("addchild2".equals(action)) {
	    String taskId = "createOrgunit";
      if (!isTask(taskId)) {
        response = getDataControllerProxy().invokeServerMethod(sozRequest, "User", "addOrgunit", false, "id", request.get("id"));
        addTask(taskId, false, response.getWrapper(), response.getWrapper().getTitle(), response.getWrapper().getTitle(), sozRequest.get("clientTabId"));
      } else {
        setCurrentTask(taskId, sozRequest.get("clientTabId"));
      }
	  } else {
	    // Unrecognised actions get a status 0 result.
	    response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
	  }
    return response;
	}
	
}
