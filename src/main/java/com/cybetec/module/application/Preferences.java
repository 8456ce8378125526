/*
 * Stores app-wide settings and state in one private SharedPreferences file, reached through a
 * lazily created singleton. init must run before any getter or setter, because every accessor
 * except getTemplatePrefs reads mDefaultPrefs. Template-specific settings are kept separately in a
 * TemplatePreferences supplied through updateTemplatePrefs. Every write goes through commit, so it
 * reaches disk on the calling thread before the setter returns. Several keys are prefixes joined
 * with an id or page position, which gives one entry per item.
 */
package com.cybetec.module.application;

import android.content.Context;
import android.content.SharedPreferences;

import com.cybetec.module.template.TemplatePreferences;

public class Preferences {

    public static final String PREF_COMMON = "common_settings";

    private static final String KEY_HEBREW = "hebrew";
    private static final String KEY_LOCAL_CURRENCY = "local_currency";

    private static final String KEY_DEVICE_ID = "device_id";

    private static final String KEY_PUSHES = "pushes";
    private static final String KEY_PUSH_TOKEN = "push_token";

    private static final String KEY_FIRST_LAUNCH_TIME = "first_launch_time";
    private static final String KEY_LAST_TEMPLATE_TIME = "last_template_time";
    private static final String KEY_BILLING_PRODUCTS = "billing_products";
    private static final String KEY_BILLING_SUBSCRIPTIONS = "billing_subscriptions";
    private static final String KEY_ITERSTITIAL = "interstitial";

    private static final String KEY_TEXT_ZOOMS = "text_zooms";

    private static final String KEY_WATCH_LIMIT = "watch_limit";

    private static final String KEY_PRODUCTS = "products";
    private static final String KEY_MEDIA_DOWNLOADS = "media_downloads";
    private static final String KEY_FAVORITES = "favorites";

    private static final String KEY_EPUB_FONT_NAME = "epub_font_name";
    private static final String KEY_EPUB_NIGHT = "epub_night";
    private static final String KEY_FULLSCREEN = "fullscreen";

    private static final String KEY_CART_COUPON = "active_coupon";

    private static final String KEY_FIX_EMAILS = "fix_emails_10";

    private static final String KEY_SELECTED_ANIMATION  = "selected_animation";
    /**
     * Prefix with the page position appended, which gives one flag per page.
     */
    private static final String KEY_DONT_SHOW_PAGE      = "dont_show_page_";
    private static final String KEY_STATUS_BAR          = "status_bar";
    private static final String KEY_COMBO_VALUE         = "combo_";

    /**
     * Created on the first call to getInstance; the instance still needs init before any accessor
     * is used.
     */
    private static Preferences sInstance;
    public static Preferences getInstance() {
        if (sInstance == null) {
            sInstance = new Preferences();
        }
        return sInstance;
    }

    /**
     * Null until init runs; mTemplatePrefs stays null until updateTemplatePrefs is called.
     */
    private SharedPreferences mDefaultPrefs;
    private TemplatePreferences mTemplatePrefs;

    public void init(Context context) {
        mDefaultPrefs = context.getSharedPreferences(PREF_COMMON, Context.MODE_PRIVATE);
    }

    public void updateTemplatePrefs(TemplatePreferences prefs) {
        mTemplatePrefs = prefs;
    }

    /**
     * Throws NullPointerException until updateTemplatePrefs has supplied a TemplatePreferences.
     */
    public SharedPreferences getTemplatePrefs() {
        return mTemplatePrefs.getPrefs();
    }

    public boolean isHebrew() {
        // Defaults to true when the key was never written.
        return mDefaultPrefs.getBoolean(KEY_HEBREW, true);
    }

    public void setHebrew(boolean hebrew) {
        mDefaultPrefs.edit().putBoolean(KEY_HEBREW, hebrew).commit();
    }

    public boolean isLocalCurrency() {
        return mDefaultPrefs.getBoolean(KEY_LOCAL_CURRENCY, false);
    }

    public void setLocalCurrency(boolean local) {
        mDefaultPrefs.edit().putBoolean(KEY_LOCAL_CURRENCY, local).commit();
    }

    public String getDeviceId() {
        return getString(KEY_DEVICE_ID);
    }

    public void setDeviceId(String id) {
        putString(KEY_DEVICE_ID, id);
    }

    /**
     * Returns true only when no first-launch time is stored yet; it then saves the current time,
     * so getFirstLaunchTime stops returning -1 and later calls return false.
     */
    public boolean onLaunch() {
        if (getFirstLaunchTime() == -1) {
            mDefaultPrefs.edit().putLong(KEY_FIRST_LAUNCH_TIME, System.currentTimeMillis()).commit();
            return true;
        }
        return false;
    }

    public long getFirstLaunchTime() {
        // -1 means no launch has been recorded yet.
        return mDefaultPrefs.getLong(KEY_FIRST_LAUNCH_TIME, -1L);
    }

    public void setLastTemplateTime(long time) {
        mDefaultPrefs.edit().putLong(KEY_LAST_TEMPLATE_TIME, time).commit();
    }

    public long getLastTemplateTime() {
        // -1 means no template time has been stored.
        return mDefaultPrefs.getLong(KEY_LAST_TEMPLATE_TIME, -1L);
    }

    public String getBillingProducts() {
        return getString(KEY_BILLING_PRODUCTS);
    }

    public void setBillingProducts(String products) {
        putString(KEY_BILLING_PRODUCTS, products);
    }

