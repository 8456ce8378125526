/*
 * Builds a slider from a UINodeSlider and hosts it as a child view. The node's sliderType picks
 * one of several seek bar subclasses. loadContent starts loaders for the optional thumb and
 * progress pictures. The first call and every loader callback go to initSeekBar, which waits until
 * each configured picture has arrived and then creates the bar once. The progress picture is split
 * into a fill half and a mirrored background, and both become nine-patches. deleteContent destroys
 * the bar, the derived bitmaps and the loaders, and updateProgress lets the owner make the bar
 * re-read its bound value.
 */
package com.cybetec.ui.container.view;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.cybetec.Constants;
import com.cybetec.NewManager;
import com.cybetec.R;
import com.cybetec.calc.node.ui.UINodeSlider;
import com.cybetec.media1.MediaManager;
import com.cybetec.media1.PlayListener;
import com.cybetec.ui.CreationMonitor;
import com.cybetec.ui.ImageLoader;
import com.cybetec.ui.container.UIContainerView;
import com.cybetec.ui.container.interfaces.ILifeCycle;
import com.cybetec.ui.container.interfaces.ILoadContent;
import com.cybetec.ui.view.ProgressView;
import com.cybetec.util.LogSystem;
import com.cybetec.util.image.NinePatchBitmapFactory;
import com.cybetec.util.thread.BackgroundThread;

public class ViewSlider extends FrameLayout implements ILifeCycle, ILoadContent {

    private UIContainerView     mParent;
    private AbstractSeekBar     seekBar;
    private UINodeSlider        nodeSlider;
    private ImageLoader         thumbImageLoader;
    private ImageLoader         progressImageLoader;
    /**
     * Set by the thumb loader callback. While it is null and the node has a thumb picture,
     * initSeekBar returns without building.
     */
    private BitmapDrawable      thumbDrawable;
    /**
     * The progress picture as delivered by its loader. It is only the source for progressBitmap
     * and bgBitmap, not the drawable handed to the bar.
     */
    private BitmapDrawable      progressDrawable;
    /**
     * Left half of the progress picture, kept so deleteContent can recycle it.
     */
    private Bitmap              progressBitmap;
    /**
     * Symmetric track background built from the right half of the progress picture; recycled in
     * deleteContent.
     */
    private Bitmap              bgBitmap;

    public ViewSlider(Context context, UIContainerView parent, UINodeSlider node) {
        super(context);
        mParent = parent;
        nodeSlider = node;
    }

