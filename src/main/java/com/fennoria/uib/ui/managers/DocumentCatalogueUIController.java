package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.UcClass;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocument;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocumentCatalogue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.controller.data.SOZSessionData;
import com.fennoria.soz.ui.events.Action;
import com.fennoria.soz.ui.events.EventManager;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIMenuWrapper;
import com.fennoria.soz.ui.wrappers.UITreeWrapper;
import com.fennoria.soz.ui.wrappers.data.UIContainerDialogWrapperData;
import com.fennoria.uib.server.controller.DocumentCatalogueController;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * DataController facade for UI module, containing all methods for working with information about Document Catalogue
 * 
 * @see DocumentCatalogueController
 */
public class DocumentCatalogueUIController extends UIController {

	/**
	 * DataController for managing information about document catalogues
	 */
	private DocumentCatalogueController dataController;

	/**
	 * Executes action defined in request
	 * 
	 * @param request request with defined type of action
	 * @return server response
	 * @exception SOZException
	 */
	public SOZResponse perform(SOZRequest request) throws SOZException {
		SOZResponse response = null;
		String action = request.getAction();

		// Any request carrying a "dataController" attribute goes to the proxy, whatever its
		// action. The same action name therefore means different things on each path: "delete"
		// here deletes, while below it only opens a form.
		if (request.hasAttribute("dataController")) {
			return processDataControllerProxy(request);
		}

		if (action.equals("startsearch")) {
			response = processDocumentCatalogueStartSearch(request);
		}
		else if (action.equals("searchObject")) {
			response = processDocumentCatalogueSearchObject(request);
		}
		else if (action.equals("sort")) {
			response = processDocumentCatalogueSort(request);
		}
		else if (action.equals("edit") || action.equals("add") || action.equals("display") || (action.equals("delete") && request.getAttribute("dataObject") == null)) {
			response = processDocumentCatalogueEdit(request);
		}

		// An action that matches no branch returns null.
		return response;
	}

	/**
	 * Creates the data controller if uninitialized and returns it
	 */
	@Override
	public DocumentCatalogueController getDataController() throws SOZException {
		// The controller is fetched from the factory on first use and reused by this instance
		// afterwards.
		if (dataController == null) {
			dataController = (DocumentCatalogueController) ControllerFactory.getController("uibDocCatalogue");
		}
		return dataController;
	}

