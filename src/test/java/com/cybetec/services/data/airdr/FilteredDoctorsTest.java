/*
 * Checks how FilteredDoctors narrows and orders a template's doctors under the air-doctor filters.
 * setUp parses the template from inline XML, resets the filters, switches the location filter on
 * and sets the chosen address; filtered() then rebuilds the external managers with two plug-ins
 * and wraps doctors d1 to d3. Filter state lives in shared fields and filter objects, so each test
 * changes it (radio button, home-visit toggle, urgent flag, slider value) and calls filter() again
 * on the same list to see the new result.
 */
package com.cybetec.services.data.airdr;

import static org.junit.Assert.*;

import com.cybetec.field.FieldManager;
import com.cybetec.field.type.FieldRadioButton;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.filter.AirDrFilter;
import com.cybetec.services.data.airdr.filter.HomeVisitFilter;
import com.cybetec.services.data.airdr.filter.LocationFilter;
import com.cybetec.services.data.airdr.filter.VisitTimeFilter;
import com.cybetec.services.portal.Portal;
import com.cybetec.start.AppHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilteredDoctorsTest {

    /**
     * Covers days 1 to 7 from 0:00 to 23:59; c1 and c2 use it, while h1 has afternoon hours only
     * and c3 has no hours at all.
     */
    private static final String ALL_WEEK = "1-7=0:00-23:59";
    // Doctors near the chosen address (32.08,34.78), one 55 km away, one without free hours; each
    // clinic (collection c) or home visit (h) has a sale price (tag 21) and hours (tag 31).
    private static final String TEMPLATE = "<Template ID='t1' Width='320' Height='480' Group='1'>"
            + "<_d1 _A='near' _1021='Dr Near'/>"
            + "<_c1 _P='d1' _C='c' _21='100' _30='32.081,34.781' _31='" + ALL_WEEK + "'/>"
            + "<_h1 _P='d1' _C='h' _21='150' _30='32.0805,34.7805' _31='1-7=13:00-18:00'/>"
            + "<_d2 _A='far' _1021='Dr Far'/>"
            // a retail price (tag 20) marks an urgent visit
            + "<_c2 _P='d2' _C='c' _21='90' _20='120' _30='31.77,35.21' _31='" + ALL_WEEK + "'/>"
            + "<_d3 _A='busy' _1021='Dr Busy'/>"
            + "<_c3 _P='d3' _C='c' _21='80' _30='32.08,34.78'/>"
            + "<_v2 _A='!VisitTimes-2' _4='2'/>"
            + "<_v13 _A='!VisitTimes-13' _4='13'/>"
            + "<Pages/></Template>";

    /**
     * Parsed anew before each test.
     */
    private Template mTemplate;

    @Before
    public void setUp() throws Exception {
        mTemplate = AppHost.template(TEMPLATE);
        Portal.getInstance().init(FieldManager.getInstance(), GaiaApp.module().getTemplatePreferences(), "app-guid");
        // Filter state carries over between tests, so it is cleared before the location filter is
        // switched on again.
        AirDrFilter.resetFilter();
        // Distances from the chosen address.
        new LocationFilter().select();
        FieldManager.getInstance().getCommonMultiField(AirDrConstants.FIELD_LOCATION, 1).setValue("32.08,34.78");
    }

    /** The doctors list as the doctors plug-in makes it, with the plug-ins the template names. */
    private FilteredDoctors filtered() {
        // Starts from no managers and adds both plug-ins before the template is loaded; the
        // distance test writes its slider value before calling this, so the list is built with
        // that value in place.
        ExternalManagers.reset();
        ExternalManagers.createPlugIn("GMPlugInRandomLocation");
        ExternalManagers.createPlugIn("GMPlugInAirDoctorCalcData");
        ExternalManagers.updateEditionModel(mTemplate);
        List<Data> doctors = new ArrayList<Data>();
        for (String id : new String[] {"d1", "d2", "d3"}) {
            doctors.add(mTemplate.getData(id));
        }
        return new FilteredDoctors(mTemplate, "doctors", doctors);
    }

    /**
     * Joins the ids with single spaces and writes '-' for a null entry; an empty list gives "".
     */
    private static String ids(List<Data> list) {
        StringBuilder sb = new StringBuilder();
        for (Data d : list) {
            sb.append(d == null ? "-" : d.id).append(' ');
        }
        return sb.toString().trim();
    }

    @Test
    public void clinicAndHomeVisitFiltersKeepTheirKindOfVisit() {
        FilteredDoctors filtered = filtered();
        // Nearest first; a doctor without free hours in three days is left out.
        assertEquals("d1 d2", ids(filtered.getDoctors()));
        // With no visit place chosen, the home visit h1 comes first for d1.
        assertEquals("h1", filtered.getFirstClinic("d1").id);
        assertNull(filtered.getFirstClinic("d3"));

        ((FieldRadioButton) FieldManager.getInstance().getField(AirDrConstants.RADIO_VISIT_PLACE)).select(1);
        filtered.filter();
        assertEquals("d1 d2", ids(filtered.getDoctors()));
        assertEquals("c1", filtered.getFirstClinic("d1").id);

        // Home visits only: d2 has none, so d1 alone remains, with h1 as its first.
        new HomeVisitFilter().toggle();
        filtered.filter();
        assertEquals("d1", ids(filtered.getDoctors()));
        assertEquals("h1", filtered.getFirstClinic("d1").id);
    }

    @Test
    public void distanceIsMeasuredFromTheChosenAddress() {
        // The slider's stored value: 10 km.
        Preferences.getInstance().getTemplatePrefs().edit().putInt("GMPlugInAirDoctorDistanceSlider_value", 10).commit();
        FilteredDoctors filtered = filtered();
        assertEquals("d1", ids(filtered.getDoctors()));
        // d1's clinic and home visit lie right next to the chosen address, so its tag 1002 value
        // stays below 1.
        assertTrue(Float.parseFloat(mTemplate.getData("d1").getTagValue(1002)) < 1);

        // With no address chosen nothing is listed.
        FieldManager.getInstance().getCommonMultiField(AirDrConstants.FIELD_LOCATION, 1).clear();
        // The same object filters again in place; getDoctors() then returns the new result.
        filtered.filter();
        assertTrue(filtered.getDoctors().isEmpty());
    }

    @Test
    public void visitTimeKeepsClinicsOpenThenOrUrgent() {
        // Set before filtered(), so the very first list already applies this visit time.
        FieldManager.getInstance().getCommonField(AirDrConstants.FIELD_VISIT_TIME).setValue("!VisitTimes-2");
        FilteredDoctors filtered = filtered();
        // Tomorrow morning: the afternoon home visit is out.
        assertEquals("d1 d2", ids(filtered.getDoctors()));
        new HomeVisitFilter().toggle();
        filtered.filter();
        // With home visits only, the afternoon-only h1 falls outside the chosen time, so no doctor
        // is left.
        assertEquals("", ids(filtered.getDoctors()));

        new HomeVisitFilter().toggle();
        // Home visits are switched off again first; urgent then keeps only d2, whose clinic c2 has
        // a retail price, and urgentCounts shows one such match.
        new VisitTimeFilter().setUrgent();
        filtered.filter();
        assertEquals("d2", ids(filtered.getDoctors()));
        assertEquals(1, filtered.urgentCounts);
    }
}
