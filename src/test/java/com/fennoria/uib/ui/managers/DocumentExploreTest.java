package com.fennoria.uib.ui.managers;

import org.junit.jupiter.api.Test;

public class DocumentExploreTest {
    static void p(String k, String v) { System.out.println(k + ">>" + (v.length() > 3000 ? v.substring(0, 3000) : v)); }
    @Test
    public void explore() throws Exception {
        Screen s = Screen.login();
        s.menu("uibDocCatalogue", "startsearch", "documentCatalogue");
        String tree = s.wrapper("documentCatalogueTree");
        String treeMenu = s.wrapper(Screen.own(tree) + "_Menu");
        s.act(tree, "action", "add");
        String form = s.wrapper("uib_1documentCatalogueDetailForm");
        s.data(form, "_operationType", "update", "Type_DocumentCatalogue_Name", "Нормативные акты", "Type_DocumentCatalogue_Description", "Верхний уровень");
        s.act(form, "action", "save");
        String r = s.data(tree, "action", "refresh");
        String top = Screen.find(r, "<id>(\\d+)</id>");
        p("TOP", top);
        p("SUBADD", s.act(treeMenu, "nodeId", "folderAdd", "controller", "uibDocCatalogue", "action", "add", "taskId", "folderAdd", "id", top) + s.answer);
        form = s.wrapper("uib_1documentCatalogueDetailForm");
        s.data(form, "_operationType", "update", "Type_DocumentCatalogue_Name", "Приказы", "Type_DocumentCatalogue_Description", "Второй уровень");
        p("SUBSAVE", s.act(form, "action", "save") + s.answer);
        r = s.data(tree, "action", "refresh");
        p("REFRESH", r);
        p("EDIT", s.act(treeMenu, "nodeId", "folderEdit", "controller", "uibDocCatalogue", "action", "edit", "taskId", "folderEdit", "id", top) + s.answer);
        p("SORT", s.act(tree, "action", "sort") + s.answer);
        p("HELPER", s.act(tree, "action", "helper1") + s.answer);
        p("REFRESH2", s.data(tree, "action", "refresh"));
    }
}