	/**
	 * Processes information that is transired to data controller when interacting with UI
	 * 
	 * @param request request containing information about action UI is currently is performing and set of parameters it interacts with
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
		String action = request.getAction();
		SOZResponse response = null;

		if (action.equals("search")) {
			response = processDocumentCatalogueSearch(request);
		}
		else if (action.equals("save")) {
			// "save" is overloaded. With a dataObject it saves one catalogue; without one it saves
			// the folder order from the "indexes" string.
			if (request.getAttribute("dataObject") != null) {
				response = processDocumentCatalogueSave(request);
			}
			else {
				response = processDocumentCatalogueSortSave(request);
			}
		}
		else if (action.equals("delete")) {
			response = processDocumentCatalogueDelete(request);
		}

		// An unknown proxy action returns null.
		return response;
	}

	/**
	 * Produces the document catalogue tree
	 * 
	 * @param request request containing information that will be transiredto DataController
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse processDocumentCatalogueStartSearch(SOZRequest request) throws SOZException {
		// creating Meta object for tree
		UibDocumentCatalogue metaObject = (UibDocumentCatalogue) getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, "Class_DocumentCatalogue");
		// The meta object describes the tree columns. The document's Name value is appended to the
		// folder's value composition, so folder and document names each carry their own caption.
		metaObject.getName().getValueType().getUIExtension().setCaption("Наименование папки");

		UibDocument metaObjectDocument = (UibDocument) getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, "Class_Document");
		metaObjectDocument.getName().getValueType().getUIExtension().setCaption("Наименование документа");
		((UcValueComposition) metaObject.getValue()).getValues().add(metaObjectDocument.getName());

		request.setAttribute("metaObject", metaObject);
		return loadTree(request);
	}

	/**
	 * Search DocumentCatalogues by specific parameters available in request
	 * 
	 * @param request request containing criteria appliable to search
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse processDocumentCatalogueSearch(SOZRequest request) throws SOZException {
		UibDocumentCatalogue criteria = (UibDocumentCatalogue) request.getAttribute("criteria");

		List<IHierarchyObject> hierarchyObjectsList = getDataController().searchDocumentCatalogues(request, criteria);

		// The found objects are registered as the tree container before the response is built.
		setContainerType("tree", new Object[] { hierarchyObjectsList });

		SOZResponse response = new SOZResponse();
		response.put("dataObjects", hierarchyObjectsList);

		return response;
	}

	/**
	 * Creates a tree dialog and unfills it with sortable record information
	 * 
	 * @param request request containing information about how to sort record information
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse processDocumentCatalogueSort(SOZRequest request) throws SOZException {
		UcClass documentCatalogueClass = getDataController().getUcClass(Constants.UIB_DOMAINID, "Class_DocumentCatalogue");
		request.setAttribute("documentCatalogueClass", documentCatalogueClass);

		return loadSortTreeDialog(request.getSession(), request);
	}

	/**
	 * Performs some possible actions with objects
	 * 
	 * @param request request containing information about object defined by action
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse processDocumentCatalogueEdit(SOZRequest request) throws SOZException {
		String action = request.getAction();
		boolean isNew;
		UibDocumentCatalogue documentCatalogue;

		if (action.equals("add")) {
			isNew = true;
			documentCatalogue = (UibDocumentCatalogue) getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, "Class_DocumentCatalogue");

			// Without an "id" the new folder has no parent, and its title gets no " в ..." suffix.
			if (request.containsKey("id")) {
				documentCatalogue.getParent().setObjectId(request.get("id"));
			}
		} else {
			isNew = false;

			// For an existing folder, "id" must name a stored object. Its detail and presentation
			// relations are loaded before the general load below.
			documentCatalogue = (UibDocumentCatalogue) getDataController().getUcObject(request.get("id"));
			documentCatalogue = (UibDocumentCatalogue) getDataController().loadRelatedObjects(documentCatalogue, "detail", "presentation");
		}

		// The container type is set to "detail" for both new and existing folders, before the
		// related objects are loaded and the form is built.
		documentCatalogue.setDataContainerType("detail");
		documentCatalogue = (UibDocumentCatalogue) getDataController().loadRelatedObjects(documentCatalogue);
		request.setAttribute("dataObject", documentCatalogue);

		SOZResponse response = loadDetailForm(request);

		if (!isNew) {
			response.put("taskTitle", "Редактирование папки документов " + documentCatalogue.getName().getText());
		} else {
			// The parent's name appears only when a parent was set. The leading space of " в "
			// separates it from the fixed text.
			response.put("taskTitle", "Создание папки документов" + (documentCatalogue.getParent().isEmpty() ? "" : " в " + ((UibDocumentCatalogue) documentCatalogue.getParent().getObject()).getName().getText()));
		}

		return response;
	}

	/**
	 * Saves the record information produced by DataController
	 * 
	 * @param request SOSRequest containing information about object the action is performed on and set of additional attributes
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse processDocumentCatalogueSave(SOZRequest request) throws SOZException {
		UibDocumentCatalogue documentCatalogue = (UibDocumentCatalogue) request.getAttribute("dataObject");
		// The object returned by the save, not the one received, goes back in the response.
		documentCatalogue = getDataController().saveDocumentCatalogue(request.getSession(), documentCatalogue);

		SOZResponse response = new SOZResponse();
		response.put("dataObject", documentCatalogue);

		return response;
	}

	/**
	 * Saves the sort order for record information and objects produced by DataController
	 * 
	 * @param request SOSRequest containing information about object the action is performed on and set of additional attributes
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse processDocumentCatalogueSortSave(SOZRequest request) throws SOZException {
		// The "indexes" string is passed through to the data controller unparsed.
		getDataController().saveDocumentCataloguesSorting(request, request.get("indexes"));
		return new SOZResponse();
	}

	/**
	 * Deletes the entry produced by DataController
	 * 
	 * @param request request containing information about object the action is performed on and set of additional attributes
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse processDocumentCatalogueDelete(SOZRequest request) throws SOZException {
		UibDocumentCatalogue documentCatalogue = (UibDocumentCatalogue) request.getAttribute("dataObject");
		getDataController().deleteUcObject(request.getSession(), documentCatalogue);

		return new SOZResponse();
	}

	/**
	 * Loads the record information for list/tree form and fills it in with data
	 * 
	 * @param request request containing information about object the action is performed on and set of additional attributes:
	 *            <ul>
	 *            <li>searchObjectRequest - search request</li>
	 *            <li>selectionMode - object selection mode</li>
	 *            <li>selectionStrategy - object selection strategy</li>
	 *            <li>disabledObjectIds - disabled IDs for objects</li>
	 *            <li>selectionDisabledFilter - disabled objects filter</li>
	 *            <li>disableChildNodes - do not allow interaction with child nodes</li>
	 *            <li>selectedObjectIds - IDs of objects selected on the interface</li>
	 *            <li>dialogTitle - title of the dialog window</li>
	 *            </ul>
	 * @exception SOZException
	 * @return server response
	 */
	private SOZResponse processDocumentCatalogueSearchObject(SOZRequest request) throws SOZException {
		UcClass documentCatalogueClass = getDataController().getUcClass(Constants.UIB_DOMAINID, "Class_DocumentCatalogue");
		request.setAttribute("documentCatalogueClass", documentCatalogueClass);

		return loadSearchObjectTreeDialog(request);
	}

