/*
 * Lists the doctor articles for the ids returned by the manager, skipping any id that has no
 * matching article. The first doctor found also fills in the email and phone fields from its tags
 * 8 and 18, but only when those fields are empty, so values already entered are never overwritten.
 */
package com.cybetec.plugin;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;

import java.util.ArrayList;
import java.util.List;

public class GMPlugInAirDoctorProfile extends GMPlugIn {

    @Override
    public GetArticlesResult getArticles(Article aParent) {
        AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
        String[] ids = am.getDoctorIds();
        List<Data> res = new ArrayList<Data>();
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                Data data = mTemplate.getDataByBaseId(ids[i]);
                if (data != null) {
                    //update user information
                    if (res.size() == 0) {
                        FieldCommon email = (FieldCommon) FieldManager.getInstance().getField(FieldName.EMAIL);
                        if (email.isEmpty()) {
                            email.setValue(data.getTagValue(8));
                        }

                        FieldCommon phone = (FieldCommon) FieldManager.getInstance().getField(FieldName.PHONE);
                        if (phone.isEmpty()) {
                            phone.setValue(data.getTagValue(18));
                        }
                    }


                    res.add(data);
                }
            }
        }

        return new GetArticlesResult(res);
    }
}
