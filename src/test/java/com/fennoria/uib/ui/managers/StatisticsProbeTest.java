package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;
import org.junit.jupiter.api.Test;

public class StatisticsProbeTest {
    @Test
    public void probe() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String page = admin.go("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", "uibStatistics", "action", "statsOrgunit", "taskTitle", "Статистика", "nodeId", "statsOrgunit", "taskId", "statsOrgunit");
        System.out.println("PAGE>>" + page);
    }
}
