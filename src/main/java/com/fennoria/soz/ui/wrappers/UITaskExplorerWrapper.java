/*
 * Task explorer wrapper that opens, closes, selects and minimizes the tasks held in its data,
 * tracking the current task separately for each client tab named by "clientTabId". performAction
 * first offers UI requests to the provider and handles a request on the server only when that gave
 * no response. Closing a task with unsaved changes first shows a yes/no dialog whose handler calls
 * performAction again with forceClose set. Results tell the client which task to show through the
 * CHANGECURRENTTASK, CHANGECURRENTTASKID and LOADCURRENTTASK keys.
 */
package com.fennoria.soz.ui.wrappers;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.data.IUIWrapperDataChangeable;
import com.fennoria.soz.ui.wrappers.data.UITaskExplorerWrapperData;
import com.fennoria.soz.ui.wrappers.data.UIWrapperData;
import com.fennoria.soz.ui.wrappers.properties.UITaskExplorerWrapperProperties;

public class UITaskExplorerWrapper extends UIWrapper {

	private static final long serialVersionUID = 1L;

	public UITaskExplorerWrapper(String name) {
		super(name);
	}

	@Override
	public UITaskExplorerWrapperData getData() {
		if (data == null) {
			setData(new UITaskExplorerWrapperData());
		}
		return (UITaskExplorerWrapperData)data;
	}

	@Override
	public UITaskExplorerWrapperProperties getProperties() {
		if (properties == null) {
			setProperties(new UITaskExplorerWrapperProperties());
		}
		return (UITaskExplorerWrapperProperties)properties;
	}

