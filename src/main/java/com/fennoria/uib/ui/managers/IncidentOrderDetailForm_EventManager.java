/*
 * Handles the actions of an order detail form that belongs to an incident and of the yes/no
 * dialogs that form opens. The order is the form's data object and the incident is a wrapper
 * property. The steps are a list in section 1 of the parent section stack, and section 0 holds a
 * form with "close" and "open" actions. Step actions check their rules, store the step id as
 * "selectedStepId" on the steps list and return a dialog whose componentID is this wrapper's name.
 * The dialog's answer comes back with a "dialog" parameter, and the matching branch reads that
 * stored id. Server results are copied onto the tree's own step objects.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.common.utils.UcValueTypeContainer;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibIncident;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibOrder;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibStep;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.helpers.IscUIHelper;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;
import com.ui.proxy.smartclient.widget.IscUIObjectFactory;
import com.ui.proxy.smartclient.widget.field.IscUIFieldMeta;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Event manager for the order form; each request is answered by the first branch of executeAction
 * whose action or dialog name matches.
 */
class IncidentOrderDetailForm_EventManager extends CommonEventManager {
	private static final long serialVersionUID = 1L;

	/**
	 * Tests the branches in order and returns from the first match, so order matters: the step
	 * "close" branch must come before the incident "close" branch. A "yes" or "no" answer reaches
	 * a dialog branch only because no earlier branch has that action name. It returns null when
	 * nothing matches.
	 */
	@Override
	public SOZResponse executeAction(SOZRequest request) throws SOZException {
		String action = request.getAction();
		// Assumes the wrapper is a UIFormWrapper whose data object is a UibOrder; any other
		// wrapper fails here, before any branch runs.
		UibOrder order = (UibOrder) ((UIFormWrapper) getWrapper()).getData().getDataObject();
		// The incident stored on the wrapper; the incident reset dialog branch replaces this
		// property with the incident the server returns.
		UibIncident incident = (UibIncident) getWrapper().getProperties().getAdditionalDescriptionItem("incident");
		// Step id sent by the client; it may be null or empty, so finish, reset and step close
		// check that it is non-empty.
		String stepId = request.get("id");

		if ("setStepReady".equals(action)) {
			SOZResponse response = new SOZResponse();
			// Section 1 of the parent section stack is taken to be the steps list; every step
			// branch finds it the same way.
			UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
			UibStep step = (UibStep) stepsTree.getData().getObject(stepId);
			
			// Both the recommended actions and the responsible list must be filled before the step
			// is changed in any way.
			if (step.getActions().isEmpty() || step.getResponsibleList().isEmpty())
				throw new SOZException(Constants.ERROR_VALIDATION, "Необходимо указать рекомендуемые действия и ответственного исполнителя для задания", true);	
			// State 1 is set on the tree object itself; with an incident in state 0 nothing is
			// saved, so the change stays local.
			step.getState().setValue(1);
			if (!incident.getState().equals(0)) {
				// A "new_" id exists only on the client, so it is cleared before saving. The id
				// the server returns replaces it below.
				if(stepId.startsWith("new_"))
					step.setId(null);
				try {
					// The server's "save" returns a "steps" list; its first element is read as the
					// saved form of this step.
					List<UcObject> steps =getDataControllerProxy().invokeServerMethod(request, "uibOrder", "save", true, new Object[]{"order", order, "dataObject", step}).get("steps", List.class);
					UibStep stepRes = (UibStep) steps.get(0);
					// The server id replaces the cleared "new_" id, so the tree object now matches
					// the stored step.
					step.setId(stepRes.getId());				
					step.getProtocol().setText(stepRes.getProtocol().getText());
					// The state is taken as the index of the returned single list item, e.g. index
					// 1 gives state 1.
					step.getState().setValue(stepRes.getState().getSingleListItem().getIndex());
				}catch (Exception exc) {
					// On any failure the step gets back its tree id and state 0, so the tree looks
					// as it did before the call.
					step.setId(stepId);
					step.getState().setValue(0);
					// A SOZException is rethrown as is, or unwrapped when it is the cause; any
					// other error becomes a database access error.
					if (exc instanceof SOZException)
						throw (SOZException) exc;
					else if (exc.getCause() != null && exc.getCause() instanceof SOZException)
						throw (SOZException) exc.getCause();
					else
						throw new SOZException(Constants.ERROR_DATABASE_ACCESS, exc);
				}
			}
			response.addResult("ASYNCHRESULT", "REFRESHPAGE");
			return response;
		}
		
		// Saves the step for an incident not in state 0 without changing the tree object first;
		// the tree is updated only from what the server returns.
		if("save".equals(action)){
			SOZResponse response = new SOZResponse();
			if (!incident.getState().equals(0)) {
				try {
					UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
					// A clone is sent, so the tree's step is changed only by the copy-back loop
					// below.
					UibStep stepClone = (UibStep) stepsTree.getData().getObject(stepId).clone();
					// The clone gets the tree id, as in the other save paths, so the server
					// receives the step under that id.
					stepClone.setId(stepId);

					List<UcObject> steps =getDataControllerProxy().invokeServerMethod(request, "uibOrder", "save", true, new Object[]{"order", order, "dataObject", stepClone}).get("steps", List.class);
					// For each returned step present in the tree, its protocol, report and state
					// are copied back; returned steps not in the tree are skipped.
					for (UcObject currentStep : steps) {
						UibStep currentRes = (UibStep) currentStep;
						stepClone = (UibStep) stepsTree.getData().getObject(currentRes.getId());
						if (stepClone == null)
							continue;
						stepClone.getProtocol().setText(currentRes.getProtocol().getText());
						stepClone.getReport().setText(currentRes.getReport().getText());
						stepClone.getState().setValue(currentRes.getState().getSingleListItem().getIndex());
					}
				} catch (CloneNotSupportedException ex) {
				}
			}
			// Answers with "DUMMY", unlike setStepReady which asks for "REFRESHPAGE".
			response.addResult("ASYNCHRESULT", "DUMMY");
			return response;
		}

		// Opens a confirmation before a step starts; the answer is handled by the
		// "stepStartDialog" branch, which sets state 2.
		if("start".equals(action)){
			SOZResponse response = new SOZResponse();
			UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
			UibStep step = (UibStep) stepsTree.getData().getObject(stepId);

			UIAnyWrapper dialogStartStepYesNo = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialog.template", "stepStartDialog"));
			dialogStartStepYesNo.getData().getAnyUIObject().setProperty("contents", "<i>Начать работу с заданием "+step.getStepNumber().getText()+"?</i>");
			dialogStartStepYesNo.getData().getAnyUIObject().setProperty("componentID", getWrapper().getName());
			// "oneTime" and "componentID" are set on every dialog here; componentID routes the
			// answer back to this wrapper.
			dialogStartStepYesNo.getData().getAnyUIObject().setProperty("oneTime", true);
			// The dialog answer carries no step id, so the id is kept on the steps list for the
			// answer branch to read.
			stepsTree.getProperties().addAdditionalDescriptionItem("selectedStepId", step.getId());
			dialogStartStepYesNo.setAsynchronous(true);
			response.addResult("DIALOG", dialogStartStepYesNo);
			return response;
		}
		
		// Asks whether to add a step after the given one; the new step is built only when
		// "stepAddDialog" is answered yes.
		if("add".equals(action)){
			SOZResponse response = new SOZResponse();
			UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();

			UIAnyWrapper dialogAddStepYesNo = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialog.template", "stepAddDialog"));
			dialogAddStepYesNo.getData().getAnyUIObject().setProperty("contents", "<i>Добавить еще одно задание?</i>");
			dialogAddStepYesNo.getData().getAnyUIObject().setProperty("componentID", getWrapper().getName());
			dialogAddStepYesNo.getData().getAnyUIObject().setProperty("oneTime", true);
			// The raw request id is stored here, since this branch never looks the step up.
			stepsTree.getProperties().addAdditionalDescriptionItem("selectedStepId", stepId);
			dialogAddStepYesNo.setAsynchronous(true);
			response.addResult("DIALOG", dialogAddStepYesNo);
			return response;
		}
		
		// Checks whether the step may be removed before asking; with no incident no rule applies
		// and the dialog is shown anyway.
		if("delete".equals(action)){
			SOZResponse response = new SOZResponse();
			UIListWrapper stepsTreeData = (UIListWrapper) (((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
			if (incident != null) {
				UibStep stepForDelete = (UibStep) stepsTreeData.getData().getObject(stepId);
				// When the influence index is 2 or more, at least one step of the deleted step's
				// type must remain. Example: steps A (type X) and B (type Y); deleting A leaves no
				// X, so it is refused.
				if (incident.getInfluence().getSingleListItem().getIndex() >= 2) {
					// found stays true until another step of the same type turns up; true means
					// the delete would remove the last one.
					boolean found = true;
					for (UcObject taskRecord : stepsTreeData.getData().getObjects()) {
						// The step being deleted is skipped so that it cannot count as its own
						// match.
						if (stepId.equals(taskRecord.getId()))
							continue;
						UibStep tempStep = (UibStep) taskRecord;
						if (tempStep.getType().equals(stepForDelete.getType())) {
							found = false;
							break;
						}
					}
					if (found) {
						throw new SOZException(Constants.ERROR_VALIDATION, "Для инцидента высокого и критического уровня влияния должен быть хотя бы одно задание типа "+stepForDelete.getType().getSingleListItem().getName(), true);
					}
				}else {
					// When the influence index is below 2, the last remaining step may not be
					// deleted, and a step whose type equals 1 needs another type-1 step left.
					if(stepsTreeData.getData().getObjects().size() == 1)
						throw new SOZException(Constants.ERROR_VALIDATION, "Для инцидента низкого и среднего уровня влияния должен быть хотя бы одно задание", true);
					if (stepForDelete.getType().equals(1)) {
						boolean found = true;
						for (UcObject taskRecord : stepsTreeData.getData().getObjects()) {
							if (stepId.equals(taskRecord.getId()))
								continue;
							UibStep tempStep = (UibStep) taskRecord;
							if (tempStep.getType().equals(1)) {
								found = false;
								break;
							}
						}
						if (found) {
							throw new SOZException(Constants.ERROR_VALIDATION, "Для инцидента низкого и среднего уровня влияния должен быть хотя бы одно задание типа "+stepForDelete.getType().getSingleListItem().getName(), true);
						}
					}
				}
			}
			UIAnyWrapper dialogDeleteStepYesNo = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialog.template", "stepDeleteDialog"));
			dialogDeleteStepYesNo.getData().getAnyUIObject().setProperty("contents", "<i>Удалить задание?</i>");
			dialogDeleteStepYesNo.getData().getAnyUIObject().setProperty("componentID", getWrapper().getName());
			dialogDeleteStepYesNo.getData().getAnyUIObject().setProperty("oneTime", true);
			stepsTreeData.getProperties().addAdditionalDescriptionItem("selectedStepId", stepId);
			dialogDeleteStepYesNo.setAsynchronous(true);
			response.addResult("DIALOG", dialogDeleteStepYesNo);
			return response;
		}
				
		// Step finish needs a non-empty id; without one the request falls through to later
		// branches.
		if ("finish".equals(action) && (stepId!=null && !"".equals(stepId))) {
			SOZResponse response = new SOZResponse();
			UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
			UibStep step = (UibStep) stepsTree.getData().getObject(stepId);
			// The report must be non-empty before the finish dialog is offered; the
			// "stepFinishDialog" answer then sets state 3.
			if (step.getReport().isEmpty() || "".equals(step.getReport().getText()))
				throw new SOZException(Constants.ERROR_VALIDATION, "Поле \"Решение\" должно быть заполнено", true);

			UIAnyWrapper dialogFinishStepYesNo = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialog.template", "stepFinishDialog"));
			dialogFinishStepYesNo.getData().getAnyUIObject().setProperty("contents", "<i>Завершить работу с заданием "+step.getStepNumber().getText()+"?</i>");
			dialogFinishStepYesNo.getData().getAnyUIObject().setProperty("componentID", getWrapper().getName());
			dialogFinishStepYesNo.getData().getAnyUIObject().setProperty("oneTime", true);
			stepsTree.getProperties().addAdditionalDescriptionItem("selectedStepId", step.getId());
			dialogFinishStepYesNo.setAsynchronous(true);
			response.addResult("DIALOG", dialogFinishStepYesNo);
			return response;
		}
		// The reset dialog is first shown without the comment warning; it is shown again with the
		// warning if the answer has no comment.
		if ("reset".equals(action) && (stepId!=null && !"".equals(stepId))) {
			SOZResponse response = new SOZResponse();
			UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
			UibStep step = (UibStep) stepsTree.getData().getObject(stepId);
			stepsTree.getProperties().addAdditionalDescriptionItem("selectedStepId", step.getId());
			UIAnyWrapper dialogStepResetYesNo = prepareStepResetDialog(request, step, false);
			response.addResult("DIALOG", dialogStepResetYesNo);
			return response;
		}
		// Both step close and incident close use the action name "close". A non-empty step id
		// sends the request here; without one it falls through to the incident close below.
		if ("close".equals(action) && (stepId!=null && !"".equals(stepId))) {
			SOZResponse response = new SOZResponse();
			UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
			UibStep step = (UibStep) stepsTree.getData().getObject(stepId);
			stepsTree.getProperties().addAdditionalDescriptionItem("selectedStepId", step.getId());
			UIAnyWrapper dialogStepCloseYesNo = prepareStepCloseDialog(request, step);
			response.addResult("DIALOG", dialogStepCloseYesNo);
			return response;
		}

		// Starts the order: the tree's steps, framed by the register and close steps, go to the
		// server's "uibOrder" "start".
		if("continue".equals(action)){
			UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper<?>) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
			// A copy is made so that adding the register and close steps does not change the
			// tree's own list.
			List<UcObject> steps = new ArrayList<>(stepsTree.getData().getObjects());
			// the register step goes first and the close step last
			List<UcObject> finalSteps = (List<UcObject>) stepsTree.getProperties().getAdditionalDescriptionItem("registerAndCloseSteps");
			// "registerAndCloseSteps" must hold at least two items: index 0 goes first, index 1
			// last.
			steps.add(0, finalSteps.get(0));
			steps.add(finalSteps.get(1));
			getDataControllerProxy().invokeServerMethod(request, "uibOrder", "start", true, new Object[]{"dataObject", order, "incident", incident, "steps", steps});
			SOZResponse response = new SOZResponse();
			// After the order's tab is closed, the task that becomes current is refreshed.
			getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));
			UIAnyWrapper currentTask = (UIAnyWrapper) getTaskExplorerWrapper().getData().getTaskWrapper(getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")));
			// If that task shows an incident, it is reloaded from "uibIncident" "edit" and
			// refreshed whole; otherwise only its data is refreshed.
			if (currentTask.getData().getAnyUIObject().getAttribute("incident") != null) {
				SOZResponse resp = getDataControllerProxy().invokeServerMethod(request, "uibIncident", "edit", false, new Object[]{"id", incident.getId()});
				currentTask.copyFrom(resp.getWrapper());
				response.addResult("REFRESHWRAPPER", currentTask);
			}
			else
				response.addResult("REFRESHWRAPPERDATA", currentTask);
			return response;
		}

		// Offers to reopen the incident; the answer is handled by the "incidentResetDialog"
		// branch.
		if("open".equals(action)){
			UIAnyWrapper dialogIncidentResetYesNo = prepareIncidentResetDialog(request, incident, false);
			SOZResponse response = new SOZResponse();
			response.addResult("DIALOG", dialogIncidentResetYesNo);
			return response;
		}

		// The incident close dialog is first shown with empty fields and no errors.
		if("close".equals(action)){
			UIAnyWrapper dialogIncidentCloseYesNo = prepareIncidentCloseDialog(request, incident, null, null, null, false, false, false);
			SOZResponse response = new SOZResponse();
			response.addResult("DIALOG", dialogIncidentCloseYesNo);
			return response;
		}

		
		if ("searchObject".equals(action)) {
			// substring(1) drops the first character of the field name, so a name of length n
			// leaves its last n-1 characters, which name a value in the order.
			String targetField = request.get("field").substring(1);
			UcValueObject targetVT = (UcValueObject) ((UcValueComposition) order.getValue()).getValueByValueTypeName(targetField);
			// Only the main order field opens anything: that order is opened in view mode as a new
			// task and made current. Other fields get an empty response.
			if (targetField.equals("Type_Order_MainOrderId")) {
				SOZResponse response = getDataControllerProxy().invokeServerMethod(request, "uibOrder", "view", false, new Object[]{"id", targetVT.getObjectId()});
				getTaskExplorerWrapper().getData().addTask(
					response.getWrapper().getName(), 
					getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")), 
					response.getWrapper(), 
					response.getWrapper().getTitle(), 
					response.getWrapper().getTitle()
				);
				getTaskExplorerWrapper().getData().setCurrentTaskId(response.getWrapper().getName(), request.get("clientTabId"));
			}
			return new SOZResponse();
		}

		// Closes the order's tab without saving.
		if (request.getAction().equals("cancel")) {
			getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));
			return new SOZResponse();
		}

