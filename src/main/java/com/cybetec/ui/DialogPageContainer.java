/*
 * Shows a page as a dialog over the magazine view, inside a DialogParentContainer that callers
 * attach through getViewToAttach. A page whose floating mode is not 2 is modal. A modal page gets
 * a shadow behind it and a click detector over a full-screen empty touch node, so a tap outside
 * the page cancels the message box or page dialog. open and cancel fade the shadow and run the
 * page's own animation. The drag methods move the page along one side using a DragInfo that exists
 * only between drag start and drag end.
 */
package com.cybetec.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.cybetec.R;
import com.cybetec.calc.CalcPage;
import com.cybetec.calc.ClickDetector;
import com.cybetec.calc.node.touch.TouchNode;
import com.cybetec.calc.node.touch.TouchNodeEmpty;
import com.cybetec.calc.node.ui.UINodeContainer;
import com.cybetec.model.data.Page;
import com.cybetec.ui.anim.PageAnimationLauncher;
import com.cybetec.ui.container.BasePageContainerView;
import com.cybetec.ui.stack.MainPageStackItem;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.cybetec.util.TaskRunMode;

public class DialogPageContainer extends SimplePageContainer {
  private DialogParentContainer mParentView;
  private DragInfo mDragInfo;
  private ClickDetector mDialogClickDetector;
  private UINodeContainer mDialogNodeContainer;

  public DialogPageContainer(Context context, MagPageViewContainer magContainer, CalcPage calcPage) {
    super(context, magContainer, calcPage);

    mPageView = new BasePageContainerView(mContext, this, calcPage.main.container, calcPage.main.page);

    addView(mPageView);
    // Sizes each axis separately; a zero width or height keeps that axis MATCH_PARENT. For a rect
    // from (100, 50) to (500, 350) the page gets width 400 with left margin 100, and height 300
    // with top margin 50.
    if (calcPage.pageRect != null) {
      android.widget.FrameLayout.LayoutParams params = new android.widget.FrameLayout.LayoutParams(
        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      if (calcPage.pageRect.width() > 0) {
        params.width = calcPage.pageRect.width();
        params.leftMargin = calcPage.pageRect.left;
      }
      if (calcPage.pageRect.height() > 0) {
        params.height = calcPage.pageRect.height();
        params.topMargin = calcPage.pageRect.top;
      }
      setLayoutParams(params);
    }
    mPageView.setActive(true);

    // The parent's constructor adds the shadow at index 0 before this view is added, so the page
    // draws above the shadow.
    mParentView = new DialogParentContainer(context);
    mParentView.addView(this);

    if (isModal()) {
      mDialogNodeContainer = new UINodeContainer(new Rect(), null, 0, null);
      mDialogNodeContainer.bindedEvents = 1;
      // Full-screen node that catches taps outside the dialog to cancel it
      TouchNodeEmpty cancelNodeContainer = new TouchNodeEmpty(
        new Rect(0, 0, mEnv.width, mEnv.height), 1, 0);

      mDialogNodeContainer.touchChilds.add(cancelNodeContainer);

      // Only a plain tap acts, cancelling the message box or page dialog with false passed; every
      // other gesture is ignored and drags are refused.
      mDialogClickDetector = new ClickDetector(new ClickDetector.OnClickListener() {
        @Override
        public void touchEvent(TouchNode node, Point point) {
          if (getPage().isMessageBox()) {
            mMagContainer.getMagDialogs().cancelMessageBox(false);
          } else {
            mMagContainer.getMagDialogs().cancelPageDialog(false);
          }
        }

        @Override
        public void longTouchEvent(TouchNode node, Point point) {}

        @Override
        public void flingEvent(TouchNode node, int direction, int count) {}

        @Override
        public boolean onDragStart(TouchNode node, int direction) { return false; }

        @Override
        public void onDrag(int dx, int dy) {}

        @Override
        public void onDragEnd(float velocityX, float velocityY) {}

        @Override
        public void spreadPinch(TouchNode node, boolean pinchIn) {}

      }, mDialogNodeContainer.bindedEvents, mDialogNodeContainer);
    }
  }

  public View getViewToAttach() {
    return mParentView;
  }

  /**
   * An instant open completes the listener at once with no page animation; otherwise the listener
   * is handed to startAnimationForView along with the page's open animation.
   */
  public void open(boolean isInstant, final CompleteListener listener) {
    mParentView.onOpen(isInstant);
    if (isInstant) {
      listener.complete();
    } else {
      int maxAnimSpeed = getPage().getAnimationSpeed();
      int openAnim = PageAnimationLauncher.createOpenAnimation(getPage());
      Animation animation = PageAnimationLauncher.createAnimation(mContext, openAnim, maxAnimSpeed);

      PageAnimationLauncher.startAnimationForView(mPageView, animation, listener);
    }
  }

  public void cancel(boolean isInstant, final CompleteListener listener) {
    mParentView.onCancel(isInstant);

    if (isInstant) {
      listener.complete();
    } else {
      int maxAnimSpeed = getPage().getAnimationSpeed();
      int closeAnim = PageAnimationLauncher.createCloseAnimation(getPage());
      Animation animation = PageAnimationLauncher.createAnimation(mContext, closeAnim, maxAnimSpeed);

      // Fill-after holds the page at the close animation's final frame instead of snapping back to
      // its open position.
      if (animation != null) {
        animation.setFillAfter(true);
      }

      PageAnimationLauncher.startAnimationForView(mPageView, animation, new CompleteListener() {
        @Override
        public void complete() {
          listener.complete();
        }
      });
    }
  }

  public boolean isDragged() {
    return mDragInfo != null;
  }

  /**
   * Maps the page's scrollFrom to the side it drags from: 0 is bottom, 1 right, 2 left, and
   * anything else top. The travel distance is the page height for vertical sides and the width for
   * horizontal ones.
   */
  public void onDragStart() {
    mDragInfo = new DragInfo();
    Page page = mPageView.getPage();
    switch (page.m.scrollFrom) {
      case 0:
        mDragInfo.side = DragInfo.BOTTOM;
        mDragInfo.distance = page.b.height;
        break;
      case 1:
        mDragInfo.side = DragInfo.RIGHT;
        mDragInfo.distance = page.b.width;
        break;
      case 2:
        mDragInfo.side = DragInfo.LEFT;
        mDragInfo.distance = page.b.width;
        break;
      default:
        mDragInfo.side = DragInfo.TOP;
        mDragInfo.distance = page.b.height;
        break;
    }
    mPageView.onDragStart();
  }

  /**
   * Needs onDragStart first, since mDragInfo is dereferenced. The offset moves against the finger
   * delta and is clamped to the DragInfo range: for a right-side drag over 400 at offset -50, dx
   * 100 gives -150, and dx -80 gives 30, which is clamped to 0. The view moves and redraws only
   * when the clamped value changes.
   */
  public void onDrag(int dx, int dy) {
    if (mDragInfo.vertical()) {
      int current = mPageView.getDragY() - dy;
      current = mDragInfo.checkValue(current);
      if (current != mPageView.getDragY()) {
        mPageView.dragToY(current);
        invalidate();
      }
    } else {
      int current = mPageView.getDragX() - dx;
      current = mDragInfo.checkValue(current);
      if (current != mPageView.getDragX()) {
        mPageView.dragToX(current);
        invalidate();
      }
    }
  }

  /**
   * The completion listener is passed only when the page ends hidden. Clearing mDragInfo makes
   * isDragged false and means the next drag needs a new onDragStart.
   */
  public void onDragEnd(CompleteListener completeListener) {
    boolean isVisible = mPageView.isVisibleOnDragEnd(mDragInfo);
    int maxAnimSpeed = mPageView.getPage().getAnimationSpeed();
    mPageView.onDragEnd(mDragInfo, isVisible, maxAnimSpeed, isVisible ? null : completeListener);
    mDragInfo = null;
  }

  /**
   * Read from the page on every call, so touch handling follows the current floating value.
   */
  public boolean isModal() {
    return getPage().m.floating != 2;
  }

  public MainPageStackItem getStackItem() {
    return mMainStackItem;
  }

  @Override
  public void recreate(TaskRunMode task) {
    LogSystem.d("Refresh dialog page");
    super.recreate(task);
  }

  /**
   * Outside touches are fed to the detector, but the super result is returned, so children still
   * get the event stream.
   */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent ev) {
    if (isModal() && mPageView.checkOutside(ev)) {
      mDialogClickDetector.onTouch(ev, mDialogNodeContainer.bindedEvents);
    }
    return super.onInterceptTouchEvent(ev);
  }

