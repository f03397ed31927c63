/*
 * Calls the internal SOAP service through its generated client, pointed at the application started
 * for the test, and checks results both in the returned objects and directly in database rows.
 * startAndPointTheClient runs once before the tests and creates the incidents ЦБИ-T-001 and
 * СФ-T-002, which later tests read, list or reset; the status of the first is kept in created. The
 * static helpers pointedClient, incident and row are also used by IncidentManagerCBITest. Tests
 * that switch the service's behaviour through system properties set them back in finally blocks.
 */
package com.fennoria.uib.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.lib.ucatalog.common.utils.DateTimeUtils;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentCBI;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentCBINode;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.IncidentRuleCBI;
import com.fennoria.rzd.uib.jaxws.client.webproxy.generated.OperationInternalStatus;
import com.fennoria.soz.web.AppSession;
import com.fennoria.uib.ws.client.IncidentManagerInternalCBIServiceClient;

import java.net.URI;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.datatype.DatatypeFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Operations of the SOAP service IncidentManagerInternalCBI, called by its client
 * (IncidentManagerInternalCBIServiceClient) on the application started for the test.
 */
public class IncidentManagerInternalCBIImplTest {

    private static IncidentManagerInternalCBIServiceClient client;

    @BeforeAll
    public static void startAndPointTheClient() throws Exception {
        client = pointedClient();
        // The first status is checked later by createIncidentWithResponseRegistersTheIncident. The
        // second incident serves the getIncident test and the modified-list test.
        created = create(incident("ЦБИ-T-001", "ВПО", "Высокое", "ЦБИ"));
        create(incident("СФ-T-002", "Компьютерная атака", "Низкий", "02-СФ"));
    }

    /**
     * Declared after the setup method that assigns it. The position does not matter, because the
     * field is only read from methods.
     */
    private static OperationInternalStatus created;

    /** The service's client pointed at the application started for the test. */
    static IncidentManagerInternalCBIServiceClient pointedClient() throws Exception {
        URI base = URI.create(AppSession.baseUrl());
        // the client's settings: this machine, the test port, the root context
        System.setProperty("host", base.getHost());
        System.setProperty("port", String.valueOf(base.getPort()));
        System.setProperty("alias", "");
        // The properties are set before getClient is called, and the same values are then applied
        // through the setters.
        IncidentManagerInternalCBIServiceClient client = IncidentManagerInternalCBIServiceClient.getClient();
        client.setHost(System.getProperty("host"));
        client.setPort(System.getProperty("port"));
        client.setAlias(System.getProperty("alias"));
        return client;
    }

    /**
     * Builds a complete incident in which only the number, category, impact level and orgunit
     * vary; the short description embeds the number. Category may be null, which the rejection
     * test uses.
     */
    static IncidentCBI incident(String number, String category, String impactLevel, String orgunit) throws Exception {
        IncidentCBI incident = new IncidentCBI();
        incident.setNumber(number);
        incident.setShortDescription("Заражение узла " + number);
        incident.setDescription("Антивирус обнаружил вредоносное ПО");
        incident.setIncidentRuleNumber("1");
        incident.setCategory(category);
        incident.setType("Потенциальная опасность");
        incident.setOrgunit(orgunit);
        incident.setSource("СМИБ КС");
        incident.setImpactLevel(impactLevel);
        incident.setOperatorFio("Петров Пётр");
        incident.setOperatorEmail("petrov@localhost");
        IncidentCBINode node = new IncidentCBINode();
        node.setIpAddress("10.0.0.5");
        node.setPcName("pc-5");
        node.setPoKAVInstalled("true");
        // The one-node list is copied into an ArrayList because Collections.singletonList cannot
        // be changed.
        incident.setPcNodes(new ArrayList<>(Collections.singletonList(node)));
        // The create date is the current time in the default time zone.
        incident.setCreateDate(DatatypeFactory.newInstance().newXMLGregorianCalendar(new GregorianCalendar()));
        return incident;
    }

