package com.cybetec.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.Profile;
import com.cybetec.BuildFlavor;
import com.cybetec.Config;
import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.billing.Billing;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.SiblingPages;
import com.cybetec.calc.node.PageUITree;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeAddToCart;
import com.cybetec.calc.node.touch.TouchNodeBuyRemote;
import com.cybetec.calc.node.touch.TouchNodeCheckBox;
import com.cybetec.calc.node.touch.TouchNodeCheckout;
import com.cybetec.calc.node.touch.TouchNodeComboBox;
import com.cybetec.calc.node.touch.TouchNodeCommand;
import com.cybetec.calc.node.touch.TouchNodeDragPage;
import com.cybetec.calc.node.touch.TouchNodeEdition;
import com.cybetec.calc.node.touch.TouchNodeEpub;
import com.cybetec.calc.node.touch.TouchNodeHyperlink;
import com.cybetec.calc.node.touch.TouchNodeImage;
import com.cybetec.calc.node.touch.TouchNodeMediaPlay;
import com.cybetec.calc.node.touch.TouchNodeOpenClose;
import com.cybetec.calc.node.touch.TouchNodeOpenPage;
import com.cybetec.calc.node.touch.TouchNodePageGroup;
import com.cybetec.calc.node.touch.TouchNodePick;
import com.cybetec.calc.node.touch.TouchNodePlayVideo;
import com.cybetec.calc.node.touch.TouchNodePlugin;
import com.cybetec.calc.node.touch.TouchNodeRadioButton;
import com.cybetec.calc.node.touch.TouchNodeReplaceArticle;
import com.cybetec.calc.node.touch.TouchNodeScrollPage;
import com.cybetec.calc.node.touch.TouchNodeScrollPanel;
import com.cybetec.calc.node.touch.TouchNodeScrollPanelDirection;
import com.cybetec.calc.node.touch.TouchNodeScrollPanelNumber;
import com.cybetec.calc.node.touch.TouchNodeSearch;
import com.cybetec.calc.node.touch.TouchNodeSelectPageComboBox;
import com.cybetec.calc.node.touch.TouchNodeShare;
import com.cybetec.calc.node.touch.TouchNodeZoomPanel;
import com.cybetec.cart.Cart;
import com.cybetec.cart.PayPalManager;
import com.cybetec.cart.PaymentListener;
import com.cybetec.epub.EpubBook;
import com.cybetec.epub.EpubUrl;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.field.FieldPickerType;
import com.cybetec.field.type.FieldBase;
import com.cybetec.field.type.FieldCommon;
import com.cybetec.field.type.FieldCommonMulti;
import com.cybetec.field.type.FieldPicker;
import com.cybetec.field.type.combo.FieldComboItem;
import com.cybetec.field.type.combo.ICombo;
import com.cybetec.media.MediaGlobal;
import com.cybetec.media1.MediaListener;
import com.cybetec.media1.MediaManager;
import com.cybetec.model.AppMessage;
import com.cybetec.model.CmdData;
import com.cybetec.model.FileUrl;
import com.cybetec.model.LoadPicture;
import com.cybetec.model.ScreenPicture;
import com.cybetec.model.TemplateUrl;
import com.cybetec.model.data.AdStyle;
import com.cybetec.model.data.AnalyticsEventInfo;
import com.cybetec.model.data.Article;
import com.cybetec.model.data.Command;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.FavoriteItem;
import com.cybetec.model.data.Interstitials;
import com.cybetec.model.data.Page;
import com.cybetec.model.data.Picture;
import com.cybetec.model.data.Template;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.module.application.Preferences;
import com.cybetec.network.download.ImagesDownloader;
import com.cybetec.plugin.GMPlugIn;
import com.cybetec.plugin.GMPlugInAirDoctorSearch;
import com.cybetec.plugin.GMPlugInCharltonLink;
import com.cybetec.plugin.GMPlugInRandomArticles;
import com.cybetec.services.FacebookManager;
import com.cybetec.services.data.BaseDataManager;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.airdr.AirDoctorManager;
import com.cybetec.services.data.airdr.AirDrConstants;
import com.cybetec.services.portal.Portal;
import com.cybetec.services.push.PushWooshManager;
import com.cybetec.services.search.ServerSearch;
import com.cybetec.share.ShareTask;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.container.FlipperContainerView;
import com.cybetec.ui.container.SimplePanelContainerView;
import com.cybetec.ui.container.scroll.ScrollContainerView;
import com.cybetec.ui.container.view.MyWebView;
import com.cybetec.ui.container.view.Sport1WebView;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.ui.coverflow.CoverFlow;
import com.cybetec.ui.dialog.BirthdayPickerDialog;
import com.cybetec.ui.dialog.ComboBoxDialog;
import com.cybetec.ui.dialog.ExpirationPickerDialog;
import com.cybetec.ui.dialog.ImageViewer;
import com.cybetec.ui.stack.MainPageStack;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.ui.stack.OpenPageBody;
import com.cybetec.ui.stack.StackItem;
import com.cybetec.ui.view.ProgressView;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.NotificationUtils;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.Utils;
import com.cybetec.util.device.DeviceUtils;
import com.cybetec.util.device.LocationUtils;
import com.cybetec.util.image.BitmapLoader;
import com.cybetec.util.parser.ParseUtils;
import com.cybetec.util.text.StringUtils;
import com.cybetec.util.thread.BackgroundThread;
import com.cybetec.util.uri.UrlLink;
import com.google.android.gms.location.places.Place;
import com.paypal.android.sdk.payments.PayPalPayment;

import mobi.zallefen.ZalleFen;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The constructor registers this view with the portal, the Facebook manager and the media manager,
 * and destroy removes all three registrations, so each instance that is created has to be
 * destroyed to stop receiving their callbacks.
 */
