/*
 * Reads value types and list items through a JPA EntityManager on the application's own database,
 * found by JNDI. Each value type must be an instance of the class its meta-type id names, and
 * Type_NotificationType_State must give its items in index order and find them by index, name and
 * id. A list value must accept an item by name, by index text or from another list value, and a
 * clone must carry its own items and lookups.
 */
package com.fennoria.lib.ucatalog.server.persistence.valuetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fennoria.lib.ucatalog.server.persistence.value.UcValueList;
import com.fennoria.lib.ucatalog.server.utils.InitialContextManager;
import com.fennoria.soz.web.AppSession;

/** Value types and list items as the catalogue loads them from the application's database. */
public class UcListItemTest {

    private static EntityManager entityManager;

    @BeforeAll
    public static void catalogueOfTheApplication() throws Exception {
        // JNDI answers the class loader of the web application
        Thread.currentThread().setContextClassLoader(AppSession.webappClassLoader());
        // One EntityManager serves all tests and is closed once after them.
        entityManager = ((EntityManagerFactory) InitialContextManager.lookup("entityManagerFactory")).createEntityManager();
    }

    @AfterAll
    public static void close() {
        entityManager.close();
    }

    /** Items 20009 (index 20, "Отключено") and 20010 (index 10, "Включено"). */
    private static UcValueTypeList notificationState() {
        // Clearing detaches what earlier tests loaded, so the query returns a newly loaded
        // instance; getSingleResult throws unless exactly one row has that name.
        entityManager.clear();
        return entityManager.createQuery("select v from UcValueTypeList v where v.name = 'Type_NotificationType_State'", UcValueTypeList.class)
                .getSingleResult();
    }

    /** The code tests the meta-type id and then casts to the value type's class (20 → text, 60 → list...). */
    @Test
    public void everyValueTypeIsOfTheClassItsMetaTypeNames() {
        Map<Integer, Class<?>> classes = Map.ofEntries(Map.entry(10, UcValueTypeComposition.class), Map.entry(20, UcValueTypeText.class),
                Map.entry(30, UcValueTypeDate.class), Map.entry(40, UcValueTypeDateTime.class), Map.entry(50, UcValueTypeTime.class),
                Map.entry(60, UcValueTypeList.class), Map.entry(70, UcValueTypeFile.class), Map.entry(90, UcValueTypeInteger.class),
                Map.entry(100, UcValueTypeDouble.class), Map.entry(110, UcValueTypeObject.class), Map.entry(130, UcValueTypeArray.class),
                Map.entry(160, UcValueTypeUuid.class));
        List<UcValueType> valueTypes = entityManager.createQuery("select v from UcValueType v", UcValueType.class).getResultList();
        // More than 100 rows shows the catalogue was really loaded, so the loop below cannot pass
        // on an empty list.
        assertTrue(valueTypes.size() > 100);
        for (UcValueType valueType : valueTypes) {
            // Meta-type ids missing from the map fall back to UcValueType, which every value type
            // passes.
            Class<?> expected = classes.getOrDefault(valueType.getMetaType().getId(), UcValueType.class);
            assertTrue(expected.isInstance(valueType), valueType.toString());
        }
    }

    @Test
    public void listItemsComeInIndexOrderAndAreFoundByIndexNameAndId() {
        UcValueTypeList type = notificationState();
        // Index order, not id order: item 20010 with index 10 comes before 20009.
        assertEquals(List.of(10, 20), type.getActiveListItems().stream().map(UcListItem::getIndex).toList());
        UcListItem off = type.getListItemByIndex(20);
        assertEquals("Отключено", off.getName());
        assertSame(off, type.getListItemByName("Отключено"));
        assertSame(off, type.getListItemById("20009"));

        // a list value takes an item by its index, the index as text, or its name; several stay in index order
        UcValueList value = new UcValueList();
        value.setValueType(type);
        value.setValue("Отключено");
        assertEquals(20, value.getSingleListItem().getIndex());
        value.setValue("10");
        assertEquals("Включено", value.getStringValue());
        // A name that matches no item leaves the value empty rather than failing.
        value.setValue("нет такого");
        assertTrue(value.isEmpty());
        UcValueList both = new UcValueList();
        both.setValueType(type);
        both.getNotNullListItems().add(off);
        both.getNotNullListItems().add(type.getListItemByIndex(10));
        value.setValue(both);
        // The items went in as index 20 then 10 but come out in index order, joined by a comma and
        // space.
        assertEquals("Включено, Отключено", value.getStringValue());
    }

    @Test
    public void aClonedListTypeHasItsOwnItemsAndLookups() throws Exception {
        UcValueTypeList type = notificationState();
        UcListItem on = type.getListItemByName("Включено");
        // The clone must copy the items: the copy's item is another object, and the copy's index
        // lookup gives that copy.
        UcValueTypeList copy = (UcValueTypeList) type.clone();
        UcListItem copyOn = copy.getListItemByName("Включено");
        assertNotSame(on, copyOn);
        assertSame(copyOn, copy.getListItemByIndex(10));
        assertEquals(List.of(10, 20), copy.getActiveListItems().stream().map(UcListItem::getIndex).toList());

        copyOn.setDeleted(true);
        // Deleting in the copy drops one of its two active items and leaves the original's first
        // active item as it was.
        assertEquals(1, copy.getActiveListItems().size());
        assertSame(on, type.getActiveListItems().get(0));
    }
}
