package com.fennoria.uib.ui.managers;

import org.junit.jupiter.api.Test;
import com.fennoria.soz.web.AppSession;
import static com.fennoria.uib.ui.managers.AdminScreenSteps.*;

public class H14ProbeTest {
    static void out(String name, String s) throws Exception { java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/h14-" + name + ".txt"), s); }
    @Test
    public void probe() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String list = menu(admin, "uibGriib", "startsearch", "griib");
        out("g1", list);
        String listW = wrapper(list, "griibList");
        out("g2", admin.ajax("_ui_wrapper_", listW, "action", "refresh"));
        String form = act(admin, listW, "action", "add");
        out("g3", form);
        out("g3e", lastError(admin));
        String formW = wrapper(form, "griibDetailForm");
        out("g4", admin.ajax("_ui_wrapper_", formW, "_operationType", "fetch"));
    }
}