public class MagPageViewContainer extends FrameLayout implements
        Portal.UpdateListener, FacebookManager.FacebookListener,
        MediaListener {

    /**
     * Message code for the page timeout: opening a page with a positive timeout posts it, and when
     * it fires the handler calls backPage, which closes the topmost layer (interstitial, dialog,
     * pop page or page).
     */
    private static final int CLOSE_PAGE = 5;
    /**
     * Message code whose obj is a Runnable that hides a panel again after it was shown with
     * hideAutomatically; it is removed before any new panel show, hide or toggle.
     */
    private static final int AUTO_HIDE_PANEL = 6;
    /**
     * Milliseconds before an auto-hidden panel is hidden, and also the delay used to retry that
     * hide while the progress seek bar is still being slid.
     */
    private static final int AUTO_HIDE_PANEL_TIMEOUT = 3000;

    /**
     * Flipper that accepted the current drag in onDragStart; onDrag and onDragEnd send the gesture
     * to it, and onDragEnd sets it back to null so the next gesture is routed afresh.
     */
    private FlipperContainerView mDraggedFlipper;
    /**
     * Pick node waiting for an outside result (a photo or video, a place or a date);
     * setPhotoVideo, setPlace and the picker dialog listeners read its field and clear it once the
     * value is stored.
     */
    private TouchNodePick mPickedNode;

    /**
     * Holds the single page dialog and the single message box shown above the normal page.
     */
    private MagDialogs mMagDialogs = new MagDialogs();
    /**
     * Normal page now on screen; null before the first page is shown and after resize or destroy
     * deletes the view tree.
     */
    private NormalPageContainer mNormalPageContainer;
    /**
     * Full-screen interstitial page, if one is loading or shown; any new openPage call cancels it
     * first.
     */
    private InterstitialPageDialog mInterstitialPageDialog;
    /**
     * Non-null only while a finger swipe between the current page and a precreated sibling is in
     * progress; it clears itself when the swipe animation ends.
     */
    private PageScroller mPageScroller;
    /**
     * Sibling pages built off screen so a swipe or a scroll command can show them at once;
     * updatePrecreatePages keeps this list in step with the current page's siblings.
     */
    private List<PrecreatedPage> mPrecreatedPages = new ArrayList<>();

    /**
     * Template model that every page, article, message and setting is looked up in.
     */
    private Template mModel;
    private Context mContext;
    /**
     * Stack of opened normal and dialog pages; back navigation, recreation and sibling lookup all
     * read from it.
     */
    private MainPageStack mPageStack;
    /**
     * Shared Environment singleton holding group, orientation, screen size, touch data and the
     * animation speed for the next open.
     */
    private Environment mEnv;
    /**
     * Page container and view of the last click; checkFields and portalUpload use them as the root
     * to validate and collect form fields.
     */
    private ViewGroup mCurrentClickedPageContainer;
    private View mCurrentClickedView;
    private ImageViewer mImageViewer;
    /**
     * Page the last click came from; handleTouchNode uses it as the source page of the next click
     * until a page arrival resets it to null.
     */
    private Page mCurrentClickedPage;
    /**
     * Book open in the epub reader, or null; set only once its first page has loaded.
     */
    private EpubBook mEpubBook;
    /**
     * Screen area an epub page is laid out in, taken from the computed template page; it is
     * cleared on resize because it depends on the screen size.
     */
    private Rect mEpubRect;

    /**
     * Number of page calculations started and not yet finished; only the completion that brings it
     * back to zero goes on to show its page, so older overlapping requests are dropped.
     */
    private int mCreateCounter = 0;
    /**
     * While the epub seek bar is dragged, refreshes requested by the book are remembered instead
     * of run, and one refresh is done when tracking stops.
     */
    private boolean mEpubSeekBarTracking, mNeedRefreshAfterEpubSeekBar;
    private boolean mIsImageViewerOpening;
    /**
     * True from the moment a normal or dialog page starts being shown until its animation
     * finishes; openPage ignores all calls while it is set.
     */
    private boolean mIsPageOpening;
    /**
     * Guards createBackground so the template background is built once; removeBackground clears it
     * so the next page opening builds it again.
     */
    private boolean mIsBackgroundSet;
    /**
     * Set only while the launch command URL is handled, so every page it opens synchronously is
     * marked as a first page and is not counted for click-based interstitials.
     */
    private boolean mIsFirstCmdPage;
    /**
     * True until the first page opened by openFirstPage has been shown, so only the very first
     * launch waits for the ad delay.
     */
    private boolean mIsFirstLaunch = true;
    /**
     * Page open put on hold while the device rotates to the page's locked orientation; resize
     * reopens it with this body and stack item and then clears both.
     */
    private OpenPageBody mResizeBody;
    private MainPageStackItem mResizeStackItem;
    private ImageLoader mBGImageLoader;
    /**
     * Action of the confirmation message box now shown; the CONFIRM command runs it once and
     * clears it.
     */
    private Runnable mConfirmRunnable;
    private NewManager mManager = NewManager.getInstance();
    /**
     * Platform dialog shown through showAppDialog (pickers, combo lists); resize and destroy
     * cancel it.
     */
    private Dialog mCurrentDialog;

    /**
     * Built with Handler(Callback), so messages run on the looper of the thread that created this
     * view, which is the thread that adds and removes its child views.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case CLOSE_PAGE:
                    backPage();
                    break;

                case AUTO_HIDE_PANEL:
                    // While the seek bar slides, the hide is postponed by posting the same
                    // Runnable again for another full timeout instead of dropping it, so the panel
                    // stays up until sliding stops and 3000 ms pass.
                    if (ProgressView.sIsSeekBarSliding) {
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(AUTO_HIDE_PANEL, msg.obj), AUTO_HIDE_PANEL_TIMEOUT);
                        break;
                    }
                    ((Runnable) msg.obj).run();
                    break;

                default:
                    // Returning false for unknown codes lets the Handler pass the message on to
                    // its own handleMessage.
                    return false;
            }

            return true;
        }
    });

    /**
     * Order matters: the page stack is built from the Environment and template first, then handed
     * to the Environment's init, and only then is the page group copied from the template.
     */
    public MagPageViewContainer(Context context, Template template) {
        super(context);
        mContext = context;
        mModel = template;
        mEnv = Environment.getInstance();
        mPageStack = new MainPageStack(mEnv, mModel);
        mEnv.init(mPageStack);
        mEnv.group = mModel.m.group;
        // Registering here makes portal, Facebook session and media events call back into this
        // view; destroy removes all three.
        Portal.getInstance().setUpdateListener(this);
        GaiaApp.module().getFacebook().addListener(this);
        MediaManager.getInstance().addMediaListener(this);
    }

//  -------------------------------------------------------------------------------------------------------------------
//  Public methods
//  -------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Every finger-down restarts the manager's refresh timer; the event is still passed to the
        // default handling, so children receive it as usual.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mManager.updateRefreshTimer();
        }
        return super.onInterceptTouchEvent(event);
    }

    /**
     * Back handling in priority order: abort a loading image viewer, let a Sport1 web page go
     * back, run the page's own device-back commands, and otherwise close the topmost layer through
     * backPage.
     */
    public void onBackPressed() {
        if (resetImageViewer()) {
            return;
        }

        // In the SPORT_1 flavor a Sport1 web page gets both the native back call and a JavaScript
        // hook, and the key goes no further.
        if (BuildFlavor.SPORT_1.isCurrent()) {
            ViewWeb webView = ContainerUtils.findWebView(mNormalPageContainer);
            if (webView != null  && webView.isSport1Page()) {
                webView.onBackPressed();
                webView.getWeb().callJSFunctionImmediately(
                        "javascript:window.clickBackAndroid();");
                return;
            }
        }

        StackItem page = mPageStack.getOpenedPage();
        // A page that defines a deviceBack command list runs those commands in place of the
        // default back navigation, with the page's article as the extra article.
        if (page != null && page.page.m.deviceBack != null) {
            handleCommandsSequence(page.page.m.deviceBack, page.article);
        } else {
            backPage();
        }
    }

    public MagDialogs getMagDialogs() {
        return mMagDialogs;
    }

    /**
     * The mIsBackgroundSet flag makes this run once until removeBackground; the background colour
     * is set at once and the template picture, if any, follows from the loader.
     */
    private void createBackground() {
        if (!mIsBackgroundSet) {
            mIsBackgroundSet = true;

            setBackgroundColor(mModel.m.background);
            // The picture is requested square at the longer screen side so it covers the view in
            // either orientation; for example a 1080 x 1920 screen asks for 1920 x 1920.
            int maxSize = mEnv.width > mEnv.height ? mEnv.width : mEnv.height;

            // An earlier loader is destroyed before a new one replaces it.
            if (mBGImageLoader != null) {
                mBGImageLoader.destroy();
            }

            if (mModel.m.picture != null) {
                ScreenPicture picture = new ScreenPicture(mModel.m.picture, maxSize, maxSize);
                mBGImageLoader = new ImageLoader(picture, 0, 0);
                mBGImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {
                    @Override
                    public void onUpdate(BitmapDrawable drawable) {
                        setBackgroundDrawable(drawable);
                    }
                });
                // The loader is told to run on the calling thread and then started directly, so
                // the drawable can arrive before createBackground returns.
                mBGImageLoader.inOriginalThread();
                mBGImageLoader.run();
            }
        }
    }

    /**
     * Drops the background drawable and its loader and returns to a transparent colour; clearing
     * mIsBackgroundSet lets createBackground build it again.
     */
    private void removeBackground() {
        if (mBGImageLoader != null) {
            setBackgroundDrawable(null);
            mBGImageLoader.destroy();
            mBGImageLoader = null;
        }

        setBackgroundColor(mContext.getResources().getColor(android.R.color.transparent));
        mIsBackgroundSet = false;
    }

    /**
     * Returns the open page dialog first, then the normal page, and this view when neither exists.
     */
    private ViewGroup getTopViewGroup() {
        if (mMagDialogs.pageDialog != null) {
            return mMagDialogs.pageDialog;
        }
        if (mNormalPageContainer != null) {
            return mNormalPageContainer;
        }
        return this;
    }

    /**
     * Searches for panels, flippers, fields and web views start from here: while an interstitial
     * is shown its view replaces the whole tree, otherwise this view is the root.
     */
    private ViewGroup getContainer() {
        ViewGroup container = mInterstitialPageDialog != null ? mInterstitialPageDialog.getView() : null;
        return container == null ? this : container;
    }

    public void pause() {
        ContainerUtils.pause(this);
    }

    public void resume() {
        ContainerUtils.resume(this);
    }

    /**
     * True while any of these holds: the cart page is shown, a media player is playing, the portal
     * is uploading, or editable user fields are active on screen.
     */
    public boolean shouldStayAlive() {
        return isCartOpened() || MediaGlobal.isPlaying() ||
                MediaManager.IS_PLAYING || Portal.getInstance().isUploadInProgress() ||
                ContainerUtils.areActiveEditableUserFields(this);
    }

    /**
     * Rebuilds the UI for a new screen size or orientation: it cancels every dialog, interstitial,
     * pending page timeout, precreated page and image viewer, and forgets the epub area,
     * remembering the stack item of an open page dialog so it can be reopened.
     */
    public void resize() {
        LogSystem.d("resize");
        if (mCurrentDialog != null) {
            mCurrentDialog.cancel();
            mCurrentDialog = null;
        }
        if (mInterstitialPageDialog != null) {
            mInterstitialPageDialog.cancel(true);
            mInterstitialPageDialog = null;
        }

        mHandler.removeMessages(CLOSE_PAGE);
        // closeDialogs returns the stack item of the page dialog that was open, which recreateAll
        // uses below to open the same dialog again.
        MainPageStackItem dialogPage = closeDialogs(true);
        deletePrecreatedPages();
        cancelImageViewer();
        mEpubRect = null;

        // The video player page is resized in place with the new group and orientation so playback
        // continues; every other page is torn down and rebuilt.
        if (isVideoPlayerPageOpened()) {
            mPageStack.getCurrentPage().group = mEnv.group;
            mPageStack.getCurrentPage().orientation = mEnv.orientation;
            mNormalPageContainer.resizeVideoPlayerPage();
        } else {
            // Rebuild order: an open epub book is laid out again, else a page held back for an
            // orientation change is opened with its stored stack item, else the current page (and
            // dialog) is recreated.
            ContainerUtils.delete(this);
            mNormalPageContainer = null;

            removeAllViews();
            MediaManager.getInstance().recreateMedia();

            if (mEpubBook != null) {
                updateBook(false);
            } else if (mResizeBody != null && mResizeStackItem != null) {
                openPageNormal(mResizeBody, mResizeStackItem);
            } else {
                recreateAll(dialogPage, null);
            }
        }

        // The held-back page is forgotten on every path, so it is opened at most once after a
        // rotation.
        mResizeBody = null;
        mResizeStackItem = null;
    }

    /**
     * Tears the view down: dialogs, interstitial, page timer, background, image viewer and
     * precreated pages go first, then the view tree, then the listener registrations made in the
     * constructor, and media playback stops.
     */
    public void destroy() {
        if (mCurrentDialog != null) {
            mCurrentDialog.cancel();
            mCurrentDialog = null;
        }
        if (mInterstitialPageDialog != null) {
            mInterstitialPageDialog.cancel(true);
            mInterstitialPageDialog = null;
        }

        closeDialogs(true);
        mHandler.removeMessages(CLOSE_PAGE);
        // External managers are told the application closes before views are removed.
        ExternalManagers.onApplicationClose();
        removeBackground();
        cancelImageViewer();
        deletePrecreatedPages();
        ContainerUtils.delete(this);
        // Both opening guards are cleared so no leftover flag blocks openPage.
        setPageOpening(false);
        mIsImageViewerOpening = false;

        removeAllViews();
        // These three removals undo the registrations made in the constructor.
        Portal.getInstance().removeUpdateListener(this);
        GaiaApp.module().getFacebook().removeListener(this);
        MediaManager.getInstance().removeMediaListener(this);
        MediaManager.getInstance().stopMedia();
        MediaGlobal.destroyCurrentPlaylist();
    }

    public void setPageOpening(boolean value) {
        mIsPageOpening = value;
    }

    /**
     * Opens the launch page and sets up what follows it: a launch interstitial, a command URL from
     * a push or link, an old-version warning, or an interstitial page; pageNumber is a magazine
     * page number resolved for the current group and orientation.
     */
    public void openFirstPage(int pageNumber, final String cmdUrl, final boolean launchFromPush) {
        int page = mModel.findMagazinePageByNumber(pageNumber, mEnv.group, mEnv.orientation);
        OpenPageBody.Builder builder = OpenPageBody.newBuilder(page).setFirstPage();

        // The warning is due when the template sets warnVersion and the installed version,
        // converted to a number by the same rule, is lower.
        final boolean showOldVersionDialog = mModel.m.warnVersion != null
                && DeviceUtils.sIntVersion < DeviceUtils.appVersion2Int(mModel.m.warnVersion);

        // A launch ad that carries a notification article is turned into a system notification and
        // then treated as no ad at all.
        Interstitials.Interstitial ad = mModel.getInterstitials().onLaunch(page);
        if (ad != null && ad.notificationArticle != null) {
            handleNotificationArticle(ad.notificationArticle);
            ad = null;
        }

        // Only the first launch waits for the ad; for example waitForAd 3 gives a 3000 ms delay,
        // and later calls pass 0.
        int doorTimer = mIsFirstLaunch ? mModel.m.waitForAd * 1000 : 0;
        final int interstitialPage;
        // A native ad style is shown at once; otherwise a page interstitial is used only when
        // there is no command URL, no version warning and a positive ad page id, and the splash
        // screen is kept above until it loads.
        if (ad != null && ad.adStyle != null) {
            showInterstitial(ad.adStyle, doorTimer);
            interstitialPage = 0;
        } else {
            interstitialPage = cmdUrl == null && !showOldVersionDialog &&
                    ad != null && ad.pageId > 0 ? ad.pageId : 0;
            if (interstitialPage > 0) {
                mManager.showAboveSplashScreen();
            }
        }

        // A launch command that targets a GMPlugInCharltonLink plug-in with an article skips
        // creating the Sport1 web view; any other launch creates it if needed.
        String articleForCharlton = null;
        if (cmdUrl != null) {
            CmdData command = CmdData.create(cmdUrl, null);
            if (command != null && command.plugIn != null && command.plugIn instanceof GMPlugInCharltonLink) {
                articleForCharlton = command.article;
            }
        }
        if (articleForCharlton == null) {
            Sport1WebView.createSport1WebViewIfNeeded(MagPageViewContainer.this);
        }

        // Runs after the first page is shown; at most one follow-up runs, in this priority: the
        // command URL, then the version warning, then the interstitial page.
        builder.setListener(new CompleteListener() {
            @Override
            public void complete() {
                LogSystem.d("first page is shown");

                // In offline mode the download-offline message is shown first, before any of the
                // follow-ups.
                if (NewManager.OFFLINE_MODE) {
                    openMessageBox(AppMessage.DOWNLOAD_OFFLINE, null);
                }

                if (cmdUrl != null) {
                    // The flag is set only for the synchronous part of handleCommandUrl; pages
                    // opened later from its downloaded-article callback are not marked as first
                    // pages.
                    mIsFirstCmdPage = true;
                    handleCommandUrl(cmdUrl, null);
                    mIsFirstCmdPage = false;
                } else if (showOldVersionDialog) {
                    openMessageBox(AppMessage.VERSION_OLD, null);
                } else if (interstitialPage > 0) {
                    openPage(OpenPageBody.newBuilder(interstitialPage).setInterstital().build());
                }

                // Cleared here so later calls to openFirstPage do not wait for the launch ad.
                mIsFirstLaunch = false;
            }
        });

        // A normal page is computed on a background thread, so this returns before the page is on
        // screen.
        openPage(builder.build());
        // Called right after openPage returns, which for a normal page is before its calculation
        // finishes.
        ExternalManagers.onApplicationOpen(launchFromPush, cmdUrl);
    }

    public void openPage(int pageId, String article) {
        openPage(pageId, article, null);
    }

    /**
     * Passing an article sets that article and resets the collection to null; without one the page
     * opens with its defaults.
     */
    public void openPage(int pageId, String article, CompleteListener listener) {
        OpenPageBody.Builder builder = OpenPageBody.newBuilder(pageId);

        if (article != null) {
            builder.updateArticle(article).updateCollection(null);
        }
        builder.setListener(listener);
        openPage(builder.build());
    }

    /**
     * If the message cannot be shown because the template has no text for it, the action runs at
     * once; otherwise it waits for the CONFIRM command.
     */
    public void openConfirmMessageBox(AppMessage msg, String extraData, Runnable runConfirm) {
        if (openMessageBox(msg, extraData)) {
            mConfirmRunnable = runConfirm;
        } else {
            if (runConfirm != null) {
                runConfirm.run();
            }
        }
    }

    /**
     * Shows a template message as a message-box page; returns false when the message data is
     * missing or its tag 12 is empty, so nothing is shown.
     */
    public boolean openMessageBox(AppMessage msg, String extraData) {
        Data data = mModel.getDataByBaseId(msg.msgId);

        if (data != null && data.getTagValue(12) != null) {
            LogSystem.d("Open a message box " + msg.msgId);

            // The LAST_ERROR field is cleared or set to extraData so the message page can show the
            // detail text.
            if (extraData == null) {
                FieldManager.getInstance().getField(FieldName.LAST_ERROR).clear();
            } else {
                FieldManager.getInstance().setFieldValue(FieldName.LAST_ERROR, extraData);
            }
            // A message box already open is closed without animation, since only one is kept.
            mMagDialogs.cancelMessageBox(true);

            // setMessageBox gets true only for PORTAL_START; the message data id becomes the
            // page's article so the page shows that message.
            int pageId = getAppMessagePageId(msg);
            openPage(OpenPageBody.newBuilder(pageId).setMessageBox(msg == AppMessage.PORTAL_START).
                    updateArticle(data.id).build());
            return true;
        }
        return false;
    }

    /**
     * Picks the page by message type (confirmation, OK or flash); tag 16 of the message data can
     * override it with a page number, resolved for the current group and orientation, and used as
     * a raw page id when no page has that number.
     */
    private int getAppMessagePageId(AppMessage msg) {
        int page = msg.type == AppMessage.TYPE_CONFIRMATION ? mModel.m.messageOkCancelPage :
                msg.type == AppMessage.TYPE_OK ? mModel.m.messageOkPage : mModel.m.messageFlashPage;

        Data data = mModel.getDataByBaseId(msg.msgId);
        String tagValue = data != null ? data.getTagValueEvenIfSecured(16) : null;
        // For example tag "7" becomes the id of page number 7, or id 7 itself if no page has that
        // number; text that does not parse leaves the type's page.
        if (tagValue != null) {
            int pageNumber = ParseUtils.parseInteger(tagValue, -1);
            if (pageNumber != -1) {
                page = mModel.findPageByPageNumber(pageNumber, mEnv.group, mEnv.orientation);
                if (page == -1) {
                    page = pageNumber;
                }
            }
        }

        return page;
    }

    /**
     * Central entry for every page open; routes by page type: above 2 is a pop page inside the
     * normal page, 2 is a dialog page (or an interstitial), 0 and 1 are normal pages.
     */
    public void openPage(OpenPageBody body) {
        // Calls made while a page or the image viewer is opening are dropped, not queued.
        if (mIsPageOpening || mIsImageViewerOpening) {
            return;
        }

        // Every page opened while the launch command runs counts as a first page, so onPageArrived
        // skips its interstitial check.
        if (mIsFirstCmdPage) {
            body.isFirstPage = true;
        }

        // In the AIR_DOCTOR flavor, opening the category page plainly with no listener of its own
        // shows a tip once the page is shown.
        if (BuildFlavor.AIR_DOCTOR.isCurrent() && body.pageId == AirDrConstants.PAGE_CATEGORY &&
                body.type == 0 && body.listener == null) {
            body.listener = new CompleteListener() {
                @Override
                public void complete() {
                    AirDoctorManager manager = (AirDoctorManager) ExternalManagers.get(ExternalManagers.AIR_DOCTOR);
                    manager.showTip("!AirDrMessages-29-1");
                }
            };
        }

        // A page id with no page for the current group and orientation does nothing.
        Page page = mModel.findPageById(body.pageId, mEnv.group, mEnv.orientation);
        if (page == null) {
            return;
        }

        // A new page cancels the pending timeout close and any interstitial before it is shown.
        mHandler.removeMessages(CLOSE_PAGE);
        if (mInterstitialPageDialog != null) {
            mInterstitialPageDialog.cancel(true);
            mInterstitialPageDialog = null;
        }

        body.setPage(page);
        // Pop pages live inside the normal page container and are opened there.
        if (page.m.type > 2) {

            mNormalPageContainer.openPopPage(body);

        } else if (page.m.type == 2) {

            // Interstitial dialog pages get their own full-screen window and do not touch the page
            // stack.
            if (body.isInterstitial) {
                mInterstitialPageDialog = new InterstitialPageDialog();
                mInterstitialPageDialog.load(body);
            } else {
                // The flag is written on the Page object itself, so isMessageBox reports it in
                // openPageDialog; for opens other than recreation (type 2) the random-articles
                // plug-in cache for this page is cleared.
                if (body.messageBox) {
                    page.b.isMessageBox = true;
                } else if (body.type != 2) {
                    GMPlugIn plugIn = ExternalManagers.getPlugIn(GMPlugInRandomArticles.class);
                    if (plugIn != null) {
                        ((GMPlugInRandomArticles) plugIn).clearCache(page.m.id);
                    }
                }

                openPageDialog(body);
            }

        } else {

            // Any download of more collection articles is cancelled before a normal page opens.
            ExternalCollectionsManager collectionsManager = (ExternalCollectionsManager)
                    ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS);
            collectionsManager.cancelDownloading();

            // Type 2 is a recreation of the same page, so fields and the random-articles cache
            // survive it; any other open clears both.
            if (body.type != 2) {
                FieldManager.getInstance().clearOnPageOpen();
                GMPlugIn plugIn = ExternalManagers.getPlugIn(GMPlugInRandomArticles.class);
                if (plugIn != null) {
                    ((GMPlugInRandomArticles) plugIn).clearCache();
                }
            }

            // Open dialogs are closed unless the caller asked to keep them, as epub page jumps
            // can.
            if (!body.stayDialog) {
                closeDialogs(false);
            }

            // Type 0 pages fall back to their default collection, and pages that duplicate on
            // scroll fall back to their default article or the first article of that collection,
            // so sibling pages can be found.
            if (page.m.type == 0) {

                if (body.baseCollection == null) {
                    body.baseCollection = page.m.defCollection;
                }
                if (page.m.duplicateOnScroll) {
                    if (body.baseArticle == null) {
                        body.baseArticle = page.m.defArticleId;
                    }
                    if (body.baseArticle == null && page.m.defCollection != null) {
                        body.baseArticle = mModel.getFirstArticleOfCollection(page.m.defCollection);
                    }
                }
            }
            openPageNormal(body, null);
        }
    }

    /**
     * Closes the page the last click came from.
     */
    public void closeClickedPage() {
        closePageById(mEnv.clickedPageId);
    }

    /**
     * Returns true when the close was handled; the order is interstitial, dialogs, root page,
     * current page, pop pages.
     */
    private boolean closePageById(int id) {
        if (mInterstitialPageDialog != null && mInterstitialPageDialog.isShow() && mInterstitialPageDialog.getPageId() == id) {
            mInterstitialPageDialog.cancel(false);
            mInterstitialPageDialog = null;
            return true;
        }
        // closeById returns true whenever a dialog or message box is open, even if neither has
        // this id, so the request stops there.
        if (mMagDialogs.closeById(id)) {
            return true;
        } else if (id == mPageStack.getRootPageId()) {
            return true;
        } else if (id == mPageStack.getCurrentPageId()) {
            backFloatingPage(null);
            return true;
        } else if (mNormalPageContainer.closePopPageById(id, true)) {
            return true;
        }
        return false;
    }

    /**
     * Type 1 reopens the root page with its article and collection, type 2 closes dialogs, and
     * types 3 to 6 close the pop pages of that type.
     */
    private void closePageByType(int type) {
        switch (type) {
            case 1:
                openPage(OpenPageBody.newBuilder(mPageStack.getRootPageId())
                        .updateArticle(mPageStack.getRootPage().article)
                        .updateCollection(mPageStack.getRootPage().collection)
                        .build());
                break;
            case 2:
                closeDialogs(false);
                break;
            case 3:
            case 4:
            case 5:
            case 6:
                mNormalPageContainer.closePopPageByType(type, true);
                break;
        }
    }

    /**
     * Closes the topmost layer: interstitial, then dialog or message box, then pop pages over or
     * under the page, then the previous stack page; each step's method returns true when it
     * handled the back, which stops the chain.
     */
    public void backPage() {
        // Only an interstitial that has finished loading counts here; one still loading is left to
        // the openPage that follows or to its own timeout.
        if (mInterstitialPageDialog != null && mInterstitialPageDialog.isShow()) {
            mInterstitialPageDialog.cancel(false);
            mInterstitialPageDialog = null;

        } else if (mMagDialogs.backPage()) {

        } else if (mNormalPageContainer != null && mNormalPageContainer.hideCoverPopPages(true)) {

        } else if (mNormalPageContainer != null && mNormalPageContainer.hideUnderPopPages()) {

        } else if (backFloatingPage(null)) {

        } else if (mPageStack.isRootPageOpened() && mPageStack.getCurrentPage() != null
                && mPageStack.getCurrentPage().page.m.number != 1 && !mModel.isErrorTemplate) {
            // On the root page, if it is not magazine page 1 and the template is not the error
            // template, back goes to page 1 before offering to exit.
            int page = mModel.findMagazinePageByNumber(1, mEnv.group, mEnv.orientation);
            openPage(OpenPageBody.newBuilder(page).build());

        } else {
            // Last resort: ask to exit, or exit at once if the template has no exit message.
            openConfirmMessageBox(AppMessage.EXIT_APP, null, new Runnable() {
                @Override
                public void run() {
                    mManager.getContext().exitApp();
                }
            });
        }
    }

    /**
     * Opens the page below the current one with type 1 (back), which plays the animation
     * backwards; returns false when the stack has no such page.
     */
    public boolean backFloatingPage(CompleteListener listener) {
        int id = mPageStack.getPenultPageId();
        if (id != -1) {
            // The listener runs only after the earlier page is shown.
            openPage(OpenPageBody.newBuilder(id).setType(1)
                    .setListener(listener).build());
            return true;
        }
        return false;

    }

    /**
     * Closes dialogs while remembering the open page dialog, and clears both opening guards so the
     * reopen below is not dropped by openPage.
     */
    public void recreateAll(CompleteListener listener) {
        MainPageStackItem dialogPage = closeDialogs(true);
        setPageOpening(false);
        mIsImageViewerOpening = false;
        recreateAll(dialogPage, listener);
    }

    /**
     * Reopens the current stack page as a recreation (type 2) with its article and collection; if
     * a page dialog was open it is reopened after the page, with the caller's listener moved to
     * that dialog.
     */
    private void recreateAll(final MainPageStackItem dialogPage, final CompleteListener listener) {
        LogSystem.d("recreateAll");

        setPageOpening(false);
        mIsImageViewerOpening = false;
        // Precreated pages were built for the old layout, so they are discarded.
        deletePrecreatedPages();

        MainPageStackItem page = mPageStack.getCurrentPage();
        // With an empty stack nothing is opened and the listener is never called.
        if (page != null) {
            OpenPageBody.Builder builder = OpenPageBody.newBuilder(page.pageId).setType(2)
                    .updateArticle(page.article).updateCollection(page.collection);

            if (dialogPage != null) {
                // The saved dialog item takes the current group and orientation before it is
                // reopened.
                dialogPage.updateEnv();
                builder.setListener(new CompleteListener() {
                    @Override
                    public void complete() {
                        openPage(OpenPageBody.newBuilder(dialogPage.pageId)
                                .setStackItem(dialogPage).setListener(listener).build());
                    }
                });
            } else if (listener != null) {
                builder.setListener(listener);
            }

            openPage(builder.build());
        }
    }

    /**
     * Recreates the open page dialog and rebuilds the normal page in the background.
     */
    public void refreshAll() {
        mMagDialogs.recreateOpenedDialog();

        if (mNormalPageContainer != null) {
            mNormalPageContainer.recreate(TaskRunMode.BG);
        }
    }

    public void refreshNormalPage(TaskRunMode mode) {
        if (mNormalPageContainer != null) {
            mNormalPageContainer.recreate(mode);
        }
    }

    public void refreshNormalPage() {
        refreshNormalPage(TaskRunMode.BG);
    }

    public void refreshNormalMainPage() {
        if (mNormalPageContainer != null) {
            mNormalPageContainer.recreateMainPage();
        }
    }

    public void refreshDialogPage() {
        mMagDialogs.recreateOpenedDialog();
    }

    /**
     * Rebuilds the page dialog if one is open, otherwise the normal page, so only the layer in
     * front is recalculated.
     */
    public void refreshOpenedPage() {
        if (!mMagDialogs.recreateOpenedDialog()) {
            refreshNormalPage();
        }
    }

    /**
     * Returns the stack item of the page dialog that was open, or null, so callers can reopen it.
     */
    public MainPageStackItem closeDialogs(boolean withoutAnimation) {
        return mMagDialogs.closeAll(withoutAnimation);
    }

    public void closePopPage(int id) {
        if (mNormalPageContainer != null) {
            mNormalPageContainer.closePopPageById(id, false);
        }
    }

    /**
     * A show/hide panel found directly is just shown or hidden by its hidden state; otherwise the
     * open dialog is recreated, or, with no dialog, the panel is rebuilt inside the normal page.
     */
    private void recreatePanel(int panelId, String panelArticle, String panelCollection, TaskRunMode mode) {
        SimplePanelContainerView panelContainer = ContainerUtils.findShowHidePanel(
                getContainer(), panelId, panelArticle);
        if (panelContainer != null) {
            if (mModel.hiddenPanels.isHidden(panelId, panelArticle, panelCollection)) {
                panelContainer.hide();
            } else {
                panelContainer.show();
            }
            dynamicFocusChanged(6);
        } else if (!mMagDialogs.recreateOpenedDialog()) {
            // Runs only when no page dialog is open and the panel is not a show/hide panel.
            mNormalPageContainer.recreatePanel(panelId, mode);
        }
    }

    /**
     * First stage of opening a normal page; with no stack item the body is pushed onto the stack
     * and the page's orientation lock is applied, and the page is then taken from the precreated
     * pages or computed in the background.
     */
    private void openPageNormal(final OpenPageBody body, MainPageStackItem mainStackItem) {
        if (mainStackItem == null) {
            MainPageStackItem current = mPageStack.getCurrentPage();
            // The sibling link, if any, tells the stack how the new page relates to the current
            // one.
            String link = current != null ? SiblingPages.checkOpenPage(mModel, current, body) : null;

            mainStackItem = mPageStack.processNormalPage(body, true, link);
            // The stack can refuse the page, and then nothing is opened.
            if (mainStackItem == null) {
                return;
            }
            mainStackItem.internetLink = body.htmlLink;

            int orientation = 0;
            boolean changeOrientation = false;

            // lockDisplay 0 requests orientation 4, 2 keeps orientation 0 but needs a rotation
            // when the screen is in orientation 1, and 1 requests orientation 1 and needs a
            // rotation when the screen is in orientation 2.
            if (body.page.m.lockDisplay == 0) {
                // unlocked
                orientation = 4;
            } else if (body.page.m.lockDisplay == 2) {
                // lock orientation
                changeOrientation = mEnv.orientation == 1;
            } else if (body.page.m.lockDisplay == 1) {
                // lock orientation
                orientation = 1;
                changeOrientation = mEnv.orientation == 2;
            }

            // The orientation request is sent on every open, so leaving a locked page releases the
            // lock.
            mManager.getContext().setOrientation(orientation);

            // When a rotation is needed the open is held back; resize calls this method again with
            // the saved stack item, which skips the stack push and the lock step.
            if (changeOrientation) {
                mResizeBody = body;
                mResizeStackItem = mainStackItem;
                LogSystem.d("Request for orientation change");
                return;
            }
        }

        // The status bar is set as each page asks before it is shown.
        mManager.setStatusBar(body.page.m.statusBar);

        // Only plain opens (type 0) reuse a precreated page; back and recreation opens always
        // compute afresh.
        final PrecreatedPage oldPage = body.type == 0 ? findPrecreatedPage(mainStackItem) : null;

        if (oldPage != null) {
            mPrecreatedPages.remove(oldPage);
            // The precreated page's stack item replaces the one just pushed, so the stack matches
            // the container that will be shown.
            mPageStack.replaceTheLast(oldPage.stackItem);

            final PrecreatedPage precreatedPageFinal = oldPage;
            // The container is already built and attached off screen; it only needs its images
            // before it is moved into view and animated.
            oldPage.pageContainer.loadImages(new CompleteListener() {
                @Override
                public void complete() {
                    precreatedPageFinal.show();
                    openPageNormal(precreatedPageFinal);
                }
            });

        } else {

            // Each background calculation shows the waiting indicator and raises the counter;
            // completions that leave the counter above zero are dropped.
            mManager.showWaitingDialog(body.page.m.hourGlass ? TaskRunMode.HOUR_GLASS : TaskRunMode.FRONT);
            mCreateCounter++;
            final CalcPage calcPage = new CalcPage(mainStackItem);
            calcPage.setHtmlLink(mainStackItem.internetLink);

            new BackgroundThread(new Runnable() {
                @Override
                public void run() {
                    calcPage.calcNormalPage();
                }
            }, new CompleteListener() {
                @Override
                public void complete() {
                    // For example two quick opens raise the counter to 2: the first completion
                    // lowers it to 1 and stops, and only the second goes on to show its page.
                    mCreateCounter--;
                    if (mCreateCounter > 0) {
                        return;
                    }

                    openPageNormal(calcPage, body);
                }
            }).start(true);
        }
    }

    /**
     * Second stage: build the container from the calculation, load its images, add it on top,
     * animate from the old page, then delete the old container and run the after-open steps.
     */
    private void openPageNormal(CalcPage calcPage, final OpenPageBody body) {
        // The guard makes openPage ignore calls until the animation ends.
        setPageOpening(true);

        // The media manager is told the page is left, and whether the new page has video output,
        // unless this is a recreation of the same page.
        if (body.type != 2) {
            MediaManager.getInstance().onPageLeaved(calcPage.resultData.hasVideoOutput);
        }

        final FieldName recordField = FieldName.RECORD_ID;
        final NormalPageContainer pageContainer = new NormalPageContainer(mContext, this, calcPage);
        pageContainer.create();

        // clear fields on page open
        if (body.type == 0 && body.clearFields) {
            // On a plain open that asks for it, the record id is cleared and, when the page has
            // fields marked for it, those fields are cleared too.
            FieldManager.getInstance().getCommonField(recordField).clear();
            if (calcPage.resultData.hasFieldClearOnOpen) {
                ContainerUtils.clearFieldsOnPageOpen(pageContainer);
            }
        }

        pageContainer.loadImages(new CompleteListener() {
        @Override
        public void complete() {
                // The new page is added on top so it is in the view tree for the animation.
                addView(pageContainer);
                // Dialogs and the message box are raised again so they stay above the new page.
                mMagDialogs.bringToFront();
                if (mNormalPageContainer != null) {
                    // Hidden pop pages of the outgoing page are removed before the animation.
                    mNormalPageContainer.removeInvisiblePopPages();
                }

                startPagingAnimation(pageContainer, mNormalPageContainer, body, new CompleteListener() {
                @Override
                public void complete() {
                    // The old container is deleted only after the animation, since both pages are
                    // visible during it.
                    if (mNormalPageContainer != null) {
                        mNormalPageContainer.delete();
                        removeView(mNormalPageContainer);
                    }

                    mNormalPageContainer = pageContainer;
                        mMagDialogs.bringToFront();
                    // The waiting indicator shown in the first stage is closed here.
                    mManager.closeWaitingDialog();
                        setPageOpening(false);
                    onNormalPageOpened(body);
                }
                });
            }
        });
    }

    /**
     * Type 1 (back) is passed as the flag that reverses the animation; the page's own speed and
     * slide settings come from the body.
     */
    private void startPagingAnimation(NormalPageContainer nextContainer, NormalPageContainer prevContainer,
                                      OpenPageBody body, CompleteListener onFinish) {
        PageAnimationLauncher.startPagingAnimation(this, nextContainer, prevContainer,
                body.isSliding, body.slideDirection, body.page.getAnimationSpeed(),
                body.type == 1, onFinish);
    }

    /**
     * Shows a precreated page whose container is already attached and has its images; it only
     * needs the animation and the swap.
     */
    private void openPageNormal(final PrecreatedPage page) {
        final NormalPageContainer pageContainer = page.pageContainer;
        final OpenPageBody body = page.body;
        setPageOpening(true);

        if (mNormalPageContainer != null) {
            mNormalPageContainer.removeInvisiblePopPages();
        }

        startPagingAnimation(page.pageContainer, mNormalPageContainer, page.body, new CompleteListener() {
        @Override
        public void complete() {
                if (mNormalPageContainer != null) {
                    mNormalPageContainer.delete();
                    removeView(mNormalPageContainer);
                }

                mNormalPageContainer = pageContainer;
                setPageOpening(false);
                onNormalPageOpened(body);
            }
        });
    }

    /**
     * Follow-ups after a normal page is on screen: timers, background, precreated siblings, focus,
     * interstitials and the caller's listener.
     */
    private void onNormalPageOpened(OpenPageBody openBody) {
        MainPageStackItem page = mPageStack.getCurrentPage();
        // A speed set by a click applies to one open only; -1 puts it back for the next open.
        mEnv.pageAnimationSpeed = -1;

        mManager.onMagPageOpened();
        createBackground();

        LogSystem.d("On page showed " + page.pageId + " " + openBody.baseArticle + " " + openBody.baseCollection);

        // The global playlist survives only a recreation of the same page.
        if (openBody.type != 2) {
            MediaGlobal.destroyCurrentPlaylist();
        }
        // Sibling pages are built again unless the page was prebuilt with needUpdateSiblingPages
        // set.
        if (!page.isPreBuild() || !page.preBuild.needUpdateSiblingPages) {
            updatePrecreatePages(mNormalPageContainer.getSiblingPages().getAllPages());
        }

        // timeout is in seconds, for example 10 posts CLOSE_PAGE after 10000 ms, which then calls
        // backPage.
        if (page.page.m.timeout > 0) {
            mHandler.removeMessages(CLOSE_PAGE);
            mHandler.sendEmptyMessageDelayed(CLOSE_PAGE, page.page.m.timeout * 1000);
        }

        mNormalPageContainer.onFocusObtained(openBody.type == 0);
        // A finished page open ends any swipe state.
        mPageScroller = null;

        // Plain opens tell the epub book which page is shown and count for interstitials; back
        // opens only tell the interstitials the page changed; recreations do neither.
        if (openBody.type == 0) {
            if (mEpubBook != null) {
                mEpubBook.onBookPageOpened(page.article);
            }
            onPageArrived(openBody.page, page.collection, openBody.isFirstPage);
        } else if (openBody.type == 1) {
            mModel.getInterstitials().onPageChanged(openBody.pageId);
        }

        // The caller's listener runs last, after all other after-open steps.
        if (openBody.listener != null) {
            openBody.listener.complete();
        }
    }

    /**
     * Opening a dialog page counts as a page arrival for interstitials, with no collection.
     */
    private void onDialogPageOpened(Page page) {
        onPageArrived(page, null, false);
    }

    /**
     * Closing a dialog tells the media manager the page was left, with no video output.
     */
    private void onDialogPageClosed(Page page) {
        MediaManager.getInstance().onPageLeaved(false);
    }

    /**
     * Asks the interstitials whether this page view earns an ad; first pages are skipped.
     */
    private void onPageArrived(Page page, String collectionId, boolean isFirstPage) {
        // The last clicked page is reset so the next click takes its source page from the stack.
        mCurrentClickedPage = null;

        if (!isFirstPage) {
            // An ad can be a notification, a native ad style, or a page id; a page is shown as an
            // interstitial only if it is a dialog-type page (type 2).
            Interstitials.Interstitial ad = mModel.getInterstitials().newClick(page.m.id, collectionId);
            if (ad != null) {
                if (ad.notificationArticle != null) {
                    handleNotificationArticle(ad.notificationArticle);
                } else if (ad.adStyle != null) {
                    showInterstitial(ad.adStyle, 0);
                } else if (ad.pageId > 0) {
                    Page adPage = mModel.findPageById(ad.pageId, mEnv.group, mEnv.orientation);
                    if (adPage != null && adPage.m.type == 2) {
                        openPage(OpenPageBody.newBuilder(ad.pageId).setInterstital().build());
                    }
                }
            }
        }
    }

    /**
     * Keeps the precreated pages in step with the current page's siblings: matching pages are
     * kept, missing ones are built, and others are deleted; for example cached {A, B} with
     * siblings {B, C} keeps B, builds C and deletes A.
     */
    public void updatePrecreatePages(List<OpenPageBody> pageBodies) {
        MainPageStackItem page = mPageStack.getCurrentPage();

        // A page that does not cache pages drops all precreated pages.
        if (!page.page.m.cachePages) {
            deletePrecreatedPages();
            return;
        }

        List<PrecreatedPage> newPages = new ArrayList<>();
        for (OpenPageBody body : pageBodies) {
            // Matching is by page id, article and collection, and also takes pages still being
            // built, so they are not started twice.
            PrecreatedPage old = findPrecreatedPage(body, false);
            if (old != null) {
                mPrecreatedPages.remove(old);

            } else {
                old = new PrecreatedPage(body);
            }
            newPages.add(old);
        }

        // Kept pages were taken out of the list above, so this deletes only pages that are no
        // longer siblings.
        deletePrecreatedPages();
        mPrecreatedPages.addAll(newPages);
    }

    /**
     * Finds a ready precreated page, one whose container is built, for the same page id, article
     * and collection as the stack item.
     */
    private PrecreatedPage findPrecreatedPage(MainPageStackItem item) {
        for (PrecreatedPage page: mPrecreatedPages) {
            if (item.pageId == page.stackItem.pageId &&
                    TextUtils.equals(item.article, page.stackItem.article) &&
                    TextUtils.equals(item.collection, page.stackItem.collection) &&
                    page.pageContainer != null) {
                return page;
            }
        }
        return null;
    }

    /**
     * With onlyToScroll the page must also have its container built, as a swipe needs a view to
     * move.
     */
    private PrecreatedPage findPrecreatedPage(OpenPageBody body, boolean onlyToScroll) {
        for (PrecreatedPage page: mPrecreatedPages) {
            if (body.pageId == page.stackItem.pageId &&
                    TextUtils.equals(body.baseArticle, page.stackItem.article) &&
                    TextUtils.equals(body.baseCollection, page.stackItem.collection) &&
                    (!onlyToScroll || page.pageContainer != null)) {
                return page;
            }
        }
        return null;
    }

    /**
     * Each page is marked cancelled so calculations still running discard their result.
     */
    private void deletePrecreatedPages() {
        for (PrecreatedPage page: mPrecreatedPages) {
            page.delete();
        }
        mPrecreatedPages.clear();
    }

    /**
     * First stage of opening a dialog page: message boxes only replace the current message box and
     * are not stacked, counted or awaited, while other dialogs close existing dialogs, push onto
     * the stack and go through the counter.
     */
    private void openPageDialog(final OpenPageBody body) {
        final boolean isMessageBox = body.page.isMessageBox();

        MainPageStackItem mainStackItem = body.stackItem;
        if (isMessageBox) {
            mMagDialogs.cancelMessageBox(true);

            // A message box without a stack item gets a new one with the body's article and
            // collection, outside the page stack.
            if (body.stackItem == null) {
                mainStackItem = new MainPageStackItem(body.page, mEnv, mModel);
                mainStackItem.article = body.baseArticle;
                mainStackItem.collection = body.baseCollection;
            }

        } else {
            // Only one page dialog exists, so the current one is closed at once without animation.
            closeDialogs(true);

            mManager.showWaitingDialog(body.page.m.hourGlass ? TaskRunMode.HOUR_GLASS : TaskRunMode.FRONT);
            mCreateCounter++;

            // A given stack item, as when recreateAll reopens a dialog, is pushed again as it is
            // instead of a new one.
            if (body.stackItem == null) {
                mainStackItem = mPageStack.onDialogOpened(body);
            } else {
                mPageStack.onDialogOpened(mainStackItem);
            }
            LogSystem.d("Open a dialog page " + mainStackItem.pageId + " " + body.baseArticle + " " + body.baseCollection);
        }
        final CalcPage calcPage = new CalcPage(mainStackItem);

        new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                calcPage.calcDialogPage();
            }
        }, new CompleteListener() {
        @Override
            public void complete() {
                // Message boxes skip the counter so they can appear while a dialog or page is
                // still computing.
                if (!isMessageBox) {
                    mCreateCounter--;
                    if (mCreateCounter > 0) {
                        return;
                    }

                    dynamicFocusChanged(3);
                }
                openPageDialog(calcPage, body, isMessageBox);
            }
        }).start(true);
    }

    /**
     * Builds the dialog container, clears fields as for normal pages, loads its images and hands
     * it to MagDialogs, which shows it and ends the opening guard for non-message dialogs.
     */
    private void openPageDialog(CalcPage calcPage, final OpenPageBody body, final boolean isMessageBox) {
        // Message boxes do not set the opening guard, so they never block page opens.
        if (!isMessageBox) {
            setPageOpening(true);
        }

        final DialogPageContainer pageContainer = new DialogPageContainer(mContext, this, calcPage);
        pageContainer.create();

        // clear fields on page open
        if (body.type == 0 && body.clearFields) {
            // Same clearing rule as for normal pages: only on plain opens that ask for it.
            FieldManager.getInstance().getCommonField(FieldName.RECORD_ID).clear();
            if (calcPage.resultData.hasFieldClearOnOpen) {
                ContainerUtils.clearFieldsOnPageOpen(pageContainer);
            }
        }

        pageContainer.loadImages(new CompleteListener() {
            @Override
            public void complete() {
                // showMessageAlways keeps the dialog open past its page timeout.
                mMagDialogs.openDialog(pageContainer, isMessageBox, body.showMessageAlways);
            }
        });
    }

    /**
     * Tracks the shown dialog so resize and destroy can cancel it; the reference is dropped when
     * the user cancels it.
     */
    public void showAppDialog(Dialog dialog) {
        mCurrentDialog = dialog;
        mCurrentDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mCurrentDialog = null;
            }
        });
        mCurrentDialog.show();
    }

    /**
     * The delay is passed through in milliseconds, 0 showing the ad at once.
     */
    private void showInterstitial(AdStyle adStyle, int delay) {
        mManager.showInterstitial(adStyle.id, adStyle.adId, delay);
    }

    /**
     * Opens the sibling page on the given side; when that side first needs more articles of an
     * external collection, it loads them and calls itself again with the same side and
     * interstitial event.
     */
    private void scrollToSiblingPage(final int side, final int interstitialEvent) {
        MainPageStackItem page = mPageStack.getCurrentPage();
        if (page == null) {
            return;
        }

        // interstitialEvent is passed to the sibling lookup, which uses it for interstitial
        // counting.
        final SiblingPages.DirectionSiblingPages pages = SiblingPages.getPage(mModel, page, side, interstitialEvent);
        if (pages.getCollectionToLoad() != null) {
            mManager.showWaitingDialog(TaskRunMode.DIM);

            ExternalCollectionsManager collectionsManager = (ExternalCollectionsManager)
                    ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS);
            // The second argument is true when side is 1.
            collectionsManager.loadMoreArticles(pages.getCollectionToLoad(), side == 1,
                    new FetchListener() {
                        @Override
                        public void onFetchFinished(FetchResult result) {
                            mManager.closeWaitingDialog();
                            // After loading, the lookup is done again; if the collection still
                            // needs more articles, this repeats.
                            scrollToSiblingPage(side, interstitialEvent);
                        }
                    });
        } else if (pages.getPage() != null) {
            openPage(pages.getPage());
        }
    }

    /**
     * Returns false when the group is already active; otherwise the whole UI is rebuilt for the
     * new group.
     */
    private boolean switchPageGroup(int group) {
        if (mEnv.group == group) {
            return false;
        }

        mEnv.group = group;
        recreateAll(null);
        return true;
    }

    /**
     * Replaces the article shown in a panel of the current stack page and rebuilds the main page
     * only if the stack item changed.
     */
    private void replaceArticle(int panelId, String panelArticle, String article) {
        if (panelId == -1 || article == null) {
            return;
        }

        if (mPageStack.getCurrentPage().replacePanelArticle(panelId, panelArticle, article)) {
            mNormalPageContainer.recreateMainPage();
        }
    }

    /**
     * Shows all images of an article in a full-screen viewer starting at the clicked one: the zoom
     * pictures are downloaded first, then decoded in the background, then the viewer is shown.
     */
    private void openImageViewer(final String baseId, final String clickedImageHash) {
        // A LinkedHashSet keeps the article's image order and drops duplicate hashes.
        final Set<String> imageList = new LinkedHashSet<>();
        imageList.addAll(mModel.findImagesForArticle(baseId));
        // The flag blocks openPage while loading and lets cancelImageViewer or resetImageViewer
        // abort it by clearing it.
        mIsImageViewerOpening = true;

        final Runnable loadRunnable = new Runnable() {
            @Override
            public void run() {
                // One-element array so the background Runnable can write the start index for the
                // listener to read.
                final int[] start = {0};
                final List<ImageViewer.Item> items = new ArrayList<>();

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // pos counts only decoded images, so the start index matches the viewer
                        // items; for example hashes [a, b, c] with b missing and c clicked give
                        // start 1.
                        int pos = 0;

                        for (String hash : imageList) {
                            BitmapLoader bitmapLoader = mManager.findLargePicture(hash);
                            if (bitmapLoader != null) {
                                // Each picture is decoded to at most the screen size; missing
                                // files or failed decodes are skipped.
                                Bitmap bitmap = bitmapLoader.getBitmap(mEnv.width, mEnv.height, 0, 0);
                                if (bitmap != null) {
                                    ImageViewer.Item item = new ImageViewer.Item();
                                    item.drawable = new BitmapDrawable(mContext.getResources(), bitmap);
                                    item.maxW = bitmap.getWidth();
                                    item.maxH = bitmap.getHeight();
                                    items.add(item);

                                    if (clickedImageHash != null && clickedImageHash.equals(hash)) {
                                        start[0] = pos;
                                    }
                                    pos++;
                                }
                            }
                        }
                    }
                };

                CompleteListener listener = new CompleteListener() {
                    @Override
                    public void complete() {
                        // A cleared flag means the opening was cancelled meanwhile, so the decoded
                        // images are not shown.
                        if (!mIsImageViewerOpening) {
                            return;
                        }
                        mIsImageViewerOpening = false;
                        mManager.closeWaitingDialog();

                        // With no decodable image the waiting indicator closes and no viewer
                        // appears.
                        if (items.size() > 0) {
                            mImageViewer = new ImageViewer(mContext, items, start[0]);
                            mImageViewer.show();
                            mImageViewer.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    mImageViewer = null;
                                }
                            });
                        }
                    }
                };

                // The decode runs in the background and the listener runs afterwards, where the
                // viewer is created.
                mManager.performInBackground(runnable, listener);
            }
        };

        // The waiting indicator covers both the download and the decode.
        mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
        mManager.loadZoomPictures(imageList, new ImagesDownloader.DownloadFinishListener() {
            @Override
            public void onFinished(int code) {
                // Any non-zero download code aborts without a viewer and clears the opening flag.
                if (code == 0) {
                    loadRunnable.run();
                } else {
                    mIsImageViewerOpening = false;
                    mManager.closeWaitingDialog();
                }
            }
        });
    }

    /**
     * Aborts a viewer still loading, or closes one already shown.
     */
    private void cancelImageViewer() {
        if (mIsImageViewerOpening) {
            mIsImageViewerOpening = false;
            mManager.stopPicturesDownloading();
            mManager.closeWaitingDialog();
        } else if (mImageViewer != null) {
            mImageViewer.forceCancel();
            mImageViewer = null;
        }
    }

    /**
     * Unlike cancelImageViewer, this only aborts loading and returns whether it did, so
     * onBackPressed can stop there.
     */
    public boolean resetImageViewer() {
        if (mIsImageViewerOpening) {
            mIsImageViewerOpening = false;
            mManager.stopPicturesDownloading();
            mManager.closeWaitingDialog();
            return true;
        }
        return false;
    }

    /**
     * Picks the target of a new drag and returns true if one accepted it; the order is open/close
     * nodes, scroll panels, then, unless a modal dialog is open, drag-page nodes, page swipes and
     * zoom panels.
     */
    public boolean onDragStart(TouchNode node, int side) {
        // Open/close nodes drag a page dialog, message box or interstitial with that page id.
        if (node instanceof TouchNodeOpenClose) {
            TouchNodeOpenClose pNode = (TouchNodeOpenClose) node;
            if (mMagDialogs.onDragStart(pNode.id)) {
                return true;
            } else if (mInterstitialPageDialog != null && mInterstitialPageDialog.onDragStart(pNode.id)) {
                return true;
            }
            return false;

        } else if (node instanceof TouchNodeScrollPanel) {
            // Scroll panels hand the drag to the matching flipper in the current root.
            TouchNodeScrollPanel pNode = (TouchNodeScrollPanel) node;
            FlipperContainerView flipper = ContainerUtils.findFlipper(getContainer(),
                    node, pNode.panelId, pNode.panelArticle);

            if (flipper != null) {
                // A result of 0 or more means the flipper accepted the drag; -2 means it cannot
                // scroll further, and then the panel's page-scroll node is run as a fling.
                int result = flipper.onDragStart(side, -1);
                if (result >= 0) {
                    mDraggedFlipper = flipper;
                    return true;
                } else if (result == -2 && pNode.tnScrollPage != null) {
                    // Velocity 21 is above the fling threshold of 20, so the page scroll always
                    // runs here.
                    handleFlingTouchNode(pNode.tnScrollPage, side, 21);
                }
            }
            return false;
        }

        // Modal dialogs block every drag on the page below them.
        if (mMagDialogs.areModalDialogsOpened()) {
            return false;
        }

        if (node instanceof TouchNodeDragPage) {
            TouchNodeDragPage pNode = (TouchNodeDragPage) node;

            // The normal page gets the drag first; if it refuses, the node's page-scroll node is
            // tried as a swipe.
            if (mNormalPageContainer.onDragStart(pNode, side)) {
                return true;
            } else if (pNode.tnScrollPage != null) {
                node = pNode.tnScrollPage;
            } else {
                return false;
            }
        }

        if (node instanceof TouchNodeScrollPage) {
            // Only one swipe at a time.
            if (mPageScroller != null) {
                return false;
            }

            // No swipe while pop pages are open under the page or the epub context menu is open.
            MainPageStackItem page = mPageStack.getCurrentPage();
            if (page.hasOpenedUnderPopPages()) {
                return false;
            }

            if (mEpubBook != null && mEpubBook.isContextMenuOpened()) {
                return false;
            }

            // Paging animation 7 on the current page selects the mode in which only the current
            // page moves.
            boolean fadeIn = mNormalPageContainer.getPage().getPagingAnimation() == 7;
            OpenPageBody nextPage = null;

            final int dragSide;
            // Side 0 swipes to the right sibling and side 1 to the left; any other side has no
            // sibling and ends with false below.
            if (side == 0) {
                nextPage = mNormalPageContainer.getSiblingPages().getRightPage();
                dragSide = 0;
            } else if (side == 1) {
                dragSide = 2;
                nextPage = mNormalPageContainer.getSiblingPages().getLeftPage();
            } else {
                dragSide = 0;
            }

            // Siblings that turn off paging cannot be swiped to.
            if (nextPage == null || nextPage.disablePaging) {
                return false;
            }

            // A swipe needs a precreated page with its container ready; otherwise the drag is
            // refused.
            final PrecreatedPage precreatedPage = findPrecreatedPage(nextPage, true);
            if (precreatedPage != null) {
                // Dialogs are closed at once so they do not hang over two moving pages.
                closeDialogs(true);
                mPageScroller = new PageScroller(precreatedPage, dragSide, fadeIn);
                mPageScroller.onDragStart();
                return true;
            }
            return false;

        } else if (node instanceof TouchNodeZoomPanel) {
            TouchNodeZoomPanel pNode = (TouchNodeZoomPanel) node;
            return mNormalPageContainer.onDragStart(pNode);
        } else {
            return false;
        }
    }

    /**
     * Drag routing priority: interstitial, page scroller, flipper, dialogs, then the normal page.
     * It must match onDragStart, which chose the target.
     * dx and dy are the finger's move; the flipper takes the distance scrolled, its opposite.
     */
    public void onDrag(int dx, int dy) {
        if (mInterstitialPageDialog != null && mInterstitialPageDialog.onDrag(dx, dy)) {
            return;
        } else if (mPageScroller != null) {
            mPageScroller.onDrag(dx);
        } else if (mDraggedFlipper != null) {
            mDraggedFlipper.onDrag(-dx, -dy);
        } else if (!mMagDialogs.onDrag(dx, dy)) {
            // Reached only when nothing above claims the drag and no dialog reports being dragged.
            mNormalPageContainer.onDrag(dx, dy);
        }
    }

    /**
     * Ends the drag on the same target onDrag used; a swipe clears mPageScroller itself when its
     * animation ends, while the flipper reference is cleared here.
     */
    public void onDragEnd(float velocityX, float velocityY) {
        if (mInterstitialPageDialog != null && mInterstitialPageDialog.onDragEnd()) {
            // do nothing
        } else if (mPageScroller != null) {
            mPageScroller.onDragEnd(velocityX, velocityY);
        } else if (mDraggedFlipper != null) {
            mDraggedFlipper.onDragEnd();
            // Cleared so the next gesture is routed afresh by onDragStart.
            mDraggedFlipper = null;
        } else if (!mMagDialogs.onDragEnd()) {
            mNormalPageContainer.onDragEnd();
        }
    }

    /**
     * Builds a share task for the node's command: plain commands share formatted text and subjects
     * from the template, screenshot commands share a panel capture or an article image.
     */
    private void handleShareNode(final TouchNodeShare node) {
        // Article precedence: the node's article, then the current page's article, then the page's
        // default article; the collection falls back the same way.
        String article = node.article != null ? node.article :
                mPageStack.getCurrentPage().article != null ? mPageStack.getCurrentPage().article :
                        mPageStack.getCurrentPage().page.m.defArticleId;
        String collection = mPageStack.getCurrentPage().collection != null ? mPageStack.getCurrentPage().collection :
                mPageStack.getCurrentPage().page.m.defCollection;

        // The default message is the published URL of the article, which the cases below keep,
        // extend or replace.
        String msg = mModel.publishGetURL(article);
        String subject = null;
        String subject2 = null;
        int type = 4;
        boolean screenshot = false;

        // Each case sets the share type number, 4 unless changed: email commands set 0, Facebook
        // ones 1, Twitter ones 2, WhatsApp ones 3, Instagram 5 and gallery 6; unknown commands set
        // -1 and no message.
        switch (node.command) {
            case SHARE_APP:
                String shareMessageApp = mModel.m.shareMsgApp;
                if (!TextUtils.isEmpty(shareMessageApp)) {
                    msg = shareMessageApp;
                }
                subject = mModel.m.publisherUrl;
                break;

            case SHARE_APP_FACEBOOK:
                type = 1;
                msg = mModel.m.facebookMsgApp;
                subject = mModel.m.publisherUrl;
                break;

            case SHARE_APP_TWITTER:
                type = 2;
                msg = mModel.m.twitterMsgApp;
                subject = mModel.m.publisherUrl;
                break;

            case SHARE_APP_WHATSAPP:
                type = 3;
                msg = mModel.m.whatsAppMsgApp;
                subject = mModel.m.publisherUrl;
                break;

            case SHARE_APP_EMAIL:
                subject = mModel.m.emailSubjectApp;
                msg = mModel.m.emailMsgApp;
                type = 0;
                break;

            // With a template share message, the URL is added on a new line after it; with none
            // the URL alone is shared.
            case SHARE:
                String shareMsg = mModel.m.shareMsg;
                if (TextUtils.isEmpty(shareMsg)) {
                    break;
                }
                if (!TextUtils.isEmpty(msg)) {
                    shareMsg = shareMsg + "\n" + msg;
                }
                msg = shareMsg;
                break;

            // Shares the address the web view on the normal page is showing.
            case SHARE_LAST_URL:
                msg = ContainerUtils.getWebUrl(mNormalPageContainer);
                break;

            // Facebook and Twitter take the article URL as subject and the template text as
            // message.
            case FACEBOOK:
                type = 1;
                subject = msg;
                msg = mModel.m.facebookMsg;
                break;

            case TWITTER:
                type = 2;
                subject = msg;
                msg = mModel.m.twitterMsg;
                break;

            case WHATSAPP:
                type = 3;
                msg = mModel.m.whatsAppMsg;
                break;

            case SEND_EMAIL:
                msg = mModel.m.emailMsg;
                subject = mModel.m.emailSubject;
                type = 0;
                break;

            // Support mail also passes the support address as the second subject.
            case SEND_SUPPORT_EMAIL:
                msg = mModel.m.supportMessage;
                subject = mModel.m.supportSubject;
                subject2 = mModel.m.supportEmail;
                type = 0;
                break;

            // Screenshot cases only set the type; the image and caption are chosen below.
            case SHARE_SCREENSHOT_FACEBOOK:
                screenshot = true;
                type = 1;
                break;

            case SHARE_SCREENSHOT_TWITTER:
                screenshot = true;
                type = 2;
                break;

            case SHARE_SCREENSHOT_EMAIL:
                screenshot = true;
                type = 0;
                break;

            case SHARE_SCREENSHOT_INSTAGRAM:
                screenshot = true;
                type = 5;
                break;

            case SHARE_SCREENSHOT_GALLERY:
                screenshot = true;
                type = 6;
                break;

            case SHARE_SCREENSHOT:
                screenshot = true;
                break;

            // Type -1 is passed to ShareTask.create, and a null task ends the share.
            default:
                type = -1;
                msg = null;
                break;
        }

        final ShareTask task = ShareTask.create(mContext, type);
        if (task == null) {
            return;
        }

        // If the target app is missing, the task's message is shown instead and nothing is shared.
        if (!task.checkApplication()) {
            AppMessage message = task.getAppMessage();
            if (message != null) {
                openMessageBox(message, null);
            }
            return;
        }

        if (screenshot) {
            final Bitmap bitmap;
            // The caption comes from the node's screenshot message with fields filled in for the
            // article and collection.
            final String caption = mModel.formatStringWithFields(node.screenshotMsg, article, collection, false);

            // A positive panel id captures that panel; otherwise an article image is used; with
            // neither there is no bitmap and nothing is shared.
            if (node.panelId > 0) {
                SimplePanelContainerView panel = ContainerUtils.findPanel(getContainer(), node.panelId);
                bitmap = panel != null ? panel.takeScreenshot() : null;

            } else if (node.article != null) {
                Data data = mModel.getData(node.article);
                // The image is read from the node's tag, or tag 5 when the node gives no tag.
                Picture clickedImage = data != null ? Picture.create(data.getTagValue(node.tagId > 0 ? node.tagId : 5)) : null;
                BitmapLoader loader = null;
                Bitmap loaderBitmap;

                if (clickedImage != null) {
                    // The large picture is preferred and the small one is the fallback; the file
                    // is decoded as it is, at full size.
                    loader = mManager.findLargePicture(clickedImage.hash);
                    if (loader == null) {
                        loader = mManager.findSmallPicture(clickedImage.hash);
                    }
                }

                if (loader != null) {
                    loaderBitmap = BitmapFactory.decodeFile(loader.getFile().getPath());
                } else {
                    loaderBitmap = null;
                }
                bitmap = loaderBitmap;

            } else {
                bitmap = null;
            }

            if (bitmap != null) {
                // Type 6 asks for confirmation before saving and reports success only when the
                // task says it saved.
                if (type == 6) {
                    openConfirmMessageBox(AppMessage.SCREENSHOT_WILL_SAVE, null, new Runnable() {
                        @Override
                        public void run() {
                            if (task.shareScreenshot(bitmap, caption)) {
                                openMessageBox(AppMessage.SCREENSHOT_SAVED, null);
                            }
                        }
                    });
                } else {
                    task.shareScreenshot(bitmap, caption);
                }
            }

        } else {
            // Only email (type 0) passes true to the formatter for the message text.
            msg = mModel.formatStringWithFields(msg, article, collection, type == 0);
            subject = mModel.formatStringWithFields(subject, article, collection, false);
            subject2 = mModel.formatStringWithFields(subject2, article, collection, false);
            task.shareMessage(msg, subject, subject2);
        }
    }

    /**
     * Starts picking a value for the node's field; the result arrives later through setPhotoVideo,
     * setPlace or a picker dialog, which finish with mPickedNode.
     */
    private void handlePickNode(final TouchNodePick pNode) {
        mPickedNode = pNode;

        // Type 0 is a photo, 1 other media from storage, 3 a place, 4 a date or card expiration;
        // other types only record the node.
        switch (mPickedNode.type) {
            case 0:
                String value = pNode.field.getString();
                // A field holding an http URL counts as empty when its large picture is not
                // cached; any other value counts as empty when blank.
                boolean cropPhoto = value != null && value.startsWith("http") ?
                        mManager.findLargePicture(Picture.create(Picture.createToken(value)).hash) == null : StringUtils.isEmpty(value);

                // An empty photo field starts picking from storage with cropping; a filled one
                // asks whether to clear it.
                if (cropPhoto) {
                    mManager.takeMediaFromStorage(true);
                } else {
                    openConfirmMessageBox(AppMessage.PHOTO_CLEAR, null, new Runnable() {
                        @Override
                        public void run() {
                            pNode.field.clear();
                            refreshAll();
                        }
                    });
                }
                break;

            case 1:
                mManager.takeMediaFromStorage(false);
                break;

            case 3:
                mManager.takePlace();
                break;

            case 4:
                FieldPicker fieldPicker = (FieldPicker) pNode.field;
                if (fieldPicker.pickerType == FieldPickerType.DATE) {
                    showDatePickerDialog(fieldPicker);
                } else {
                    showExpirationPickerDialog(fieldPicker);
                }
                break;
        }
    }

    /**
     * Stores the chosen date as a millisecond timestamp string; the time of day comes from the
     * moment the date was set, since only year, month and day are changed.
     */
    public void showDatePickerDialog(final FieldPicker field) {
        showAppDialog(new BirthdayPickerDialog(mContext,
                new BirthdayPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int year, int month, int dayOfMonth) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        // The month is passed straight to Calendar.MONTH, which counts from 0.
                        calendar.set(Calendar.MONTH, month);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        String calendarAsString = String.valueOf(calendar.getTimeInMillis());
                        field.setValue(calendarAsString);
                        updateFields(field);
                        // The pick node is reported as clicked only after the value is stored,
                        // then cleared.
                        if (mPickedNode != null) {
                            ExternalManagers.onClick(mPickedNode);
                            mPickedNode = null;
                        }
                    }
                }, field.getDate()));
    }

    public void showExpirationPickerDialog(final FieldPicker field) {
        showAppDialog(new ExpirationPickerDialog(mContext, field.getExpiration(),
                new ExpirationPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int month, int year) {
                        // The expiration is stored as month and year on the field, then the pick
                        // is finished as for dates.
                        field.setExpiration(month, year);
                        updateFields(field);
                        if (mPickedNode != null) {
                            ExternalManagers.onClick(mPickedNode);
                            mPickedNode = null;
                        }
                    }
                }));
    }

    /**
     * Browser commands act on the web view of the normal page; with no web view they do nothing,
     * except that page-back then falls back to backPage.
     */
    private void handleBrowserCommand(Command command) {
        ViewWeb webView = ContainerUtils.findWebView(mNormalPageContainer);
        MyWebView pageWebView = webView != null ? webView.getWeb() : null;

        switch (command) {
            case BROWSER_REFRESH:
                if (pageWebView != null) {
                    pageWebView.reload();
                }
                break;

            case BROWSER_PREV:
                if (pageWebView != null) {
                    pageWebView.goBack();
                }
                break;

            case BROWSER_NEXT:
                if (pageWebView != null) {
                    pageWebView.goForward();
                }
                break;

            // Page-back walks the web history first and leaves the page only when there is no
            // earlier entry.
            case BROWSER_PAGE_BACK:
                if (pageWebView != null && pageWebView.canGoBack()) {
                    pageWebView.goBack();
                } else {
                    backPage();
                }
                break;

            default:
                break;
        }
    }

    /**
     * Adds the node's product to the cart when its SKU is valid; otherwise shows the error message
     * the SKU lookup returned.
     */
    private void addToCart(TouchNodeAddToCart node) {
        Cart cart = Cart.getInstance();
        Data.SkuResponse response = node.data.getSku();
        if (response.errorMessage == null) {
            int page = node.pageId;
            // The node's page is opened before the product is added.
            openPage(OpenPageBody.newBuilder(page).build());

            // The quantity comes from the ADD_QUANTITY field, whose value is an Integer.
            int itemCount = (Integer) FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY).getValue();
            cart.addProduct(node.data, response.summary, response.value, itemCount);
            refreshAll();
            openMessageBox(AppMessage.CART_ADDED, null);
        } else {
            openMessageBox(response.errorMessage, response.errorExtra);
        }
    }

    /**
     * Runs each part between ";" as its own command URL, in order, against the same extra article.
     */
    public void handleCommandsSequence(String commands, String extraArticleId) {
        for (String command : commands.split(";")) {
            handleCommandUrl(command, extraArticleId);
        }
    }

    /**
     * Turns a command URL into a touch node and runs it; when the command names an article that is
     * not yet local, the article is downloaded first and its base id turned into an article id.
     */
    public void handleCommandUrl(String command, String extraArticleId) {
        final CmdData cmdData = CmdData.create(command, extraArticleId);
        if (cmdData == null || cmdData.command == null) {
            return;
        }

        // The command is resolved against the template and the current page's article before it is
        // checked.
        cmdData.convert(mModel, mPageStack.getCurrentPage().article);

        // Plug-in commands run through a plug-in touch node with an empty area and the command's
        // article and link.
        if (cmdData.plugIn != null && cmdData.command == Command.PLUGIN) {
            handleTouchNode(new TouchNodePlugin(new Rect(), 1, 0,
                    cmdData.plugIn, null, cmdData.articleId, cmdData.link));
            return;
        }

        // With no article to fetch, or one already resolved to an id, the node is built and run at
        // once.
        if (cmdData.article == null || cmdData.articleId != null) {
            TouchNode resultNode = PageUITree.createCommandTouchNode(cmdData.command, cmdData.link,
                    cmdData.articleId, cmdData.pageNumber, mModel);

            if (resultNode != null) {
                handleTouchNode(resultNode);
            }
            return;
        }

        // The download callback closes the indicator and runs the node only if the base id maps to
        // an article.
        mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
        mModel.downloadArticle(cmdData.article, new CompleteListener() {
            @Override
            public void complete() {
                mManager.closeWaitingDialog();
                String baseId = cmdData.article;
                String articleId = mModel.getArticleIdByBaseId(baseId);

                if (articleId != null) {
                    TouchNode resultNode = PageUITree.createCommandTouchNode(cmdData.command, cmdData.link,
                            articleId, cmdData.pageNumber, mModel);

                    if (resultNode != null) {
                        handleTouchNode(resultNode);
                    }
                }
            }
        });
    }

    /**
     * Runs the fling action of a node; velocities below 20 are ignored.
     */
    public void handleFlingTouchNode(TouchNode node, int side, int velocity) {
        if (velocity < 20) {
            return;
        }

        if (node instanceof TouchNodeScrollPage) {
            scrollPage(side);
        } else if (node instanceof TouchNodeOpenClose) {
            TouchNodeOpenClose pNode = (TouchNodeOpenClose) node;
            // An open/close node closes its page only for a page node (what 0) set to close
            // (action 1) whose fling side matches the gesture side.
            if (pNode.what == 0 && pNode.action == 1 && pNode.fling == side) {
                closePageById(pNode.id);
            }
        }
    }

    /**
     * Opens the sibling on the given side of the normal page, first loading more articles of an
     * external collection when that side needs them.
     */
    private void scrollPage(int side) {
        NormalPageContainer page = mNormalPageContainer;

        OpenPageBody body = null;
        String collectionToLoad = null;
        int slideDirection = -1;

        if (side == 0) {
            body = page.getSiblingPages().getRightPage();
            collectionToLoad = page.getSiblingPages().getRightCollectionToLoad();
            // The slide direction follows the reading direction: with left-to-right, side 0 slides
            // with direction 1 and side 1 with 0, and the reverse for right-to-left.
            slideDirection = mModel.m.isLeftToRight ? 1 : 0;
        } else if (side == 1) {
            body = page.getSiblingPages().getLeftPage();
            collectionToLoad = page.getSiblingPages().getLeftCollectionToLoad();
            slideDirection = mModel.m.isLeftToRight ? 0 : 1;
        }

        if (collectionToLoad != null) {
            mManager.showWaitingDialog(TaskRunMode.DIM);
            final int finalSlideDirection = slideDirection;

            ((ExternalCollectionsManager) ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS))
                    .loadMoreArticles(collectionToLoad, slideDirection == 1, new FetchListener() {
                        @Override
                        public void onFetchFinished(FetchResult result) {
                            mManager.closeWaitingDialog();
                            // After loading, the sibling is looked up again by scrollToSiblingPage
                            // with the slide direction as its side and interstitial event 15.
                            scrollToSiblingPage(finalSlideDirection, 15);
                        }
                    });

        } else if (body != null && !body.disablePaging && !page.getSiblingPages().scrollByDrag) {
            // Pages that turn off paging or scroll only by drag are not opened here.
            openPage(body);
        }
    }

    /**
     * Uses this view as both clicked view and page container, with the touch point and area
     * already in the Environment.
     */
    public void handleTouchNode(TouchNode node) {
        handleTouchNode(node, this, this);
    }

    public void handleTouchNode(TouchNode node, View clickedView, ViewGroup pageContainer) {
        handleTouchNode(node, mEnv.touchPoint, mEnv.touchArea, clickedView, pageContainer);
    }

    /**
     * Runs the action of a touch node: click events (1 or 256) dispatch on the node's class, and
     * events 2 or 4 on an image node open the image viewer.
     */
    public void handleTouchNode(final TouchNode node, Point touchPoint, Rect touchArea,
                                View clickedView, ViewGroup pageContainer) {
        // Touches are ignored while a VAST ad is open.
        if (MediaManager.getInstance().isVastOpened()) {
            return;
        }

        // Click bookkeeping first: the touch point and area, the clicked article, container and
        // view are stored, and the animation speed is reset so only nodes that set it change it.
        if (node.event == 1 || node.event == 256) {
            mEnv.touchPoint = touchPoint;
            mEnv.touchArea = touchArea;
            mEnv.pageAnimationSpeed = -1;
            mEnv.clickedArticleId = node.articleId;
            mCurrentClickedPageContainer = pageContainer;
            mCurrentClickedView = clickedView;

            // A node with no source page takes the last clicked page, then the current stack page.
            if (node.fromPage == null) {
                node.fromPage = mCurrentClickedPage;
            }
            if (node.fromPage == null) {
                node.fromPage = mPageStack.getCurrentPage().page;
            }

            mCurrentClickedPage = node.fromPage;
            mEnv.clickedPageId = node.fromPage.m.id;
            // Analytics run here unless the node handles its own click tracking.
            if (node.analyticsClick != null && !node.overrideAnalyticsClick()) {
                trackEvent(node.analyticsClick, node.articleId);
            }
            if (node.soundTap != null) {
                playSound(node.soundTap);
            }

            // flipper by number
            if (node instanceof TouchNodeScrollPanelNumber) {
                // Shows a given page number of a flipper; a node that links to another page also
                // closes dialogs.
                TouchNodeScrollPanelNumber pNode = (TouchNodeScrollPanelNumber) node;
                FlipperContainerView flipper = ContainerUtils.findFlipper(getContainer(),
                        node, pNode.panelId, pNode.panelArticle);

                if (flipper != null) {
                    flipper.displayPageByNumber(pNode.number);

                    if (pNode.linkToAnotherPage) {
                        closeDialogs(false);
                    }
                }
            } else if (node instanceof TouchNodeScrollPanelDirection) {
                TouchNodeScrollPanelDirection pNode = (TouchNodeScrollPanelDirection) node;
                FlipperContainerView flipper = ContainerUtils.findFlipper(getContainer(),
                        node, pNode.panelId, pNode.panelArticle);

                // Direction nodes fling a flipper if one matches, else simulate a touch on a
                // scroll panel, else on a cover flow with that panel id.
                if (flipper != null) {
                    flipper.fling(pNode.direction);
                } else {
                    ScrollContainerView scrollView = ContainerUtils.findScroll(getContainer(), pNode.panelId);
                    if (scrollView != null) {
                        scrollView.simulateTouch(pNode.direction);
                    } else {
                        CoverFlow coverFlow = ContainerUtils.findCoverFlow(getContainer(), pNode.panelId);
                        if (coverFlow != null) {
                            coverFlow.simulateTouch(pNode.direction);
                        }
                    }
                }

            } else if (node instanceof TouchNodeOpenClose) {
                final TouchNodeOpenClose pNode = (TouchNodeOpenClose) node;
                // what 0 handles pages and what 1 panels; action 0 opens, 1 closes and 2 toggles.
                switch (pNode.what) {
                    case 0:
                        switch (pNode.action) {
                            case 0:
                                // A page id with no page in the current group and orientation
                                // stops the click here, so ExternalManagers.onClick is not called.
                                Page nextPage = mModel.findPageById(pNode.id, mEnv.group, mEnv.orientation);
                                if (nextPage == null) {
                                    return;
                                }

                                OpenPageBody.Builder builder = OpenPageBody.newBuilder(pNode.id);
                                MainPageStackItem current = mPageStack.getCurrentPage();

                                // A plain type 0 page that does not duplicate and is already
                                // current only clears pop pages under it and dialogs.
                                if (nextPage.m.type == 0 && !nextPage.m.duplicateOnScroll) {
                                    if (current.pageId == pNode.id) {
                                        mNormalPageContainer.hideUnderPopPages();
                                        closeDialogs(false);
                                        return;
                                    }

                                } else {
                                    // A new article without a collection takes the first
                                    // collection it belongs to.
                                    if (pNode.newId != null && pNode.newCollection == null) {
                                        pNode.newCollection = mModel.getFirstCollection(pNode.newId);
                                    }

                                    // From a page under a pop page, opening a dialog other than a
                                    // combo box, or a pop page of another type, first hides the
                                    // pop pages under the page.
                                    if (mCurrentClickedPage != null && mCurrentClickedPage.isUnderPopPage() &&
                                            (nextPage.isDialog() && !nextPage.b.isComboBox ||
                                                    nextPage.isPopPage() && nextPage.m.type != mCurrentClickedPage.m.type)) {
                                        mNormalPageContainer.hideUnderPopPages();
                                    }

                                    // Pop pages open directly with the node's article and
                                    // collection and the node's animation speed.
                                    if (nextPage.isPopPage()) {
                                        builder.updateArticle(pNode.newId).updateCollection(pNode.newCollection);
                                        mEnv.pageAnimationSpeed = pNode.animationSpeed;
                                        openPage(builder.build());
                                        return;
                                    }
                                }

                                // Reopening the current type 1 page, or any duplicating type 0
                                // page, chooses how to slide: the same article and collection only
                                // clear overlays, a different article in the same collection
                                // slides by article order.
                                if (current.pageId == pNode.id && nextPage.m.type == 1 ||
                                        nextPage.m.type == 0 && nextPage.m.duplicateOnScroll) {
                                    boolean sameArticle = TextUtils.equals(current.article, pNode.newId);
                                    boolean sameCollection = TextUtils.equals(current.collection, pNode.newCollection);

                                    if (sameArticle && sameCollection) {
                                        mNormalPageContainer.hideUnderPopPages();
                                        closeDialogs(true);
                                        return;

                                    } else if (current.article != null && pNode.newId != null && !current.article.equals(pNode.newId) &&
                                            current.collection != null && pNode.newCollection != null &&
                                            current.collection.equals(pNode.newCollection)) {
                                        // The direction is the article order XOR the reading
                                        // direction; for example, when getArticleOrder returns
                                        // true and the reading is left-to-right, the slide
                                        // direction is 0.
                                        boolean leftToRight = mModel.m.isLeftToRight;
                                        boolean right = mModel.getArticleOrder(current.article, pNode.newId, current.collection);
                                        builder.setSlideDirection(right ^ leftToRight ? 1 : 0);
                                    } else {
                                        // Any other change slides with direction 1.
                                        builder.setSlideDirection(1);
                                    }
                                }

                                // Plain type 0 pages that do not duplicate keep their own article;
                                // others take the node's; the collection is taken in both cases.
                                if (pNode.updateBaseValues) {
                                    if (nextPage.m.type == 0 && !nextPage.m.duplicateOnScroll) {
                                        // do not specify here new article id
                                    } else {
                                        builder.updateArticle(pNode.newId);
                                    }
                                    String collectionId = pNode.newCollection;

                                    // forgetCollection replaces the node's collection with the
                                    // first collection of the new article, or null without an
                                    // article.
                                    if (pNode.forgetCollection) {
                                        collectionId = pNode.newId != null ? mModel.getFirstCollection(pNode.newId) : null;
                                    }

                                    builder.updateCollection(collectionId);
                                }

                                mEnv.pageAnimationSpeed = pNode.animationSpeed;
                                openPage(builder.build());
                                break;

                            case 1:
                                // Closing by explicit id, else by page type, else the page opened
                                // on top of the stack.
                                mEnv.pageAnimationSpeed = pNode.animationSpeed;

                                if (pNode.id != -1) {
                                    closePageById(pNode.id);
                                } else if (pNode.pageType > 0) {
                                    closePageByType(pNode.pageType);
                                } else {
                                    closePageById(mPageStack.getOpenedPageId());
                                }
                                break;

                            case 2:
                                // Toggle: if nothing with this id was closed, the page is opened
                                // with the node's article.
                                if (!closePageById(pNode.id)) {
                                    mEnv.pageAnimationSpeed = pNode.animationSpeed;
                                    builder = OpenPageBody.newBuilder(pNode.id);
                                    builder.updateArticle(pNode.newId);
                                    openPage(builder.build());
                                }
                                break;
                        }
                        break;

                    case 1:
                        if (pNode.id != -1) {
                            // A pending auto-hide is removed before any panel change, so it cannot
                            // undo this one.
                            mHandler.removeMessages(AUTO_HIDE_PANEL);
                            switch (pNode.action) {
                                case 0:
                                    // show returns true only when the panel's hidden state
                                    // changed, and only then is the panel rebuilt.
                                    if (mModel.hiddenPanels.show(pNode.id, pNode.article, pNode.collection)) {
                                        recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.HOUR_GLASS);
                                        if (pNode.hideAutomatically) {
                                            // The container is captured so the auto-hide does
                                            // nothing if another normal page is shown before it
                                            // fires.
                                            final NormalPageContainer normalPageContainer = mNormalPageContainer;
                                            Message message = mHandler.obtainMessage(AUTO_HIDE_PANEL, new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (mModel.hiddenPanels.hide(pNode.id, pNode.article, pNode.collection) && normalPageContainer == mNormalPageContainer) {
                                                        recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.FRONT);
                                                    }
                                                }
                                            });
                                            mHandler.sendMessageDelayed(message, AUTO_HIDE_PANEL_TIMEOUT);
                                        }
                                    }
                                    break;

                                case 1:
                                    if (mModel.hiddenPanels.hide(pNode.id, pNode.article, pNode.collection)) {
                                        recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.FRONT);
                                    }
                                    break;

                                case 2:
                                    // Toggle flips the hidden state and always rebuilds the panel.
                                    if (mModel.hiddenPanels.isHidden(pNode.id, pNode.article, pNode.collection)) {
                                        mModel.hiddenPanels.show(pNode.id, pNode.article, pNode.collection);
                                    } else {
                                        mModel.hiddenPanels.hide(pNode.id, pNode.article, pNode.collection);
                                    }
                                    recreatePanel(pNode.id, pNode.article, pNode.collection, TaskRunMode.FRONT);
                                    break;
                            }
                        }
                        break;
                }
            }

            // open hyperlink
            else if (node instanceof TouchNodeHyperlink) {
                TouchNodeHyperlink pNode = (TouchNodeHyperlink) node;

                if (pNode.link != null) {
                    Uri uri = Uri.parse(pNode.link);

                    if (uri.getScheme() == null) {
                        pNode.link = "http://" + pNode.link;
                    } else if (Utils.belongToScheme(uri, "cmd") && pNode.articleId != null && uri.getPath().equals("")) {
                        String baseId = mModel.getArticleBaseId(pNode.articleId);
                        if (baseId != null) {
                            pNode.link = pNode.link + "/" + baseId;
                        }
                    }
                }

                String link = pNode.link;
                // A web search puts the search field's text, encoded, in place of the field's token.
                if (pNode.isWebSearch && link != null) {
                    FieldCommon search = FieldManager.getInstance().getCommonField(FieldName.SEARCH);
                    link = link.replace(search.name, Uri.encode(search.getString() != null ? search.getString() : ""));
                }
                openHyperlink(link, pNode.externalBrowser, pNode.linkedPage, pNode.articleId);
            }

            // switch page group
            else if (node instanceof TouchNodePageGroup) {
                // Changing the page group rebuilds the whole UI; the same group does nothing.
                TouchNodePageGroup pNode = (TouchNodePageGroup) node;
                switchPageGroup(pNode.group);
            }

            // replace article in panel
            else if (node instanceof TouchNodeReplaceArticle) {
                TouchNodeReplaceArticle pNode = (TouchNodeReplaceArticle) node;
                replaceArticle(pNode.panelId, pNode.panelArticle, pNode.article);
            }

            // open page by number
            else if (node instanceof TouchNodeOpenPage) {
                TouchNodeOpenPage pNode = (TouchNodeOpenPage) node;
                // Opens a magazine page by number in the current group and orientation.
                int page = mModel.findMagazinePageByNumber(pNode.pageNumber, mEnv.group, mEnv.orientation);
                openPage(OpenPageBody.newBuilder(page).build());
            }

            // edition node
            else if (node instanceof TouchNodeEdition) {
                TouchNodeEdition pNode = (TouchNodeEdition) node;
                if (pNode.url != null) {
                    // Action 0 opens the edition, 1 archives it, 2 starts its download and marks
                    // the node inactive so it cannot start it again.
                    switch (pNode.action) {
                        case 0:
                            mManager.openTemplate(pNode.url, false);
                            break;

                        case 1:
                            mManager.archiveTemplate(pNode.url);
                            break;

                        case 2:
                            pNode.active = false;
                            mManager.downloadTemplate(pNode.url);
                            break;
                    }
                }

            // epub node
            } else if (node instanceof TouchNodeEpub) {
                TouchNodeEpub pNode = (TouchNodeEpub) node;
                if (pNode.url != null) {
                    // Same actions for an epub; opening also passes the node's link as the
                    // template page and the article as the storage id.
                    switch (pNode.action) {
                        case 0:
                            openEpub(pNode.url, pNode.link, pNode.articleId);
                            break;

                        case 1:
                            mManager.archiveEpub(pNode.url);
                            break;

                        case 2:
                            pNode.active = false;
                            mManager.downloadEpub(pNode.url);
                            break;
                    }
                }
            }

            else if (node instanceof TouchNodeBuyRemote) {
                final TouchNodeBuyRemote pNode = (TouchNodeBuyRemote) node;

                // A plug-in that accepts the purchase handles it; otherwise the portal buys the
                // SKU.
                if (!(pNode.plugin != null && pNode.plugin.purchaseProduct(pNode.sku))) {
                    Portal.getInstance().purchaseProduct(pNode.sku, new Portal.ActionListener() {
                        @Override
                        public void onFinished(boolean success) {
                            // After a successful portal purchase the click is tracked, dialogs
                            // close, the page is rebuilt and a positive link page opens.
                            if (success) {
                                trackEvent(node.analyticsClick, node.articleId);
                                closeDialogs(false);
                                refreshNormalPage();
                                if (pNode.link > 0) {
                                    openPage(pNode.link, null);
                                }
                            }
                        }
                    });
                }
            }
            // image node
            else if (node instanceof TouchNodeImage) {
                TouchNodeImage pNode = (TouchNodeImage) node;
                openImageViewer(pNode.id, pNode.hash);
            }

            // share node
            else if (node instanceof TouchNodeShare) {
                handleShareNode((TouchNodeShare) node);
            }

            else if (node instanceof TouchNodeAddToCart) {
                addToCart((TouchNodeAddToCart) node);
            }

            else if (node instanceof TouchNodeCheckout) {
                final TouchNodeCheckout pNode = (TouchNodeCheckout) node;
                // PayPal is asked for the cart's total as the page shows it (two decimals); the link's page opens once it is paid.
                if (pNode.type == 0 && PayPalManager.sInstanse != null) {
                    // Locale.US makes the decimal separator a dot that BigDecimal accepts; for
                    // example a total of 19.999 becomes "20.00".
                    PayPalManager.sInstanse.doPayment(new PayPalPayment(new BigDecimal(String.format(Locale.US, "%.2f", Cart.getInstance().getGrandTotal())),
                            mModel.m.defaultCurrencyCode, mModel.m.name, PayPalPayment.PAYMENT_INTENT_SALE), new PaymentListener() {
                        @Override
                        public void success(String confirmation) {
                            // The link page opens only when it is positive; a PayPal error shows
                            // the purchase-error message with its text.
                            if (pNode.link > 0) {
                                openPage(pNode.link, null);
                            }
                        }

                        @Override
                        public void error(String message) {
                            openMessageBox(AppMessage.PURCHASE_ERROR, message);
                        }
                    });
                }
            }

            // field node
            else if (node instanceof TouchNodeComboBox) {
                final ICombo combo = ((TouchNodeComboBox) node).combo;
                // A list dialog appears only with more than one value to choose from.
                if (combo.getValuesSet() != null && combo.getValuesSet().size() > 1) {
                    List<ComboBoxDialog.ComboItem> list = new ArrayList<>();
                    for (FieldComboItem item: combo.getValuesSet()) {
                        list.add(new ComboBoxDialog.ComboItem(item.name, item));
                    }

                    showAppDialog(new ComboBoxDialog(mContext, list, new ComboBoxDialog.OnValueSelectListener() {
                        @Override
                        public void onSelect(Object data) {
                            // Choosing the value already set changes nothing; the comparison is by
                            // reference.
                            if (combo.getValue() != data) {
                                combo.setValue((FieldComboItem) data);

                                // A combo that is a field refreshes only that field's views; other
                                // combos refresh all fields.
                                if (combo instanceof FieldBase) {
                                    updateFields((FieldBase) combo);
                                } else {
                                    updateAllFields();
                                }
                            }
                        }
                    }));
                }

            }

            // pick field node
            else if (node instanceof TouchNodePick) {
                // Returns early so the pick node is reported as clicked only when its value
                // arrives.
                handlePickNode((TouchNodePick) node);
                return;
            }

            // search field node
            else if (node instanceof TouchNodeSearch) {
                performSearch((TouchNodeSearch) node);
            }

            // page combo box node
            else if (node instanceof TouchNodeSelectPageComboBox) {
                TouchNodeSelectPageComboBox pNode = (TouchNodeSelectPageComboBox) node;
                // The page combo value is stored first; the page dialog is closed, and the page is
                // rebuilt after it closes only if the value changed.
                final boolean success = mModel.setPageComboBoxValue(pNode.level, pNode.articleId);

                mMagDialogs.cancelPageDialog(false, new CompleteListener() {
                    @Override
                    public void complete() {
                        if (success) {
                            refreshAll();
                        }
                    }
                });
            }

            // check box node
            else if (node instanceof TouchNodeCheckBox) {
                TouchNodeCheckBox pNode = (TouchNodeCheckBox) node;
                // Grouped checkboxes are cleared first, then this box takes the opposite of its
                // earlier state, so in a group a checked box can also be unchecked.
                boolean oldValue = pNode.field.isChecked();

                if (pNode.group != 0) {
                    ContainerUtils.resetCheckboxes(getContainer(), pNode.group);
                }

                pNode.field.setChecked(!oldValue);
                dynamicFocusChanged(9);
                ExternalManagers.onCheckBoxChange(pNode.field);
            }

            // radio button
            else if (node instanceof TouchNodeRadioButton) {
                TouchNodeRadioButton pNode = (TouchNodeRadioButton) node;
                // Selecting a radio group value, then telling containers to refresh their focus
                // state.
                pNode.field.select(pNode.group);
                dynamicFocusChanged(14);
            }

            // play video node
            else if (node instanceof TouchNodePlayVideo) {
                // Plays the clicked video node inside the current root.
                ContainerUtils.playVideo(getContainer(), ((TouchNodePlayVideo) node).uiNodeVideo);
            }

            else if (node instanceof TouchNodePlugin) {
                TouchNodePlugin pNode = (TouchNodePlugin) node;
                pNode.plugin.action(pNode.articleId, pNode.pluginParameter, pNode.link);
            }

            else if (node instanceof TouchNodeMediaPlay){
                // A watch limit of 0 shows the plug-in message instead of playing; otherwise the
                // media manager's returned message, if any, is shown after going back.
                if (Preferences.getInstance().getWatchLimit() == 0) {
                    openMessageBox(AppMessage.PLUGIN_MESSAGE, null);
                } else {
                    AppMessage message = MediaManager.getInstance().playMedia((TouchNodeMediaPlay) node, mPageStack.getCurrentPage().collection);
                    onPlayMedia(message);
                }
            }

            // other command
            else if (node instanceof TouchNodeCommand) {
                final TouchNodeCommand pNode = (TouchNodeCommand) node;
                // A command node with no command stops here, so ExternalManagers.onClick is not
                // called.
                if (pNode.command == null) {
                    return;
                }

                switch (pNode.command) {
                    case BROWSER_REFRESH:
                    case BROWSER_PREV:
                    case BROWSER_NEXT:
                    case BROWSER_PAGE_BACK:
                        handleBrowserCommand(pNode.command);
                        break;

                    case SCROLL_PAGE_LEFT:
                        // Left and right map to sides 1 and 0 by reading direction; every scroll
                        // command passes an interstitial event code to the sibling lookup.
                        scrollToSiblingPage(!mModel.m.isLeftToRight ? 1 : 0, 15);
                        break;

                    case SCROLL_PAGE_RIGHT:
                        scrollToSiblingPage(mModel.m.isLeftToRight ? 1 : 0, 15);
                        break;

                    case TOGGLE_GROUPS:
                        // Moves to the next page group for the current page, rebuilding the UI
                        // when it differs.
                        switchPageGroup(mModel.getNextPageGroup(mPageStack.getCurrentPageId(), mEnv.group));
                        break;

                    case GET_LATEST_EDITION:
                        mManager.updateCurrentTemplate();
                        break;

                    case EDITION_QUICK_REFRESH:
                        mManager.quickUpdateTemplate();
                        break;

                    case BACK_PAGE:
                        backPage();
                        break;

                    case NEXT_ARTICLE:
                        // Next and previous article use event 9; next and previous in the
                        // collection use event 4.
                        scrollToSiblingPage(1, 9);
                        break;

                    case PREV_ARTICLE:
                        scrollToSiblingPage(0, 9);
                        break;

                    case NEX_COL_ARTICLE:
                        scrollToSiblingPage(1, 4);
                        break;

                    case PREV_COL_ARTICLE:
                        scrollToSiblingPage(0, 4);
                        break;

                    case REGISTER_USER:
                        // For registration the article's plug-in parameter gives the field check
                        // mode, 0 when absent or not a number, and its link gives the page to open
                        // afterwards.
                        int page = pNode.data != null ? ParseUtils.parseInteger(((Article) pNode.data).m.plugInParameter, 0) : 0;
                        int linkPage = pNode.data != null ? ((Article) pNode.data).link : -1;
                        portalRegister(linkPage, page, null);
                        break;

                    case LOGIN:
                        page = pNode.data != null ? ParseUtils.parseInteger(((Article) pNode.data).m.plugInParameter, 0) : 0;
                        portalLogin(page, null);
                        break;

                    case UPDATE_USER:
                        // When both new-password fields are shown, this changes the password;
                        // otherwise the user profile is updated.
                        if (isFieldVisible(FieldName.NEW_PASSWORD) && isFieldVisible(FieldName.CONFIRM_PASSWORD)) {
                            if (checkFields(0)) {
                                String currentPassword = FieldManager.getInstance().getCommonField(FieldName.PASSWORD).getString();
                                // When an old-password field is shown, it must match the stored
                                // password.
                                if (isFieldVisible(FieldName.OLD_PASSWORD)) {
                                    String oldPassword = FieldManager.getInstance().getCommonField(FieldName.OLD_PASSWORD).getString();
                                    if (!TextUtils.equals(currentPassword, oldPassword)) {
                                        openMessageBox(AppMessage.PORTAL_OLD_PASSWORD, null);
                                        return;
                                    }
                                }

                                String newPassword = FieldManager.getInstance().getCommonField(FieldName.NEW_PASSWORD).getString();
                                String newPassword2 = FieldManager.getInstance().getCommonField(FieldName.CONFIRM_PASSWORD).getString();
                                // The new password must be non-empty and entered twice the same;
                                // otherwise the mismatch message is shown.
                                if (!TextUtils.isEmpty(newPassword) && TextUtils.equals(newPassword, newPassword2)) {
                                    Portal.getInstance().updateUserPassword(true, null);
                                    break;
                                }
                                openMessageBox(AppMessage.PORTAL_MISMATCH, null);
                                return;
                            }
                            return;
                        }

                        // Profile update with check mode 0, which validates the clicked page
                        // container.
                        portalUpdate(0, null);
                        break;

                    case LOGOUT:
                        // Logout runs only after the user confirms, or at once when the message is
                        // missing.
                        openConfirmMessageBox(AppMessage.PORTAL_LOGOUT, null, new Runnable() {
                            @Override
                            public void run() {
                                portalLogout(null);
                            }
                        });
                        break;

                    case UPLOAD_FORM:
                        // The upload article supplies the result page (link), the check mode
                        // (plug-in parameter) and the text of the upload message; without one the
                        // defaults are -1, 0 and no message.
                        Article uploadData = pNode.data != null ? (Article) pNode.data : null;
                        int resultPage = uploadData != null ? uploadData.link : -1;
                        int checkMode = uploadData != null ? ParseUtils.parseInteger(uploadData.m.plugInParameter, 0) : 0;
                        CharSequence message = uploadData != null ? uploadData.b.text : null;
                        portalUpload(message, resultPage, checkMode);
                        break;

                    case FACEBOOK_LOGIN:
                        // Facebook login starts from the app's context.
                        GaiaApp.module().getFacebook().customLogin(mManager.getContext());
                        break;

                    case FACEBOOK_LOGOUT:
                        openConfirmMessageBox(AppMessage.PORTAL_LOGOUT, null, new Runnable() {
                            @Override
                            public void run() {
                                GaiaApp.module().getFacebook().customLogout();
                            }
                        });
                        break;

                    case DOWNLOAD_MEDIA:
                        if (pNode.articleId != null) {
                            // The node's data is the Integer passed with the article to the media
                            // download.
                            MediaManager.getInstance().download(pNode.articleId, (Integer) pNode.data);
                        }
                        break;

                    case DELETE_DOWNLOADED_MEDIA:
                        if (pNode.articleId != null) {
                            openConfirmMessageBox(AppMessage.DOWNLOAD_REMOVE, null, new Runnable() {
                                @Override
                                public void run() {
                                    closeDialogs(false);
                                    MediaManager.getInstance().deleteDownloaded(pNode.articleId);
                                }
                            });
                        }
                        break;

                    case CLEAR_SEARCH:
                        String search = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
                        // Clearing an empty search does nothing; otherwise the field, search
                        // results and main page are cleared and rebuilt.
                        if (search == null || search.length() <= 0) {
                            break;
                        }
                        FieldManager.getInstance().setFieldValue(FieldName.SEARCH, null);
                        mModel.clearSearch();
                        updateFields(FieldName.SEARCH);
                        refreshNormalMainPage();
                        break;

                    case REMOVE_TO_FAVOURITES:
                        openConfirmMessageBox(AppMessage.FAVORITES_REMOVE, null, new Runnable() {
                            @Override
                            public void run() {
                                // The main page is rebuilt only when it shows favourites.
                                if (mModel.getFavorites().removeItem((String) pNode.data)) {
                                    openMessageBox(AppMessage.FAVORITES_REMOVED, null);
                                    if (mNormalPageContainer.getPage().m.hasFavorites) {
                                        refreshNormalMainPage();
                                    }
                                }
                            }
                        });
                        break;

                    case TOGGLE_FAVOURITES:
                        // Toggle: an article already in favourites is removed after confirmation,
                        // otherwise it is added at once.
                        Data data = mModel.getData((String) pNode.data);

                        if (data != null) {
                            final FavoriteItem item = mModel.getFavorites().getItem(data.id);

                            if (item != null) {
                                openConfirmMessageBox(AppMessage.FAVORITES_REMOVE, null, new Runnable() {
                                    @Override
                                    public void run() {
                                        mModel.getFavorites().removeItem(item);
                                        openMessageBox(AppMessage.FAVORITES_REMOVED, null);
                                        dynamicFocusChanged(0);
                                        if (mNormalPageContainer.getPage().m.hasFavorites) {
                                            refreshNormalMainPage();
                                        }
                                    }
                                });
                            } else {
                                mModel.getFavorites().addItem(new FavoriteItem(data));
                                openMessageBox(AppMessage.FAVORITES_ADDED, null);
                                dynamicFocusChanged(0);
                                if (mNormalPageContainer.getPage().m.hasFavorites) {
                                    refreshNormalMainPage();
                                }
                            }
                        }
                        break;

                    case DONT_SHOW_PAGE:
                        // The node's data is the page id to stop showing; open dialogs and any
                        // interstitial are closed at once.
                        int pageId = (Integer) pNode.data;
                        Preferences.getInstance().dontShowPage(pageId);
                        closeDialogs(false);
                        if (mInterstitialPageDialog != null) {
                            mInterstitialPageDialog.cancel(false);
                            mInterstitialPageDialog = null;
                        }
                        break;

                    case HEBREW:
                        // Language and local-currency commands flip a stored preference and
                        // rebuild everything.
                        boolean newValue = !Preferences.getInstance().isHebrew();
                        Preferences.getInstance().setHebrew(newValue);
                        refreshAll();
                        break;

                    case LOCAL_CURRENCY:
                        newValue = !Preferences.getInstance().isLocalCurrency();
                        Preferences.getInstance().setLocalCurrency(newValue);
                        refreshAll();
                        break;

                    case RESTORE_PURCHASES:
                        Billing.getInstance().refreshFromServer();
                        break;

                    case ADD_TO_FAVOURITES:
                        Data tmpData = mModel.getData((String) pNode.data);
                        // addItem returns false for an article already in favourites, and then no
                        // message is shown.
                        if (tmpData != null && mModel.getFavorites().addItem(tmpData)) {
                            openMessageBox(AppMessage.FAVORITES_ADDED, null);
                            if (mNormalPageContainer.getPage().m.hasFavorites) {
                                refreshNormalMainPage();
                            }
                        }
                        break;

                    case CONFIRM:
                        mMagDialogs.cancelMessageBox(false);
                        // Runs the action saved by openConfirmMessageBox once and clears it, after
                        // closing the message box.
                        if (mConfirmRunnable != null) {
                            mConfirmRunnable.run();
                            mConfirmRunnable = null;
                        }
                        break;

                    case FILTER_COMBO_BOX:
                        // The page is rebuilt only when the filter changed the model.
                        if (mModel.applyComboBoxFilter((String) pNode.data)) {
                            refreshAll();
                        }
                        break;

                    case MANAGE_PUSHES:
                        // The new state is the opposite of the current one and is applied to both
                        // push services before the message shows it.
                        boolean pushesEnable = !PushWooshManager.arePushesEnabled();
                        PushWooshManager.enablePushes(pushesEnable);
                        // the SDK that receives and shows the pushes, and its push server
                        ZalleFen.enablePush(mContext, pushesEnable);
                        dynamicFocusChanged(2);
                        openMessageBox(pushesEnable ? AppMessage.NOTIFICATION_ON : AppMessage.NOTIFICATION_OFF, null);
                        break;

                    case PDF_FIT_WIDTH:
                        ContainerUtils.fitPdfByWidth(mNormalPageContainer);
                        break;

                    case PDF_FIT_PAGE:
                        ContainerUtils.fitPdfByPage(mNormalPageContainer);
                        break;

                    case PLAY_STOP:
                        MediaManager.getInstance().stopMedia();
                        break;

                    case PLAY_NEXT:
                        MediaManager.getInstance().playNextMedia(true);
                        break;

                    case PLAY_PREV:
                        MediaManager.getInstance().playPrevMedia(true);
                        break;

                    case PLAYER_SEEK_TO_START:
                        MediaManager.getInstance().seekToStart();
                        break;

                    case CLEAR_FIELD:
                        FieldBase field = (FieldBase) pNode.data;
                        field.clear();
                        updateFields(field);
                        break;

                    case INCREASE_FONT:
                    case DECREASE_FONT:
                        // The node's data is a page id; 0 or less means the current page, and only
                        // a page whose zoom changed is rebuilt (dialog or normal page).
                        pageId = (Integer) pNode.data;
                        if (pageId <= 0) {
                            pageId = mPageStack.getCurrentPageId();
                        }

                        boolean result = pNode.command == Command.INCREASE_FONT ?
                                mEnv.increaseZoom(pageId) : mEnv.decreaseZoom(pageId);

                        if (result) {
                            if (pageId == mPageStack.getDialogPageId()) {
                                mMagDialogs.recreateOpenedDialog();
                            } else {
                                refreshNormalPage();
                            }
                        }
                        break;

                    case SELECT_ARTICLE:
                        selectArticle(pNode.articleId);
                        break;

                    case CREATE_CONTACT:
                        Data contactData = mModel.getData(pNode.articleId);

                        // Contact fields are read from tags 3, 4, 10, 9 and 1 as first name, last
                        // name, title, company and phone; without a company tag the last link text
                        // is used.
                        String name = contactData != null ? contactData.getTagValue(3) : null;
                        String lastName = contactData != null ? contactData.getTagValue(4) : null;
                        String title = contactData != null ? contactData.getTagValue(10) : null;
                        String company = contactData != null ? contactData.getTagValue(9) : null;

                        if (company == null) {
                            company = mEnv.hrefText;
                        }

                        String phone = contactData != null ? contactData.getTagValue(1) : null;
                        DeviceUtils.createContact(mContext, name, lastName, title, company, phone, null);
                        break;

                    case NAVIGATE_NATIVE:
                        openNavigator(pNode.articleId, false);
                        break;

                    case NAVIGATE_CUSTOM:
                        openNavigator(pNode.articleId, true);
                        break;

                    case JUMP_TO_PAGE:
                        if (mEpubBook != null) {
                            Data pageData = mModel.getData(pNode.articleId);
                            if (pageData != null) {
                                // Jumping needs an open book; tag 1 of the article is parsed as
                                // the book page number.
                                openEpubPage(Integer.parseInt(pageData.getTagValue(1)), false);
                            }
                        }
                        break;

                    case TOGGLE_BOOKMARK:
                        if (mEpubBook != null) {
                            mEpubBook.toggleToBookmarks(pNode.articleId);
                            dynamicFocusChanged(11);
                        }
                        break;

                    case SWITCH_BETWEEN_DAY_AND_NIGHT:
                        if (mEpubBook != null) {
                            // The node's data is the group; group 2 is stored as night mode and
                            // the whole UI is rebuilt.
                            int group = (Integer) pNode.data;
                            if (mEnv.group != group) {
                                mEnv.group = group;
                                Preferences.getInstance().setEpubNight(mEnv.group == 2);
                                mEpubBook.updateSettings();
                                recreateAll(null);
                            }
                        }
                        break;

                    case SELECT_FONT:
                        if (mEpubBook != null) {
                            String fontName = (String) pNode.data;

                            // Only a different font reloads the book and rebuilds the open dialog.
                            if (!fontName.equals(Preferences.getInstance().getFontName())) {
                                Preferences.getInstance().setFontName(fontName);
                                updateBook(true);
                                mMagDialogs.recreateOpenedDialog();
                            }
                        }
                        break;

                    case SELECT_ANIMATION:
                        // The animation choice is stored, dialogs close and the UI is rebuilt so
                        // pages use it.
                        Preferences.getInstance().selectAnimation((String) pNode.data);
                        dynamicFocusChanged(12);
                        closeDialogs(false);
                        recreateAll(null);
                        break;

                    case SET_EPUB_NOTE:
                        if (mEpubBook != null) {
                            closeDialogs(false);
                            // The notes field text is given to the book after dialogs close.
                            FieldCommon notesField = FieldManager.getInstance().getCommonField(FieldName.NOTES);
                            String notes = notesField.getString();
                            mEpubBook.setNotes(notes);
                        }
                        break;

                    case SEARCH_EPUB:
                        search = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();

                        if (mEpubBook != null) {
                            // After the book search the open dialog is rebuilt, or the main page
                            // when no dialog is open.
                            mEpubBook.search(search, new CompleteListener() {
                                @Override
                                public void complete() {
                                    if (!mMagDialogs.recreateOpenedDialog()) {
                                        refreshNormalMainPage();
                                    }
                                }
                            });
                        }
                        break;

                    case EPUB_DECREASE_FONT:
                    case EPUB_INCREASE_FONT:
                        if (mEpubBook != null) {
                            // Font changes reload the book only when the book reports the size
                            // changed.
                            boolean text = pNode.command == Command.EPUB_INCREASE_FONT ?
                                    mEpubBook.increaseFont() : mEpubBook.decreaseFont();

                            if (text) {
                                updateBook(true);
                                mMagDialogs.recreateOpenedDialog();
                            }
                        }
                        break;

                    case REMOVE_FROM_CART:
                        // Each cart command updates fields and pages only when the cart reports a
                        // change.
                        if (Cart.getInstance().removeProduct((String) pNode.data)) {
                            updateAllFields();
                            refreshAll();
                            openMessageBox(AppMessage.CART_DELETED, null);
                        }
                        break;

                    case INCREMENT_QUANTITY:
                        if (Cart.getInstance().incrementProductQuantity((String) pNode.data)) {
                            updateAllFields();
                            refreshAll();
                        }
                        break;

                    case DECREMENT_QUANTITY:
                        if (Cart.getInstance().decrementProductQuantity((String) pNode.data)) {
                            updateAllFields();
                            refreshAll();
                        }
                        break;

                    case INCREMENT_ADD_QUANTITY:
                        FieldCommon quantityField = FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY);
                        // The add quantity field holds an Integer; increment adds 1 with no upper
                        // limit.
                        int count = (Integer) quantityField.getValue() + 1;

                        quantityField.setValue(Integer.valueOf(count));
                        refreshOpenedPage();
                        break;

                    case DECREMENT_ADD_QUANTITY:
                        quantityField = FieldManager.getInstance().getCommonField(FieldName.ADD_QUANTITY);

                        count = (Integer) quantityField.getValue();
                        // Decrement stops at 0: for example 1 becomes 0, and 0 stays 0 without a
                        // refresh.
                        if (count > 0) {
                            quantityField.setValue(Integer.valueOf(count - 1));
                            refreshOpenedPage();
                        }
                        break;

                    case CART_CLEAR:
                        // Clearing an empty cart asks nothing and does nothing.
                        if (!Cart.getInstance().isEmpty()) {
                            openConfirmMessageBox(AppMessage.CART_CLEAR, null, new Runnable() {
                                @Override
                                public void run() {
                                    Cart.getInstance().clearProducts();
                                    updateAllFields();
                                    refreshAll();
                                }
                            });
                        }
                        break;

                    default:
                        break;
                }
            }

            // External managers hear of every handled click except those that returned early, such
            // as pick nodes.
            ExternalManagers.onClick(node);

        } else if ((node.event == 2 || node.event == 4) &&
                node instanceof TouchNodeImage) {
            // Events 2 and 4 open the image viewer only for image nodes; other event codes do
            // nothing.
            TouchNodeImage pNode = (TouchNodeImage) node;
            openImageViewer(pNode.id, pNode.hash);
        }
    }

    /**
     * Checks the fields of the last clicked container with direction 0.
     */
    public boolean checkFields(int checkMode) {
        return checkFields(checkMode, 0);
    }

    /**
     * Validates fields and shows the missing field names in one message; returns true when all
     * pass.
     */
    public boolean checkFields(int checkMode, int direction) {
        ViewGroup rootView = mCurrentClickedPageContainer;
        // A non-zero check mode narrows the check to the current view of the nearest enclosing
        // flipper that matches the mode.
        if (checkMode != 0) {
            FlipperContainerView flipper = ContainerUtils.findFlipperUp(mCurrentClickedView, checkMode);
            if (flipper != null) {
                View flipperView = flipper.getCurrentView();
                if (flipperView != null && flipperView instanceof ViewGroup) {
                    rootView = (ViewGroup) flipperView;
                }
            }
        }

        List<String> result = new ArrayList<>();
        // Bit 4 of direction turns the first flag off and bit 2 turns the second on; for example
        // direction 6 passes false and true.
        ContainerUtils.checkFields(rootView, (direction & 4) == 0,
                (direction & 2) > 0, result);

        // Failed names are joined with ", ", for example ["Name", "Phone"] gives "Name, Phone" in
        // the CART_FILL message.
        if (result.size() > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < result.size(); i++) {
                if (i > 0) {
                    builder.append(", ");
                }
                builder.append(result.get(i));
            }

            openMessageBox(AppMessage.CART_FILL, builder.toString());
            return false;
        }
        return true;
    }

    /**
     * Validates, then uploads the clicked container's fields together with selection fields and
     * the record id; on success dialogs close, a cache is cleared, the form is cleared and a
     * result page can open.
     */
    public void portalUpload(CharSequence messageFormat, final int resultPage, int checkMode) {
        if (!checkFields(checkMode)) {
            return;
        }
        
        // The container is kept so the same form is cleared after the upload finishes.
        final ViewGroup container = mCurrentClickedPageContainer;
        List<FieldBase> fields = new ArrayList<>();
        ContainerUtils.prepareUpload(container, fields);
        fields.addAll(FieldManager.getInstance().getSelectionFields());
        fields.add(FieldManager.getInstance().getField(FieldName.RECORD_ID));

        String message = null;
        // The optional message is formatted with the current page's article and collection.
        if (messageFormat != null) {
            StackItem page = mPageStack.getCurrentPage();
            message = mModel.formatStringWithFields(messageFormat.toString(), page.article, page.collection, false);
        }

        Portal.getInstance().upload(message, fields, new Portal.ActionListener() {
            @Override
            public void onFinished(boolean success) {
                if (success) {
                    closeDialogs(false);
                    // The DO_GOOD manager, if present, drops its cached data so the page shows the
                    // new upload.
                    BaseDataManager manager = ExternalManagers.get(ExternalManagers.DO_GOOD, false);
                    if (manager != null) {
                        manager.clearCache();
                    }
                    ContainerUtils.clearFieldsOnUpload(container);
                    refreshNormalPage();

                    // -1 means no result page.
                    if (resultPage != -1) {
                        openPage(resultPage, null);
                    }
                }
            }
        });
    }

    /**
     * Validates the form, then logs in only when both user name and password are filled in;
     * otherwise it shows the password message.
     */
    public void portalLogin(int checkMode, final Portal.ActionListener listener) {
        if (!checkFields(checkMode)) {
            return;
        }

        String username = FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString();
        String password = FieldManager.getInstance().getCommonField(FieldName.PASSWORD).getString();

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            Portal.getInstance().login(listener);
        } else {
            openMessageBox(AppMessage.PORTAL_PASSWORD, null);
        }
    }

    public void portalUpdate(int checkMode, Portal.ActionListener listener) {
        if (!checkFields(checkMode)) {
            return;
        }

        // The profile update runs only after the form check passes.
        Portal.getInstance().updateUser(true, listener);
    }

    public void portalLogout(Portal.ActionListener listener) {
        Portal.getInstance().logout(listener);
    }

    /**
     * Validates, requires user name and password, and, when a confirmation field is shown,
     * requires it to match before registering.
     */
    public void portalRegister(final int link, int checkMode, Portal.ActionListener listener) {
        if (!checkFields(checkMode)) {
            return;
        }

        String username = FieldManager.getInstance().getCommonField(FieldName.USER_NAME).getString();
        String password = FieldManager.getInstance().getCommonField(FieldName.PASSWORD).getString();

        if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password)) {
            if (isFieldVisible(FieldName.CONFIRM_PASSWORD)) {
                String password2 = FieldManager.getInstance().getCommonField(FieldName.CONFIRM_PASSWORD).getString();

                if (TextUtils.isEmpty(password) || !TextUtils.equals(password, password2)) {
                    openMessageBox(AppMessage.PORTAL_MISMATCH, null);
                    return;
                }
            }
        } else {
            openMessageBox(AppMessage.PORTAL_PASSWORD, null);
            return;
        }

        // A caller listener gets the result instead of the default handling: on success dialogs
        // close and a positive link page opens.
        final Portal.ActionListener finalListener = listener;
        Portal.getInstance().register(new Portal.ActionListener() {
            @Override
            public void onFinished(boolean success) {
                if (finalListener != null) {
                    finalListener.onFinished(success);
                } else if (success) {
                    closeDialogs(false);

                    if (link > 0) {
                        openPage(link, null);
                    }
                }
            }
        });
    }

    /**
     * Refreshes focus state and all fields only when the model reports the selection changed.
     */
    public void selectArticle(String articleId) {
        if (mModel.selectArticle(articleId)) {
            dynamicFocusChanged(10);
            updateAllFields();
        }
    }

    public boolean openHyperlink(String link) {
        return openHyperlink(link, 0);
    }

    public boolean openHyperlink(String link, int externalBrowserMode) {
        return openHyperlink(link, externalBrowserMode, -1, null);
    }

    /**
     * Returns false when the caller should let the link load where it is (for example inside a web
     * view) and true when it was handled here; pageId is a fallback page and extraArticleId the
     * article used for field values.
     */
    public boolean openHyperlink(String link, int externalBrowserMode,
                                 int pageId, String extraArticleId) {

        if (link == null) {
            return false;
        }

        // Template replacements are applied in the map's order, each to the result of the ones
        // before.
        for (String from : mModel.m.urlReplacements.keySet()) {
            if (link.contains(from)) {
                String to = mModel.m.urlReplacements.get(from);
                link = link.replace(from, to);
            }
        }

        // Links starting with a prefix listed for the web view are left to it.
        if (mModel.m.urlForWebView != null) {
            for (String url : mModel.m.urlForWebView) {
                if (link.startsWith(url)) {
                    return false;
                }
            }
        }

        // Links starting with a prefix listed for the browser always open outside, before any
        // field formatting.
        if (mModel.m.urlForBrowser != null) {
            for (String url : mModel.m.urlForBrowser) {
                if (link.startsWith(url)) {
                    mManager.getContext().openBrowser(link);
                    return true;
                }
            }
        }

        // Fields in the link are filled from the given article, else the current page's article,
        // and the current collection.
        String articleId = extraArticleId != null ? extraArticleId : mPageStack.getCurrentPage().article;
        String collectionId = mPageStack.getCurrentPage().collection;
        link = mModel.formatStringWithFields(link, articleId, collectionId, false);
        // A link that UrlLink cannot parse is not handled.
        UrlLink urlLink = UrlLink.create(link);

        if (urlLink == null) {
            return false;
        }

        switch (urlLink.getType()) {
            // Type 1 places a call.
            case 1:
                mManager.getContext().call(urlLink.getUrl());
                return true;
            
            // Types 2 and 7 open an outside browser or app and fall back to the page only when
            // that fails and a page was given.
            case 2:
                if (!mManager.getContext().openBrowser(urlLink.getUrl()) && pageId != -1) {
                    openPage(OpenPageBody.newBuilder(pageId).build());
                }
                return true;

            // Types 3 and 4 go to the outside browser.
            case 3:
            case 4:
                mManager.getContext().openBrowser(urlLink.getUrl());
                return true;

            // Videos play in the template's video page when it has one and an article is known;
            // otherwise a video activity starts.
            case 5:
                if (mModel.m.videoPlayerPage > 0 && articleId != null) {
                    MediaManager.getInstance().stopMedia();
                    openPage(OpenPageBody.newBuilder(mModel.m.videoPlayerPage)
                            .updateArticle(articleId).setHtmlLink(urlLink.getUrl())
                            .build());
                } else {
                    mManager.startVideoActivity(urlLink.getUri(), null, true, false);
                }
                return true;

            // Type 6 opens another template from the link after turning off debug borders.
            case 6:
                Config.DEBUG_BORDERS = false;
                TemplateUrl url = TemplateUrl.fromHtmlLink(urlLink.getUrl());
                mManager.openTemplate(url, true);
                return true;

            case 7:
                Uri uri = urlLink.getUri();
                if (!mManager.getContext().openAppByPackage(uri.getHost()) && pageId != -1) {
                    openPage(OpenPageBody.newBuilder(pageId).build());
                }
                return true;

            // Type 8 runs the link as a command URL with the chosen article.
            case 8:
                handleCommandUrl(urlLink.getUrl(), articleId);
                return true;
            default:
                // Mode 2 leaves other links to the caller.
                if (externalBrowserMode == 2) {
                    return false;
                } else {
                    // With no page given, the template's internet page is used.
                    if (pageId <= 0) {
                        pageId = mModel.m.internetPage;
                    }

                    // Mode 0 with a page shows the link inside the app; any other mode, or no page
                    // at all, uses the outside browser.
                    if (pageId != 0 && externalBrowserMode == 0) {
                        MainPageStackItem stackItem = mPageStack.getCurrentPage();

                        // Already on that page: pop pages under it are hidden, and the page is
                        // rebuilt only for a new address; false lets the caller load the link
                        // itself.
                        if (stackItem.pageId == pageId) {
                            mNormalPageContainer.hideUnderPopPages();
                            if (!TextUtils.equals(stackItem.internetLink, urlLink.getUrl())) {
                                stackItem.internetLink = urlLink.getUrl();
                                mNormalPageContainer.recreateMainPage();
                            }
                            return false;
                        } else if (mModel.findPageById(pageId, mEnv.group, mEnv.orientation) != null) {
                            // The page is opened with the link as its HTML link; a missing page
                            // still counts as handled.
                            openPage(OpenPageBody.newBuilder(pageId)
                                    .setHtmlLink(urlLink.getUrl()).build());
                        }
                        return true;
                    }
                    mManager.getContext().openBrowser(urlLink.getUrl());
                    return true;
                }
        }
    }

    /**
     * Toggles the first pop page of the normal page that opens by menu (popMethod 2): it is closed
     * if open, else opened; returns false when there is none.
     */
    public boolean onMenuPressed() {
        if (mNormalPageContainer != null) {
            for (Integer id: mNormalPageContainer.getPage().m.getPopPages(mEnv.orientation)) {
                Page page = mModel.findPageById(id, mEnv.group, mEnv.orientation);
                if (page != null && page.m.popMethod == 2) {
                    if (!mNormalPageContainer.closePopPageById(id, false)) {
                        openPage(OpenPageBody.newBuilder(id).build());
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public void performSearch(final TouchNodeSearch node) {
        String text = FieldManager.getInstance().getCommonField(FieldName.SEARCH).getString();
        // Search text is trimmed before use, so only spaces count as empty.
        final String userText = StringUtils.trimString(text);

        if (userText == null || userText.length() == 0) {
            // Empty text clears earlier results and pop pages only if there were results.
            if (!mModel.getSearch().isEmpty()) {
                mModel.clearSearch();
                mNormalPageContainer.hideUnderPopPages();
                mNormalPageContainer.hidePopPages(node.sourcePageId);
                mNormalPageContainer.recreateMainPage();
            }

        } else {
            // After a search, staying on the results page rebuilds it in place; otherwise the
            // node's link page is opened.
            final Runnable onFinishRunnable = new Runnable() {
                @Override
                public void run() {
                    // link -1 means the results show on the current page.
                    if (node.link == -1 || mPageStack.getCurrentPageId() == node.link) {
                        mMagDialogs.closeAll(false);
                        mNormalPageContainer.hideUnderPopPages();
                        mNormalPageContainer.hidePopPages(node.sourcePageId);
                        mNormalPageContainer.recreateMainPage();
                    } else {
                        openPage(OpenPageBody.newBuilder(node.link).build());
                    }
                }
            };

            // Server searches run the query in the background and show an empty-result message
            // when no result comes back.
            if (node.isServer) {
                final ServerSearch task = new ServerSearch(userText, node.subString,
                        node.collections, node.skipCollections, node.pluginParameter);
                mManager.showWaitingDialog(TaskRunMode.DIM);
                mManager.performInBackground(new Runnable() {
                    @Override
                    public void run() {
                        task.startSearch();
                    }
                }, new CompleteListener() {
                    @Override
                    public void complete() {
                        mManager.closeWaitingDialog();
                        if (task.getResult() != null) {
                            mModel.clearSearch();
                            mModel.addToSearch(task.getResult());

                            onFinishRunnable.run();
                        } else {
                            openMessageBox(AppMessage.SEARCH_EMPTY, null);
                        }
                    }
                });
            } else {
                // Local search needs the model's search entries; without them nothing happens.
                final String[] entries = mModel.getSearchEntries();

                if (entries != null) {
                    mManager.showWaitingDialog(TaskRunMode.DIM);
                    mManager.performInBackground(new Runnable() {
                        @Override
                        public void run() {
                            // The model's search results are cleared and filled on the background
                            // thread before the completion shows them.
                            mModel.clearSearch();

                            // Only the first collection of the node limits a local search.
                            String rootCollection = node.collections != null && node.collections.size() > 0 ?
                                    node.collections.get(0) : null;

                            Set<String> search = mModel.searchFor(entries, rootCollection, node.subString);
                            if (search != null) {
                                mModel.addToSearch(search);
                            }
                        }
                    }, new CompleteListener() {
                        @Override
                        public void complete() {
                            mManager.closeWaitingDialog();
                            onFinishRunnable.run();
                        }
                    });
                }
            }
        }
    }

    /**
     * Clears the search the active reader uses: the AIR_DOCTOR plug-in, the epub book, or the
     * model, and rebuilds the page that shows it.
     */
    public void clearSearch() {
        if (BuildFlavor.AIR_DOCTOR.isCurrent()) {
            ExternalManagers.getPlugIn(GMPlugInAirDoctorSearch.class, true).clearSearch();
            refreshNormalMainPage();
        } else if (mEpubBook != null) {
            mEpubBook.clearSearch();
            refreshDialogPage();
        } else {
            mModel.clearSearch();
            refreshNormalMainPage();
        }
    }

    /**
     * Stores the picked media URI in the pick node's field (null clears it), refreshing views only
     * on change, then reports the click and ends the pick.
     */
    public void setPhotoVideo(Uri uri) {
        if (mPickedNode == null) {
            return;
        }

        FieldCommon field = mPickedNode.field;
        String oldValue = field.getString();
        String newValue = uri != null ? uri.toString() : null;

        if (!TextUtils.equals(oldValue, newValue)) {
            field.setValue(newValue);
            updateFields(field);
        }
        ExternalManagers.onClick(mPickedNode);
        mPickedNode = null;
    }

    /**
     * Stores the place's address and "latitude;longitude" in the multi fields whose index is the
     * pick field's number; for example 52.1 and 4.3 give "52.1;4.3".
     */
    public void setPlace(Place place) {
        if (mPickedNode == null) {
            return;
        }

        String address = place.getAddress().toString();
        int count = ((FieldCommonMulti) mPickedNode.field).getNumber();

        FieldManager.getInstance().getCommonMultiField(FieldName.ADDRESS_MULTI, count).setValue(address);

        String location = place.getLatLng().latitude + ";" + place.getLatLng().longitude;

        FieldManager.getInstance().getCommonMultiField(FieldName.LOCATION_MULTI, count).setValue(location);
        updateAllFields();
        ExternalManagers.onClick(mPickedNode);
        mPickedNode = null;
    }

    /**
     * A null key refreshes all user fields in the current root.
     */
    private void updateUserFields(String key) {
        ContainerUtils.updateUserFields(getContainer(), key);
        invalidate();
    }

    public void updateFields(FieldName field) {
        updateUserFields(field.key);
    }

    public void updateFields(FieldBase field) {
        updateUserFields(field.name);
    }

    public void updateAllFields() {
        updateUserFields(null);
    }

    /**
     * The cart counts as open when the shipment method field is on the open page.
     */
    public boolean isCartOpened() {
        return isFieldDisplayed(FieldName.SHIPMENT_METHOD);
    }

    public void trackEvent(AnalyticsEventInfo info, String articleId) {
        // Events without an article use the article of the opened page.
        String currentArticleId = articleId == null ? mPageStack.getOpenedPage().article : articleId;
        String currentCollectionId = mPageStack.getOpenedPage().collection;
        mManager.trackEvent(info, currentArticleId, currentCollectionId);
    }

    public void trackPage(StackItem page) {
        mManager.trackScreen(page.page.m.analyticsScreen, page.article, page.collection);
    }

    /**
     * The page dialog gets keyboard changes first; the normal page only when no dialog is open.
     */
    public void onKeyboardAppeared(int keyboardTop, int keyboardHeight) {
        if (mMagDialogs.pageDialog != null) {
            mMagDialogs.pageDialog.onKeyboardAppeared(keyboardTop, keyboardHeight);
        } else if (mNormalPageContainer != null) {
            mNormalPageContainer.onKeyboardAppeared(keyboardTop, keyboardHeight);
        }
    }

    /**
     * Portal data changed: dialogs close and the normal page is rebuilt to show it.
     */
    @Override
    public void onPortalUpdated() {
        LogSystem.d("onPortalUpdated");
        closeDialogs(false);
        refreshNormalPage();
    }

    /**
     * Login state changes go to the external managers.
     */
    @Override
    public void onPortalChanged() {
        LogSystem.d("onPortalChanged");
        ExternalManagers.onPortalLoginChange();
    }

    /**
     * A null message closes the current message box.
     */
    @Override
    public void onPortalMessage(AppMessage message) {
        if (message != null) {
            openMessageBox(message, null);
        } else {
            mMagDialogs.cancelMessageBox(false);
        }
    }

    @Override
    public void onPortalFieldsChanged() {
        updateAllFields();
    }

    /**
     * A Facebook session change drops the CHARLTON manager's cache, closes dialogs and rebuilds
     * the page.
     */
    @Override
    public void onSessionChanged(String hint, Profile profile) {
        LogSystem.d("On Facebook profile changed: " + hint);
        BaseDataManager manager = ExternalManagers.get(ExternalManagers.CHARLTON, false);
        if (manager != null) {
            manager.clearCache();
        }
        closeDialogs(false);
        refreshNormalPage();
    }

    /**
     * Only pages that show a media play item are rebuilt; dialog and normal page are checked
     * separately.
     */
    @Override
    public void onPlayItemChanged() {
        Page page = mMagDialogs.getCurrentPage();
        if (page != null && page.m.hasMediaPlayItem) {
            mMagDialogs.recreateOpenedDialog();
        }
        if (mNormalPageContainer != null && mNormalPageContainer.getPage().m.hasMediaPlayItem) {
            refreshNormalPage();
        }
    }

    @Override
    public void updatePlayPauseButton() {
        dynamicFocusChanged(7);
    }

    /**
     * Pages listing downloads are rebuilt; others only refresh focus state.
     */
    @Override
    public void onMediaDownloadsChanged() {
        if (mNormalPageContainer.getPage().m.hasMediaDownloads) {
            refreshNormalMainPage();
        } else {
            dynamicFocusChanged(8);
        }
    }

    /**
     * When the video page's media ends, the app goes back to the page before it.
     */
    @Override
    public void onMediaPlayCompletion() {
        if (isVideoPlayerPageOpened()) {
            backFloatingPage(null);
        }
    }

    /**
     * Ad views fill this container and, being added last, lie above the pages.
     */
    @Override
    public void addMediaAdContainer(View view) {
        addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void removeMediaAdContainer(View view) {
        removeView(view);
    }

    /**
     * Opens the next or previous ready article on the same page and collection; nothing when there
     * is none.
     */
    @Override
    public void openSiblingMediaPage(boolean next) {
        MainPageStackItem page = mPageStack.getCurrentPage();
        if (page == null || page.article == null) {
            return;
        }

        String articleId = next ? mModel.findNextReadyArticle(page.article, true) :
                mModel.findPrevReadyArticle(page.article, true);

        if (articleId != null) {
            openPage(OpenPageBody.newBuilder(page.pageId).updateArticle(articleId)
                    .updateCollection(page.collection).build());
        }
    }

    /**
     * The page dialog when open, otherwise the normal page.
     */
    public SimplePageContainer getOpenedContainer() {
        return mMagDialogs.pageDialog != null ? mMagDialogs.pageDialog : mNormalPageContainer;
    }

    private void playSound(String articleId) {
        Data data = mModel.getData(articleId);
        if (data != null) {
            // The sound file is taken from tag 7 of the article; an unusable value plays nothing.
            FileUrl soundUrl = FileUrl.create(data.getTagValue(7));
            if (soundUrl != null) {
                mManager.playSound(soundUrl);
            }
        }
    }

//  -------------------------------------------------------------------------------------------------------------------
//  epub
//  -------------------------------------------------------------------------------------------------------------------

    public EpubBook getEpubBook() {
        return mEpubBook;
    }

    /**
     * Opens an epub: reopening the same book shows its current page, another book replaces the old
     * one, is loaded into the epub area, and becomes mEpubBook once its first page has loaded.
     */
    private void openEpub(EpubUrl epubUrl, int templatePageId, String appInternalStorageId) {
        mEpubSeekBarTracking = mNeedRefreshAfterEpubSeekBar = false;
        // The reader uses group 2 for night mode and group 1 otherwise.
        mEnv.group = Preferences.getInstance().isEpubNight() ? 2 : 1;

        if (mEpubBook != null) {
            // The same book name only jumps to the current book page.
            if (mEpubBook.getName().equals(epubUrl.name)) {
                openEpubPage(mEpubBook.getCurrentBookNumber(), false);
                return;
            }

            mEpubBook.destroy();
            mEpubBook = null;
        }

        File file = new File(mManager.getTemplateFileDir(), epubUrl.name);

        final EpubBook book = new EpubBook(file, this, mModel, appInternalStorageId);
        book.setTemplatePageId(templatePageId);
        // The EPUB_OPEN message shows while the book loads.
        openMessageBox(AppMessage.EPUB_OPEN, null);

        int page = getAppMessagePageId(AppMessage.EPUB_OPEN);
        Page pageModel = mModel.findPageById(page, mEnv.group, mEnv.orientation);
        // The message page's timeout in seconds becomes milliseconds for the book load, 0 without
        // a page.
        final int timeout = pageModel != null ? pageModel.m.timeout * 1000 : 0;

        mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
        final EpubBook.LoadListener loadListener = new EpubBook.LoadListener() {
            @Override
            public void onFirstPageLoaded() {
                mManager.closeWaitingDialog();
                // The book becomes current only here, so a failed load leaves no book open.
                mEpubBook = book;
                openEpubPage(mEpubBook.getCurrentBookNumber(), false);
            }

            @Override
            public void onError(String message) {
                book.destroy();
                mManager.closeWaitingDialog();
            }

            @Override
            public void onUpdated() {
                // Updates during seek-bar tracking only set a flag; the refresh runs when tracking
                // stops.
                if (mEpubSeekBarTracking) {
                    mNeedRefreshAfterEpubSeekBar = true;
                } else {
                    refreshNormalPage();
                }
            }
        };

        // The epub area is computed once from the template page and reused until resize clears it.
        if (mEpubRect != null) {
            book.load(mEpubRect, timeout, loadListener);
        } else {
            updateEpubRect(templatePageId, new CompleteListener() {
                @Override
                public void complete() {
                    book.load(mEpubRect, timeout, loadListener);
                }
            });
        }
    }

    /**
     * Computes the template page in the background using a precreated stack item, reads its epub
     * area, and then calls the listener.
     */
    private void updateEpubRect(int templatePageId, final CompleteListener listener) {
        OpenPageBody body = OpenPageBody.newBuilder(templatePageId).build();
        body.page = mModel.findPageById(templatePageId, mEnv.group, mEnv.orientation);
        MainPageStackItem item = mPageStack.precreatePage(body);

        final CalcPage calcPage = new CalcPage(item);
        new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                calcPage.calcNormalPage();
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                mEpubRect = calcPage.resultData.epubRect;
                listener.complete();
            }
        }).start(true);
    }

    public void openEpubPage(int pageNumber, boolean stayDialog) {
        if (mEpubBook != null) {
            String baseId = mEpubBook.getPageId(pageNumber);

            // A page already shown only hides pop pages under it; otherwise the template page
            // opens with that page's id and the book page collection.
            if (baseId == null || baseId.equals(mPageStack.getCurrentPage().article)) {
                mNormalPageContainer.hideUnderPopPages();
            } else {
                openPage(OpenPageBody.newBuilder(mEpubBook.getTemplatePageId())
                        .updateArticle(baseId).updateCollection(EpubBook.COLLECTION_PAGE)
                        .stayDialog(stayDialog).build());
            }
        }
    }

    /**
     * Reloads the open book into the same area after a style, font or size change and reopens its
     * current page.
     */
    private void updateBook(boolean stayDialog) {
        // The style message is shown only when a normal page exists to show it over.
        if (mNormalPageContainer != null) {
            openMessageBox(AppMessage.EPUB_STYLE, null);
        }

        mEpubBook.reset();
        final int page = mEpubBook.getTemplatePageId();

        mManager.showWaitingDialog(TaskRunMode.HOUR_GLASS);
        final boolean finalStayDialog = stayDialog;
        final EpubBook.LoadListener loadListener = new EpubBook.LoadListener() {
            @Override
            public void onFirstPageLoaded() {
                mManager.closeWaitingDialog();
                openEpubPage(mEpubBook.getCurrentBookNumber(), finalStayDialog);
            }

            @Override
            public void onError(String message) {
                mManager.closeWaitingDialog();
            }

            @Override
            public void onUpdated() {
                refreshNormalPage();
            }
        };

        if (mEpubRect != null) {
            mEpubBook.load(mEpubRect, 0, loadListener);
        } else {
            updateEpubRect(page, new CompleteListener() {
                @Override
                public void complete() {
                    mEpubBook.load(mEpubRect, 0, loadListener);
                }
            });
        }
    }

    /**
     * Refreshes from the book are deferred while the seek bar is dragged.
     */
    public void onEpubSeekBarStartTracking() {
        mEpubSeekBarTracking = true;
    }

    public void onEpubSeekBarStopTracking() {
        mEpubSeekBarTracking = false;
        if (mNeedRefreshAfterEpubSeekBar) {
            mNeedRefreshAfterEpubSeekBar = false;
            refreshNormalPage();
        }
    }

    /**
     * The book's text zoom while a book is open, otherwise the zoom of the current page.
     */
    public int getTextZoomNumber() {
        return mEpubBook != null ? mEpubBook.getTextZoomNumber() :
                mEnv.getTextZoomNumber(mPageStack.getCurrentPageId());
    }

    /**
     * A changed zoom reloads the book, or rebuilds the normal page when no book is open.
     */
    public void setTextZoomNumber(int number) {
        if (mEpubBook != null) {
            if (mEpubBook.setTextZoomNumber(number)) {
                updateBook(true);
                mMagDialogs.recreateOpenedDialog();
            }
        } else if (mEnv.setTextZoomNumber(mPageStack.getCurrentPageId(), number)) {
            refreshNormalPage();
        }
    }

    /**
     * Shows the notification described by the article: tag 3 as title, tag 4 as text and tag 9 as
     * the delay in seconds, 0 when missing.
     */
    private void handleNotificationArticle(String baseId) {
        Data data = mModel.getDataByBaseId(baseId);
        String title = data.getTagValue(3);
        String text = data.getTagValue(4);
        int delay = ParseUtils.parseInteger(data.getTagValue(9), 0);

        LogSystem.d("Interstitial: show notifcation " + title + " in " + delay + " seconds");
        NotificationUtils.showNotification(mContext, title, text, delay);
    }

    /**
     * True only when both the stack's current page and the container shown are the template's
     * video page.
     */
    public boolean isVideoPlayerPageOpened() {
        return mNormalPageContainer != null && mModel.m.videoPlayerPage > 0 &&
                mPageStack.getCurrentPageId() == mModel.m.videoPlayerPage &&
                mNormalPageContainer.getPage().m.id == mModel.m.videoPlayerPage;
    }

    /**
     * Displayed checks presence on the open page; visible, below, also asks that it is shown.
     */
    public boolean isFieldDisplayed(FieldName field) {
        return ContainerUtils.isKeyFieldDisplayed(getOpenedContainer(), field.key, false);
    }

    public boolean isFieldVisible(FieldName field) {
        return ContainerUtils.isKeyFieldDisplayed(getOpenedContainer(), field.key, true);
    }

    /**
     * Starts navigation to the coordinates in tag 30 of the article; a custom navigator takes the
     * app name and navigator from tags 1 and 16 of the selected navigation service article.
     */
    private void openNavigator(String articleId, boolean custom) {
        Data data = mModel.getData(articleId);

        if (data != null) {
            double[] coordinates = LocationUtils.convertCoordinates(data.getTagValue(30));

            if (coordinates != null) {
                String locationAppName = null;
                String locationAppNavigator = null;

                if (custom && (locationAppNavigator = FieldManager.getInstance().getSelectedArticle("!NavigationServices")) != null) {
                    data = mModel.getDataByBaseId(locationAppNavigator);

                    locationAppName = data.getTagValue(1);
                    locationAppNavigator = data.getTagValue(16);
                }

                mManager.getContext().openNavigator(coordinates[0], coordinates[1], locationAppName, locationAppNavigator);
            }
        }
    }

    /**
     * Passes the state code to every container in the current root so views that depend on it
     * refresh.
     */
    private void dynamicFocusChanged(int state) {
        ContainerUtils.dynamicFocusChanged(getContainer(), state);
    }

    public void handleSpreadPinchNode(TouchNode node, boolean spread) {

    }

    /**
     * A message from starting playback closes the floating page first and then shows the message.
     */
    public void onPlayMedia(final AppMessage message) {
        if (message != null) {
            backFloatingPage(new CompleteListener() {
                @Override
                public void complete() {
                    openMessageBox(message, null);
                }
            });
        }
    }

    //  -------------------------------------------------------------------------------------------------------------------
//  Inner classes
//  -------------------------------------------------------------------------------------------------------------------

    class MagDialogs {

        /**
         * At most one message box and one page dialog exist; the message box is raised above the
         * dialog.
         */
        DialogPageContainer messageBox;
        DialogPageContainer pageDialog;

        /**
         * Page of the open page dialog, or null.
         */
        public Page getCurrentPage() {
            return pageDialog != null ? pageDialog.getPage() : null;
        }

        /**
         * Closes both layers and returns the page dialog's stack item so it can be reopened.
         */
        MainPageStackItem closeAll(boolean withoutAnimation) {
            if (messageBox != null) {
                // The message box closes without animation when the dialog closes too.
                boolean cancelWithoutAnimations = withoutAnimation || pageDialog != null;
                cancelMessageBox(cancelWithoutAnimations);
            }

            MainPageStackItem result = null;
            if (pageDialog != null) {
                result = pageDialog.getStackItem();
                cancelPageDialog(withoutAnimation);
            }

            return result;
        }

        /**
         * Returns true whenever a message box or dialog is open, even when the id matches neither,
         * so closing a page below a dialog is blocked.
         */
        boolean closeById(int id) {
            if (messageBox != null) {
                if (messageBox.getPage().m.id == id) {
                    cancelMessageBox(false);
                }
                return true;
            } else if (pageDialog != null) {
                if (pageDialog.getPage().m.id == id) {
                    cancelPageDialog(false);
                }
                return true;
            }
            return false;
        }

        /**
         * The message box is closed before the page dialog.
         */
        boolean backPage() {
            if (messageBox != null) {
                cancelMessageBox(false);
                return true;
            } else if (pageDialog != null) {
                cancelPageDialog(false, null);
                return true;
            }
            return false;
        }

        /**
         * Returns true when a page dialog existed to rebuild.
         */
        boolean recreateOpenedDialog() {
            if (pageDialog != null) {
                pageDialog.recreate(TaskRunMode.BG);
                return true;
            }
            return false;
        }

        /**
         * The dialog first and the message box last, so the message box ends topmost.
         */
        void bringToFront() {
            if (pageDialog != null) {
                pageDialog.getViewToAttach().bringToFront();
            }
            if (messageBox != null) {
                messageBox.getViewToAttach().bringToFront();
            }
        }

        /**
         * Starting a drag on a dialog cancels its pending timeout close.
         */
        boolean onDragStart(int id) {
            if (pageDialog != null && pageDialog.getPage().m.id == id) {
                mHandler.removeMessages(CLOSE_PAGE);
                pageDialog.onDragStart();
                return true;
            } else if (messageBox != null && messageBox.getPage().m.id == id) {
                mHandler.removeMessages(CLOSE_PAGE);
                messageBox.onDragStart();
                return true;
            }
            return false;
        }

        /**
         * Moves whichever layer is being dragged.
         */
        public boolean onDrag(int dx, int dy) {
            if (pageDialog != null && pageDialog.isDragged()) {
                pageDialog.onDrag(dx, dy);
                return true;
            } else if (messageBox != null && messageBox.isDragged()) {
                messageBox.onDrag(dx, dy);
                return true;
            }
            return false;
        }

        /**
         * The container animates the drag end and, if dismissed, the dialog closes without a
         * second animation.
         */
        public boolean onDragEnd() {
            if (pageDialog != null && pageDialog.isDragged()) {
                pageDialog.onDragEnd(new CompleteListener() {
                    @Override
                    public void complete() {
                        cancelPageDialog(true);
                    }
                });
                return true;
            } else if (messageBox != null && messageBox.isDragged()) {
                messageBox.onDragEnd(new CompleteListener() {
                    @Override
                    public void complete() {
                        cancelMessageBox(true);
                    }
                });
                return true;
            }
            return false;
        }

        /**
         * True when either open layer is modal.
         */
        boolean areModalDialogsOpened() {
            return pageDialog != null && pageDialog.isModal() ||
                    messageBox != null && messageBox.isModal();
        }

        /**
         * Stores the container in its slot, adds its view, marks the page below while a modal is
         * open, animates it in and then sets up the timeout close and dialog arrival.
         */
        void openDialog(final DialogPageContainer pageContainer, final boolean isMessageBox, final boolean showMessageAlways) {
            if (isMessageBox) {
                messageBox = pageContainer;
            } else {
                pageDialog = pageContainer;
            }
            addView(pageContainer.getViewToAttach());

            // A modal dialog tells the normal page a dialog is over it.
            if (pageContainer.isModal()) {
                mNormalPageContainer.onDialog(true);
            }

            pageContainer.open(false, new CompleteListener() {
                @Override
                public void complete() {
                    mEnv.pageAnimationSpeed = -1;

                    // Only non-message dialogs release the opening guard and waiting indicator set
                    // in openPageDialog.
                    if (!isMessageBox) {
                        setPageOpening(false);
                        mManager.closeWaitingDialog();
                    }

                    pageContainer.onFocusObtained(true);

                    // The timeout close checks the container is still in its slot, so a replaced
                    // dialog is not closed by an old timer.
                    if (!showMessageAlways && pageContainer.getPage().m.timeout > 0) {
                        postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (pageContainer == pageDialog) {
                                    cancelPageDialog(false);
                                } else if (pageContainer == messageBox) {
                                    cancelMessageBox(false);
                                }
                            }
                        }, pageContainer.getPage().m.timeout * 1000);
                    }

                    // Only page dialogs count as page arrivals.
                    if (!isMessageBox) {
                        onDialogPageOpened(pageContainer.getPage());
                    }
                }
            });
        }

        void cancelPageDialog(boolean withoutAnimation) {
            cancelPageDialog(withoutAnimation, null);
        }

        /**
         * Clears the slot at once so a new dialog can open during the closing animation; the
         * listener runs even when no dialog was open.
         */
        void cancelPageDialog(boolean withoutAnimation, final CompleteListener listener) {
            if (pageDialog == null) {
                if (listener != null) {
                    listener.complete();
                }
                return;
            }

            mHandler.removeMessages(CLOSE_PAGE);
            // The dialog's stack entry is removed before the animation.
            mPageStack.onDialogClosed();
            final DialogPageContainer toDelete = pageDialog;
            pageDialog = null;
            dynamicFocusChanged(3);

            toDelete.cancel(withoutAnimation, new CompleteListener() {
                @Override
                public void complete() {
                    mModel.getInterstitials().onInterstitialClosed(toDelete.getPage().m.id);
                    mEnv.pageAnimationSpeed = -1;
                    toDelete.delete();
                    removeView(toDelete.getViewToAttach());

                    // The page below is told the dialog is gone unless a modal message box still
                    // covers it.
                    if (messageBox == null || !messageBox.isModal()) {
                        mNormalPageContainer.onDialog(false);
                    }

                    onDialogPageClosed(toDelete.getPage());
                    if (listener != null) {
                        listener.complete();
                    }
                }
            });

        }

        /**
         * Closes the message box the same way; the page below is released unless a modal page
         * dialog remains.
         */
        void cancelMessageBox(boolean withoutAnimation) {
            if (messageBox != null) {
                mHandler.removeMessages(CLOSE_PAGE);
                final DialogPageContainer toDelete = messageBox;
                messageBox = null;

                toDelete.cancel(withoutAnimation, new CompleteListener() {
                    @Override
                    public void complete() {
                        mEnv.pageAnimationSpeed = -1;
                        toDelete.delete();
                        removeView(toDelete.getViewToAttach());

                        if (pageDialog == null || !pageDialog.isModal()) {
                            mNormalPageContainer.onDialog(false);
                        }
                    }
                });
            }
        }
    }

    /**
     * Drives a finger swipe from the current normal page to a precreated sibling: both views are
     * offset in step with the finger, and on release either the sibling becomes the current page
     * or both move back.
     */
    private class PageScroller {

        /**
         * Drag modes: both pages move, only the current page moves, or only the next page moves.
         */
        private static final int DRAG_BOTH = 0;
        private static final int DRAG_CURRENT = 1;
        private static final int DRAG_NEXT = 2;

        /**
         * The two containers taking part in the swipe.
         */
        private NormalPageContainer mCurrentPage;
        private NormalPageContainer mNextPage;

        private PrecreatedPage mPrecreatedPage;
        /**
         * Pop pages that move with each page; pop pages shown on both pages stay still.
         */
        private List<BasePageContainerView> mCurrentDragPopPages = new ArrayList<>();
        private List<BasePageContainerView> mNextDragPopPages = new ArrayList<>();

        /**
         * Limits and fling data for each moving page; null when that page does not move.
         */
        private DragInfo mCurrentDragInfo;
        private DragInfo mNextDragInfo;

        /**
         * Side given by onDragStart and the mode chosen by the constructor.
         */
        private int mSide;
        private int mDragMode;

        /**
         * Without fadeIn both pages move; with fadeIn only the current page moves.
         */
        PageScroller(PrecreatedPage precreatedPage, int side, boolean fadeIn) {
            mPrecreatedPage = precreatedPage;
            mSide = side;

            if (!fadeIn) {
                mDragMode = DRAG_BOTH;
            } else if (side == 0) {
                mDragMode = DRAG_CURRENT;
            } else {
                mDragMode = DRAG_CURRENT;
            }

            mCurrentPage = MagPageViewContainer.this.mNormalPageContainer;
            mNextPage = mPrecreatedPage.pageContainer;
        }

        /**
         * Brings the precreated page into view and loads its images, picks the pop pages to move,
         * orders the pages, and sets the start offsets for the mode.
         */
        void onDragStart() {
            mPrecreatedPage.show();
            mNextPage.loadImages(null);

            List<BasePageContainerView> currentVisible = new ArrayList<>();
            for (BasePageContainerView popPage: mCurrentPage.getPopPageViews().values()) {
                if (popPage.getVisibility() == View.VISIBLE) {
                    currentVisible.add(popPage);
                }
            }
            List<BasePageContainerView> nextVisible = mNextPage.getVisiblePopPages();

            // Pop pages with the same id on both pages stay still; for example current {10, 11}
            // and next {10, 12} move 11 and 12, and the next page's 10 is hidden.
            Set<Integer> pagesToIgnore = new HashSet<>();
            for (BasePageContainerView current : currentVisible) {
                for (BasePageContainerView next : nextVisible) {
                    if (next.getPage().m.id == current.getPage().m.id) {
                        pagesToIgnore.add(next.getPage().m.id);
                        break;
                    }
                }
            }

            for (BasePageContainerView view: currentVisible) {
                if (!pagesToIgnore.contains(view.getPage().m.id)) {
                    mCurrentDragPopPages.add(view);
                }
            }
            for (BasePageContainerView view: nextVisible) {
                if (!pagesToIgnore.contains(view.getPage().m.id)) {
                    mNextDragPopPages.add(view);
                    view.setVisibility(VISIBLE);
                } else {
                    view.setVisibility(GONE);
                }
            }

            // The next page goes on top by default; modes that move the current page raise it
            // again below.
            mCurrentPage.bringToFront();
            mNextPage.bringToFront();

            int width = mEnv.width;
            if (mDragMode == DRAG_NEXT) {
                // Next-only mode starts the next page one screen width off and keeps the current
                // page still.
                mNextDragInfo = new DragInfo();
                mNextDragInfo.side = 0;
                mNextDragInfo.distance = width;
                mNextPage.getPageView().dragToX(width);
                mNextPage.getPageView().onDragStart();
                mCurrentPage.getPageView().setDragged(true);

            } else if (mDragMode == DRAG_CURRENT) {
                // Current-only mode slides the current page off over the still next page.
                mCurrentPage.bringToFront();
                mCurrentDragInfo = new DragInfo();
                mCurrentDragInfo.side = mSide;
                mCurrentDragInfo.distance = width;
                mCurrentPage.getPageView().onDragStart();
                mNextPage.getPageView().setDragged(true);

            } else {
                mCurrentPage.bringToFront();
                mCurrentDragInfo = new DragInfo();
                mCurrentDragInfo.side = mSide;
                mCurrentDragInfo.distance = width;
                mCurrentPage.getPageView().onDragStart();

                // Both mode starts the next page one screen width away on the other side, -width
                // for side 0 and +width otherwise, so both move together.
                mNextDragInfo = new DragInfo();
                mNextDragInfo.side = DragInfo.oppositeSide(mSide);
                mNextDragInfo.distance = width;
                mNextPage.getPageView().dragToX(mSide == 0 ? -width: width);
                mNextPage.getPageView().onDragStart();

                mCurrentPage.getPageView().setDragged(true);
                mNextPage.getPageView().setDragged(true);
            }

            // Dialogs stay above the moving pages.
            mMagDialogs.bringToFront();
        }

        /**
         * Moves each moving page by the finger's move: the new offset is the old offset minus dx,
         * limited by its DragInfo; for example offset 0 and dx 30 give -30 before the limit.
         */
        void onDrag(int dx) {
            if (mDragMode != DRAG_NEXT) {
                int currentNewDrag = mCurrentPage.getPageView().getDragX() - dx;
                currentNewDrag = mCurrentDragInfo.checkValue(currentNewDrag);

                // The page and its pop pages are moved only when the limited offset changed.
                if (currentNewDrag != mCurrentPage.getPageView().getDragX()) {
                    mCurrentPage.getPageView().dragToX(currentNewDrag);
                    for (BasePageContainerView page: mCurrentDragPopPages) {
                        page.dragToX(currentNewDrag);
                    }
                }
            }

            if (mDragMode != DRAG_CURRENT) {
                int nextNewDrag = mNextPage.getPageView().getDragX() - dx;
                nextNewDrag = mNextDragInfo.checkValue(nextNewDrag);
                if (nextNewDrag != mNextPage.getPageView().getDragX()) {
                    mNextPage.getPageView().dragToX(nextNewDrag);
                    for (BasePageContainerView page: mNextDragPopPages) {
                        page.dragToX(nextNewDrag);
                    }
                }

            }

            // Redraws this container so the new offsets show.
            invalidate();
        }

        /**
         * Ends the swipe with a settle animation; commit makes the sibling current and reverse
         * restores the old page, and both end by clearing mPageScroller.
         */
        void onDragEnd(float velocityX, float velocityY) {
            final CompleteListener completeListener = new CompleteListener() {
                @Override
                public void complete() {
                    // The commit is posted to run after the current callback returns.
                    mNormalPageContainer.post(new Runnable() {
                        @Override
                        public void run() {
                            // The stack is updated as for a normal open and its last item replaced
                            // by the precreated one.
                            mPageStack.processNormalPage(mPrecreatedPage.body, false, null);

                            mPageStack.replaceTheLast(mPrecreatedPage.stackItem);
                            for (BasePageContainerView popPage: mNextPage.getVisiblePopPages()) {
                                popPage.setVisibility(VISIBLE);
                                popPage.loadDataImages();
                            }

                            // The old page is deleted and the sibling becomes the normal page.
                            final NormalPageContainer oldPage = mNormalPageContainer;
                            oldPage.delete();
                            removeView(oldPage);
                            mNormalPageContainer = mNextPage;

                            // The sibling leaves the precreated list before onNormalPageOpened,
                            // whose rebuild of that list would otherwise delete it.
                            mPrecreatedPages.remove(mPrecreatedPage);
                            onNormalPageOpened(mPrecreatedPage.body);

                            // An open page dialog takes the new article and collection and is
                            // rebuilt.
                            if (mMagDialogs.pageDialog != null) {
                                mMagDialogs.pageDialog.getStackItem().article = mPrecreatedPage.stackItem.article;
                                mMagDialogs.pageDialog.getStackItem().collection = mPrecreatedPage.stackItem.collection;
                                mMagDialogs.pageDialog.recreate(TaskRunMode.BG);
                            }
                            onFinished();
                        }
                    });
                }
            };

            // Reverse: the sibling's images are unloaded and it is moved off screen again.
            final CompleteListener reverseCompleteListener = new CompleteListener() {
                @Override
                public void complete() {
                    mNextPage.unloadImages();
                    mPrecreatedPage.hide();
                    onFinished();
                }
            };

            // The release velocities are copied to both pages' drag data so their animations can
            // use them.
            if (mNextDragInfo != null) {
                mNextDragInfo.velocityX = velocityX;
                mNextDragInfo.velocityY = velocityY;
            }
            if (mCurrentDragInfo != null) {
                mCurrentDragInfo.velocityX = velocityX;
                mCurrentDragInfo.velocityY = velocityY;
            }

            // In next-only mode, the next page staying visible commits the swipe.
            if (mDragMode == DRAG_NEXT) {
                boolean visibleOnEnd = mNextPage.getPageView().isVisibleOnDragEnd(mNextDragInfo);
                int nextAnim = mNextPage.getPageView().getPage().getAnimationSpeed();

                mNextPage.getPageView().onDragEnd(mNextDragInfo, visibleOnEnd, nextAnim,
                        visibleOnEnd ? completeListener : reverseCompleteListener);

                for (BasePageContainerView page: mNextDragPopPages) {
                    page.onDragEnd(mNextDragInfo, visibleOnEnd, nextAnim, null);
                }

                mCurrentPage.getPageView().setDragged(false);

            } else if (mDragMode == DRAG_CURRENT) {
                // In modes that move the current page, the current page staying visible means
                // reverse.
                boolean visibleOnEnd = mCurrentPage.getPageView().isVisibleOnDragEnd(mCurrentDragInfo);
                int currentAnim = mCurrentPage.getPageView().getPage().getAnimationSpeed();

                mCurrentPage.getPageView().onDragEnd(mCurrentDragInfo, visibleOnEnd, currentAnim,
                        visibleOnEnd ? reverseCompleteListener : completeListener);

                for (BasePageContainerView page: mCurrentDragPopPages) {
                    page.onDragEnd(mCurrentDragInfo, visibleOnEnd, currentAnim, null);
                }

                mNextPage.getPageView().setDragged(false);

            } else {
                // In both mode the next page ends in the opposite state, using the current page's
                // speed.
                boolean visibleOnEnd = mCurrentPage.getPageView().isVisibleOnDragEnd(mCurrentDragInfo);
                int currentAnim = mCurrentPage.getPageView().getPage().getAnimationSpeed();

                mCurrentPage.getPageView().onDragEnd(mCurrentDragInfo, visibleOnEnd, currentAnim,
                        visibleOnEnd ? reverseCompleteListener : completeListener);

                for (BasePageContainerView page: mCurrentDragPopPages) {
                    page.onDragEnd(mCurrentDragInfo, visibleOnEnd, currentAnim, null);
                }

                mNextPage.getPageView().onDragEnd(mNextDragInfo, !visibleOnEnd, currentAnim, null);

                for (BasePageContainerView page: mNextDragPopPages) {
                    page.onDragEnd(mNextDragInfo, !visibleOnEnd, currentAnim, null);
                }
            }
        }

        /**
         * Ends the swipe so a new one can start.
         */
        void onFinished() {
            mPageScroller = null;
        }
    }

    /**
     * A sibling page built ahead of time: its calculation runs in the background, then the
     * container is added to this view, created and kept off screen until it is shown.
     */
    private class PrecreatedPage {

        /**
         * The body it was built from, its own stack item and its container, which stays null until
         * built.
         */
        OpenPageBody body;
        MainPageStackItem stackItem;
        NormalPageContainer pageContainer;

        /**
         * Set by delete; the background completion checks it so a deleted page never keeps its
         * container.
         */
        boolean cancel;

        PrecreatedPage(OpenPageBody body) {
            this.body = body;
            this.stackItem = mPageStack.precreatePage(body);
            // The stack item is marked as prebuilt, which onNormalPageOpened checks when the page
            // is shown.
            this.stackItem.setPreBuild(true);

            final CalcPage calcPage = new CalcPage(stackItem);
            new BackgroundThread(new Runnable() {
                @Override
                public void run() {
                    calcPage.calcNormalPage();
                }
            }, new CompleteListener() {
                @Override
                public void complete() {
                    // Checked before and after create, since delete can run in between.
                    if (cancel) {
                        return;
                    }

                    final NormalPageContainer pageContainer = new NormalPageContainer(mContext, MagPageViewContainer.this, calcPage);
                    addView(pageContainer);
                    pageContainer.create();

                    if (cancel) {
                        pageContainer.delete();
                        removeView(pageContainer);
                    } else {
                        PrecreatedPage.this.pageContainer = pageContainer;
                        hide();
                    }
                }
            }).start(true);
        }

        public void delete() {
            cancel = true;

            if (pageContainer != null) {
                pageContainer.delete();
                removeView(pageContainer);
            }
        }

        /**
         * Scrolls the container's content back into view.
         */
        public void show() {
            pageContainer.scrollTo(0, 0);
        }

        /**
         * Scrolls the content one screen width and height away so it is out of sight while still
         * attached.
         */
        public void hide() {
            pageContainer.scrollTo(mEnv.width, mEnv.height);
        }
    }

    /**
     * Shows a dialog page as an interstitial in its own full-screen window, only after the page's
     * missing pictures, and its web page if any, have loaded.
     */
    private class InterstitialPageDialog {

        /**
         * The page view once it is shown, null before and after.
         */
        private DialogPageContainer mDialogView;
        /**
         * True once shown; cancel sets mIsCanceled so isShow turns false.
         */
        private boolean mIsShow;
        private boolean mIsCanceled;
        private Dialog mDialog;
        private int mPageId;
        /**
         * Starts at 1 for the page's own loading and adds 1 for each missing picture; the page
         * shows when it reaches 0, for example 2 missing pictures start it at 3.
         */
        private int mWaitingDataCounter;
        /**
         * Picture listeners kept so cancel can unregister them.
         */
        private List<ImagesDownloader.ImageUpdateListener> mImageListeners = new ArrayList<>();

        /**
         * Computes the page in the background with a stack item outside the page stack.
         */
        void load(OpenPageBody body) {
            mPageId = body.pageId;

            MainPageStackItem item = new MainPageStackItem(body.page, mEnv, mModel);
            final CalcPage calcPage = new CalcPage(item);

            new BackgroundThread(new Runnable() {
                @Override
                public void run() {
                    calcPage.calcDialogPage();
                }
            }, new CompleteListener() {
                @Override
                public void complete() {
                    // A cancel during the calculation drops the result.
                    if (mIsCanceled) {
                        return;
                    }

                    final DialogPageContainer pageContainer = new DialogPageContainer(mContext, MagPageViewContainer.this, calcPage);
                    mWaitingDataCounter = 1;

                    // Pictures found neither large nor small get a listener, and each arrival
                    // lowers the counter.
                    for (LoadPicture lp : calcPage.resultData.getPicturesList()) {
                        if (mManager.findLargePicture(lp.hash) == null && mManager.findSmallPicture(lp.hash) == null) {
                            ImagesDownloader.ImageUpdateListener listener = new ImagesDownloader.ImageUpdateListener() {
                                @Override
                                public void onImageUpdated(File file, boolean updated) {
                                    mWaitingDataCounter--;
                                    onLoaded(pageContainer);
                                }
                            };

                            mWaitingDataCounter++;
                            mImageListeners.add(listener);
                            NewManager.getInstance().addImageUpdateListener(lp.hash, listener);
                        }
                    }

                    // With a web view, images load only after the web page has loaded, so one
                    // decrement covers both.
                    if (calcPage.hasWebView) {
                        pageContainer.setWebPageLoadListener(new SimplePageContainer.WebPageLoadListener() {
                            @Override
                            public void onWebPageLoaded() {
                                pageContainer.loadImages(new CompleteListener() {
                                    @Override
                                    public void complete() {
                                        mWaitingDataCounter--;
                                        onLoaded(pageContainer);
                                    }
                                });
                            }
                        });
                        pageContainer.create();
                    } else {
                        pageContainer.create();
                        pageContainer.loadImages(new CompleteListener() {
                            @Override
                            public void complete() {
                                mWaitingDataCounter--;
                                onLoaded(pageContainer);
                            }
                        });
                    }

                }
            }).start(true);
        }

        /**
         * Runs after each loaded part and shows the page once the counter is 0.
         */
        private void onLoaded(final DialogPageContainer pageContainer) {
            if (mWaitingDataCounter != 0) {
                return;
            }
            // A cancelled interstitial is discarded and the splash screen above is removed.
            if (mIsCanceled) {
                mManager.removeAboveSplashScreen();
                pageContainer.delete();
                return;
            }
            // With the keyboard open the interstitial is dropped rather than shown.
            if (mManager.isKeyboardOpened()) {
                mManager.removeAboveSplashScreen();
                pageContainer.delete();
                cancel(true);
                return;
            }

            mDialogView = pageContainer;
            CompleteListener listener = new CompleteListener() {
                @Override
                public void complete() {
                    // The page timeout in seconds posts CLOSE_PAGE, whose backPage closes this
                    // interstitial first.
                    if (pageContainer.getPage().m.timeout > 0) {
                        mHandler.removeMessages(CLOSE_PAGE);
                        mHandler.sendEmptyMessageDelayed(CLOSE_PAGE, mDialogView.getPage().m.timeout * 1000);
                    }
                    mManager.removeAboveSplashScreen();
                }
            };

            mDialogView.open(false, listener);
            mIsShow = true;

            // The window's back key cancels the interstitial with its animation.
            mDialog = new Dialog(mContext, R.style.FullScreenDialog) {
                @Override
                public void onBackPressed() {
                    InterstitialPageDialog.this.cancel(false);
                }
            };
            mDialog.setContentView(mDialogView.getViewToAttach());
            DeviceUtils.setWindowStatusBar(mDialog.getWindow(), Preferences.getInstance().getStatusBar());
            mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            mDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            mDialog.show();
        }

        /**
         * Marks it cancelled first so late picture loads discard it, tells the interstitials it
         * closed, then animates the shown page out or, when nothing is shown yet, just closes the
         * window.
         */
        void cancel(boolean withoutAnimations) {
            mIsCanceled = true;
            mModel.getInterstitials().onInterstitialClosed(mPageId);

            if (mDialogView != null) {
                mHandler.removeMessages(CLOSE_PAGE);
                final DialogPageContainer dialogView = mDialogView;
                mDialogView = null;
                dialogView.cancel(withoutAnimations, new CompleteListener() {
                    @Override
                    public void complete() {
                        dialogView.delete();
                        cancelDialog();
                    }
                });

            } else {
                cancelDialog();
            }
        }

        /**
         * Unregisters picture listeners and closes the window if one exists.
         */
        private void cancelDialog() {
            for (ImagesDownloader.ImageUpdateListener listener : mImageListeners) {
                NewManager.getInstance().removeImageUpdateListener(listener);
            }
            mImageListeners.clear();

            if (mDialog != null) {
                mDialog.cancel();
            }
        }

        boolean isShow() {
            return mIsShow && !mIsCanceled;
        }

        /**
         * Reads from the shown view; callers check isShow or the view first.
         */
        int getPageId() {
            return mDialogView.getPage().m.id;
        }

        /**
         * Starting a drag on the interstitial cancels its timeout.
         */
        boolean onDragStart(int id) {
            if (mDialogView != null && getPageId() == id) {
                mHandler.removeMessages(CLOSE_PAGE);
                mDialogView.onDragStart();
                return true;
            }
            return false;
        }

        boolean onDrag(int dx, int dy) {
            if (mDialogView != null && mDialogView.isDragged()) {
                mDialogView.onDrag(dx, dy);
                return true;
            }
            return false;
        }

        /**
         * A dismissing drag end cancels without animation and clears the outer reference.
         */
        boolean onDragEnd() {
            if (mDialogView != null && mDialogView.isDragged()) {
                mDialogView.onDragEnd(new CompleteListener() {
                    @Override
                    public void complete() {
                        cancel(true);
                        mInterstitialPageDialog = null;
                    }
                });
                return true;
            }
            return false;
        }

        /**
         * Null until shown and after cancel, so getContainer searches the main tree then.
         */
        public ViewGroup getView() {
            return isShow() ? mDialogView : null;
        }
    }
}
