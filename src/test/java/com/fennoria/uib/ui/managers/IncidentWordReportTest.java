package com.fennoria.uib.ui.managers;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.IOUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

/**
 * The incident report downloaded from the incident form as a Word file: the HTML report of the incident
 * and of its processing order's steps, converted by the office (LibreOffice listening on localhost,
 * port openoffice.port, 2084 by default).
 */
public class IncidentWordReportTest {

    @Test
    public void reportDownloadsAsAWordFileHoldingTheIncidentAndItsOrderSteps() throws Exception {
        try (Connection connection = AppSession.db(); Statement statement = connection.createStatement()) {
            statement.execute("insert into uc_object (objectid, classid, createdate, updatedate, changecounter) values "
                    + "('1130101', '112', now(), now(), 0), ('1130102', '114', now(), now(), 0), ('1130103', '115', now(), now(), 0) on conflict do nothing");
            statement.execute("insert into uib_iorder (objectid, name) values ('1130102', 'Регламент заражения') on conflict do nothing");
            statement.execute("insert into uib_step (objectid, snumber, stepnumber, sorder, description, responsibleuser, report) values "
                    + "('1130103', 1, '1', '1130102', 'Изолировать узел', 'Петров', 'Узел изолирован') on conflict do nothing");
            statement.execute("insert into uib_incident (objectid, inumber, shortdescription, orgunit, type, category, influence, state, eventtime, "
                    + "initiator, processingorder, ipaddress) values ('1130101', 'H13-101', 'Заражение узла бухгалтерии', 1, 0, 0, 2, 7, "
                    + "timestamp '2019-03-10 10:00', 'NEURODAT', '1130102', '10.0.0.13') on conflict do nothing");
        }
        Screen screen = Screen.login();
        screen.menu("uibIncident", "view", "view", "id", "1130101");
        // the closed incident's form shows the button "Отчет (Word)", which opens the report's address
        String control = AppSession.find(screen.page, "\"Отчет \\(Word\\)\", width: 120, visibility: \"inherit\"[^,]*,\\s*"
                + "click: function \\(\\) \\{ window.open\\('(go\\?[^']+)'\\)");
        assertNotNull(control, screen.page);

        HttpResponse<byte[]> doc = screen.session.getBytes("/" + control);

        assertTrue(doc.headers().firstValue("Content-Type").orElse("").startsWith("application/msword"), doc.headers().toString());
        byte[] text;
        try (POIFSFileSystem word = new POIFSFileSystem(new ByteArrayInputStream(doc.body()));
                DocumentInputStream stream = word.createDocumentInputStream("WordDocument")) {
            text = IOUtils.toByteArray(stream);
        }
        for (String field : new String[] {"H13-101", "Заражение узла бухгалтерии", "10.0.0.13", "ЦБИ", "Изолировать узел", "Петров"}) {
            assertTrue(contains(text, field.getBytes(StandardCharsets.UTF_16LE)), field);
        }
    }

    /** The incident and its order leave the database, so that other tests' lists don't see them. */
    @AfterAll
    static void removeIncident() throws Exception {
        try (Connection connection = AppSession.db(); Statement statement = connection.createStatement()) {
            statement.execute("delete from uib_incident where objectid = '1130101'");
            statement.execute("delete from uib_step where objectid = '1130103'");
            statement.execute("delete from uib_iorder where objectid = '1130102'");
            statement.execute("delete from uc_object where objectid in ('1130101', '1130102', '1130103')");
        }
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) {
                if (data[i + j] != part[j]) {
                    continue outer;
                }
            }
            return true;
        }
        return false;
    }
}