    public String getBillingSubs() {
        return getString(KEY_BILLING_SUBSCRIPTIONS);
    }

    public void setBillingSubs(String subscriptions) {
        putString(KEY_BILLING_SUBSCRIPTIONS, subscriptions);
    }

    public void setInterstitial(String id, String value) {
        // The id is appended to the key, so id "home" is stored under "interstitialhome"; get and
        // remove must use the same id.
        putString(KEY_ITERSTITIAL + id, value);
    }

    public String getInterstitial(String id) {
        return getString(KEY_ITERSTITIAL + id);
    }

    public void removeInterstitial(String id) {
        mDefaultPrefs.edit().remove(KEY_ITERSTITIAL + id).commit();
    }

    public void setTextZooms(String zooms) {
        putString(KEY_TEXT_ZOOMS, zooms);
    }

    public String getTextZooms() {
        // Unlike the private getString, this defaults to an empty string rather than null.
        return mDefaultPrefs.getString(KEY_TEXT_ZOOMS, "");
    }

    public boolean arePushesEnabled() {
        return mDefaultPrefs.getBoolean(KEY_PUSHES, true);
    }

    public void enablePushes(boolean enable) {
        mDefaultPrefs.edit().putBoolean(KEY_PUSHES, enable).commit();
    }

    public void setProducts(String products) {
        putString(KEY_PRODUCTS, products);
    }

    public String getProducts() {
        return getString(KEY_PRODUCTS);
    }

    public void setFavorites(String products) {
        putString(KEY_FAVORITES, products);
    }

    public String getFavorites() {
        return getString(KEY_FAVORITES);
    }

    public void setMediaDownloads(String data) {
        putString(KEY_MEDIA_DOWNLOADS, data);
    }

    public String getMediaDownloads() {
        return getString(KEY_MEDIA_DOWNLOADS);
    }

    public void setCoupon(String id) {
        putString(KEY_CART_COUPON, id);
    }

    public String getCoupon() {
        return getString(KEY_CART_COUPON);
    }

    public void removeCoupon() {
        mDefaultPrefs.edit().remove(KEY_CART_COUPON).commit();
    }

    public void setStatusBar(final int value) {
        mDefaultPrefs.edit().putInt(KEY_STATUS_BAR, value).commit();
    }

    public int getStatusBar() {
        // Defaults to 1 when no value has been saved.
        return mDefaultPrefs.getInt(KEY_STATUS_BAR, 1);
    }

    /**
     * Page 3 gets key "dont_show_page_3" set to 1, after which shouldShowPage(3) returns false;
     * other pages still read the default 0 and are shown.
     */
    public void dontShowPage(int pos) {
        String key = KEY_DONT_SHOW_PAGE + pos;
        mDefaultPrefs.edit().putInt(key, 1).commit();
    }

    public boolean shouldShowPage(int pos) {
        String key = KEY_DONT_SHOW_PAGE + pos;
        return mDefaultPrefs.getInt(key, 0) == 0;
    }

    public void setWatchLimit(int limit) {
        mDefaultPrefs.edit().putInt(KEY_WATCH_LIMIT, limit).commit();
    }

    public int getWatchLimit() {
        // -1 when no limit has been saved.
        return mDefaultPrefs.getInt(KEY_WATCH_LIMIT, -1);
    }

    public boolean isEpubNight() {
        return mDefaultPrefs.getBoolean(KEY_EPUB_NIGHT, false);
    }

    public void setEpubNight(boolean night) {
        mDefaultPrefs.edit().putBoolean(KEY_EPUB_NIGHT, night).commit();
    }

    public void setFontName(String name) {
        putString(KEY_EPUB_FONT_NAME, name);
    }

    public String getFontName() {
        // "-" is returned when no font name has been saved.
        return mDefaultPrefs.getString(KEY_EPUB_FONT_NAME, "-");
    }

    public void selectAnimation(String type) {
        putString(KEY_SELECTED_ANIMATION, type);
    }

    public String getSelectedAnimation() {
        // "Scroll" is returned when no animation has been selected.
        return mDefaultPrefs.getString(KEY_SELECTED_ANIMATION, "Scroll");
    }

    public void setLTFlag(String id, int value) {
        // Each id gets its own key, for example "lt_flag_a"; flags never set read as 0.
        mDefaultPrefs.edit().putInt("lt_flag_" + id, value).commit();
    }

    public int getLTFlag(String id) {
        return mDefaultPrefs.getInt("lt_flag_" + id, 0);
    }

    public void setPushToken(String token) {
        putString(KEY_PUSH_TOKEN, token);
    }

    public String getPushToken() {
        return mDefaultPrefs.getString(KEY_PUSH_TOKEN, null);
    }

    public void setFixEmails() {
        putString(KEY_FIX_EMAILS, "1");
    }

    /**
     * True until setFixEmails stores "1"; any non-null stored value makes it false.
     */
    public boolean needFixEmail() {
        return getString(KEY_FIX_EMAILS) == null;
    }

    private String getString(String key) {
        // Returns null for keys never written, and the String getters built on it pass that null
        // straight to their callers.
        return mDefaultPrefs.getString(key, null);
    }

    private void putString(String key, String value) {
        // commit writes synchronously and returns whether it succeeded, but that result is dropped
        // here; putting a null value removes the key.
        mDefaultPrefs.edit().putString(key, value).commit();
    }
}
