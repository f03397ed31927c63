/*
 * Builds text, integer, boolean, composition and list values in memory, with no database, and
 * checks lookups of a composition's children, the JSON of a list value's own items, and how
 * resetValue restores the earlier value together with its string form.
 */
package com.fennoria.lib.ucatalog.server.persistence.value;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashSet;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcListItem;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeList;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueTypeText;

/** Child lookups, list values and resetting, on values built in memory. */
public class UcValuesTest {

    private static UcValueText text(String typeId, String typeName, String text) {
        UcValueText value = new UcValueText();
        // A null type name gives a value with no value type at all, which the composition test
        // uses as its typeless child.
        if (typeName != null) {
            UcValueTypeText type = new UcValueTypeText();
            type.setId(typeId);
            type.setName(typeName);
            value.setValueType(type);
        }
        value.setText(text);
        return value;
    }

    @Test
    public void compositionFindsItsCurrentChildrenByTypeName() {
        UcValueComposition composition = new UcValueComposition();
        UcValueText number = text("1", "Number", "7");
        // a child without a value type does not hide the children after it
        composition.setValues(new LinkedHashSet<UcValue>(List.of(text(null, null, "x"), number)));
        // The typeless child comes first in the LinkedHashSet, so the lookup must get past it to
        // reach "Number".
        assertSame(number, composition.getValueByValueTypeName("Number"));

        // after new children are set, the lookup gives the new child, not the replaced one
        UcValueText newNumber = text("1", "Number", "8");
        composition.setValues(new LinkedHashSet<UcValue>(List.of(newNumber)));
        assertSame(newNumber, composition.getValueByValueTypeName("Number"));
    }

    @Test
    public void listValueWithOwnItemsOnlyIsSearchedAndWritten() {
        UcValueTypeList type = new UcValueTypeList();
        type.setMaxSelectedAmount(10);
        UcValueList value = new UcValueList();
        value.setValueType(type);
        value.setOwnListItems(new LinkedHashSet<UcListItem>(List.of(new UcListItem("1", 1, "One"), new UcListItem("2", 2, "Two \"B\""))));
        // The own items alone do not make contains(1) true, though one of them has index 1.
        assertFalse(value.contains(1));
        // Names are quoted and joined by a comma and space, inner quotes are escaped with a
        // backslash, and the array closes with a space before the bracket, giving the text ["One",
        // "Two \"B\"" ].
        assertEquals("[\"One\", \"Two \\\"B\\\"\" ]", value.toJsonValue(false, 0));
    }

    @Test
    public void resetRestoresTheStringValueToo() {
        UcValueText text = text("1", "Text", "old");
        text.setText("new");
        text.resetValue();
        assertEquals("old", text.getStringValue());

        UcValueInteger integer = new UcValueInteger();
        integer.setValue(5);
        integer.setValue(6);
        integer.resetValue();
        // After setting 5 and then 6, reset gives back 5, and the string form follows the restored
        // value.
        assertEquals("5", integer.getStringValue());

        UcValueBoolean bool = new UcValueBoolean();
        bool.setValue(true);
        bool.setValue(false);
        bool.resetValue();
        assertEquals("true", bool.getStringValue());
    }
}
