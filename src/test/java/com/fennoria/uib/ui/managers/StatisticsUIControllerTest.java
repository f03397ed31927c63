/*
 * Seeds seven incidents of two orgunits straight into the database before all tests and deletes
 * them after all. It then drives the orgunit and period statistics reports through a logged-in
 * Screen: report() opens a report from the menu and sets the period, rows() recomputes and fetches
 * the rows of one folder, and value() reads one cell by the caption of its column. Every expected
 * figure is counted by hand from the seeded rows, so a change to a seed row means recounting the
 * assertions. The Excel file and the chart are fetched as bytes over /go and read with POI and
 * ImageIO.
 */
package com.fennoria.uib.ui.managers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennoria.soz.web.AppSession;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.Statement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFDrawing;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The statistics reports of the uib menu (by orgunit, by period) on incidents of the run in March and
 * April 2019, a period no other test uses: their figures, the chart of a row and the Excel export.
 */
public class StatisticsUIControllerTest {

    /**
     * Period designation sent with the changePeriod action; the period report tests append the
     * orgunit choice to it after a comma.
     */
    private static final String PERIOD = "01.03.2019 - 30.04.2019";

    /**
     * Only the last row falls before the period, and it gives the period report its
     * previous-period figure. The assertions count the six others so: the row of type 2 and the
     * row with a closure code are left out of the incident totals, which leaves two per orgunit.
     * The first and fourth rows, with the two initiators that are not a person, are the
     * auto-created ones of ЦБИ.
     */
    @BeforeAll
    static void incidents() throws Exception {
        // orgunit 1 "01-ЦБИ" (column ЦБИ), 2 "02-СФ" (column СФ); categories 0 virus, 1 access, 6 attack
        String[][] rows = {
            // id, orgunit, type, category, influence, eventtime, initiator, processing violation, closure code
            {"1130001", "1", "0", "0", "2", "2019-03-10 10:00", "NEURODAT", "true", null},
            {"1130002", "2", "0", "1", "1", "2019-03-20 11:00", "Иванов", "false", null},
            {"1130003", "2", "0", "0", "0", "2019-04-05 12:00", "Иванов", "false", null},
            {"1130004", "1", "0", "6", "2", "2019-04-25 13:00", "ESPP", "false", null},
            {"1130005", "2", "2", "0", "0", "2019-04-26 14:00", "Иванов", "false", null},
            {"1130006", "1", "0", "0", "1", "2019-04-27 15:00", "Иванов", "false", "ложное срабатывание"},
            {"1130007", "1", "0", "0", "1", "2019-02-15 16:00", "Иванов", "false", null}};
        // Each statement is a plain concatenation of the fixed rows above; a null closure code is
        // written as SQL null, any other as a quoted string.
        try (Connection connection = AppSession.db(); Statement statement = connection.createStatement()) {
            for (String[] row : rows) {
                // Each incident gets its uc_object row of class 112 before its uib_incident row.
                // "on conflict do nothing" lets a run start over rows left by an aborted one
                // without failing.
                statement.execute("insert into uc_object (objectid, classid, createdate, updatedate, changecounter) values ('" + row[0]
                        + "', '112', now(), now(), 0) on conflict do nothing");
                // Every row gets state 7 and a null originalinfluence; the eventtime literal
                // decides which month column the row lands in.
                statement.execute("insert into uib_incident (objectid, inumber, shortdescription, orgunit, type, category, influence, "
                        + "originalinfluence, state, eventtime, initiator, processingviolation, closurecode) values ('" + row[0] + "', 'T-"
                        + row[0] + "', 'Инцидент статистики', " + row[1] + ", " + row[2] + ", " + row[3] + ", " + row[4] + ", null, 7, timestamp '"
                        + row[5] + "', '" + row[6] + "', " + row[7] + ", " + (row[8] == null ? "null" : "'" + row[8] + "'") + ") on conflict do nothing");
            }
            // processing (action planner) hours of three incidents: ЦБИ 6, СФ 2 and 4
            statement.execute("insert into uib_actionplanner (objectid, actiontype, startdate, enddate, hoursamount) select * from (values "
                    + "('1130001', 'processing', timestamp '2019-03-10 10:00', timestamp '2019-03-10 16:00', 6.0), "
                    + "('1130002', 'processing', timestamp '2019-03-20 11:00', timestamp '2019-03-20 13:00', 2.0), "
                    + "('1130003', 'processing', timestamp '2019-04-05 12:00', timestamp '2019-04-05 16:00', 4.0)) plan "
                    + "where not exists (select 1 from uib_actionplanner where objectid = '1130001')");
            // nodes: one address in March and April, one in March only, one in February (the previous period)
            statement.execute("insert into uib_incidentnode (incidentid, ipaddress) select * from (values ('1130001', '10.11.3.1'), "
                    + "('1130003', '10.11.3.1'), ('1130002', '10.11.3.2'), ('1130007', '10.11.3.3')) nod "
                    + "where not exists (select 1 from uib_incidentnode where incidentid = '1130001')");
            // Adds an incidentNodes row under the incidents folder of the report. Its datakey
            // keeps the <column> placeholder, so one definition serves every column;
            // removeIncidents deletes it by its id.
            statement.execute("insert into uib_statreportitem (itemid, parentitemid, itemnumber, designation, datakey, positivetrend, sortindex) values "
                    + "('incidentNodes', 'incidents', '1.10', 'Узлы в инцидентах', 'incidentNodes_<column>_all_all', 0, 19) on conflict do nothing");
        }
    }

