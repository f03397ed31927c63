package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;
import org.junit.jupiter.api.Test;
import java.sql.*;

public class StatisticsProbeTest {
    @Test
    public void probe() throws Exception {
        try (Connection c = AppSession.db(); Statement st = c.createStatement()) {
            st.execute("insert into uc_object (objectid, classid, createdate, updatedate, changecounter) values ('1130001', '112', now(), now(), 0)");
            st.execute("insert into uib_incident (objectid, inumber, shortdescription, description, orgunit, type, category, influence, state, eventtime, initiator) values ('1130001', 'H13-1', 'Заражение узла', 'Описание H13', 1, 0, 0, 2, 0, timestamp '2019-03-10 10:00', 'NEURODAT')");
        }
        Screen s = Screen.login();
        String main = s.session.go("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "controller", "uibIncident", "action", "view", "id", "1130001", "nodeId", "inc1", "taskId", "inc1");
        s.taskExplorer = Screen.find(main, "_ui_wrapper_:\"(mainApplicationWrapper_\\d+___uib_1TaskExplorer_\\d+)\"");
        String page = s.act(s.taskExplorer, "action", "open");
        System.out.println("PAGE>>" + page);
        System.out.println("ANSWER>>" + s.answer);
    }
}
