package com.cybetec.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import com.cybetec.NewManager;
import com.cybetec.calc.AnalyticsViewEvent;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.CalcPageResultData;
import com.cybetec.calc.node.PageUITree;
import com.cybetec.model.data.Page;
import com.cybetec.services.data.ExternalCollectionsManager;
import com.cybetec.services.data.ExternalManagers;
import com.cybetec.services.data.FetchListener;
import com.cybetec.services.data.FetchResult;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;
import com.cybetec.util.thread.BackgroundThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a built page (its CalcPage) as views: the main page view and, in subclasses, more. It
 * loads their pictures, rebuilds them in the background, passes page-wide events to their views
 * and tells the Environment when the presented pages change.
 */
public class SimplePageContainer extends FrameLayout {

    /**
     * Told once when the first web page of the container has loaded.
     */
    public interface WebPageLoadListener {
        void onWebPageLoaded();
    }

    protected final Context mContext;
    protected final MagPageViewContainer mMagContainer;
    protected final Environment mEnv;
    protected final NewManager mManager;
    protected CalcPage mCalcPage;
    protected MainPageStackItem mMainStackItem;
    protected BasePageContainerView mPageView;

    private WebPageLoadListener mWebPageLoadListener;
    private boolean mPdfFitWidth;
    private boolean mPdfFitPage;
    private boolean mIsDeleted;
    /**
     * Counts the rebuilds started; only the newest one is shown.
     */
    private int mRecreateCounter;

    public SimplePageContainer(Context context, MagPageViewContainer magContainer, CalcPage calcPage) {
        super(context);
        mContext = context;
        mMagContainer = magContainer;
        mEnv = Environment.getInstance();
        mManager = NewManager.getInstance();
        mCalcPage = calcPage;
        mMainStackItem = calcPage.mainStackItem;
    }

    /**
     * Builds the page again into calcPage, in the background: as a dialog for dialog pages, else
     * as a normal page with its pop pages.
     */
    private void calculate(CalcPage calcPage) {
        if (getPage().isDialog()) {
            calcPage.calcDialogPage();
        } else {
            calcPage.calcNormalPage();
        }
    }

    public MagPageViewContainer getMagContainer() {
        return mMagContainer;
    }

    public Page getPage() {
        return mPageView.getPage();
    }

    public BasePageContainerView getPageView() {
        return mPageView;
    }

    /**
     * The page views whose content is loaded and shown: the main page view here.
     */
    protected List<BasePageContainerView> getShownPageViews() {
        List<BasePageContainerView> views = new ArrayList<BasePageContainerView>();
        views.add(mPageView);
        return views;
    }

    /**
     * Creates the views of the built nodes.
     */
    public void create() {
        mPageView.createViews();
    }

    /**
     * Loads the static content of the shown page views in the background, then the content shown
     * on screen; the listener (may be null) runs on the UI thread when all is loaded.
     */
    public void loadImages(final CompleteListener listener) {
        loadImages(getShownPageViews(), listener);
    }

    protected void loadImages(final List<BasePageContainerView> views, final CompleteListener listener) {
        // the pictures the page lacks are downloaded; their views load them as they arrive
        mManager.loadPictures(mCalcPage.resultData.getPicturesList());
        final CreationMonitor monitor = new CreationMonitor();
        monitor.setListener(new CompleteListener() {
            @Override
            public void complete() {
                if (mIsDeleted) {
                    return;
                }
                for (BasePageContainerView view : views) {
                    view.loadDataImages();
                }
                if (listener != null) {
                    listener.complete();
                }
            }
        });
        BackgroundThread thread = new BackgroundThread();
        monitor.increment();
        for (BasePageContainerView view : views) {
            monitor.increment();
            view.loadStaticImages(thread, new CompleteListener() {
                @Override
                public void complete() {
                    monitor.decrement();
                }
            });
        }
        monitor.decrement();
        thread.start(true);
    }

    /**
     * Frees the content that loadImages loaded.
     */
    public void unloadImages() {
        for (BasePageContainerView view : getShownPageViews()) {
            ContainerUtils.onScreenChanged(view, false);
            view.unloadStaticImages();
        }
    }

