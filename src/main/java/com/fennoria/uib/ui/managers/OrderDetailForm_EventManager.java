/*
 * Handles the actions of the order detail form, whose data object is the order being edited.
 * "save" collects the timings list from the parent section stack's section 1 and the changed steps
 * from section 2, and sends them with the order to the server's "uibOrder" save method. After
 * saving, it closes the current task and refreshes the order list of the parent task, sometimes
 * attaching a one-time info dialog to that list. "saveAs" works in two steps: it first returns a
 * yes/no dialog bound to this form, and the "yes" answer comes back here to save and open a
 * renamed copy. "autoRegister" and "cancel" open or close tasks, and any other action yields null.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;

import java.util.ArrayList;
import java.util.List;

class OrderDetailForm_EventManager extends CommonEventManager {
    private static final long serialVersionUID = 1L;

    /**
     * Dispatches on the request's action string, so each branch returns its own response. The
     * sections at positions 1 and 2 of the parent section stack must hold the timings list and the
     * steps list, because the casts depend on that layout.
     */
    @SuppressWarnings("unchecked")
    public SOZResponse executeAction(final SOZRequest request) throws SOZException {
        String action = request.getAction();

        // Read once before dispatch. The save branches later replace this local reference with the
        // object the server returns.
        UibOrder order = (UibOrder) ((UIFormWrapper) getWrapper()).getData().getDataObject();

        if ("save".equals(action)) {
            // Every timing object is sent, whether or not it changed, while the steps are filtered
            // below.
            UIListWrapper timingsList = (UIListWrapper) (((UISectionStackWrapper) getWrapper()
                    .getParentWrapper()).getData().getSections().get(1)).getWrapper();
            List<UcObject> timings = timingsList.getData().getObjects();

            UIListWrapper stepList = (UIListWrapper) (((UISectionStackWrapper) getWrapper()
                    .getParentWrapper()).getData().getSections().get(2)).getWrapper();
            
            // Stays null when the step list reports no change, so the server then receives null
            // for "steps" rather than an empty list. Otherwise only steps flagged as changed are
            // sent: with 5 steps of which 2 were edited, 2 are sent.
            List<UcObject> changedSteps = null;
            if (stepList.getData().isChanged()) {
            	changedSteps = new ArrayList<UcObject>();
            	for (UcObject stepObject : stepList.getData().getObjects()) {
            		if (stepObject.isChanged()) changedSteps.add(stepObject);
            	}
            }

            // A category change clears any incident rule assignment. If the order was approved
            // (state 2), it also moves the order back to state 1 and sets this flag for the info
            // dialog shown after the save.
            boolean categoryChangeForFinishedOrder = false;
            if (order.getCategory().isChanged()) {
            	if (!order.getIncidentRulesList().isEmpty()) {
                	order.getIncidentRulesList().setValue(null); // сбросить значение полей "Регламенты для назначения на инциденты"
            	}
                if (order.getState().equals(2)) { // регламент утверждён
                	order.getState().setValue(1); // перевести в состояние "Подготовка регламента"
                	categoryChangeForFinishedOrder = true;
                }
            }
            
            // Computed before the save call because it reads the change flags of the local order,
            // which is then replaced by the server's result. It is true only when this edit
            // changed the state to list index 2 and also changed the incident rules to empty.
            boolean incidentRulesEmptyForFinishedOrder =
            	order.getState().isChanged() &&	!order.getState().isEmpty() &&
            	order.getState().getSingleListItem().getIndex() == 2 && // регламент утверждён
            	order.getIncidentRulesList().isChanged() && order.getIncidentRulesList().isEmpty();

            // The server's returned "dataObject" replaces the order, so the dialog below takes the
            // category name from the saved object.
            order = (UibOrder) getDataControllerProxy().invokeServerMethod(request, "uibOrder", "save", true,
                    new Object[] { "dataObject", order, "steps", changedSteps, "timings", timings }).get("dataObject");

            // Read before closeCurrentTask so that it refers to the parent of the task that is
            // being closed.
            String searchOrdersTaskId = getTaskExplorerWrapper().getData().getCurrentParentTaskId(
                    request.get("clientTabId"));
            final SOZResponse response = new SOZResponse();
            getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));

            UIListWrapper orderList = (UIListWrapper) getTaskExplorerWrapper().getData().getTaskWrapper(
                    searchOrdersTaskId);
            // The same request is reused with its action overwritten, so the list wrapper runs its
            // refresh handling with this client tab and session.
            request.put("action", "refresh");
            orderList.performAction(request);

            // The dialog is attached to the order list because this form's task has just been
            // closed. When both flags are set, only the default-assignment message is shown, and
            // setOneTime(true) marks each dialog as one-time.
            if (incidentRulesEmptyForFinishedOrder) {
            	UIDialogWrapper orderByDefaultDialog = createInfoMessageDialog("orderByDefaultDialog", "Информация",
            			"Данный регламент назначается на инциденты категории " +
            			order.getCategory().getSingleListItem().getName() +
            			" по умолчанию, если не найдено регламента, который соответствует правилу, по которому создан инцидент ИБ",
            			new String[] { "close" });
            	orderByDefaultDialog.getProperties().setOneTime(true);
            	orderList.addDialogWrapper(orderByDefaultDialog);
            } else if (categoryChangeForFinishedOrder) {
            	UIDialogWrapper  orderByDefaultDialog = createInfoMessageDialog("orderByDefaultDialog", "Информация",
            			"При смене категории состояние регламента переведено в \"Подготовка регламента\"", new String[] { "close" });
            	orderByDefaultDialog.getProperties().setOneTime(true);
            	orderList.addDialogWrapper(orderByDefaultDialog);
            }
            // Empty response, because all visible effects were applied through the task explorer.
            return response;

        } else if ("saveAs".equals(action)) {
        	// action can be called when order's values are not changed
        	String newName = (order.getName().getText() + (!order.getName().isChanged() ? " [копия]" : ""));

        	// The suggested name appends " [копия]" only when the name field is unchanged: an
        	// untouched "Alpha" becomes "Alpha [копия]", while a name the user edited to "Beta"
        	// stays "Beta".
        	UIAnyWrapper orderSaveAsDialog = prepareOrderSaveAsDialog(request, newName, order);
            
            SOZResponse response = new SOZResponse();
            // The dialog goes back under the "DIALOG" key. Its answer returns to this manager with
            // action "yes" and dialog "orderSaveAsDialog", which is handled below.
            response.addResult("DIALOG", orderSaveAsDialog);
            
            return response;

        } else if ("autoRegister".equals(action)) {
            // The server builds the wrapper for the auto-registration screen, and it is opened as
            // a new task under the current task of this client tab.
            UIWrapper wrapper = getDataControllerProxy().invokeServerMethod(request, "uibOrder", action, false,
                    new Object[] { "id", order.getId() }).getWrapper();

            addTask(wrapper.getName(), getTaskExplorerWrapper().getData().getCurrentTaskId(
                    request.get("clientTabId")), wrapper, wrapper.getTitle(), wrapper.getTitle(),
                    request.get("clientTabId"));

            return new SOZResponse();

        } else if (request.getAction().equals("yes") && request.get("dialog") != null &&
        		"orderSaveAsDialog".equals(request.get("dialog"))) {

        	// The "yes" answer to the save-as dialog reuses the same section layout as "save":
        	// timings come from section 1 and steps from section 2.
        	UIListWrapper timingsList = (UIListWrapper) (((UISectionStackWrapper) getWrapper()
                    .getParentWrapper()).getData().getSections().get(1)).getWrapper();
            List<UcObject> timings = timingsList.getData().getObjects();

            UIListWrapper stepList = (UIListWrapper) (((UISectionStackWrapper) getWrapper()
                    .getParentWrapper()).getData().getSections().get(2)).getWrapper();

            // Works on a clone, so the form's own order object keeps its values. The copy gets the
            // same naming rule as the dialog and is forced into state 1.
            order = (UibOrder)order.clone();
            String newName = (order.getName().getText() + (!order.getName().isChanged() ? " [копия]" : ""));
            order.getName().setText(newName);
        	order.getState().setValue(1); // переводится в состояние "Подготовка регламента"

            // All steps are cloned, not only the changed ones, so the copy receives the full phase
            // list. A clone failure is rethrown as a SOZException with Constants.ERROR_SYSTEM.
            List<UcObject> copySteps = new ArrayList<UcObject>();;
            try {
	            for (UcObject stepObject : stepList.getData().getObjects()) {
	            	copySteps.add((UcObject)stepObject.clone());
	            }
            } catch (CloneNotSupportedException cnsexc) {
            	throw new SOZException(Constants.ERROR_SYSTEM, cnsexc);
            }

            // Timings are passed as read from the section, without the cloning applied to steps.
            order = (UibOrder) getDataControllerProxy().invokeServerMethod(request, "uibOrder", "save", true,
                    new Object[] { "dataObject", order, "steps", copySteps, "timings", timings }).get("dataObject");

            // Closes this task and refreshes the parent order list, the same sequence as in
            // "save".
            String searchOrdersTaskId = getTaskExplorerWrapper().getData().getCurrentParentTaskId(
                    request.get("clientTabId"));
            getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));

            UIListWrapper orderList = (UIListWrapper) getTaskExplorerWrapper().getData().getTaskWrapper(
                    searchOrdersTaskId);
            request.put("action", "refresh");
            orderList.performAction(request);
            
            // Opens the saved copy for editing through the server's "edit" method, using the id
            // returned by the save, so the user continues in a new task.
            UIWrapper wrapper = getDataControllerProxy().invokeServerMethod(request, "uibOrder", "edit", false,
                    new Object[] { "id", order.getId() }).getWrapper();

            addTask(wrapper.getName(),
                    getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")),
                    wrapper, wrapper.getTitle(), wrapper.getTitle(), request.get("clientTabId"));
            
            return new SOZResponse();

        } else if (request.getAction().equals("cancel")) {
            // Closes the task without saving anything.
            getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));
            return new SOZResponse();
        }
		return null;
    }

    /**
     * Builds the yes/no confirmation dialog from the session's "YesNoDialog.template" object,
     * named "orderSaveAsDialog" to match the check in executeAction. The escaped name is shown in
     * italics. For an order in state 2, the dialog adds a warning naming the state list items at
     * indexes 1 and 2. componentID is this form's wrapper name, so the answer is routed back here.
     */
    public UIAnyWrapper prepareOrderSaveAsDialog(final SOZRequest request, String newOrderName, UibOrder order) {
    	UIAnyWrapper orderSaveAsDialog = new UIAnyWrapper(
        		IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialog.template", "orderSaveAsDialog")
        	);
        orderSaveAsDialog.getData().getAnyUIObject().setProperty("contents", (
                "<i>Сохранить новый регламент " + escapeHtml(newOrderName) + "?</i>" + (
                    order.getState().equals(2) ? "<br /><br />ВНИМАНИЕ: регламент будет создан со статусом " +
                    		order.getState().getValueTypeList().getListItemByIndex(1).getName() + 
							", для его назначения на инциденты необходимо поменять статус на " +
							order.getState().getValueTypeList().getListItemByIndex(2).getName() : ""
                )));
        orderSaveAsDialog.getData().getAnyUIObject().setProperty("componentID", getWrapper().getName());
        orderSaveAsDialog.getData().getAnyUIObject().setProperty("oneTime", true);
        orderSaveAsDialog.setAsynchronous(true);
        return orderSaveAsDialog;
    }

    /**
     * Escapes the five HTML-significant characters and returns null unchanged. For example, `A&B
     * <x>` becomes `A&amp;B &lt;x&gt;`.
     */
    private static String escapeHtml(String text) {
        if (text == null) {
            return text;
        }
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
