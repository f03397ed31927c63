/*
 * Opens the system settings and indicators forms from the uib menu in admin sessions and checks
 * what they read from and write to the database and to system properties. storedSetting() reads
 * the stored value of one setting together with the name of the user who last updated it.
 */
package com.fennoria.uib.ui.managers;

import static com.fennoria.soz.web.AppSession.objectId;
import static com.fennoria.soz.web.AppSession.value;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import org.junit.jupiter.api.Test;

/** System screens from the uib menu: SystemUIController with its settings and indicators forms. */
public class SystemUIControllerTest {

    private static String storedSetting() throws Exception {
        // The SQL joins the value and updateusername with '|', so one string checks both, e.g.
        // 12|admin after the save below.
        return value("select value || '|' || updateusername from soz_settings where name = 'requestdeadline_warningdays'");
    }

    @Test
    public void settingsFormShowsTheStoredSettingAndSavesItsNewValue() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String form = objectId(admin.menu("uibSystem", "systemsettings", "systemSettings"), "");
        // the form opens with the value stored in SOZ_SETTINGS (loaded at the start)
        String stored = storedSetting().split("\\|")[0];
        // The first simpleAjax on the form, with no parameters, fetches its record: one row with
        // the id _empty_ holding the stored value.
        assertEquals("{id: '_empty_',requestdeadline_warningdays:" + stored + "}", admin.simpleAjax(form).trim());

        assertEquals("{id: '_empty_',requestdeadline_warningdays:12}",
                admin.simpleAjax(form, "action", "save", "requestdeadline_warningdays", "12").trim());
        // save only puts the value into the form's answer; the database row is checked after
        // continue.
        admin.simpleAjax(form, "action", "continue");
        assertEquals("12|admin", storedSetting());
        // a form opened afterwards shows the saved value
        AppSession later = AppSession.login("admin", "admin");
        String again = objectId(later.menu("uibSystem", "systemsettings", "systemSettings"), "");
        assertTrue(later.simpleAjax(again).contains("requestdeadline_warningdays:12"));
    }

    @Test
    public void indicatorsFormShowsCurrentValuesAndConfirmsRestarts() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String indicators = objectId(admin.menu("uibSystem", "systemindicators", "systemIndicators"), "");
        String values = admin.simpleAjax(indicators, "action", "refresh");
        assertTrue(values.matches("(?s).*DbQueryAmount: \"\\d+\".*") && values.contains("SystemCpuLoadTrend: [")
                && values.contains("DbQueryAmountMax: 150"), values);

        String dialog = admin.act(indicators, "ID", indicators, "action", "restartFull");
        assertTrue(dialog.contains("Выполнить полную перезагрузку приложения КЦ СОПКА?"), dialog);

        // without a restart command nothing is scheduled, the user is told so
        String property = "sopka_system.full.restart.cmd.path";
        String command = System.getProperty(property);
        // A command path that does not exist makes the confirmed restart fail with the message
        // checked below. The old value is set back in finally so that later tests see it.
        System.setProperty(property, "/nonexistent/restart.sh");
        try {
            String answer = admin.act(indicators, "ID", indicators, "action", "yes", "dialog", "restartFullConfirmDialog");
            assertTrue(answer.contains("Невозможно выполнить перезагрузку по причине отсутствия определения команды перезагрузки"), answer);
        } finally {
            System.setProperty(property, command);
        }
    }
}
