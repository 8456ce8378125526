package com.cybetec.module.templateui;

import static com.cybetec.util.LogSystem.Tag.MODULE;

import android.app.Activity;

import com.cybetec.cart.Cart;
import com.cybetec.field.FieldManager;
import com.cybetec.model.TemplateUrl;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.portal.Portal;
import com.cybetec.util.LogSystem;

/**
 * What an activity sets up for one template: the cart, and the portal of that template with the
 * template's preferences and the fields.
 */
public class TemplateUIModule {

    private final Activity mActivity;
    private final TemplateUrl mTemplateUrl;

    public TemplateUIModule(Activity activity, TemplateUrl templateUrl) {
        mActivity = activity;
        mTemplateUrl = templateUrl;
        LogSystem.d(MODULE, "TemplateUIModule: " + templateUrl);
        Cart.getInstance().init();
        Portal.getInstance().init(FieldManager.getInstance(),
                GaiaApp.module().getTemplatePreferences(), templateUrl.guid);
    }

    public Activity getActivity() {
        return mActivity;
    }

    public TemplateUrl getTemplateUrl() {
        return mTemplateUrl;
    }
}
