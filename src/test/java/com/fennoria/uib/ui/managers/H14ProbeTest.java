package com.fennoria.uib.ui.managers;

import org.junit.jupiter.api.Test;
import com.fennoria.soz.web.AppSession;
import static com.fennoria.uib.ui.managers.AdminScreenSteps.*;

public class H14ProbeTest {
    static void out(String name, String s) throws Exception { java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/h14-" + name + ".txt"), s); }
    static String sa(AppSession s, String id, String... kv) throws Exception {
        String[] all = new String[kv.length + 4];
        all[0] = "_ui_wrapper_"; all[1] = id; all[2] = "ID"; all[3] = id;
        System.arraycopy(kv, 0, all, 4, kv.length);
        return s.post("/simpleAjax", all).body();
    }
    @Test
    public void probe() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String form = menu(admin, "uibSystem", "systemsettings", "systemSettings");
        String fid = form.replaceAll("(?s).*?ID: \"([^\"]*)\".*", "$1");
        out("s1", sa(admin, fid));
        out("s2", sa(admin, fid, "action", "save", "requestdeadline_warningdays", ""));
        out("s3", sa(admin, fid, "action", "save", "requestdeadline_warningdays", "5"));
        out("s4", sa(admin, fid, "action", "continue"));
        String ind = menu(admin, "uibSystem", "systemindicators", "systemIndicators");
        out("i0", ind);
        String iid = ind.replaceAll("(?s).*?ID: \"([^\"]*)\".*", "$1");
        out("i1", sa(admin, iid, "action", "refresh"));
        String raw = admin.ajax("_ui_wrapper_", iid, "ID", iid, "asynchronous", "true", "wrapperAction", "true", "action", "restart");
        out("i2", raw + "\n====\n" + shown(admin, raw));
        System.setProperty("sopka_system.restart.cmd.path", "/nonexistent/h14");
        raw = admin.ajax("_ui_wrapper_", iid, "ID", iid, "asynchronous", "true", "wrapperAction", "true", "action", "yes", "dialog", "restartConfirmDialog");
        out("i2b", raw + "\n====\n" + shown(admin, raw));
        out("i3", admin.get("/clear").body());
    }
}
