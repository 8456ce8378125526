package com.cybetec.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.TextView;
import android.widget.Toast;

import com.cybetec.Config;
import com.cybetec.MagazineActivity;
import com.cybetec.model.TemplateUrl;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.ContentServer;

/**
 * The host's part of a run: starts the content server's replacement, points the services host at it,
 * launches MagazineActivity from its launcher intent (Robolectric has made GaiaApp from the manifest),
 * and feeds it taps, typing, cmd links and back presses, letting the main looper and the app's
 * background threads finish after each. Taps, typing and back go to the top window (a dialog when one
 * shows); report() tells what the app started and showed since the last report.
 */
public class AppHost {

    public static final File CONTENT = new File("stubs/server/content");

    private final ContentServer mServer;
    private ActivityController<MagazineActivity> mController;
    private int mToasts;

    public AppHost() throws IOException {
        mServer = new ContentServer(CONTENT, 0);
        Config.setServicesHost(mServer.getHost());
        // the hosts that the code names reach the replacements through the JVM's proxy settings
        mServer.getServers().applySettings();
        // GaiaApp made the default template's URL on the build's host before this; make it again
        TemplateUrl.setDefaultTemplate(null);
    }

    public MagazineActivity start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        mController = Robolectric.buildActivity(MagazineActivity.class, launch).setup();
        settle();
        return mController.get();
    }

    public MagazineActivity activity() {
        return mController.get();
    }

    /** Runs the main looper until it and the background threads have been quiet for a while. */
    public void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Moves the main looper's clock on by ms while the time passes, running what falls due. */
    public void waitFor(long ms) throws InterruptedException {
        for (long left = ms; left > 0; left -= 50) {
            Thread.sleep(Math.min(50, left));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
        }
        settle();
    }

    /** A touch down and up at screen pixels x, y, to the top window under them (as the screen sends it). */
    public void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        ShadowUiAutomation.injectInputEvent(down);
        shadowOf(Looper.getMainLooper()).idle();
        ShadowUiAutomation.injectInputEvent(up);
        down.recycle();
        up.recycle();
        settle();
    }

    /** Types text into the focused edit view of the top window, as the keyboard commits it; false without one. */
    public boolean type(String text) {
        View focused = topWindow().findFocus();
        InputConnection input = focused instanceof TextView && ((TextView) focused).onCheckIsTextEditor()
                ? focused.onCreateInputConnection(new EditorInfo()) : null;
        if (input == null) {
            return false;
        }
        input.commitText(text, 1);
        settle();
        return true;
    }

    /** The root views of the app's windows, the bottom one first. */
    public List<View> windows() {
        List<View> windows = new ArrayList<>();
        for (View root : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
            if (root.getVisibility() == View.VISIBLE) {
                windows.add(root);
            }
        }
        return windows;
    }

    /** The top window's root view: a dialog's when one shows, else the activity's. */
    public View topWindow() {
        List<View> windows = windows();
        return windows.isEmpty() ? activity().getWindow().getDecorView() : windows.get(windows.size() - 1);
    }

    /** A cmd link delivered as a notification delivers it: EXTRA_COMMAND of a new intent. */
    public void command(String url) {
        Intent intent = new Intent(activity(), MagazineActivity.class).putExtra(MagazineActivity.EXTRA_COMMAND, url);
        mController.newIntent(intent);
        settle();
    }

    /** The back key, to the top window: a dialog shown over the activity gets it first. */
    public void back() {
        View top = topWindow();
        if (top == activity().getWindow().getDecorView()) {
            activity().onBackPressed();
        } else {
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        }
        settle();
    }

    /**
     * What the app did since the last report, a line each: the activities and services it started,
     * the toasts it showed, and the texts of the dialog (any window over the activity's) that shows.
     */
    public List<String> report() {
        List<String> lines = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            lines.add("started activity: " + describe(intent));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            lines.add("started service: " + describe(intent));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            lines.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(mToasts)), "text"));
        }
        View top = topWindow();
        if (top != activity().getWindow().getDecorView()) {
            List<String> texts = new ArrayList<>();
            texts(top, texts);
            lines.add("dialog: " + texts);
        }
        return lines;
    }

    private static String describe(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            extras.isEmpty(); // unparcels them, so that they print with their values
        }
        return "action " + intent.getAction() + ", data " + intent.getData() + ", type " + intent.getType()
                + ", extras " + extras + ", component " + (intent.getComponent() == null ? null : intent.getComponent().flattenToShortString());
    }

    private static void texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen, the activity's window and the dialogs over it, into a PNG file. */
    public File screenshot(String name) throws IOException {
        View base = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, base.getWidth()), Math.max(1, base.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] at = new int[2];
        for (View root : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root != base && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            root.draw(canvas);
            canvas.restore();
        }
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    public void stop() {
        mController.pause().stop().destroy();
        mServer.stop();
    }
}
