/*
 * Serves document-file requests on the server side. perform sends any request that carries the
 * "dataController" attribute to processDataControllerProxy, which saves, loads or deletes a
 * UibDocumentFile through a DocumentFileController fetched lazily under "uibDocumentFile". "add"
 * and "edit" build an edit form. processDocumentFileEdit stores the object in the request
 * attribute "dataObject", and loadDocumentFileEditForm reads it back, so they must run in that
 * order. The form gets an anonymous DocumentFile_EventManager whose "save" calls the
 * "uibDocumentFile" "save" method through its proxy.
 */
package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.common.UCatalogException;
import com.fennoria.lib.ucatalog.common.utils.BusinessDataHandler;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocumentFile;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.ControllerFactory;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.server.controller.data.SOZResponse;
import com.fennoria.soz.ui.managers.UIController;
import com.fennoria.soz.ui.wrappers.UIDialogWrapper;
import com.fennoria.soz.ui.wrappers.UIFormWrapper;
import com.fennoria.uib.server.controller.DocumentFileController;

/**
 * UI-контроллер для файлов документов.
 * 
 */
public class DocumentFileUIController extends UIController {
  /** Контроллер по работе с базой данных */
  private DocumentFileController dataController = null;

  /**
   * Получить контроллер управления объектами каталога
   * 
   * @return Контроллер управления объектами каталога
   */
  @Override
  public DocumentFileController getDataController() throws SOZException {
    // The controller is looked up once and cached in the field for the life of this instance.
    if (dataController == null) {
      dataController =
          (DocumentFileController) ControllerFactory.getController("uibDocumentFile");
    }
    return dataController;
  }

  public SOZResponse perform(SOZRequest request) throws SOZException {
    SOZResponse response = null;

    String action = request.getAction();

    // Proxy calls are checked before the action, so a "save", "get" or "delete" carrying this
    // attribute never reaches the form branches.
    if (request.hasAttribute("dataController")) {
      return processDataControllerProxy(request);
    }

    // Both actions share processDocumentFileEdit, which tells them apart by the action name; any
    // other action leaves the response null.
    if (action.equals("add")) {
      response = processDocumentFileEdit(request);
    } else if (action.equals("edit")) {
      response = processDocumentFileEdit(request);
    }

    return response;
  }

  /**
   * Обрабатывает запросы прокси контроллера данных: сохранение, получение и удаление объекта.
   * 
   * @param request запрос {@link SOZRequest}
   * @return ответ {@link SOZResponse}
   * @throws SOZException если происходит ошибка
   */
  private SOZResponse processDataControllerProxy(SOZRequest request) throws SOZException {
    String action = request.getAction();
    // The response starts empty. "delete" puts nothing into it, and an unknown action also returns
    // it empty rather than null.
    SOZResponse response = new SOZResponse();

    if ("save".equals(action)) {
      UibDocumentFile documentFile = (UibDocumentFile) request.getAttribute("dataObject");
      // The object returned by the controller replaces the incoming one, so the response carries
      // whatever state the save produced.
      documentFile =
          (UibDocumentFile) getDataController().saveUcObject(request.getSession(), documentFile);
      response.put("dataObject", documentFile);
    } else if ("get".equals(action)) {
      String objectId = (String) request.getAttribute("objectId");
      response.put("dataObject", getDataController().getUcObject(objectId));
    } else if ("delete".equals(action)) {
      String objectId = (String) request.getAttribute("objectId");
      // The object is loaded by id first, and the loaded object is then passed to the delete along
      // with the session.
      getDataController().deleteUcObject(request.getSession(),
          getDataController().getUcObject(objectId));
    }

    return response;
  }

