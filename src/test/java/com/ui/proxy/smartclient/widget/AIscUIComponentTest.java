package com.ui.proxy.smartclient.widget;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

/** Property values put into a component's script template in place of their #name# marks. */
public class AIscUIComponentTest {

    private static AIscUIComponent component(String template) {
        return new AIscUIComponent() {
            @Override
            protected String serializeComponent() {
                // Set properties are filled in first, and defaults go only into the marks that are
                // still left.
                StringBuilder script = new StringBuilder(template);
                serializeProperties(script);
                serializeDefaultPropertyValues(script);
                return script.toString();
            }
        };
    }

    @Test
    public void textOfTwoLinesStaysOneStringLiteral() {
        AIscUIComponent dialog = component("{contents: #contents# , titles: #titles#, items: #items#}");
        dialog.setProperty("contents", "Первая строка\r\nвторая строка");
        dialog.setProperty("titles", new String[] {"Да\nнет"});
        dialog.setProperty("items", List.of("один\nдва"));
        // A String[] and a List both come out as bracketed arrays, with \r\n and \n escaped inside
        // each quoted literal.
        assertEquals("{contents: \"Первая строка\\r\\nвторая строка\" , titles: [\"Да\\nнет\"], items: [\"один\\nдва\"]}", dialog.serialize());
    }

    @Test
    public void textWithASharpSignKeepsItAndTheDefaultsAreStillFilledIn() {
        AIscUIComponent dialog = component("{width: #width# /*400*/, contents: #contents# /*\"\"*/}");
        dialog.setProperty("contents", "В подразделении Отдел #5 найдены пользователи");
        assertEquals("{width: 400 /*400*/, contents: \"В подразделении Отдел #5 найдены пользователи\" /*\"\"*/}", dialog.serialize());
        // Serializing the same component again with two # signs in the value gives the same width
        // default and keeps both signs.
        dialog.setProperty("contents", "Отделы #5 и #6");
        assertEquals("{width: 400 /*400*/, contents: \"Отделы #5 и #6\" /*\"\"*/}", dialog.serialize());
    }
}
