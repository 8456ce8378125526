/*
 * Holds the single app-wide controller that loads a magazine template from downloaded files or
 * bundled assets, builds its page container in the activity's view tree, and keeps it updated.
 * getInstance must be followed by init, which supplies the activity, view container, background
 * thread and downloaders that the other methods use. Opening a template runs openTemplate(url,
 * needUpdate), an optional server update, a two-stage background parse and openTemplateContainer;
 * onMagPageOpened later removes the splash and the previous container. Timers release or refresh
 * the template after backgrounding. One template directory and etag cache serve picture, file,
 * epub and sound lookups, downloads, ads, media picking and location.
 */
package com.cybetec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.cybetec.billing.Billing;
import com.cybetec.billing.utils.Purchase;
import com.cybetec.billing.utils.SkuDetails;
import com.cybetec.epub.EpubBook;
import com.cybetec.epub.EpubUrl;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.media.MediaGlobal;
import com.cybetec.media.PlaylistVideoActivity;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.AppMessage;
import com.cybetec.model.FileUrl;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.AnalyticsEventInfo;
import com.cybetec.model.data.AnalyticsScreenInfo;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Picture;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.network.client.HttpClientTask;
import com.cybetec.network.client.HttpContentListener;
import com.cybetec.network.download.DownloadProgressListener;
import com.cybetec.network.download.DownloadResult;
import com.cybetec.network.download.EtagCache;
import com.cybetec.network.download.FilesDownloader;
import com.cybetec.network.download.HttpDownloadClient;
import com.cybetec.network.download.HttpDownloadClientTask;
import com.cybetec.network.download.HttpDownloadTaskListener;
import com.cybetec.network.download.ImagesDownloader;
import com.cybetec.network.download.ProgressListener;
import com.cybetec.network.request.RequestGet;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInVideoWatchLimit;
import com.cybetec.services.analytics.Analytics;
import com.cybetec.services.beacon.BeaconRegionData;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.location.GpsManager;
import com.cybetec.services.location.LocationService;
import com.cybetec.services.portal.Portal;
import com.cybetec.ui.Environment;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.ui.dialog.SelectDialog;
import com.cybetec.ui.dialog.WaitingDialog;
import com.cybetec.ui.view.DraggedLayout;
import com.cybetec.ui.view.SplashScreen;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.device.PermissionsChecker;
import com.cybetec.util.image.AssetBitmapLoader;
import com.cybetec.util.image.BitmapLoader;
import com.cybetec.util.image.FileBitmapLoader;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.thread.BackgroundMultiThread;
import com.cybetec.util.thread.IThread;
import com.google.ads.conversiontracking.AdWordsAutomatedUsageReporter;
import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.tapjoy.Tapjoy;
import com.testfairy.TestFairy;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewManager implements GpsManager.GpsChangeListener {

    /**
     * Public and static so other classes can read it; openTemplate and updateCurrentTemplate set
     * it back to false before each load.
     */
    public static boolean OFFLINE_MODE;

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; the media
     * dialog sends REQUEST_GALLERY_PHOTO for a gallery pick of either photos or videos.
     */
    private static final int REQUEST_GALLERY_PHOTO = 501;
    private static final int REQUEST_CAMERA_PHOTO = 502;
    private static final int REQUEST_VIDEO = 503;
    private static final int REQUEST_AUDIO = 504;
    private static final int REQUEST_GALLERY_VIDEO = 505;
    private static final int REQUEST_CAMERA_VIDEO = 506;
    private static final int REQUEST_PLACE = 507;

    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int; deleteOldPictures
     * removes matching files whose last modification is older than this.
     */
    private static final int KEEP_IMAGE_TIME = 7 * 24 * 60 * 60 * 1000; // 1 week

    /**
     * 5 * 60 * 1000 = 300,000 ms of background time before the release timer tears the template UI
     * down, unless the container asks to stay alive.
     */
    private static final int RELEASE_PERIOD = 5 * 60 * 1000;

    /**
     * Open types handed to openErrorTemplate and then to openFirstPage, selecting which page of
     * the bundled error template is shown.
     */
    private static final int PAGE_NO_CONNECTION = 1;
    private static final int PAGE_STOP_VERSION = 2;

    private static NewManager sInstance;

    /**
     * Lazily creates the instance on first call, with no locking. The instance keeps its fields
     * across activities, which is why init first clears any earlier container.
     */
    public static NewManager getInstance() {
        if (sInstance == null)
            sInstance = new NewManager();
        return sInstance;
    }

    /**
     * Guards iteration over mTemplateProgressListeners; a synchronized list alone does not protect
     * a for-each loop against a concurrent add or remove.
     */
    private final Object mProgressSyncObject = new Object();

    private MagazineActivity mContext;
    private ViewGroup mMainViewContainer;

    private SplashScreen mSplashScreen;

    private MagPageViewContainer mTemplateUIContainer;
    /**
     * Previous container, kept on screen while the new one opens its first page; onMagPageOpened
     * destroys and removes it.
     */
    private MagPageViewContainer mOldTemplateUIContainer;
    private Template mTemplateModel;
    private TemplateUrl mTemplateUrl;
    /**
     * Per-template directory <files>/<guid>/<edition>, set by openTemplate and used as the root
     * for control.xml, pictures, files and epubs.
     */
    private String mTemplateFilesDir;
    private String mTemplateGuid;
    /**
     * Etag cache stored as etag.ser in that directory; its entries also mark epubs as downloaded.
     */
    private EtagCache mTemplateEtagCache;

    private Timer mReleaseTimer;
    private Timer mRefreshTimer;
    /**
     * Set when the refresh timer fires while the container does not ask to stay alive;
     * onAppForeground then reloads the template if the app came back from background.
     */
    private boolean mRefreshOnResume;
    /**
     * True after the release timer tore down the UI; the next onAppForeground reloads the template
     * whatever the source of the return.
     */
    private boolean mIsReleased;

    private WaitingDialog mWaitingDialog;
    /**
     * False only while the place picker is open, so pause keeps the dialog; resume restores it to
     * true.
     */
    private boolean mDismissWaitingDialogOnPause = true;
    /**
     * Chosen by showSplashOnLoad and reused as the mode of the waiting dialog for the load that
     * follows.
     */
    private TaskRunMode mRunModeOnLoad;

    private BackgroundMultiThread mBackgroundThread;
    private FilesDownloader mFilesDownloader;
    private ImagesDownloader mImagesDownloader;
    private Analytics mAnalytics;
    private MediaPlayer mSoundsPlayer;

    /**
     * Keys are download URLs and back isDownloadTemplateInProgress. Threads are stored only for
     * epub downloads, so destroy can cancel them.
     */
    private Set<String> mDownloadingTemplates = new HashSet<>();
    private Map<String, IThread> mTemplateDownloadThreads = new HashMap<>();
    private List<ProgressListener> mTemplateProgressListeners = Collections.synchronizedList(new ArrayList<ProgressListener>());

    /**
     * Command received before any container existed; openTemplateContainer hands it to
     * openFirstPage once and then clears it.
     */
    private String mStartCmdUrl;

    /**
     * File URI of the camera target, kept across the camera activity so onActivityResult can pass
     * it to the container.
     */
    private Uri mPhotoUri;
    private boolean mBackAfterVideoFinished;

    /**
     * Window metrics from the layout listener in init: mWindowHeight is the largest visible height
     * seen, mLastWindowHeight the previous one, and their differences reveal the soft keyboard and
     * a hidden status bar.
     */
    private int mStatusBarHeight;
    private int mScreenHeight;
    private int mWindowHeight;
    private int mLastWindowHeight;
    private boolean mIsKeyboardOpened;
    /**
     * Draggable button added only in the reader flavor, when the open template is not the default
     * one.
     */
    private DraggedLayout mHomeButton;

    private View mAboveSplashScreen;
    private Map<String, InterstitialAd> mInterstitialAds = new HashMap<>();
    private Map<String, AdView> mBanners = new HashMap<>();
    /**
     * Ad keys recorded by callers through addGoodAd and addBadAd; only membership is tracked here.
     */
    private Set<String> mBadAds = new HashSet<>();
    private Set<String> mGoodAds = new HashSet<>();
    /**
     * Top padding added while an interstitial hides the status bar; onAdClosed removes it.
     */
    private int mInterstitialPadding;
    private boolean mIsInterstitialLoaded;

    /**
     * True while a template is reopened by a refresh; it is passed to openFirstPage and stops
     * openTemplate from clearing non-persistent fields.
     */
    private boolean mWasRefresh;
    /**
     * Once any container has been shown, resize recreates the splash without animation.
     */
    private boolean mWasTemplateEverShown;
    private long mLastUpdateTime;
    private long mLaunchTime;
    private List<TemplateUpdateListener> mTemplateUpdateListeners = new ArrayList<>();
    /**
     * Last known location permission state, compared on each resume to detect a change made
     * outside the app.
     */
    private boolean mIsGpsPermissionGranted;
    private View mPopupView;

    private NewManager() {

    }

    /**
     * Must run before any other method: it binds the manager to the activity, starts the
     * background thread that performInBackground feeds, creates the downloaders and analytics,
     * prunes old pictures, and registers the layout and GPS listeners.
     */
    public void init(MagazineActivity context, ViewGroup mainViewContainer) {
        // A container of an earlier activity is dropped, so that a launch command waits for the template.
        removeTemplateUIContainer();
        mContext = context;
        mMainViewContainer = mainViewContainer;
        mLaunchTime = System.currentTimeMillis();

        mBackgroundThread = new BackgroundMultiThread();
        mBackgroundThread.start(true);

        mImagesDownloader = new ImagesDownloader();
        mFilesDownloader = new FilesDownloader();

        mAnalytics = new Analytics();

        // Walks the whole files directory recursively, so the picture folders of every stored
        // template are pruned, not only the current one.
        deleteOldPictures(mContext.getFilesDir());

        MediaManager.getInstance().init(mContext);

        // Runs on each layout pass and turns visible-frame changes into keyboard and status-bar
        // events. Example: status bar 60, full height 1800; the keyboard shows and the height
        // drops to 1000, change = 800 > 60, so onKeyboardAppeared(top, 800); back at 1800 the
        // change is 0 and the keyboard counts as closed. A change between 1 and the bar height
        // fires neither.
        mMainViewContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                mContext.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
                // The first positive top inset is taken as the status bar height and is not
                // updated afterwards.
                if (r.top > 0 && mStatusBarHeight == 0) {
                    mStatusBarHeight = r.top;
                }
                int windowHeight = r.height();
                if (mWindowHeight > 0 && mLastWindowHeight != windowHeight) {
                    int change = mWindowHeight - windowHeight;
                    if (change > mStatusBarHeight) {
                        onKeyboardAppeared(r.top, change);
                    } else if (change == 0) {
                        onKeyboardDisappeared();
                    }
                }

                // An interstitial that hides the status bar shows as a frame starting at 0 whose
                // height grew by exactly the bar height; the content is then padded down by that
                // amount until onAdClosed clears it.
                if (mIsInterstitialLoaded && r.top == 0 && windowHeight - mLastWindowHeight == mStatusBarHeight) {
                    mInterstitialPadding = mStatusBarHeight;
                    mMainViewContainer.setPadding(0, mInterstitialPadding, 0, 0);
                }

                mLastWindowHeight = windowHeight;
                // Keeping the maximum makes mWindowHeight the keyboard-free reference; resize
                // resets it to 0 so the next layout learns it again.
                mWindowHeight = Math.max(windowHeight, mWindowHeight);
            }
        });
        // Captured here so checkGpsPermissionOnResume has a starting state to compare against.
        mIsGpsPermissionGranted = isGpsPermissionGranted();
        GaiaApp.module().getGps().setListener(this);
    }

    /**
     * Width goes straight to Environment; height is stored so updateHeight can recompute the
     * usable height when the status bar setting changes.
     */
    public void setScreenSize(int width, int height) {
        Environment.getInstance().width = width;
        mScreenHeight = height;
        updateHeight();
    }

    /**
     * Usable height is the screen height, minus the measured status bar when the template shows a
     * bar the device cannot overlay. Example: screen 1920, bar 72, statusBar 1, no overlay
     * support, so height = 1848.
     */
    private void updateHeight() {
        Environment.getInstance().height = mScreenHeight;

        int statusBar = Preferences.getInstance().getStatusBar();
        if (statusBar != 0) {
            if (!DeviceUtils.supportOverlaySystemBar()) {
                Environment.getInstance().height -= mStatusBarHeight;
            }
        }
    }

    /**
     * Called on size changes: resetting mWindowHeight stops the old maximum from looking like an
     * open keyboard, the splash is rebuilt for the new size, and the container relays the resize.
     */
    public void resize() {
        mWindowHeight = 0;
        if (mSplashScreen != null) {
            mSplashScreen.delete();
            mMainViewContainer.removeView(mSplashScreen);
            mSplashScreen = new SplashScreen(mContext, !mWasTemplateEverShown);
            mMainViewContainer.addView(mSplashScreen, 0);
        }
        if (mTemplateModel != null) {
            if (mTemplateUIContainer != null) {
                mTemplateUIContainer.resize();
            }
        }
    }

    /**
     * The waiting dialog is dismissed but the field is kept, so resume can show the same dialog
     * again.
     */
    public void pause() {
        if (mWaitingDialog != null && mDismissWaitingDialogOnPause)
            mWaitingDialog.dismiss();

        if (mTemplateUIContainer != null) {
            mTemplateUIContainer.pause();
        }

        MediaManager.getInstance().onPause();
    }

    public void resume() {
        // Shows the dialog kept by pause; after a place pick the flag was false, so nothing is
        // reshown and the default is restored for the next pause.
        if (mWaitingDialog != null && mDismissWaitingDialogOnPause)
            mWaitingDialog.show();
        mDismissWaitingDialogOnPause = true;

        if (mTemplateUIContainer != null) {
            mTemplateUIContainer.resume();
        }

        MediaManager.getInstance().onResume();
        checkGpsPermissionOnResume();
    }

    /**
     * Cancels a pending release. The template is reloaded if the release already ran, or if a
     * refresh fell due in background and this return really came from background.
     */
    public void onAppForeground(boolean fromBackground) {
        LogSystem.d("onAppForeground, fromHome = " + fromBackground);

        if (mReleaseTimer != null) {
            mReleaseTimer.cancel();
            mReleaseTimer = null;
        }

        if (mIsReleased || (mRefreshOnResume && fromBackground)) {
            updateCurrentTemplate();
            mIsReleased = false;
            mRefreshOnResume = false;
        }

        GaiaApp.module().getBeaconsManager().onAppForeground();
    }

    public void onAppBackground() {
        LogSystem.d("onAppBackground");
        startReleaseTimer();

        GaiaApp.module().getBeaconsManager().onAppBackground();
    }

    /**
     * Cancels any earlier timer and arms a new one; the local releaseTimer lets the posted task
     * check that no newer timer or foreground event replaced it.
     */
    private void startReleaseTimer() {
        if (mReleaseTimer != null) {
            mReleaseTimer.cancel();
        }

        final Timer releaseTimer = new Timer();
        mReleaseTimer = releaseTimer;
        mReleaseTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread. While the container asks to stay alive, the timer is
                // rearmed for another RELEASE_PERIOD. Otherwise mIsReleased and the view teardown
                // are posted to the UI thread, and skipped if this timer was cancelled meanwhile.
                if (shouldStayAlive()) {
                    startReleaseTimer();
                } else {
                    LogSystem.d("Release the app!");
                    mContext.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mReleaseTimer != releaseTimer) {
                                return;
                            }
                            mReleaseTimer = null;
                            mIsReleased = true;
                            release();
                        }
                    });
                }
            }
        }, RELEASE_PERIOD);
    }

    /**
     * bgRefreshTime is multiplied by 1000 and passed on as the delay in milliseconds; a value of 0
     * or no loaded template only cancels the current timer.
     */
    public void updateRefreshTimer() {
        int seconds = (mTemplateModel != null) ? (mTemplateModel.m.bgRefreshTime * 1000) : 0;
        startRefreshTimer(seconds);
    }

    /**
     * One-shot timer: when it fires and the container wants to stay alive it rearms with the same
     * delay, otherwise it only sets mRefreshOnResume; the reload itself happens in
     * onAppForeground.
     */
    private void startRefreshTimer(final int seconds) {
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
            mRefreshTimer = null;
        }
        // Any restart clears a refresh left pending by an earlier timer.
        mRefreshOnResume = false;
        if (seconds <= 0) {
            return;
        }

        mRefreshTimer = new Timer();
        mRefreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (shouldStayAlive()) {
                    startRefreshTimer(seconds);
                } else {
                    mRefreshOnResume = true;
                }
            }
        }, seconds);
    }

    /**
     * False whenever no container exists, so after a release the timers stop rearming.
     */
    private boolean shouldStayAlive() {
        return mTemplateUIContainer != null && mTemplateUIContainer.shouldStayAlive();
    }

    /**
     * With no template container, back leaves the app through the activity.
     */
    public void onBackPressed() {
        if (mTemplateUIContainer != null) {
            mTemplateUIContainer.onBackPressed();
        } else {
            mContext.exitApp();
        }
    }

    public boolean onMenuPressed() {
        return mTemplateUIContainer != null && mTemplateUIContainer.onMenuPressed();
    }

    /**
     * Only a changed value is saved and applied; updateHeight runs first so the Environment height
     * matches the new bar state before the dialog and window are adjusted.
     */
    public void setStatusBar(int statusBar) {
        if (statusBar != Preferences.getInstance().getStatusBar()) {
            Preferences.getInstance().setStatusBar(statusBar);
            updateHeight();
            if (mWaitingDialog != null) {
                mWaitingDialog.onFullscreenChanged();
            }
            DeviceUtils.setWindowStatusBar(mContext.getWindow(), statusBar);
        }
    }

    /**
     * Frees the UI after long background time but keeps mTemplateModel, which
     * updateCurrentTemplate needs later; the location service is stopped unless the template lets
     * it run in background (locationBgnd non-zero).
     */
    private void release() {
        removeTemplateUIContainer();
        showSplashScreen(false);
        if (mTemplateModel != null && mTemplateModel.m.locationBgnd == 0) {
            mContext.stopService(new Intent(mContext, LocationService.class));
        }
    }

    /**
     * Final teardown: the container, downloaders, background thread and every stored epub download
     * thread are stopped, then the model, timers, sound player, media and analytics; the GPS
     * listener set in init is cleared last.
     */
    public void destroy() {
        removeTemplateUIContainer();
        mImagesDownloader.dead();
        mFilesDownloader.dead();
        mBackgroundThread.dead();

        for (IThread threads : mTemplateDownloadThreads.values()) {
            threads.cancelCurrentTasks();
            threads.dead();
        }
        mTemplateDownloadThreads.clear();
        mDownloadingTemplates.clear();

        if (mTemplateModel != null) {
            if (mTemplateModel.m.locationBgnd == 0) {
                mContext.stopService(new Intent(mContext, LocationService.class));
            }
            mTemplateModel.destroy();
        }
        if (mRefreshTimer != null) {
            mRefreshTimer.cancel();
        }
        if (mReleaseTimer != null) {
            mReleaseTimer.cancel();
            mReleaseTimer = null;
        }
        if (mSoundsPlayer != null) {
            mSoundsPlayer.release();
            mSoundsPlayer = null;
        }
        MediaManager.getInstance().destroy();
        mAnalytics.destroy();
        GaiaApp.module().getGps().setListener(null);
    }

    /**
     * Destroys the container before detaching it, and also removes the home button, which belongs
     * to the same template.
     */
    private void removeTemplateUIContainer() {
        if (mTemplateUIContainer != null) {
            mTemplateUIContainer.destroy();
            mMainViewContainer.removeView(mTemplateUIContainer);
            mTemplateUIContainer = null;
        }
        if (mHomeButton != null) {
            mMainViewContainer.removeView(mHomeButton);
            mHomeButton = null;
        }
    }

    public MagazineActivity getContext() {
        return mContext;
    }

    public TemplateUrl getTemplateUrl() {
        return mTemplateUrl;
    }

    public String getTemplateFileDir() {
        return mTemplateFilesDir;
    }

    public MagPageViewContainer getTemplateUIContainer() {
        return mTemplateUIContainer;
    }

    public Template getTemplateModel() {
        return mTemplateModel;
    }

    public EtagCache getTemplateEtagCache() {
        return mTemplateEtagCache;
    }

    /**
     * Without a container the value is taken as 2, which drops any container and shows the splash;
     * 1 keeps the current page and waits with an hourglass; any other value waits with a front
     * dialog. mTemplateModel is read only when a container exists.
     */
    private void showSplashOnLoad(boolean anim) {
        int splashOnLoad = (mTemplateUIContainer != null) ? mTemplateModel.m.splashOnLoad :
                2;
        mRunModeOnLoad = TaskRunMode.FRONT;
        if (splashOnLoad == 2) {
            removeTemplateUIContainer();
            showSplashScreen(anim);

        } else if (splashOnLoad == 1) {
            mRunModeOnLoad = TaskRunMode.HOUR_GLASS;
        }
    }

    /**
     * Adds the splash at index 0, below views already in the main container; an existing splash is
     * reused.
     */
    private void showSplashScreen(boolean anim) {
        if (mSplashScreen == null) {
            mSplashScreen = new SplashScreen(mContext, anim);
            mMainViewContainer.addView(mSplashScreen, 0);
        }
    }

    /**
     * Light refresh that keeps the current model and container: listeners get wasChanges false and
     * the update flag, and on changes only control.xml is re-read into the model before the
     * container is refreshed.
     */
    public void quickUpdateTemplate() {
        if (mTemplateModel == null) {
            return;
        }

        showWaitingDialog(TaskRunMode.FRONT);
        TemplateUpdater updater = new TemplateUpdater(mTemplateUrl, mTemplateFilesDir, mTemplateEtagCache);
        updater.startQuick(new TemplateUpdater.TemplateUpdateListener() {
            @Override
            public void onUpdateSuccess(final boolean updated) {
                closeWaitingDialog();
                mLastUpdateTime = System.currentTimeMillis();
                for (TemplateUpdateListener listener : mTemplateUpdateListeners) {
                    listener.onUpdateFinished(null, false, updated);
                }
                if (updated) {
                    performInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // Data is reset before the new control data is added, so old initial
                            // values are not mixed with the fresh ones.
                            mTemplateModel.resetAllData();
                            try {
                                XmlPullParser controlParser = XmlPullParserFactory.newInstance().newPullParser();
                                File file = new File(mTemplateFilesDir, "control.xml");
                                InputStream controlStream = new FileInputStream(file);
                                try {
                                    controlParser.setInput(controlStream, null);
                                    mTemplateModel.addInitData(controlParser);
                                } finally {
                                    closeStream(controlStream);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                                closeWaitingDialog();
                            }
                        }
                    }, new CompleteListener() {
                        @Override
                        public void complete() {
                            mTemplateUIContainer.refreshAll();
                            Portal.getInstance().updateStatus(false, null);
                        }
                    });
                }
            }

            @Override
            public void onUpdateError(String message) {
                closeWaitingDialog();
            }
        });
    }

    public void updateCurrentTemplate() {
        if (mTemplateModel == null) {
            return;
        }
        OFFLINE_MODE = false;
        showSplashOnLoad(false);
        showWaitingDialog(mRunModeOnLoad);
        updateCurrentTemplateFiles(new TemplateUpdateListener() {
            @Override
            public void onUpdateFinished(String error, boolean was304, boolean wasChanges) {
                closeWaitingDialog();

                // The two flags are merged, so a true in either one leads to a full openTemplate.
                wasChanges = was304 || wasChanges;

                // While the error template is shown, a successful update replaces it with the real
                // template and a failure shows the no-connection page again.
                if (mTemplateModel.isErrorTemplate) {
                    if (error != null) {
                        FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, error);
                        openErrorTemplate(PAGE_NO_CONNECTION);
                    } else {
                        openTemplate();
                    }

                } else if (error != null) {
                    FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, error);
                    openErrorTemplate(PAGE_NO_CONNECTION);

                } else if (wasChanges || mTemplateUIContainer == null) {
                    mWasRefresh = true;
                    openTemplate();
                    Portal.getInstance().updateStatus(false, null);
                } else {
                    // Nothing changed and a container exists: the container only reopens its first
                    // page, with the refresh flag set for that one call.
                    mWasRefresh = true;
                    mTemplateUIContainer.openFirstPage(1, null, mWasRefresh);
                    mWasRefresh = false;
                    Portal.getInstance().updateStatus(false, null);
                }
            }
        });
    }

    /**
     * Runs a full TemplateUpdater pass on the current directory. On success the registered
     * listeners and then the given listener are told; on error only the given listener is, with
     * the message.
     */
    private void updateCurrentTemplateFiles(final TemplateUpdateListener listener) {
        TemplateUpdater updater = new TemplateUpdater(mTemplateUrl, mTemplateFilesDir, mTemplateEtagCache);
        updater.start(new TemplateUpdater.TemplateUpdateListener() {
            @Override
            public void onUpdateSuccess(boolean wasChanges) {
                mLastUpdateTime = System.currentTimeMillis();
                for (TemplateUpdateListener listener : mTemplateUpdateListeners) {
                    listener.onUpdateFinished(null, wasChanges, wasChanges);
                }
                if (listener != null) {
                    listener.onUpdateFinished(null, wasChanges, wasChanges);
                }
            }

            @Override
            public void onUpdateError(String message) {
                if (listener != null) {
                    listener.onUpdateFinished(message, false, false);
                }
            }
        });
    }

    public void addTemplateUpdateListener(TemplateUpdateListener listener) {
        mTemplateUpdateListeners.add(listener);
    }

    public void removeTemplateUpdateListener(TemplateUpdateListener listener) {
        mTemplateUpdateListeners.remove(listener);
    }

    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }

    /**
     * Commands arriving before a container exists are stored; only the latest is kept, and
     * openTemplateContainer applies it.
     */
    public void handleCommandUrl(String cmdUrl) {
        if (mTemplateUIContainer == null) {
            mStartCmdUrl = cmdUrl;
        } else {
            mTemplateUIContainer.handleCommandUrl(cmdUrl, null);
        }
    }

    /**
     * Entry point on launch. Outside draft mode the per-device settings.json is fetched first; its
     * optional template link replaces the default template and its services value replaces the
     * services host. Bad JSON or a failed request still opens the default template with an update.
     */
    public void firstLaunch() {
        showSplashOnLoad(true);

        if (BuildConfig.TEMPLATE == TemplateMode.DRAFT) {
            // Draft mode: skip the settings check
            openTemplate(TemplateUrl.createDefault(), true);

        } else {
            showWaitingDialog(TaskRunMode.HOUR_GLASS);
            // Built from the services URL, the device class (tablet or cell), the package id and
            // the app version.
            String url = String.format("%s/versions/android/%s/%s/%s/settings.json", Config.getServicesURL(),
                    DeviceUtils.sIsTabletDevice ? "tablet" : "cell", "com.example.magazine", DeviceUtils.sVersion);
            LogSystem.d("Check settings: " + url);
            new HttpClientTask(new RequestGet(url)).start(new HttpContentListener() {
                @Override
                public void onHttpTaskSuccess(String result) {
                    closeWaitingDialog();
                    try {
                        JSONObject json = new JSONObject(result);
                        String templateHTML = ParseUtils.optString(json, "template");
                        if (templateHTML != null) {
                            TemplateUrl templateUrl = TemplateUrl.fromHtmlLink(templateHTML);
                            if (templateUrl != null) {
                                LogSystem.d("Use custom template: " + templateUrl);
                                TemplateUrl.setDefaultTemplate(templateUrl);
                            }
                        }

                        String services = ParseUtils.optString(json, "services");
                        if (services != null) {
                            Config.setServicesHost(services);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    openTemplate(TemplateUrl.createDefault(), true);
                }

                @Override
                public void onHttpTaskFailure(int status, String error) {
                    closeWaitingDialog();
                    openTemplate(TemplateUrl.createDefault(), true);
                }
            });
        }
    }

    /**
     * Switches to a template. Invalid URLs are ignored. External collection downloads are stopped,
     * the directory and etag cache move to <files>/<guid>/<edition>, and then the files are
     * updated from the server, the error page is shown for a missing local copy, or the local copy
     * is opened.
     */
    public void openTemplate(final TemplateUrl templateUrl, final boolean needUpdate) {
        if (!templateUrl.isValid) {
            return;
        }

        ExternalCollectionsManager collections = (ExternalCollectionsManager)
                ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS);
        collections.cancelDownloading();

        LogSystem.d("open template " + templateUrl);

        mWasRefresh = false;

        // The splash animates on the first open or when the same URL is reopened; switching to
        // another template shows it without animation.
        boolean anim = mTemplateUrl == null || mTemplateUrl.equals(templateUrl);
        showSplashOnLoad(anim);

        mTemplateUrl = templateUrl;
        String filesDir = mContext.getFilesDir().getPath() + "/" + mTemplateUrl.guid + "/" + mTemplateUrl.edition;
        mTemplateFilesDir = filesDir;
        File etagFile = new File(filesDir, "etag.ser");
        mTemplateEtagCache = new EtagCache(etagFile);

        // The services host and module are told only on a real switch between guids, not on the
        // first open while mTemplateGuid is still null.
        if (!TextUtils.equals(mTemplateGuid, mTemplateUrl.guid)) {
            if (mTemplateGuid != null) {
                Config.setServicesHost(mTemplateUrl.host);
                GaiaApp.module().onTemplateChanged(mTemplateUrl);
            }
            mTemplateGuid = mTemplateUrl.guid;
        }

        final File templateFile = new File(filesDir, mTemplateUrl.getTemplateFilename());
        final File controlFile = new File(filesDir, "control.xml");

        OFFLINE_MODE = false;
        // With an update, the files are opened only after the updater finishes; an error message
        // is stored in LAST_ERROR for the error page.
        if (needUpdate) {
            showWaitingDialog(mRunModeOnLoad);
            updateCurrentTemplateFiles(new TemplateUpdateListener() {
                @Override
                public void onUpdateFinished(String error, boolean wasChanges, boolean was304) {
                    closeWaitingDialog();
                    if (error != null) {
                        FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, error);
                        openErrorTemplate(PAGE_NO_CONNECTION);
                    } else {
                        openTemplate();
                    }
                }
            });

        } else if (!templateFile.exists() || !controlFile.exists()) {
            // Without an update, a missing template or control.xml means there is no usable local
            // copy; LAST_ERROR is cleared because no request failed.
            FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, null);
            openErrorTemplate(PAGE_NO_CONNECTION);

        } else {
            openTemplate();
        }
    }

    /**
     * Replaces the model with one marked as error template and parses the bundled asset template
     * in the background; the container then opens on the given page, after the splash animation if
     * a splash is shown.
     */
    private void openErrorTemplate(final int page) {
        if (mTemplateModel != null) {
            mTemplateModel.destroy();
        }
        mTemplateModel = new Template();
        mTemplateModel.isErrorTemplate = true;
        showWaitingDialog(TaskRunMode.FRONT);
        performInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String template = GaiaApp.module().getStaticResources().getTemplate();
                    InputStream is = mContext.getAssets().open(template);
                    XmlPullParser templateParser = XmlPullParserFactory.newInstance().newPullParser();
                    templateParser.setInput(is, null);
                    mTemplateModel.updateTemplateAttrs(templateParser);
                    mTemplateModel.updateTemplateData(templateParser);
                    mTemplateModel.updateTemplatePages(templateParser);
                    is.close();

                } catch (Exception e) {
                    e.printStackTrace();
                    closeWaitingDialog();
                }
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                setStatusBar(mTemplateModel.m.statusBar);
                if (mSplashScreen != null) {
                    mSplashScreen.setAnimCompleteListener(new CompleteListener() {
                        @Override
                        public void complete() {
                            closeWaitingDialog();
                            openTemplateContainer(page);
                        }
                    });
                } else {
                    closeWaitingDialog();
                    openTemplateContainer(page);
                }
            }
        });
    }

    /**
     * Loads the downloaded template in two background stages on one parser: stage one reads only
     * the attributes, so the stop version can be checked before anything else is parsed; stage two
     * reads data, control.xml and pages. The old model is destroyed first and replaced by an empty
     * one.
     */
    private void openTemplate() {
        final Template oldTemplateModel = mTemplateModel;

        if (oldTemplateModel != null) {
            oldTemplateModel.destroy();
        }
        mTemplateModel = new Template();

        showWaitingDialog(mRunModeOnLoad);

        final XmlPullParser templateParser;
        // One-element arrays let the anonymous stage classes share the stream and the failure
        // flag; the stream stays open between stages because the parser keeps reading from it.
        final InputStream[] templateStream = new InputStream[1];
        final boolean[] attrsFailed = new boolean[1];
        try {
            templateParser = XmlPullParserFactory.newInstance().newPullParser();

        } catch (Exception e) {
            e.printStackTrace();
            closeWaitingDialog();
            return;
        }

        performInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(mTemplateFilesDir, mTemplateUrl.getTemplateFilename());
                    templateStream[0] = new FileInputStream(file);
                    templateParser.setInput(templateStream[0], null);
                    mTemplateModel.updateTemplateAttrs(templateParser);

                } catch (Exception e) {
                    e.printStackTrace();
                    attrsFailed[0] = true;
                    closeWaitingDialog();
                }
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                // On a failure or a stop version the stream is closed here, since stage two and
                // its finally block never run.
                if (attrsFailed[0]) {
                    closeStream(templateStream[0]);
                    openErrorTemplate(PAGE_NO_CONNECTION);
                    return;
                }
                if (mTemplateModel.m.stopVersion != null) {
                    // If the running app's integer version is lower than the template's stop
                    // version after appVersion2Int, the stop-version page opens instead of the
                    // template.
                    int stopVersion = DeviceUtils.appVersion2Int(mTemplateModel.m.stopVersion);
                    if (DeviceUtils.sIntVersion < stopVersion) {
                        closeStream(templateStream[0]);
                        openErrorTemplate(PAGE_STOP_VERSION);
                        return;
                    }
                }

                performInBackground(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Order matters: the parser continues where attribute parsing stopped
                            // and reads data, then control.xml adds the initial data, then pages
                            // follow from the same template stream.
                            mTemplateModel.updateTemplateData(templateParser);

                            XmlPullParser controlParser = XmlPullParserFactory.newInstance().newPullParser();
                            File file = new File(mTemplateFilesDir, "control.xml");
                            InputStream controlStream = new FileInputStream(file);
                            try {
                                controlParser.setInput(controlStream, null);
                                mTemplateModel.addInitData(controlParser);
                            } finally {
                                closeStream(controlStream);
                            }

                            mTemplateModel.updateTemplatePages(templateParser);

                        } catch (Exception e) {
                            e.printStackTrace();
                            // Errors close the waiting dialog; the finally block closes the
                            // template stream in every case.
                            closeWaitingDialog();
                        } finally {
                            closeStream(templateStream[0]);
                        }
                    }
                }, new CompleteListener() {
                    @Override
                    public void complete() {
                        // Applies the template's status bar setting before the container is built,
                        // so the window and Environment height match it.
                        setStatusBar(mTemplateModel.m.statusBar);

                        // The sounds that taps play are downloaded to files/ (playSound plays them from there).
                        List<FileUrl> sounds = new ArrayList<>();
                        for (String id : mTemplateModel.soundTaps) {
                            Data data = mTemplateModel.getData(id);
                            // Each sound tap's data item supplies a URL in tag value 7; items
                            // without data or without a valid URL are skipped.
                            FileUrl sound = data != null ? FileUrl.create(data.getTagValue(7)) : null;
                            if (sound != null) {
                                sounds.add(sound);
                            }
                        }
                        loadFiles(sounds);

                        // Analytics and the third-party services are set up again only when the
                        // template id differs from the previous model's, so refreshing the same
                        // template does not reconnect them.
                        if (oldTemplateModel == null || !TextUtils.equals(oldTemplateModel.m.id, mTemplateModel.m.id)) {
                            mAnalytics.update(mContext, mTemplateModel.m.analyticsId,
                                    mTemplateModel.m.appsFlyerDeveloperID);
                            if (mTemplateModel.m.tapjoyKey != null) {
                                Tapjoy.connect(mContext, mTemplateModel.m.tapjoyKey);
                                Tapjoy.setDebugEnabled(false);
                            }
                            if (mTemplateModel.m.adWordsId != null) {
                                // adWordsId holds semicolon-separated fields: index 0 is the
                                // conversion id, 1 the label, 2 the value, and 3 is 1 when the
                                // conversion is repeatable.
                                String[] adWords = mTemplateModel.m.adWordsId.split(";");
                                String id = adWords[0];
                                enableAdWordsReporting(id);
                                boolean repeatable = ParseUtils.parseInteger(adWords[3], 0) == 1;
                                trackConversion(id, adWords[1], adWords[2], repeatable);
                            }
                            if (mTemplateModel.m.testFairy != null) {
                                TestFairy.begin(mContext, mTemplateModel.m.testFairy);
                            }
                        }

                        // Only one permission request is answered at a time, so the beacon
                        // regions, which need the same permission, start after the location answer.
                        final ArrayList<BeaconRegionData> beaconRegions = mTemplateModel.getBeaconRegions();
                        CompleteListener startBeacons = beaconRegions.isEmpty() ? null : new CompleteListener() {
                            @Override
                            public void complete() {
                                updateBeaconRegions(beaconRegions);
                            }
                        };
                        startLocationService(startBeacons);
                        // With locationService 0, startLocationService only stops the service and
                        // never calls back, so beacons start here directly.
                        if (mTemplateModel.m.locationService == 0 && startBeacons != null) {
                            startBeacons.complete();
                        }

                        // Non-persistent fields are cleared only on a fresh open, so a refresh
                        // keeps values entered during the session.
                        if (!mWasRefresh && mTemplateModel.m.notPersistentFields != null) {
                            FieldManager.getInstance().clearFields(mTemplateModel.m.notPersistentFields);
                        }
                        if (mTemplateModel.m.defaultFieldsValues != null) {
                            FieldManager.getInstance().setFieldDefaultValues(mTemplateModel.m.defaultFieldsValues);
                        }

                        if (mSplashScreen != null) {
                            mSplashScreen.setAnimCompleteListener(new CompleteListener() {
                                @Override
                                public void complete() {
                                    closeWaitingDialog();
                                    openTemplateContainer(1);
                                }
                            });
                        } else {
                            closeWaitingDialog();
                            openTemplateContainer(1);
                        }

                        // Once per calendar day the video watch limit plug-in is reset. Example:
                        // last open at 23:50 on day 40 and now 00:10 on day 41 gives newDay true;
                        // a stored -1 also counts as a new day.
                        boolean newDay;
                        long time = Preferences.getInstance().getLastTemplateTime();
                        long now = System.currentTimeMillis();

                        if (time == -1) {
                            newDay = true;

                        } else {
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTimeInMillis(time);
                            int lastDay = calendar.get(Calendar.DAY_OF_YEAR);

                            calendar.setTimeInMillis(now);
                            int day = calendar.get(Calendar.DAY_OF_YEAR);

                            newDay = lastDay != day;
                        }

                        if (newDay) {
                            GMPlugIn videoLimit = ExternalManagers.getPlugIn(GMPlugInVideoWatchLimit.class);
                            if (videoLimit != null) {
                                ((GMPlugInVideoWatchLimit) videoLimit).zeroWatchLimit();
                            }
                        }
                        // Stored after every completed open, including repeats on the same day.
                        Preferences.getInstance().setLastTemplateTime(now);
                    }
                });
            }
        });
    }

    /**
     * locationService 0 stops the service; otherwise the template's location settings go into the
     * intent extras, and the service starts and onComplete runs only after the location permission
     * is granted. A denial runs nothing.
     */
    private void startLocationService(final CompleteListener onComplete) {
        final Intent startService = new Intent(mContext, LocationService.class);
        if (mTemplateModel.m.locationService == 0) {
            mContext.stopService(startService);

        } else {
            startService.putExtra("life_mode", mTemplateModel.m.locationBgnd);
            startService.putExtra("accuracy", mTemplateModel.m.locationService);
            startService.putExtra("time", mTemplateModel.m.locationTime);
            startService.putExtra("url", mTemplateModel.m.uploadLocation);
            startService.putExtra("devices", mTemplateModel.m.deviceList);
            startService.putExtra("frequency", mTemplateModel.m.uploadFrequency);
            mContext.checkPermission(new MagazineActivity.PermissionCallback() {
                @Override
                public void onFinished(boolean granted) {
                    if (granted) {
                        mContext.startService(startService);
                        if (onComplete != null) {
                            onComplete.complete();
                        }
                    }
                }
            }, PermissionsChecker.LOCATION);
        }
    }

    /**
     * Builds a new container for the current model and adds it on top while the old one stays
     * until onMagPageOpened. The refresh timer is rearmed from the new model, and a queued command
     * URL reaches openFirstPage once.
     */
    private void openTemplateContainer(final int openType) {
        updateRefreshTimer();

        mOldTemplateUIContainer = mTemplateUIContainer;

        updateHeight();
        mTemplateUIContainer = new MagPageViewContainer(mContext, mTemplateModel);
        mWasTemplateEverShown = true;
        mMainViewContainer.addView(mTemplateUIContainer);

        mTemplateUIContainer.openFirstPage(openType, mStartCmdUrl, mWasRefresh);
        mStartCmdUrl = null;

        // The reader flavor adds a floating home button whenever a non-default template is open:
        // store returns to the default template with an update, debug toggles borders and rebuilds
        // the views, and visible hides the button for 5000 ms.
        if (BuildFlavor.GAIA_READER.isCurrent()) {
            TemplateUrl defaultTemplate = TemplateUrl.createDefault();
            if (!TextUtils.equals(defaultTemplate.guid, mTemplateGuid)) {
                mHomeButton = new DraggedLayout(mContext);
                mHomeButton.setListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switch (v.getId()) {
                            case DraggedLayout.HOME_BUTTON_STORE_ID: {
                                // back to the default template
                                mImagesDownloader.cancelCurrentTasks();
                                openTemplate(defaultTemplate, true);
                                break;
                            }
                            case DraggedLayout.HOME_BUTTON_DEBUG_ID: {
                                // toggle debug borders
                                Config.DEBUG_BORDERS = !Config.DEBUG_BORDERS;
                                mTemplateUIContainer.recreateAll(null);
                                break;
                            }
                            case DraggedLayout.HOME_BUTTON_VISIBLE_ID: {
                                // hide the button for 5 seconds
                                mHomeButton.setVisibility(View.GONE);
                                new Timer().schedule(new TimerTask() {
                                    @Override
                                    public void run() {
                                        // The timer runs off the UI thread, so visibility is
                                        // restored through post on the button.
                                        mHomeButton.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mHomeButton.setVisibility(View.VISIBLE);
                                            }
                                        });
                                    }
                                }, 5000);
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                });
                mMainViewContainer.addView(mHomeButton);
            }
        }
    }

    /**
     * A template counts as downloaded when the etag.ser in its own directory has an entry for
     * "template"; that cache is read from the given template's folder, not the current one.
     */
    public boolean isTemplateDownloaded(TemplateUrl templateUrl) {
        String filesDir = mContext.getFilesDir().getPath() + "/" + templateUrl.guid + "/" + templateUrl.edition;
        File etagFile = new File(filesDir, "etag.ser");
        EtagCache etagCache = new EtagCache(etagFile);
        return etagCache.getEtagInfo("template") != null;
    }

    public void archiveTemplate(TemplateUrl templateUrl) {
        if (!isTemplateDownloaded(templateUrl)) {
            return;
        }
        final String filesDir = mContext.getFilesDir().getPath() + "/" + templateUrl.guid + "/" + templateUrl.edition;
        File etagFile = new File(filesDir, "etag.ser");
        // Deleting the etag file first makes isTemplateDownloaded false at once, while the
        // directory is removed later on the background thread.
        etagFile.delete();

        mBackgroundThread.performTask(new Runnable() {
            @Override
            public void run() {
                Utils.deleteDir(new File(filesDir));
            }
        }, null);
        mTemplateUIContainer.refreshNormalMainPage();
    }

    /**
     * Downloads another template into its own directory without opening it; start, progress and
     * finish are reported to the progress listeners keyed by the template URL.
     */
    public void downloadTemplate(final TemplateUrl templateUrl) {
        if (isTemplateDownloaded(templateUrl)) {
            return;
        }

        // No stop version check

        final TemplateUrl currentUrl = mTemplateUrl;

        String filesDir = mContext.getFilesDir().getPath() + "/" + templateUrl.guid + "/" + templateUrl.edition;
        File etagFile = new File(filesDir, "etag.ser");
        EtagCache cache = new EtagCache(etagFile);

        onDownloadTemplateStarted(templateUrl.url);

        TemplateUpdater updater = new TemplateUpdater(templateUrl, filesDir, cache);
        updater.setProgressListener(new DownloadProgressListener() {
            @Override
            public void onProgress(int progress) {
                onDownloadTemplateProgressChanged(templateUrl.url, progress);
            }
        });
        updater.start(new TemplateUpdater.TemplateUpdateListener() {
            @Override
            public void onUpdateSuccess(boolean wasChanges) {
                onDownloadTemplateFinished(templateUrl.url);

                // The main page refreshes only if no other template was opened meanwhile; the
                // check compares the TemplateUrl object by reference.
                if (mTemplateUrl == currentUrl) {
                    mTemplateUIContainer.refreshNormalMainPage();
                }
            }

            @Override
            public void onUpdateError(String message) {
                onDownloadTemplateFinished(templateUrl.url);
            }
        });
    }

    /**
     * Epubs live under the current template's directory and count as downloaded when the current
     * etag cache has an entry for the epub name.
     */
    public boolean isEpubDownloaded(EpubUrl epubUrl) {
        return mTemplateEtagCache.getEtagInfo(epubUrl.name) != null;
    }

    /**
     * The book's reading preferences and etag entry are cleared before the background deletion, so
     * the book reads as not downloaded straight away.
     */
    public void archiveEpub(final EpubUrl epubUrl) {
        if (!isEpubDownloaded(epubUrl)) {
            return;
        }

        String prefsName = EpubBook.getPrefsName(epubUrl.name);
        SharedPreferences preferences = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        preferences.edit().clear().commit();

        mTemplateEtagCache.putEtagInfo(epubUrl.name, null);

        mBackgroundThread.performTask(new Runnable() {
            @Override
            public void run() {
                Utils.deleteDir(new File(mTemplateFilesDir, epubUrl.name));
            }
        }, null);
        mTemplateUIContainer.refreshNormalMainPage();
    }

    /**
     * Downloads the epub to <template dir>/<name> on its own task thread, registered under the
     * epub URL so destroy can cancel it. The main page refreshes right after the start and again
     * at the end, so it can show the in-progress state and then the result.
     */
    public void downloadEpub(final EpubUrl epubUrl) {
        if (isEpubDownloaded(epubUrl)) {
            return;
        }

        // No stop version check
        LogSystem.d("download epub " + epubUrl);

        String path = mTemplateFilesDir + "/" + epubUrl.name;

        HttpDownloadClient client = new HttpDownloadClient();
        client.setUrl(epubUrl.url);
        client.setPath(path);
        client.setProgressListener(new DownloadProgressListener() {
            @Override
            public void onProgress(int progress) {
                onDownloadTemplateProgressChanged(epubUrl.url, progress);
            }
        });
        final HttpDownloadClientTask task = new HttpDownloadClientTask(client);

        onDownloadTemplateStarted(task, epubUrl.url);

        task.start(new HttpDownloadTaskListener() {
            @Override
            public void onDownloadFinished(DownloadResult result) {
                onDownloadTemplateFinished(task, epubUrl.url);
                if (result.success) {
                    // The stored etag is what marks the book as downloaded (isEpubDownloaded).
                    mTemplateEtagCache.putEtagInfo(epubUrl.name, result.etag != null ? result.etag : epubUrl.url);
                }

                mTemplateUIContainer.refreshNormalMainPage();

                // After a failure, whatever lies at the target path is deleted in the background.
                if (!result.success) {
                    mBackgroundThread.performTask(new Runnable() {
                        @Override
                        public void run() {
                            Utils.deleteDir(new File(mTemplateFilesDir, epubUrl.name));
                        }
                    }, null);
                }
            }
        });

        mTemplateUIContainer.refreshNormalMainPage();
    }

    public void addTemplateProgressListener(ProgressListener listener) {
        synchronized (mProgressSyncObject) {
            mTemplateProgressListeners.add(listener);
        }
    }

    public void removeTemplateProgressListener(ProgressListener listener) {
        synchronized (mProgressSyncObject) {
            mTemplateProgressListeners.remove(listener);
        }
    }

    /**
     * Listeners are told under the lock, then the key is marked as downloading and its thread
     * kept, so destroy can cancel it and the finish handler can end it.
     */
    private void onDownloadTemplateStarted(IThread thread, String key) {
        synchronized (mProgressSyncObject) {
            for (ProgressListener listener : mTemplateProgressListeners) {
                if (key.equals(listener.key)) {
                    listener.started();
                }
            }
        }
        mDownloadingTemplates.add(key);
        mTemplateDownloadThreads.put(key, thread);
    }

    private void onDownloadTemplateStarted(String key) {
        synchronized (mProgressSyncObject) {
            for (ProgressListener listener : mTemplateProgressListeners) {
                if (key.equals(listener.key)) {
                    listener.started();
                }
            }
        }
        mDownloadingTemplates.add(key);
    }

    /**
     * Ends the task's thread and forgets the key, so isDownloadTemplateInProgress turns false.
     */
    private void onDownloadTemplateFinished(IThread thread, String key) {
        synchronized (mProgressSyncObject) {
            for (ProgressListener listener : mTemplateProgressListeners) {
                if (key.equals(listener.key)) {
                    listener.finished();
                }
            }
        }
        thread.dead();
        mTemplateDownloadThreads.remove(key);
        mDownloadingTemplates.remove(key);
    }

    private void onDownloadTemplateFinished(String key) {
        synchronized (mProgressSyncObject) {
            for (ProgressListener listener : mTemplateProgressListeners) {
                if (key.equals(listener.key)) {
                    listener.finished();
                }
            }
        }
        mDownloadingTemplates.remove(key);
    }

    /**
     * Progress values go only to listeners whose key equals the download URL.
     */
    private void onDownloadTemplateProgressChanged(String key, int progress) {
        synchronized (mProgressSyncObject) {
            for (ProgressListener listener : mTemplateProgressListeners) {
                if (key.equals(listener.key)) {
                    listener.progress(progress);
                }
            }
        }
    }

    public boolean isDownloadTemplateInProgress(String key) {
        return mDownloadingTemplates.contains(key);
    }

    /**
     * Called once the new container shows its first page: the splash is removed (an animated one
     * is hidden first and detached 1000 ms later) and the previous container is destroyed.
     */
    public void onMagPageOpened() {
        if (mSplashScreen != null) {
            mSplashScreen.delete();
            if (mSplashScreen.isAnimated()) {
                mSplashScreen.setVisibility(View.GONE);
                final View splashScreen = mSplashScreen;
                splashScreen.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mMainViewContainer.removeView(splashScreen);
                    }
                }, 1000);
            } else {
                mMainViewContainer.removeView(mSplashScreen);
            }
            mSplashScreen = null;
        }
        if (mOldTemplateUIContainer != null) {
            mOldTemplateUIContainer.destroy();
            mMainViewContainer.removeView(mOldTemplateUIContainer);
            mOldTemplateUIContainer = null;
        }
    }

    /**
     * Background parsing and deletions all share the one thread started in init; the completion
     * listener is passed along unchanged.
     */
    public void performInBackground(Runnable task, CompleteListener complete) {
        mBackgroundThread.performTask(task, complete);
    }

    /**
     * Tolerates null, for streams that were never opened, and only logs close errors.
     */
    private static void closeStream(InputStream stream) {
        if (stream == null) {
            return;
        }
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void addImageUpdateListener(String guidId, ImagesDownloader.ImageUpdateListener listener) {
        mImagesDownloader.addImageListener(guidId, listener);
    }

    public void removeImageUpdateListener(ImagesDownloader.ImageUpdateListener listener) {
        mImagesDownloader.removeImageListener(listener);
    }

    /**
     * A large-picture PDF is returned only when it exists and its download is not running at the
     * moment.
     */
    public File findPdfFile(String picGuid) {
        File file = new File(mTemplateFilesDir + "/pic-large/" + picGuid + ".pdf");
        return file.exists() && !mImagesDownloader.isNowDownloading(picGuid) ? file : null;
    }

    public BitmapLoader findLargePicture(String picGuid) {
        return findPicture(picGuid, false);
    }

    public BitmapLoader findSmallPicture(String picGuid) {
        return findPicture(picGuid, true);
    }

    /**
     * Lookup order: a bundled asset for the guid, then, unless the picture is downloading, a .jpg,
     * .png or .gif in pic-small or pic-large of the current template. Null means no copy is
     * available now.
     */
    public BitmapLoader findPicture(String picGuid, boolean small) {
        String assetPath = GaiaApp.module().getStaticResources().getImage(picGuid);
        if (assetPath != null) {
            return new AssetBitmapLoader(mContext, assetPath);

        } else if (!mImagesDownloader.isNowDownloading(picGuid)) {
            String folder = small ? "/pic-small/" : "/pic-large/";
            File file = new File(mTemplateFilesDir + folder + picGuid + ".jpg");
            File png = new File(mTemplateFilesDir + folder + picGuid + ".png");
            File gif = new File(mTemplateFilesDir + folder + picGuid + ".gif");

            if (file.exists()) {
                return new FileBitmapLoader(file);
            } else if (png.exists()) {
                return new FileBitmapLoader(png);
            } else if (gif.exists()) {
                return new FileBitmapLoader(gif);
            }
        }
        return null;
    }

    /**
     * Recursively deletes .pdf files and names ending in jpg or png that are older than
     * KEEP_IMAGE_TIME; other files and the directories stay.
     */
    private static void deleteOldPictures(File dir) {
        if (dir == null || !dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                deleteOldPictures(file);
            } else {
                String name = file.getName();
                // Delete only images and pdf's
                if (name.endsWith(".pdf") || name.endsWith("jpg") || name.endsWith("png")) {
                    if (System.currentTimeMillis() - file.lastModified() > KEEP_IMAGE_TIME) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * Fills in missing URLs from the template's picture path and sets the target folder on each
     * picture in place, then queues them all.
     */
    public void loadPictures(List<LoadPicture> pictures) {
        if (pictures != null && pictures.size() > 0) {
            for (LoadPicture picture : pictures) {
                if (picture.url == null) {
                    picture.url = mTemplateUrl.getPicPath(picture.hash, picture.isSmall);
                }
                picture.path = mTemplateFilesDir + "/" + (picture.isSmall ?
                        "pic-small" : "pic-large");
            }
            mImagesDownloader.downloadImages(pictures);
        }
    }

    public void stopPicturesDownloading() {
        mImagesDownloader.cancelCurrentTasks();
    }

    /**
     * Queues only zoom pictures with no local large copy, then calls the listener with 0 right
     * away rather than after the downloads.
     */
    public void loadZoomPictures(Set<String> zoomPictures, ImagesDownloader.DownloadFinishListener listener) {
        if (zoomPictures != null) {
            List<LoadPicture> picturesToLoad = new ArrayList<>();
            for (String guid : zoomPictures) {
                BitmapLoader bitmapLoader = findLargePicture(guid);
                if (bitmapLoader == null) {
                    LoadPicture picture = new LoadPicture(guid, false, false);
                    picture.url = mTemplateUrl.getPicPath(guid, false);
                    picture.path = mTemplateFilesDir + "/pic-large";
                    picturesToLoad.add(picture);
                }
            }
            mImagesDownloader.downloadImages(picturesToLoad);

            if (listener != null) {
                listener.onFinished(0);
            }
        } else {
            listener.onFinished(0);
        }
    }

    /**
     * Removes from the given list each file already present in <template dir>/files, so the
     * caller's list is changed; only missing files are downloaded.
     */
    public void loadFiles(List<FileUrl> fileUrls) {
        String filePath = mTemplateFilesDir + "/files";

        Iterator<FileUrl> iterator = fileUrls.iterator();
        while (iterator.hasNext()) {
            FileUrl file = iterator.next();
            File checkExist = new File(filePath, file.name);
            if (checkExist.exists()) {
                iterator.remove();
            }
        }

        if (!fileUrls.isEmpty()) {
            mFilesDownloader.downloadFiles(fileUrls, filePath);
        }
    }

    /**
     * Plays a sound only if it was downloaded to files/; the previous player is released first, so
     * one sound plays at a time. MediaPlayer.create returns null when it cannot prepare the file,
     * and then nothing plays.
     */
    public void playSound(FileUrl fileUrl) {
        String filePath = mTemplateFilesDir + "/files";
        File fileCheck = new File(filePath, fileUrl.name);
        File soundFile = fileCheck;
        if (soundFile.exists()) {
            if (mSoundsPlayer != null) {
                mSoundsPlayer.reset();
                mSoundsPlayer.release();
            }
            mSoundsPlayer = MediaPlayer.create(mContext, Uri.fromFile(soundFile));
            if (mSoundsPlayer != null) {
                mSoundsPlayer.start();
            }
        }
    }

    /**
     * At most one dialog exists, and BG mode shows none. If the template's spinner picture is
     * missing locally it is queued for download, and the dialog receives the picture description
     * either way.
     */
    public void showWaitingDialog(TaskRunMode mode) {
        if (mWaitingDialog != null || mode == TaskRunMode.BG) {
            return;
        }

        Picture webSpinner = (mTemplateModel != null) ? mTemplateModel.m.webSpinner : null;
        if (webSpinner != null && findLargePicture(webSpinner.hash) == null) {
            LoadPicture picture = new LoadPicture(webSpinner.hash, false, true);
            List<LoadPicture> pictures = new ArrayList<>();
            pictures.add(picture);
            loadPictures(pictures);
        }

        mWaitingDialog = new WaitingDialog(mContext, mode, webSpinner);
        mWaitingDialog.setOnBackPressedListener(new Runnable() {
            @Override
            public void run() {
                if (mTemplateUIContainer != null) {
                    mTemplateUIContainer.resetImageViewer();
                }
            }
        });
        mWaitingDialog.show();
    }

    /**
     * cancel can throw IllegalArgumentException once the window is gone; the error is logged and
     * the field cleared either way, so a later showWaitingDialog can create a new dialog.
     */
    public void closeWaitingDialog() {
        if (mWaitingDialog != null) {
            try {
                mWaitingDialog.cancel();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            mWaitingDialog = null;
        }
    }

    /**
     * Ignored until a template is loaded or when the screen info is null, since the analytics call
     * needs the model.
     */
    public void trackScreen(AnalyticsScreenInfo screen, String from, String to) {
        if (mTemplateModel != null && screen != null) {
            mAnalytics.trackScreen(mContext, mTemplateModel, screen, from, to);
        }
    }

    /**
     * Same guard as trackScreen: needs a loaded model and a non-null event.
     */
    public void trackEvent(AnalyticsEventInfo event, String category, String label) {
        if (mTemplateModel != null && event != null) {
            mAnalytics.trackEvent(mContext, mTemplateModel, event, category, label);
        }
    }

    public void trackPurchase(Purchase purchase) {
        SkuDetails details = Billing.getInstance().getSkuDetails(purchase.getSku());
        mAnalytics.trackPurchase(mContext, purchase, details);
    }

    public void enableAdWordsReporting(String conversionId) {
        AdWordsAutomatedUsageReporter.enableAutomatedUsageReporting(mContext.getApplication(), conversionId);
    }

    /**
     * Reports the conversion through the AdWords reporter with the application context.
     */
    public void trackConversion(String conversionId, String conversionLabel, String conversionValue, boolean repeatable) {
        AdWordsConversionReporter.reportWithConversionId(mContext.getApplication(),
                conversionId, conversionLabel, conversionValue, repeatable);
        LogSystem.d("AdWords " + conversionId);
    }

    private void onKeyboardAppeared(int y, int size) {
        if (mTemplateUIContainer != null) {
            mTemplateUIContainer.onKeyboardAppeared(y, size);
        }
        mIsKeyboardOpened = true;
    }

    private void onKeyboardDisappeared() {
        mIsKeyboardOpened = false;
    }

    public boolean isKeyboardOpened() {
        return mIsKeyboardOpened;
    }

    /**
     * Needs storage permission; a denial shows nothing.
     */
    public void takeMediaFromStorage(final boolean photo) {
        mContext.checkPermission(new MagazineActivity.PermissionCallback() {
            @Override
            public void onFinished(boolean granted) {
                if (granted) {
                    openMediaPickDialog(photo);
                }
            }
        }, PermissionsChecker.STORAGE);
    }

    /**
     * Offers gallery and camera. The gallery intent filters on image or video type; the camera
     * writes to a fresh temp file whose URI is kept in mPhotoUri.
     */
    private void openMediaPickDialog(final boolean photo) {
        List<SelectDialog.Item> items = new ArrayList<>();

        String galleryText = AppMessage.PHOTO_LIBRARY.getDisplayText(mTemplateModel);
        items.add(new SelectDialog.Item(galleryText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setType(photo ? "image/*" : "video/*");
                mContext.startActivityForResult(intent, REQUEST_GALLERY_PHOTO);
            }
        }));

        String cameraText = AppMessage.PHOTO_CAMERA.getDisplayText(mTemplateModel);
        items.add(new SelectDialog.Item(cameraText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File file;
                if (photo) {
                    file = Utils.createTempFile(mContext, "photo", ".jpg");
                } else {
                    file = Utils.createTempFile(mContext, "video", ".mp4");
                }
                if (file == null) {
                    return;
                }
                // The created temp file is deleted so only its path remains for the camera app to
                // write to.
                file.delete();
                mPhotoUri = Uri.fromFile(file);
                Intent intent = new Intent(photo ? MediaStore.ACTION_IMAGE_CAPTURE : MediaStore.ACTION_VIDEO_CAPTURE);
                // Below API 24 a file URI is passed; from 24 on a FileProvider content URI under
                // <package>.provider is used, because file URIs may not be handed to other apps
                // there.
                if (Build.VERSION.SDK_INT < 24) {
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
                } else {
                    Uri uri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".provider", file);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                }
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                mContext.startActivityForResult(intent, photo ? REQUEST_CAMERA_PHOTO : REQUEST_CAMERA_VIDEO);
            }
        }));

        String mediaSource = AppMessage.PHOTO_SOURCE.getDisplayText(mTemplateModel);
        new SelectDialog(mContext, mediaSource, items).show();
    }

    /**
     * Opens the place picker with a dim dialog that survives pause, since the picker is another
     * activity; onActivityResult closes it.
     */
    public void takePlace() {
        try {
            Intent intent = new PlacePicker.IntentBuilder().build(mContext);
            mContext.startActivityForResult(intent, REQUEST_PLACE);
            showWaitingDialog(TaskRunMode.DIM);
            mDismissWaitingDialogOnPause = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * mBackAfterVideoFinished is read back in onActivityResult; only a RESULT_OK result then
     * navigates back.
     */
    public void startVideoActivity(Uri uri, String vast, boolean autoPlay, boolean backAfterVideoFinished) {
        mBackAfterVideoFinished = backAfterVideoFinished;
        Intent intent = new Intent(mContext, PlaylistVideoActivity.class);
        intent.putExtra("video_uri", uri.toString());
        intent.putExtra("video_vast", vast);
        intent.putExtra("autoplay", autoPlay);
        mContext.overridePendingTransition(0, 0);
        mContext.startActivityForResult(intent, REQUEST_VIDEO);
    }

    /**
     * Routes results of the activities started above. Audio always goes back; camera results use
     * the stored mPhotoUri and notify the content resolver before the container gets the URI.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_AUDIO: {
                onBackPressed();
                break;
            }
            case REQUEST_VIDEO: {
                if (mBackAfterVideoFinished && resultCode == Activity.RESULT_OK) {
                    onBackPressed();
                }
                break;
            }
            case REQUEST_GALLERY_PHOTO: {
                if (resultCode == Activity.RESULT_OK && mTemplateUIContainer != null) {
                    mTemplateUIContainer.setPhotoVideo(data.getData());
                }
                break;
            }
            case REQUEST_GALLERY_VIDEO:
                if (resultCode == Activity.RESULT_OK && mTemplateUIContainer != null) {
                    mTemplateUIContainer.setPhotoVideo(data.getData());
                }
                break;
            case REQUEST_CAMERA_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    mContext.getContentResolver().notifyChange(mPhotoUri, null);
                    if (mTemplateUIContainer != null) {
                        mTemplateUIContainer.setPhotoVideo(mPhotoUri);
                    }
                }
                break;
            case REQUEST_CAMERA_VIDEO:
                if (resultCode == Activity.RESULT_OK) {
                    mContext.getContentResolver().notifyChange(mPhotoUri, null);
                    if (mTemplateUIContainer != null) {
                        mTemplateUIContainer.setPhotoVideo(mPhotoUri);
                    }
                }
                break;
            case REQUEST_PLACE:
                closeWaitingDialog();
                if (resultCode == Activity.RESULT_OK) {
                    Place place = PlacePicker.getPlace(mContext, data);
                    mTemplateUIContainer.setPlace(place);
                }
                break;
        }
    }

    /**
     * Adds a splash at the top of the stack, above the template, covering the page while an
     * interstitial loads.
     */
    public void showAboveSplashScreen() {
        mAboveSplashScreen = new SplashScreen(mContext, false);
        mMainViewContainer.addView(mAboveSplashScreen);
    }

    public void removeAboveSplashScreen() {
        if (mAboveSplashScreen != null) {
            mMainViewContainer.removeView(mAboveSplashScreen);
            mAboveSplashScreen = null;
        }
    }

    /**
     * Interstitials are cached per ad unit id. A loaded ad is shown unless media is playing.
     * Otherwise loading starts and, with a positive timeout, a dialog and a covering splash appear
     * for that many milliseconds.
     */
    public void showInterstitial(final int adGuid, String adUnitId, final int timeout) {
        InterstitialAd ad = mInterstitialAds.get(adUnitId);
        if (ad == null) {
            ad = new InterstitialAd(mContext);
            ad.setAdUnitId(adUnitId);
            mInterstitialAds.put(adUnitId, ad);
        }

        if (ad.isLoaded()) {
            if (!MediaGlobal.isPlaying()) {
                ad.show();
            }
        } else {
            if (timeout > 0) {
                showWaitingDialog(TaskRunMode.HOUR_GLASS);
                showAboveSplashScreen();
                mMainViewContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        removeAboveSplashScreen();
                    }
                }, timeout);
            }

            final long time = System.currentTimeMillis();
            AdRequest.Builder builder = new AdRequest.Builder();
            final InterstitialAd adFinal = ad;
            ad.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // Example: request at 10,000 ms with timeout 3000, loaded at 14,000; 13,000 <
                    // 14,000, so the timeout passed and the ad is skipped. With timeout 0 the ad
                    // shows unless media plays.
                    boolean isTimeoutOver = timeout > 0 && time + timeout < System.currentTimeMillis();
                    if (!MediaGlobal.isPlaying() && !isTimeoutOver) {
                        mIsInterstitialLoaded = true;
                        adFinal.show();
                    } else {
                        removeAboveSplashScreen();
                    }
                }

                @Override
                public void onAdClosed() {
                    removeAboveSplashScreen();
                    if (mTemplateModel != null) {
                        mTemplateModel.getInterstitials().onInterstitialClosed(adGuid);
                    }
                    mIsInterstitialLoaded = false;
                    // Padding is reset only if it is the status-bar padding set by the layout
                    // listener in init.
                    if (mInterstitialPadding > 0 && mInterstitialPadding == mStatusBarHeight) {
                        mInterstitialPadding = 0;
                        mMainViewContainer.setPadding(0, 0, 0, 0);
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    removeAboveSplashScreen();
                }
            });
            ad.loadAd(builder.build());
        }
    }

    /**
     * Banner views are cached per ad unit id by callers through putBanner.
     */
    public AdView getBanner(String adUnitId) {
        return mBanners.get(adUnitId);
    }

    public void putBanner(String adUnitId, AdView bannerView) {
        mBanners.put(adUnitId, bannerView);
    }

    public boolean isAdGood(String key) {
        return mGoodAds.contains(key);
    }

    public boolean isAdBad(String key) {
        return mBadAds.contains(key);
    }

    public void addGoodAd(String key) {
        mGoodAds.add(key);
    }

    public void addBadAd(String key) {
        mBadAds.add(key);
    }

    public boolean afterRefresh() {
        return mWasRefresh;
    }

    public long getLaunchTime() {
        return mLaunchTime;
    }

    public boolean isLogged() {
        return Portal.getInstance().isLogged() || GaiaApp.module().isLoggedInFB();
    }

    /**
     * Receives an error message, or null on success, and two change flags.
     */
    public interface TemplateUpdateListener {
        void onUpdateFinished(String error, boolean wasChanges, boolean was304);
    }

    /**
     * True when GPS is enabled and permitted, or whenever the location service already holds a
     * position.
     */
    public boolean checkGPSServiceOn() {
        LocationManager manager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean providerOn = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        return (isGpsPermissionGranted() && providerOn) || LocationService.getCurrentLocation() != null;
    }

    public boolean isGpsPermissionGranted() {
        return PermissionsChecker.isGranted(mContext, PermissionsChecker.LOCATION);
    }

    /**
     * Acts only when permission is missing; startLocationService then asks for it.
     */
    public void checkGPSPermission() {
        if (!isGpsPermissionGranted()) {
            startLocationServiceAndRefresh();
        }
    }

    /**
     * A change in either direction since the last check restarts the location flow, which
     * refreshes the container once permission is granted.
     */
    private void checkGpsPermissionOnResume() {
        boolean granted = isGpsPermissionGranted();
        if (granted != mIsGpsPermissionGranted) {
            mIsGpsPermissionGranted = granted;
            startLocationServiceAndRefresh();
        }
    }

    /**
     * A null active network means none is available.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connManager.getActiveNetworkInfo() != null && connManager.getActiveNetworkInfo().isConnected();
    }

    /**
     * Shows one popup above the anchor, inset on both sides by the anchor's x. It first sits one
     * anchor height above the anchor's top and, after layout, moves up by its own height. Example:
     * anchor at y 500, height 40, popup height 100: margin 460, then 360.
     */
    public void showPopupView(final View view, View anchor) {
        hidePopupView();

        mPopupView = view;

        int[] coords = new int[2];
        anchor.getLocationOnScreen(coords);

        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = params.rightMargin = coords[0];
        params.topMargin = coords[1] - anchor.getHeight();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        mMainViewContainer.addView(view, params);

        mMainViewContainer.post(new Runnable() {
            @Override
            public void run() {
                params.topMargin -= mPopupView.getHeight();
                view.setLayoutParams(params);
            }
        });
    }

    public void hidePopupView() {
        if (mPopupView != null) {
            mMainViewContainer.removeView(mPopupView);
            mPopupView = null;
        }
    }

    /**
     * Beacon monitoring needs API 18 (JELLY_BEAN_MR2) or newer and location permission; otherwise
     * the regions are left as they are.
     */
    public void updateBeaconRegions(final ArrayList<BeaconRegionData> regionItems) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return;
        }
        mContext.checkPermission(new MagazineActivity.PermissionCallback() {
            @Override
            public void onFinished(boolean granted) {
                if (granted) {
                    GaiaApp.module().getBeaconsManager().updateRegions(regionItems);
                }
            }
        }, PermissionsChecker.LOCATION);
    }

    public boolean isDraftTemplate() {
        return mTemplateUrl != null && mTemplateUrl.isDraft();
    }

    /**
     * Only a GPS switch-on reacts; switching off leaves the service running as it is.
     */
    @Override
    public void onGpsChanged(boolean on) {
        if (on) {
            startLocationServiceAndRefresh();
        }
    }

    /**
     * Restarts the location service for the current template and, once permission is granted,
     * refreshes every page 1000 ms later.
     */
    private void startLocationServiceAndRefresh() {
        if (mTemplateModel != null) {
            startLocationService(new CompleteListener() {
                @Override
                public void complete() {
                    if (mTemplateUIContainer != null) {
                        mTemplateUIContainer.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mTemplateUIContainer.refreshAll();
                            }
                        }, 1000);
                    }
                }
            });
        }
    }
}
