package com.fennoria.uib.ui.managers;

import org.junit.jupiter.api.Test;

public class DocumentExploreTest {
    static void p(String k, String v) throws Exception { new java.io.File("/tmp/h12").mkdirs(); java.nio.file.Files.writeString(java.nio.file.Path.of("/tmp/h12/" + k + ".txt"), v); System.out.println(k + ">>" + (v.length() > 300 ? v.substring(0, 300) : v)); }
    @Test
    public void explore() throws Exception {
        Screen s = Screen.login();
        s.menu("uibDocCatalogue", "startsearch", "documentCatalogue");
        String tree = s.wrapper("documentCatalogueTree_uib_1");
        String treeMenu = s.wrapper(Screen.own(tree) + "_Menu");
        s.act(tree, "action", "add");
        String form = s.wrapper("uib_1documentCatalogueDetailForm\\w*");
        s.data(form, "_operationType", "update", "Type_DocumentCatalogue_Name", "Нормативные акты", "Type_DocumentCatalogue_Description", "Верхний уровень");
        s.act(form, "action", "save");
        String top = Screen.find(s.data(tree, "action", "refresh"), "<id>(\\d+)</id>");
        p("DOCS", s.act(treeMenu, "nodeId", "folderDocuments", "controller", "uibDocument", "action", "startsearch", "taskId", "folderDocuments", "id", top) + s.answer);
        String list = s.wrapper("documentSearchForm_\\d+_\\d+_list");
        p("DOCADD", s.act(list, "action", "add") + s.answer);
        String docForm = s.wrapper("documentEditForm__null");
        s.data(docForm, "_operationType", "update", "Type_Document_Name", "Положение о защите информации", "Type_Document_Designation", "П-01");
        p("DOCSAVE", s.act(docForm, "action", "save") + s.answer);
        p("DOCSAVEPAGE", s.act(s.taskExplorer, "action", "open") + s.answer);
        String files = s.wrapper("documentEditForm__null_\\d+_Sections_\\d+_files");
        p("FILEADD", s.act(files, "action", "addchild6") + s.answer);
        String fileForm = s.wrapper("documentFileEditForm_null");
        String fileDialog = s.wrapper("documentFileEditForm_null_\\d+_dialog");
        p("UPLOAD", s.upload(fileForm, "1250", "readme.txt", "Hello, документ!\n".getBytes("UTF-8")));
        s.data(fileForm, "_operationType", "update", "Type_DocumentFile_Name", "Текст положения", "Type_DocumentFile_Description", "Текстовый файл");
        p("CONTINUE", s.act(fileDialog, "action", "continue") + s.answer);
        p("FILES", s.data(files, "action", "refresh"));
        String fileId = Screen.find(s.answer, "<id>(\\d+)</id>");
        String filesMenu = s.wrapper(Screen.own(files).replaceFirst("_\\d+$", "") + "_\\d+_Menu");
        p("FILEEDIT", s.act(filesMenu, "action", "editchild6", "id", fileId) + s.answer);
        p("DOCFORMREFRESH", s.data(docForm, "_operationType", "fetch"));
        String fileEditForm = s.wrapper("documentFileEditForm_" + fileId);
        p("FILEFORM", s.data(fileEditForm, "_operationType", "fetch"));
        String link = Screen.find(s.answer, "href=\"(file\\?[^\"]*)\"").replace("&amp;amp;", "&").replace("&amp;", "&");
        p("LINK", link);
        java.net.http.HttpResponse<byte[]> bytes = s.session.getBytes("/" + link);
        p("DL1", bytes.statusCode() + " " + bytes.headers().map() + " " + new String(bytes.body(), "UTF-8"));
        String fileEditDialog = s.wrapper("documentFileEditForm_" + fileId + "_\\d+_dialog");
        p("FILECANCEL", s.act(fileEditDialog, "action", "cancel") + s.answer);
        p("DOCSCANCEL", s.act(docForm, "action", "cancel") + s.answer);
        p("SEARCH", s.act(list.replaceFirst("___[^_]*_\\d+_\\d+_list_\\d+$", ""), "action", "search") + s.answer);
        p("LISTREFRESH", s.data(list, "action", "refresh"));
        String listMenu = s.wrapper("documentSearchForm_\\d+_\\d+_Menu");
        String docId = Screen.find(s.answer, "<id>(\\d+)</id>");
        p("DOWNLOAD", s.act(listMenu, "nodeId", "documentDownload", "controller", "uibDocument", "action", "downloadFile", "taskId", "documentDownload", "id", docId) + s.answer);
        bytes = s.session.getBytes("/file");
        p("DL2", bytes.statusCode() + " " + bytes.headers().map() + " " + new String(bytes.body(), "UTF-8"));
        p("DOCDELETE", s.act(listMenu, "nodeId", "documentDelete", "controller", "uibDocument", "action", "delete", "taskId", "documentDelete", "id", docId) + s.answer);
        p("DOCDELETEYES", s.act(s.wrapper("deleteDocumentDialog"), "action", "yes") + s.answer);
        p("LISTREFRESH2", s.data(list, "action", "refresh"));
        p("ERR", s.lastError());
    }

