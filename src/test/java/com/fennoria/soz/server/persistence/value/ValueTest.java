package com.fennoria.soz.server.persistence.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fennoria.soz.web.AppSession;

/** Copies of values built in memory. */
public class ValueTest {

    @BeforeAll
    public static void application() throws Exception {
        // the values log through log4j, which takes its folder from the application's start
        AppSession.baseUrl();
    }

    @Test
    public void aCloneOfALoadedValueKeepsItsTypeId() {
        // as loaded: the type id is set, the type object is not
        Value value = new Value();
        value.setValueTypeId(7);
        value.setStringValue("x");
        Value copy = (Value) value.clone();
        assertEquals(7, copy.getValueTypeId());
        assertNull(copy.getValueType());
        assertEquals("x", copy.getStringValue());
    }
}
