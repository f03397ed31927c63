/*
 * Checks that a list type's index and name lookups, once used, still reflect items added with
 * addListItem or replaced with setListItems.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Lookups of a list type built in memory follow the items added or set after earlier lookups. */
public class UcValueTypeListLookupTest {

    @Test
    public void lookupsFindItemsAddedOrSetAfterAnEarlierLookup() {
        UcValueTypeList type = new UcValueTypeList();
        type.addListItem(new UcListItem("1", 1, "One"));
        type.getListItemByIndex(1);
        UcListItem two = new UcListItem("2", 2, "Two");
        type.addListItem(two);
        assertSame(two, type.getListItemByIndex(2));

        type.getListItemByName("One");
        UcListItem newOne = new UcListItem("3", 1, "One");
        // setListItems replaces every item: the new "One" has id 3 and must be the one the name
        // lookup gives.
        type.setListItems(new LinkedHashSet<UcListItem>(List.of(newOne)));
        assertSame(newOne, type.getListItemByName("One"));
    }
}