    /**
     * Ends the life of the page's views. The presented pages have changed.
     */
    public void delete() {
        mIsDeleted = true;
        mWebPageLoadListener = null;
        ContainerUtils.delete(this);
        mEnv.onPageChanged();
    }

    /**
     * Builds the page again in the background and shows the new views in place of the old ones.
     * Any mode but BG shows the waiting dialog meanwhile.
     */
    public void recreate(final TaskRunMode mode) {
        rebuild(mode, new CalcListener() {
            @Override
            public void onCalculated(CalcPage calcPage) {
                onRecreated(calcPage);
            }
        });
    }

    /**
     * Told of a finished rebuild that is still the newest one.
     */
    protected interface CalcListener {
        void onCalculated(CalcPage calcPage);
    }

    protected void rebuild(final TaskRunMode mode, final CalcListener listener) {
        final int counter = ++mRecreateCounter;
        if (mode != TaskRunMode.BG) {
            mManager.showWaitingDialog(mode);
        }
        final CalcPage calcPage = new CalcPage(mMainStackItem, true);
        calcPage.setHtmlLink(mMainStackItem.internetLink);
        new BackgroundThread(new Runnable() {
            @Override
            public void run() {
                calculate(calcPage);
            }
        }, new CompleteListener() {
            @Override
            public void complete() {
                if (mode != TaskRunMode.BG) {
                    mManager.closeWaitingDialog();
                }
                if (mIsDeleted || counter != mRecreateCounter) {
                    return;
                }
                listener.onCalculated(calcPage);
            }
        }).start(true);
    }

    /**
     * Puts the main page view of the rebuilt page in place of the old one once its content has
     * loaded, and fetches the data the rebuilt page lacks.
     */
    protected void onRecreated(CalcPage calcPage) {
        mCalcPage = calcPage;
        fetchMissingData(calcPage.resultData);
        replaceView(mPageView, calcPage.main, new ViewListener() {
            @Override
            public void onReplaced(BasePageContainerView view) {
                mPageView = view;
            }
        });
    }

    /**
     * Told of the view that replaced another.
     */
    protected interface ViewListener {
        void onReplaced(BasePageContainerView view);
    }

    /**
     * Creates the view of the tree above the old view and loads it; then the old view is deleted
     * and removed, and the new one keeps its active state and, on the page in focus, is told it has
     * the focus (its players and book page are made then).
     */
    protected void replaceView(final BasePageContainerView oldView, PageUITree tree, final ViewListener listener) {
        final BasePageContainerView view = new BasePageContainerView(mContext, this, tree.container, tree.page);
        view.createViews();
        int index = indexOfChild(oldView);
        addView(view, index >= 0 ? index + 1 : getChildCount());
        view.setVisibility(oldView.getVisibility());
        view.setActive(oldView.isActive());
        listener.onReplaced(view);
        List<BasePageContainerView> views = new ArrayList<BasePageContainerView>();
        views.add(view);
        loadImages(views, new CompleteListener() {
            @Override
            public void complete() {
                ContainerUtils.delete(oldView);
                removeView(oldView);
                if (isInFocus()) {
                    ContainerUtils.focusObtained(view, false);
                }
            }
        });
    }

    /**
     * The page is shown and takes the touches (byUser when the user opened it): its views are told,
     * a user's open is tracked, and the data the page lacks is fetched, rebuilding it when new data
     * came. The presented pages have changed.
     */
    public void onFocusObtained(boolean byUser) {
        for (BasePageContainerView view : getShownPageViews()) {
            ContainerUtils.focusObtained(view, byUser);
        }
        if (byUser && mMainStackItem != null) {
            mMagContainer.trackPage(mMainStackItem);
            for (AnalyticsViewEvent event : mCalcPage.resultData.analyticsViewEvents) {
                mMagContainer.trackEvent(event.event, event.baseArticleId);
            }
        }
        fetchMissingData(mCalcPage.resultData);
        mEnv.onPageChanged();
    }

