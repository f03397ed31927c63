/*
 * Reads the application's static caches and settings directly, so the test runs in the same JVM as
 * the started application. It opens the rule screen to fill the class and value-type caches and
 * overrides one setting in memory. It then calls /clear and expects both caches to be empty and
 * the setting back at its file value.
 */
package com.fennoria.soz.web.ui.isc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.server.ejb.ClassCache;
import com.fennoria.lib.ucatalog.server.ejb.ValueTypeCache;
import com.fennoria.soz.common.constants.Constants;
import com.fennoria.soz.web.AppSession;

import org.junit.jupiter.api.Test;

/** /clear (WebController.performClearCache): empties the class and value-type caches and reloads the settings file. */
public class ClearCacheTest {

    @Test
    public void clearEmptiesTheCatalogueCachesAndReloadsTheSettings() throws Exception {
        AppSession admin = AppSession.login("admin", "admin");
        // the rule screen loads Class_Rule and its value types into the caches
        admin.menu("uibRule", "startsearch", "rules");
        assertNotNull(ClassCache.getClassCache().getUcClass(Constants.UIB_DOMAINID, "Class_Rule"));
        assertTrue(ValueTypeCache.getValueTypeCache().containsValueType("1212"));
        // The value from the settings file is kept so the reload can be compared against it after
        // /clear.
        String fileValue = ApplicationProperties.getSystemProperty("max.db.query.amount");
        // The in-memory override makes the reload visible: only rereading the file brings the old
        // value back.
        ApplicationProperties.setSystemProperty("max.db.query.amount", "999");

        // /clear is called in the administrator's session and must answer 200.
        assertEquals(200, admin.get("/clear").statusCode());

        // Class_Rule and value type 1212 were present before /clear, so their absence now shows
        // that the caches were emptied.
        assertNull(ClassCache.getClassCache().getUcClass(Constants.UIB_DOMAINID, "Class_Rule"));
        assertFalse(ValueTypeCache.getValueTypeCache().containsValueType("1212"));
        assertEquals(fileValue, ApplicationProperties.getSystemProperty("max.db.query.amount"));
        // After the reload, the flag soz_settings.loaded reads "true".
        assertEquals("true", ApplicationProperties.getSystemProperty("soz_settings.loaded"));
    }
}
