package com.cybetec.ui.container;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cybetec.NewManager;
import com.cybetec.calc.ClickDetector;
import com.cybetec.calc.node.ExternalVisibility;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.ui.UINode;
import com.cybetec.calc.node.ui.UINodeAdView;
import com.cybetec.calc.node.ui.UINodeAudio;
import com.cybetec.calc.node.ui.UINodeCartFieldCommon;
import com.cybetec.calc.node.ui.UINodeCartFieldEdited;
import com.cybetec.calc.node.ui.UINodeCheckbox;
import com.cybetec.calc.node.ui.UINodeColor;
import com.cybetec.calc.node.ui.UINodeComboBox;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.calc.node.ui.UINodeContainerFlipper;
import com.cybetec.calc.node.ui.UINodeContainerPanel;
import com.cybetec.calc.node.ui.UINodeContainerScroll;
import com.cybetec.calc.node.ui.UINodeDorlebex;
import com.cybetec.calc.node.ui.UINodeDrawObject;
import com.cybetec.calc.node.ui.UINodeEpub;
import com.cybetec.calc.node.ui.UINodeFacebook;
import com.cybetec.calc.node.ui.UINodeImage;
import com.cybetec.calc.node.ui.UINodeIndicator;
import com.cybetec.calc.node.ui.UINodeIndicatorColor;
import com.cybetec.calc.node.ui.UINodeIndicatorPictures;
import com.cybetec.calc.node.ui.UINodeMap;
import com.cybetec.calc.node.ui.UINodeNowPlayingIndicator;
import com.cybetec.calc.node.ui.UINodePdf;
import com.cybetec.calc.node.ui.UINodePhotoVideo;
import com.cybetec.calc.node.ui.UINodePicker;
import com.cybetec.calc.node.ui.UINodePlayMedia;
import com.cybetec.calc.node.ui.UINodeProgressBar;
import com.cybetec.calc.node.ui.UINodeRadioButton;
import com.cybetec.calc.node.ui.UINodeSlider;
import com.cybetec.calc.node.ui.UINodeText;
import com.cybetec.calc.node.ui.UINodeTextBase;
import com.cybetec.calc.node.ui.UINodeTextIndicator;
import com.cybetec.calc.node.ui.UINodeVideo;
import com.cybetec.calc.node.ui.UINodeVideoOutput;
import com.cybetec.calc.node.ui.UINodeWeb;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.Environment;
import com.cybetec.ui.MagPageViewContainer;
import com.cybetec.ui.SimplePageContainer;
import com.cybetec.ui.VisibilityControllerGlobal;
import com.cybetec.ui.container.draw.DrawCheckBox;
import com.cybetec.ui.container.draw.DrawImage;
import com.cybetec.ui.container.draw.DrawIndicatorColor;
import com.cybetec.ui.container.draw.DrawObjectBase;
import com.cybetec.ui.container.draw.DrawPicturesIndicator;
import com.cybetec.ui.container.draw.DrawPlayMedia;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.cybetec.ui.container.interfaces.IScreenPosition;
import com.cybetec.ui.container.interfaces.IScrollContainer;
import com.cybetec.ui.container.scroll.ScrollContainerView;
import com.cybetec.ui.container.view.PDFDrawView;
import com.cybetec.ui.container.view.PhotoImageView;
import com.cybetec.ui.container.view.ViewAd;
import com.cybetec.ui.container.view.ViewAudio;
import com.cybetec.ui.container.view.ViewEditTextPanel;
import com.cybetec.ui.container.view.ViewEpub;
import com.cybetec.ui.container.view.ViewFacebook;
import com.cybetec.ui.container.view.ViewFieldText;
import com.cybetec.ui.container.view.ViewMap;
import com.cybetec.ui.container.view.ViewNowPlaying;
import com.cybetec.ui.container.view.ViewProgressBar;
import com.cybetec.ui.container.view.ViewSlider;
import com.cybetec.ui.container.view.ViewText;
import com.cybetec.ui.container.view.ViewTextIndicator;
import com.cybetec.ui.container.view.ViewVideoInternal;
import com.cybetec.ui.container.view.ViewVideoOutput;
import com.cybetec.ui.container.view.ViewWeb;
import com.cybetec.ui.coverflow.CoverFlow;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.thread.BackgroundThread;
import com.dorlebex.sdk.api.ui_views.custom_drawables.ColorDotsDrawable;
import com.dorlebex.sdk.api.ui_views.family_feed.BannerPagerAdapter;
import com.dorlebex.sdk.api.ui_views.panel_view.PANEL_TYPE;
import com.dorlebex.sdk.api.ui_views.panel_view.PanelAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A view holding one container node: child containers and views are added as children placed at
 * their node rects (relative to this container), drawn nodes become painters on its canvas, and
 * touches on its touch nodes go through a click detector to the page's MagPageViewContainer.
 */
