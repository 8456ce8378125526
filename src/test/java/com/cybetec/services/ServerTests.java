package com.cybetec.services;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.cybetec.Config;
import com.cybetec.MagazineActivity;
import com.cybetec.NewManager;
import com.cybetec.cart.Cart;

import org.robolectric.Robolectric;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import server.ContentServer;

/**
 * For the tests of the app's clients against the server replacements: the replacements on
 * 127.0.0.1 with the services host and the proxy settings pointing at them, and the app started
 * from its launcher intent, so that its managers have their context.
 */
public final class ServerTests {

    public static ContentServer start(File content) throws Exception {
        ContentServer server = new ContentServer(content, 0);
        Config.setServicesHost(server.getHost());
        server.getServers().applySettings();
        // The portal's rights update the cart's prices: the cart is set up as TemplateUIModule sets it up.
        Cart.getInstance().init();
        Robolectric.buildActivity(MagazineActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        return server;
    }

    /** Waits until the app shows the content's template (stubs/server/content, as the start serves it). */
    public static void awaitTemplate() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (NewManager.getInstance().getTemplateUIContainer() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Runs the main looper until the answer is set (or 10 s have passed), and returns it. */
    public static <T> T await(AtomicReference<T> answer) throws Exception {
        return await(answer::get);
    }

    /** Runs the main looper until the value is not null (or 10 s have passed), and returns it. */
    public static <T> T await(Callable<T> value) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (value.call() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value.call();
    }

    private ServerTests() {
    }
}
