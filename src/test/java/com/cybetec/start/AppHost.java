package com.cybetec.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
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
import com.cybetec.model.data.Template;

import mobi.zallefen.ZalleFen;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import server.ContentServer;

/**
 * The host's part of a run: starts the content server's replacement, points the services host at it,
 * launches MagazineActivity from its launcher intent (Robolectric has made GaiaApp from the manifest),
 * and feeds it taps, typing, cmd links and back presses, letting the main looper and the app's
 * background threads finish after each. Taps, typing and back go to the top window (a dialog when one
 * shows). It also plays the device's part (permissions, location, results, alarms, notifications,
 * pushes, home, rotation, the network going off, a relaunch); report() tells what the app started
 * and showed since the last report.
 */
public class AppHost {

    public static final File CONTENT = new File("stubs/server/content");
    /** Where the content keeps the template and control of its default edition. */
    public static final String PUBLISHED = "devices/alarab/alarab/ea004d37-2fca-4443-adea-cb26faad6799/1/published/";
    /** The action that the push service delivers a message to the app's receivers with. */
    public static final String PUSH_ACTION = "com.google.android.c2dm.intent.RECEIVE";
    /** The target that Activity.requestPermissions starts the system's dialog for (Activity's own, hidden). */
    private static final String PERMISSIONS_WHO = "@android:requestPermissions:";
    /** How long the host's media decoder takes any media to be: a minute. */
    private static final int MEDIA_DURATION = 60000;

    private final ContentServer mServer;
    private ActivityController<MagazineActivity> mController;
    private int mToasts;
    private int mPort;
    private boolean mBackground;
    private ShadowActivity.PermissionsRequest mAnswered;
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final List<String> mDone = new ArrayList<>();
    /** The activities that the host built over the app's, the top one last. */
    private final List<ActivityController<? extends Activity>> mOver = new ArrayList<>();
    /** The intents that the host launched (a pending intent's, not started for a result). */
    private final Set<Intent> mLaunched = Collections.newSetFromMap(new IdentityHashMap<Intent, Boolean>());

    public AppHost() throws IOException {
        this(CONTENT);
    }

