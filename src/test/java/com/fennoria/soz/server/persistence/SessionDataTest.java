package com.fennoria.soz.server.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.fennoria.soz.server.controller.data.SOZSessionData;

/** The session data kept as bytes in the session row, as the persistence reads and writes it. */
public class SessionDataTest {

    @Test
    public void changesToTheHeldSessionDataAfterAFlushAreStoredToo() throws Exception {
        SessionData row = new SessionData();
        SOZSessionData sessionData = new SOZSessionData();
        sessionData.put("roadId", "1");
        row.setSessionData(sessionData);
        // a flush reads the column, then the caller goes on with the object it holds
        row.getData();
        sessionData.put("currentArm", "uib_1");

        SessionData loaded = new SessionData();
        loaded.setData(row.getData());
        assertEquals("uib_1", loaded.getSessionData().get("currentArm"));
        assertEquals("1", loaded.getSessionData().get("roadId"));
    }
}
