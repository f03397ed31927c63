package com.fennoria.soz.server.utils.scheduler;

import static com.fennoria.uib.ui.managers.sopka.SopkaSteps.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fennoria.soz.web.AppSession;
import com.fennoria.uib.server.rest.sopkacenter.client.SopkaCenterClient;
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
    }

    /** The SOPKA incident that an incidents request (category Уязвимость) takes from the source. */
    static String newIncident() throws Exception {
        steps.act(steps.newRequest(4, "incidentrequest_incidentparameters_category", "4"), "action", "getData");
        return sql("select OBJREF from NEURODAT_INCIDENTS where OBJECT_ID = 'J-1' order by to_number(OBJREF) desc limit 1");
    }

    static void setRequestId(String objectId, String requestId) throws Exception {
        AppSession.update("update UC_OBJECT set REQUESTID = ? where OBJECTID = ?", requestId, objectId);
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
        String incident = newIncident();
        // the incident as the send step leaves it: sent through the client, waiting under its request id
        String requestId = SopkaCenterClient.createSopkaObject("incident", sql("select JSON from UC_OBJECT where OBJECTID = ?", incident));
        setRequestId(incident, requestId);
        runJob();
        String externalId = sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", incident);
        assertEquals("ESPP-301", stub.getObject("incident", externalId).get("hrid"));
    }

    @Test
    void runLeavesAnIncidentWhoseRequestTheCenterDoesNotKnow() throws Exception {
        String incident = newIncident();
        setRequestId(incident, "no-such-request");
        try {
            runJob();
            assertNull(sql("select EXTERNALID from UC_OBJECT where OBJECTID = ?", incident));
        } finally {
            setRequestId(incident, null);
        }
    }
}
