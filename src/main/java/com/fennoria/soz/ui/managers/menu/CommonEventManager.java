/*
 * Base for event managers bound to a wrapper inside an ArmPane. It offers task explorer
 * operations, registers dialogs with the ArmPane, and switches to dependent tasks. Each task
 * method climbs to the ArmPane ancestor and changes its task explorer data. Adding a task also
 * makes it current, so later non-root tasks nest under it. Dialogs are marked as one-time or
 * intermediate and then handed to the ArmPane. Message dialogs are built by static factories, and
 * server calls go through a lazily created proxy that forwards a cloned request to the ISOZManager
 * in the request attributes.
 */
package com.fennoria.soz.ui.managers.menu;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.ui.Constants;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.events.EventManager;
import com.fennoria.soz.ui.wrappers.ArmPane;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UIMessageDialogWrapperData;

public abstract class CommonEventManager extends EventManager
{
	/**
	 * Stored and returned as given; nothing else in this class reads it.
	 */
	private EventManager originalEventManager;
	
	/**
	 * Transient, so it is null after deserialization; getDataControllerProxy creates it again on
	 * demand.
	 */
	transient private ADataControllerProxy dataControllerProxy;
	
	protected UITaskExplorerWrapper getTaskExplorerWrapper()
	{
		// Needs an ArmPane at or above the bound wrapper, because the loop only stops on one.
		UIWrapper currentWrapper = getWrapper();
		while (!(currentWrapper instanceof ArmPane))
			currentWrapper = currentWrapper.getParentWrapper();
		return ((ArmPane)currentWrapper).getTaskExplorerWrapper();
	}
	
	public boolean checkTaskExists(String taskId)
	{
		return getTaskExplorerWrapper().getData().hasTask(taskId);
	}
	
	public void setCurrentTask(String taskId)
	{
		getTaskExplorerWrapper().getData().setCurrentTaskId(taskId);
	}

	public void addTask(String taskId, String parentTaskId, UIWrapper wrapper, String title,
			String hintTitle)
	{
		getTaskExplorerWrapper().getData().addTask(taskId, parentTaskId,
			wrapper, title, hintTitle);
		getTaskExplorerWrapper().getData().setCurrentTaskId(taskId);
	}

	public void addTask(String taskId, boolean rootTask, UIWrapper wrapper, String title,
			String hintTitle)
	{
		// The current task id is read before the new task becomes current. A non-root task
		// therefore becomes a child of whatever task was current.
		getTaskExplorerWrapper()
				.getData()
				.addTask(
						taskId,
						rootTask ? null
								: getTaskExplorerWrapper().getData()
										.getCurrentTaskId(), wrapper, title, hintTitle);
		getTaskExplorerWrapper().getData().setCurrentTaskId(taskId);
	}

	public void setCurrentTask(String taskId, String tabSetId)
	{
		getTaskExplorerWrapper().getData().setCurrentTaskId(taskId, tabSetId);
	}

	public void addTask(String taskId, String parentTaskId, UIWrapper wrapper, String title,
			String hintTitle, String tabSetId)
	{
		getTaskExplorerWrapper().getData().addTask(taskId, parentTaskId,
			wrapper, title, hintTitle);
		getTaskExplorerWrapper().getData().setCurrentTaskId(taskId, tabSetId);
	}

	public void addTask(String taskId, boolean rootTask, UIWrapper wrapper, String title,
			String hintTitle, String tabSetId)
	{
		// Tab-scoped variant: both the parent lookup and the new current task use the tab set
		// named by tabSetId.
		getTaskExplorerWrapper()
				.getData()
				.addTask(
						taskId,
						rootTask ? null
								: getTaskExplorerWrapper().getData()
										.getCurrentTaskId(tabSetId), wrapper, title, hintTitle);
		getTaskExplorerWrapper().getData().setCurrentTaskId(taskId, tabSetId);
	}

	public void addDialog(UIWrapper wrapper, boolean oneTime, 
			SOZRequest intermediateRequest)
	{
		// The wrapper must be a UIDialogWrapper.
		UIDialogWrapper dialog = (UIDialogWrapper)wrapper;
		// An intermediate dialog captures this manager and the triggering request only the first
		// time. A dialog that already has a request keeps its original one.
		if (dialog.getProperties().isIntermediate() && dialog.getProperties().getIntermediateRequest() == null)
		{
			dialog.getProperties().setIntermediateEventManager(this);
			dialog.getProperties().setIntermediateRequest(intermediateRequest);
		}
		dialog.getProperties().setOneTime(oneTime);
		// Assumes the task explorer's parent is the ArmPane that shows dialogs.
		ArmPane armPane = (ArmPane)getTaskExplorerWrapper().getParentWrapper();
		armPane.addDialogWrapper(dialog);
	}

