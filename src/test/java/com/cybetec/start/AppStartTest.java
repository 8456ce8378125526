package com.cybetec.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cybetec.Config;
import com.cybetec.model.TemplateUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

/**
 * The app started against the content server's replacement (stubs/server/content).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    private AppHost mHost;

    @Before
    public void setUp() throws Exception {
        mHost = new AppHost();
    }

    @After
    public void tearDown() {
        mHost.stop();
    }

    @Test
    public void startShowsTheFirstPageAndItsButtonOpensTheSecond() {
        mHost.start();
        assertEquals("[Welcome, A plain magazine served from this machine., Open the second page, Add to cart]",
                texts().subList(0, 4).toString());

        tap("Open the second page");
        assertEquals("[Second page, This page was opened by the button of the first page., Back]", texts().toString());
    }

    @Test
    public void withoutConnectionTheErrorPageShowsAndItsRetryOpensTheTemplate() throws Exception {
        // a port where no server listens yet
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        Config.setServicesHost("127.0.0.1:" + port);
        TemplateUrl.setDefaultTemplate(null);
        mHost.start();
        assertTrue(texts().toString(), texts().contains("No connection"));

        ContentServer server = new ContentServer(AppHost.CONTENT, port);
        try {
            tap("Try again");
            assertEquals("Welcome", texts().get(0));
        } finally {
            server.stop();
        }
    }

    /** A tap on the middle of the view showing the text. */
    private void tap(String text) {
        View view = find(mHost.activity().getWindow().getDecorView(), text);
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        mHost.tap(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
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

    /** The texts that the shown views hold, in view order. */
    private List<String> texts() {
        List<String> texts = new ArrayList<String>();
        collect(mHost.activity().getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