public class UIContainerView extends FrameLayout implements IScreenPosition {

    /**
     * The field whose edit text opens the keyboard when it is next created; cleared by that panel.
     */
    public static String sShowKeyboardForField;

    /**
     * When set, the next search field created opens the keyboard; cleared by that panel.
     */
    public static boolean sShowKeyboardForSearchField;

    protected final Context mContext;
    protected final NewManager mManager;
    protected final UINodeContainer mNodeContainer;
    protected PageContainerView mPageView;
    protected ClickDetector mClickDetector;

    /**
     * Painters drawn on this view's canvas, in node order.
     */
    public final List<DrawObjectBase> painters = new ArrayList<DrawObjectBase>();

    private final List<UINodeColor> mColors = new ArrayList<UINodeColor>();
    private final Paint mColorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mColorRect = new RectF();
    /** Shows and hides the painters that have visibility conditions, while attached. */
    private VisibilityControllerGlobal mVisibilityController;

    public UIContainerView(Context context, UINodeContainer node, PageContainerView pageView) {
        super(context);
        mContext = context;
        mManager = NewManager.getInstance();
        mNodeContainer = node;
        // The page root passes null and is its own page view.
        mPageView = pageView != null ? pageView : (PageContainerView) this;
        setWillNotDraw(false);
        setClipChildren(true);
    }

    public UINodeContainer getNode() {
        return mNodeContainer;
    }

    /**
     * Prepares the touch handling: every container has a click detector, which takes a touch
     * only where the container has touch nodes. Subclasses add their children after this call
     * (most through fillNodes).
     */
    public void createViews() {
        mClickDetector = new ClickDetector(new ClickDetector.OnClickListener() {
            @Override
            public void touchEvent(TouchNode node, Point point) {
                Environment.getInstance().touchPoint = point;
                handleTouchNode(node);
            }

            @Override
            public void longTouchEvent(TouchNode node, Point point) {
                Environment.getInstance().touchPoint = point;
                handleTouchNode(node);
            }

            @Override
            public void flingEvent(TouchNode node, int direction, int count) {
                getMagContainer().handleFlingTouchNode(node, direction, count);
            }

            @Override
            public boolean onDragStart(TouchNode node, int direction) {
                return getMagContainer().onDragStart(node, direction);
            }

            @Override
            public void onDrag(int dx, int dy) {
                getMagContainer().onDrag(dx, dy);
            }

            @Override
            public void onDragEnd(float velocityX, float velocityY) {
                getMagContainer().onDragEnd(velocityX, velocityY);
            }

            @Override
            public void spreadPinch(TouchNode node, boolean pinchIn) {
                getMagContainer().handleSpreadPinchNode(node, pinchIn);
            }
        }, mNodeContainer.bindedEvents, mNodeContainer);
    }

    /**
     * Creates a child view or painter for every child node, in node order.
     */
    protected void fillNodes() {
        for (UINode node : mNodeContainer.childs) {
            if (node instanceof UINodeContainerScroll && ((UINodeContainerScroll) node).isCarousel()) {
                addNodeView(createCoverFlow((UINodeContainerScroll) node), node.rect, false);
            } else if (node instanceof UINodeContainer) {
                UIContainerView child = createContainer((UINodeContainer) node);
                child.createViews();
                addNodeView(child.getViewToAttach(), node.rect, child.getViewToAttach() != child);
            } else if (node instanceof UINodeImage) {
                painters.add(new DrawImage(this, (UINodeImage) node));
            } else if (node instanceof UINodeIndicatorPictures) {
                painters.add(new DrawPicturesIndicator(this, (UINodeIndicatorPictures) node));
            } else if (node instanceof UINodeIndicatorColor) {
                painters.add(new DrawIndicatorColor(this, (UINodeIndicatorColor) node));
            } else if (node instanceof UINodeCheckbox || node instanceof UINodeRadioButton) {
                painters.add(new DrawCheckBox(this, (UINodeDrawObject) node));
            } else if (node instanceof UINodePlayMedia) {
                painters.add(new DrawPlayMedia(this, (UINodePlayMedia) node));
            } else if (node instanceof UINodeColor) {
                mColors.add((UINodeColor) node);
            } else {
                View view = createView(node);
                if (view != null) {
                    addNodeView(view, node.rect, false);
                }
            }
        }
    }

