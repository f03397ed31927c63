package com.fennoria.uib.web;

import org.junit.jupiter.api.Test;
import com.fennoria.soz.web.AppSession;

public class H9ProbeTest {
    @Test
    public void probe() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        System.out.println("WSDL1>>" + admin.get("/IncidentManagerCBI?wsdl").body());
        System.out.println("WSDL2>>" + admin.get("/IncidentManagerInternalCBI?wsdl").body());
        System.out.println("WSDL3>>" + AppSession.anonymous().get("//IncidentManagerInternalCBI?WSDL").statusCode());
        System.out.println("PAGE>>" + admin.go("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", "Notification", "action", "startsearch", "nodeId", "notifications", "taskId", "notifications"));
        System.out.println("PAGE2>>" + admin.go("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", "Notification", "action", "edit", "nodeId", "notifset", "taskId", "notifset"));
    }
}
