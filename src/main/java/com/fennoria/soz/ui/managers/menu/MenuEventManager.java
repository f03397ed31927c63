/*
 * Turns a menu event into UI changes. executeAction asks the processMenuEvent hook for a Pane,
 * then acts on its type. A TaskPane is added as a task in the client's tab, a DialogPane is
 * registered as a dialog, and a FilePane supplies the response itself. The base hook returns null,
 * which leads to a dummy asynchronous response.
 */
package com.fennoria.soz.ui.managers.menu;

import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;

public abstract class MenuEventManager extends CommonEventManager
{
	@Override
	public SOZResponse executeAction(SOZRequest request) throws SOZException
	{
		ISOZManager sozManager = ((ISOZManager)request.getAttribute("sozManager"));
		// The sozManager is taken from the request attributes and handed to the hook, which may
		// use it to run the request on the server.
		Pane pane = processMenuEvent(request, getTaskExplorerWrapper(), sozManager);
		SOZResponse response = null;

		if (pane != null)
		{
			if (pane instanceof TaskPane)
			{
				TaskPane taskPane = (TaskPane) pane;

				addTask(taskPane.getTaskId(), taskPane.isRootTask(), taskPane.getWrapper(), 
						taskPane.getTaskTitle(), taskPane.getTaskHintTitle(), request.get("clientTabId"));
				// The new task's loader is the parent of this manager's wrapper.
				taskPane.getWrapper().setLoaderWrapper(getWrapper().getParentWrapper());
			} else if (pane instanceof DialogPane)
			{
				UIDialogWrapper dialogWrapper = (UIDialogWrapper)pane.getWrapper();
				// The dialog is one-time if it is intermediate with no captured request, or if it
				// was already marked one-time. MainMenuEventManager captures the request first and
				// sets oneTime, so its dialogs reach true through the second condition.
				addDialog(pane.getWrapper(), dialogWrapper.getProperties().isIntermediate() && dialogWrapper.getProperties().getIntermediateRequest() == null
						|| dialogWrapper.getProperties().isOneTime(), request);
				((UIDialogWrapper)pane.getWrapper()).setLoaderWrapper(getWrapper().getParentWrapper());
			} else if (pane instanceof FilePane)
			{
				FilePane filePane = (FilePane) pane;
				response = filePane.getResponseWithFile();
			}
		    
		}
    	// With no pane, or a non-file pane, the client gets an ASYNCHRESULT of DUMMY. A FilePane
    	// whose response is null falls through to the same result.
    	if (response == null)
    	{
    		response = new SOZResponse();
			response.addResult("ASYNCHRESULT", "DUMMY");
    	}
		
		return response;
	}
	
	/**
	 * Public entry to the protected hook; it has no side effects of its own.
	 */
	public Pane processMenuEventProxy(SOZRequest request, 
			UITaskExplorerWrapper tabSetWrapper, ISOZManager sozManager) throws SOZException
	{
		return processMenuEvent(request, tabSetWrapper, sozManager);
	}
	
	/**
	 * Default hook: returning null means nothing is added and executeAction sends the dummy
	 * response.
	 */
	protected Pane processMenuEvent(SOZRequest request, 
			UITaskExplorerWrapper tabSetWrapper, ISOZManager sozManager) throws SOZException
	{
		return null;
	}
	
	
	/**
	 * 
	 * Результат действия внутри меню
	 * 
	 *
	 */
	@Deprecated
	public class Pane
	{
		/**
		 * Wrapper carried by every pane kind. executeAction reads it to register tasks and
		 * dialogs.
		 */
		private UIWrapper wrapper;

		public UIWrapper getWrapper()
		{
			return wrapper;
		}

		public void setWrapper(UIWrapper wrapper)
		{
			this.wrapper = wrapper;
		}
	}
	
	/**
	 * Describes a task to add. rootTask decides whether it gets no parent or the current task in
	 * the client's tab as its parent.
	 */
	@Deprecated
	public class TaskPane extends Pane
	{
		private String taskId;

		private String taskTitle;

		private String taskHintTitle;

		private boolean rootTask;

		public String getTaskId()
		{
			return taskId;
		}

		public void setTaskId(String taskId)
		{
			this.taskId = taskId;
		}

		public String getTaskTitle()
		{
			return taskTitle;
		}

		public void setTaskTitle(String taskTitle)
		{
			this.taskTitle = taskTitle;
		}

		public String getTaskHintTitle()
		{
			return taskHintTitle;
		}

		public void setTaskHintTitle(String taskHintTitle)
		{
			this.taskHintTitle = taskHintTitle;
		}

		public boolean isRootTask()
		{
			return rootTask;
		}

		public void setRootTask(boolean rootTask)
		{
			this.rootTask = rootTask;
		}
	}
	
	/**
	 * Carries a ready-made response, which executeAction returns unchanged.
	 */
	@Deprecated
	public class FilePane extends Pane
	{
		private SOZResponse responseWithFile;

		public SOZResponse getResponseWithFile()
		{
			return responseWithFile;
		}

		public void setResponseWithFile(SOZResponse responseWithFile)
		{
			this.responseWithFile = responseWithFile;
		}
	}
	
	/**
	 * Marker type: its wrapper must be a UIDialogWrapper, because executeAction casts it.
	 */
	@Deprecated
	public class DialogPane extends Pane
	{
	}

}
