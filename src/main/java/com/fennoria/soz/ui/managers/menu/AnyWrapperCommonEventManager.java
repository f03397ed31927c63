/*
 * Gives event managers that sit on a wrapper tree ways to work with the task explorer, dialogs,
 * uploaded files, file downloads and server calls. Task methods first climb from the bound wrapper
 * to the nearest ArmPane ancestor, then change the task explorer data it holds. Dialog methods add
 * results to a SOZResponse and keep this wrapper's child list in step. File methods copy between
 * UcValueFile values and the response's file details. Server calls go through a lazily created
 * proxy that forwards a cloned request to the ISOZManager held in the request attributes.
 */
package com.fennoria.soz.ui.managers.menu;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.server.ejb.ValueTypeManager;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.FileParameter;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.ui.wrappers.ArmPane;
import com.fennoria.soz.ui.wrappers.UIAnyWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.ui.proxy.smartclient.widget.AIscUIObjectEventManager;

import java.io.File;
import java.io.Serializable;

import org.apache.commons.lang.StringUtils;

public abstract class AnyWrapperCommonEventManager extends AIscUIObjectEventManager
{
	private static final long serialVersionUID = 1L;

	/**
	 * The wrapper this manager acts for. Every task, dialog and close method starts from it, so it
	 * must be set before any of them is called.
	 */
	private UIWrapper wrapper;
	
	/**
	 * Transient, so after deserialization it is null; getDataControllerProxy then builds a new one
	 * on the next call.
	 */
	transient private ADataControllerProxy dataControllerProxy;
	
	public UIWrapper getWrapper()
	{
		return wrapper;
	}

	public void setWrapper(UIWrapper wrapper)
	{
		this.wrapper = wrapper;
	}
	
	protected UITaskExplorerWrapper getTaskExplorerWrapper()
	{
		// Climbs parent links until it finds an ArmPane. The bound wrapper must be an ArmPane or
		// have one above it, because the loop has no other stopping point.
		UIWrapper currentWrapper = getWrapper();
		while (!(currentWrapper instanceof ArmPane))
			currentWrapper = currentWrapper.getParentWrapper();
		return ((ArmPane)currentWrapper).getTaskExplorerWrapper();
	}
	
	public void setCurrentTask(String taskId)
	{
		getTaskExplorerWrapper().getData().setCurrentTaskId(taskId);
	}

	public boolean isTask(String taskId)
	{
		return getTaskExplorerWrapper().getData().hasTask(taskId);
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
		// The parent id is read before setCurrentTaskId runs. A non-root task therefore hangs
		// under the task that was current, and then becomes current itself. Two non-root calls in
		// a row nest B under A.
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
		// Same as the five-argument form, except that both the parent lookup and the new current
		// task are scoped to the tab set named by tabSetId.
		getTaskExplorerWrapper()
				.getData()
				.addTask(
						taskId,
						rootTask ? null
								: getTaskExplorerWrapper().getData()
										.getCurrentTaskId(tabSetId), wrapper, title, hintTitle);
		getTaskExplorerWrapper().getData().setCurrentTaskId(taskId, tabSetId);
	}

	public void addDialog(SOZResponse response, UIAnyWrapper wrapper)
	{
		// The dialog goes into the response, is recorded as a child and as this wrapper's dialog,
		// and is marked asynchronous. closeDialog later removes it by id.
		response.addResult("DIALOG", wrapper);
		getWrapper().addChildWrapper(wrapper);
		getWrapper().setAnyWrapperDialog(wrapper);
		wrapper.setAsynchronous(true);
	}

	/**
	 * Only sends the dialog in the response. It is not registered as a child, so closeDialog has
	 * no child entry to drop.
	 */
	public void addOneTimeDialog(SOZResponse response, UIAnyWrapper wrapper)
	{
		response.addResult("DIALOG", wrapper);
		wrapper.setAsynchronous(true);
	}

	public void closeDialog(SOZResponse response, String wrapperId)
	{
		// Any UI object attribute named by the dialog's id is removed before the client is told to
		// close the dialog.
		if (getUIObject().hasAttribute(wrapperId))
			getUIObject().deleteAttribute(wrapperId);
		response.addResult("CLOSEDIALOG", wrapperId);
		getWrapper().removeChildWrapper(wrapperId);
	}

