/*
 * Tests the document/literal SOAP operations by posting hand-built envelopes over HTTP to the
 * application started for the test, then reading single elements out of the answer text with
 * AppSession.element. The setup runs once and creates one incident through the internal service's
 * client, reusing pointedClient, incident and row from IncidentManagerInternalCBIImplTest. It then
 * writes ESPP numbers straight into the database: on the incident, and on a new phase row with
 * OBJECTID 1090101, so the notice operations have numbers to look up. The test that changes a
 * system property clears it again in a finally block.
 */
package com.fennoria.uib.web;

import static com.fennoria.soz.web.AppSession.element;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Operations of the SOAP service IncidentManagerCBI (namespace com.fennoria.pkuib, document/literal), called
 * with plain SOAP requests on the application started for the test.
 */
public class IncidentManagerCBITest {

    /**
     * OBJECTID of the incident made in setup, read back by its UIBNUMBER; the setup's update
     * statements and the ESPPLOG check use it.
     */
    private static String incidentId;

    @BeforeAll
    public static void createIncidentWithEsppNumber() throws Exception {
        IncidentManagerInternalCBIImplTest.pointedClient().createIncidentWithResponse(IncidentManagerInternalCBIImplTest.incident("ЦБИ-T-101", "НСД", "Среднее", "ЦБИ"));
        // row returns null when nothing matches, so the [0] here throws a NullPointerException if
        // the creation call above stored nothing.
        incidentId = IncidentManagerInternalCBIImplTest.row("select OBJECTID from UIB_INCIDENT where UIBNUMBER = ?", "ЦБИ-T-101")[0];
        try (Connection connection = AppSession.db(); Statement statement = connection.createStatement()) {
            statement.executeUpdate("update UIB_INCIDENT set ESPPNUMBER = 'ESPP-T-1' where OBJECTID = '" + incidentId + "'");
            // The UC_OBJECT row gets the same OBJECTID, 1090101, as the phase row inserted next;
            // the phase test reads the phase back by that id.
            statement.executeUpdate("insert into UC_OBJECT (OBJECTID, CLASSID, CREATEDATE, UPDATEDATE, CHANGECOUNTER) values ('1090101', '113', now(), now(), 0)");
            statement.executeUpdate("insert into UIB_INCIDENTPHASE (OBJECTID, INCIDENT, ESPPNUMBER, DESCRIPTION) values ('1090101', '" + incidentId + "', 'ESPP-T-PH1', 'Обнаружение')");
        }
    }

    /** Posts one operation with its arguments (arg0, arg1...) and returns the response envelope. */
    static String call(String operation, String... args) throws Exception {
        // The operation element is qualified with the com.fennoria.pkuib namespace, while the
        // arguments are unqualified. Argument values go in as raw text, so they must not contain
        // XML markup characters.
        StringBuilder body = new StringBuilder("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body><ns:" + operation + " xmlns:ns=\"com.fennoria.pkuib\">");
        // For example, call("sendGriibInfo", "G-1", "ГРИИБ ЦБИ") gives <arg0>G-1</arg0><arg1>ГРИИБ
        // ЦБИ</arg1>, so the argument order must match the operation's parameters.
        for (int i = 0; i < args.length; i++) {
            body.append("<arg" + i + ">" + args[i] + "</arg" + i + ">");
        }
        body.append("</ns:" + operation + "></S:Body></S:Envelope>");
        // The body is sent and the answer read as UTF-8 so the Cyrillic values survive. SOAPAction
        // is the quoted empty string.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(AppSession.baseUrl() + "/IncidentManagerCBI"))
                .header("Content-Type", "text/xml; charset=UTF-8").header("SOAPAction", "\"\"")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString(), StandardCharsets.UTF_8)).build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // A SOAP fault comes back with a non-200 status, so it fails the test here, with the fault
        // envelope as the message.
        assertEquals(200, response.statusCode(), response.body());
        return response.body();
    }

    @Test
    public void incidentChangedLogsTheNoticeOnTheIncident() throws Exception {
        // For a known number, the answer's number element must equal the stored INUMBER, and the
        // notice text must have been appended to ESPPLOG.
        String answer = call("incidentChanged", "ESPP-T-1");
        assertEquals("true", element(answer, "success"), answer);
        String[] stored = IncidentManagerInternalCBIImplTest.row("select INUMBER, ESPPLOG from UIB_INCIDENT where OBJECTID = ?", incidentId);
        assertEquals(stored[0], element(answer, "number"));
        assertTrue(stored[1].contains("Получено уведомление АСУ ЕСПП об изменении инцидента"), stored[1]);

        // an ESPP number that no incident has
        assertEquals("false", element(call("incidentChanged", "ESPP-НЕТ"), "success"));
        // a number in the skip list is answered without a look-up
        System.setProperty("sopka_esppconnector.skipIncidentNumbers", "ESPP-НЕТ,ESPP-T-9");
        // The finally block clears the skip list even when an assertion fails, so later calls look
        // numbers up again.
        try {
            String skipped = call("incidentChanged", "ESPP-НЕТ");
            assertEquals("true", element(skipped, "success"));
            // A skipped number is echoed back as given, whereas a number that is looked up is
            // answered with the incident's INUMBER.
            assertEquals("ESPP-НЕТ", element(skipped, "number"));
        } finally {
            System.clearProperty("sopka_esppconnector.skipIncidentNumbers");
        }
    }

    @Test
    public void incidentPhaseChangedLogsTheNoticeOnThePhase() throws Exception {
        assertEquals("true", element(call("incidentPhaseChanged", "ESPP-T-PH1"), "success"));
        // row is called without parameters here because the id is written into the SQL.
        String log = IncidentManagerInternalCBIImplTest.row("select ESPPLOG from UIB_INCIDENTPHASE where OBJECTID = '1090101'")[0];
        assertTrue(log.contains("Получено уведомление АСУ ЕСПП об изменении фазы"), log);
        assertEquals("false", element(call("incidentPhaseChanged", "ESPP-PH-НЕТ"), "success"));
    }

    @Test
    public void theOtherOperationsAnswerTheirFixedResults() throws Exception {
        // These operations are checked only for the value they answer: three in a success element
        // and three in a return element.
        assertEquals("true", element(call("incidentLogChanged", "ESPP-T-1"), "success"));
        assertEquals("true", element(call("sendGriibInfo", "G-1", "ГРИИБ ЦБИ"), "success"));
        assertEquals("false", element(call("isGriibInfoSaved", "G-1"), "success"));
        assertEquals("false", element(call("incidentStatusChanged", "ESPP-T-1"), "return"));
        // The empty string in the next call becomes an empty <arg1></arg1> element.
        assertEquals("false", element(call("incidentSingleStepChanged", "ESPP-T-1", "state", "1", "Петров", "p@localhost", "1"), "return"));
        assertEquals("false", element(call("incidentStepChanged", "ESPP-T-1", "", "Петров", "p@localhost", "1"), "return"));
    }
}