  /**
   * Создает и возвращает оболочку с формой редактирования. Форма редактирования находится во
   * вкладке.
   * 
   * @param request запрос {@link SOZRequest}
   * @return ответ {@link SOZResponse}
   * @throws SOZException если происходит ошибка
   */
  private SOZResponse processDocumentFileEdit(SOZRequest request) throws SOZException {
    // Идентификатор объекта
    String objectId = request.get("id");
    // Признак создания нового объекта
    boolean isNew = "add".equals(request.getAction());
    UibDocumentFile documentFile = null;
    // Создание нового или получение существующего файла
    if (isNew) {
      isNew = true;
      try {
        // A new empty object of class "Class_DocumentFile" is created in the UIB domain with the
        // controller's entity manager; a UCatalogException is wrapped in a SOZException with the
        // database-access error code.
        documentFile =
            (UibDocumentFile) BusinessDataHandler.createEmptyObject(
                Constants.UIB_DOMAINID,
                "Class_DocumentFile", getDataController().getEntityManager());

        request.setAttribute("dataObject", documentFile);

      } catch (UCatalogException ucexc) {
        throw new SOZException(Constants.ERROR_DATABASE_ACCESS, ucexc);
      }
    } else {
      // For "edit", the existing file is loaded using the "id" request parameter.
      documentFile = (UibDocumentFile) getDataController().getUcObject(objectId);

      request.setAttribute("dataObject", documentFile);
    }

    // Создание формы
    SOZResponse response = loadDocumentFileEditForm(request);

    // For example, a file named "report.pdf" gives the task title "Редактирование файла
    // report.pdf".
    if (!isNew) {
      response.put("taskTitle",
          "Редактирование файла " + documentFile.getName().getText());
    } else {
      response.put("taskTitle", "Создать файл");
    }
    return response;
  }

  /**
   * Создает и возвращает форму редактирования
   * 
   * @param request запрос {@link SOZRequest}
   * @return ответ {@link SOZResponse}
   * @throws com.fennoria.soz.common.utils.SOZException если происходит ошибка
   */
  private SOZResponse loadDocumentFileEditForm(SOZRequest request) throws SOZException {
    UibDocumentFile documentFile = (UibDocumentFile) request.getAttribute("dataObject");

    // The form name includes the object id, so forms for different files get different names.
    UIFormWrapper documentFileEditDetailForm =
        new UIFormWrapper("documentFileEditForm_" + documentFile.getId());

    // Заполнение свойств формы
    documentFileEditDetailForm.getData().setDataObject(documentFile);
    documentFileEditDetailForm.getProperties()
        .setButtonsLocation(com.fennoria.soz.ui.Constants.FORM_BUTTONS_LOCATION_BOTTOM_LEFT);
    documentFileEditDetailForm.getProperties().setFormWidth(400);
    documentFileEditDetailForm.getProperties().setFormType(com.fennoria.soz.ui.Constants.FORM_TYPE_EDIT);
    // Добавление в набор отображаемых полей соответствующих полей
    documentFileEditDetailForm.getProperties().addFieldName("Type_DocumentFile_Name");
    documentFileEditDetailForm.getProperties()
        .addFieldName("Type_DocumentFile_Description");
    // The form shows three fields in this order: name, description and file. It is 400 wide, with
    // its buttons at the bottom left.
    documentFileEditDetailForm.getProperties().addFieldName("Type_DocumentFile_File");

    documentFileEditDetailForm.setEventManager(new DocumentFile_EventManager() {
      @Override
      public SOZResponse executeAction(SOZRequest request) throws SOZException {

        if (request.getAction().equals("save")) {
          UIFormWrapper documentFileEditDetailForm = (UIFormWrapper) getWrapper();
          UibDocumentFile documentFile = (UibDocumentFile) documentFileEditDetailForm.getData()
              .getDataObject();

          // The saved object returned by the server replaces the form's object, so the form holds
          // the saved state.
          documentFile = getDataControllerProxy().saveDocumentFile(request, documentFile);

          documentFileEditDetailForm.getData().setDataObject(documentFile);

          // The dialog name is built from the form name, and its only button is "close".
          UIDialogWrapper saveReportDialog = createInfoMessageDialog(
              getWrapper().getName() + "_saveReportDialog", "Информация",
              "Данные успешно сохранены", new String[]{"close"});

          saveReportDialog.getProperties().setOneTime(true);

          getTaskExplorerWrapper().addDialogWrapper(saveReportDialog);
          // The info dialog is attached to the task explorer first, so it remains after the form's
          // task for this client tab is closed.
          getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));

          return new SOZResponse();
        }

        if (request.getAction().equals("cancel")) {
          // "cancel" closes the task without saving anything.
          getTaskExplorerWrapper().getData().closeCurrentTask(request.get("clientTabId"));
          return new SOZResponse();
        }

        // Null for any other action, as in the other managers.
        return null;
      }
    });

    SOZResponse response = new SOZResponse();
    response.setWrapper(documentFileEditDetailForm);
    return response;
  }

}
