package com.fennoria.soz.ui.wrappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

/** The tree of wrappers: children added under their generated names, and the current alternate. */
public class UIWrapperTest {

    @Test
    public void childrenMadeFromOneNameAreAllKept() {
        UILayoutWrapper layout = new UILayoutWrapper("layout");
        for (int i = 0; i < 3; i++) {
            layout.addChildWrapper(new UIHTMLFlowWrapper("cell"));
        }
        assertEquals(3, layout.getChildWrappers(false, false).size());
        // listing the wrapper with its children leaves its own children as they are
        assertEquals(4, layout.getThisAndChildWrappers(false, false).size());
        assertEquals(3, layout.getChildWrappers(false, false).size());
    }

    @Test
    public void aNameThatIsNoAlternateLeavesTheWrapperItself() {
        UILayoutWrapper layout = new UILayoutWrapper("layout");
        layout.setTitle("Main");
        UILayoutWrapper alternate = new UILayoutWrapper("alternate");
        alternate.setTitle("Other");
        layout.addAlternateWrapper(alternate);
        layout.setCurrentAlternateWrapper("noSuch");
        assertSame(layout, layout.getCurrentAlternateWrapper());
        assertEquals("Main", layout.getTitle());
        layout.setCurrentAlternateWrapper(alternate.getName());
        assertEquals("Other", layout.getTitle());
    }
}
