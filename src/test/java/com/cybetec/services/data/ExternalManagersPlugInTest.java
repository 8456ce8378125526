/*
 * Checks that the plug-in registry builds a plug-in from its class name and keeps that one
 * instance for both a lookup by class and a repeated create. An unknown name gets null.
 */
package com.cybetec.services.data;

import static org.junit.Assert.*;

import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInToothbrushStartTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The plain Application stands in for the app's own application class in this test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExternalManagersPlugInTest {

    @Test
    public void cmdHostNamesThePlugInMadeOnceAndFoundWithoutCase() {
        GMPlugIn plugIn = ExternalManagers.createPlugIn("GMPlugInToothbrushStartTime");
        assertTrue(plugIn instanceof GMPlugInToothbrushStartTime);
        assertSame(plugIn, ExternalManagers.getPlugIn(GMPlugInToothbrushStartTime.class));
        assertSame(plugIn, ExternalManagers.createPlugIn("GMPlugInToothbrushStartTime"));
        assertNull(ExternalManagers.createPlugIn("GMPlugInNoSuchThing"));
    }
}
