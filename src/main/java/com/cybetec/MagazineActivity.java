package com.cybetec;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.net.UrlQuerySanitizer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.cybetec.module.activity.ActivityCallbacks;
import com.cybetec.module.activity.ActivityModule;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.ui.Environment;
import com.cybetec.util.LogSystem;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.device.PermissionsChecker;

import java.util.Locale;
import java.util.Map;

public class MagazineActivity extends AppCompatActivity {

    public final static String EXTRA_COMMAND = "notification_command";

    public interface PermissionCallback {
        void onFinished(boolean success);
    }

    private static final int REQUEST_PERMISSION = 1;

    private NewManager mManager;
    private boolean mFromHome;
    private boolean mIsInit;
    private ActivityCallbacks mCallbacks;
    private PermissionCallback mPermissionCallback;

    @Override
    public void onCreate(Bundle bundle) {
        // Window features must be requested before content is added, so this precedes
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(bundle);

        getSupportActionBar().setElevation(0);
        getSupportActionBar().setTitle("");
        getSupportActionBar().hide();

        setOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        DeviceUtils.setWindowStatusBar(getWindow(), Preferences.getInstance().getStatusBar());

        // Black placeholder becomes the content view; the manager is given it in init below.
        ViewGroup placeholder = new FrameLayout(this);
        placeholder.setBackgroundColor(0xFF000000);
        setContentView(placeholder);

        // mCallbacks is set here and lifecycle methods use it without a null check, so this must
        // run in onCreate.
        ActivityModule activity = new ActivityModule(this);
        GaiaApp.module().attachActivity(activity);
        activity.onCreate(bundle);
        mCallbacks = activity;

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Tablets scale by density over 160 dpi, e.g. 320 dpi gives 2.0; phones scale by width,
        // e.g. 720 px gives 2.25.
        if (DeviceUtils.sIsTabletDevice) {
            Utils.sDimensionScale = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
            Utils.sFontScale = 1.5f;
        } else {
            // scale relative to a 320 pixel wide screen
            Utils.sDimensionScale = (float) metrics.widthPixels / 320;
            Utils.sFontScale = 1.4f;
        }

        Preferences.getInstance().onLaunch();

        mManager = NewManager.getInstance();
        mManager.init(this, placeholder);

        // updateScreenSize calls into mManager, so it must follow mManager.init.
        updateScreenSize();

        // Makes the first onStart report a launch from home; onStart clears it and onNewIntent
        // sets it again.
        mFromHome = true;

        AppsFlyerLib.getInstance().registerConversionListener(this, new AppsFlyerConversionListener() {

            @Override
            public void onInstallConversionDataLoaded(Map<String, String> data) {

            }

            @Override
            public void onInstallConversionFailure(String s) {

            }

            @Override
            public void onAppOpenAttribution(Map<String, String> data) {
                LogSystem.d(data.toString());
            }

            @Override
            public void onAttributionFailure(String s) {

            }
        });
        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCallbacks.onDestroy();
        GaiaApp.module().detachActivity();
    }

    /**
     * mIsInit gates onNewIntent; an intent arriving earlier is only stored with setIntent and
     * handled here through getIntent.
     */
    private void init() {
        mIsInit = true;
        checkIntent(getIntent());
        mManager.firstLaunch();
    }