    @Test
    public void explore2() throws Exception {
        Screen s = Screen.login();
        s.menu("uibDocCatalogue", "startsearch", "documentCatalogue");
        String tree = s.wrapper("documentCatalogueTree_uib_1");
        String treeMenu = s.wrapper(Screen.own(tree) + "_Menu");
        s.act(tree, "action", "add");
        String form = s.wrapper("uib_1documentCatalogueDetailForm\\w*");
        s.data(form, "_operationType", "update", "Type_DocumentCatalogue_Name", "", "Type_DocumentCatalogue_Description", "Без имени");
        p("EMPTYSAVE", s.act(form, "action", "save") + s.answer);
        p("EMPTYERR", s.lastError());
        s.data(form, "_operationType", "update", "Type_DocumentCatalogue_Name", "Архив");
        p("SAVE2", s.act(form, "action", "save") + s.answer);
        String top = Screen.find(s.data(tree, "action", "refresh"), "<id>(\\d+)</id>");
        p("DISPLAY", s.act(treeMenu, "nodeId", "folderDisplay", "controller", "uibDocCatalogue", "action", "display", "taskId", "folderDisplay", "id", top) + s.answer);
        p("DISPLAYCANCEL", s.act(s.wrapper("uib_1documentCatalogueDetailForm\\d+"), "action", "cancel") + s.answer);
        s.act(treeMenu, "nodeId", "folderAdd", "controller", "uibDocCatalogue", "action", "add", "taskId", "folderAdd", "id", top);
        form = s.wrapper("uib_1documentCatalogueDetailForm\\w*");
        s.data(form, "_operationType", "update", "Type_DocumentCatalogue_Name", "2024");
        s.act(form, "action", "save");
        s.act(treeMenu, "nodeId", "folderAdd", "controller", "uibDocCatalogue", "action", "add", "taskId", "folderAdd", "id", top);
        form = s.wrapper("uib_1documentCatalogueDetailForm\\w*");
        s.data(form, "_operationType", "update", "Type_DocumentCatalogue_Name", "2023");
        s.act(form, "action", "save");
        p("TREE3", s.data(tree, "action", "refresh"));
        java.util.List<String> ids = new java.util.ArrayList<>();
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("<id>(\\d+)</id>").matcher(s.answer);
        while (m.find()) ids.add(m.group(1));
        p("SORT", s.act(tree, "action", "sort") + s.answer);
        String sortDialog = s.wrapper("documentCatalogueSortTreeDialog");
        p("SORTSAVE", s.act(sortDialog, "action", "save", "indexes", "0:" + ids.get(0) + ",0:" + ids.get(2) + ",1:" + ids.get(1)) + s.answer);
        p("TREE4", s.data(tree, "action", "refresh"));
        // searchObject: move 2023 under ... edit sub folder
        p("EDITSUB", s.act(treeMenu, "nodeId", "folderEdit", "controller", "uibDocCatalogue", "action", "edit", "taskId", "folderEdit", "id", ids.get(2)) + s.answer);
        String edit = s.wrapper("uib_1documentCatalogueDetailForm\\d+");
        p("SEARCHOBJ", s.act(edit, "action", "searchObject", "field", "_Type_DocumentCatalogue_Parent") + s.answer);
        p("SOREFRESH", s.data(s.wrapper("uib_1_documentCatalogueSearchObjectTree"), "action", "refresh"));
        p("SOCONT", s.act(s.wrapper("documentCatalogueSearchObjectTreeDialog"), "action", "continue", "selectedRecordIds", ids.get(1)) + s.answer);
        p("EDITFETCH", s.data(edit, "_operationType", "fetch"));
        p("FOLDERDELETE", s.act(treeMenu, "nodeId", "folderDelete", "controller", "uibDocCatalogue", "action", "delete", "taskId", "folderDelete", "id", ids.get(1)) + s.answer);
        p("ERR", s.lastError());
    }
}
