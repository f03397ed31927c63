package com.fennoria.soz.web;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

public class LoginWorkstationTest {

    @Test
    public void adminLogsInAndGetsTheWorkstationMenu() throws Exception {
        AppSession anonymous = AppSession.anonymous();
        String loginPage = anonymous.get("/go").body();
        assertTrue(loginPage.contains("j_security_check"), loginPage);

        AppSession admin = AppSession.login("admin", "admin");
        String page = admin.go("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", "uibIncident", "action", "startsearch", "taskTitle", "Инциденты", "nodeId", "inc", "taskId", "inc");
        System.out.println("PAGE>>" + page);
    }
}