    /**
     * A cover flow of the carousel's child containers, each at its node's size in the middle of
     * the flow, showing the start item (the first when the start is out of range).
     */
    private CoverFlow createCoverFlow(UINodeContainerScroll node) {
        CoverFlow coverFlow = new CoverFlow(mContext);
        int index = 0;
        for (UINode child : node.childs) {
            if (child instanceof UINodeContainer) {
                CoverFlowItemView item = new CoverFlowItemView(mContext, (UINodeContainer) child, mPageView, index++);
                item.createViews();
                item.setDisco(node.scrollType == UINodeContainerScroll.SCROLL_TYPE_DISCO);
                item.setLayoutParams(new FrameLayout.LayoutParams(child.rect.width(), child.rect.height(), Gravity.CENTER));
                coverFlow.addItem(item);
            }
        }
        coverFlow.select(node.start);
        return coverFlow;
    }

    private UIContainerView createContainer(UINodeContainer node) {
        if (node instanceof UINodeContainerFlipper) {
            return new FlipperContainerView(mContext, (UINodeContainerFlipper) node, mPageView);
        }
        if (node instanceof UINodeContainerScroll
                && !((UINodeContainerScroll) node).isCarousel()) {
            return new ScrollContainerView(mContext, (UINodeContainerScroll) node, mPageView);
        }
        if (node.responsive) {
            return new ResponsiveContainerView(mContext, node, mPageView);
        }
        if (node instanceof UINodeContainerPanel) {
            return new SimplePanelContainerView(mContext, (UINodeContainerPanel) node, mPageView);
        }
        return new SimpleContainerView(mContext, node, mPageView);
    }

    private View createView(UINode node) {
        if (node instanceof UINodeText) {
            return new ViewText(mContext, this, (UINodeText) node);
        } else if (node instanceof UINodeTextIndicator) {
            return new ViewTextIndicator(mContext, (UINodeTextIndicator) node);
        } else if (node instanceof UINodeCartFieldEdited) {
            return new ViewEditTextPanel(mContext, this, (UINodeCartFieldEdited) node);
        } else if (node instanceof UINodeWeb) {
            return new ViewWeb(mContext, this, (UINodeWeb) node);
        } else if (node instanceof UINodeVideo) {
            return new ViewVideoInternal(mContext, this, (UINodeVideo) node);
        } else if (node instanceof UINodeVideoOutput) {
            return new ViewVideoOutput(mContext);
        } else if (node instanceof UINodeAudio) {
            return new ViewAudio(mContext, (UINodeAudio) node);
        } else if (node instanceof UINodeSlider) {
            return new ViewSlider(mContext, this, (UINodeSlider) node);
        } else if (node instanceof UINodePhotoVideo) {
            return new PhotoImageView(mContext, (UINodePhotoVideo) node);
        } else if (node instanceof UINodeAdView) {
            return new ViewAd(mContext, this, (UINodeAdView) node);
        } else if (node instanceof UINodePdf) {
            return new PDFDrawView(mContext, (UINodePdf) node, getPageContainer());
        } else if (node instanceof UINodePicker || node instanceof UINodeComboBox
                || node instanceof UINodeCartFieldCommon) {
            return new ViewFieldText(mContext, (UINodeTextBase) node);
        } else if (node instanceof UINodeNowPlayingIndicator) {
            return new ViewNowPlaying(mContext, (UINodeNowPlayingIndicator) node);
        } else if (node instanceof UINodeProgressBar) {
            return new ViewProgressBar(mContext, (UINodeProgressBar) node);
        } else if (node instanceof UINodeFacebook) {
            return new ViewFacebook(mContext, (UINodeFacebook) node);
        } else if (node instanceof UINodeMap) {
            return new ViewMap(mContext, (UINodeMap) node);
        } else if (node instanceof UINodeDorlebex) {
            return createDorlebexView((UINodeDorlebex) node);
        } else if (node instanceof UINodeEpub) {
            if (getMagContainer() != null && getMagContainer().getEpubBook() != null) {
                return new ViewEpub(mContext, (UINodeEpub) node, getMagContainer().getEpubBook());
            }
        }
        return null;
    }

