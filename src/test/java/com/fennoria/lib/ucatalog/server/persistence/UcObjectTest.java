/*
 * Checks equality of UcObject: an object with no id is equal only to itself, so list lookups and
 * removals find it by identity and never mix it up with a saved object or with another new one.
 */
package com.fennoria.lib.ucatalog.server.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class UcObjectTest {

    @Test
    public void aNewObjectWithoutIdEqualsOnlyItself() {
        UcObject saved = new UcObject();
        saved.setId("42");
        UcObject fresh = new UcObject();
        List<UcObject> objects = new ArrayList<UcObject>();
        objects.add(fresh);
        assertFalse(objects.contains(saved));
        assertFalse(saved.equals(fresh));
        assertFalse(fresh.equals(new UcObject()));
        assertTrue(objects.remove(fresh));
        assertEquals(0, objects.size());
    }
}
