/*
 * Handles the actions of a detail form that edits a UibDocumentCatalogue. Save and delete send the
 * form's data object to the "uibDocCatalogue" server controller, re-run a search on the parent
 * task's tree if there is one, queue a one-time info dialog and close the current task; cancel
 * only closes the task. searchObject works in two passes over the same request: the first opens a
 * chooser dialog, and the second, when the request carries a "selection", stores the chosen id and
 * object in the form's value.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.TextUtils;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocumentCatalogue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;
import com.fennoria.soz.ui.wrappers.UITreeWrapper;
import com.fennoria.uib.server.controller.DocumentCatalogueController;

class DocumentCatalogueDetailForm_EventManager extends CommonEventManager {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so this is null after deserialization, and getDataController looks it up again.
	 */
	private transient DocumentCatalogueController dataController;
	
	DocumentCatalogueDetailForm_EventManager(DocumentCatalogueController dataController){
		this.dataController = dataController;
	}

	/**
	 * Returns the controller passed to the constructor, or, once that is null, fetches it by the
	 * "uibDocCatalogue" name and caches it.
	 */
	public DocumentCatalogueController getDataController() throws SOZException{
		if(dataController == null){
			dataController = ControllerFactory.getController(
					"uibDocCatalogue", DocumentCatalogueController.class);
		}
		return dataController;
	}
	
	/**
	 * Unhandled actions return null, not an empty SOZResponse.
	 */
	public SOZResponse executeAction(SOZRequest request) throws SOZException{
		if (request.getAction().equals("save")) {
			UibDocumentCatalogue aData = (UibDocumentCatalogue)((UIFormWrapper)getWrapper()).getData().getDataObject();
			getDataControllerProxy().invokeServerMethod(request,
					"uibDocCatalogue", "save", true, 
					new Object[] {"dataObject", aData});
			
			// The parent task's tree is re-searched so that it shows the saved data. The action on
			// the shared request is overwritten here, so this must run after the server call has
			// used the request.
			UITreeWrapper treeWrapper =	(UITreeWrapper)getTaskExplorerWrapper().getData().
							getTaskWrapper(getTaskExplorerWrapper().getData().getCurrentParentTaskId(request.get("clientTabId")));
			if (treeWrapper != null) {
				request.put("action", "search");
				treeWrapper.performAction(request);
			}

			UIDialogWrapper dialog = createInfoMessageDialog(
					getWrapper().getName() + "_saveReportDialog", 
					"Информация", "Данные успешно сохранены", 
					new String[] {"close"});
			
			// Marked one-time, and added to the explorer before the task is closed, so the message
			// can still be shown after the form is gone.
			dialog.getProperties().setOneTime(true);
			getTaskExplorerWrapper().addDialogWrapper(dialog);
			getTaskExplorerWrapper().getData().closeCurrentTask(
					request.get("clientTabId"));
			return new SOZResponse();
		} else 	if (request.getAction().equals("delete")) {
			// Follows the same sequence as save, but calls the server's delete method and uses its
			// own dialog name and message.
			UibDocumentCatalogue dataObject = (UibDocumentCatalogue)((UIFormWrapper)getWrapper()).getData().getDataObject();
			getDataControllerProxy().invokeServerMethod(request,
					"uibDocCatalogue", "delete", true, 
					new Object[] {"dataObject", dataObject});
			UITaskExplorerWrapper taskExplorerWrapper = getTaskExplorerWrapper();
			UITreeWrapper parentTreeWrapper	 = (UITreeWrapper)taskExplorerWrapper.getData().
					getTaskWrapper(taskExplorerWrapper.getData().getCurrentParentTaskId(request.get("clientTabId")));
			if (parentTreeWrapper != null) {
				request.put("action", "search");
				parentTreeWrapper.performAction(request);
			}
			UIDialogWrapper dialog = createInfoMessageDialog(
					getWrapper().getName() + "_deleteReportDialog", 
					"Информация", "Данные успешно удалены", 
					new String[] {"close"});
			dialog.getProperties().setOneTime(true);
			taskExplorerWrapper.addDialogWrapper(dialog);
			taskExplorerWrapper.getData().closeCurrentTask(
					request.get("clientTabId"));
			return new SOZResponse();
		} else 	if (request.getAction().equals("cancel")) {
			getTaskExplorerWrapper().getData().closeCurrentTask(
					request.get("clientTabId"));
			return new SOZResponse();
		} else if (request.getAction().equals("searchObject")) {
			UibDocumentCatalogue aData = (UibDocumentCatalogue)((UIFormWrapper)getWrapper()).getData().getDataObject();
			String field = request.get("field");
			// Drops the first character of the posted field name before the lookup, so "xparent"
			// becomes "parent".
			field = field.substring(1);

			UcValueObject ucValueObject = (UcValueObject)((UcValueComposition)aData.getValue()).getValueByValueTypeName(field);
			// On the first pass the chooser preselects the value's current object id. It passes
			// the catalogue's id, split on commas, as disabled ids, and disables child nodes only
			// when an object is already set.
			if (!request.hasAttribute("selection")) {
				SOZResponse res = getDataControllerProxy().invokeServerMethod(request,
						"uibDocCatalogue", "searchObject", false, 
						new Object[] {
								"selectedObjectIds", (ucValueObject.getObjectId() != null ? String.valueOf(ucValueObject.getObjectId()) : null),
								"disabledObjectIds", (aData.getId() != null ? TextUtils.string2StringCollection(aData.getId(), ",") : null),
								"disableChildNodes", (ucValueObject.getObjectId() != null ? true : null),
								"dialogTitle", "Выбрать родительскую папку"
						});
				UIDialogWrapper dialog = (UIDialogWrapper)res.getWrapper();
				dialog.getProperties().setIntermediate(true);
				// The dialog keeps this manager and the original request. The search dialog's
				// continue handler writes "selection" onto that same request, which leads back
				// into the else branch.
				dialog.getProperties().setIntermediateEventManager(this);
				dialog.getProperties().setIntermediateRequest(request);
				getWrapper().addDialogWrapper(dialog);
			} else {
				String selection = null;
				UcObject object = null;
				// If reading the selection or loading the object throws, the exception is ignored.
				// Whatever was assigned before the failure, possibly null, is then stored.
				try {
					selection = (request.getAttribute("selection")).toString();
					object = getDataController().getUcObject(selection);
				} catch (Exception e) {
				}
				ucValueObject.setObjectId(selection);
				ucValueObject.setObject(object);
			}
			return new SOZResponse();
		}
		return null;
	}
}
