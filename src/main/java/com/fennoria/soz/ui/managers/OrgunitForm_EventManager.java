/*
 * Handles client events for the organisational-unit form, using the value container and orgunit
 * object stored as attributes on the form's UI object. A missing action counts as "get", which
 * returns the container as JSON. save and update pass request values into the container, and save
 * also validates them. Deletion takes two round trips: delete checks whether the unit is in use
 * and shows either an error dialog or a yes/no dialog tied to this form, and the later "yes"
 * answer checks again before the server delete. continue and cancel close the current task in the
 * client tab.
 */
package com.fennoria.soz.ui.managers;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.UcValueContainer;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozOrgunit;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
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
import java.util.Map;

class OrgunitForm_EventManager extends AnyWrapperCommonEventManager {
	
  private static final long serialVersionUID = 1L;
	/**
	 * Transient, so it is not serialized with the manager; the getter fetches it again from
	 * ControllerFactory whenever it is null, including after deserialization.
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
	  if ("continue".equals(action)) {
	    UcValueContainer orgunitContainer = getUIObject().getAttribute("orgunitContainer", UcValueContainer.class);
	    SozOrgunit orgunit = getUIObject().getAttribute("orgunit", SozOrgunit.class);
      // Only the name and extended name are copied from the edited container to the orgunit before
      // saving, and both must exist as text values. The container itself is also sent with the
      // save call.
      orgunit.setName(orgunitContainer.getValue("Type_Orgunit_Name", UcValueText.class).getText());
      orgunit.setExtendedName(orgunitContainer.getValue("Type_Orgunit_ExtendedName", UcValueText.class).getText());
      getDataControllerProxy().invokeServerMethod(sozRequest, "User", "save", true, "dataObject", orgunit, "valueContainer", orgunitContainer);
      getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
	  } else if ("cancel".equals(action)) {
      getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
	  } else if ("delete".equals(action)) {
	    UcValueContainer orgunitContainer = getUIObject().getAttribute("orgunitContainer", UcValueContainer.class);
	    // A non-null result means the unit is still referenced, and that text is put into the
	    // error message as what was found. The unit name is HTML-escaped because the dialog
	    // contents are markup.
	    String checkOrgunitInUse = getDataController().checkOrgunitInUse(orgunitContainer.getId());
	    if (checkOrgunitInUse != null) {
	      UIAnyWrapper deleteErrorDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template", "deleteErrorDialog"));
	      deleteErrorDialog.getData().getAnyUIObject().setProperty("contents", "<i>В подразделении " + escapeHtml(orgunitContainer.getValue("Type_Orgunit_Name", UcValueText.class).getText()) + " найдены " + checkOrgunitInUse + "<br />Удаление невозможно" + "</i>");
	      deleteErrorDialog.getData().getAnyUIObject().setProperty("oneTime", true);
	      addOneTimeDialog(response, deleteErrorDialog);
	    } else {
	      UIAnyWrapper deleteConfirmDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("YesNoDialog.template", "deleteConfirmDialog"));
	      deleteConfirmDialog.getData().getAnyUIObject().setProperty("contents", "<i>Удалить подразделение " + escapeHtml(orgunitContainer.getValue("Type_Orgunit_Name", UcValueText.class).getText()) + "?</i>");
	      // componentID ties the yes/no dialog to this form; its answer is handled in the
	      // deleteConfirmDialog branch below.
	      deleteConfirmDialog.getData().getAnyUIObject().setProperty("componentID", getUIObject().getID());
	      deleteConfirmDialog.getData().getAnyUIObject().setProperty("oneTime", true);
	      addOneTimeDialog(response, deleteConfirmDialog);
	    }
	  } else if ("save".equals(action) || "update".equals(action)) {
	    UcValueContainer orgunitContainer = getUIObject().getAttribute("orgunitContainer", UcValueContainer.class);
	    // Both save and update first hand the container values and the request to
	    // BusinessDataHandler.getValueFromMap. update then skips validation and always returns the
	    // container as JSON.
	    BusinessDataHandler.getValueFromMap(orgunitContainer.getValues(), sozRequest, true, true, null);
	    boolean returnObject = true;
	    if ("save".equals(action)) {
	      // validateValue maps each invalid field name to an integer code, and
	      // Constants.getValidationMessage turns each code into a message. For example, one bad
	      // field gives a one-entry map, sent back as {response : {errors: {...}}} without the
	      // container.
	      Map<String, Integer> invalidFields = BusinessDataHandler.validateValue(orgunitContainer.getValues(), false);
	      Map<String, String> invalidFieldErrors = null;
	      if (!invalidFields.isEmpty()) {
	        invalidFieldErrors = new HashMap<String, String>();
	        for (String fieldName : invalidFields.keySet()) {
	          int error = invalidFields.get(fieldName);
	          invalidFieldErrors.put(fieldName, Constants.getValidationMessage(error));
	        }
	      }
	      // invalidFieldErrors is non-empty exactly when invalidFields was, so this test decides
	      // whether the client gets errors or the updated container.
	      if (invalidFieldErrors != null && !invalidFieldErrors.isEmpty()) {
	        response.addResult("SIMPLEASYNCHRESULT", "{response : {errors: " + com.ui.proxy.smartclient.utils.IscUIHelper.serializeMap2JSON(invalidFieldErrors) + "}}");
	        returnObject = false;
	      }
	    }
	    if (returnObject) {
	      response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(orgunitContainer));	      
	    }
	  } else if ("get".equals(action)) {
	    UcValueContainer orgunitContainer = getUIObject().getAttribute("orgunitContainer", UcValueContainer.class);
      response.addResult("SIMPLEASYNCHRESULT", IscUIHelper.object2JSON(orgunitContainer));
	  } else if (request.get("dialog")!=null && "deleteConfirmDialog".equals(request.get("dialog"))) {
	    if ("yes".equals(action)) {
	      UcValueContainer orgunitContainer = getUIObject().getAttribute("orgunitContainer", UcValueContainer.class);
	      // The in-use check runs again because time passes between showing the confirmation and
	      // receiving the answer. A unit that became referenced in the meantime gets the error
	      // dialog instead of being deleted.
	      String checkOrgunitInUse = getDataController().checkOrgunitInUse(orgunitContainer.getId());
	      if (checkOrgunitInUse != null) {
	        UIAnyWrapper deleteErrorDialog = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(sozRequest.getSessionId()).newIscUIObject("InfoDialog.template", "deleteErrorDialog"));
	        deleteErrorDialog.getData().getAnyUIObject().setProperty("contents", "<i>В подразделении " + escapeHtml(orgunitContainer.getValue("Type_Orgunit_Name", UcValueText.class).getText()) + " найдены " + checkOrgunitInUse + "<br />Удаление невозможно" + "</i>");
	        deleteErrorDialog.getData().getAnyUIObject().setProperty("oneTime", true);
	        addOneTimeDialog(response, deleteErrorDialog);
	      } else {
	        getDataControllerProxy().invokeServerMethod(sozRequest, "User", "deleteOrgunit", true, "id", orgunitContainer.getId());
	        getTaskExplorerWrapper().getData().closeCurrentTask(sozRequest.get("clientTabId"));
	      }
	    }
	  } else {
	    // Unrecognised actions from anywhere else get a status 0 result.
	    response.addResult("SIMPLEASYNCHRESULT", "{status: 0}");
	  }
    return response;
	}

	/**
	 * Escapes the five HTML-significant characters so an orgunit name is shown as text inside the
	 * dialog markup. For example, A<B> becomes A&lt;B&gt;. Null input returns null, which the
	 * concatenation then prints as "null".
	 */
	private static String escapeHtml(String text) {
	  if (text == null) {
	    return null;
	  }
	  // The builder starts at the input length and grows as entities lengthen the text.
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
	
}
