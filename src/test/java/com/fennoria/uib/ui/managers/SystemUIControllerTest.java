package com.fennoria.uib.ui.managers;

import static com.fennoria.uib.ui.managers.AdminScreenSteps.menu;
import static com.fennoria.uib.ui.managers.AdminScreenSteps.objectId;
import static com.fennoria.uib.ui.managers.AdminScreenSteps.shown;
import static com.fennoria.uib.ui.managers.AdminScreenSteps.simpleAjax;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.jupiter.api.Test;

/** System screens from the uib menu: SystemUIController with its settings and indicators forms. */
public class SystemUIControllerTest {

    private static String storedSetting() throws Exception {
        try (Connection connection = AppSession.db();
                ResultSet resultSet = connection.createStatement().executeQuery(
                        "select value || '|' || updateusername from soz_settings where name = 'requestdeadline_warningdays'")) {
            return resultSet.next() ? resultSet.getString(1) : null;
        }
    }

    @Test
    public void settingsFormShowsTheStoredSettingAndSavesItsNewValue() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String form = objectId(menu(admin, "uibSystem", "systemsettings", "systemSettings"));
        // the form opens with the value stored in SOZ_SETTINGS (loaded at the start)
        String stored = storedSetting().split("\\|")[0];
        assertEquals("{id: '_empty_',requestdeadline_warningdays:" + stored + "}", simpleAjax(admin, form).trim());

        assertEquals("{id: '_empty_',requestdeadline_warningdays:12}",
                simpleAjax(admin, form, "action", "save", "requestdeadline_warningdays", "12").trim());
        simpleAjax(admin, form, "action", "continue");
        assertEquals("12|admin", storedSetting());
        // a form opened afterwards shows the saved value
        AppSession later = AppSession.login("admin", "admin");
        String again = objectId(menu(later, "uibSystem", "systemsettings", "systemSettings"));
        assertTrue(simpleAjax(later, again).contains("requestdeadline_warningdays:12"));
    }

    @Test
    public void indicatorsFormShowsCurrentValuesAndConfirmsRestarts() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        String indicators = objectId(menu(admin, "uibSystem", "systemindicators", "systemIndicators"));
        String values = simpleAjax(admin, indicators, "action", "refresh");
        assertTrue(values.matches("(?s).*DbQueryAmount: \"\\d+\".*") && values.contains("SystemCpuLoadTrend: [")
                && values.contains("DbQueryAmountMax: 150"), values);

        String dialog = shown(admin, admin.ajax("_ui_wrapper_", indicators, "ID", indicators, "asynchronous", "true", "wrapperAction", "true",
                "action", "restartFull"));
        assertTrue(dialog.contains("Выполнить полную перезагрузку приложения КЦ СОПКА?"), dialog);

        // without a restart command nothing is scheduled, the user is told so
        String property = "sopka_system.full.restart.cmd.path";
        String command = System.getProperty(property);
        System.setProperty(property, "/nonexistent/restart.sh");
        try {
            String answer = shown(admin, admin.ajax("_ui_wrapper_", indicators, "ID", indicators, "asynchronous", "true", "wrapperAction", "true",
                    "action", "yes", "dialog", "restartFullConfirmDialog"));
            assertTrue(answer.contains("Невозможно выполнить перезагрузку по причине отсутствия определения команды перезагрузки"), answer);
        } finally {
            System.setProperty(property, command);
        }
    }
}
