package com.cybetec.module.template;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The preferences of one template, in a file of its own named by the template guid, so templates
 * never see each other's values. Holds the portal state of the template.
 */
public class TemplatePreferences {

    private static final String KEY_PORTAL_JSON = "portal_json";
    private static final String KEY_PORTAL_USER = "portal_user";
    private static final String KEY_PORTAL_PASSWORD = "portal_password";

    private final SharedPreferences mPrefs;

    public TemplatePreferences(Context context, String guid) {
        mPrefs = context.getSharedPreferences("template_" + guid, Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrefs() {
        return mPrefs;
    }

    public String getPortalJson() {
        return mPrefs.getString(KEY_PORTAL_JSON, null);
    }

    /**
     * Null removes the value.
     */
    public void setPortalJson(String json) {
        put(KEY_PORTAL_JSON, json);
    }

    public void removePortalJson() {
        put(KEY_PORTAL_JSON, null);
    }

    public String getPortalUser() {
        return mPrefs.getString(KEY_PORTAL_USER, null);
    }

    public void setPortalUser(String user) {
        put(KEY_PORTAL_USER, user);
    }

    public String getPortalPassword() {
        return mPrefs.getString(KEY_PORTAL_PASSWORD, null);
    }

    public void setPortalPassword(String password) {
        put(KEY_PORTAL_PASSWORD, password);
    }

    private void put(String key, String value) {
        if (value == null) {
            mPrefs.edit().remove(key).commit();
        } else {
            mPrefs.edit().putString(key, value).commit();
        }
    }
}