	public void transferUpload2FileValue(SOZRequest sozRequest, UcValueFile value)
	{
		// Only an empty value is filled, so a value that already holds a file is left alone. The
		// upload must be present under the file parameter "itemFile".
		if (value.isEmpty())
		{
			FileParameter itemFile = sozRequest.getFileParameters().get("itemFile");
			// Wrapping the name in File and taking getName() keeps only the last path element.
			// "dir/report.v2.pdf" becomes "report.v2.pdf".
			File file = new File(itemFile.getFileName());
			value.setData(itemFile.getFileContent());
			value.setFileName(file.getName());
			value.setFileType(null);
			value.setUsage(Constants.FILEVALUE_USAGE_VALUEFILE);
			// The extension is the text after the last dot, so "report.v2.pdf" gives "pdf". A name
			// with no dot leaves the extension unchanged.
			if (file.getName().indexOf('.') != -1)
				value.setFileExtension(file.getName().substring(file.getName().lastIndexOf('.') + 1));
		}
	}
	
	public void downloadFile(SOZRequest sozRequest, SOZResponse response, UcValueComposition complex)
	{
		// Picks the file value out of the composition by the value type name sent in the request
		// parameter "fileValueTypeName", then downloads it.
		downloadFile(sozRequest, response, (UcValueFile)complex.getValueByValueTypeName(sozRequest.get("fileValueTypeName")));
	}
	
	public void downloadFile(SOZRequest sozRequest, SOZResponse response, UcValueFile value)
	{
		response.getFileDetails().setFileName(value.getFileName());
		// MIME type order: with no file type and a non-empty extension, it is looked up from the
		// extension. Otherwise the file type's own MIME type is used. Failing both, any name
		// containing ".zip" gets application/zip, and all others get text/html.
		if (value.getFileType() == null && !StringUtils.isEmpty(value.getFileExtension()))
			response.getFileDetails().setFileMimeType(ValueTypeManager.getMimeType(value.getFileExtension()));
		else
			response.getFileDetails().setFileMimeType(value.getFileType() != null ? 
					value.getFileType().getMimeType() : value.getFileName().indexOf(".zip") != -1 ? "application/zip" : "text/html");//TODO решить что делать
		response.getFileDetails().setFileExtension(value.getFileExtension());
		// A value with no URL sends its bytes inline. A value with a URL sends only the URL.
		if (StringUtils.isEmpty(value.getUrl()))
			response.getFileDetails().setFileContent(value.getData());
		else
			response.getFileDetails().setFileUrl(value.getUrl());
		response.addResult("SIMPLEASYNCHRESULT", "true");
	}
	
	public void downloadFile(SOZRequest sozRequest, SOZResponse response, String fileName, String fileMimeType, byte[] data)
	{
		response.getFileDetails().setFileName(fileName);
		response.getFileDetails().setFileMimeType(fileMimeType != null ? fileMimeType : "text/html");//TODO решить что делать
		// The extension is the text after the last dot, defaulting to "txt". "data.csv" gives
		// "csv" and "README" gives "txt".
		response.getFileDetails().setFileExtension(fileName.indexOf(".") != -1 ? 
				fileName.substring(fileName.lastIndexOf(".") + 1) : "txt");
		response.getFileDetails().setFileContent(data);
		response.addResult("SIMPLEASYNCHRESULT", "true");
	}
	
	protected ADataControllerProxy getDataControllerProxy()
	{
		if (dataControllerProxy == null)
		{
			dataControllerProxy = new ADataControllerProxy();
		}
		return dataControllerProxy;
	}
	
	protected class ADataControllerProxy implements Serializable
	{
		private static final long serialVersionUID = 1L;

		/**
		 * Works on a clone, so the caller's request never gets the action, controller, flag or
		 * extra attributes. The extra args are read as name/value pairs: ("a", 1, "b", 2) sets
		 * attribute a to 1 and b to 2, so even positions must be Strings.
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
