/*
 * Tests two static helpers of BusinessDataHandler. convert2Tree builds root TreeNodes from a flat
 * list of hierarchy objects. checkUcObjectInFilter decides whether an object passes a map from
 * field names to allowed values. The first case expects an orphaned unit to be kept as a
 * level-zero root. The second expects a matching id to let an object through even though another
 * field fails.
 */
package com.fennoria.lib.ucatalog.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fennoria.lib.ucatalog.common.Constants;
import com.fennoria.lib.ucatalog.common.data.IHierarchyObject;
import com.fennoria.lib.ucatalog.common.data.TreeNode;
import com.fennoria.lib.ucatalog.server.persistence.UcObject;
import com.fennoria.lib.ucatalog.server.persistence.external.soz.SozOrgunit;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValue;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueComposition;
import com.fennoria.lib.ucatalog.server.persistence.value.UcValueText;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcMetaType;
import com.fennoria.lib.ucatalog.server.persistence.valuetype.UcValueType;

/** Trees of hierarchy objects and the object filter of the tree screens. */
public class BusinessDataHandlerTest {

    @Test
    public void aUnitWhoseParentIsNotInTheListBecomesARoot() {
        // unit 3's parent 9 is not among the listed units (e.g. filtered out by the query)
        List<IHierarchyObject> units = Arrays.<IHierarchyObject>asList(
                new SozOrgunit("1", "Central", 0, 1, 0),
                new SozOrgunit("2", "Central branch", 1, 1, 0),
                new SozOrgunit("3", "Outpost", 9, 1, 0));

        List<TreeNode> roots = BusinessDataHandler.convert2Tree(units);

        // The two roots are unit 1 and the orphan 3, while unit 2 is placed under unit 1.
        assertEquals(2, roots.size());
        assertEquals("1", roots.get(0).getId());
        assertEquals("2", roots.get(0).getChildNodes().get(0).getId());
        // The roots keep the order of the input list, so the orphan comes after unit 1.
        assertEquals("3", roots.get(1).getId());
        // The orphan gets level 0, the same as a real root.
        assertEquals(0, roots.get(1).getLevel());
    }

    @Test
    public void anObjectMatchedByIdStaysInTheFilterWhateverTheOtherFields() {
        UcValueText state = new UcValueText();
        state.setValueType(valueType("state", Constants.METATYPE_TEXT, "text"));
        state.setText("open");
        // The object's only value is a composition that holds one text value named state with the
        // text open.
        UcValueComposition root = new UcValueComposition();
        root.setValueType(valueType("root", Constants.METATYPE_COMPOSITION, "composition"));
        root.setValues(new HashSet<UcValue>(Arrays.<UcValue>asList(state)));
        UcObject object = new UcObject();
        object.setId("7");
        object.setValue(root);

        Map<String, Collection<String>> filter = new LinkedHashMap<String, Collection<String>>();
        filter.put("id", Arrays.asList("7"));
        // The filter asks for closed while the object holds open, so the assertion passes only if
        // the id match alone is enough.
        filter.put("state", Arrays.asList("closed"));

        assertTrue(BusinessDataHandler.checkUcObjectInFilter(object, filter));
    }

    /**
     * Sets only a name and a meta type, given by its id and name.
     */
    private static UcValueType valueType(String name, int metaTypeId, String metaTypeName) {
        UcValueType valueType = new UcValueType();
        valueType.setName(name);
        valueType.setMetaType(new UcMetaType(metaTypeId, metaTypeName));
        return valueType;
    }
}
