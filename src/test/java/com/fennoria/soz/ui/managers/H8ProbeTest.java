package com.fennoria.soz.ui.managers;

import org.junit.jupiter.api.Test;
import com.fennoria.soz.web.AppSession;

public class H8ProbeTest {
    @Test
    public void probe() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String[][] calls = {
            {"_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", "User", "action", "startsearch", "nodeId", "users", "taskId", "users"},
            {"_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", "uibPasswordLevel", "action", "startsearch", "nodeId", "passwordLevels", "taskId", "passwordLevels"},
            {"_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", "UserAction", "action", "startsearch", "nodeId", "userActions", "taskId", "userActions"},
        };
        for (String[] c : calls) {
            System.out.println("PAGE>>" + admin.go(c));
        }
    }
}
