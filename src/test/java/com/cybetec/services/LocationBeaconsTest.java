/*
 * Starts the app on an inline template that turns on the location service and declares one beacon
 * region, with location not granted beforehand. The test then answers the resulting permission
 * request and checks two things: the next service the application started, and the regions saved
 * in the beacon_service preferences.
 */
package com.cybetec.services;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.cybetec.services.location.LocationService;
import com.cybetec.start.AppHost;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

/**
 * A template with both the location service and beacon regions asks for the location once; after
 * the answer both start.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class LocationBeaconsTest {

    /**
     * LocationService="1" asks for the location service, and the Beacon element ties a region's
     * UUID, major and minor values to the article cafe.
     */
    private static final String TEMPLATE = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<Template ID=\"t\" Name=\"t\" Width=\"320\" Height=\"480\" SplashOnLoad=\"0\" LocationService=\"1\">\n"
        + "<Tag TagID=\"3\" Name=\"Title\" Type=\"0\"/>\n"
        + "<Beacon ArticleID=\"cafe\" UUID=\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\" Major=\"1\" Minor=\"10\" Title=\"Near\"/>\n"
        + "<_cafe TA=\"cafe\" T3=\"Cafe\"/>\n"
        + "<Pages><Page ID=\"1\" Number=\"1\" Type=\"0\"><Panel ID=\"10\" Width=\"320\" Height=\"480\">\n"
        + "<Article ArticleID=\"cafe\" TagID=\"3\" Width=\"320\" Height=\"40\"/>\n"
        + "</Panel></Page></Pages>\n"
        + "</Template>\n";

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private AppHost mHost;

    /**
     * Stops the host only if the test got as far as creating it.
     */
    @After
    public void tearDown() {
        if (mHost != null) {
            mHost.stop();
        }
    }

    @Test
    public void afterTheLocationGrantTheServiceAndTheBeaconRegionsStart() throws Exception {
        mHost = new AppHost(AppHost.content(mTemp.newFolder("content"), TEMPLATE, "<Control/>"));
        mHost.start();

        // A true answer means a permission request was pending and got the grant; since nothing
        // was granted before start, the start itself must have asked.
        assertTrue(mHost.answerPermissions(true));

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // An absent key yields "", so the contains check fails with the saved text as its message.
        String regions = RuntimeEnvironment.getApplication().getSharedPreferences("beacon_service", Context.MODE_PRIVATE)
            .getString("regions", "");
        assertTrue(regions, regions.contains("\"articleId\":\"cafe\""));
    }
}
