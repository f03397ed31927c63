package com.fennoria.uib.ui.managers;

import org.junit.jupiter.api.Test;
import com.fennoria.soz.web.AppSession;

public class H14ProbeTest {
    @Test
    public void probe() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String[][] items = {{"uibGriib","startsearch","griib"},{"uibRule","startsearch","rules"},{"uibNode","startsearch","nodes"},{"uibSystem","systemsettings","systemSettings"},{"ValueType","select","vt"}};
        for (String[] it : items) {
            String page = admin.go("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", it[0], "action", it[1], "taskTitle", "T", "nodeId", it[2], "taskId", it[2]);
            java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/h14-" + it[0] + ".html"), page);
        }
    }
}
