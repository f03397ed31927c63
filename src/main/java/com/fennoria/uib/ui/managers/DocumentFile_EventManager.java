package com.fennoria.uib.ui.managers;

import com.fennoria.lib.ucatalog.server.persistence.external.uib.UibDocumentFile;
import com.fennoria.soz.common.utils.SOZException;
import com.fennoria.soz.server.controller.data.SOZRequest;
import com.fennoria.soz.ui.managers.menu.CommonEventManager;

/**
 * Менеджер событий.
 * 
 */
abstract class DocumentFile_EventManager extends CommonEventManager {
    /**
     * Transient, so it is null after deserialization and is rebuilt on the next getter call.
     */
    private transient DataControllerProxy dataControllerProxy = null;

    /**
     * {@inheritDoc}
     */
    @Override
    public DataControllerProxy getDataControllerProxy() {
        if (dataControllerProxy == null) {
            dataControllerProxy = new DataControllerProxy();
        }
        return dataControllerProxy;
    }

    /**
     * Прокси для вызова серверного контроллера файлов документов.
     */
    class DataControllerProxy extends CommonEventManager.ADataControllerProxy {

        /**
         * Bound to the enclosing event manager instance.
         */
        DataControllerProxy() {
            super();
        }

        /**
         * Сохраняет файл документа. Метод вызывается контроллером клиента.
         * 
         * @param request Запрос
         * @param dataObject Файл документа
         * @return Сохраненный файл документа
         */
        UibDocumentFile saveDocumentFile(SOZRequest request, UibDocumentFile dataObject)
                throws SOZException {
            // The caller must use the returned object, read from "dataObject" in the server
            // response, rather than the one passed in.
            return (UibDocumentFile) invokeServerMethod(request,
                    "uibDocumentFile", "save", true, new Object[] {
                            "dataObject", dataObject }).get("dataObject");
        }
    }

}
