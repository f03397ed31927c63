/*
 * Handles the document catalogue tree's "search", "sort", "helper1" and "add" actions. "search"
 * and "helper1" send the criteria object kept in the wrapper property 'criteria' to the
 * "uibDocCatalogue" search and rebuild the tree nodes from the returned "dataObjects". Before
 * searching, "helper1" flips the with-documents flag and swaps the button title, menu and columns
 * to match. "sort" and "add" pass the request to the ISOZManager in the request attribute
 * "sozManager", with the controller set to "uibDocCatalogue". Any other action returns null.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocumentCatalogue;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.server.ejb.ISOZManager;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.soz.ui.wrappers.UIMenuWrapper;
import com.fennoria.soz.ui.wrappers.UITreeWrapper;

import java.util.List;

/**
 * Менеджер событий для каталога документов.
 */
class DocumentCatalogue_EventManager extends CommonEventManager {
  private static final long serialVersionUID = 1L;
  
  /** {@inheritDoc} */
  @Override
  public SOZResponse executeAction(SOZRequest request) throws SOZException {
    // Поиск папок каталога по заданным критериям.
    if (request.getAction().equals("search")) {
      // Критерии поиска хранятся в свойствах оболочки под ключом 'criteria'
      UibDocumentCatalogue criteriaDocumentCatalogue = (UibDocumentCatalogue) getWrapper()
          .getProperties().getAdditionalDescriptionItem("criteria");
      // The tree nodes are replaced before the server response is returned, so the caller gets the
      // same data that the tree now shows.
      SOZResponse response = getDataControllerProxy().invokeServerMethod(request,
          "uibDocCatalogue", "search", true, new Object[]{
              "criteria", criteriaDocumentCatalogue});
      ((UITreeWrapper) getWrapper()).getData()
          .setNodes(BusinessDataHandler.convert2Tree((List) response.get("dataObjects")));
      return response;
    }
    if (request.getAction().equals("sort")) {
      // Putting "controller" into the request before perform routes it to the catalogue
      // controller; the response wrapper is cast to a dialog, so this action must produce one.
      ISOZManager sozManager = (ISOZManager) request.getAttribute("sozManager");
      request.put("controller", "uibDocCatalogue");
      SOZResponse response = sozManager.perform(request);
      getWrapper().addDialogWrapper((UIDialogWrapper) response.getWrapper());
      return response;
    }
    if (request.getAction().equals("helper1")) {
      UITreeWrapper documentCatalogueTree = (UITreeWrapper) getWrapper();
      // This is the same criteria object that "search" reads, so flipping its flag also changes
      // every later "search".
      UibDocumentCatalogue criteriaDocumentCatalogue = (UibDocumentCatalogue) getWrapper().getProperties()
          .getAdditionalDescriptionItem("criteria");
      // Смена признака отображения списка документов
      criteriaDocumentCatalogue.getWithDocuments()
          .setValue(!criteriaDocumentCatalogue.getWithDocuments().getValue());
      // Заполнение свойств оболочки в зависимости от признака отображения списка документов:
      // Наименование кнопки
      // Меню
      // Набор столбцов
      if (criteriaDocumentCatalogue.getWithDocuments().getValue()) {
        // Documents are now shown: a documents menu and two columns, catalogue name and document
        // name, at 50% each.
        documentCatalogueTree.getProperties().getAction("helper1").setTitle("Скрыть документы");
        documentCatalogueTree.setMenu((UIMenuWrapper) documentCatalogueTree.getProperties()
            .getAdditionalDescriptionItem("documentCatalogueWithDocumentsTreeMenu"));
        // The existing field list is cleared and refilled in place, so no columns from the other
        // mode stay behind.
        documentCatalogueTree.getProperties().getFieldNames().clear();
        documentCatalogueTree.getProperties().getFieldNames().add("Type_DocumentCatalogue_Name");
        documentCatalogueTree.getProperties().getFieldNames().add("Type_Document_Name");
        documentCatalogueTree.getProperties().addFieldWidth("Type_DocumentCatalogue_Name", "50%");
        documentCatalogueTree.getProperties().addFieldWidth("Type_Document_Name", "50%");
      } else {
        // Documents are hidden again: the plain catalogue menu, and the field names declared for
        // the "tree" view of UibDocumentCatalogue.
        documentCatalogueTree.getProperties().getAction("helper1").setTitle("Показать документы");
        documentCatalogueTree.setMenu((UIMenuWrapper) documentCatalogueTree.getProperties()
            .getAdditionalDescriptionItem("documentCatalogueTreeMenu"));
        documentCatalogueTree.getProperties().setFieldNames(BusinessDataHandler
            .getFieldNamesFromDataContainerType(UibDocumentCatalogue.class, "tree"));
        documentCatalogueTree.getProperties().addFieldWidth("Type_DocumentCatalogue_Name", "50%");
        documentCatalogueTree.getProperties()
            .addFieldWidth("Type_DocumentCatalogue_Description", "50%");
      }
      // Получение данных для построения дерева
      SOZResponse response = getDataControllerProxy().invokeServerMethod(request,
          "uibDocCatalogue", "search", true, new Object[]{
              "criteria", criteriaDocumentCatalogue});
      // Обновление дерева данными
      ((UITreeWrapper) getWrapper()).getData()
          .setNodes(BusinessDataHandler.convert2Tree((List) response.get("dataObjects")));
      // An empty response is returned instead of the search response; the updated tree is kept in
      // the wrapper itself.
      return new SOZResponse();
    }
    if (request.getAction().equals("add")) {
      // The task id is fixed, so only one new-folder task exists at a time; if it is already open,
      // it is made current for this client tab and the server is not called.
      String taskId = "documentCatalogue_0";
      if (getTaskExplorerWrapper().getData().hasTask(taskId)) {
        getTaskExplorerWrapper().getData()
            .setCurrentTaskId(taskId, request.get("clientTabId"));
        return new SOZResponse();
      }
      ISOZManager sozManager = (ISOZManager) request.getAttribute("sozManager");
      request.put("controller", "uibDocCatalogue");
      SOZResponse response = sozManager.perform(request);

      UIFormWrapper formWrapper = (UIFormWrapper) response.getWrapper();
      UibDocumentCatalogue documentCatalogue = (UibDocumentCatalogue) formWrapper.getData()
          .getDataObject();

      // A task is added only when the new catalogue's parent is empty. Otherwise the form response
      // is returned without opening a task.
      if (documentCatalogue.getParent().isEmpty()) {
        getTaskExplorerWrapper().getData().addTask(taskId,
            getTaskExplorerWrapper().getData().getCurrentTaskId(request.get("clientTabId")),
            response.getWrapper(), "Новая папка документов", "Новая папка документов");
        getTaskExplorerWrapper().getData().setCurrentTaskId(taskId, request.get("clientTabId"));
      }
      return response;
    }
    // Null tells the caller that this manager did not handle the action.
    return null;
  }
}
