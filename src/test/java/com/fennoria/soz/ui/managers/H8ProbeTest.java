package com.fennoria.soz.ui.managers;

import org.junit.jupiter.api.Test;
import com.fennoria.soz.web.AppSession;

public class H8ProbeTest {
    @Test
    public void probe() throws Exception {
        UserScreens s = new UserScreens(AppSession.login("admin", "admin"));
        String[][] calls = {{"User", "startsearch", "users"}, {"uibPasswordLevel", "startsearch", "passwordLevels"}, {"UserAction", "startsearch", "userActions"}};
        for (String[] c : calls) {
            String page = s.menu(c[0], c[1], c[2]);
            System.out.println("ANSWER>>" + s.answer);
            System.out.println("PAGE>>" + page);
            System.out.println("ERR>>" + s.lastError());
        }
    }
}