    /**
     * Command priority: the module's own check, then the data URI, then the EXTRA_COMMAND extra.
     */
    private void checkIntent(Intent intent) {
        if (intent != null) {

            String command = GaiaApp.module().checkIntent(intent);

            if (command == null) {
                Uri data = intent.getData();

                if (data != null) {

                    UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(data.toString());
                    // An af_dp query value replaces the data URI; if parsing it throws, the
                    // original URI is kept.
                    String appLinkData = sanitizer.getValue("af_dp");
                    if (appLinkData != null) {
                        try {
                            data = Uri.parse(appLinkData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    String customScheme = getString(R.string.app_scheme);

                    if (Utils.belongToScheme(data, customScheme)) {
                        command = data.toString().replaceFirst(customScheme, "cmd");
                    }
                }
            }

            if (command == null) {
                command = intent.getStringExtra(EXTRA_COMMAND);
            }

            if (command != null) {
                mManager.handleCommandUrl(command);
            }
        }
    }

    public void onNewIntent(Intent intent) {
        LogSystem.d("onNewIntent " + intent + ", extras: " + intent.getExtras());
        mFromHome = true;
        setIntent(intent);
        if (!mIsInit) {
            return;
        }
        checkIntent(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return mManager.onMenuPressed();
        }

        return super.onKeyDown(keyCode, event);
    }

    public void setOrientation(int orientation) {
        // Requests orientation only when it differs from the current request.
        if (getRequestedOrientation() != orientation) {
            setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only orientation changes trigger a resize; updateScreenSize stores the new orientation
        // for the next comparison.
        if (Environment.getInstance().orientation != newConfig.orientation) {
            LogSystem.d("onConfigurationChanged: resize");
            updateScreenSize();
            mManager.resize();
        }
    }

    @Override
    public void onBackPressed() {
        // After exitApp mManager is null, so back falls through to the default behaviour.
        if (mManager != null) {
            mManager.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mCallbacks.onPause();
        GaiaApp.module().onPause();
        if (mManager != null) {
            mManager.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mCallbacks.onResume();
        GaiaApp.module().onResume();
        if (mManager != null) {
            mManager.resume();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mCallbacks.onStop();

        if (mManager != null) {
            mManager.onAppBackground();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        mCallbacks.onStart();

        if (mManager != null) {
            mManager.onAppForeground(mFromHome);
        }

        mFromHome = false;
    }

    /**
     * Destroys the manager and nulls it; the lifecycle methods null-check mManager afterwards.
     */
    public void exitApp() {
        LogSystem.d("exitApp");
        if (mManager != null) {
            mManager.destroy();
            mManager = null;
        }
        finish();
    }

    class AppRouter {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mCallbacks.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The module gets the result first and super runs only if it is not consumed; the manager
        // always gets it afterwards.
        if (!mCallbacks.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

        mManager.onActivityResult(requestCode, resultCode, data);
    }

    private Point getScreenSize() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        return size;
    }

    /**
     * Orientation is stored before the size so onConfigurationChanged compares against the latest
     * value.
     */
    private void updateScreenSize() {
        Environment.getInstance().orientation = getResources().getConfiguration().orientation;

        Point size = getScreenSize();

        Environment.getInstance().width = size.x;
        mManager.setScreenSize(size.x, size.y);
    }

    /**
     * The call is placed only after the CALL permission is granted; on denial nothing happens.
     */
    public void call(final String url) {
        checkPermission(new PermissionCallback() {
            @Override
            public void onFinished(boolean success) {
                if (success) {
                    callAfterPermissionCheck(url);
                }
            }
        }, PermissionsChecker.CALL);
    }

    private void callAfterPermissionCheck(String url) {
        if (PermissionsChecker.isGranted(this, PermissionsChecker.CALL)) {
            try {
                Intent intent = new Intent(Intent.ACTION_CALL);
                intent.setData(Uri.parse(url));
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean openBrowser(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns false when the package has no launch intent or the launch fails.
     */
    public boolean openAppByPackage(String packageName) {
        PackageManager pm = getPackageManager();
        Intent intent = pm.getLaunchIntentForPackage(packageName);

        if (intent != null) {
            try {
                startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    public void setBrightness(float val) {
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.screenBrightness = val;
        getWindow().setAttributes(layoutParams);
    }

    /**
     * Only one pending callback is kept, so a second request before the result replaces the first;
     * if already granted, the callback runs immediately.
     */
    public void checkPermission(PermissionCallback callback, String... permissions) {
        if (!PermissionsChecker.isGranted(this, permissions)) {
            mPermissionCallback = callback;
            ActivityCompat.requestPermissions(this, permissions, REQUEST_PERMISSION);
        } else {
            if (callback != null) {
                callback.onFinished(true);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION) {
            boolean granted = false;

            // Empty grantResults counts as denied; every permission must be granted for success.
            if (grantResults.length > 0) {
                granted = true;
                for (int i: grantResults) {
                    if (i != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
            }

            if (mPermissionCallback != null) {
                mPermissionCallback.onFinished(granted);
            }
        }

        // Cleared after any permission result, whatever the request code.
        mPermissionCallback = null;
    }

    public void openNavigator(double latitude, double longitude, String anyNavigatorUri,
            String mapWebUrl) {

        if (anyNavigatorUri == null) {
            // Locale.US keeps '.' as the decimal mark, e.g. 48.85, 2.35 gives
            // "geo:0,0?q=48.850000,2.350000".
            anyNavigatorUri = "geo:0,0?q=%f,%f";
        }

        Intent nav = new Intent(Intent.ACTION_VIEW,
                Uri.parse(String.format(Locale.US, anyNavigatorUri, latitude, longitude)));

        try {
            startActivity(nav);
        } catch (ActivityNotFoundException e) {
            // Falls back to the web map only when no app handles the navigator URI.
            if (mapWebUrl != null) {
                openBrowser(mapWebUrl);
            } else {
                e.printStackTrace();
            }
        }
    }
}
