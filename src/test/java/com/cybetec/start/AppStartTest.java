/*
 * Starts the app through AppHost and checks the texts its pages show. The first test uses the
 * content AppHost serves by default. The second points the services host at a port where nothing
 * listens, so the error page appears, then starts a ContentServer on that same port before the
 * retry.
 */
package com.cybetec.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.cybetec.Config;
import com.cybetec.model.TemplateUrl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.ContentServer;

import java.net.ServerSocket;

/**
 * The app started against the content server's replacement (stubs/server/content).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Created anew in setUp and stopped in tearDown, so each test begins with its own host.
     */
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
        // Only the first four texts are compared, so any further texts on the first page stay out
        // of the check.
        assertEquals("[Welcome, A plain magazine served from this machine., Open the second page, Add to cart]",
                mHost.texts().subList(0, 4).toString());

        mHost.tap("Open the second page");
        assertEquals("[Second page, This page was opened by the button of the first page., Back]", mHost.texts().toString());
    }

    @Test
    public void withoutConnectionTheErrorPageShowsAndItsRetryOpensTheTemplate() throws Exception {
        // a port where no server listens yet
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // Closing the socket frees the port, so the app's first request finds no listener. The
        // port stays known so the server below can take it.
        Config.setServicesHost("127.0.0.1:" + port);
        TemplateUrl.setDefaultTemplate(null);
        mHost.start();
        assertTrue(mHost.texts().toString(), mHost.texts().contains("No connection"));

        // The server starts on the port the app already uses, so the retry alone makes the content
        // reachable; finally stops it even when an assertion fails.
        ContentServer server = new ContentServer(AppHost.CONTENT, port);
        try {
            mHost.tap("Try again");
            assertEquals("Welcome", mHost.texts().get(0));
        } finally {
            server.stop();
        }
    }
}
