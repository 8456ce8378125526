package com.cybetec.services.data.airdr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.search.AirDrSearch;
import com.cybetec.services.data.airdr.search.Keyword;
import com.cybetec.services.data.airdr.search.ResultKeyword;
import com.cybetec.services.data.airdr.utils.AirDrUtils;

import com.cybetec.services.ServerTests;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class AirDoctorJobsTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private ContentServer mServer;

    @After
    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    private static ExternalData record(String id, String baseId, String parentId, final String title) {
        ExternalData data = new ExternalData(id) {
            @Override
            protected String getExternalTagData(int tag) {
                return tag == 3 ? title : null;
            }
        };
        data.baseId = baseId;
        data.parentId = parentId;
        return data;
    }

    private static void addTitles(Template template, String baseId, String... titles) {
        template.addExternalData(record(baseId, baseId, null, null));
        for (String title : titles) {
            template.addExternalData(record(baseId + title, null, baseId, title));
        }
    }

    @Test
    public void appointmentTimeIsWrittenWithTheTemplatesTitles() throws Exception {
        mServer = ServerTests.start(mTemp.newFolder("content"));
        ServerTests.awaitTemplate();
        Template template = new Template();
        template.addExternalData(record("doctor", "dr1", null, "Dr One"));
        addTitles(template, "!DayTitles", "Today", "Tomorrow", "Day after");
        addTitles(template, "!TimeOfDayTitles", "morning", "afternoon", "evening", "night");
        addTitles(template, "!StatusTitles", "Requested", "Rejected");
        ExternalManagers.updateEditionModel(template);
        AirDoctorManager manager = ExternalManagers.get(ExternalManagers.AIR_DOCTOR);

        // tomorrow morning or afternoon, asked today
        JSONObject json = new JSONObject().put("appointments", new org.json.JSONArray().put(new JSONObject()
                .put("appointmentId", 1).put("doctorArticleId", "dr1").put("status", 1)
                .put("ranges", "010010000000")
                .put("date", new SimpleDateFormat(AirDrConstants.DATE_FORMAT, Locale.US).format(new Date()))));
        manager.setAppointments(json);

        assertEquals("Tomorrow: morning or afternoon", manager.getFirstAppointment().getDataTagValue(1009));
        assertEquals("Rejected", AirDrUtils.getStatusTitle(2));
        // a title the template lacks stays null
        assertNull(AirDrUtils.getStatusTitle(3));
    }

    @Test
    public void searchFindsTheShippedKeywords() {
        AirDrSearch search = new AirDrSearch(RuntimeEnvironment.getApplication());

        List<ResultKeyword> results = search.search("cough", Collections.<Keyword>emptyList());

        assertEquals(1, results.size());
        assertEquals("cough", results.get(0).keyword.symptom);
        assertEquals(java.util.Arrays.asList("adult", "peds"), results.get(0).keyword.categories);
    }
}
