/*
 * Hosts an ad banner once the container gives it focus. Banners are cached per ad key and size, so
 * a banner already loaded is moved into this frame instead of loaded again. Bottom banners also
 * use one static snapshot bitmap. When a screen change moves to the top, the latest bottom banner
 * is rendered into the snapshot, and a bottom view paints that snapshot over its children until
 * 500 ms after its banner is attached or loaded.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cybetec.NewManager;
import com.cybetec.calc.node.ui.UINodeAdView;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.IFocus;
import com.cybetec.ui.container.interfaces.IScreenChanged;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class ViewAd extends FrameLayout implements IFocus, IScreenChanged {

    /**
     * The last bottom-positioned instance to create its banner. Its rendering becomes the shared
     * snapshot.
     */
    private static ViewAd sCurrentAdView = null;

    UINodeAdView nodeAd;

    private UIContainerView mParent;

    private static Bitmap sBannerBitmap;
    /**
     * Starts true for bottom ads, so the snapshot covers the area until a real banner arrives.
     */
    boolean drawBitmap;

    public ViewAd(Context context, UIContainerView parent, UINodeAdView nodeAd) {
        super(context);

        mParent = parent;
        setWillNotDraw(false);

        this.nodeAd = nodeAd;
        drawBitmap = nodeAd.isBottom;
    }

    private void create() {
        if (nodeAd.isBottom) {
            sCurrentAdView = this;
        }

        // The cache key joins the ad key with the string form of the first size, so different
        // sizes of one ad are cached separately.
        String key = nodeAd.ad.getKey() + nodeAd.ad.firstAdSize;
        AdView adView = NewManager.getInstance().getBanner(key);
        if (adView == null) {
            loadAd(key, nodeAd.ad.firstAdSize, nodeAd.ad.secondAdSize);
        } else {
            if (adView.getParent() != null) {
                ((ViewGroup)adView.getParent()).removeView(adView);
            }
            addView(adView);
            disableBitmap();
        }
    }

    @Override
    public void onScreenChanged(boolean toTop) {
        if (toTop && nodeAd.isBottom && sCurrentAdView != null) {
            sCurrentAdView.updateBitmap();
            invalidate();
        }
    }

    private void loadAd(final String bannerKey, final AdSize size, final AdSize secondSize) {
        final AdView adView = new AdView(getContext());
        adView.setAdUnitId(nodeAd.ad.adId);
        adView.setAdSize(size);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only a no-fill error falls back, and the retry passes a null second size, so
                // there is at most one fallback per load.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL && secondSize != null) {
                    removeView(adView);
                    adView.destroy();
                    loadAd(bannerKey, secondSize, null);
                }
            }

            @Override
            public void onAdLoaded() {
                disableBitmap();
            }
        });

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        addView(adView);
        // The banner is cached as soon as the request starts, before it has loaded.
        NewManager.getInstance().putBanner(bannerKey, adView);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (drawBitmap && sBannerBitmap != null) {
            // The snapshot is drawn after the children, so it covers the banner. Black fills any
            // area that the bitmap leaves uncovered.
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(sBannerBitmap, 0, 0, new Paint());
        }
    }

    @Override
    public void onFocusObtained(boolean isXScroll, boolean toTop) {
        create();
    }

    private void updateBitmap() {
        if (sBannerBitmap != null) {
            // The previous snapshot is recycled before it is replaced, because only the static
            // reference holds it.
            sBannerBitmap.recycle();
        }
        sBannerBitmap = Bitmap.createBitmap(nodeAd.rect.width(), nodeAd.rect.height(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(sBannerBitmap));
    }

    private void disableBitmap() {
        if (nodeAd.isBottom) {
            // The snapshot stays for 500 ms after the banner is attached or loaded, and is then
            // dropped from drawing.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    drawBitmap = false;
                    invalidate();
                }
            }, 500);
        }
    }
}
