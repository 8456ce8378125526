/*
 * Provides one external article whose tag 3 holds the current address from the shared address
 * field, shown only while a location filter reports itself enabled. Its action opens the pick UI
 * for that same field.
 */
package com.cybetec.plugin;

import android.graphics.Rect;

import com.cybetec.calc.node.touch.TouchNodePick;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCommonMulti;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.ExternalData;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.filter.LocationFilter;
import com.cybetec.util.Utils;

import java.util.List;

public class GMPlugInAirDoctorLocation extends GMPlugIn {

    private ExternalData data;

    @Override
    public GetArticlesResult getArticles(Article aParent) {

        // Built and registered once; later calls wrap the same instance in a new single-item list.
        if (data == null) {
            data = new ExternalData(ExternalManagers.getNextArticleId()) {
                @Override
                protected String getExternalTagData(int theTagId) {
                    if (theTagId == 3) {
                        // A new filter is created each time the tag is read; when it is not
                        // enabled, the tag is null and no address is shown.
                        LocationFilter filter = new LocationFilter();
                        return filter.isEnabled() ? getAddressField().getString() : null;
                    }

                    return null;
                }
            };

            ExternalManagers.addExternalData(data);
        }

        List<Data> res = Utils.createList(data);
        return new GetArticlesResult(res);
    }


    private FieldCommonMulti getAddressField() {
        return FieldManager.getInstance().getCommonMultiField(FieldName.ADDRESS_MULTI, 1);
    }

    @Override
    public void action(String theArticleId, String theTagData, int theLinkId) {

        // Builds a pick node around the shared address field and passes it to the UI, as if that
        // field had been touched.
        TouchNodePick node = new TouchNodePick(new Rect(), 1, 0, getAddressField(), 3);
        getUI().handleTouchNode(node);
    }

}
