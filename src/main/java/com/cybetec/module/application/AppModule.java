package com.cybetec.module.application;

import static com.cybetec.util.LogSystem.Tag.MODULE;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;

import com.cybetec.BuildConfig;
import com.cybetec.model.TemplateUrl;
import com.cybetec.module.activity.ActivityModule;
import com.cybetec.module.template.TemplatePreferences;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.beacon.BeaconsManager;
import com.cybetec.services.location.GpsManager;
import com.cybetec.services.portal.Portal;
import com.cybetec.services.push.PushTokenListener;
import com.cybetec.services.push.PushWooshManager;
import com.cybetec.services.push.ZalleFenManager;
import com.cybetec.services.voip.VoIPManager;
import com.cybetec.util.LogSystem;
import com.cybetec.util.device.DeviceUtils;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Application-wide services, made once when the application starts: preferences, GPS, beacons,
 * Facebook, VoIP, push, fonts and the bundled resources. An activity attaches to it while it lives,
 * and each template change is passed on to the attached activity.
 */
public class AppModule implements PushTokenListener {

    private Context mContext;
    private ActivityModule mActivityModule;
    private TemplateUrl mTemplateUrl;
    private TemplatePreferences mTemplatePreferences;

    private GpsManager mGps;
    private BeaconsManager mBeaconsManager;
    private FacebookManager mFacebook;
    private VoIPManager mVoIP;
    private PushWooshManager mPushWoosh;
    private ZalleFenManager mZalleFen;
    private Fonts mFonts;
    private StaticResources mStaticResources;

    public void attach(GaiaApp app) {
        LogSystem.d(MODULE, "AppModule: attach");
        mContext = app;
        DeviceUtils.init(app);
        Preferences.getInstance().init(app);

        mGps = new GpsManager(app);
        mBeaconsManager = new BeaconsManager(app);
        mFacebook = new FacebookManager(DeviceUtils.getMetadata(app, "com.facebook.sdk.ApplicationId"));
        mVoIP = new VoIPManager(app, BuildConfig.SINCH_APP_KEY, BuildConfig.SINCH_APP_SECRET,
                BuildConfig.SINCH_USER_ID);
        mVoIP.start();
        mPushWoosh = new PushWooshManager(app, this);
        mZalleFen = new ZalleFenManager(app);
        mFonts = new Fonts(app);
        mStaticResources = new StaticResources(app);

        // The default template's preferences are in place before any activity asks for them.
        mTemplateUrl = TemplateUrl.createDefault();
        updateTemplatePreferences();
    }

    /**
     * The activity gets the module and the current template at once.
     */
    public void attachActivity(ActivityModule activityModule) {
        mActivityModule = activityModule;
        mActivityModule.onAttach(this);
        mActivityModule.onTemplateChanged(mTemplateUrl);
        mGps.start();
    }

    public void detachActivity() {
        if (mActivityModule != null) {
            mActivityModule.onDetach();
            mActivityModule = null;
        }
        mGps.stop();
    }

    /**
     * The command of a push message the intent opens, asked of each push provider in turn; null
     * when the intent comes from no push message.
     */
    public String checkIntent(Intent intent) {
        String command = mPushWoosh.checkMessage(intent);
        if (command == null) {
            command = mZalleFen.checkMessage(intent);
        }
        return command;
    }

    public void onPause() {
        mPushWoosh.onPause();
        mGps.stop();
    }

    public void onResume() {
        mPushWoosh.onResume();
        mGps.start();
    }

    /**
     * The portal reports the new push token with its next status request.
     */
    @Override
    public void onPushTokenChanged(String token) {
        // The portal is set up by an attached activity's template; before that the token waits in the preferences.
        if (mActivityModule != null) {
            Portal.getInstance().onPushTokenChanged();
        }
    }

    /**
     * A new template gets its own preferences and a new UI module in the attached activity.
     */
    public void onTemplateChanged(TemplateUrl templateUrl) {
        LogSystem.d(MODULE, "AppModule: onTemplateChanged " + templateUrl);
        mTemplateUrl = templateUrl;
        updateTemplatePreferences();
        if (mActivityModule != null) {
            mActivityModule.onTemplateChanged(templateUrl);
        }
    }

    private void updateTemplatePreferences() {
        mTemplatePreferences = new TemplatePreferences(mContext, mTemplateUrl.guid);
        Preferences.getInstance().updateTemplatePrefs(mTemplatePreferences);
    }

    public TemplatePreferences getTemplatePreferences() {
        return mTemplatePreferences;
    }

    public Context getContext() {
        return mContext;
    }

    public GpsManager getGps() {
        return mGps;
    }

    public BeaconsManager getBeaconsManager() {
        return mBeaconsManager;
    }

    public FacebookManager getFacebook() {
        return mFacebook;
    }

    public String getFacebookProfileId() {
        return mFacebook.getUserId();
    }

    public boolean isLoggedInFB() {
        return mFacebook.isLogged();
    }

    /**
     * Made at start whatever the build's VoIP keys; never null.
     */
    public VoIPManager getVoIP() {
        return mVoIP;
    }

    public Fonts getFonts() {
        return mFonts;
    }

    public StaticResources getStaticResources() {
        return mStaticResources;
    }

    /**
     * Typefaces by face name, loaded from assets/fonts/NAME.ttf or .otf and kept once loaded. A
     * face that is not bundled comes from the system.
     */
    public static class Fonts {
        private static final String FOLDER = "fonts";

        private final Context mContext;
        private final Map<String, Typeface> mCache = new HashMap<>();

        Fonts(Context context) {
            mContext = context;
        }

        public synchronized Typeface findFont(String face, boolean bold) {
            if (TextUtils.isEmpty(face)) {
                return bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            }
            String key = face + (bold ? "/b" : "");
            Typeface typeface = mCache.get(key);
            if (typeface == null) {
                typeface = loadAsset(face);
                if (typeface != null && bold) {
                    typeface = Typeface.create(typeface, Typeface.BOLD);
                } else if (typeface == null) {
                    typeface = Typeface.create(face, bold ? Typeface.BOLD : Typeface.NORMAL);
                }
                mCache.put(key, typeface);
            }
            return typeface;
        }

        private Typeface loadAsset(String face) {
            for (String ext : new String[] {".ttf", ".otf"}) {
                String path = FOLDER + "/" + face + ext;
                try {
                    mContext.getAssets().open(path).close();
                    return Typeface.createFromAsset(mContext.getAssets(), path);
                } catch (Exception e) {
                    // not bundled with this extension
                }
            }
            return null;
        }
    }

    /**
     * Names the resources bundled in the assets: the error template opened when no template can
     * be had, and the pictures it uses, found by guid in assets/error/pics.
     */
    public static class StaticResources {
        private static final String TEMPLATE = "error/template.xml";
        private static final String PICS = "error/pics";

        private final Set<String> mImages = new HashSet<>();

        StaticResources(Context context) {
            try {
                String[] files = context.getAssets().list(PICS);
                if (files != null) {
                    mImages.addAll(Arrays.asList(files));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public String getTemplate() {
            return TEMPLATE;
        }

        /**
         * The asset path of a bundled picture, tried as png, jpg and gif, or null.
         */
        public String getImage(String guid) {
            if (guid == null) {
                return null;
            }
            for (String ext : new String[] {".png", ".jpg", ".gif"}) {
                if (mImages.contains(guid + ext)) {
                    return PICS + "/" + guid + ext;
                }
            }
            return null;
        }
    }
}
