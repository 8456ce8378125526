/*
 * Checks that filter state is shared: a change made through one filter object is seen by freshly
 * made ones, and reset clears it again.
 */
package com.cybetec.services.data.airdr.filter;

import static org.junit.Assert.*;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AirDrFilterTest {

    @Test
    public void homeVisitAndClinicShareTheVisitPlaceChoice() {
        new HomeVisitFilter().toggle();
        assertTrue(new AirDrFilter().homeVisit.isEnabled());
        // Both filters read one visit-place choice, so turning home visit on leaves the clinic
        // filter off.
        assertFalse(new ClinicFilter().isEnabled());

        new HomeVisitFilter().toggle();
        assertFalse(new HomeVisitFilter().isEnabled());
    }

    @Test
    public void resetTurnsEveryFieldFilterOff() {
        new LocationFilter().select();
        new VisitTimeFilter().setUrgent();
        assertTrue(new VisitTimeFilter().isUrgent());
        int enabled = 0;
        // Counts the enabled filters among the first six entries of getAllFilters(); with location
        // selected and urgent set, exactly two are on.
        for (BaseFilter filter : new AirDrFilter().getAllFilters().subList(0, 6)) {
            enabled += filter.isEnabled() ? 1 : 0;
        }
        assertEquals(2, enabled);

        // Resetting each of the six clears both settings, as the checks through new instances
        // show.
        for (BaseFilter filter : new AirDrFilter().getAllFilters().subList(0, 6)) {
            filter.reset();
        }
        assertFalse(new LocationFilter().isEnabled());
        assertFalse(new VisitTimeFilter().isUrgent());
    }
}