	public void addDialog(SOZRequest request, SOZResponse response, UIWrapper wrapper, boolean oneTime, 
			SOZRequest intermediateRequest)
	{
		// For wrapper actions the dialog also travels in the response and is made asynchronous,
		// and oneTime is forced to false whatever the caller passed.
		if (request.isWrapperAction())
		{
			response.addResult("DIALOG", wrapper);
			wrapper.setAsynchronous(true);
			oneTime = false;
		}
		addDialog(wrapper, oneTime, intermediateRequest);
	}

	protected void switchToDependantWrapper(SOZRequest request, String dependantTaskId, UIWrapper dependantWrapper)
			throws SOZException
	{
		// If the dependent task is already open, its wrapper saves without closing the task, takes
		// over the new wrapper's data, and is moved and made current in the client's tab. If it is
		// not open, it is added as a non-root child of the current task in that tab.
		if (getTaskExplorerWrapper().getData().hasTask(dependantTaskId))
		{
			UIWrapper parentWrapper = getTaskExplorerWrapper().getData()
					.getTaskWrapper(dependantTaskId);
			/* уже открытый таск сохраняет все данные без закрытия
			 * и получает данные нового зависимого враппера
			 */
			getWrapper().performActionOnWrapper(parentWrapper, request, "save", "withoutTaskClose", true);
			parentWrapper.copyFrom(dependantWrapper);
			getTaskExplorerWrapper().getData().moveTaskToTheParentBottom(dependantTaskId);
			getTaskExplorerWrapper().getData().setCurrentTaskId(dependantTaskId, request.get("clientTabId"));
		} else {
			// The wrapper's title is used for both the title and the hint.
			addTask(dependantTaskId, false, 
				dependantWrapper, dependantWrapper.getTitle(), dependantWrapper.getTitle(), request.get("clientTabId"));
		}
	}
	
	public EventManager getOriginalEventManager()
	{
		return originalEventManager;
	}
	
	public void setOriginalEventManager(EventManager originalEventManager)
	{
		this.originalEventManager = originalEventManager;
	}
	
	public static UIDialogWrapper createInfoMessageDialog(String dialogName,
			String title, String message, String... actions)
	{
		return createMessageDialog(Constants.DIALOG_TYPE_INFO, dialogName, title, message, actions);
	}
	
	private static UIDialogWrapper createMessageDialog(int dialogType, String dialogName,
			String title, String message, String[] actions)
	{
		UIDialogWrapper dialog = null;

		dialog = new UIDialogWrapper(dialogName, dialogType);
		dialog.getProperties().setTitle(title);
		dialog.getProperties().setAutoShow(true);
		UIMessageDialogWrapperData dialogData = (UIMessageDialogWrapperData) dialog.getData();
		String actionName = null;
		// Only the first action name is used, and it defaults to "continue". The dialog always
		// gets exactly one action button.
		if (actions != null && actions.length > 0)
			actionName = actions[0];
		else
			actionName = "continue";
		// Double quotes are escaped and newlines become HTML breaks. Say "hi" followed by a
		// newline and bye becomes Say \"hi\"<br />bye. The message must not be null.
		dialogData.setMessage(message.replaceAll("\"", "\\\\\"").replaceAll("\n", "<br />"));
		dialogData.addAction(new Action(actionName, "Продолжить"));
		return dialog;
	}

	/**
	 * Прокси для вызовов клиентской и серверной логики и данных
	 * 
	 */
	protected ADataControllerProxy getDataControllerProxy()
	{
		if (dataControllerProxy == null)
		{
			dataControllerProxy = new ADataControllerProxy();
		}
		return dataControllerProxy;
	}
	
	protected class ADataControllerProxy
	{
		/**
		 * Works on a clone of the request. The extra args are read as name/value pairs, so ("a",
		 * 1, "b", 2) sets attributes a and b, and even positions must be Strings.
		 */
		public SOZResponse invokeServerMethod(SOZRequest request,
				String controllerName, String action, boolean isClientAction, Object... args) throws SOZException
		{
			request = (SOZRequest)request.clone();
			ISOZManager sozManager = (ISOZManager)request.getAttribute("sozManager");
			if (isClientAction) request.setAttribute("dataController", true);
			request.put("action", action);
			request.put("controller", controllerName);
			if (args != null && args.length > 0)
			{
				for (int idx = 0; idx < args.length; idx += 2)
					request.setAttribute((String)args[idx], args[idx+1]);
			}
			SOZResponse response = sozManager.perform(request);
			if (isClientAction) request.removeAttribute("dataController");
			return response;
		}
	}
}
