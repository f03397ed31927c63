/*
 * Checks that ValueTypeCache, which answers both by id and by domain and name, drops the old name
 * entry when a type with the same id is stored again under a new name.
 */
package com.fennoria.lib.ucatalog.server.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;

import org.junit.jupiter.api.Test;

public class ValueTypeCacheTest {

    private static UcValueType valueType(String id, int domainId, String name) {
        UcValueType valueType = new UcValueType();
        valueType.setId(id);
        valueType.setDomainId(domainId);
        valueType.setName(name);
        return valueType;
    }

    @Test
    public void storingARenamedTypeDropsItsOldName() {
        // The cache comes from a static getter and keeps its entries after the test, so the
        // finally block removes the test id.
        ValueTypeCache cache = ValueTypeCache.getValueTypeCache();
        cache.storeUcValueType(valueType("vtc-test-1", 9901, "Type_Region"));
        cache.storeUcValueType(valueType("vtc-test-1", 9901, "Type_District"));
        try {
            assertNull(cache.getUcValueType(9901, "Type_Region"));
            assertEquals("vtc-test-1", cache.getUcValueType(9901, "Type_District").getId());
            assertEquals("Type_District", cache.getUcValueType("vtc-test-1").getName());
        } finally {
            cache.removeUcValueType("vtc-test-1");
        }
    }
}
