package com.cybetec.start;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.cybetec.Config;
import com.cybetec.MagazineActivity;
import com.cybetec.model.TemplateUrl;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import server.ContentServer;

/**
 * The host's part of a run: starts the content server's replacement, points the services host at it,
 * launches MagazineActivity from its launcher intent (Robolectric has made GaiaApp from the manifest),
 * and feeds it taps, cmd links and back presses, letting the main looper and the app's background
 * threads finish after each.
 */
public class AppHost {

    public static final File CONTENT = new File("stubs/server/content");

    private final ContentServer mServer;
    private ActivityController<MagazineActivity> mController;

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

    /** A touch down and up at screen pixels x, y. */
    public void tap(float x, float y) {
        View root = activity().getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
        MotionEvent up = MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0);
        root.dispatchTouchEvent(down);
        shadowOf(Looper.getMainLooper()).idle();
        root.dispatchTouchEvent(up);
        down.recycle();
        up.recycle();
        settle();
    }

    /** A cmd link delivered as a notification delivers it: EXTRA_COMMAND of a new intent. */
    public void command(String url) {
        Intent intent = new Intent(activity(), MagazineActivity.class).putExtra(MagazineActivity.EXTRA_COMMAND, url);
        mController.newIntent(intent);
        settle();
    }

    public void back() {
        activity().onBackPressed();
        settle();
    }

    /** Draws the window into a PNG file. */
    public File screenshot(String name) throws IOException {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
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