    @Override
    public void loadContent(CreationMonitor monitor, BackgroundThread thread) {

        // When the node has neither picture, this call builds the bar at once. Otherwise it
        // returns early, and the loader callbacks below call it again as each picture arrives.
        initSeekBar();

        if (nodeSlider.thumbPicture != null) {
            thumbImageLoader = new ImageLoader(nodeSlider.thumbPicture, 0, 0);
            thumbImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

                @Override
                public void onUpdate(BitmapDrawable drawable) {
                    thumbDrawable = drawable;
                    initSeekBar();
                }
            });
            thumbImageLoader.setMonitor(monitor, thread);
            thumbImageLoader.run();
        }

        if (nodeSlider.progressPicture != null) {
            progressImageLoader = new ImageLoader(nodeSlider.progressPicture, 0, 0);
            progressImageLoader.setListener(new ImageLoader.OnDrawableUpdated() {

                @Override
                public void onUpdate(BitmapDrawable drawable) {
                    progressDrawable = drawable;
                    initSeekBar();
                }
            });
            progressImageLoader.setMonitor(monitor, thread);
            progressImageLoader.run();
        }
    }

    @Override
    public void deleteContent() {
        // destroy runs before removal so subclasses that registered with MediaManager or a content
        // observer unregister them. Nulling the field lets a later initSeekBar build a fresh bar.
        if (seekBar != null) {
            seekBar.destroy();
            removeView(seekBar);
            seekBar = null;
        }

        if (bgBitmap != null) {
            bgBitmap.recycle();
            bgBitmap = null;
        }
        if (progressBitmap != null) {
            progressBitmap.recycle();
            progressBitmap = null;
        }

        if (thumbImageLoader != null) {
            thumbImageLoader.destroy();
            thumbImageLoader = null;
        }
        if (progressImageLoader != null) {
            progressImageLoader.destroy();
            progressImageLoader = null;
        }
    }

    /**
     * Creates and attaches the bar only after every picture the node names has loaded. Once
     * seekBar exists, later calls change nothing, including a second loader delivery.
     */
    private void initSeekBar() {

        if (nodeSlider.progressPicture != null && progressDrawable == null) {
            return;
        } else if (nodeSlider.thumbPicture != null && thumbDrawable == null) {
            return;
        }

        if (seekBar == null) {

            // An unmatched sliderType leaves seekBar null and nothing is added. So do types 2 and
            // 3 without an epub book or articleId, and type 5 without a plug-in. A later call runs
            // the switch again.
            switch (nodeSlider.sliderType) {
                case 0:
                    seekBar = new TagSeekBar(getContext());
                    break;

                case 1:
                    seekBar = new MediaSeekBar(getContext());
                    break;

                case 2:
                case 3:
                    if (mParent.getMagContainer().getEpubBook() != null && nodeSlider.articleId != null) {
                        seekBar = new EpubSeekBar(getContext());
                        // Type 3 is the right-to-left form of type 2.
                        seekBar.setRTL(nodeSlider.sliderType == 3);
                    }
                    break;

                case 5:
                    if (nodeSlider.plugIn != null) {
                        seekBar = new PluginSeekBar(getContext());
                    }
                    break;

                case 4:
                    seekBar = new BrightnessSeekBar(getContext());
                    break;

                case 6:
                    seekBar = new FontSizeSeekBar(getContext());
                    break;

                case 7:
                    seekBar = new MasterVolumeSeekBar(getContext());
                    break;
            }

            if (seekBar != null) {

                // Stays 0 except in the plug-in branch, where the thumb then takes the full node
                // height instead of its picture height.
                int progressHeight = 0;

                if (progressDrawable != null) {

                    // The picture holds two halves side by side: the left is the filled track and
                    // the right is one half of the background.
                    Bitmap progress = progressDrawable.getBitmap();

                    int w = progress.getWidth();
                    // For a 200x20 picture, w2 is 100 and each half is 100x20. With an odd width,
                    // integer division leaves the last column out of both halves.
                    int w2 = w / 2;
                    int h = progress.getHeight();

                    progressBitmap = Bitmap.createBitmap(progress, 0, 0, w2, h);
                    // This local NinePatchDrawable shadows the progressDrawable field. The field
                    // keeps the loaded picture, and only this nine-patch reaches the bar.
                    NinePatchDrawable progressDrawable = NinePatchBitmapFactory.createNinePathWithCapInsets(
                            getResources(), progressBitmap, 0, progressBitmap.getWidth() - 1,
                            progressBitmap.getHeight(), progressBitmap.getWidth(), "");

                    Bitmap pb = Bitmap.createBitmap(progress, w2, 0, w2, h);
                    // The background is as wide as the whole picture. The right half is first
                    // drawn unchanged at x = w2.
                    bgBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(bgBitmap);
                    Paint paint = new Paint();
                    paint.setAntiAlias(true);
                    Matrix matrix = new Matrix();
                    matrix.postTranslate(w2, 0);
                    canvas.drawBitmap(pb, matrix, paint);

                    matrix.reset();
                    // Scaling by -1 flips the half about x = 0 so it spans -w2..0, and the
                    // translate moves it to 0..w2. With w = 200, the mirror fills 0..100 and the
                    // original fills 100..200.
                    matrix.setScale(-1, 1);
                    matrix.postTranslate(w2, 0);
                    canvas.drawBitmap(pb, matrix, paint);

                    // The bounds passed here sit around the seam column w2: 99 and 101 for w =
                    // 200.
                    NinePatchDrawable bgDrawable = NinePatchBitmapFactory.createNinePathWithCapInsets(
                            getResources(), bgBitmap, 0, w2 - 1, h, w2 + 1, "");

                    // The height given to the bar comes from the picture's own metadata, not from
                    // the bitmap size.
                    seekBar.setProgressDrawable(bgDrawable, progressDrawable,
                            nodeSlider.progressPicture.picture.height);
                } else if (nodeSlider.progressColor != 0x7fffffff) {
                    seekBar.setProgressColor(nodeSlider.bgColor, nodeSlider.progressColor);
                } else if (nodeSlider.plugIn != null) {
                    progressHeight = nodeSlider.rect.height();
                    seekBar.clearProgressDrawable();
                }

                if (thumbDrawable != null) {
                    seekBar.setThumb(thumbDrawable, progressHeight == 0 ? nodeSlider.thumbPicture.picture.height
                            : progressHeight);
                }

                // The bar is sized to the node's rectangle.
                addView(seekBar, new FrameLayout.LayoutParams(nodeSlider.rect.width(), nodeSlider.rect.height()));
            }
        }
    }

    @Override
    public boolean isStaticContent() {
        return true;
    }

    @Override
    public void onDelete() {
        deleteContent();
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    /**
     * Only EpubSeekBar overrides updateProgress, so for the other types this call has no effect.
     */
    public void updateProgress() {
        if (seekBar != null) {
            seekBar.updateProgress();
        }
    }

    /**
     * Common base class; updateProgress and destroy are no-op hooks that subclasses override when
     * they bind to outside state.
     */
    private abstract class AbstractSeekBar extends ProgressView {

        public AbstractSeekBar(Context context) {
            super(context);
        }

        void updateProgress() {
        }

        void destroy() {
        }

    }

    /**
     * Fixed 0..1000 range with no change listener attached.
     */
    private class TagSeekBar extends AbstractSeekBar {

        public TagSeekBar(Context context) {
            super(context);
            setMax(1000);
            setProgress(0);
        }
    }

    /**
     * Two-way binding to MediaManager in thousandths. Player progress moves the bar, and user
     * drags seek the player.
     */
    private class MediaSeekBar extends AbstractSeekBar implements PlayListener, ProgressView.ProgressChangeListener {

        public MediaSeekBar(Context context) {
            super(context);
            setMax(1000);
            setProgress(0);
            MediaManager.getInstance().addPlayListener(this);
            setProgressChangeListener(this);
        }

        @Override
        protected void destroy() {
            MediaManager.getInstance().removePlayListener(this);
        }

        @Override
        public void onSecondaryProgressChanged(float secondaryProgress) {
        }

        @Override
        public void lockSlider() {
            // The player can lock the slider, which disables it.
            setEnabled(false);
        }

        @Override
        public void unlockSlider() {
            setEnabled(true);
        }

        /**
         * A player fraction of 0.25 becomes 250. Updates are skipped while the user drags so they
         * don't pull the thumb from under the finger.
         */
        @Override
        public void onProgressChanged(float progress, int duration) {
            if (!isDragging()) {
                setProgress((int) (progress * 1000));
            }
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            // Only user moves seek: 250 becomes 0.25 of the media.
            if (fromUser) {
                float per = ((float) progress) / 1000f;
                MediaManager.getInstance().seekToProgress(per);
            }
        }
    }

    /**
     * The book numbers pages from 1 and the bar from 0, so every crossing between them adds or
     * subtracts 1.
     */
    private class EpubSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {

        View         popupView;
        TextView     popupChapterView;
        TextView     popupPageView;

        public EpubSeekBar(Context context) {
            super(context);
            updateProgress();
            setProgressChangeListener(this);
            // The popup is inflated once, without a parent, and is only shown while a drag is in
            // progress.
            popupView = LayoutInflater.from(context).inflate(R.layout.epub_page_popup, null);
            popupChapterView = (TextView) popupView.findViewById(R.id.epub_chapter);
            popupPageView = (TextView) popupView.findViewById(R.id.epub_page);
        }

        @Override
        void updateProgress() {
            setMax(ViewSlider.this.mParent.getMagContainer().getEpubBook().getPageCount());
            // If the article starts on book page 1, the bar is set to 0.
            setProgress(ViewSlider.this.mParent.getMagContainer().getEpubBook().getPageNumber(nodeSlider.articleId) - 1);
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            // The popup text is refreshed on every change, including programmatic ones. Only user
            // changes open the page.
            LogSystem.d("onProgressChanged " + Integer.toString(progress));
            popupChapterView.setText(ViewSlider.this.mParent.getMagContainer().getEpubBook().getPageChapter(progress + 1));
            popupPageView.setText(String.format("page %d", progress + 1));
            if (fromUser) {
                ViewSlider.this.mParent.getMagContainer().openEpubPage(progress + 1, false);
            }
        }

        @Override
        protected void onStartTrackingTouch() {
            super.onStartTrackingTouch();
            // The container is told that tracking started before the popup is shown. On stop it is
            // told before the popup is hidden.
            ViewSlider.this.mParent.getMagContainer().onEpubSeekBarStartTracking();
            NewManager.getInstance().showPopupView(popupView, this);
        }

        @Override
        protected void onStopTrackingTouch() {
            super.onStopTrackingTouch();
            ViewSlider.this.mParent.getMagContainer().onEpubSeekBarStopTracking();
            NewManager.getInstance().hidePopupView();
        }
    }

    /**
     * Snaps the bar to the plug-in's discrete values, spread evenly over 0..1000.
     */
    private class PluginSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {

        int valueProgress;

        public PluginSeekBar(Context context) {
            super(context);
            int valuesCount = nodeSlider.plugIn.getSliderValuesCount();
            setMax(1000);
            // With 5 values, valueProgress is 250 and the steps sit at 0, 250, 500, 750 and 1000.
            valueProgress = 1000 / (valuesCount - 1);
            setProgress(nodeSlider.plugIn.getSliderCurrentIndex() * valueProgress);
            setProgressChangeListener(this);
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            if (fromUser) {
                // Step p owns the window (p*v - v/2, p*v - v/2 + v]. With v = 250, step 0 owns (-125,
                // 125] and step 1 owns (125, 375]. The loop has no bound and ends only when a
                // window contains progress.
                for (int p = 0; ; p++) {
                    int min = p * valueProgress - valueProgress / 2;
                    int max = min + valueProgress;
                    if (progress > min && progress <= max) {
                        final int index = p;
                        // The snap, the plug-in notification and the event tracking run later on
                        // the view's message queue, not inside this callback.
                        post(new Runnable() {

                            @Override
                            public void run() {
                                setProgress(index * valueProgress);
                                nodeSlider.plugIn.sliderChanged(index);
                                if (nodeSlider.event != null) {
                                    ViewSlider.this.mParent.getMagContainer().trackEvent(nodeSlider.event, null);
                                }
                            }
                        });
                        return;
                    }
                }
            }
        }
    }

    /**
     * Adjusts the system screen brightness setting and the app's own brightness together.
     */
    private class BrightnessSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {

        public BrightnessSeekBar(Context context) {
            super(context);
            // Range 0..235. The window value is (progress + 20) / 255, so 0 gives about 0.078 and
            // 235 gives 1.0.
            setMax(255 - 20);
            try {
                // The start position is the current system setting. If it can't be read, the stack
                // trace is printed and progress keeps its default.
                setProgress(Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS));
            } catch (Exception e) {
                e.printStackTrace();
            }
            setProgressChangeListener(this);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // From Android M, writing system settings needs a separate grant. Without it, a touch
            // opens that settings screen for this package and is not consumed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.System.canWrite(BrightnessSeekBar.this.getContext())) {
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:" + BrightnessSeekBar.this.getContext().getPackageName()));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    BrightnessSeekBar.this.getContext().startActivity(intent);
                    return false;
                }
            }
            return super.onTouchEvent(event);
        }

        /**
         * Runs for every change, not only user ones. The listener is attached after the first
         * setProgress, so the initial read is not written back.
         */
        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            try {
                Settings.System.putInt(BrightnessSeekBar.this.getContext().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, progress);
                NewManager.getInstance().getContext().setBrightness((progress + 20) / 255.0f);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Progress is the index of the container's text zoom level.
     */
    private class FontSizeSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {

        public FontSizeSeekBar(Context context) {
            super(context);
            setMax(Constants.ZOOM_ARRAY.length);
            setProgress(ViewSlider.this.mParent.getMagContainer().getTextZoomNumber());
            setProgressChangeListener(this);
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            if (fromUser) {
                ViewSlider.this.mParent.getMagContainer().setTextZoomNumber(progress);
            }
        }
    }

    private class MasterVolumeSeekBar extends AbstractSeekBar implements ProgressView.ProgressChangeListener {

        AudioManager       audio;
        ContentObserver    observer;

        public MasterVolumeSeekBar(Context context) {
            super(context);
            audio = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            // The range is the music stream's own scale, so progress equals the volume index.
            setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            onVolumeChanged();
            setProgressChangeListener(this);

            // Observes the system settings URI and its descendants and re-reads the music volume
            // on any change. The Handler binds to the constructing thread's looper.
            observer = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                    onVolumeChanged();
                }
            };
            getContext().getContentResolver().registerContentObserver(
                    android.provider.Settings.System.CONTENT_URI, true, observer);
        }

        @Override
        public void onProgressChanged(int progress, boolean fromUser) {
            // Runs for any change, including one made by onVolumeChanged, which sets the same
            // value again.
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }

        private void onVolumeChanged() {
            setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        }

        @Override
        void destroy() {
            super.destroy();
            // The observer is unregistered when ViewSlider deletes its content.
            getContext().getContentResolver().unregisterContentObserver(observer);
        }
    }
}
