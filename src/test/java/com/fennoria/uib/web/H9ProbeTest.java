package com.fennoria.uib.web;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.Test;
import com.fennoria.soz.web.AppSession;

public class H9ProbeTest {
    static String shown(AppSession s, String answer) throws Exception {
        for (String kind : new String[] {"DIALOG", "CHANGECURRENTTASK", "LOADCURRENTTASK"}) {
            Matcher matcher = Pattern.compile("\\{" + kind + ":'([^']*)'").matcher(answer);
            if (matcher.find()) return s.ajax("ASYNCHRESULT", kind, kind, matcher.group(1));
        }
        return answer;
    }
    @Test
    public void probe() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String a = admin.ajax("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "wrapperAction", "true", "controller", "Notification", "action", "startsearch", "nodeId", "notifications", "taskId", "notifications");
        java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/h9-page1.txt"), a + "\n=====\n" + shown(admin, a));
        a = admin.ajax("_ui_wrapper_", "mainApplicationWrapper", "asynchronous", "true", "wrapperAction", "true", "controller", "Notification", "action", "editchild1", "nodeId", "notifset", "taskId", "notifset");
        java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/h9-page2.txt"), a + "\n=====\n" + shown(admin, a));
    }
}
