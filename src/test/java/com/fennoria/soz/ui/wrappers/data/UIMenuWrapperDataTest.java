package com.fennoria.soz.ui.wrappers.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.lib.ucatalog.common.data.TreeNode;
import com.fennoria.soz.common.utils.SOZException;

/** Menus read from their XML description, and the conditions of their items. */
public class UIMenuWrapperDataTest {

    private static final String MENU = "<mainmenu>"
            + "<menu id='docs' type='STRUCTURE'><caption>Доку&amp;менты</caption>"
            + "  <menu id='list' type='NORMAL'><caption>Список</caption>"
            + "    <menuitemparam name='controller' value='uibDocument'/>"
            + "    <menuitemparam name='empty' value=''/>"
            + "    <menuitemparam name='id' dynamic='true'/>"
            + "    <menuitemparam name='taskId' value='docTask'/>"
            + "    <condition name='state' value='1' compareOperation='20' aggregationType='20'/>"
            + "    <condition name='kind' value='2'/>"
            + "  </menu>"
            + "  <menu id='sep' type='SEPARATOR'/>"
            + "  <menu id='more' type='STRUCTURE'><caption>Ещё</caption>"
            + "    <menu id='deep' type='NORMAL'><caption>Вложенный</caption>"
            + "      <menuitemchecker classname='" + ProbeChecker.class.getName() + "' parameters='a=1,b=x=y'/>"
            + "    </menu>"
            + "  </menu>"
            + "</menu>"
            + "<menu id='help' type='STRUCTURE'><caption>Справка</caption></menu>"
            + "</mainmenu>";

    /** Fixture: a checker that keeps the parameters it was given. */
    public static class ProbeChecker extends AMenuItemChecker {
        Map<String, String> params;

        @Override
        public void initialize(Map<String, String> params) {
            this.params = params;
        }

        @Override
        public boolean check(Object data) {
            return true;
        }
    }

    private static UIMenuWrapperData load(String xml) throws SOZException {
        UIMenuWrapperData data = new UIMenuWrapperData();
        data.loadFromXml(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return data;
    }

    @SuppressWarnings("unchecked")
    private static <T> T addition(TreeNode node, Class<T> type, int skip) {
        for (Object addition : (List<Object>) node.getAttachment()) {
            if (type.isInstance(addition) && skip-- == 0) {
                return type.cast(addition);
            }
        }
        return null;
    }

    @Test
    public void menuXmlBecomesATreeWithItsParamsConditionsAndCheckers() throws Exception {
        List<TreeNode> roots = load(MENU).getMenuRootNodes();
        assertEquals(2, roots.size());
        TreeNode docs = roots.get(0);
        assertEquals("Доку&менты", docs.getTitle());
        assertEquals(10, docs.getType());
        assertEquals(3, docs.getChildNodes().size());

        TreeNode list = docs.getChildNodes().get(0);
        assertEquals("docs", list.getParentId());
        assertEquals(20, list.getType());
        assertEquals(30, docs.getChildNodes().get(1).getType());
        MenuItemParams params = addition(list, MenuItemParams.class, 0);
        assertEquals("uibDocument", params.getParams().get("controller"));
        // an empty static value is dropped, a dynamic one is kept without value
        assertFalse(params.getParams().containsKey("empty"));
        assertTrue(params.isDynamic("id"));
        // a NORMAL item gets its id as nodeId, and as taskId unless the XML gives one
        assertEquals("list", params.getParams().get("nodeId"));
        assertEquals("docTask", params.getParams().get("taskId"));

        Condition state = addition(list, Condition.class, 0);
        assertEquals("1", state.getValue());
        assertEquals(20, state.getCompareOperation());
        assertEquals(20, state.getAggregationType());
        Condition kind = addition(list, Condition.class, 1);
        assertEquals(10, kind.getCompareOperation());
        assertEquals(10, kind.getAggregationType());

        TreeNode deep = docs.getChildNodes().get(2).getChildNodes().get(0);
        assertEquals("Вложенный", deep.getTitle());
        assertEquals(Map.of("a", "1", "b", "x=y"), addition(deep, ProbeChecker.class, 0).params);
        assertEquals("deep", addition(deep, MenuItemParams.class, 0).getParams().get("taskId"));
        assertNull(roots.get(1).getParentId());
    }

    @Test
    public void brokenMenuXmlIsRefusedWith10080() {
        assertEquals(10080, assertThrows(SOZException.class, () -> load("<mainmenu><menu id='a'/></mainmenu>")).getCode());
        assertEquals(10080, assertThrows(SOZException.class, () -> load(MENU.replace(ProbeChecker.class.getName(), "no.Such"))).getCode());
        assertEquals(10080, assertThrows(SOZException.class, () -> load("<mainmenu><menu id='a' type='NORMAL'>")).getCode());
    }

    private static Condition condition(String name, String value, int compareOperation, int aggregationType) {
        Condition condition = new Condition(name, value);
        condition.setCompareOperation(compareOperation);
        condition.setAggregationType(aggregationType);
        return condition;
    }

    /** Without data the field's value is empty; each condition compares it with its own value. */
    @Test
    public void conditionsCompareTheirValueAndCombineByName() {
        assertTrue(Condition.checkConditions((Object) null, List.of(new MenuItemParams())));
        assertTrue(Condition.checkConditions((Object) null, List.of(condition("state", "", 10, 10))));
        assertFalse(Condition.checkConditions((Object) null, List.of(condition("state", "1", 10, 10))));
        assertTrue(Condition.checkConditions((Object) null, List.of(condition("state", "1", 20, 10))));

        // aggregation 20: one true condition of the name is enough; aggregation 10: all must hold
        assertTrue(Condition.checkConditions((Object) null, List.of(condition("state", "1", 10, 20), condition("state", "", 10, 20))));
        assertFalse(Condition.checkConditions((Object) null, List.of(condition("state", "1", 10, 10), condition("state", "", 10, 10))));
        assertFalse(Condition.checkConditions((Object) null, List.of(condition("state", "", 10, 10), condition("kind", "2", 10, 10))));

        assertFalse(Condition.checkConditions(Collections.emptyList(), List.of(condition("state", "", 10, 10))));
    }

    @Test
    public void conditionValueMayNameASetting() {
        Condition fromSetting = condition("state", "${test.menu.condition}", 10, 10);
        assertTrue(Condition.checkConditions((Object) null, List.of(fromSetting)));
        ApplicationProperties.setSystemProperty("test.menu.condition", "7");
        assertFalse(Condition.checkConditions((Object) null, List.of(fromSetting)));
    }
}
