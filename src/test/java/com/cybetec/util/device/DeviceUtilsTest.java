/*
 * Checks that DeviceUtils.appVersion2Int turns version strings into ints whose numeric order
 * matches the order of the versions.
 */
package com.cybetec.util.device;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceUtilsTest {

    @Test
    public void appVersion2IntKeepsTheOrderOfVersions() {
        // Parts are compared as numbers, so 1.10 ranks above 1.9 even though the text 1.9 sorts
        // after 1.10.
        assertTrue(DeviceUtils.appVersion2Int("1.10") > DeviceUtils.appVersion2Int("1.9"));
        assertTrue(DeviceUtils.appVersion2Int("2.0") > DeviceUtils.appVersion2Int("1.99.99"));
        // A missing trailing part counts as 0, so 1.2 equals 1.2.0 but ranks below 1.2.1.
        assertTrue(DeviceUtils.appVersion2Int("1.2.1") > DeviceUtils.appVersion2Int("1.2"));
        assertEquals(DeviceUtils.appVersion2Int("1.2"), DeviceUtils.appVersion2Int("1.2.0"));
        // A trailing letter suffix is ignored, and null gives 0.
        assertEquals(DeviceUtils.appVersion2Int("3.1b"), DeviceUtils.appVersion2Int("3.1"));
        assertEquals(0, DeviceUtils.appVersion2Int(null));
    }
}
