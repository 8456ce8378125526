/*
 * Loads a batch of banner ads off-screen and reports one combined result to a FetchListener.
 * fetchData with FETCH_ADS cancels any running AdsLoader and starts a new one. The loader builds
 * an AdView for each LoadAd and attaches it invisibly to the template UI container so it can load.
 * A loaded view is detached and handed to NewManager as a banner; a no-fill on the first size
 * retries with the second size. A counter tracks unfinished ads, and the listener gets one update
 * result once it reaches zero, or a cancel result if the batch is replaced first.
 */
package com.cybetec.services.data;

import android.view.View;
import android.widget.FrameLayout;

import com.cybetec.NewManager;
import com.cybetec.model.LoadAd;
import com.cybetec.model.data.Data;
import com.cybetec.services.data.fetch.FetchRequest;
import com.cybetec.util.CompleteListener;
import com.cybetec.util.LogSystem;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class AdsManager extends BaseDataManager {
  private AdsLoader mLoader;

  public static int FETCH_ADS = 0;

  @Override
  protected List<Data> onTemplateModelUpdated() {
    // do nothing
    return null;
  }

  @Override
  public void fetchData(final FetchRequest request, final FetchListener listener) {
    if (request.methodId == FETCH_ADS) {
      // Cancelling first makes the previous loader send its listener a cancel result and ignore
      // its own late completions.
      cancel();
      mLoader = new AdsLoader();
      // Other methodIds are ignored and the listener is never called; for FETCH_ADS, args[0] must
      // hold a List of LoadAd.
      final List<LoadAd> args = (List<LoadAd>) request.args[0];
      mLoader.start(args, listener);
    }
  }

  public void cancel() {
    if (mLoader != null) {
      final AdsLoader ld = mLoader;
      mLoader = null;
      ld.cancel();
    }
  }

  @Override
  public void clearCache() {}

  private class AdsLoader {
    private FetchListener mListener;

    /**
     * Number of ads whose load chain has not completed; each chain calls its CompleteListener
     * once, including after a size retry.
     */
    private int mCounter;

    private boolean mWasAdsLoaded;

    private boolean mIsCanceled;

    public void start(final List<LoadAd> ads, final FetchListener listener) {
      LogSystem.d("AdsLoader load " + ads);
      mListener = listener;
      mCounter = ads.size();
      // An empty list finishes at once with an update result of false.
      if (mCounter == 0) {
        onFinished();
        return;
      }
      for (final LoadAd ad : ads) {
        loadAd(ad, true, new CompleteListener() {
          @Override
          public void complete() {
            --mCounter;
            if (mCounter == 0) {
              LogSystem.d("AdsLoader on finished " + mWasAdsLoaded);
              onFinished();
            }
          }
        });
      }
    }

    private void loadAd(final LoadAd ad, final boolean firstSize,
        final CompleteListener listener) {
      final NewManager manager = NewManager.getInstance();
      final FrameLayout container = manager.getTemplateUIContainer();
      if (container == null) {
        listener.complete();
        return;
      }
      final String key = ad.getKey();
      // The size flag is appended to the key, so key "x" stores its banner as "xtrue" from the
      // first size or "xfalse" from the second, while good and bad ads are recorded under the
      // plain key.
      final String bannerKey = ad.getKey() + firstSize;
      final AdView view = new AdView(container.getContext());
      view.setAdUnitId(ad.adId);
      view.setAdSize(firstSize ? ad.firstAdSize : ad.secondAdSize);
      view.setAdListener(new AdListener() {
        @Override
        public void onAdFailedToLoad(final int errorCode) {
          container.removeView(view);
          // Only a no-fill error leads to a retry or to a bad-ad mark; any other error just
          // completes this ad.
          if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
            if (firstSize && ad.secondAdSize != null) {
              // The same CompleteListener is passed on and this path returns early, so the counter
              // still drops only once for this ad.
              loadAd(ad, false, listener);
              return;
            } else {
              manager.addBadAd(key);
            }
          }
          listener.complete();
        }

        @Override
        public void onAdLoaded() {
          // The view was attached only so it could load; it is detached before being handed to the
          // manager.
          container.removeView(view);
          manager.addGoodAd(key);
          view.setVisibility(View.VISIBLE);
          manager.putBanner(bannerKey, view);
          mWasAdsLoaded = true;
          listener.complete();
        }
      });
      final AdRequest request = new AdRequest.Builder().build();
      view.loadAd(request);
      view.setVisibility(View.INVISIBLE);
      container.addView(view);
    }

    private void onFinished() {
      // After cancel the listener has already had its cancel result, so a late finish stays
      // silent.
      if (mIsCanceled) {
        return;
      }
      // A replaced loader is always cancelled first, so this clears the outer field only while
      // this loader is still the current one.
      mLoader = null;
      if (mListener != this) {
        mListener.onFetchFinished(FetchResult.createUpdate(mWasAdsLoaded));
      }
    }

    public void cancel() {
      mIsCanceled = true;
      mLoader = null;
      if (mListener != this) {
        mListener.onFetchFinished(FetchResult.createCancel());
      }
    }

  }
}
