/*
 * Tests how document files are stored and served, on one shared DocumentSteps session. @BeforeAll
 * creates a folder with a policy document holding a text file and an order document holding a PDF,
 * and keeps their ids in static fields. Each test reaches a document through editDocument or the
 * folder list, then checks the stored bytes, names and types in uib_documentfile, uc_valuefile and
 * uc_filetype. Downloads go through /file and are compared byte for byte with what was uploaded.
 * Some tests add files of their own, so the order document gains a draft file and the policy
 * document briefly an extra one.
 */
package com.fennoria.uib.ui.managers;

import static com.fennoria.uib.ui.managers.DocumentSteps.id;
import static com.fennoria.uib.ui.managers.DocumentSteps.ids;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The files of a document (the file list of the document form: "uibDocument" child actions and
 * DocumentFileUIController "uibDocumentFile"), uploaded and downloaded again: a text file and a
 * PDF made for the run.
 */
public class DocumentFileUIControllerTest {

    /**
     * Mixes CRLF and LF line endings, so the byte comparison after download fails if either ending
     * is changed on the way.
     */
    static final byte[] TEXT = DocumentSteps.utf8("Положение о защите информации\r\nверсия 1\n");
    static final byte[] PDF = DocumentSteps.pdf("Prikaz F1");

    static DocumentSteps steps;
    static String folder;
    static String policy;
    static String order;
    static String textFile;
    static String pdfFile;

    @BeforeAll
    static void twoDocumentsWithAFileEach() throws Exception {
        steps = new DocumentSteps();
        steps.openTree();
        folder = steps.addTopFolder("Каталог Ф1");
        steps.openFolderDocuments(folder);
        policy = steps.addDocument("Ф1 Положение", "ПЛ-11");
        textFile = steps.addFile("Ф1 Текст положения", "polozhenie.txt", TEXT);
        steps.closeTask();
        // Reopens the tree and the folder list, since closeTask closed the first document's task.
        steps.openTree();
        steps.openFolderDocuments(folder);
        order = steps.addDocument("Ф1 Приказ", "ПР-11");
        pdfFile = steps.addFile("Ф1 Скан приказа", "prikaz.pdf", PDF);
        steps.closeTask();
    }

    /** The document form of a document, opened from its folder's list. */
    static void editDocument(String documentId) throws Exception {
        steps.openTree();
        steps.openFolderDocuments(folder);
        // Search fills the folder's document list, so the list menu can act on a document id.
        steps.search();
        steps.screen.act(steps.listMenu(), "nodeId", "documentEdit", "controller", "uibDocument", "action", "edit", "taskId", "documentEdit", "id", documentId);
    }

    @Test
    public void addStoresTheUploadedFileWithTheDocument() throws Exception {
        assertEquals(policy, id("select documentid from uib_documentfile where objectid = ?", textFile));
        // Compares the stored data length with the upload size as a string, since id returns query
        // results as text.
        assertEquals(String.valueOf(TEXT.length), id("select length(f.data) from uc_valuefile f join uib_documentfile d on d.filevaluefileid = f.uc_valuefileid where d.objectid = ?", textFile));
        assertEquals("pdf", id("select t.extension from uc_valuefile f join uib_documentfile d on d.filevaluefileid = f.uc_valuefileid join uc_filetype t on t.filetypeid = f.filetypeid where d.objectid = ?", pdfFile));
        editDocument(policy);
        String rows = steps.screen.data(steps.fileList(), "action", "refresh");
        // Checks the file list row, which shows the file name in the description column.
        assertTrue(rows.contains("<record><id>" + textFile + "</id><enabled>true</enabled><Type_DocumentFile_Name>Ф1 Текст положения</Type_DocumentFile_Name><Type_DocumentFile_Description>polozhenie.txt</Type_DocumentFile_Description>"), rows);
    }

    @Test
    public void downloadFileReturnsTheUploadedBytes() throws Exception {
        // "Скачать файл" on the document list, then the browser fetches /file
        steps.openTree();
        steps.openFolderDocuments(folder);
        steps.search();
        // downloadFile on the policy document readies its single text file, which the
        // browser-style GET of /file then returns.
        steps.screen.act(steps.listMenu(), "nodeId", "documentDownload", "controller", "uibDocument", "action", "downloadFile", "taskId", "documentDownload", "id", policy);
        HttpResponse<byte[]> text = steps.screen.session.getBytes("/file");
        assertArrayEquals(TEXT, text.body());
        // Uses startsWith because a charset may follow the media type.
        assertTrue(text.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));
        assertTrue(text.headers().firstValue("Content-Disposition").orElse("").contains("polozhenie.txt"));

