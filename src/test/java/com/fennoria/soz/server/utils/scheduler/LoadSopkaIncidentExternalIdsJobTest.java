package com.fennoria.soz.server.utils.scheduler;

import static com.fennoria.uib.ui.managers.sopka.SopkaSteps.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fennoria.lib.ucatalog.common.ApplicationProperties;
import com.fennoria.soz.web.AppSession;
import com.fennoria.uib.ui.managers.sopka.SopkaSteps;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import sopkacenter.stub.SopkaCenterStub;

/**
 * The scheduled job that loads the ids the SOPKA center gave to the incidents sent to it (its
 * settings job_/jobParam_loadSopkaIncidentExternalIds), run as its timer runs it.
 */
class LoadSopkaIncidentExternalIdsJobTest {

    static SopkaCenterStub stub;
    static SopkaSteps steps;

    @BeforeAll
    static void start() throws Exception {
        stub = SopkaSteps.stub();
        stub.addIncident(Map.of("id", "J-1", "number", "ESPP-301", "category", "Уязвимость", "categoryType", "атака на трафик", "influence", "Средний",
                "state", "Устранение", "responsibilityarea", "ЦБИ", "description", "Устаревшее ПО", "eventtime", System.currentTimeMillis() - 600000L));
        steps = SopkaSteps.admin();
        steps.sendRunObjects();
    }

    /**
     * The SOPKA incident that an incidents request (category Уязвимость) takes from the source,
     * given the run's system and sent to the center from the request's list: it waits under the
     * center's request id.
     */
    static String sentIncident() throws Exception {
        String grid = steps.incidents(steps.newRequest(4, "incidentrequest_incidentparameters_category", "4"));
        steps.setRunSystem(grid, "J-1");
        steps.sendIncident(grid, "J-1");
        String incident = sql("select OBJREF from NEURODAT_INCIDENTS where OBJECT_ID = 'J-1' order by to_number(OBJREF) desc limit 1");
        assertNotNull(sql("select REQUESTID from UC_OBJECT where OBJECTID = ?", incident));
        return incident;
    }

    /** One run of the job, on a thread of the web application as its timer runs it. */
    static void runJob() throws Exception {
        Field schedulersField = SchedulerManager.class.getDeclaredField("schedulers");
        schedulersField.setAccessible(true);
        ScheduledJob job = ((List<ScheduledJob>) schedulersField.get(null)).stream()
                .filter(item -> item.getJobName().equals("loadSopkaIncidentExternalIds")).findFirst().get();
        AppSession.onWebapp(() -> {
            job.run();
            return null;
        });
    }

    @Test
    void runLoadsTheIdThatTheCenterGaveToASentIncident() throws Exception {
        String incident = sentIncident();
        runJob();
        String externalId = sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", incident);
        assertEquals("ESPP-301", stub.getObject("incident", externalId).get("hrid"));
    }

    @Test
    void theJobsStartAgainAfterAStop() throws Exception {
        // as the application stops them on its destroy and starts them on its next start
        SchedulerManager manager = SchedulerManager.initialize(null);
        AppSession.onWebapp(() -> {
            manager.stop();
            manager.start();
            return null;
        });
    }

    @Test
    void runLeavesAnIncidentWhoseRequestTheCenterDoesNotKnow() throws Exception {
        String incident = sentIncident();
        // a center that has not had the request
        SopkaCenterStub other = new SopkaCenterStub(0, ApplicationProperties.getSystemProperty("sopka.center.username"),
                ApplicationProperties.getSystemProperty("sopka.center.password")).start();
        ApplicationProperties.setSystemProperty("sopka.center.api.url", "http://localhost:" + other.getPort() + "/api");
        try {
            runJob();
            assertNull(sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", incident));
        } finally {
            other.stop();
            SopkaSteps.stub();
        }
    }
}