    /**
     * Runs the page's fetch requests and collection downloads together.
     */
    private void fetchMissingData(CalcPageResultData resultData) {
        List<FetchRequest> requests = new ArrayList<FetchRequest>(resultData.fetchRequests);
        if (!resultData.collections.isEmpty()) {
            // one request for all collections: true loads a collection fully
            Map<String, Boolean> collections = new HashMap<String, Boolean>();
            TaskRunMode mode = TaskRunMode.BG;
            for (CalcPageResultData.CollectionRequest request : resultData.collections) {
                collections.put(request.collection, request.checkFully);
                if (request.mode != TaskRunMode.BG) {
                    mode = request.mode;
                }
            }
            requests.add(new FetchRequest(ExternalManagers.EXTERNAL_COLLECTIONS,
                    ExternalCollectionsManager.FETCH_COLLECTIONS, mode, collections));
        }
        if (requests.isEmpty()) {
            return;
        }
        ExternalManagers.fetchData(requests, new FetchListener() {
            @Override
            public void onFetchFinished(FetchResult result) {
                if (result.update && !mIsDeleted) {
                    recreate(TaskRunMode.BG);
                }
            }
        });
    }

    /**
     * Loads the next part of an external collection (a list scrolled to its end); the page is
     * rebuilt when articles came while it is still open.
     */
    public void downloadCollection(String collection) {
        ExternalCollectionsManager manager = ExternalManagers.get(ExternalManagers.EXTERNAL_COLLECTIONS);
        if (manager == null) {
            return;
        }
        manager.loadMoreArticles(collection, true, new FetchListener() {
            @Override
            public void onFetchFinished(FetchResult result) {
                if (result.update && !mIsDeleted && isInFocus()) {
                    recreate(TaskRunMode.BG);
                }
            }
        });
    }

    /**
     * Whether this page is the one the user sees on top.
     */
    protected boolean isInFocus() {
        return mEnv.getPageStack() != null && mEnv.getPageStack().getOpenedPage() == mMainStackItem;
    }

    /**
     * A flipper shows another page: the views that follow it are told.
     */
    public void linkedPanelChanged(int panelId, int pageNumber, int order, String articleId) {
        for (BasePageContainerView view : getShownPageViews()) {
            ContainerUtils.linkedPanelChanged(view, panelId, pageNumber, order, articleId);
        }
    }

    /**
     * The keyboard covers the screen below keyboardTop + the visible height: a focused field under
     * it is scrolled up into view by the scroll view holding it.
     */
    public void onKeyboardAppeared(int keyboardTop, int keyboardHeight) {
        View focused = findFocus();
        if (focused == null) {
            return;
        }
        int[] location = new int[2];
        focused.getLocationOnScreen(location);
        int visibleBottom = keyboardTop + getRootView().getHeight() - keyboardHeight;
        int hidden = location[1] + focused.getHeight() - visibleBottom;
        if (hidden <= 0) {
            return;
        }
        ViewParent parent = focused.getParent();
        while (parent != null && parent != this) {
            if (parent instanceof ScrollView) {
                ((ScrollView) parent).smoothScrollBy(0, hidden);
                return;
            }
            parent = parent.getParent();
        }
        LogSystem.d("no scroll view to show the focused field above the keyboard");
    }

    public void setWebPageLoadListener(WebPageLoadListener listener) {
        mWebPageLoadListener = listener;
    }

    /**
     * The first web page of the container has loaded; the listener is told once.
     */
    public void onWebPageLoaded() {
        WebPageLoadListener listener = mWebPageLoadListener;
        mWebPageLoadListener = null;
        if (listener != null) {
            listener.onWebPageLoaded();
        }
    }

    public boolean isPdfFitWidth() {
        return mPdfFitWidth;
    }

    /** The fit buttons' focus (dynamic focus 4 and 5) follows the flags. */
    public void setPdfFitWidth(boolean fit) {
        mPdfFitWidth = fit;
        ContainerUtils.dynamicFocusChanged(this, 4);
    }

    public boolean isPdfFitPage() {
        return mPdfFitPage;
    }

    public void setPdfFitPage(boolean fit) {
        mPdfFitPage = fit;
        ContainerUtils.dynamicFocusChanged(this, 5);
    }
}
