/*
 * Lists the template articles for the beacons the beacon manager currently reports, looked up by
 * base id. Ids with no matching article are skipped, so the list can be empty. getRefreshTime
 * reports 5000 to the plug-in framework.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.module.application.GaiaApp;

import java.util.ArrayList;

public class GMPluginBeaconScanner extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article article) {
        GetArticlesResult result = new GetArticlesResult();
        result.datas = new ArrayList<Data>();
        for (String id : GaiaApp.module().getBeaconsManager().getCurrentBeacons()) {
            Data data = mTemplate.getDataByBaseId(id);
            if (data != null) {
                result.datas.add(data);
            }
        }
        return result;
    }

    @Override
    public int getRefreshTime() {
        return 5000;
    }
}
