package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocument;
import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocumentFile;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;

import java.util.List;

/**
 * Менеджер событий для документов.
 */
abstract class Documents_EventManager extends CommonEventManager {
    /** Прокси контроллера управления документами */
    private transient DataControllerProxy dataControllerProxy = null;

    /** {@inheritDoc} */
    @Override
    public DataControllerProxy getDataControllerProxy() {
        // Created on first use. The field is transient, so after deserialization it is rebuilt
        // here.
        if (dataControllerProxy == null) {
            dataControllerProxy = new DataControllerProxy();
        }
        return dataControllerProxy;
    }

    /**
     * Прокси для вызова серверного контроллера документов.
     */
    class DataControllerProxy extends CommonEventManager.ADataControllerProxy {
        /**
         * Создает прокси серверного контроллера документов.
         */
        DataControllerProxy() {
            super();
        }

        /**
         * Сохраняет документ. Метод вызывается контроллером клиента.
         *
         * @param request Запрос
         * @param dataObject Сохраняемый объект
         * @return Сохраненный объект
         * @throws SOZException Если происходит ошибка
         */
        UibDocument saveDocument(SOZRequest request, UibDocument dataObject) throws SOZException {
            // The saved object comes back under "dataObject" and should replace the caller's copy.
            return (UibDocument) invokeServerMethod(request, "uibDocument",
                "save", true, new Object[] { "dataObject", dataObject }).get("dataObject");
        }

        /**
         * Удаляет документ по идентификатору. Метод вызывается контроллером клиента.
         *
         * @param request Запрос
         * @param objectId Идентификатор документа
         * @throws SOZException Если происходит ошибка
         */
        public void deleteDocument(SOZRequest request, String objectId) throws SOZException {
            // The server response is ignored, so nothing confirms the deletion.
            invokeServerMethod(request, "uibDocument", "delete", true,
                new Object[] { "objectId", objectId });
        }

        /**
         * Разыскивает документ по настраиваемым условиям. Метод вызывается контроллером клиента.
         *
         * @param request Запрос
         * @param criteriaDocument Условия поиска
         * @param sortFieldName Поле сортировки
         * @param sortAscending Порядок сортировки
         * @return Идентификаторы найденных документов
         * @throws SOZException Если происходит ошибка
         */
        public List<String> searchDocumentIds(SOZRequest request, UibDocument criteriaDocument,
                String sortFieldName, boolean sortAscending) throws SOZException {
            // Search returns ids only, in the order set by the sort arguments. Objects are loaded
            // separately through getObjectsByIds. The cast is unchecked, so a wrong element type
            // fails only when elements are read.
            return (List<String>) invokeServerMethod(request, "uibDocument",
                "search", true, new Object[] { "criteriaDocument", criteriaDocument,
                    "sortFieldName", sortFieldName, "sortAscending", sortAscending })
                    .get("documentIds");
        }

        /**
         * Разыскивает по идентификаторам документы, соответствующие идентификаторам и условиям.
         * Метод вызывается контроллером клиента.
         *
         * @param request Запрос
         * @param criteriaDocument Условия поиска
         * @param objectIds Ид. разыскиваемых документов
         * @return Разысканные документы
         * @throws SOZException Если происходит ошибка
         */
        public List<UcObject> getObjectsByIds(SOZRequest request, UibDocument criteriaDocument,
                List<String> objectIds) throws SOZException {
            // The criteria are sent again with the ids, so the server can filter the requested
            // objects by them too.
            return (List<UcObject>) invokeServerMethod(request, "uibDocument",
                "loadobjects", true, new Object[] { "criteriaDocument", criteriaDocument,
                    "objectIds", objectIds }).get("objects");
        }

        /**
         * Создает новый объект заданного типа. Метод вызывается контроллером клиента.
         *
         * @param request Запрос
         * @param className Имя класса
         * @return Новый объект
         * @throws SOZException Если происходит ошибка
         */
        public UcObject createObject(SOZRequest request, String className) throws SOZException {
            // The new object of the given class name is created on the server and returned under
            // "object".
            return (UcObject) invokeServerMethod(request, "uibDocument",
                "createobject", true, new Object[] { "className", className }).get("object");
        }

        /**
         * Сохраняет подчиненный объект. Метод вызывается контроллером клиента.
         *
         * @param request Запрос
         * @param documentFile Файл документа для сохранения
         * @throws SOZException Если происходит ошибка
         */
        public void saveDocumentFile(SOZRequest request, UibDocumentFile documentFile)
                throws SOZException {
            // Child operations go through the document controller with the "savechild6",
            // "deletechild6" and "searchchild6" actions. No saved copy is returned here.
            invokeServerMethod(request, "uibDocument", "savechild6", true,
                new Object[] { "documentFile", documentFile });
        }

        /**
         * Удаляет подчиненный объект. Метод вызывается контроллером клиента.
         *
         * @param request Запрос
         * @param objectId Ид. удаляемого объекта
         * @throws SOZException Если происходит ошибка
         */
        public void deleteDocumentFile(SOZRequest request, String objectId)
                throws SOZException {
            invokeServerMethod(request, "uibDocument", "deletechild6", true,
                new Object[] { "objectId", objectId });
        }

        /**
         * Разыскивает список подчиненных документу объектов. Метод вызывается контроллером
         * клиента.
         *
         * @param request Запрос
         * @param documentId Идентификатор документа
         * @return Список подчиненных объектов
         * @throws SOZException Если происходит ошибка
         */
        public List<UcObject> getDocumentFiles(SOZRequest request, String documentId)
                throws SOZException {
            // Children are looked up by the owning document id and returned under "objects".
            return (List<UcObject>) invokeServerMethod(request, "uibDocument",
                "searchchild6", true, new Object[] { "documentId", documentId }).get("objects");
        }
    }
}
