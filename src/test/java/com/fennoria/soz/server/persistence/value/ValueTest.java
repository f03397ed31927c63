package com.fennoria.soz.server.persistence.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** Copies of values built in memory. */
public class ValueTest {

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
