package com.fennoria.soz.ui.wrappers.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import com.fennoria.soz.ui.wrappers.UIHTMLFlowWrapper;
import com.fennoria.soz.ui.wrappers.UITaskExplorerWrapper;

/** The tasks of the workstation and the current task of each client tab. */
public class UITaskExplorerWrapperDataTest {

    @Test
    public void minimizingTheLastTaskInOneTabLeavesTheOtherTabsTask() {
        UITaskExplorerWrapperData tasks = new UITaskExplorerWrapper("tasks").getData();
        tasks.addTask("incident", null, new UIHTMLFlowWrapper("incident"), "Инцидент", "Инцидент");
        tasks.setCurrentTaskId("incident", "tab1");
        tasks.setCurrentTaskId("incident", "tab2");
        tasks.minimizeCurrentTask("tab2");
        assertNull(tasks.getCurrentTaskId("tab2"));
        assertEquals("incident", tasks.getCurrentTaskId("tab1"));
    }
}
