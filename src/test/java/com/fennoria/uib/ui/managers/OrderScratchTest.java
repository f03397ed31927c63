package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;
import org.junit.jupiter.api.Test;

public class OrderScratchTest {
    @Test
    public void scratch() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String page = admin.ajax("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "wrapperAction", "true", "controller", "uibOrder", "action", "startsearch", "nodeId", "orders", "taskId", "orders");
        System.out.println("AJAX1>>" + page);
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("CHANGECURRENTTASK:'([^']*)'").matcher(page);
        if (m.find()) {
            System.out.println("AJAX2>>" + admin.ajax("ASYNCHRESULT", "CHANGECURRENTTASK", "CHANGECURRENTTASK", m.group(1)));
        }
    }
}