    /**
     * The ad panel's views: the feed button its colour-dots icon, the panel a list of its items,
     * the banner a pager of them; the lists start with no items.
     */
    private View createDorlebexView(UINodeDorlebex node) {
        if (node.type == UINodeDorlebex.PANEL_VIEW) {
            RecyclerView panel = new RecyclerView(mContext);
            panel.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
            panel.setAdapter(new PanelAdapter(mContext, PANEL_TYPE.BOTTOM));
            return panel;
        }
        if (node.type == UINodeDorlebex.BANNER) {
            ViewPager banner = new ViewPager(mContext);
            banner.setAdapter(new BannerPagerAdapter(false));
            return banner;
        }
        // the icon is square, centred in the node's rect
        int size = Math.min(node.rect.width(), node.rect.height());
        FrameLayout button = new FrameLayout(mContext);
        ImageView icon = new ImageView(mContext);
        icon.setImageDrawable(new ColorDotsDrawable());
        button.addView(icon, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        return button;
    }

    /**
     * Adds a child at the rect's size and position. A wrapper that already has its own layout
     * params (a scroll container) keeps them.
     */
    private void addNodeView(View view, Rect rect, boolean keepParams) {
        if (keepParams && view.getLayoutParams() != null) {
            addView(view);
            return;
        }
        addView(view, nodeParams(rect));
    }

    private static FrameLayout.LayoutParams nodeParams(Rect rect) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width(), rect.height());
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = rect.left;
        lp.topMargin = rect.top;
        return lp;
    }

    /**
     * The view that the parent adds: this view, or the outermost wrapper around it.
     */
    public ViewGroup getViewToAttach() {
        return this;
    }

    public PageContainerView getPageView() {
        return mPageView;
    }

    public BasePageContainerView getBasePageView() {
        return (BasePageContainerView) mPageView;
    }

    public SimplePageContainer getPageContainer() {
        return mPageView.getPageContainer();
    }

    public MagPageViewContainer getMagContainer() {
        SimplePageContainer pageContainer = getPageContainer();
        return pageContainer != null ? pageContainer.getMagContainer()
                : NewManager.getInstance().getTemplateUIContainer();
    }

    /**
     * Runs a touch node's command, with this view as the clicked view and its page as the
     * clicked page.
     */
    public void handleTouchNode(TouchNode node) {
        getMagContainer().handleTouchNode(node, this, mPageView);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mClickDetector != null) {
            mClickDetector.onTouch(ev, mNodeContainer.bindedEvents);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return mClickDetector != null && mClickDetector.onTouch(ev);
    }

    /**
     * One controller listens for the conditions of all the painters' and colour nodes (the union
     * of their flags, the download of the first) and hands every change to the painters.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ExternalVisibility flags = null;
        for (UINode node : mNodeContainer.childs) {
            if ((node instanceof UINodeImage || node instanceof UINodeIndicator || node instanceof UINodeCheckbox
                    || node instanceof UINodeRadioButton || node instanceof UINodeColor) && node.visibleFlag > 0) {
                if (flags == null) {
                    flags = new ExternalVisibility();
                    flags.downloadType = node.downloadType;
                    flags.downloadKey = node.downloadKey;
                }
                flags.addVisibleFlag(node.visibleFlag);
            }
        }
        if (flags != null && mVisibilityController == null) {
            mVisibilityController = new VisibilityControllerGlobal(flags, new Runnable() {
                @Override
                public void run() {
                    // download progress is told on other threads; painters redraw on this one
                    post(new Runnable() {
                        @Override
                        public void run() {
                            updatePainters();
                        }
                    });
                }
            });
            // the controller's first check ran inside its constructor, before it was set here
            updatePainters();
        }
    }

    private void updatePainters() {
        if (mVisibilityController != null) {
            for (DrawObjectBase painter : painters) {
                painter.changeVisibility(mVisibilityController);
            }
            // the colour nodes' visibility is read as they draw
            invalidate();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mVisibilityController != null) {
            mVisibilityController.destroy();
            mVisibilityController = null;
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (UINodeColor color : mColors) {
            // a colour node with conditions draws while they show it, as the painters do
            if (color.visibleFlag <= 0 || mVisibilityController == null || mVisibilityController.getVisibility(color)) {
                drawColor(canvas, color);
            }
        }
        drawPainters(canvas, painters);
    }

    private void drawColor(Canvas canvas, UINodeColor node) {
        mColorPaint.setColor(node.haveFocusState && node.inFocus(getPageContainer()) ? node.focusColor : node.color);
        // A width of -1 fills the rect; a positive width draws a frame of that width.
        if (node.width > 0) {
            mColorPaint.setStyle(Paint.Style.STROKE);
            mColorPaint.setStrokeWidth(node.width);
        } else {
            mColorPaint.setStyle(Paint.Style.FILL);
        }
        mColorRect.set(node.rect);
        if (node.roundCorners > 0) {
            canvas.drawRoundRect(mColorRect, node.roundCorners, node.roundCorners, mColorPaint);
        } else {
            canvas.drawRect(mColorRect, mColorPaint);
        }
    }

    /**
     * Draws the given painters in order; scroll containers draw only those in view.
     */
    public void drawPainters(Canvas canvas, List<DrawObjectBase> listDraw) {
        for (DrawObjectBase painter : listDraw) {
            painter.drawOnCanvas(canvas);
        }
    }

    /**
     * Loads the static content of this container and every container inside it; the listener runs
     * once all loads have finished. The thread is started by the caller.
     */
    public void loadStaticImages(BackgroundThread thread, CompleteListener listener) {
        final CreationMonitor monitor = new CreationMonitor();
        monitor.setListener(listener);
        monitor.increment();
        for (DrawObjectBase painter : painters) {
            if (painter instanceof ILoadContent && ((ILoadContent) painter).isStaticContent()) {
                ((ILoadContent) painter).loadContent(monitor, thread);
            }
        }
        for (View child : getChildViews()) {
            UIContainerView container = findContainer(child);
            if (container != null) {
                monitor.increment();
                container.loadStaticImages(thread, new CompleteListener() {
                    @Override
                    public void complete() {
                        monitor.decrement();
                    }
                });
            } else if (child instanceof ILoadContent && ((ILoadContent) child).isStaticContent()) {
                ((ILoadContent) child).loadContent(monitor, thread);
            }
        }
        monitor.decrement();
    }

    /**
     * Frees what loadStaticImages loaded.
     */
    public void unloadStaticImages() {
        for (DrawObjectBase painter : painters) {
            if (painter instanceof ILoadContent) {
                ((ILoadContent) painter).deleteContent();
            }
        }
        for (View child : getChildViews()) {
            UIContainerView container = findContainer(child);
            if (container != null) {
                container.unloadStaticImages();
            } else if (child instanceof ILoadContent) {
                ((ILoadContent) child).deleteContent();
            }
        }
    }

    /**
     * Tells the painters and views of the shown children that they came on screen or left it.
     * Hidden (GONE) children are told only when leaving.
     */
    protected void onScreenChanged(boolean onScreen) {
        for (DrawObjectBase painter : painters) {
            if (painter instanceof IScreenChanged) {
                ((IScreenChanged) painter).onScreenChanged(onScreen);
            }
        }
        for (View child : getChildViews()) {
            if (onScreen && child.getVisibility() == View.GONE) {
                continue;
            }
            UIContainerView container = findContainer(child);
            if (container != null) {
                container.onScreenChanged(onScreen);
            } else if (child instanceof IScreenChanged) {
                ((IScreenChanged) child).onScreenChanged(onScreen);
            }
        }
    }

    /**
     * The child views, with the items of a cover flow in its place.
     */
    private List<View> getChildViews() {
        List<View> views = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof CoverFlow) {
                for (int j = 0; j < ((CoverFlow) child).getChildCount(); j++) {
                    views.add(((CoverFlow) child).getChildAt(j));
                }
            } else {
                views.add(child);
            }
        }
        return views;
    }

    /**
     * The container held by a child, looking through the wrappers that a scroll container puts
     * around itself.
     */
    private static UIContainerView findContainer(View view) {
        if (view instanceof UIContainerView) {
            return (UIContainerView) view;
        }
        if (view instanceof IScrollContainer) {
            return ((IScrollContainer) view).getScrollContainerView();
        }
        return null;
    }

    @Override
    public Rect getSizeRect() {
        return mNodeContainer.rect;
    }

    @Override
    public int getScrollXPos() {
        return 0;
    }

    @Override
    public int getScrollYPos() {
        return 0;
    }
}
