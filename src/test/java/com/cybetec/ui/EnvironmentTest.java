/*
 * Checks on page 41 that text zoom starts at Constants.ZOOM_DEFAULT with a factor of 1.0. It also
 * checks that a setting past the end of Constants.ZOOM_ARRAY is clamped to its last index, that
 * increasing stops at that end, that decreasing moves down one step, that page 42 is unaffected,
 * and that the step is saved in Preferences as "41:index".
 */
package com.cybetec.ui;

import com.cybetec.Constants;
import com.cybetec.module.application.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class EnvironmentTest {

    @Test
    public void textZoomStepsStayInRangeAndAreSaved() {
        // Preferences is initialised before the first Environment call, because the zoom steps are
        // saved through it, as the last assert reads.
        Preferences.getInstance().init(RuntimeEnvironment.getApplication());
        Environment env = Environment.getInstance();
        int last = Constants.ZOOM_ARRAY.length - 1;

        assertEquals(Constants.ZOOM_DEFAULT, env.getTextZoomNumber(41));
        assertEquals(1.0f, env.getTextZoom(41), 0.001f);

        // Five past the last index still returns true; the next assert shows the value was
        // clamped.
        assertTrue(env.setTextZoomNumber(41, last + 5));
        assertEquals(last, env.getTextZoomNumber(41));
        assertFalse(env.increaseZoom(41));
        assertTrue(env.decreaseZoom(41));
        assertEquals(last - 1, env.getTextZoomNumber(41));
        // another page keeps its own zoom
        assertEquals(Constants.ZOOM_DEFAULT, env.getTextZoomNumber(42));
        assertTrue(Preferences.getInstance().getTextZooms().contains("41:" + (last - 1)));
    }
}