    static OperationInternalStatus create(IncidentCBI incident) throws Exception {
        return client.createIncidentWithResponse(incident);
    }

    /**
     * Binds params to the placeholders from index 1, in order. It returns the first result row
     * with every column read by getString, so numbers and flags come back as text. It returns null
     * when no row matches, and it ignores later rows. A connection is opened and closed on each
     * call.
     */
    static String[] row(String sql, Object... params) throws Exception {
        try (Connection connection = AppSession.db(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            try (ResultSet resultSet = statement.executeQuery()) {
                if (!resultSet.next()) {
                    return null;
                }
                // The array is sized by the query's column count, so a "select count(*)" gives a
                // one-element array.
                String[] row = new String[resultSet.getMetaData().getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = resultSet.getString(i + 1);
                }
                return row;
            }
        }
    }

    @Test
    public void createIncidentWithResponseRegistersTheIncident() throws Exception {
        // stored[0] is INUMBER; the remaining eight columns are compared after the status checks.
        String[] stored = row("select INUMBER, CATEGORY, INFLUENCE, ORGUNIT, TYPE, SOURCE, IPADDRESS, PCNAME, POKAVINSTALLED from UIB_INCIDENT where UIBNUMBER = ?", "ЦБИ-T-001");
        assertEquals(0, created.getOperationResultCode());
        assertTrue(created.isIncidentCreated());
        // On success the service answers the stored INUMBER in the description, which the
        // duplicate call below relies on as well.
        assertEquals(stored[0], created.getOperationResultDescription());
        // ВПО -> "Вредоносное ПО" (0), Высокое -> "Высокий" (2), ЦБИ -> "01-ЦБИ" (1), source "СМИБ КС" (4)
        assertEquals(Arrays.asList("0", "2", "1", "0", "4", "10.0.0.5", "pc-5", "Да"), Arrays.asList(stored).subList(1, 9));

        // the same number again: nothing added, the number of the stored incident comes back
        OperationInternalStatus again = create(incident("ЦБИ-T-001", "ВПО", "Высокое", "ЦБИ"));
        // A repeated number answers code 0 with the existing INUMBER, and the count of rows with
        // that UIBNUMBER stays at "1".
        assertEquals(0, again.getOperationResultCode());
        assertEquals(stored[0], again.getOperationResultDescription());
        assertEquals("1", row("select count(*) from UIB_INCIDENT where UIBNUMBER = ?", "ЦБИ-T-001")[0]);

        // the incident list of the workstation shows it
        AppSession admin = AppSession.login("admin", "admin");
        // The regex takes the grid's template ID and the first sortField after it. The lazy
        // [\s\S]*? lets the match span line breaks without running past that first sortField.
        String page = admin.menu("uibIncident", "startsearch", "inc");
        Matcher grid = Pattern.compile("ID: \"(uibIncidentListGrid_template_\\d+)\"[\\s\\S]*?sortField: \"([^\"]+)\"").matcher(page);
        assertTrue(grid.find(), page);
        // Rows 0 to 50 are requested in descending order on that field, and the new INUMBER must
        // appear among them.
        String list = admin.simpleAjax(grid.group(1), "sortField", grid.group(2), "sortDirection", "descending", "startRow", "0", "endRow", "50");
        assertTrue(list.contains(stored[0]), list);
    }

    @Test
    public void createIncidentWithResponseRejectsAnIncidentWithoutCategory() throws Exception {
        // A null category must yield result code 1, an error description that starts with the
        // incident number, and no stored row.
        IncidentCBI incident = incident("ЦБИ-T-003", null, "Низкий", "ЦБИ");
        OperationInternalStatus status = create(incident);
        assertEquals(1, status.getOperationResultCode());
        assertTrue(status.getOperationResultDescription().startsWith("Ошибка регистрации инцидента ЦБИ-T-003"), status.getOperationResultDescription());
        assertNull(row("select OBJECTID from UIB_INCIDENT where UIBNUMBER = ?", "ЦБИ-T-003"));
    }

    @Test
    public void createIncidentWithResponseAnswersCode2WhileTheConnectorIsUnavailable() throws Exception {
        // The finally block sets the flag back to "false" instead of clearing it. The row check
        // runs after it, so it confirms that nothing was stored during the unavailable call.
        System.setProperty("sopka_esppconnector.unavailable", "true");
        try {
            OperationInternalStatus status = create(incident("ЦБИ-T-004", "ВПО", "Низкий", "ЦБИ"));
            assertEquals(2, status.getOperationResultCode());
            assertFalse(status.isIncidentCreated());
        } finally {
            System.setProperty("sopka_esppconnector.unavailable", "false");
        }
        assertNull(row("select OBJECTID from UIB_INCIDENT where UIBNUMBER = ?", "ЦБИ-T-004"));
    }

    @Test
    public void getIncidentReturnsTheStoredIncident() throws Exception {
        // getIncident answers names where the table stores list indexes. The query turns CATEGORY,
        // ORGUNIT and STATE into names by joining UC_LISTITEM with the list ids shown, so both
        // sides compare names.
        IncidentCBI incident = client.getIncident("СФ-T-002");
        String[] stored = row("select i.SHORTDESCRIPTION, c.NAME, o.NAME, s.NAME from UIB_INCIDENT i"
                + " join UC_LISTITEM c on c.VALUETYPELISTID = '1086' and c.LISTITEMINDEX = i.CATEGORY"
                + " join UC_LISTITEM o on o.VALUETYPELISTID = '1057' and o.LISTITEMINDEX = i.ORGUNIT"
                + " join UC_LISTITEM s on s.VALUETYPELISTID = '1070' and s.LISTITEMINDEX = i.STATE where i.UIBNUMBER = ?", "СФ-T-002");
        assertEquals("СФ-T-002", incident.getNumber());
        assertEquals(Arrays.asList(stored), Arrays.asList(incident.getShortDescription(), incident.getCategory(), incident.getOrgunit(), incident.getStatus()));
        // The type was sent as "Потенциальная опасность" and comes back lower-cased.
        assertEquals("потенциальная опасность", incident.getType());
        assertEquals("1", incident.getIncidentRuleNumber());

        // no such incident: the RPC service cannot answer null, the client gets a SOAP fault
        assertThrows(javax.xml.ws.soap.SOAPFaultException.class, () -> client.getIncident("НЕТ-такого"));
    }

    @Test
    public void modifiedIncidentListAndItsReset() throws Exception {
        // With "СФ-T" the list holds only СФ-T-002. After the reset its CHANGED4UIBM reads "f" and
        // the list is empty, while ЦБИ-T-001, which was not reset, still appears for "ЦБИ-T". The
        // reset stays in the database for any test that runs afterwards.
        assertEquals(Collections.singletonList("СФ-T-002"), client.getModifiedIncidentIdList("СФ-T"));
        client.resetModifiedIncidentIdList(Collections.singletonList("СФ-T-002"));
        assertEquals("f", row("select CHANGED4UIBM from UIB_INCIDENT where UIBNUMBER = ?", "СФ-T-002")[0]);
        assertTrue(client.getModifiedIncidentIdList("СФ-T").isEmpty());
        assertTrue(client.getModifiedIncidentIdList("ЦБИ-T").contains("ЦБИ-T-001"));
    }

    @Test
    public void refreshIncidentRulesUpdatesAndAddsRules() throws Exception {
        // Rule "1" is the rule number every test incident carries, so it is renamed. "T-17" is new
        // and must be added with the name, category and state given as text.
        IncidentRuleCBI changed = rule("1", "Обнаружение ВПО (изменено)");
        IncidentRuleCBI added = rule("T-17", "Подбор пароля");
        OperationInternalStatus status = client.refreshIncidentRules(Arrays.asList(changed, added));
        assertEquals(0, status.getOperationResultCode());
        assertEquals("Обнаружение ВПО (изменено)", row("select NAME from UIB_INCIDENTRULE where RNUMBER = '1'")[0]);
        assertEquals(Arrays.asList("Подбор пароля", "Вредоносное ПО", "Активно"),
                Arrays.asList(row("select NAME, CATEGORY, STATE from UIB_INCIDENTRULE where RNUMBER = ?", "T-17")));

    }

    /**
     * Builds a rule with fixed field values and the description set equal to the name.
     */
    private static IncidentRuleCBI rule(String number, String name) {
        IncidentRuleCBI rule = new IncidentRuleCBI();
        rule.setNumber(number);
        rule.setName(name);
        rule.setDescription(name);
        rule.setState("Активно");
        rule.setSource("СМИБ КС");
        rule.setDataSet("События антивируса");
        rule.setCategory("Вредоносное ПО");
        rule.setType("Потенциальная опасность");
        rule.setIncidentState("Зарегистрирован");
        return rule;
    }

    @Test
    public void notifyRoadNodesAmountStoresTheAmountOfAKnownRoad() throws Exception {
        // The road "ЦБИ" is stored as "01-ЦБИ", the same mapping the orgunit gets at creation. The
        // query takes the newest row because row keeps only the first one. An unknown road answers
        // false.
        assertTrue(client.notifyRoadNodesAmount("ЦБИ", 250));
        assertEquals(Arrays.asList("01-ЦБИ", "250"), Arrays.asList(row("select ROAD, NODESAMOUNT from UIB_ROADNODESAMT order by UPDATEDATE desc")));
        assertFalse(client.notifyRoadNodesAmount("Неизвестная", 10));
    }

    @Test
    public void calculateEndDateCountsWorkingHours() throws Exception {
        // Monday 03.06.2024 17:00 (GMT+3) + 2 working hours (9-18, lunch 13-14): ends on Tuesday
        Calendar start = new GregorianCalendar(TimeZone.getTimeZone("GMT+3"));
        // clear() zeroes every field, milliseconds included, so the start is exactly 17:00:00.000
        // GMT+3.
        start.clear();
        start.set(2024, Calendar.JUNE, 3, 17, 0);
        // With the 9-18 hours, one hour is left on Monday up to 18:00, and the second hour ends on
        // Tuesday at 10:00 GMT+3.
        Date end = client.calculateEndDate(start.getTime(), 2 * 3600 * 1000L);
        assertEquals(DateTimeUtils.calculateExpectedEndDate(start.getTime(), 2 * 3600 * 1000L, 9, 18, 1, "GMT+3"), end);

        // a road with a time shift of 2 hours: the count runs in the road's local time
        System.setProperty("sopka_soz_settings.timeshift_1", "2");
        // The key suffix 1 is the index that "ЦБИ" maps to, as the orgunit check in the creation
        // test shows. The finally block clears the key again.
        try {
            Date roadEnd = client.calculateEndDateForRoad(start.getTime(), 2 * 3600 * 1000L, "ЦБИ");
            // The start is shifted 2 hours forward, to local 19:00, which is after the 18:00
            // close. The expected local end is therefore Tuesday 11:00, which is shifted back to
            // 09:00 GMT+3.
            Date local = DateTimeUtils.calculateExpectedEndDate(new Date(start.getTimeInMillis() + 2 * 3600 * 1000L), 2 * 3600 * 1000L, 9, 18, 1, "GMT+3");
            assertEquals(new Date(local.getTime() - 2 * 3600 * 1000L), roadEnd);
            // an unknown road: no shift
            assertEquals(end, client.calculateEndDateForRoad(start.getTime(), 2 * 3600 * 1000L, "Неизвестная"));
        } finally {
            System.clearProperty("sopka_soz_settings.timeshift_1");
        }
    }
}