  @Override
  public boolean onTouchEvent(MotionEvent ev) {
    // Claims the event only when the dialog is modal, the touch lies outside the page view and the
    // detector consumes it.
    return isModal() && mPageView.checkOutside(ev) && mDialogClickDetector.onTouch(ev);
  }

  @Override
  protected boolean isInFocus() {
    // In focus only while this dialog's stack item is the page stack's opened page.
    return (mEnv.getPageStack().getOpenedPage() == mMainStackItem);
  }

  /**
   * Compares the event coordinates with this container's bounds within its parent, which matches
   * the coordinates DialogParentContainer receives its events in.
   */
  private boolean checkOutside(MotionEvent ev) {
    int x = (int) ev.getX();
    int y = (int) ev.getY();
    return (x < getLeft()) || (x > getRight())
        || (y < getTop()) || (y > getBottom());
  }

  /**
   * Full-size wrapper that holds the optional shadow and this dialog, and catches taps that land
   * on it outside the dialog.
   */
  class DialogParentContainer extends FrameLayout {
    private View mShadow;

    public DialogParentContainer(Context context) {
      super(context);
      if (isModal()) {
        mShadow = new FrameLayout(DialogPageContainer.this.mContext);
        mShadow.setBackgroundColor(Color.parseColor("#88000000"));
        addView(mShadow, 0);
        mShadow.setVisibility(View.INVISIBLE);
      }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
      if (isModal() && checkOutside(ev)) {
        mDialogClickDetector.onTouch(ev, mDialogNodeContainer.bindedEvents);
      }
      return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
      return isModal() && checkOutside(ev) && mDialogClickDetector.onTouch(ev);
    }

    private void onOpen(boolean isInstant) {
      if (mShadow != null) {
        mShadow.setVisibility(View.VISIBLE);
      }
      // The fade-in takes the page's animation speed as its duration in milliseconds.
      int maxAnimSpeed = getPage().getAnimationSpeed();
      if (mShadow != null) {
        Animation animation = AnimationUtils.loadAnimation(DialogPageContainer.this.mContext, R.anim.fade_in);
        animation.setDuration(maxAnimSpeed);
        mShadow.setAnimation(animation);
      }
    }

    private void onCancel(boolean isInstant) {
      // An instant cancel removes the shadow outright; an animated one fades it out and hides it
      // but keeps it in the parent.
      if (isInstant) {
        if (mShadow != null) {
          removeView(mShadow);
        }
      } else {
        int maxAnimSpeed = getPage().getAnimationSpeed();

        if (mShadow != null) {
          Animation animation = AnimationUtils.loadAnimation(DialogPageContainer.this.mContext, R.anim.fade_out);
          animation.setDuration(maxAnimSpeed);
          mShadow.setAnimation(animation);
          mShadow.setVisibility(View.INVISIBLE);
        }
      }
    }
  }
}