        // the link of a stored file value (FileManager, FileDownloadHelper)
        String valueId = id("select filevaluefileid from uib_documentfile where objectid = ?", pdfFile);
        // Fetches a stored file value directly by its value id and the owning file record, without
        // the list action.
        HttpResponse<byte[]> pdf = steps.screen.session.getBytes("/file?action=downloadFile&ucValueId=" + valueId + "&recordId=" + pdfFile);
        assertArrayEquals(PDF, pdf.body());
        assertTrue(pdf.headers().firstValue("Content-Type").orElse("").startsWith("application/pdf"));
    }

    @Test
    public void editReplacesTheFileAndTheLinkOfTheFormDownloadsIt() throws Exception {
        editDocument(order);
        String draft = steps.addFile("Ф1 Черновик приказа", "chernovik.txt", DocumentSteps.utf8("версия 1"));
        String filesMenu = steps.screen.wrapper("documentEditForm__\\d+_\\d+_Sections_\\d+_files_\\d+_Menu");
        // editchild6 opens the edit dialog of the draft's file row.
        steps.screen.act(filesMenu, "action", "editchild6", "id", draft);
        assertTrue(steps.screen.page.contains("Редактирование файла Ф1 Черновик приказа"), steps.screen.page);
        String fileForm = steps.screen.wrapper("documentFileEditForm_" + draft);
        byte[] second = DocumentSteps.utf8("Приказ\r\nверсия 2\n");
        steps.screen.upload(fileForm, DocumentSteps.TEXT_TYPE, "chernovik-2.txt", second);
        steps.screen.data(fileForm, "_operationType", "update", "Type_DocumentFile_Description", "вторая версия");
        // Reads the download link from the fetched form and undoes double escaping: "&amp;amp;" is
        // replaced first, because replacing "&amp;" first would leave "&amp;" in the link.
        String link = AppSession.find(steps.screen.data(fileForm, "_operationType", "fetch"), "href=\"(file\\?[^\"]*)\"").replace("&amp;amp;", "&").replace("&amp;", "&");
        // The link already serves the new upload before the dialog is confirmed.
        assertArrayEquals(second, steps.screen.session.getBytes("/" + link).body());
        // Continue on the dialog stores the description, the new file name and the new length.
        steps.screen.act(steps.screen.wrapper("documentFileEditForm_" + draft + "_\\d+_dialog"), "action", "continue");
        assertEquals("вторая версия", id("select description from uib_documentfile where objectid = ?", draft));
        assertEquals("chernovik-2.txt", id("select f.name from uc_valuefile f join uib_documentfile d on d.filevaluefileid = f.uc_valuefileid where d.objectid = ?", draft));
        assertEquals(String.valueOf(second.length), id("select length(f.data) from uc_valuefile f join uib_documentfile d on d.filevaluefileid = f.uc_valuefileid where d.objectid = ?", draft));
    }

    @Test
    public void saveInTheFileFormOfItsOwn() throws Exception {
        // DocumentFileUIController "edit" opened as a task: its form saves through "uibDocumentFile"
        editDocument(order);
        String filesMenu = steps.screen.wrapper("documentEditForm__\\d+_\\d+_Sections_\\d+_files_\\d+_Menu");
        // Opens the file as a task of its own through "uibDocumentFile" rather than through the
        // document's file row.
        steps.screen.act(filesMenu, "nodeId", "documentFileEdit", "controller", "uibDocumentFile", "action", "edit", "taskId", "documentFileEdit", "id", pdfFile);
        String form = steps.screen.wrapper("documentFileEditForm_" + pdfFile);
        steps.screen.data(form, "_operationType", "update", "Type_DocumentFile_Name", "Ф1 Скан приказа (подписан)");
        steps.screen.act(form, "action", "save");
        assertEquals("Ф1 Скан приказа (подписан)", id("select name from uib_documentfile where objectid = ?", pdfFile));
        // Saving from that form keeps the file attached to the order document.
        assertEquals(order, id("select documentid from uib_documentfile where objectid = ?", pdfFile));
    }

    @Test
    public void deleteRemovesTheFileAfterConfirmation() throws Exception {
        editDocument(policy);
        String extra = steps.addFile("Ф1 Лишний файл", "lishniy.txt", DocumentSteps.utf8("x"));
        String filesMenu = steps.screen.wrapper("documentEditForm__\\d+_\\d+_Sections_\\d+_files_\\d+_Menu");
        // deletechild6 asks for confirmation first; the file is removed only after "yes".
        steps.screen.act(filesMenu, "action", "deletechild6", "id", extra);
        assertTrue(steps.screen.page.contains("Удалить файл?"), steps.screen.page);
        steps.screen.act(steps.screen.wrapper("deleteDocumentDialog"), "action", "yes");
        assertNull(id("select objectid from uib_documentfile where objectid = ?", extra));
        List<String> files = ids(steps.screen.data(steps.fileList(), "action", "refresh"));
        assertTrue(files.contains(textFile) && !files.contains(extra), files.toString());
    }

    @Test
    public void fileUploadKeepsATemporaryFileThatDownloadsAgain() throws Exception {
        // /file with a file part: FileManager stores it as a TempFile of the session
        steps.screen.session.postMultipart("/file", "vremenny.pdf", PDF, "fileLocation", "tempfile");
        String tempFile = id("select tempfileid from tempfile where name = ?", "vremenny.pdf");
        assertEquals("pdf", id("select t.extension from tempfile f join uc_filetype t on t.filetypeid = f.filetypeid where f.tempfileid = ?", tempFile));
        // Passing tempFile=true makes /file read from the tempfile table, returning the same bytes
        // and the original name.
        HttpResponse<byte[]> download = steps.screen.session.getBytes("/file?valueId=" + tempFile + "&tempFile=true");
        assertArrayEquals(PDF, download.body());
        assertTrue(download.headers().firstValue("Content-Disposition").orElse("").contains("vremenny.pdf"));
    }
}
