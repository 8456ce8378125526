/*
 * A non-data plug-in that handles a payment result. It URL-decodes the tag data, parses it as JSON
 * and reads the transaction id, token and confirmation key. When all three are read, it flips the
 * wizard panel left. Malformed JSON or a missing key is printed and otherwise ignored.
 */
package com.cybetec.plugin;

import com.cybetec.model.data.Article;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.ui.ContainerUtils;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.util.uri.UriUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GMPlugInAirDoctorPayment extends GMPlugIn {

    @Override
    public boolean isDataPlugin() {
        return false;
    }

    @Override
    public GetArticlesResult getArticles(Article aParent) {
        return null;
    }

    @Override
    public void action(String theArticleId, String theTagData, int theLinkId) {
        try {
            // The tag data arrives URL-encoded, so it has to be decoded before the JSON parser can
            // read it.
            theTagData = UriUtils.decodeURL(theTagData);

            JSONObject json = new JSONObject(theTagData);
            // getString throws JSONException when a key is missing, which jumps to the catch
            // block, so the wizard does not move.
            String transaction = json.getString("PelecardTransactionId");
            String token = json.getString("Token");
            String key = json.getString("ConfirmationKey");

            if (transaction != null && token != null && key != null) {
                AirDoctorManager am = (AirDoctorManager) getExternalManager(ExternalManagers.AIR_DOCTOR);
                FlipperContainerView flipper = ContainerUtils.findFlipper(getUI(), AirDrConstants.PANEL_WIZARD);
                // If no wizard flipper is found, the step change is skipped without an error.
                if (flipper != null) {
                    flipper.fling(FlipperContainerView.FLIP_LEFT);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
