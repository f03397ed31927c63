package com.fennoria.lib.ucatalog.server.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Sort keys of hierarchy objects in the sorted map that the tree building fills. */
public class HierarchyObjectSortKeyTest {

    @Test
    public void anEqualKeyIsFoundAndItsSuffixedTwinSortsAfterIt() {
        Map<IHierarchyObjectSortKey, String> map = new TreeMap<IHierarchyObjectSortKey, String>();
        map.put(new HierarchyObjectSortKey(1, "Приказы"), "first");
        HierarchyObjectSortKey same = new HierarchyObjectSortKey(1, "Приказы");
        assertEquals(0, same.compareTo(new HierarchyObjectSortKey(1, "Приказы")));
        assertTrue(map.containsKey(same));
        // a taken key gets a suffix and goes after the first one
        same.setSuffix("0");
        map.put(same, "second");
        assertEquals(List.of("first", "second"), new ArrayList<String>(map.values()));
    }
}
