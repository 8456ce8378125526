package com.cybetec.plugin;

/**
 * Shared state of the toothbrush timer plug-ins: whether the start and the end reminders are on,
 * kept in the template preferences under the base class name, so every toothbrush plug-in reads
 * the same flags.
 */
public abstract class GMPlugInToothbrush extends GMPlugIn {

    private static final String KEY_START_ENABLED = "GMPlugInToothbrush_start_enabled";
    private static final String KEY_END_ENABLED = "GMPlugInToothbrush_end_enabled";

    protected boolean isTBStartEnabled() {
        return getPrefs().getBoolean(KEY_START_ENABLED, false);
    }

    protected void setTBStartEnabled(boolean enabled) {
        getPrefs().edit().putBoolean(KEY_START_ENABLED, enabled).commit();
    }

    protected boolean isTBEndEnabled() {
        return getPrefs().getBoolean(KEY_END_ENABLED, false);
    }

    protected void setTBEndEnabled(boolean enabled) {
        getPrefs().edit().putBoolean(KEY_END_ENABLED, enabled).commit();
    }
}
