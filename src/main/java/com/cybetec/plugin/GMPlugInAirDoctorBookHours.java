/*
 * Keeps twelve on/off hour-range flags that the hour buttons toggle, with keys "1" to "12" mapped
 * to indices 0 to 11. Each button is shown only where the manager says that range's day and time
 * are open at the clinic. The same flags serve every clinic, and getRanges and
 * getSelectedRangesCount count a flag only when it is both set and available at the clinic asked
 * about.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.utils.AirDrUtils;
import com.cybetec.util.parser.ParseUtils;

public class GMPlugInAirDoctorBookHours extends GMPlugIn {
    private boolean[] ranges = new boolean[12];

    @Override
    public void action(String articleId, String key, int linkId) {
        if (articleId != null) {
            // A non-numeric key defaults to 1, which is index 0; a key outside 1 to 12 throws
            // ArrayIndexOutOfBoundsException.
            int range = ParseUtils.parseInteger(key, 1) - 1;
            ranges[range] = !ranges[range];
            getUI().refreshOpenedPage();
        }
    }

    @Override
    public boolean isButtonFocused(String articleId, String key) {
        if (articleId != null) {
            int range = ParseUtils.parseInteger(key, 1) - 1;
            return ranges[range];
        }
        return false;
    }

    private boolean isAvailable(String clinicId, int range) {
        int days = AirDrUtils.getDayByRange(range);
        int time = AirDrUtils.getTimeByRange(range);
        AirDoctorManager manager = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        return manager.checkAppointmentTime(clinicId, days, time);
    }

    @Override
    public CheckButtonResult showActionButton(String articleId, String key) {
        int range = ParseUtils.parseInteger(key, 1) - 1;
        return new CheckButtonResult(isAvailable(articleId, range));
    }

    @Override
    public boolean isDataPlugin() {
        return false;
    }

    @Override
    public GetArticlesResult getArticles(Article template) {
        return null;
    }

    @Override
    public boolean overrideClickFocus() {
        return true;
    }

    /**
     * Returns a new array, so callers cannot change the stored flags. For example, with flags 0
     * and 5 set and range 5 unavailable, the result is true only at index 0 and
     * getSelectedRangesCount gives 1.
     */
    public boolean[] getRanges(String clinic) {
        boolean[] result = new boolean[12];

        for (int i = 0; i < 12; ++i) {
            result[i] = ranges[i] && isAvailable(clinic, i);
        }

        return result;
    }

    /**
     * Copies the first twelve entries, so the argument must hold at least twelve.
     */
    public void setRanges(String clinic, boolean[] ranges) {
        for (int i = 0; i < 12; ++i) {
            this.ranges[i] = ranges[i];
        }
    }

    public int getSelectedRangesCount(String clinic) {
        int count = 0;

        for (int i = 0; i < 12; ++i) {
            if (ranges[i] && isAvailable(clinic, i)) {
                ++count;
            }
        }
        return count;
    }
}