		// Reopening the incident: a "yes" needs a comment that is not blank and not the text
		// "null", or the dialog comes back with a red warning.
		if (request.get("dialog") != null && "incidentResetDialog".equals(request.get("dialog"))) {
			SOZResponse response = new SOZResponse();
			if (request.getAction().equals("yes")) {
				String comment = request.get("comment");
				if (comment == null || "".equals(comment.trim()) || "null".equals(comment.trim())) {
					UIAnyWrapper dialogIncidentResetYesNo = prepareIncidentResetDialog(request, incident, true);
					response.addResult("DIALOG", dialogIncidentResetYesNo);
				}
				else {
					// A clone carries the comment as its protocol, so the form's order gets only
					// the protocol text the server returns.
					UibOrder orderClone = (UibOrder)order.clone();
					orderClone.setId(order.getId());
					orderClone.getProtocol().setValue(comment);
					SOZResponse taskResponse = getDataControllerProxy().invokeServerMethod(request, "uibOrder", "reset", true, new Object[]{"dataObject", orderClone, "incidentId", incident.getId()});
					UibOrder orderRes = (UibOrder) taskResponse.get("dataObject");
					order.getProtocol().setText(orderRes.getProtocol().getText());
					incident = (UibIncident) taskResponse.get("incident");
					// The returned incident is stored back on the wrapper, so later requests in
					// this form see its new state.
					getWrapper().getProperties().addAdditionalDescriptionItem("incident", incident);
					List<UcObject> steps = (List<UcObject>) taskResponse.get("steps");
					UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
					for (UcObject currentStep : steps) {
						UibStep currentRes = (UibStep) currentStep;
						UibStep stepClone = (UibStep) stepsTree.getData().getObject(currentRes.getId());
						if (stepClone == null)
							continue;
						stepClone.getProtocol().setText(currentRes.getProtocol().getText());
						stepClone.getState().setValue(currentRes.getState().getSingleListItem().getIndex());
						// Adding steps is allowed while the incident state index is below 6; e.g.
						// index 6 turns it off for every returned step in the tree.
						stepClone.getCanAddAnotherStep().setValue(incident.getState().getSingleListItem().getIndex() < 6);
					}
					// Section 0 is taken to be the form that carries the incident "close" and
					// "open" actions.
					UIFormWrapper formWrapper = (UIFormWrapper)(((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(0)).getWrapper();
					Action actionClose = formWrapper.getData().getAction("close");
					Action actionOpen = formWrapper.getData().getAction("open");
					// When the form has a close action, both close and open are disabled after a
					// reset.
					if (actionClose != null) {
						actionClose.setDisabled(true);
						actionOpen.setDisabled(true);
					}
					response.addResult("ASYNCHRESULT", "REFRESHPAGE");
				}
			}
			else
				response.addResult("ASYNCHRESULT", "DUMMY");
			return response;
		}

		// Closing the incident: all three answers must be filled, and none may be blank or the
		// text "null".
		if (request.get("dialog") != null && "incidentCloseDialog".equals(request.get("dialog"))) {
			SOZResponse response = new SOZResponse();
			if (request.getAction().equals("yes")) {
				// Each answer is read from the request under its value type's name; the dialog
				// fields built by prepareIncidentCloseDialog carry the same names.
				String solution = request.get(incident.getSolution().getValueType().getName());
				String closureComment = request.get(incident.getClosureComment().getValueType().getName());
				String avoidRepeatedHint = request.get(incident.getAvoidRepeatedHint().getValueType().getName());

				boolean emptySolution = (solution == null || "".equals(solution.trim()) || "null".equals(solution.trim()));
				boolean emptyClosureComment = (closureComment == null || "".equals(closureComment.trim()) || "null".equals(closureComment.trim()));
				boolean emptyAvoidRepeatedHint = (avoidRepeatedHint == null || "".equals(avoidRepeatedHint.trim()) || "null".equals(avoidRepeatedHint.trim()));				
				if (emptyClosureComment || emptySolution || emptyAvoidRepeatedHint) {
					// Filled answers are put back into the dialog so they are not lost, and each
					// empty field gets an error.
					UIAnyWrapper dialogIncidentCloseYesNo = prepareIncidentCloseDialog(request, incident, emptyClosureComment?null:closureComment, emptySolution? null: solution, emptyAvoidRepeatedHint? null: avoidRepeatedHint, emptyClosureComment, emptySolution, emptyAvoidRepeatedHint);
					response.addResult("DIALOG", dialogIncidentCloseYesNo);
				}
				else {
					UibOrder orderClone = (UibOrder)order.clone();
					orderClone.setId(order.getId());
					getDataControllerProxy().invokeServerMethod(request, "uibOrder", "close", true, new Object[]{
						"dataObject", orderClone, 
						"incidentId", incident.getId(),
						"closure\u0421omment", closureComment,
						"solution", solution,
						"avoidRepeatedHint", avoidRepeatedHint
					});
					// The order's tab closes only after the server close returns without an
					// exception.
					getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));
					response.addResult("ASYNCHRESULT", "DUMMY");
				}
			}
			else
				response.addResult("ASYNCHRESULT", "DUMMY");
			return response;
		}
		