    /** The incidents of the run leave the database, so that other tests' incident lists don't see them. */
    @AfterAll
    static void removeIncidents() throws Exception {
        // Rows that name an incident (report item, nodes, planner rows) go first, the incident and
        // uc_object rows last. The between range works on the ids as text because all seven ids
        // have the same length.
        try (Connection connection = AppSession.db(); Statement statement = connection.createStatement()) {
            statement.execute("delete from uib_statreportitem where itemid = 'incidentNodes'");
            statement.execute("delete from uib_incidentnode where incidentid between '1130001' and '1130007'");
            statement.execute("delete from uib_actionplanner where objectid between '1130001' and '1130007'");
            statement.execute("delete from uib_incident where objectid between '1130001' and '1130007'");
            statement.execute("delete from uc_object where objectid between '1130001' and '1130007'");
        }
    }

    /** Opens a report from the menu and sets the period of March and April 2019. */
    private static Screen report(Screen screen, String action, String template, String... periodParams) throws Exception {
        // The action is passed as the task id too; the page brought back holds the report's first
        // screen, whose component id ends in _template_ and a number.
        String page = screen.menu("uibStatistics", action, action);
        String id = AppSession.find(page, "ID:\\s*\"(" + template + "_template_\\d+)\"");
        assertNotNull(id, page);
        // periodSelection 9 together with the caller's periodParams sets the period; act() keeps
        // the screens brought back in screen.page.
        screen.act(id, AppSession.with(periodParams, "ID", id, "action", "changePeriod", "periodSelection", "9"));
        // The first page is put in front of the new one: value() takes the last matching column,
        // so columns built anew after the period change win over the initial ones.
        screen.page = page + screen.page;
        // answer is reused to hand the report id back to the caller, which must read it right
        // after report() returns, before the next act or data call overwrites it.
        screen.answer = id;
        return screen;
    }

    /** The rows of a report folder, computed anew (refresh) as the browser's tree grid fetches them. */
    private static String rows(Screen screen, String id, String folder) throws Exception {
        // The refresh call comes first so that the figures are computed for the period just set;
        // its answer is dropped, and the second call returns the rows of the folder.
        screen.session.simpleAjax(id, "refresh", "true");
        return screen.session.simpleAjax(id, "parentId", folder);
    }

