package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;
import org.junit.jupiter.api.Test;

public class DocumentExploreTest {
    @Test
    public void explore() throws Exception {
        AppSession s = AppSession.login("admin", "admin");
        String page = s.go("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", "uibDocCatalogue", "action", "startsearch", "taskTitle", "Каталог документов", "nodeId", "documentCatalogue", "taskId", "documentCatalogue");
        System.out.println("PAGE1>>" + page);
        page = s.go("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", "uibDocument", "action", "startsearch", "taskTitle", "Документы", "nodeId", "documents", "taskId", "documents");
        System.out.println("PAGE2>>" + page);
    }
}
