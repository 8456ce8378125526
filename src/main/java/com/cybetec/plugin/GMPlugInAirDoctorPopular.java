/*
 * Builds the list of popular specialty articles. It collects the categories of every item from the
 * search plug-in and scores each one by position, then sorts them by total score. If some item's
 * article id equals the parent's, that item's own categories are used in their original order;
 * otherwise the sorted list is used. fillCategories maps categories to specialty articles, taking
 * up to four, and then makes sure the adult and pediatrics entries are present.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GMPlugInAirDoctorPopular extends GMPlugIn {


    @Override
    public GetArticlesResult getArticles(final Article aParent) {
        List<Data> res = new ArrayList<Data>();
        GMPlugInAirDoctorSearch plugIn = (GMPlugInAirDoctorSearch) getPlugIn(GMPlugInAirDoctorSearch.class);
        List<GMPlugInAirDoctorSearch.Item> items = plugIn.getItems();

        List<String> sorted = new ArrayList<String>();
        GMPlugInAirDoctorSearch.Item match = null;
        final Map<String, Integer> scores = new HashMap<String, Integer>();
        for (GMPlugInAirDoctorSearch.Item item : items) {
            if (item.data.id.equals(aParent.id)) {
                match = item;
            }
            for (int i = 0; i < item.keyword.categories.size(); i++) {
                String id = item.keyword.categories.get(i);
                // Each category is kept once, in the order it is first seen. Collections.sort is
                // stable, so categories with equal scores keep this order.
                if (!sorted.contains(id)) {
                    sorted.add(id);
                }

                Integer score = scores.get(id);
                if (score == null) score = 0;
                // Earlier positions weigh more. For example, a category at index 0 in one item and
                // index 2 in another scores 5 + 3 = 8; an index above 5 subtracts.
                score += 5 - i;
                scores.put(id, score);
            }
        }

        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String lhs, String rhs) {
                // Sorts by descending score.
                return scores.get(rhs) - scores.get(lhs);
            }
        });

        if (match != null) {
            fillCategories(match.keyword.categories, res);
        } else {
            fillCategories(sorted, res);
        }

        return new GetArticlesResult(res);
    }

    private void fillCategories(List<String> categories, List<Data> theRes) {
        String specialties = mTemplate.getArticleIdByBaseId("!Specialties");
        List<Data> datas = mTemplate.getChildArticles(specialties);

        // With no categories, every specialty without a tag 9 value is added.
        if (categories.isEmpty()) {
            for (Data data : datas) {
                String pref = data.getTagValue(9);
                if (pref == null) {
                    theRes.add(data);
                }
            }
        } else {

            Data adult = mTemplate.getDataByBaseId("!Specialties-1");
            Data pediatrics = mTemplate.getDataByBaseId("!Specialties-16");

            boolean adultAdded = false;
            boolean pediatricsAdded = false;
            for (String category : categories) {
                for (Data data : datas) {
                    if (data.collections.contains(category)) {
                        if (data.equals(adult)) {
                            adultAdded = true;
                        }
                        if (data.equals(pediatrics)) {
                            pediatricsAdded = true;
                        }

                        theRes.add(data);
                        // Adds only the first specialty whose collections contain the category,
                        // then moves on to the next category.
                        break;
                    }
                }
                // Checked after each category, so categories contribute at most four entries;
                // adult and pediatrics can add two more, for up to six in total.
                if (theRes.size() == 4) {
                    break;
                }
            }


            // Adult and pediatrics are appended at the end whenever the category pass did not
            // include them.
            if (!adultAdded) {
                theRes.add(adult);
            }
            if (!pediatricsAdded) {
                theRes.add(pediatrics);
            }
        }
    }
}