	@Override
	public SOZResponse performAction(SOZRequest request) throws SOZException {
		SOZResponse response = null;
		//обработка на стороне клиента
		if (request.isUi()) {
			// Only requests flagged as UI go to the provider. A null result, or a non-UI request,
			// falls through to the server branch below.
			response = getUIProvider().performAction(request);
		}
		//обработка на стороне сервера
		if (response == null) {
			// The current task is kept per client tab, so this id scopes every current-task lookup
			// in the branches below.
			String clientTabId = request.get("clientTabId");
			if (request.getAction().equals("close")) {
				String taskId = request.get("taskId");
				if (taskId == null || "".equals(taskId)) {
					// Without an explicit taskId, close targets the current task of this tab.
					taskId = getData().getCurrentTaskId(clientTabId);
				}
				// обработка на сервере
				UIWrapperData wrapperData = getData().
						getTaskWrapper(taskId).getData();
				// Confirmation is asked only when all four hold: the data tracks changes, it is
				// changed, a close notification text is set, and forceClose is not "true"
				// (Boolean.parseBoolean reads null or any other text as false).
				if ((wrapperData instanceof IUIWrapperDataChangeable) &&
						((IUIWrapperDataChangeable)wrapperData).isChanged() &&
						((IUIWrapperDataChangeable)wrapperData).getOnCloseChangedNotify()!=null &&
						!Boolean.parseBoolean(request.get("forceClose"))) {
					//закрыть задачу должен дать подтверждение пользователь
					UIDialogWrapper closeConfirmDialog = UIController.createYesNoDialog(
							"confirmCloseDialog","Вопрос",((IUIWrapperDataChangeable)
									wrapperData).getOnCloseChangedNotify());
					// The dialog is shown once. The task id is stored in its description items so
					// the answer handler can read it back.
					closeConfirmDialog.getProperties().setOneTime(true);
					closeConfirmDialog.getProperties().addAdditionalDescriptionItem(
							"taskId", taskId);
					closeConfirmDialog.setEventManager(
							new CommonEventManager() {
						@Override
						public SOZResponse executeAction(SOZRequest request) throws SOZException {
							// On "yes" the same request is rewritten into a forced close of the
							// stored task and sent back to the explorer, which then skips this
							// confirmation; any other answer returns an empty response.
							if (request.getAction().equals("yes")) {
								request.put("action", "close");
								request.put("taskId",
										(String)getWrapper().
										getProperties().getAdditionalDescriptionItem(
												"taskId"));
								request.put("forceClose", String.valueOf(true));
								return getTaskExplorerWrapper().performAction(
										request);
							}
							return new SOZResponse();
						}
					});
					// The response stays null in this branch, so the empty response created at the
					// end is returned while the dialog is attached to this wrapper.
					addDialogWrapper(closeConfirmDialog);
				// если мы закрываем не текущую задачу и это приводит к смене
				// текущей задачи, то нужно перезагрузить форму
				} else if (request.get("taskId") != null  &&
						!"".equals(request.get("taskId")) &&
						(getData().getCurrentTaskId(clientTabId) == null ||
						!getData().getCurrentTaskId(clientTabId).
						equals(request.get("taskId")))) {
					// Reached when an explicit taskId differs from the tab's current task or the
					// tab has none, e.g. closing task B while A is current.
					response = new SOZResponse();
					// Captured before closing so the result can tell whether closing moved the
					// current task.
					String currentTaskId = getData().getCurrentTaskId(clientTabId);
					getData().closeTask(request.get("taskId"));
					//это значит, что текущая задача существовала
					if (currentTaskId != null) {
						//текущая задача уже может не существовать
						if (getData().getCurrentTaskId(clientTabId) != null) {
							// If the current task moved, e.g. from A to C, the new wrapper and its
							// id are sent; if it is still A, a placeholder ASYNCHRESULT is enough;
							// an empty id means no task is left.
							if (!currentTaskId.equals(
									getData().getCurrentTaskId(clientTabId))) {
								response.addResult("CHANGECURRENTTASK",
										getData().getTaskWrapper(
												getData().getCurrentTaskId(clientTabId)));
								response.addResult("CHANGECURRENTTASKID",
										getData().getCurrentTaskId(clientTabId));
							} else {
								response.addResult("ASYNCHRESULT",
										"DUMMY");
							}
						} else {
							//последняя задача была закрыта
							response.addResult("CHANGECURRENTTASKID",
									"");
						}
					} else {
						// There was no current task before the close, so there is no change to
						// report.
						response.addResult("ASYNCHRESULT",
								"DUMMY");
					}
				// закрываем текущую задачу, попробуем свернуть ее на место главной
				// формы, если она уже закрывалась, то закрываем задачу полностью
				} else if (getData().getCurrentTaskId(clientTabId) != null &&
						getData().getTask(getData().getCurrentTaskId(clientTabId)) != null &&
						getData().getTaskWrapper(getData().getCurrentTaskId(
										clientTabId)).getCurrentAlternateWrapperIndex() > 0	&&
						getData().getTaskWrapper(getData().getCurrentTaskId(
										clientTabId)).getProperties().isOnCloseReturn2MasterWrapper()) {
					// Reached when the current task exists, its alternate wrapper index is above 0
					// and its properties ask to return to the master wrapper; close then steps
					// back one alternate, e.g. from 2 to 1, instead of removing the task.
					response = new SOZResponse();
					getData().getTaskWrapper(getData().getCurrentTaskId(clientTabId)).
							setCurrentAlternateWrapper(getData().getTaskWrapper(
									getData().getCurrentTaskId(clientTabId)).
									getCurrentAlternateWrapperIndex() - 1);
					response.addResult("CHANGECURRENTTASK",
							getData().getTaskWrapper(getData().getCurrentTaskId(clientTabId)));
				} else {
					response = new SOZResponse();
					// This fallback closes the tab's current task, and an empty id tells the
					// client when no task remains current.
					getData().closeCurrentTask(clientTabId);
					if (getData().getCurrentTaskId(clientTabId) == null) {
						response.addResult("CHANGECURRENTTASKID", "");
					}
				}
			} else if (request.getAction().equals("open")) {
				response = new SOZResponse();
				String currentTaskId = getData().getCurrentTaskId(
						request.get("clientTabId"));
				boolean skipLoadingCurrentTask = false;
				//если установлен аттрибут смены пароля, то открываем задачу
				if (request.getAttribute("changePassword") != null) {
					if (currentTaskId == null ||
							!currentTaskId.startsWith("changepassword_")) {
						SOZRequest changePasswordTaskRequest =
								(SOZRequest)request.clone();
						changePasswordTaskRequest.put("action",
								"changepassword");
						changePasswordTaskRequest.put("controller",
								"User");
						changePasswordTaskRequest.
								put("taskId",
										"changepassword_" +
												System.currentTimeMillis());
						changePasswordTaskRequest.put("taskTitle",
								"Изменить пароль");
						getEventManager().executeAction(changePasswordTaskRequest);
						// Another task was just started through the event manager, so the current
						// task is not sent to the client below.
						skipLoadingCurrentTask = true;
					}
				//если установлена задача по-умолчанию, старт ее
				} else if (currentTaskId == null && getData().getDefaultTaskId() != null) {
					// The id is checked again while synchronized on the data object because
					// another request may have changed it after the first check.
					// resetDefaultTaskId runs before the task starts.
					synchronized (getData()) {
						if (getData().getDefaultTaskId() != null	) {
							SOZRequest loadDefaultTaskRequest =
									(SOZRequest)request.clone();
							loadDefaultTaskRequest.put("action",
									getData().getDefaultTaskAction());
							loadDefaultTaskRequest.put("controller",
									getData().getDefaultTaskController());
							// A singleton default task keeps its plain id; otherwise the id gets
							// "_" plus the current millis, e.g. X becomes X_ followed by the time.
							loadDefaultTaskRequest.
									put("taskId",
											getData().getDefaultTaskId() +
											(getData().isDefaultTaskSingleton() ? "" :
											"_" + System.currentTimeMillis()));
							loadDefaultTaskRequest.put("taskTitle",
									getData().getDefaultTaskTitle());
							//убираем возможные аттрибуты перезагрузки,
							//при загрузки задачи по-умолчанию нужно все сбросить
							if (loadDefaultTaskRequest.containsKey(
									"reset")) {
								loadDefaultTaskRequest.remove("reset");
							}
							if (loadDefaultTaskRequest.containsKey(
									"fullreset")) {
								loadDefaultTaskRequest.remove("fullreset");
							}
							getData().resetDefaultTaskId();
							getEventManager().executeAction(loadDefaultTaskRequest);
							skipLoadingCurrentTask = true;
						}
					}
				}
				// Read from the application properties on every open request.
				boolean templateDebugMode =
						ApplicationProperties.getBooleanProperty(
								"soz_settings.templateDebugMode");
				//для отладки шаблонов не нужно ничего загружать
				//сервер в этом случае должен уже сам сформировать все как нужно
				if (templateDebugMode) {
					response.addResult("DUMMY","");
				//если еще не загрузили текущую задачу, то грузим
				} else if (getData().getCurrentTaskId(clientTabId) != null &&
						!skipLoadingCurrentTask) {
					//здесь мы должны все отдать клиенту
					UIWrapper currentTaskWrapper = getData().getTaskWrapper(
							getData().getCurrentTaskId(clientTabId));
					// Sends the tab's current task wrapper so the client can build it; this is
					// skipped when a task was started above.
					response.addResult("LOADCURRENTTASK",
							currentTaskWrapper);
				} else {
					response.addResult("DUMMY","");
				}
			} else if (request.getAction().equals("select")) {
				// Select only changes the tab's current task and returns an empty response.
				getData().setCurrentTaskId(request.get("id"),clientTabId);
				response = new SOZResponse();
			} else if (request.getAction().equals("helper1") ||
					request.getAction().equals("helper2")) {
				if (request.getAction().equals("helper1")) {
					// helper1 minimizes only the tab's current task and helper2 minimizes all its
					// tasks. Afterwards the client gets whichever task is now current, or an empty
					// id.
					getData().minimizeCurrentTask(
							request.get("clientTabId"));
				} else {
					getData().minimizeAllTasks(
							request.get("clientTabId"));
				}
				response = new SOZResponse();
				//здесь мы должны передать задачу на выбор
				if (getData().getCurrentTaskId(clientTabId) != null) {
					response.addResult("CHANGECURRENTTASK",
							getData().getTaskWrapper(
									getData().getCurrentTaskId(clientTabId)));
					response.addResult("CHANGECURRENTTASKID",
							getData().getCurrentTaskId(clientTabId));
				} else {
					//текущей задачи нет, нужно послать сообщение об этом
					response.addResult("CHANGECURRENTTASKID", "");
				}
			} else {
				// Any other action goes to the event manager. A null result is replaced below, so
				// once server handling runs, the method never returns null.
				response = getEventManager().executeAction(request);
			}
			if (response == null) {
				response = new SOZResponse();
			}
		}
		return response;
	}

}