	/**
	 * Loads the record information for list/tree form and fills it in with data
	 * 
	 * @param request request containing information about object the action is performed on and set of additional attributes:
	 *            <ul>
	 *            <li>arm - arm ID (mandatory)</li>
	 *            </ul>
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse loadTree(SOZRequest request) throws SOZException {
		String arm = request.get("arm");
		UibDocumentCatalogue criteriaDocumentCatalogue = (UibDocumentCatalogue) getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, "Class_DocumentCatalogue");

		// The main tree searches with the with-documents flag set to false. The sort and
		// search-object dialogs use a blank criteria object instead.
		criteriaDocumentCatalogue.getWithDocuments().setValue(false);

		// The tree name carries the arm, and both menu names derive from it. For example, arm "5"
		// gives "documentCatalogueTree_5", "documentCatalogueTree_5_Menu" and
		// "documentCatalogueTree_5_WithDocumentsMenu".
		UITreeWrapper documentCatalogueTree = new UITreeWrapper("documentCatalogueTree_" + arm);
		documentCatalogueTree.getProperties().addAction(new Action("add", "Добавить папку"));
		// The buttons whose actions DocumentCatalogue_EventManager handles (sort dialog, documents shown or hidden).
		documentCatalogueTree.getProperties().addAction(new Action("sort", "Упорядочить папки"));
		documentCatalogueTree.getProperties().addAction(new Action("helper1", "Показать документы"));

		documentCatalogueTree.getProperties().addAdditionalDescriptionItem("criteria", criteriaDocumentCatalogue);
		documentCatalogueTree.getProperties().setShowRecordsAmount(true);
		documentCatalogueTree.getProperties().setSkipMissingFieldNames(true);
		documentCatalogueTree.getProperties().setFieldNames(BusinessDataHandler.getFieldNamesFromDataContainerType(UibDocumentCatalogue.class, "tree"));
		documentCatalogueTree.getProperties().addFieldWidth("Type_DocumentCatalogue_Name", "50%");
		documentCatalogueTree.getProperties().addFieldWidth("Type_DocumentCatalogue_Description", "50%");

		documentCatalogueTree.getData().setMetaObject((UcObject) request.getAttribute("metaObject"));

		UIMenuWrapper documentCatalogueTreeMenu = new UIMenuWrapper(documentCatalogueTree.getName() + "_Menu");
		UIMenuWrapper documentCatalogueWithDocumentsTreeMenu = new UIMenuWrapper(documentCatalogueTree.getName() + "_WithDocumentsMenu");

		// The resource path is built from this class's package. Here it resolves to
		// "/com/fennoria/uib/ui/managers/menu/documentCatalogueTree_Menu.xml", so moving the class
		// means moving the menu files as well.
		documentCatalogueTreeMenu.getData().loadFromXml(getClass().getResourceAsStream(("/" + getClass().getPackage().getName()).replaceAll("\\.", "/") + "/menu/documentCatalogueTree_Menu.xml"));
		documentCatalogueWithDocumentsTreeMenu.getData().loadFromXml(getClass().getResourceAsStream(("/" + getClass().getPackage().getName()).replaceAll("\\.", "/") + "/menu/documentCatalogueTreeWithDocuments_Menu.xml"));

		documentCatalogueTree.setMenu(documentCatalogueTreeMenu);

		// Both menus travel to the client as description items, but only the folder menu is set on
		// the tree. The with-documents menu is reachable only through its description item.
		documentCatalogueTree.getProperties().addAdditionalDescriptionItem("documentCatalogueTreeMenu", documentCatalogueTreeMenu);
		documentCatalogueTree.getProperties().addAdditionalDescriptionItem("documentCatalogueWithDocumentsTreeMenu", documentCatalogueWithDocumentsTreeMenu);

		try {
			// Each menu gets its own instance of
			// "com.fennoria.uib.ui.managers.menu.MenuEventManager_treeList", loaded by name. Any
			// failure to find, instantiate or cast it is rethrown as SOZException 10020.
			documentCatalogueTreeMenu.setEventManager((EventManager) Class.forName(getClass().getPackage().getName() + ".menu.MenuEventManager_treeList").newInstance());
			documentCatalogueWithDocumentsTreeMenu.setEventManager((EventManager) Class.forName(getClass().getPackage().getName() + ".menu.MenuEventManager_treeList").newInstance());
		} catch (Exception exc) {
			throw new SOZException(Constants.ERROR_SYSTEM, exc);
		}

		documentCatalogueTree.setMenu(documentCatalogueTreeMenu);

		documentCatalogueTree.setEventManager(new DocumentCatalogue_EventManager());

		// The search response is reused as this method's response. It keeps "dataObjects" and also
		// receives the tree wrapper.
		request.setAttribute("criteria", criteriaDocumentCatalogue);
		SOZResponse response = processDocumentCatalogueSearch(request);

		List<IHierarchyObject> documentCatalogues = (List<IHierarchyObject>) response.get("dataObjects");
		documentCatalogueTree.getData().setNodes(BusinessDataHandler.convert2Tree(documentCatalogues));

		response.setWrapper(documentCatalogueTree);

		return response;
	}

	/**
	 * Loads a tree form for sorting record information
	 * 
	 * @param session session information about current interaction with server
	 * @param request request contains information about sorting mode, way and interaction with record information
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse loadSortTreeDialog(SOZSessionData session, SOZRequest request) throws SOZException {
		UITreeWrapper documentCatalogueTree = new UITreeWrapper("documentCatalogueSortTree");

		documentCatalogueTree.getProperties().addFieldName("Type_DocumentCatalogue_Name");
		documentCatalogueTree.getProperties().addFieldWidth("Type_DocumentCatalogue_Name", "50%");

		documentCatalogueTree.getData().setObjectClass((UcClass) request.getAttribute("documentCatalogueClass"));

		UibDocumentCatalogue criteriaDocumentCatalogue = (UibDocumentCatalogue) getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, "Class_DocumentCatalogue");

		request.setAttribute("criteria", criteriaDocumentCatalogue);
		SOZResponse response = processDocumentCatalogueSearch(request);

		List<IHierarchyObject> documentCatalogues = (List<IHierarchyObject>) response.get("dataObjects");
		documentCatalogueTree.getData().setNodes(BusinessDataHandler.convert2Tree(documentCatalogues));

		documentCatalogueTree.getProperties().setRecordsReorderMode(com.fennoria.soz.ui.Constants.LIST_RECORDS_REORDER_MODE_WITHOUT_REPARENT);

		UIDialogWrapper dialogWrapper = new UIDialogWrapper("documentCatalogueSortTreeDialog", com.fennoria.soz.ui.Constants.DIALOG_TYPE_CONTAINER);
		UIContainerDialogWrapperData dialogWrapperData = (UIContainerDialogWrapperData) dialogWrapper.getData();

		dialogWrapperData.addAction(new Action("save", "Сохранить"));
		dialogWrapperData.addAction(new Action("cancel", "Отмена"));

		dialogWrapperData.setContent(documentCatalogueTree);

		dialogWrapper.getProperties().setTitle("Упорядочить папки");
		// The save reads the folders to reorder by these criteria (saveDocumentCataloguesSorting).
		dialogWrapper.getProperties().addAdditionalDescriptionItem("criteria", criteriaDocumentCatalogue);

		dialogWrapper.getProperties().setAutoShow(true);
		dialogWrapper.getProperties().setWidth("600");
		dialogWrapper.getProperties().setHeight("550");
		dialogWrapper.getProperties().setOneTime(true);

		dialogWrapper.setEventManager(new DocumentCatalogueSortTreeDialog_EventManager());

		response.setWrapper(dialogWrapper);

		return response;
	}

	/**
	 * Loads the detail form for a document catalogue
	 * 
	 * @param request request containing information about object the action is performed on and set of additional attributes:
	 *            <ul>
	 *            <li>arm - arm ID (mandatory)</li>
	 *            </ul>
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse loadDetailForm(SOZRequest request) throws SOZException {
		String arm = request.get("arm");
		String action = request.getAction();
		UibDocumentCatalogue documentCatalogue = (UibDocumentCatalogue) request.getAttribute("dataObject");

		// The form name joins the arm, fixed text and the object id. For example, arm "5" and id
		// "123" give "5documentCatalogueDetailForm123". A missing arm puts "null" at the front.
		UIFormWrapper documentCatalogueDetailForm = new UIFormWrapper(arm + "documentCatalogueDetailForm" + documentCatalogue.getId());
		documentCatalogueDetailForm.getData().setDataObject(documentCatalogue);

		documentCatalogueDetailForm.getProperties().setButtonsLocation(com.fennoria.soz.ui.Constants.FORM_BUTTONS_LOCATION_BOTTOM_LEFT);
		// The form type is 30 for display, 40 for delete and 20 for add or edit. Display and
		// delete are also read-only.
		documentCatalogueDetailForm.getProperties().setFormType(action.equals("display") ? com.fennoria.soz.ui.Constants.FORM_TYPE_DISPLAY : (action.equals("delete") ? com.fennoria.soz.ui.Constants.FORM_TYPE_DELETE : com.fennoria.soz.ui.Constants.FORM_TYPE_EDIT));
		if (action.equals("display") || action.equals("delete")) documentCatalogueDetailForm.getProperties().setReadOnly(true);

		documentCatalogueDetailForm.setEventManager(new DocumentCatalogueDetailForm_EventManager(getDataController()));

		SOZResponse response = new SOZResponse();
		response.setWrapper(documentCatalogueDetailForm);

		return response;
	}

	/**
	 * Loads the record information for list/tree form with DocumentCatalogues and fills it in with data
	 * 
	 * @param request request containing information about object the action is performed on and set of additional attributes:
	 *            <ul>
	 *            <li>arm - arm ID (mandatory)</li>
	 *            <li>searchObjectRequest - search request</li>
	 *            <li>selectionMode - object selection mode</li>
	 *            <li>selectionStrategy - object selection strategy</li>
	 *            <li>disabledObjectIds - disabled IDs for objects</li>
	 *            <li>selectionDisabledFilter - disabled objects filter</li>
	 *            <li>disableChildNodes - do not allow interaction with child nodes</li>
	 *            <li>selectedObjectIds - IDs of objects selected on the interface</li>
	 *            <li>dialogTitle - title of the dialog window</li>
	 *            </ul>
	 * @return server response
	 * @exception SOZException
	 */
	private SOZResponse loadSearchObjectTreeDialog(SOZRequest request) throws SOZException {
		String arm = request.get("arm");
		UITreeWrapper documentCatalogueTree = new UITreeWrapper(arm + "_documentCatalogueSearchObjectTree");
		documentCatalogueTree.getData().setObjectClass((UcClass) request.getAttribute("documentCatalogueClass"));
		documentCatalogueTree.getProperties().addFieldName("Type_DocumentCatalogue_Name");

		if (request.hasAttribute("selectionMode")) {
			// When selectionMode is absent it defaults to 1. selectionStrategy has no default and
			// is set only when present.
			documentCatalogueTree.getProperties().setSelectionMode((Integer) request.getAttribute("selectionMode"));
		} else {
			documentCatalogueTree.getProperties().setSelectionMode(com.fennoria.soz.ui.Constants.LIST_SELECTION_MODE_SINGLE);
		}

		if (request.hasAttribute("selectionStrategy")) {
			documentCatalogueTree.getProperties().setSelectionStrategy((Integer) request.getAttribute("selectionStrategy"));
		}

		if (request.hasAttribute("disabledObjectIds")) {
			Collection<String> disabledObjectIds = (Collection<String>) request.getAttribute("disabledObjectIds");

			// A disabledObjectIds attribute that is present but null adds no filters.
			if (disabledObjectIds != null) for (String disabledObjectId : disabledObjectIds) {
				documentCatalogueTree.getProperties().addDisabledFilter("id", String.valueOf(disabledObjectId));
			}
		}

		if (request.hasAttribute("selectionDisabledFilter")) {
			documentCatalogueTree.getProperties().addDisabledFilter((Map) request.getAttribute("selectionDisabledFilter"));
		}

		// Child nodes are disabled only when the attribute is non-null and true.
		if (request.getAttribute("disableChildNodes") != null && (Boolean) request.getAttribute("disableChildNodes")) {
			documentCatalogueTree.getProperties().setDisableChildNodes(true);
		}

		if (request.hasAttribute("selectedObjectIds")) {
			Object selectedObjectIds = request.getAttribute("selectedObjectIds");

			// selectedObjectIds may be a comma-separated String or a Set. StringTokenizer skips
			// empty tokens, so "a,,b" selects "a" and "b". Any other non-null type fails the Set
			// cast.
			if (selectedObjectIds instanceof String) {
				StringTokenizer selectedObjectIdsTokenizer = new StringTokenizer(request.getAttribute("selectedObjectIds").toString(), ",");
				while (selectedObjectIdsTokenizer.hasMoreTokens()) {
					documentCatalogueTree.getData().addSelectedRecordId(selectedObjectIdsTokenizer.nextToken());
				}
			} else {
				documentCatalogueTree.getData().setSelectedRecordIds((Set) selectedObjectIds);
			}
		}

		// A caller-supplied searchObjectRequest is used as given, with no criteria added.
		// Otherwise the current request is cloned and given blank criteria.
		SOZRequest searchObjectRequest = (SOZRequest) request.getAttribute("searchObjectRequest");

		if (searchObjectRequest == null) {
			searchObjectRequest = (SOZRequest) request.clone();
			UibDocumentCatalogue criteriaDocumentCatalogue = (UibDocumentCatalogue) getDataController().createEmptyUcObject(Constants.UIB_DOMAINID, "Class_DocumentCatalogue");

			searchObjectRequest.setAttribute("criteria", criteriaDocumentCatalogue);
		}

		// The session always comes from the current request, even when the search request was
		// supplied by the caller.
		searchObjectRequest.setSession(request.getSession());
		SOZResponse response = processDocumentCatalogueSearch(searchObjectRequest);

		List<IHierarchyObject> documentCatalogues = (List<IHierarchyObject>) response.get("dataObjects");
		documentCatalogueTree.getData().setNodes(BusinessDataHandler.convert2Tree(documentCatalogues));

		UIDialogWrapper dialogWrapper = new UIDialogWrapper("documentCatalogueSearchObjectTreeDialog", com.fennoria.soz.ui.Constants.DIALOG_TYPE_CONTAINER);

		UIContainerDialogWrapperData dialogWrapperData = (UIContainerDialogWrapperData) dialogWrapper.getData();

		dialogWrapperData.addAction(new Action("continue", "Продолжить"));
		dialogWrapperData.addAction(new Action("cancel", "Отмена"));

		dialogWrapperData.setContent(documentCatalogueTree);

		// dialogTitle must be present, because toString() is called on it without a null check.
		dialogWrapper.getProperties().setTitle(request.getAttribute("dialogTitle").toString());

		dialogWrapper.getProperties().setAutoShow(true);
		dialogWrapper.getProperties().setWidth("600");
		dialogWrapper.getProperties().setHeight("550");
		dialogWrapper.getProperties().setOneTime(true);

		dialogWrapper.setEventManager(new DocumentCatalogueSearchObjectDialog_EventManager());

		response.setWrapper(dialogWrapper);

		return response;
	}

}
