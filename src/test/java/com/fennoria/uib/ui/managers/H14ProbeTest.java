package com.fennoria.uib.ui.managers;

import org.junit.jupiter.api.Test;
import com.fennoria.soz.web.AppSession;
import static com.fennoria.uib.ui.managers.AdminScreenSteps.*;

public class H14ProbeTest {
    static void out(String name, String s) throws Exception { java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/h14-" + name + ".txt"), s); }
    @Test
    public void probe() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String raw = admin.ajax("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "wrapperAction", "true", "controller", "uibNode", "action", "startsearch", "nodeId", "nodes", "taskId", "nodes");
        out("n0", raw);
        String grid = shown(admin, raw);
        out("n1", grid);
        out("n1e", lastError(admin));
        String gid = grid.replaceAll("(?s).*?ID: \"([^\"]*)\".*", "$1");
        out("n2", admin.post("/simpleAjax", "_ui_wrapper_", gid, "ID", gid, "startRow", "0", "endRow", "75", "sortField", "Type_NodeObject_IncidentsAmount", "sortDirection", "descending").body());
        out("n3", act(admin, gid, "ID", gid, "action", "open", "Type_Incident_IpAddress", "10.0.0.1"));
        out("n3e", lastError(admin));
    }
}
