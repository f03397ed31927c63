/*
 * Checks the table and row containers: columns are declared in order on a table, a row is filled
 * value by value in that order, and values are read back by column name.
 */
package com.fennoria.lib.ucatalog.server.ejb.replication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fennoria.lib.ucatalog.common.UCatalogException;

import org.junit.jupiter.api.Test;

public class DBDataContainerTest {

    @Test
    public void readingAColumnByNameKeepsTheWriteCursorAndAnUnknownNameIsACatalogError() throws Exception {
        DBDataContainer container = new DBDataContainer();
        // A table that was never added gives null rather than an error.
        assertNull(container.getTable("UC_VALUE"));

        DBDataContainer.DBTableContainer table = container.addTable("UC_VALUE");
        table.addTableColumn("VALUEID", "VARCHAR");
        table.addTableColumn("NAME", "VARCHAR");
        DBDataContainer.DBTableRowContainer row = container.new DBTableRowContainer(table);
        row.addRowValue("42");
        assertEquals("42", row.getRowValue("VALUEID"));
        row.addRowValue("Region");
        // Reading VALUEID did not move the write position: "Region" went to NAME, the second
        // column.
        assertEquals("42", row.getRowValue("VALUEID"));
        assertEquals("Region", row.getRowValue("NAME"));
        assertThrows(UCatalogException.class, () -> row.getRowValue("CODE"));
    }
}
