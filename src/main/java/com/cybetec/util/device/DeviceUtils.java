package com.cybetec.util.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Window;
import android.view.WindowManager;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Facts about the device and the installed app, and a few device actions.
 */
public class DeviceUtils {

    /** True on a screen of 600dp or more in its smaller side. */
    public static boolean sIsTabletDevice;
    /** The app's version name, e.g. "2.4.1". */
    public static String sVersion = "";
    /** sVersion as appVersion2Int gives it, for comparing with the template's versions. */
    public static int sIntVersion;
    /** Android id of the device. */
    public static String sDeviceId;
    public static DateFormat sDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
    private static boolean sInitialized;
    public static DateFormat sDateTimeFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    /**
     * Reads the tablet flag, the version and the device id from the context.
     */
    public static void init(Context context) {
        sInitialized = true;
        Configuration config = context.getResources().getConfiguration();
        sIsTabletDevice = config.smallestScreenWidthDp >= 600;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            sVersion = info.versionName != null ? info.versionName : "";
        } catch (PackageManager.NameNotFoundException e) {
            sVersion = "";
        }
        sIntVersion = appVersion2Int(sVersion);
        sDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        DateUtils.sIs24HourFormat = android.text.format.DateFormat.is24HourFormat(context);
    }

    /**
     * A version name as a number that keeps the order of versions: "major.minor.patch" gives
     * major * 1000000 + minor * 1000 + patch, so "1.10" is above "1.9". Each part reads its
     * leading digits (up to 999); parts after the third are not counted; null gives 0.
     */
    public static int appVersion2Int(String version) {
        if (version == null) {
            return 0;
        }
        String[] parts = version.trim().split("\\.");
        int result = 0;
        for (int i = 0; i < 3; i++) {
            int value = 0;
            if (i < parts.length) {
                String part = parts[i].trim();
                int end = 0;
                while (end < part.length() && Character.isDigit(part.charAt(end))) {
                    end++;
                }
                if (end > 0) {
                    value = Math.min(999, Integer.parseInt(part.substring(0, Math.min(end, 4))));
                }
            }
            result = result * 1000 + value;
        }
        return result;
    }

    /**
     * Language of the device as a culture name, e.g. "en-US", or "he" without a country.
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        String country = locale.getCountry();
        String language = locale.getLanguage();
        if ("iw".equals(language)) {
            language = "he";
        } else if ("in".equals(language)) {
            language = "id";
        } else if ("ji".equals(language)) {
            language = "yi";
        }
        return country.length() > 0 ? language + "-" + country : language;
    }

    public static String getDeviceName() {
        String model = Build.MODEL;
        if (model != null && Build.MANUFACTURER != null && !model.startsWith(Build.MANUFACTURER)) {
            return Build.MANUFACTURER + " " + model;
        }
        return model;
    }

    public static String getDeviceOS() {
        return Build.VERSION.RELEASE;
    }

    /**
     * Height over width of the screen: above 1 for portrait, below 1 for landscape.
     */
    public static float getScreenRatio(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return metrics.widthPixels == 0 ? 1f : (float) metrics.heightPixels / metrics.widthPixels;
    }

    /**
     * True where the window can draw under a translucent status bar (Android 4.4 and later).
     */
    public static boolean supportOverlaySystemBar() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * Shows (statusBar != 0) or hides (0) the status bar of the window. A shown bar lies over the
     * content where the device supports it.
     */
    public static void setWindowStatusBar(Window window, int statusBar) {
        if (window == null) {
            return;
        }
        if (statusBar == 0) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if (supportOverlaySystemBar()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
    }

    /**
     * A meta-data string of the application from the manifest, or null.
     */
    public static String getMetadata(Context context, String name) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                Object value = info.metaData.get(name);
                return value != null ? value.toString() : null;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Opens the contacts app on a new contact filled with the given values (nulls are left out).
     */
    public static void createContact(Context context, String name, String lastName, String title,
            String company, String phone, String email) {
        Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
        intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
        StringBuilder fullName = new StringBuilder();
        if (name != null) {
            fullName.append(name);
        }
        if (lastName != null) {
            if (fullName.length() > 0) {
                fullName.append(' ');
            }
            fullName.append(lastName);
        }
        if (fullName.length() > 0) {
            intent.putExtra(ContactsContract.Intents.Insert.NAME, fullName.toString());
        }
        if (title != null) {
            intent.putExtra(ContactsContract.Intents.Insert.JOB_TITLE, title);
        }
        if (company != null) {
            intent.putExtra(ContactsContract.Intents.Insert.COMPANY, company);
        }
        if (phone != null) {
            intent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        }
        if (email != null) {
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, email);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The base64 SHA-1 hash of the app's signing key (the key hash that sign-in services ask for),
     * as a line for the log. The application calls it first thing, so it also reads the device
     * facts (init) when nothing has read them yet.
     */
    @SuppressWarnings("deprecation")
    public static String printHashKey(Context context) {
        if (!sInitialized) {
            init(context);
        }
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            StringBuilder sb = new StringBuilder("KeyHash:");
            if (info.signatures != null) {
                for (Signature signature : info.signatures) {
                    MessageDigest md = MessageDigest.getInstance("SHA");
                    md.update(signature.toByteArray());
                    sb.append(' ').append(Base64.encodeToString(md.digest(), Base64.NO_WRAP));
                }
            }
            return sb.toString();
        } catch (Exception e) {
            return "KeyHash: " + e;
        }
    }
}
