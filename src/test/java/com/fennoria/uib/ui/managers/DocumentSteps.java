package com.fennoria.uib.ui.managers;

import com.fennoria.soz.web.AppSession;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test support of the document screens: the steps a user takes in the document catalogue tree,
 * the document list and a document's file list, and look-ups of what they stored.
 */
class DocumentSteps {

    static final String TEXT_TYPE = "1250";

    final Screen screen;
    String tree;
    String treeMenu;

    DocumentSteps() throws Exception {
        screen = Screen.login();
    }

    /** Menu "Документы / Каталог документов": the folder tree. */
    String openTree() throws Exception {
        String page = screen.menu("uibDocCatalogue", "startsearch", "documentCatalogue");
        tree = screen.wrapper("documentCatalogueTree_uib_1");
        treeMenu = screen.wrapper(AppSession.own(tree) + "_Menu");
        return page;
    }

    /** Tree data as the tree grid fetches it. */
    String treeData() throws Exception {
        return screen.data(tree, "action", "refresh");
    }

    /** A context menu item of the tree on the record with the given id. */
    String treeMenuItem(String nodeId, String controller, String action, String id) throws Exception {
        return screen.act(treeMenu, "nodeId", nodeId, "controller", controller, "action", action, "taskId", nodeId, "id", id);
    }

    /** Fills the open folder form and presses "Сохранить"; returns the new folder's id. */
    String saveFolder(String name, String description) throws Exception {
        String form = screen.wrapper("uib_1documentCatalogueDetailForm\\w*");
        screen.data(form, "_operationType", "update", "Type_DocumentCatalogue_Name", name, "Type_DocumentCatalogue_Description", description);
        screen.act(form, "action", "save");
        return id("select objectid from uib_documentcatalogue where name = ?", name);
    }

    /** A top folder (button "Добавить папку" of the tree). */
    String addTopFolder(String name) throws Exception {
        screen.act(tree, "action", "add");
        return saveFolder(name, "");
    }

    /** A subfolder (menu "Добавить папку" on the parent). */
    String addSubfolder(String parentId, String name) throws Exception {
        treeMenuItem("folderAdd", "uibDocCatalogue", "add", parentId);
        return saveFolder(name, "");
    }

    /** Menu "Документы папки" on a folder: its document list. */
    String openFolderDocuments(String folderId) throws Exception {
        return treeMenuItem("folderDocuments", "uibDocument", "startsearch", folderId);
    }

    /** Button "Поиск" of the open document list; returns the rows found. */
    String search() throws Exception {
        screen.act(searchForm(), "action", "search");
        return screen.data(list(), "action", "refresh");
    }

    String searchForm() {
        return screen.wrapper("documentSearchForm_(\\d+|null)");
    }

    String list() {
        return screen.wrapper("documentSearchForm_(\\d+|null)_\\d+_list");
    }

    String listMenu() {
        return screen.wrapper("documentSearchForm_(\\d+|null)_\\d+_Menu");
    }

    /** Button "Добавить документ" of the open list, the form filled, "Сохранить"; returns the document id. */
    String addDocument(String name, String designation) throws Exception {
        screen.act(list(), "action", "add");
        String form = screen.wrapper("documentEditForm__null");
        screen.data(form, "_operationType", "update", "Type_Document_Name", name, "Type_Document_Designation", designation);
        screen.act(form, "action", "save");
        return id("select objectid from uib_document where name = ?", name);
    }

    /** Closes the current task (the task bar's close button), e.g. a saved new document's form. */
    void closeTask() throws Exception {
        screen.act(screen.taskExplorer, "action", "close");
    }

    /** The file list section of the open document form. */
    String fileList() {
        return screen.wrapper("documentEditForm__(\\d+|null)_\\d+_Sections_\\d+_files");
    }

    /** Button "Добавить файл": the file dialog, the file uploaded into it, its name, "Продолжить". */
    String addFile(String name, String fileName, byte[] content) throws Exception {
        screen.act(fileList(), "action", "addchild6");
        String fileForm = screen.wrapper("documentFileEditForm_null");
        screen.upload(fileForm, TEXT_TYPE, fileName, content);
        screen.data(fileForm, "_operationType", "update", "Type_DocumentFile_Name", name, "Type_DocumentFile_Description", fileName);
        screen.act(screen.wrapper("documentFileEditForm_null_\\d+_dialog"), "action", "continue");
        return id("select objectid from uib_documentfile where name = ?", name);
    }

    /** Record ids in the order of an XML data answer. */
    static List<String> ids(String data) {
        List<String> ids = new ArrayList<>();
        Matcher matcher = Pattern.compile("<record><id>(\\d+)</id>").matcher(data);
        while (matcher.find()) {
            ids.add(matcher.group(1));
        }
        return ids;
    }

    static String id(String sql, String... params) throws Exception {
        List<String> rows = column(sql, params);
        return rows.isEmpty() ? null : rows.get(rows.size() - 1);
    }

    static List<String> column(String sql, String... params) throws Exception {
        try (Connection connection = AppSession.db(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            List<String> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                while (resultSet.next()) {
                    rows.add(resultSet.getString(1));
                }
            }
            return rows;
        }
    }

    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** A minimal one-page PDF written for the run (header, catalog, pages, page, xref, trailer). */
    static byte[] pdf(String text) {
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 200 100] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            null,
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        String stream = "BT /F1 12 Tf 10 50 Td (" + text + ") Tj ET";
        objects[3] = "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream";
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