    /** The value (JSON text unescaped) of a row in the column with the given caption (the grid field of that title). */
    private static String value(Screen screen, String rows, String rowId, String caption) {
        // A grid field is written as a name line followed by a title line; the pattern pairs the
        // statValue field name with the caption on the line after it.
        Matcher field = Pattern.compile("name: \"(statValue_\\d+)\"[^\n]*\n\\s*title: \"" + Pattern.quote(caption) + "\"").matcher(screen.page);
        String fieldName = null;
        // Keeps the last match, the column of the newest screen, since report() puts the initial
        // page in front of it.
        while (field.find()) {
            fieldName = field.group(1);
        }
        assertNotNull(fieldName, "column " + caption);
        // Non-greedy up to the first closing brace, so the row must hold no nested object; the id
        // is matched in single quotes as the rows are written.
        String row = AppSession.find(rows, "(\\{id: '" + rowId + "',.*?\\})");
        assertNotNull(row, rowId + " in " + rows);
        // Reads a single-quoted value that may contain backslash escapes. A row without that field
        // gives null, as for the attack row in СФ, which has no such incident.
        String value = AppSession.find(row, fieldName + ": '((?:[^'\\\\]|\\\\.)*)'");
        return value == null ? null : value.replace("\\\"", "\"");
    }