		// Shared answer handler for the start, finish, close and reset step dialogs; only "yes"
		// saves, any other answer returns "DUMMY".
		if (request.get("dialog") != null && ("stepStartDialog".equals(request.get("dialog")) || "stepFinishDialog".equals(request.get("dialog")) || "stepCloseDialog".equals(request.get("dialog"))  || "stepResetDialog".equals(request.get("dialog")))) {
			if (request.getAction().equals("yes")) {
				SOZResponse response = new SOZResponse();
				UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper<?>) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
				// The id stored on the steps list when the dialog was built.
				String selectedStepId = (String) stepsTree.getProperties().getAdditionalDescriptionItem("selectedStepId");
				boolean refresh = false;
				boolean commentNotFilled = false;
				try {
					UibStep stepClone = (UibStep) stepsTree.getData().getObject(selectedStepId).clone();
					stepClone.setId(selectedStepId);
					// Close and reset read a comment into the protocol; start and finish clear the
					// protocol text instead.
					if ("stepCloseDialog".equals(request.get("dialog")) || "stepResetDialog".equals(request.get("dialog"))) {
						String comment = request.get("comment");
						if (comment == null || "".equals(comment.trim()) || "null".equals(comment.trim())) {
							// Reset needs a comment: an empty one shows the dialog again with the
							// warning and nothing is saved. A close with no comment saves a null
							// protocol.
							if ("stepResetDialog".equals(request.get("dialog"))) {
								UIAnyWrapper dialogStepResetYesNo = prepareStepResetDialog(request, stepClone, true);
								response.addResult("DIALOG", dialogStepResetYesNo);
								commentNotFilled = true;
							}
							else
								comment = null;
						}
						if (!commentNotFilled)
							stepClone.getProtocol().setValue(comment);
					}
					else
						stepClone.getProtocol().setText(null);
					if (!commentNotFilled) {
						// States set here: start 2, finish 3, close 4; reset keeps the default 2
						// and also clears the report.
						int val = 2;
						if ("stepStartDialog".equals(request.get("dialog")))
							val = 2;
						else if ("stepFinishDialog".equals(request.get("dialog")))
							val = 3;
						else if ("stepCloseDialog".equals(request.get("dialog")))
							val = 4;
						stepClone.getState().setValue(val);
						if("stepResetDialog".equals(request.get("dialog")))
							stepClone.getReport().setText(null);
						// After the save, protocol, report and state from each returned step are
						// copied onto the matching tree step; steps not in the tree are skipped.
						List<UcObject> steps =getDataControllerProxy().invokeServerMethod(request, "uibOrder", "save", true, new Object[]{"order", order, "dataObject", stepClone}).get("steps", List.class);
						for (UcObject currentStep : steps) {
							UibStep currentRes = (UibStep) currentStep;
							stepClone = (UibStep) stepsTree.getData().getObject(currentRes.getId());
							if (stepClone == null)
								continue;
							stepClone.getProtocol().setText(currentRes.getProtocol().getText());
							stepClone.getReport().setText(currentRes.getReport().getText());				
							stepClone.getState().setValue(currentRes.getState().getSingleListItem().getIndex());
						}
						UIFormWrapper formWrapper = (UIFormWrapper)(((UISectionStackWrapper<?>) getWrapper().getParentWrapper()).getData().getSections().get(0)).getWrapper();
						Action actionClose = formWrapper.getData().getAction("close");
						Action actionOpen = formWrapper.getData().getAction("open");
						// The incident actions are updated only when the section 0 form has a
						// close action.
						if (actionClose != null) {
							// The incident is fetched again so that the state this save leads to
							// is seen. This copy is not stored back on the wrapper.
							incident = (UibIncident) getDataControllerProxy().invokeServerMethod(request, "uibIncident", "get", true, new Object[]{"id", order.getIncident().getObjectId()}).get("dataObject");
							boolean resetAfter = false;
							// closeAfter starts true only for incident state 6 and ends true only
							// if no step has state index below 3. resetAfter ends true if any step
							// has index 3 or more. Example: state 6 with steps 3 and 4 gives both
							// true; steps 2 and 3 give close false and reset true.
							boolean closeAfter = incident.getState().equals(6);
							for (UibStep currentStep : BusinessDataHandler.convert2ObjectList(stepsTree.getData().getObjects(), UibStep.class)) {
								// Runs for every step, whatever the inner test; once resetAfter is
								// true and closeAfter false, the inner test is skipped for the
								// remaining steps.
								currentStep.getCanAddAnotherStep().setValue(incident.getState().getSingleListItem().getIndex() < 6);
								if (closeAfter || !resetAfter) {
									if (currentStep.getState().getSingleListItem().getIndex() >= 3) {
										if (!resetAfter)
											resetAfter = true;
									}else {
										if (closeAfter)
											closeAfter = false;
									}
								}
							}
							// refresh is true when either action's disabled flag will flip:
							// disabled equal to the new enabled value means it changes.
							refresh = actionClose.isDisabled() == closeAfter || actionOpen.isDisabled() == resetAfter;
							actionClose.setDisabled(!closeAfter);
							actionOpen.setDisabled(!resetAfter);
						}
					}
				} catch (CloneNotSupportedException ex) {
				}
				// When a reset comment was missing, the response holds only the dialog shown
				// again.
				if (!commentNotFilled) {
					if (refresh)
						response.addResult("ASYNCHRESULT", "REFRESHPAGE");
					else
						response.addResult("ASYNCHRESULT", "REFRESHPAGE");
				}
				return response;
			}
			SOZResponse response = new SOZResponse();
			response.addResult("ASYNCHRESULT", "DUMMY");
			return response;

		}
		
		// Answer to the add dialog: a "yes" inserts a copy of the selected step into the tree
		// only; it is not saved here.
		if (request.get("dialog") != null && ("stepAddDialog".equals(request.get("dialog")))) {
			SOZResponse response = new SOZResponse();
			if (request.getAction().equals("yes")) {
				UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
				String selectedStepId = (String) stepsTree.getProperties().getAdditionalDescriptionItem("selectedStepId");
				try {
					UibStep stepClone = (UibStep) stepsTree.getData().getObject(selectedStepId).clone();
					// The "new_" prefix marks a step that exists only on the client; setStepReady
					// clears the id before the first save, and delete skips the server for it.
					stepClone.setId("new_" + System.currentTimeMillis());
					String stepNumberPref = stepClone.getStepNumber().getText();
					// The number keeps everything up to and including the last '-', and the record
					// count plus one, formatted by threeDigitsDecimalFormat, is added after it.
					// With no '-', lastIndexOf gives -1, so the prefix is empty.
					stepNumberPref = stepNumberPref.substring(0, stepNumberPref.lastIndexOf('-')+1);
					stepNumberPref += TextUtils.threeDigitsDecimalFormat.format(stepsTree.getData().getRecordsAmount()+1);
					stepClone.getStepNumber().setText(stepNumberPref);
					// The copy starts in state 0 with no reason, report or responsible person, so
					// setStepReady rejects it until a responsible person is chosen.
					stepClone.getState().setValue(0);
					stepClone.getIncidentReason().setText(null);
					stepClone.getReport().setText(null);
					stepClone.getResponsibleList().setValue(-1);
					// The copy goes right after the selected step, or at the end when the index is
					// not below the list size.
					int taskPos = stepsTree.getData().getObjectIndex(selectedStepId);
					if (taskPos < stepsTree.getData().getObjects().size())
						stepsTree.getData().getObjects().add(taskPos+1, stepClone);
					else
						stepsTree.getData().getObjects().add(stepClone);
					// The record count is raised with the list, since the next added step takes
					// its number from it.
					stepsTree.getData().setRecordsAmount(stepsTree.getData().getRecordsAmount() + 1);
				} catch (CloneNotSupportedException ex) {
				}
				response.addResult("ASYNCHRESULT", "REFRESHPAGE");
				return response;
			}
			response.addResult("ASYNCHRESULT", "DUMMY");
			return response;

		}
		
		// Answer to the delete dialog; the checks were made when the dialog was opened, so "yes"
		// deletes without checking again.
		if (request.get("dialog") != null && ("stepDeleteDialog".equals(request.get("dialog")))) {
			SOZResponse response = new SOZResponse();
			if (request.getAction().equals("yes")) {
				UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
				String selectedStepId = (String) stepsTree.getProperties().getAdditionalDescriptionItem("selectedStepId");
				
				UibStep stepToDelete = (UibStep) stepsTree.getData().getObject(selectedStepId);
				// The tree and its record count are changed after the server delete succeeds.
				if (!selectedStepId.startsWith("new_"))
					getDataControllerProxy().invokeServerMethod(request, "uibOrder", "delete", true, new Object[]{"dataObject", stepToDelete}).get("steps", List.class);
				stepsTree.getData().getObjects().remove(stepsTree.getData().getObjectIndex(selectedStepId));
				// The record count is kept equal to the list length, since step numbering depends
				// on it.
				stepsTree.getData().setRecordsAmount(stepsTree.getData().getRecordsAmount() - 1);
				response.addResult("ASYNCHRESULT", "REFRESHPAGE");
				return response;
			}
			response.addResult("ASYNCHRESULT", "DUMMY");
			return response;
		}
		// A step saved elsewhere (the start-step dialog): the stored states are copied onto the
		// steps of the tree, which keep their numbers and responsible lists.
		if ("searchchild1".equals(action)) {
			UIListWrapper stepsTree = (UIListWrapper) (((UISectionStackWrapper<?>) getWrapper().getParentWrapper()).getData().getSections().get(1)).getWrapper();
			// Asks the server for the order's stored steps; those not in the tree are ignored, and
			// only protocol and state are copied.
			for (UcObject currentStep : (List<UcObject>) getDataControllerProxy().invokeServerMethod(request, "uibOrder", "searchchild1", true, new Object[]{"orderId", order.getId()}).get("steps")) {
				UibStep treeStep = (UibStep) stepsTree.getData().getObject(currentStep.getId());
				if (treeStep != null) {
					treeStep.getProtocol().setText(((UibStep) currentStep).getProtocol().getText());
					treeStep.getState().setValue(((UibStep) currentStep).getState().getSingleListItem().getIndex());
				}
			}
			return new SOZResponse();
		}
		// Returned for any action no branch matches, e.g. a dialog answer with an unknown dialog
		// name.
		return null;
	}

	/**
	 * Builds the step close dialog with a comment box; the comment may be left empty, so no
	 * warning variant exists.
	 */
	private UIAnyWrapper prepareStepCloseDialog(SOZRequest request, UibStep step) {
		UIAnyWrapper dialogStepCloseYesNo = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialogWithComment.template", "stepCloseDialog"));
		dialogStepCloseYesNo.getData().getAnyUIObject().setProperty("contents", "<i>Закрыть задание "+step.getStepNumber().getText()+"?</i>");
		dialogStepCloseYesNo.getData().getAnyUIObject().setProperty("componentID", getWrapper().getName());
		dialogStepCloseYesNo.getData().getAnyUIObject().setProperty("oneTime", true);
		dialogStepCloseYesNo.setAsynchronous(true);
		return dialogStepCloseYesNo;
	}

	/**
	 * addComment adds the red line saying a comment is needed to return the step to work; it is
	 * false on first display and true when a "yes" came without a comment.
	 */
	private UIAnyWrapper prepareStepResetDialog(SOZRequest request, UibStep step, boolean addComment) {
		UIAnyWrapper dialogStepResetYesNo = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialogWithComment.template", "stepResetDialog"));
		dialogStepResetYesNo.getData().getAnyUIObject().setProperty("contents", "<i>Возобновить работу с заданием "+step.getStepNumber().getText()+"?</i>"+(addComment?"<br /><font color=red>При возврате задания в работу необходимо указать комментарий</font>":""));
		dialogStepResetYesNo.getData().getAnyUIObject().setProperty("componentID", getWrapper().getName());
		dialogStepResetYesNo.getData().getAnyUIObject().setProperty("oneTime", true);
		dialogStepResetYesNo.setAsynchronous(true);
		return dialogStepResetYesNo;
	}

	/**
	 * Builds the incident close dialog as a form with the closure comment, solution and
	 * repeat-avoidance hint fields, taken from the incident's value types. The non-null values are
	 * filled in, and each field whose flag is true gets an error. The field names are the value
	 * type names that the answer branch reads from the request.
	 */
	private UIAnyWrapper prepareIncidentCloseDialog(SOZRequest request, UibIncident incident, String closureComment, String solution, String avoidRepeatedHint, boolean emptyClosureComment, boolean emptySolution, boolean emptyAvoidRepeatedHint) {
		UIAnyWrapper dialogIncidentCloseYesNo = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialogWithForm.template", "incidentCloseDialog"));
		dialogIncidentCloseYesNo.getData().getAnyUIObject().setProperty("contents", "<i>Закрыть инцидент "+incident.getInumber().getText()+"?</i>");
		dialogIncidentCloseYesNo.getData().getAnyUIObject().setProperty("width", 600);
		dialogIncidentCloseYesNo.getData().getAnyUIObject().setProperty("height", 760);
		UcValueTypeContainer vtc = new UcValueTypeContainer(new UcValueType[]{incident.getClosureComment().getValueType(), incident.getSolution().getValueType(), incident.getAvoidRepeatedHint().getValueType()});
		List<IscUIFieldMeta> fields = IscUIHelper.convertUcValueTypes(vtc, IscUIHelper.TARGET_UI_FORM, "uib");
		// Every field gets width 400 and height 150; the solution field is then raised to height
		// 250.
		com.ui.proxy.smartclient.utils.IscUIHelper.setProperties(fields, new Object[]{"width", 400, "height", 150});
		com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(fields, "fieldName", "Type_Incident_Solution", new Object[]{"height", 250});			
		// StringUtils.isEmpty is true for null and "", so only given values are filled in.
		if (!StringUtils.isEmpty(closureComment))
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(fields, "fieldName", "Type_Incident_ClosureComment", new Object[]{"value", closureComment});
		if (!StringUtils.isEmpty(solution))
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(fields, "fieldName", "Type_Incident_Solution", new Object[]{"value", solution});
		if (!StringUtils.isEmpty(avoidRepeatedHint))
			com.ui.proxy.smartclient.utils.IscUIHelper.setPropertiesConditionBased(fields, "fieldName", "Type_Incident_AvoidRepeatedHint", new Object[]{"value", avoidRepeatedHint});
		dialogIncidentCloseYesNo.getData().getAnyUIObject().setProperty("dataSourceFields", fields);
		dialogIncidentCloseYesNo.getData().getAnyUIObject().setProperty("componentID", getWrapper().getName());
		dialogIncidentCloseYesNo.getData().getAnyUIObject().setProperty("oneTime", true);
		// The errors map is keyed by value type name, so each message appears under its own field;
		// the map is set only when some field is empty.
		if (emptyClosureComment || emptySolution || emptyAvoidRepeatedHint) {
			Map<String, String> errors = new HashMap<>();
			if (emptyClosureComment)
				errors.put(incident.getClosureComment().getValueType().getName(), "Поле должно быть заполнено");
			if (emptySolution)
				errors.put(incident.getSolution().getValueType().getName(), "Поле должно быть заполнено");
			if (emptyAvoidRepeatedHint)
				errors.put(incident.getAvoidRepeatedHint().getValueType().getName(), "Поле должно быть заполнено");
			dialogIncidentCloseYesNo.getData().getAnyUIObject().setProperty("fieldErrors", errors);
		}
		dialogIncidentCloseYesNo.setAsynchronous(true);
		return dialogIncidentCloseYesNo;
	}

	/**
	 * Builds the incident reset dialog, whose text warns that all steps will be reopened;
	 * addComment adds the red line asking for a comment.
	 */
	private UIAnyWrapper prepareIncidentResetDialog(SOZRequest request, UibIncident incident, boolean addComment) {
		UIAnyWrapper dialogIncidentResetYesNo = new UIAnyWrapper(IscUIObjectFactory.getIscUIObjectFactory(request.getSessionId()).newIscUIObject("YesNoDialogWithComment.template", "incidentResetDialog"));
		dialogIncidentResetYesNo.getData().getAnyUIObject().setProperty("contents", "<i>Возобновить работу с инцидентом "+incident.getInumber().getText()+"? (ВНИМАНИЕ: все задания будут переоткрыты)</i>"+(addComment?"<br /><font color=red>При возврате инцидента в работу необходимо указать комментарий</font>":""));
		dialogIncidentResetYesNo.getData().getAnyUIObject().setProperty("componentID", getWrapper().getName());
		dialogIncidentResetYesNo.getData().getAnyUIObject().setProperty("oneTime", true);
		dialogIncidentResetYesNo.setAsynchronous(true);
		return dialogIncidentResetYesNo;
	}

}
