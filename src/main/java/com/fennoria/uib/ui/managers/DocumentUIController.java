/*
 * Turns document requests into UI wrappers and answers data calls for the document list, the
 * document edit form and its attached files. perform routes each request by action name, but a
 * request that carries a dataController attribute goes to processDataControllerProxy instead,
 * which calls DocumentController or the uibDocument file controller and returns plain data under
 * fixed response keys. The search path builds an empty Class_Document criteria object, wraps it in
 * a search form and runs that form's own search once, so the list is filled on first display. The
 * edit path builds a section stack holding the document form and a file list. Follow-up work
 * (save, folder choice, file add/edit/delete, delete confirmation) lives in anonymous
 * Documents_EventManager subclasses that reach data through getDataControllerProxy. Sections are
 * looked up by the two index constants, so the order in which loadDocumentEditForm adds them must
 * match those constants.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocument;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocumentCatalogue;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocumentFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueFile;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueObject;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.events.EventManager;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIListWrapper;
import com.fennoria.soz.ui.wrappers.UIMenuWrapper;
import com.fennoria.soz.ui.wrappers.UISearchFormWrapper;
import com.fennoria.soz.ui.wrappers.UISectionStackWrapper;
import com.fennoria.soz.ui.wrappers.UITreeWrapper;
import com.fennoria.soz.ui.wrappers.UIWrapper;
import com.fennoria.soz.ui.wrappers.data.UIContainerDialogWrapperData;
import com.fennoria.soz.ui.wrappers.data.UIListWrapperData;
import com.fennoria.soz.ui.wrappers.data.UINavigationListWrapperData;
import com.fennoria.uib.server.controller.DocumentController;
import com.fennoria.uib.server.controller.DocumentFileController;

import java.util.ArrayList;
import java.util.List;

public class DocumentUIController extends UIController
{
	/**
	 * Index of the general-information form in the section stack; loadDocumentEditForm adds that
	 * section first.
	 */
	private static final int DOCUMENT_MAIN_SECTION = 0;
	/**
	 * Index of the attached-files list; it is added second, and every lookup of the file list or
	 * the main form by index depends on that order.
	 */
	private static final int DOCUMENT_FILES_SECTION = 1;
	
	/**
	 * Set on the first call to getDataController and reused by every later call in this instance.
	 */
	private DocumentController dataController = null;

	/**
	 * Fetches the controller registered as uibDocument from ControllerFactory on the first call
	 * only; the cast throws ClassCastException if that registration is not a DocumentController.
	 */
	@Override
	public DocumentController getDataController() throws SOZException
	{
		if (dataController==null)
		{
			dataController = (DocumentController) ControllerFactory.getController("uibDocument");
		}
		return dataController;
	}

	/**
	 * The dataController attribute is checked before the action name, so proxy calls named delete
	 * or deletechild6 reach processDataControllerProxy rather than the confirmation dialog. add
	 * and edit share one handler, which tells them apart by reading the action again. delete and
	 * deletechild6 both only open a confirmation. Any other action returns null.
	 */
	public SOZResponse perform(SOZRequest request) throws SOZException
	{
		SOZResponse response = null;
		// equals is called on the action for every non-proxy request, so a missing action throws
		// NullPointerException there.
		String action = request.getAction();
		if (request.hasAttribute("dataController"))
		{
			response = processDataControllerProxy(request);
		}
		else if (action.equals("startsearch"))
		{
			response = processDocumentSearch(request);
		}
		else if (action.equals("add"))
		{
			response = processDocumentEdit(request);
		}
		else if (action.equals("edit"))
		{
			response = processDocumentEdit(request);
		}
		else if (action.equals("delete"))
		{
			response = processObjectDelete(request);
		}
		else if (action.equals("deletechild6"))
		{
			response = processObjectDelete(request);
		}
		else if (action.equals("downloadFile"))
		{
			response = processDocumentDownloadFile(request);
		}
		
		return response;
	}

	/**
	 * Server side of the data proxy: each branch reads typed request attributes, calls one
	 * controller method and puts the result under dataObject, documentIds, objects or object.
	 * delete, deletechild6 and savechild6 put nothing in the response. An unrecognised action
	 * returns an empty response, not null.
	 */
	private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException
	{
		String action = request.getAction();
		SOZResponse response = new SOZResponse();
		if ("save".equals(action))
		{
			UibDocument document = (UibDocument)request.getAttribute("dataObject");
			// The document returned by saveDocument replaces the incoming one, so the caller
			// receives the stored state rather than what it sent; tmpFilesDir is passed through
			// unchanged.
			document =
				getDataController().saveDocument(request.getSession(), document, 
					(String)request.getAttribute("tmpFilesDir"));
			response.put("dataObject", document);
		}
		else if ("get".equals(action))
		{
			String objectId = (String)request.getAttribute("objectId");
			UibDocument document = 
				getDataController().getDocument(objectId);
			response.put("dataObject", document);
		}
		else if ("delete".equals(action))
		{
			String objectId = (String)request.getAttribute("objectId");
			// The id is first resolved to the stored object because deleteDocument takes an
			// object; an id of anything other than a document fails the cast.
			getDataController().deleteDocument(request.getSession(),
					(UibDocument) getDataController().getUcObject(objectId));
		}
		else if ("search".equals(action))
		{
			UibDocument criteriaDocument = 
				(UibDocument)request.getAttribute("criteriaDocument");
			String sortFieldName = 
				(String)request.getAttribute("sortFieldName");
			// The cast unboxes a Boolean, so a request without sortAscending throws
			// NullPointerException here.
			boolean sortAscending = 
				(Boolean)request.getAttribute("sortAscending");
			response.put("documentIds", 
				getDataController().searchDocumentIds(
						criteriaDocument, sortFieldName, sortAscending));
		}
		else if ("loadobjects".equals(action))
		{
			UibDocument criteriaDocument = 
				(UibDocument)request.getAttribute("criteriaDocument");
			List<String> objectIds = (List<String>)request.getAttribute("objectIds");
			// Only the listed ids are loaded, together with the criteria document; the search form
			// uses this for the current page.
			response.put("objects", 
				getDataController().getObjectsByIds(criteriaDocument, objectIds));
		}
		else if ("createobject".equals(action))
		{
			// Returns a new, unsaved object of the requested class name in the UIB domain.
			response.put("object", 
				getDataController().createEmptyUcObject(
						Integer.valueOf(Constants.UIB_DOMAINID), (String)request.getAttribute("className")));
		}
		else if ("searchchild6".equals(action))
		{
			String documentId = (String)request.getAttribute("documentId");
			// File lookups go through the controller registered as uibDocumentFile, fetched by the
			// two-argument getDataController, not through the cached DocumentController.
			response.put("objects", 
					(getDataController(
							"uibDocumentFile", DocumentFileController.class)).
							getDocumentFiles(documentId));
		}
		else if ("deletechild6".equals(action))
		{
			// For file deletion the file's id arrives under the same objectId attribute that the
			// document delete uses.
			String documentFileId = (String)request.getAttribute("objectId");
			getDataController().deleteDocumentFile(request.getSession(), documentFileId);
		}
		else if ("savechild6".equals(action))
		{
			UibDocumentFile documentFile = 
					(UibDocumentFile)request.getAttribute("documentFile");
			// The file is saved through the generic saveUcObject, not through a file-specific
			// method.
			getDataController().saveUcObject(request.getSession(), documentFile);
		}
		return response;		
	}
	
	/**
	 * Looks up the file value by the request's id and copies its name, MIME type, extension and
	 * bytes into the response's file details.
	 */
	private SOZResponse processDocumentDownloadFile(SOZRequest request) throws SOZException
	{
		String objectId = request.get("id");
		UcValueFile downloadFile = getDataController().prepareBinaryDownload(objectId);		
		SOZResponse response = new SOZResponse();
		response.getFileDetails().setFileName(downloadFile.getFileName());
		// Without a file type, the MIME type is guessed from the name. ".zip" anywhere in it gives
		// application/zip ("a.zip.bak" counts too); anything else gives application/octet-stream.
		response.getFileDetails().setFileMimeType(downloadFile.getFileType()!=null ? 
				downloadFile.getFileType().getMimeType() : 
					(downloadFile.getFileName().indexOf(".zip")!=-1 ? "application/zip" : "application/octet-stream"));
		response.getFileDetails().setFileExtension(downloadFile.getFileExtension());
		response.getFileDetails().setFileContent(downloadFile.getData());
		return response;		
	}
	
	/**
	 * Only prepares the confirmation: the object is loaded and stored as dataObject for
	 * loadDeleteConfirmDialog, and nothing is deleted until the dialog's yes action runs.
	 */
	private SOZResponse processObjectDelete(SOZRequest request) throws SOZException
	{
		String objectId = request.get("id");
		UcObject dataObject = getDataController().getUcObject(objectId);
		request.setAttribute("dataObject", dataObject);
		return loadDeleteConfirmDialog(request);
	}
	
	/**
	 * The id parameter means different things: for add it is the target folder id and may be null,
	 * for edit it is the document's own id.
	 */
	private SOZResponse processDocumentEdit(SOZRequest request) throws SOZException
	{
		String objectId = request.get("id");
		boolean isNew = "add".equals(request.getAction());
		UibDocument document;
		if (isNew)
		{
			isNew = true;
			try
			{
				// A fresh, empty Class_Document is created from the controller's entity manager; a
				// catalogue failure is rethrown as a database-access SOZException.
				document = (UibDocument)BusinessDataHandler.createEmptyObject(
						Constants.UIB_DOMAINID, "Class_Document", getDataController().getEntityManager());
				// Both the catalogue id and the loaded catalogue object are set, so the form can
				// show the catalogue without another lookup. A list without a folder gives no id:
				// the folder is then chosen on the form.
				if (request.get("id") != null)
				{
					document.getDocumentCatalogue().setObjectId(request.get("id"));
					document.getDocumentCatalogue().setObject(
							getDataController().getUcObject(
									request.get("id")));
				}
				request.setAttribute(
						"dataObject", document);
			}
			catch (UCatalogException ucexc)
			{
				throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
			}
		}
		else
		{
			document = getDataController().getDocument(objectId);
			request.setAttribute(
					"dataObject", document);
		}
		document.getFile();
		SOZResponse response = loadDocumentEditForm(request);
		// An existing document's title ends with its name text; a new document gets a fixed title.
		if (!isNew)
		{
			response.put("taskTitle", 
					"Редактирование документа " + document.getName().getText());
		}
		else
		{
			response.put("taskTitle", 
					"Создать документ");
		}
		return response;
	}

	/**
	 * With an id the list is limited to that folder: the folder field is made read-only and its
	 * related object is loaded, so the title below can show the folder's name. Without an id every
	 * folder is searched and the folder field stays editable.
	 */
	private SOZResponse processDocumentSearch(SOZRequest request) throws SOZException
	{
		UibDocument criteriaDocument = null;
		try
		{
			criteriaDocument = (UibDocument)BusinessDataHandler.
					createEmptyObject(Constants.UIB_DOMAINID, "Class_Document", getDataController().getEntityManager());
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
		if (request.get("id")!=null)
		{
			criteriaDocument.getDocumentCatalogue().
				setObjectId(request.get("id"));
			criteriaDocument.getDocumentCatalogue().getValueType().getUIExtension().setReadOnly(true);
			criteriaDocument = (UibDocument)getDataController().loadRelatedObjects(criteriaDocument);
		}
		// Name and designation on the criteria become single-valued and not mandatory, so either
		// can be left blank when searching.
		criteriaDocument.getName().getValueTypeText().setIsMultiple(false);
		criteriaDocument.getDesignation().getValueTypeText().setIsMultiple(false);
		criteriaDocument.getName().getValueType().setMandatory(false);
		criteriaDocument.getDesignation().getValueType().setMandatory(false);
		request.setAttribute("dataObject", criteriaDocument);
		SOZResponse response = loadDocumentSearchForm(request);
		// The folder name is appended only when the catalogue value is set, and it reads the
		// object loaded by loadRelatedObjects above.
		response.put("taskTitle", "Список документов " +
				(!criteriaDocument.getDocumentCatalogue().isEmpty() ?
						" для " + (criteriaDocument.getDocumentCatalogue().getObject(
							UibDocumentCatalogue.class)).getName().getText() : ""));
		return response;
	}

	/**
	 * The form name includes the folder id, so lists of different folders get different names;
	 * without a folder the concatenation gives documentSearchForm_null.
	 */
	private SOZResponse loadDocumentSearchForm(SOZRequest request) throws SOZException
	{
		UibDocument criteriaDocument = (UibDocument)request.getAttribute("dataObject");
		UISearchFormWrapper documentSearchForm = new UISearchFormWrapper(
				"documentSearchForm_" + criteriaDocument.getDocumentCatalogue().getObjectId(), true);
		documentSearchForm.getData().setDataObject(criteriaDocument);
		documentSearchForm.getData().addAction(new Action("search", "Поиск"));
		documentSearchForm.getData().addAction(new Action("reset", "Сброс"));
		// Initial sort is by name, which is also the only field registered as sortable.
		documentSearchForm.getListWrapper().getData().setSortFieldNumber(0);
		documentSearchForm.getListWrapper().getData().setSortFieldName("Type_Document_Name");
		documentSearchForm.getListWrapper().getData().addSortableFieldName("Type_Document_Name");
		documentSearchForm.getListWrapper().getProperties().setShowRecordsAmount(true);
		documentSearchForm.getListWrapper().getProperties().addAction(new Action("add", "Добавить документ"));
		documentSearchForm.getProperties().setButtonsLocation(com.fennoria.soz.ui.Constants.FORM_BUTTONS_LOCATION_BOTTOM_LEFT);
		documentSearchForm.getProperties().setFormWidth(400);
		documentSearchForm.getProperties().setScrollForm(true);
		documentSearchForm.getProperties().addFieldName("Type_Document_DocumentCatalogue");
		documentSearchForm.getProperties().addFieldName("Type_Document_Name");
		documentSearchForm.getProperties().addFieldName("Type_Document_Designation");
		documentSearchForm.getListWrapper().getProperties().addFieldName("Type_Document_Name");
		documentSearchForm.getListWrapper().getProperties().addFieldWidth("Type_Document_Name", "30%");
		documentSearchForm.getListWrapper().getProperties().addFieldName("Type_Document_DocumentCatalogue");
		documentSearchForm.getListWrapper().getProperties().addFieldWidth("Type_Document_DocumentCatalogue", "30%");
		documentSearchForm.getListWrapper().getData().setMetaObject(criteriaDocument);
		documentSearchForm.getListWrapper().getData().setObjectClass(criteriaDocument.getUcClass());
		
		// The menu name is derived from the form name, so each folder's list gets its own menu
		// name.
		UIMenuWrapper documentListMenu = new UIMenuWrapper(documentSearchForm.getName()+"_Menu");
		// The menu is read from the classpath next to this package, e.g.
		// com/fennoria/uib/ui/managers/menu/documentList_Menu.xml.
		documentListMenu.getData().loadFromXml(
			this.getClass().getResourceAsStream("/"+
				this.getClass().getPackage().getName().replaceAll("\\.", "/")+"/menu/documentList_Menu.xml"));  
		try
		{
			// The list menu's event manager is loaded by reflection from the menu subpackage; any
			// failure (class missing, not an EventManager, no usable no-argument constructor) is
			// rethrown as a system SOZException.
			documentListMenu.setEventManager((EventManager)Class.forName(
					this.getClass().getPackage().getName()+".menu.MenuEventManager_treeList").newInstance());
		}
		catch (Exception exc)
		{
			throw new SOZException(Constants.ERROR_SYSTEM, exc);
		}
		documentSearchForm.getListWrapper().setMenu(documentListMenu);
		
		// Handles the search form's actions; getWrapper() is the form this manager is attached to.
		documentSearchForm.setEventManager(new Documents_EventManager()
		{			
			@Override
			public SOZResponse executeAction(SOZRequest request)
					throws SOZException
			{
				SOZResponse response = null;
				if (request.getAction().equals("search"))
				{
					UIListWrapperData listWrapperData = ((UISearchFormWrapper)getWrapper()).getListWrapper().getData();
					UibDocument criteriaDocument = 
						(UibDocument)((UISearchFormWrapper)getWrapper()).getData().getDataObject();
					// isServer picks between calling DocumentController in this process and going
					// through the data proxy with the request; either way the current sort field
					// and direction from the list are used.
					List<String> documentIds = 
							(request.isServer() ? 
								DocumentUIController.this.getDataController().searchDocumentIds(criteriaDocument, 
									listWrapperData.getSortFieldName(), listWrapperData.isSortAscending()) :
							getDataControllerProxy().searchDocumentIds(request, criteriaDocument, 
									listWrapperData.getSortFieldName(), listWrapperData.isSortAscending()));
					((UINavigationListWrapperData)((UISearchFormWrapper)getWrapper()).getListWrapper().getData())
						.setObjectIds(documentIds);
					// The full id list is stored first, then loadobjects runs on this same manager
					// to fetch just the current page; the action is set back to search so the
					// caller's request is left as it came.
					request.put("action", "loadobjects");
					executeAction(request);
					request.put("action", "search");
					response = new SOZResponse();
				}
				else if (request.getAction().equals("add"))
				{
					// "add" goes to uibDocument with node "addDocument", handed to the list menu's
					// event manager.
					request.put("action", "add");
					request.put("controller", "uibDocument");
					request.put("nodeId", "addDocument");
					// the new document goes into the list's folder ("add" reads it from "id")
					request.put("id", ((UibDocument)((UISearchFormWrapper)getWrapper()).getData().getDataObject()).getDocumentCatalogue().getObjectId());				
					// The menu's event manager builds the response, and it is returned unchanged.
					return ((UISearchFormWrapper)getWrapper()).
						getListWrapper().getMenu().getEventManager().executeAction(request);
				}
				else if (request.getAction().equals("loadobjects"))
				{
					// Reads the current page's ids from the navigation data, so setObjectIds from
					// a search must have run first; the objects found replace the list's content.
					List<String> currentPageObjectIds = 
							((UINavigationListWrapperData)((UISearchFormWrapper)getWrapper()).getListWrapper().getData()).
							getCurrentPageObjectIds();
					UibDocument criteriaDocument = 
						(UibDocument)((UISearchFormWrapper)getWrapper()).getData().getDataObject();
					List<UcObject> objects = (request.isServer() ?
						DocumentUIController.this.getDataController().getObjectsByIds(criteriaDocument, currentPageObjectIds) :
							getDataControllerProxy().getObjectsByIds(request, criteriaDocument, currentPageObjectIds));
					((UISearchFormWrapper)getWrapper()).getListWrapper().getData().setObjects(objects);
					response = new SOZResponse();
				}
				else if (request.getAction().equals("searchObject"))
				{
					UibDocument document = 
							(UibDocument)((UIFormWrapper)getWrapper()).getData().getDataObject();
					// substring(1) drops the first character of the field parameter to get the
					// value-type name; an empty parameter throws StringIndexOutOfBoundsException.
					String fieldName = request.get("field").substring(1);
					UcValueObject field = (UcValueObject)((UcValueComposition)document.getValue()).
							getValueByValueTypeName(fieldName);
					// Without a selection attribute the folder-choice dialog is opened, with this
					// manager and this request set as its intermediate handler; a request that
					// carries a selection goes to the other branch, which writes it into the
					// field.
					if (!request.hasAttribute("selection"))
					{
						// The search form passes all selected ids, and the final argument of
						// setObjectFieldValue below is true; the edit form passes a single id and
						// uses false.
						SOZResponse searchObjectDialogResponse = 
							getDataControllerProxy().invokeServerMethod(request, 
									"uibDocCatalogue", 
									"searchObject", 
									false, 
									new Object[]{"selectedObjectIds", field.getObjectIds(),
										"selectionMode", com.fennoria.soz.ui.Constants.LIST_SELECTION_MODE_MULTIPLE,
										"selectionStrategy", com.fennoria.soz.ui.Constants.TREE_SELECTION_STRATEGY_NONE,
										"dialogTitle", "Выбрать папку"});
						UIDialogWrapper searchObjectDialogWrapper = 
							(UIDialogWrapper)searchObjectDialogResponse.getWrapper();
						searchObjectDialogWrapper.getProperties().setIntermediate(true);
						searchObjectDialogWrapper.getProperties().setIntermediateEventManager(this);
						searchObjectDialogWrapper.getProperties().setIntermediateRequest(request);
						// The dialog is attached to the enclosing dialog when the form itself sits
						// in one, otherwise to the form.
						if ((getWrapper().getParentWrapper()!=null) &&
								(getWrapper().getParentWrapper() instanceof UIDialogWrapper))
						{
							getWrapper().getParentWrapper().addDialogWrapper(searchObjectDialogWrapper);
						}
						else
						{
							getWrapper().addDialogWrapper(searchObjectDialogWrapper);
						}
					}
					else
					{
						DocumentUIController.this.setObjectFieldValue(request, field, true);
					}
					response = new SOZResponse();
				}
				return response;
			}
		});
		// A clone with action search is run on the new form, so the list is filled before the
		// wrapper is returned and the caller's request keeps its own action.
		SOZRequest searchObjectsRequest = (SOZRequest)request.clone();
		searchObjectsRequest.put("action", "search");
		documentSearchForm.performAction(searchObjectsRequest);
		SOZResponse response = new SOZResponse();
		response.setWrapper(documentSearchForm);
		return response;
	}
	
	/**
	 * The form name includes the document id, so a new, unsaved document gives
	 * documentEditForm__null.
	 */
	private SOZResponse loadDocumentEditForm(SOZRequest request) throws SOZException
	{
		UibDocument document = (UibDocument)request.getAttribute("dataObject");
		UIFormWrapper documentEditDetailForm = new UIFormWrapper("documentEditForm__" +
				document.getId());
		documentEditDetailForm.getData().setDataObject(document);
		documentEditDetailForm.getProperties().setButtonsLocation(com.fennoria.soz.ui.Constants.FORM_BUTTONS_LOCATION_BOTTOM_LEFT);
		documentEditDetailForm.getProperties().setFormWidth(400);
		documentEditDetailForm.getProperties().setFormType(com.fennoria.soz.ui.Constants.FORM_TYPE_EDIT);
		documentEditDetailForm.getProperties().addFieldName("Type_Document_DocumentCatalogue");
		documentEditDetailForm.getProperties().addFieldName("Type_Document_Name");
		documentEditDetailForm.getProperties().addFieldName("Type_Document_Designation");
		// Every value whose type is not one of the three fields on the form is made non-mandatory,
		// so only fields the user can see can be required.
		for (UcValue value : ((UcValueComposition)document.getValue()).getValues())
		{
			if (!documentEditDetailForm.getProperties().getFieldNames().
					contains(value.getValueType().getName()))
			{
				value.getValueType().setMandatory(false);
			}
		}
		// Handles save, folder choice and cancel for the edit form; any other action returns null.
		documentEditDetailForm.setEventManager(
		new Documents_EventManager()
		{			
			@Override
			public SOZResponse executeAction(SOZRequest request) throws SOZException
			{
				if (request.getAction().equals("save"))
				{
					UIFormWrapper documentEditDetailForm = (UIFormWrapper)getWrapper();
					UibDocument document = (UibDocument)documentEditDetailForm.getData().getDataObject();
					// Whether the document is new is read from its id before saving, since the
					// save may give it an id.
					boolean isNew = (document.getId()==null);
					// The returned document replaces the form's object, so the next save and the
					// files section work on the stored state.
					document = getDataControllerProxy().saveDocument(request, document);
					documentEditDetailForm.getData().setDataObject(document);
					if (!isNew)
					{
						// The parent task is refreshed in one of two ways: a search list updates
						// the saved object in place, a tree reruns its search with a cloned
						// request. Any other parent type is left as it is.
						UIWrapper parentWrapper = 
								getTaskExplorerWrapper().getData().
								getTaskWrapper(getTaskExplorerWrapper().getData().
								getCurrentParentTaskId(request.get(
										"clientTabId")));
						if (parentWrapper instanceof UISearchFormWrapper)
						{
							UISearchFormWrapper documentSearchForm = (UISearchFormWrapper)parentWrapper;
							documentSearchForm.getListWrapper().getData().updateObject(document);
						}
						else if (parentWrapper instanceof UITreeWrapper)
						{
							SOZRequest searchRequest = (SOZRequest)request.clone();
							searchRequest.put("action", "search");
							parentWrapper.getEventManager().executeAction(searchRequest);
						}
						// Создаём диалог с информационным сообщением об успешной операции
				    	UIDialogWrapper saveReportDialog = 
				    		createInfoMessageDialog(getWrapper().getName()+"_saveReportDialog", 
				    			"Информация", "Данные успешно сохранены",
				    			new String [] {"close"});
				    	saveReportDialog.getProperties().setOneTime(true);
						getTaskExplorerWrapper().addDialogWrapper(saveReportDialog);
				    	
						// The confirmation dialog is queued on the task explorer before the edit
						// task is closed, so the message outlives the form.
						getTaskExplorerWrapper().getData().closeCurrentTask(request.get(
								"clientTabId"));
					}
					else
					{
						// A new document keeps its form open: the files section, frozen while
						// there was no id, is unfrozen and toggled. Hidden fields are made
						// optional again on the returned object, because it replaced the one
						// adjusted when the form was built.
						UISectionStackWrapper documentEditSections = 
							(UISectionStackWrapper)documentEditDetailForm.getParentWrapper();
						documentEditSections.getData().getSections().get(DOCUMENT_FILES_SECTION).
							setFrozen(false);
						documentEditSections.getData().
							openClose(DOCUMENT_FILES_SECTION);
						for (UcValue value : ((UcValueComposition)document.getValue()).getValues())
						{
							if (!documentEditDetailForm.getProperties().getFieldNames().
									contains(value.getValueType().getName()))
							{
								value.getValueType().setMandatory(false);
							}
						}
					}
					return new SOZResponse();
				}
				else if (request.getAction().equals("searchObject"))
				{
					UIFormWrapper documentEditDetailForm = (UIFormWrapper)getWrapper();
					UibDocument document = 
							(UibDocument)documentEditDetailForm.getData().getDataObject();
					String fieldName = request.get("field").substring(1);
					UcValueObject field = (UcValueObject)((UcValueComposition)document.getValue()).
							getValueByValueTypeName(fieldName);
					// Same two-step folder choice as on the search form, but only one folder can
					// be selected, the single current id is passed, and the value is written with
					// false.
					if (!request.hasAttribute("selection"))
					{
						SOZResponse searchObjectDialogResponse = 
							getDataControllerProxy().invokeServerMethod(request, 
									"uibDocCatalogue", 
									"searchObject", 
									false, 
									new Object[]{"selectedObjectIds", field.getObjectId(),
										"selectionMode", com.fennoria.soz.ui.Constants.LIST_SELECTION_MODE_SINGLE,
										"selectionStrategy", com.fennoria.soz.ui.Constants.TREE_SELECTION_STRATEGY_NONE,
										"dialogTitle", "Выбрать папку"});
						UIDialogWrapper searchObjectDialogWrapper = 
							(UIDialogWrapper)searchObjectDialogResponse.getWrapper();
						searchObjectDialogWrapper.getProperties().setIntermediate(true);
						searchObjectDialogWrapper.getProperties().setIntermediateEventManager(this);
						searchObjectDialogWrapper.getProperties().setIntermediateRequest(request);
						if ((getWrapper().getParentWrapper()!=null) &&
								(getWrapper().getParentWrapper() instanceof UIDialogWrapper))
						{
							getWrapper().getParentWrapper().addDialogWrapper(searchObjectDialogWrapper);
						}
						else
						{
							getWrapper().addDialogWrapper(searchObjectDialogWrapper);
						}
					}
					else
					{
						DocumentUIController.this.setObjectFieldValue(request, field, false);
					}
					return new SOZResponse();
				}
				else if (request.getAction().equals("cancel"))
				{
					// Cancel closes the current task and saves nothing.
					getTaskExplorerWrapper().getData().closeCurrentTask(request.get(
							"clientTabId"));
					return new SOZResponse();
				}
				return null;
			}
		});
		UISectionStackWrapper documentEditSections = 
			new UISectionStackWrapper(documentEditDetailForm.getName()+"_Sections");
		// Added first, so it is found at DOCUMENT_MAIN_SECTION.
		documentEditSections.getData().
			addSection("Общая информация", documentEditDetailForm, true, true);
		UIListWrapper fileList = new UIListWrapper(documentEditSections.getName()+"_files");
		// Added second, at DOCUMENT_FILES_SECTION; its two flags depend on whether the document
		// has an id, and the save handler unfreezes this section once a new document is stored.
		documentEditSections.getData().addSection("Прикрепленные файлы", fileList, 
			(document.getId()!=null), (document.getId()==null));
		try
		{
			// An empty Class_DocumentFile gives the list its field metadata; a catalogue failure
			// becomes a database-access SOZException.
			UibDocumentFile metaObject = (UibDocumentFile) 
				BusinessDataHandler.createEmptyObject(Constants.UIB_DOMAINID, 
						"Class_DocumentFile", getDataController().getEntityManager());
			fileList.getData().setMetaObject(metaObject);
		}
		catch (UCatalogException ucexc)
		{
			throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
		}
		
		fileList.getProperties().addAction(new Action("addchild6", 
			"Добавить файл"));
		fileList.getProperties().addFieldName("Type_DocumentFile_Name");
		fileList.getProperties().addFieldName("Type_DocumentFile_Description");
		fileList.getProperties().addFieldWidth("Type_DocumentFile_Name", "30%");
		fileList.getProperties().addFieldWidth("Type_DocumentFile_Description", "40%");
		fileList.getData().setObjectClass(
				getDataController().getUcClass(Constants.UIB_DOMAINID, "Class_DocumentFile"));
		// Files are loaded only for a saved document; a new one starts with an empty list.
		if (document.getId()!=null)
		{
			fileList.getData().setObjects(
				(getDataController(
						"uibDocumentFile", DocumentFileController.class)).
					getDocumentFiles(document.getId()));
		}
		fileList.getProperties().setHeight("200");
		UIMenuWrapper fileListMenu = new UIMenuWrapper(fileList.getName()+"_Menu");
		fileListMenu.getData().loadFromXml(
			this.getClass().getResourceAsStream("/"+
				this.getClass().getPackage().getName().replaceAll("\\.", "/")+"/menu/document_DocumentFile_Menu.xml"));			
		// Handles the file list's menu actions: add and edit open a dialog, deletechild6 opens a
		// confirmation, and anything else returns null.
		fileListMenu.setEventManager(new Documents_EventManager()
		{
			@Override
			public SOZResponse executeAction(SOZRequest request)
					throws SOZException
			{
				// Add and edit share one path: the uibDocumentFile controller is asked for its add
				// or edit form with no extra arguments, and that form is shown inside a container
				// dialog.
				if (request.getAction().equals("addchild6") || request.getAction().equals("editchild6"))
				{
					UISectionStackWrapper documentEditSections = 
						(UISectionStackWrapper)getWrapper().getParentWrapper();
					// The owning document is read from the main section's form, two levels up from
					// the file list.
					UibDocument document = (UibDocument)((UIFormWrapper)(documentEditSections.getData().
						getSections().get(DOCUMENT_MAIN_SECTION)).getWrapper()).getData().getDataObject();
					// запрашиваем форму редактирования файла документа
					SOZResponse documentFileEditResponse = 
						getDataControllerProxy().invokeServerMethod(request,												
								"uibDocumentFile",
								request.getAction().equals("addchild6") ? "add" : "edit",
										false, new Object[]{});					
					UIFormWrapper documentFileEditWrapper = 
							(UIFormWrapper)documentFileEditResponse.getWrapper();
					documentFileEditWrapper.getProperties().
						setFormType(com.fennoria.soz.ui.Constants.FORM_TYPE_UNDEFINED);
					// The document id is stored on the file form so the dialog's handler can link
					// the file without going back to the section stack.
					documentFileEditWrapper.getProperties().
						addAdditionalDescriptionItem("documentId", document.getId());
					UIDialogWrapper documentFileEditDialogWrapper = 
							new UIDialogWrapper(
								documentFileEditWrapper.getName()+"_dialog", 
								com.fennoria.soz.ui.Constants.DIALOG_TYPE_CONTAINER);
					UIContainerDialogWrapperData dialogWrapperData =
						(UIContainerDialogWrapperData)documentFileEditDialogWrapper.getData();
					dialogWrapperData.addAction(new Action("continue", "Продолжить"));
					dialogWrapperData.addAction(new Action("cancel", "Отмена"));
					dialogWrapperData.setContent(documentFileEditWrapper);					
					// The file controller's response must contain taskTitle; without it toString
					// throws NullPointerException.
					documentFileEditDialogWrapper.getProperties().
						setTitle(documentFileEditResponse.get("taskTitle").toString());
					documentFileEditDialogWrapper.getProperties().setAutoShow(true);
					documentFileEditDialogWrapper.getProperties().setWidth("700");
					documentFileEditDialogWrapper.getProperties().setHeight("300");
					// One manager serves both the dialog and its form, so continue or cancel from
					// either ends up here; getWrapper() is cast to the form.
					EventManager dialogEventManager = 
							new Documents_EventManager()
							{
								@Override
								public SOZResponse executeAction(SOZRequest request)
										throws SOZException
								{
									UIFormWrapper documentFileEditWrapper = 
											(UIFormWrapper)getWrapper();
									if (request.getAction().equals(
											"continue"))
									{
										String documentId = 
												(String)documentFileEditWrapper.getProperties().
													getAdditionalDescriptionItem("documentId");
										UibDocumentFile documentFile = (UibDocumentFile)
												documentFileEditWrapper.getData().getDataObject();
										// A file is linked to the document only if it has no
										// document yet, so an edited file keeps its existing link.
										if (documentFile.getDocument().isEmpty())
										{
											documentFile.getDocument().setObjectId(
													documentId);
										}
										getDataControllerProxy().saveDocumentFile(
												request, documentFile);
										// The section stack sits two parents above the file form;
										// the files section is found there by index and reloaded
										// from storage after the save.
										UISectionStackWrapper documentEditSections = (UISectionStackWrapper)
												getWrapper().getParentWrapper().
													getParentWrapper();
										UIListWrapper fileList = (UIListWrapper)(documentEditSections.getData().
												getSections().get(DOCUMENT_FILES_SECTION)).getWrapper();
										List<UcObject> documentFiles =
												getDataControllerProxy().getDocumentFiles(
														request, documentId);
										fileList.getData().setObjects(new ArrayList<UcObject>(documentFiles));
										// The dialog, the form's parent, is removed from the
										// current task by name before the success message is added
										// to that task.
										getTaskExplorerWrapper().getData().getTaskWrapper(
											getTaskExplorerWrapper().getData().getCurrentTaskId(
													request.get(
														"clientTabId"))).
												removeChildWrapper(
													getWrapper().getParentWrapper().getName());
										
										//Создаём диалог с информационным сообщением об успешной операции
								    	UIDialogWrapper saveReportDialog = 
								    		createInfoMessageDialog(getWrapper().getName()+"_saveReportDialog", 
								    			"Информация", "Данные успешно сохранены",
								    			new String [] {"close"});
								    	saveReportDialog.getProperties().setOneTime(true);								    	
								    	getTaskExplorerWrapper().getData().getTaskWrapper(
												getTaskExplorerWrapper().getData().getCurrentTaskId(
														request.get(
															"clientTabId"))).
									    	addDialogWrapper(saveReportDialog);
									}
									else
									{
										// Any other action, cancel included, only removes the
										// dialog and saves nothing.
										getTaskExplorerWrapper().getData().getTaskWrapper(
												getTaskExplorerWrapper().getData().getCurrentTaskId(
														request.get(
															"clientTabId"))).
											removeChildWrapper(
												getWrapper().getParentWrapper().getName());
									}
									return new SOZResponse();
								}
							};
					documentFileEditDialogWrapper.setEventManager(dialogEventManager);					
					documentFileEditWrapper.setEventManager(dialogEventManager);
					getTaskExplorerWrapper().getData().getTaskWrapper(
							getTaskExplorerWrapper().getData().getCurrentTaskId(
									request.get(
										"clientTabId"))).
						addDialogWrapper(documentFileEditDialogWrapper);
					return new SOZResponse();
				}
				else if (request.getAction().equals("deletechild6"))
				{
					// The uibDocument controller is asked for deletechild6, and its response
					// wrapper is expected to be a dialog, which is added to the current task.
					SOZResponse deleteFileConfirmationDialogResponse = 
							getDataControllerProxy().invokeServerMethod(request,												
									"uibDocument",
									"deletechild6",
									false, new Object[]{});						
					getTaskExplorerWrapper().getData().getTaskWrapper(
							getTaskExplorerWrapper().getData().getCurrentTaskId(
									request.get(
										"clientTabId"))).
						addDialogWrapper((UIDialogWrapper)deleteFileConfirmationDialogResponse.getWrapper());
					return new SOZResponse();						
				}
				return null;
			}
		});		
		// The menu's event manager also becomes the list's, so actions from the list and from its
		// menu run the same code.
		fileList.setMenu(fileListMenu);
		fileList.setEventManager(fileListMenu.getEventManager());
		
		UIWrapper wrapper = 
			documentEditSections;	
		SOZResponse response = new SOZResponse();
		response.setWrapper(wrapper);
		return response;
	}

	/**
	 * A file gets a fixed question; any other object is cast to UibDocument and its name replaces
	 * :param1 in the message.
	 */
	private SOZResponse loadDeleteConfirmDialog(SOZRequest request) throws SOZException
	{
		UcObject dataObject = (UcObject)request.getAttribute("dataObject");
		String message;
		if (dataObject.getUcClass().getName().equals("Class_DocumentFile"))
		{
			message = "Удалить файл?";
		}
		else
		{
			message = "Удалить документ :param1?".replace(":param1", 
					((UibDocument)dataObject).getName().getText());
		}
		UIDialogWrapper deleteConfirmDialog = 
				UIController.createYesNoDialog("deleteDocumentDialog", "Вопрос", 
						message);
		deleteConfirmDialog.getProperties().setOneTime(true);
		// The object to delete travels with the dialog, so the yes handler needs no lookup.
		deleteConfirmDialog.getProperties().addAdditionalDescriptionItem("object", dataObject);
		deleteConfirmDialog.setEventManager(new Documents_EventManager()
		{
			@Override
			public SOZResponse executeAction(SOZRequest request)
					throws SOZException
			{
				// Only yes does anything; any other answer returns an empty response, and the
				// dialog is one-time.
				if (request.getAction().equals("yes"))
				{
					UcObject dataObject = 
							(UcObject)getWrapper().getProperties().getAdditionalDescriptionItem(
									"object");
					// After a document is deleted, the current task's wrapper is sent a cloned
					// search request, so the current task is expected to be the document list.
					if (dataObject.getUcClass().getName().equals("Class_Document"))
					{
						getDataControllerProxy().deleteDocument(request, 
									dataObject.getId());
						UIWrapper parentWrapper = 
								getTaskExplorerWrapper().getData().
								getTaskWrapper(getTaskExplorerWrapper().getData().
										getCurrentTaskId(request.get(
												"clientTabId")));
						SOZRequest searchRequest = (SOZRequest)request.clone();
						searchRequest.put("action", "search");
						parentWrapper.getEventManager().executeAction(searchRequest);
					}
					else if (dataObject.getUcClass().getName().equals("Class_DocumentFile"))
					{
						// For a file, the current task is expected to be the edit section stack;
						// the document id is read before the delete, then the files section is
						// reloaded.
						UISectionStackWrapper documentEditSections = 
								(UISectionStackWrapper)getTaskExplorerWrapper().getData().
									getTaskWrapper(getTaskExplorerWrapper().getData().
										getCurrentTaskId(request.get(
												"clientTabId")));
						String documentId = ((UIFormWrapper)(documentEditSections.getData().getSections().
								get(DOCUMENT_MAIN_SECTION)).getWrapper()).getData().getDataObject().getId();
						getDataControllerProxy().deleteDocumentFile(request, dataObject.getId());
						UIListWrapper fileList = (UIListWrapper)(documentEditSections.getData().getSections().
								get(DOCUMENT_FILES_SECTION)).getWrapper();
						List<UcObject> documentFiles =
								getDataControllerProxy().getDocumentFiles(request, documentId);
						fileList.getData().setObjects(new ArrayList<UcObject>(documentFiles));
					}				
				}
				return new SOZResponse();
			}
		});
		SOZResponse response = new SOZResponse();
		response.setWrapper(deleteConfirmDialog);
		return response;
	}
}