    @Test
    public void orgunitReportCountsTheIncidentsOfEachOrgunitAndExportsThemToExcel() throws Exception {
        // ЦБИ counts the first and fourth rows and СФ the second and third, four in all. Only the
        // fourth row is of category 6, so allIncidentsHacker is 1 in ЦБИ and has no value in СФ.
        Screen screen = report(Screen.login(), "statsOrgunit", "uibIncidentOrgunitStatisticsReport", "periodDesignation", PERIOD);
        String id = screen.answer;
        String rows = rows(screen, id, "incidents");

        assertEquals("2", value(screen, rows, "allIncidents", "ЦБИ"));
        assertEquals("2", value(screen, rows, "allIncidents", "СФ"));
        assertEquals("4", value(screen, rows, "allIncidents", "Общ."));
        assertEquals("1", value(screen, rows, "allIncidentsHacker", "ЦБИ"));
        assertEquals(null, value(screen, rows, "allIncidentsHacker", "СФ"));
        assertEquals("2", value(screen, rows, "autoCreated", "ЦБИ"));
        assertEquals("2", value(screen, rows, "manualCreated", "СФ"));
        // Planner hours give the averages: ЦБИ 6 / 1 = 6, СФ (2 + 4) / 2 = 3, all (6 + 2 + 4) / 3
        // = 4. The processing violation is set only on the first row, an ЦБИ incident.
        String processing = rows(screen, id, "processing");
        assertEquals("6", value(screen, processing, "averageProcessingTime", "ЦБИ"));
        assertEquals("3", value(screen, processing, "averageProcessingTime", "СФ"));
        assertEquals("4", value(screen, processing, "averageProcessingTime", "Общ."));
        assertEquals("1", value(screen, processing, "processingViolation", "ЦБИ"));

        // "в excel" first asks which rows get a chart sheet, then downloads
        screen.act(id, "ID", id, "action", "downloadExcelWithDiagrams");
        // The dialog is recognised by its caption and by being bound to the report's component id;
        // answer and page are printed if the check fails.
        assertTrue(screen.page.contains("Выгрузка в Excel") && screen.page.contains("componentID: \"" + id + "\""), screen.answer + screen.page);
        // The download is a GET of /go with action downloadExcel; the diagrams parameter names the
        // rows that get a chart sheet, here allIncidents only.
        HttpResponse<byte[]> excel = screen.session.getBytes("/go?" + AppSession.form("_ui_wrapper_", id, "ID", id, "action", "downloadExcel", "diagrams", "allIncidents"));
        assertTrue(excel.headers().firstValue("Content-Type").orElse("").contains("spreadsheetml"), excel.headers().toString());
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel.body()))) {
            Sheet sheet = workbook.getSheet("отчет");
            Row header = sheet.getRow(0);
            Row all = null;
            // The designation is looked for in column 1 of every row; the last row that carries it
            // is kept.
            for (Row row : sheet) {
                if (row.getCell(1) != null && "Всего инцидентов".equals(row.getCell(1).getStringCellValue())) {
                    all = row;
                }
            }
            assertNotNull(all);
            // The sheet puts СФ before ЦБИ, so cells are checked by position: column 2 СФ, column
            // 3 ЦБИ, column 4 the total.
            assertEquals("СФ", header.getCell(2).getStringCellValue());
            assertEquals("ЦБИ", header.getCell(3).getStringCellValue());
            assertEquals("Общ.", header.getCell(4).getStringCellValue());
            assertEquals(2.0, all.getCell(2).getNumericCellValue());
            assertEquals(2.0, all.getCell(3).getNumericCellValue());
            assertEquals(4.0, all.getCell(4).getNumericCellValue());
            XSSFDrawing drawing = workbook.getSheet("I - 1.1").getDrawingPatriarch();
            assertEquals(1, drawing.getCharts().size());
        }
    }

    @Test
    public void chartOfARowIsAPngWithABarForEachOrgunitThatHasIncidents() throws Exception {
        // rows() runs here only for its refresh, so the chart is drawn from figures of the period
        // just set.
        Screen screen = report(Screen.login(), "statsOrgunit", "uibIncidentOrgunitStatisticsReport", "periodDesignation", PERIOD);
        String id = screen.answer;
        rows(screen, id, "incidents");

        // computer attacks: none in СФ (left column), one in ЦБИ (right column)
        HttpResponse<byte[]> png = screen.session.getBytes("/go?" + AppSession.form("_ui_wrapper_", id, "ID", id, "action", "downloadDiagram",
                "id", "allIncidentsHacker", "width", "400", "height", "300", "rand", "1"));
        // A response without a Content-Type header gives an empty string and fails the check.
        assertTrue(png.headers().firstValue("Content-Type").orElse("").startsWith("image/png"));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png.body()));
        assertEquals(400, image.getWidth());
        assertEquals(300, image.getHeight());
        // The two orgunit bars split the 400 pixel width: x 0 to 199 holds СФ and 200 to 399 holds
        // ЦБИ. СФ has no attack, so no pixel there has the bar colour, while the single ЦБИ attack
        // fills more than 100.
        assertEquals(0, barPixels(image, 0, 200));
        assertTrue(barPixels(image, 200, 400) > 100);
    }

    /** Pixels of the bar colour (45, 184, 181) between two x positions. */
    private static int barPixels(BufferedImage image, int fromX, int toX) {
        // Counts the pixels of x from fromX up to, but not including, toX, over the full height.
        int amount = 0;
        for (int x = fromX; x < toX; x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                // The mask drops the alpha byte, so only the RGB value is compared.
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0x2DB8B5) {
                    amount++;
                }
            }
        }
        return amount;
    }

    @Test
    public void periodReportCountsEachMonthAndMarksTheRiseOverThePreviousPeriod() throws Exception {
        // The February row is the previous period: 1 incident against 2 in March is a rise of (2 -
        // 1) / 1 = 100%, shown with the up-negative figure. April holds the third and fourth rows,
        // 2.
        Screen screen = report(Screen.login(), "statsPeriod", "uibIncidentPeriodStatisticsReport", "periodDesignation", PERIOD + ", все филиалы");
        String id = screen.answer;
        String rows = rows(screen, id, "incidents");

        // one in February (the previous period, not a column), two in March: a rise of incidents is a bad trend
        assertEquals("2<br />&nbsp;<img src=\"images/stat_report_figure_up_negative.png\" />&nbsp;100%", value(screen, rows, "allIncidents", "2019-03"));
        assertEquals("2", value(screen, rows, "allIncidents", "2019-04"));
        // the rate per day is measured against February's 28 days
        assertEquals("0.06/день; 0.45/нед.<br />&nbsp;<img src=\"images/stat_report_figure_up_negative.png\" />&nbsp;50%", value(screen, rows, "incidentRate", "2019-03"));
        // The March rate checked above is 2 / 31 ≈ 0.06 per day and 2 / 31 × 7 ≈ 0.45 per week.
        // The total is the 4 counted incidents, and the row of type 2 is counted once as training.
        assertEquals("4", value(screen, rows, "allIncidents", "Общ."));
        assertEquals("1", value(screen, rows, "training", "Общ."));
    }

    @Test
    public void periodReportCountsANodeOfSeveralMonthsOnceInTheTotal() throws Exception {
        Screen screen = report(Screen.login(), "statsPeriod", "uibIncidentPeriodStatisticsReport", "periodDesignation", PERIOD + ", все филиалы");
        // Three node rows fall in the period with two distinct addresses, one of them in both
        // months. The total counts each address once, 2 and not 3, and the February incident's
        // address is outside the period.
        String rows = rows(screen, screen.answer, "incidents");

        // two addresses in March and April, the one of February left out
        assertEquals("2", value(screen, rows, "incidentNodes", "Общ."));
    }

    @Test
    public void periodReportByWeeksOverTheNewYearNamesEachWeekByItsWeekYear() throws Exception {
        // Monday 30.12.2019 to Sunday 19.01.2020: three weeks, the first of them week 1 of 2020
        Screen screen = report(Screen.login(), "statsPeriod", "uibIncidentPeriodStatisticsReport", "periodDesignation",
                "30.12.2019 - 19.01.2020, все филиалы");
        // Week columns are titled by year and week number. The first week starts in the old year
        // but is titled as week 1 of the new year, and the third week closes the range.
        assertTrue(screen.page.contains("title: \"2020-01\"") && screen.page.contains("title: \"2020-03\""), screen.page);
        // No column may carry the old year with week 1, as a title taken from the calendar year
        // instead of the week year would.
        assertTrue(!screen.page.contains("title: \"2019-01\""), screen.page);
    }

    @Test
    public void periodReportOfOneOrgunitCountsOnlyItsIncidents() throws Exception {
        // Type_Incident_Orgunit 2 picks the orgunit with id 2, СФ, and the designation names its
        // branch.
        Screen screen = report(Screen.login(), "statsPeriod", "uibIncidentPeriodStatisticsReport", "periodDesignation", PERIOD + ", Северный филиал",
                "Type_Incident_Orgunit", "2");
        String rows = rows(screen, screen.answer, "incidents");

        // none of its incidents in February: a rise without a percentage
        assertEquals("1&nbsp;<img src=\"images/stat_report_figure_up_negative.png\" />", value(screen, rows, "allIncidents", "2019-03"));
        // The total counts the second and third rows; the row of type 2 is left out, as in the
        // orgunit report.
        assertEquals("2", value(screen, rows, "allIncidents", "Общ."));
    }

    @Test
    public void excelLeavesOutTheRowsOfAClosedFolder() throws Exception {
        Screen screen = report(Screen.login(), "statsOrgunit", "uibIncidentOrgunitStatisticsReport", "periodDesignation", PERIOD);
        String id = screen.answer;
        rows(screen, id, "incidents");
        // The closed folder is sent as a JSON map of folder id to open state, the way the tree
        // grid reports it, and the Excel export follows that state.
        screen.session.simpleAjax(id, "action", "openCloseFolder", "openClosedNodes", "{\"processing\":false}");

        HttpResponse<byte[]> excel = screen.session.getBytes("/go?" + AppSession.form("_ui_wrapper_", id, "ID", id, "action", "downloadExcel"));
        StringBuilder designations = new StringBuilder();
        try (XSSFWorkbook workbook = new XSSFWorkbook(new ByteArrayInputStream(excel.body()))) {
            // Folder rows have no cell in column 1, so their designation is read from column 0;
            // the '|' separators let the checks match whole designations.
            for (Row row : workbook.getSheet("отчет")) {
                designations.append(row.getCell(row.getCell(1) != null ? 1 : 0).getStringCellValue()).append('|');
            }
        }
        assertTrue(designations.toString().contains("|Отработка инцидентов|"), designations.toString());
        assertTrue(designations.toString().contains("|Всего инцидентов|"), designations.toString());
        // The closed folder's own row stays in the sheet, but its rows, such as the average
        // processing time, do not.
        assertTrue(!designations.toString().contains("Среднее время отработки"), designations.toString());
    }
}
