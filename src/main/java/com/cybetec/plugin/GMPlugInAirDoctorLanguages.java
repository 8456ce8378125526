/*
 * Keeps the user's chosen set of languages and uses it as a filter for doctors. initIfNeeded
 * lazily loads the language articles under the template's "!Language" parent into lookup maps,
 * then restores the saved selection from preferences, where it is stored as base ids joined by
 * ';'. Each action toggles one language or the whole set, saves the result, asks the doctors
 * plug-in to refilter and refreshes the UI. pass and formatCodes test and display a doctor's
 * language codes against this data. One external article shows the titles of the selected
 * languages as tag 3.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.model.data.Template;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.util.parser.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GMPlugInAirDoctorLanguages extends GMPlugIn {

    /**
     * Keyed by article id. An empty map is what tells initIfNeeded to load, so a template with no
     * language children is reloaded on every call.
     */
    private Map<String, Language> allLanguages = new HashMap<String, Language>();
    /**
     * Keyed by lower-cased language code. If two languages share a code, the later child
     * overwrites the earlier one.
     */
    private Map<String, Language> allLanguagesCodes = new HashMap<String, Language>();
    /**
     * Position of each language among the template's children, which scrollToFocused uses to find
     * the first selected button in list order.
     */
    private Map<String, Integer> indexes = new HashMap<String, Integer>();
    /**
     * Holds article ids in the order they were picked. That order sets both the saved string and
     * the displayed title.
     */
    private List<String> selectedLanguages = new ArrayList<String>();
    private ExternalData data;
    /**
     * Compared with the selection size to tell "all selected" apart from a partial selection.
     */
    private int languagesCount;

    @Override
    public void onTemplateUpdated(Template aTemplate) {
        super.onTemplateUpdated(aTemplate);

        // Clearing allLanguages makes the next initIfNeeded reload every map from the new
        // template.
        allLanguages.clear();
        allLanguagesCodes.clear();
        selectedLanguages.clear();
        indexes.clear();
    }

    private void initIfNeeded() {
        if (allLanguages.size() == 0) {
            String articleId = mTemplate.getArticleIdByBaseId("!Language");
            List<Data> ref = mTemplate.getChildArticles(articleId);
            // Needed only here, because preferences hold base ids and these have to be turned back
            // into article ids.
            Map<String, Language> langsByBaseId = new HashMap<String, Language>();
            for (int i = 0; i < ref.size(); i++) {
                Data data = ref.get(i);
                Language lang = new Language(data);
                allLanguages.put(data.id, lang);
                allLanguagesCodes.put(lang.code.toLowerCase(), lang);
                indexes.put(data.id, i);
                langsByBaseId.put(data.baseId, lang);
            }

            languagesCount = allLanguages.size();

            // restore the saved selection (base ids separated by ';')
            String key = formatPrefKey("value");
            String value = getPrefs().getString(key, null);
            if (value != null) {
                // For example, a saved "A;C" becomes two selected ids; base ids that match no
                // current language are dropped without notice.
                String[] baseIds = value.split(";");
                for (String st : baseIds) {
                    Language lang = langsByBaseId.get(st);
                    if (lang != null) {
                        selectedLanguages.add(lang.id);
                    }
                }

            }

            // Writes the restored list straight back, so base ids that matched nothing are removed
            // from preferences.
            saveInPrefs();
        }
    }

    public void reset() {
        selectedLanguages.clear();
    }

    private void saveInPrefs() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectedLanguages.size(); i++) {
            if (i > 0) {
                sb.append(";");
            }
            String code = selectedLanguages.get(i);
            // Every selected id must be a key of allLanguages; if it is not, the lookup returns
            // null and this line throws.
            sb.append(allLanguages.get(code).baseId);
        }

        String key = formatPrefKey("value");
        getPrefs().edit().putString(key, sb.toString()).commit();
    }


    @Override
    public GetArticlesResult getArticles(Article aParent) {
        initIfNeeded();
        GetArticlesResult res = new GetArticlesResult();
        res.datas = new ArrayList<Data>();

        // The external article is built and registered once; later calls return the same instance,
        // and its tag 3 is computed from the selection each time it is read.
        if (data == null) {
            data = new ExternalData(ExternalManagers.getNextArticleId()) {
                @Override
                protected String getExternalTagData(int theTagId) {
                    if (theTagId == 3) {
                        return getSelectedTitle();
                    }

                    return null;
                }
            };
            ExternalManagers.addExternalData(data);
        }

        res.datas.add(data);

        return res;
    }

    @Override
    public void action(String theArticleId, String theTagData, int theLinkId) {
        // Tag data of 0, or anything unparseable (which defaults to 0), toggles one language; any
        // other number selects all or clears all.
        int value = ParseUtils.parseInteger(theTagData, 0);
        if (value == 0) {
            if (!selectedLanguages.contains(theArticleId)) {
                selectedLanguages.add(theArticleId);
            } else {
                selectedLanguages.remove(theArticleId);
            }
        } else {
            // For example, with 5 of 5 selected this clears the list, and with 2 of 5 it selects
            // all 5. The new order follows HashMap iteration, not template order.
            if (selectedLanguages.size() == languagesCount) {
                selectedLanguages.clear();
            } else {
                selectedLanguages.clear();
                for (Language lang : allLanguages.values()) {
                    selectedLanguages.add(lang.id);
                }
            }
        }

        onLanguagesChanged();
    }

    private void onLanguagesChanged() {
        // Saves first, then refilters doctors, then refreshes, so the redrawn UI already reflects
        // the new filter.
        saveInPrefs();
        GMPlugInAirDoctorDoctors plugIn = (GMPlugInAirDoctorDoctors) getPlugIn(GMPlugInAirDoctorDoctors.class);
        plugIn.filterDoctors();

        getUI().refreshAll();
    }

    @Override
    public boolean isButtonFocused(String theArticleId, String theTagData) {
        return selectedLanguages.contains(theArticleId);
    }


    @Override
    public boolean scrollToFocused(String theArticleId, boolean theUseTransition) {
        if (theUseTransition) {
            return false;
        }

        // Returns true only for the selected language with the lowest template index. With
        // selected indexes 4 and 2, only the one at 2 answers true; with nothing selected, every
        // call returns false.
        int min = Integer.MAX_VALUE;
        int index = -1;
        for (String id : selectedLanguages) {
            int i = indexes.get(id);
            if (id.equals(theArticleId)) {
                index = i;
            }

            min = Math.min(i, min);
        }

        return index >= 0 && index == min;
    }

    private String getSelectedTitle() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < selectedLanguages.size(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            String id = selectedLanguages.get(i);
            sb.append(allLanguages.get(id).title);
        }

        return sb.toString();
    }

    public boolean pass(String theCodes) {
        initIfNeeded();
        // An empty selection means no filter, so every doctor passes.
        if (selectedLanguages.size() == 0) {
            return true;
        }


        // check codes
        if (theCodes != null) {
            // Matches by substring on the lower-cased codes string. For example, "en;fr" passes
            // when code "EN" is selected, and a code that appears inside a longer code also
            // matches.
            theCodes = theCodes.toLowerCase();
            for (String id : selectedLanguages) {
                Language lang = allLanguages.get(id);
                if (theCodes.contains(lang.code.toLowerCase())) {
                    return true;
                }
            }
        }

        return false;
    }

    public String formatCodes(String theCodes) {
        initIfNeeded();
        StringBuilder sb = new StringBuilder();
        if (theCodes != null) {
            // Each code is looked up case-insensitively and unknown codes are skipped; the counter
            // adds a comma only between titles that were actually found. For example, "EN;xx;FR"
            // gives the EN title, a comma, then the FR title.
            String[] codes = theCodes.split(";");
            int index = 0;
            for (String code : codes) {
                Language lang = allLanguagesCodes.get(code.toLowerCase());
                if (lang != null) {
                    if (index > 0) {
                        sb.append(", ");
                    }
                    sb.append(lang.title);
                    index++;
                }
            }
        }
        return sb.toString();
    }

    public boolean isEnabled() {
        int count = selectedLanguages.size();
        // The filter counts as active only for a partial selection; choosing none or all of them
        // means no filtering.
        return count > 0 && count < languagesCount;
    }


    private class Language {

        String id;
        String baseId;
        String code;
        String title;

        /**
         * Takes a snapshot of the article: tag 3 is the title and tag 18 is the code that is
         * matched in pass and formatCodes.
         */
        Language(Data theData) {
            id = theData.id;
            baseId = theData.baseId;
            title = theData.getTagValue(3);
            code = theData.getTagValue(18);
        }
    }
}