    /** Serves the given content folder (laid out as stubs/server/content). */
    public AppHost(File content) throws IOException {
        mServer = new ContentServer(content, 0);
        Config.setServicesHost(mServer.getHost());
        // the hosts that the code names reach the replacements through the JVM's proxy settings
        mServer.getServers().applySettings();
        // GaiaApp made the default template's URL on the build's host before this; make it again
        TemplateUrl.setDefaultTemplate(null);
        // the media player plays, as a device's decoder does, what it can read, and fails for the rest
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return readable(ReflectionHelpers.<String>getField(source, "dataSource")) ? new ShadowMediaPlayer.MediaInfo(MEDIA_DURATION, 0) : null;
            }
        });
    }

    /** Whether a media source can be read: a file that exists, a URL that answers 200; a resource or a file descriptor can. */
    private static boolean readable(String source) {
        Uri uri = Uri.parse(source);
        if ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())) {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
                try {
                    return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                return false;
            }
        }
        return uri.getScheme() != null && !"file".equals(uri.getScheme()) || new File(uri.getPath()).isFile();
    }

    /**
     * Copies the start content into folder with template, and control where not null, in place of
     * its default edition's own; returns folder, to serve.
     */
    public static File content(File folder, String template, String control) throws IOException {
        Path from = CONTENT.toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = folder.toPath().resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        Files.write(new File(folder, PUBLISHED + "template.xml").toPath(), template.getBytes(StandardCharsets.UTF_8));
        if (control != null) {
            Files.write(new File(folder, PUBLISHED + "control.xml").toPath(), control.getBytes(StandardCharsets.UTF_8));
        }
        return folder;
    }

    /** A template read from its XML as the app reads a downloaded one. */
    public static Template template(String xml) throws Exception {
        Template template = new Template();
        XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
        p.setInput(new StringReader(xml));
        template.updateTemplateAttrs(p);
        template.updateTemplateData(p);
        template.updateTemplatePages(p);
        return template;
    }

    public MagazineActivity start() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    private MagazineActivity start(Intent launch) {
        mController = Robolectric.buildActivity(MagazineActivity.class, launch).setup();
        mBackground = false;
        settle();
        return mController.get();
    }

    /** The app is closed (its activity destroyed) and launched again; its files and preferences stay. */
    public void restart() {
        close();
        start();
    }

    /** A launch from a VIEW intent with that data, resolved through the manifest; false when no activity of the app takes it. */
    public boolean link(String uri) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addCategory(Intent.CATEGORY_BROWSABLE)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        if (info == null) {
            return false;
        }
        if (!MagazineActivity.class.getName().equals(info.activityInfo.name)) {
            // another activity of the app is created from it over the app's, as from a notification
            RuntimeEnvironment.getApplication().startActivity(view);
            launchStarted(3);
            return true;
        }
        // the manifest gives no launch mode: a new instance takes the link, in place of the running one
        close();
        start(view.setClassName(info.activityInfo.packageName, info.activityInfo.name));
        return true;
    }

    private void close() {
        if (!closed()) {
            if (!mBackground) {
                mController.pause().stop();
            }
            mController.destroy();
        }
        settle();
    }

    /** Whether the app's activity is gone (it finished, back on its first page, and was destroyed). */
    private boolean closed() {
        return mController.get().isDestroyed();
    }

    /** The home key: the app goes to the background. The next step that reaches the activity brings it back. */
    public void home() {
        mController.userLeaving().pause().saveInstanceState(new Bundle()).stop();
        mBackground = true;
        settle();
    }

    /** Brings the app back to the front after home(), as its launcher icon does; launches it again once closed. */
    private void front() {
        if (closed()) {
            start();
        } else if (mBackground) {
            mBackground = false;
            mController.restart().resume();
            settle();
        }
    }

    /** Turns the device: the configuration changes to that orientation, as the manifest has the activity take it. */
    public void rotate(boolean land) {
        front();
        RuntimeEnvironment.setQualifiers(land ? "+land" : "+port");
        // a recreated activity's window is shown as setup() shows the first one's
        mController.configurationChange().visible();
        settle();
    }

    /**
     * Answers the app's pending permission request as the system's dialog does: the dialog has paused
     * the activity, the answer reaches it through Activity's own dispatch (which ends its pending
     * request), then it resumes; false when there is none.
     */
    public boolean answerPermissions(boolean grant) {
        front();
        ShadowActivity.PermissionsRequest request = shadowOf(activity()).getLastRequestedPermission();
        if (request == null || request == mAnswered) {
            return false;
        }
        mAnswered = request;
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(request.requestedPermissions);
        }
        mController.pause();
        shadowOf(activity()).internalCallDispatchActivityResult(PERMISSIONS_WHO, request.requestCode, Activity.RESULT_OK,
                new Intent(PackageManager.ACTION_REQUEST_PERMISSIONS)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        mController.resume();
        settle();
        return true;
    }

    /** The device's location providers report the fix lat, lon. */
    public void location(double lat, double lon) {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setAccuracy(10);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(fix);
        }
        settle();
    }

    /** Answers the activity that the app last started for a result; false when there is none. */
    public boolean result(int resultCode, String uri) {
        front();
        ShadowActivity.IntentForResult last = null;
        for (ShadowActivity.IntentForResult started; (started = shadowOf(activity()).getNextStartedActivityForResult()) != null; ) {
            // a permission request is answered by grant or deny
            if (started.requestCode >= 0 && !mLaunched.contains(started.intent)
                    && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.intent.getAction())) {
                last = started;
            }
        }
        if (last == null) {
            return false;
        }
        mDone.add("answers: " + describe(last.intent));
        shadowOf(activity()).receiveResult(last.intent, resultCode, uri == null ? null : new Intent().setData(Uri.parse(uri)));
        settle();
        return true;
    }

    /** Stops the server replacements; online() starts them again on the same ports. */
    public void offline() {
        mPort = mServer.getPort();
        mServer.stop();
    }

    public void online() throws IOException {
        mServer.start(mPort);
        mPort = 0;
        settle();
    }

    /** Fires the alarms that the app has set, as AlarmManager does; how many. */
    public int alarms() {
        AlarmManager manager = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf(manager).getScheduledAlarms();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms) {
            mDone.add("alarm set for " + new Date(alarm.getTriggerAtMs()) + ": " + (alarm.operation == null ? alarm.onAlarmListener : describe(shadowOf(alarm.operation).getSavedIntent())));
            shadowOf(manager).fireAlarm(alarm);
        }
        settle();
        return alarms.size();
    }

    /** Taps the newest notification that the app posted: sends its content intent, and the activity it starts gets it; false without one. */
    public boolean notification() throws PendingIntent.CanceledException {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification newest = null;
        for (StatusBarNotification posted : shadowOf(manager).getActiveNotifications()) {
            if (newest == null || posted.getPostTime() >= newest.getPostTime()) {
                newest = posted;
            }
        }
        if (newest == null || newest.getNotification().contentIntent == null) {
            return false;
        }
        mDone.add("notification " + newest.getId() + ": " + newest.getNotification().extras.get(Notification.EXTRA_TITLE) + " / " + newest.getNotification().extras.get(Notification.EXTRA_TEXT));
        newest.getNotification().contentIntent.send();
        settle();
        launchStarted(3);
        return true;
    }

    /**
     * The activities that the app started are launched: MagazineActivity gets the intent as a new
     * intent (as a notification's cmd link reaches it), another activity of the app is created from
     * it, and what that starts is launched in turn, depth times at most.
     */
    private void launchStarted(int depth) {
        for (Intent intent; depth > 0 && (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            mDone.add(started(intent));
            mLaunched.add(intent);
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
                continue;
            }
            if (MagazineActivity.class.getName().equals(info.activityInfo.name)) {
                // with the app's activity gone, a new one takes the intent, as Android starts a new task
                if (closed()) {
                    start(intent);
                } else {
                    // CLEAR_TOP finishes the app's activities over the running one, as on a device
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
                        for (ActivityController<? extends Activity> over : mOver) {
                            over.get().finish();
                        }
                        destroyFinished();
                    }
                    front();
                    mController.newIntent(intent);
                }
            } else {
                try {
                    // the one beneath pauses while the new one comes to the front
                    if (beneath(mOver.size()) != null) {
                        beneath(mOver.size()).pause();
                    }
                    mOver.add(Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            settle();
            launchStarted(depth - 1);
        }
    }

    /**
     * Whether another thread runs the app's code, its own or its SDKs' (the push SDK builds a
     * notification on a thread of its own); a thread waiting for work is not working.
     */
    private static boolean working() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (thread.getKey() == Thread.currentThread() || thread.getKey().getState() == Thread.State.WAITING) {
                continue;
            }
            for (StackTraceElement frame : thread.getValue()) {
                if (frame.getClassName().matches("(com\\.cybetec|mobi\\.zallefen|com\\.dorlebex)\\..*")
                        && !frame.getClassName().startsWith(AppHost.class.getPackage().getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Destroys the activities built over the app's that have finished, as Android does; the one beneath them comes back to the front. */
    private void destroyFinished() {
        for (int i = mOver.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> over = mOver.get(i);
            if (over.get().isFinishing()) {
                mOver.remove(i);
                over.pause();
                if (i == mOver.size() && beneath(i) != null) {
                    beneath(i).resume();
                }
                // destroying it removes its window
                over.stop().destroy();
            }
        }
        // the app's own closes: back on its first page finished it
        if (!closed() && activity().isFinishing()) {
            close();
        }
    }

    /** The activity under mOver's i-th; null for the app's own when it is not in front (in the background or closed). */
    private ActivityController<? extends Activity> beneath(int i) {
        return i > 0 ? mOver.get(i - 1) : mBackground || closed() ? null : mController;
    }

    /**
     * A push message delivered as the push service delivers it: an ordered broadcast of
     * PUSH_ACTION, with the app's package as its category and the message's keys as its extras.
     */
    public void push(Map<String, String> message) {
        Intent push = new Intent(PUSH_ACTION).addCategory(RuntimeEnvironment.getApplication().getPackageName());
        for (Map.Entry<String, String> entry : message.entrySet()) {
            push.putExtra(entry.getKey(), entry.getValue());
        }
        List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(push);
        mDone.add("push to " + (receivers.isEmpty() ? "no receiver" : receivers.toString()) + ": " + describe(push));
        RuntimeEnvironment.getApplication().sendOrderedBroadcast(push, null);
        settle();
    }

    public MagazineActivity activity() {
        return mController.get();
    }

    /**
     * Runs the main looper until it and the app's background threads have been quiet for a while,
     * then delivers the pushes that the push server sent the device meanwhile.
     */
    public void settle() {
        long end = System.currentTimeMillis() + 20000;
        int quiet = 0;
        while (quiet < 10 && System.currentTimeMillis() < end) {
            destroyFinished();
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && !working();
            shadowOf(Looper.getMainLooper()).idle();
            quiet = idle ? quiet + 1 : 0;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
        for (Map<String, String> message : mServer.getServers().getPush().takePushes(ZalleFen.getDeviceId(RuntimeEnvironment.getApplication()))) {
            push(message);
        }
        turnAsRequested();
    }

    /** As a device does, turns to the fixed orientation that the activity requests when the screen is not in it. */
    private void turnAsRequested() {
        if (mBackground || activity().isDestroyed()) {
            return;
        }
        boolean land = activity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        switch (activity().getRequestedOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE:
                if (!land) {
                    rotate(true);
                }
                break;
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
            case ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT:
                if (land) {
                    rotate(false);
                }
                break;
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

    /**
     * A touch down and up at screen pixels x, y, to the top window under them (as the screen sends
     * it): the clock moves on while the finger is down and after it lifts, so each tap has its own
     * time and what a view posts for a tap (a list row's click) runs.
     */
    public void tap(float x, float y) {
        swipe(x, y, x, y, 0);
    }

    /** A drag from x1, y1 to x2, y2 in steps moves (none for a tap), the clock moving on with the finger. */
    public void swipe(float x1, float y1, float x2, float y2, int steps) {
        front();
        long down = SystemClock.uptimeMillis();
        touch(down, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= steps; i++) {
            touch(down, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / steps, y1 + (y2 - y1) * i / steps);
        }
        touch(down, MotionEvent.ACTION_UP, x2, y2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getTapTimeout()));
        settle();
    }

    /** One touch event of the gesture that went down at down, now; the clock then moves on a frame's time. */
    private static void touch(long down, int action, float x, float y) {
        MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
        ShadowUiAutomation.injectInputEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Types text into the focused edit view of the top window, as the keyboard commits it; false without one. */
    public boolean type(String text) {
        front();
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
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MagazineActivity.class).putExtra(MagazineActivity.EXTRA_COMMAND, url);
        // with the app's activity gone, a new one takes the intent
        if (closed()) {
            start(intent);
            return;
        }
        front();
        mController.newIntent(intent);
        settle();
    }

    /** The back key, to the top window: a dialog shown over the activity gets it first. */
    public void back() {
        front();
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
        List<String> lines = new ArrayList<>(mDone);
        mDone.clear();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedActivity()) != null; ) {
            lines.add(started(intent));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            lines.add("started service: " + describe(intent) + runService(intent));
        }
        for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = intent.getComponent() == null ? null : mServices.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
            }
            lines.add("stopped service: " + describe(intent));
        }
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (; mToasts < toasts.size(); mToasts++) {
            lines.add("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(mToasts)), "text"));
        }
        View top = topWindow();
        if (top != activity().getWindow().getDecorView()) {
            lines.add("dialog: " + texts(top));
        }
        return lines;
    }

    /** Runs a service of the app's own as Android does (created once, then each start's command); what it did. */
    private String runService(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (info == null || !info.serviceInfo.packageName.equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return "";
        }
        String name = info.serviceInfo.name;
        ServiceController<? extends Service> service = mServices.get(name);
        try {
            if (service == null) {
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                mServices.put(name, service);
            }
        } catch (ClassNotFoundException e) {
            return " (not in the build)";
        }
        service.withIntent(intent).startCommand(0, mServices.size());
        settle();
        return " (running)";
    }

    /** The line for an activity that the app started: a permission request tells the permissions asked for. */
    private static String started(Intent intent) {
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())
                ? "asks for permissions: " + Arrays.toString(intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES))
                : "started activity: " + describe(intent);
    }

    private static String describe(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            extras.isEmpty(); // unparcels them, so that they print with their values
        }
        return "action " + intent.getAction() + ", data " + intent.getData() + ", type " + intent.getType()
                + ", extras " + extras + ", component " + (intent.getComponent() == null ? null : intent.getComponent().flattenToShortString());
    }

    /** The texts that the activity's shown views hold, in view order. */
    public List<String> texts() {
        return texts(activity().getWindow().getDecorView());
    }

    /** The texts that the shown views under root hold, in view order. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        texts(root, texts);
        return texts;
    }

    /** The views of a type under view (itself included), in layout order. */
    public static <T extends View> List<T> views(View view, Class<T> type) {
        List<T> result = new ArrayList<T>();
        if (type.isInstance(view)) {
            result.add(type.cast(view));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            result.addAll(views(((ViewGroup) view).getChildAt(i), type));
        }
        return result;
    }

    /** A tap on the middle of the activity's shown view that holds the text. */
    public void tap(String text) {
        View view = find(activity().getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError(text + " not in " + texts());
        }
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        tap(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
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
        // in the background the home screen shows: a plain grey one
        canvas.drawColor(Color.GRAY);
        for (View root : mBackground ? Collections.<View>emptyList() : windows()) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
            if (root != base && (params.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) {
                canvas.drawColor(Color.argb((int) (params.dimAmount * 255), 0, 0, 0));
            }
            root.getLocationOnScreen(at);
            canvas.save();
            canvas.translate(at[0], at[1]);
            draw(root, canvas);
            canvas.restore();
        }
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Draws a window's views as the device's frames drawn now do: their animations at the clock's
     * time (the window's drawing time, which only a device's frame sets), after a first frame in
     * which a view removed at the end of its animation draws once more and is let go.
     */
    public static void draw(View root, Canvas canvas) {
        Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
        if (attachInfo != null) {
            ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        }
        root.draw(canvas);
        root.draw(canvas);
    }

    public void stop() {
        close();
        if (mPort == 0) {
            mServer.stop();
        }
    }

    /**
     * The host's web engine (robolectric.properties names this shadow): a web view takes the frame
     * that its parent lays it out at, as a device's engine sets it; Robolectric's own leaves it 0x0.
     */
    @org.robolectric.annotation.Implements(android.webkit.WebView.class)
    public static class FramedWebView extends org.robolectric.shadows.ShadowWebView {

        @org.robolectric.annotation.RealObject
        private android.webkit.WebView mWebView;

        @org.robolectric.annotation.Implementation
        protected boolean setFrame(int left, int top, int right, int bottom) {
            return org.robolectric.util.reflector.Reflector.reflector(ViewFrame.class, mWebView).setFrame(left, top, right, bottom);
        }

        /** View's own setFrame, which WebView hands to its engine. */
        @org.robolectric.util.reflector.ForType(View.class)
        interface ViewFrame {
            @org.robolectric.util.reflector.Direct
            boolean setFrame(int left, int top, int right, int bottom);
        }
    }
}
