/*
 * Checks that SOZSessionData behaves as a plain map whose entries are only those put into it, with
 * the UcSession held beside them.
 */
package com.fennoria.soz.server.controller.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fennoria.lib.ucatalog.common.utils.UcSession;

/** The session data as a map: its UcSession is no entry. */
public class SOZSessionDataTest {

    @Test
    public void theUcSessionIsNoEntryOfTheMap() {
        SOZSessionData sessionData = new SOZSessionData();
        sessionData.setUcSession(new UcSession("1510", "admin", "Администратор"));
        assertTrue(sessionData.isEmpty());
        assertEquals(0, sessionData.size());

        sessionData.put("roadId", "1");
        assertEquals(1, sessionData.size());
        // Equality holds both ways with an ordinary Map, so each side's equals agrees with the
        // other.
        assertEquals(Map.of("roadId", "1"), sessionData);
        assertEquals(sessionData, Map.of("roadId", "1"));
    }
}
