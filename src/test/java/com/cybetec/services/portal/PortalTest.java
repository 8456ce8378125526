/*
 * Takes one account through the portal against an empty content server: register, log out, a login
 * with a wrong password, then a login with the right one. Credentials go in through the common
 * user-name and password fields, which are set again before every login. The last checks show that
 * the subscriber id and the first name are the same after logging in again.
 */
package com.cybetec.services.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.module.application.GaiaApp;
import com.cybetec.services.ServerTests;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicReference;

import server.ContentServer;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    @Rule
    public TemporaryFolder mTemp = new TemporaryFolder();

    private ContentServer mServer;

    @After
    public void stop() {
        if (mServer != null) {
            mServer.stop();
        }
    }

    /**
     * Starts the named action and blocks until its listener fires, returning the success flag; any
     * name other than register or login means logout. A new holder per call keeps one action's
     * result out of the next.
     */
    private static boolean run(Portal portal, String what) throws Exception {
        final AtomicReference<Boolean> done = new AtomicReference<>();
        Portal.ActionListener listener = new Portal.ActionListener() {
            @Override
            public void onFinished(boolean success) {
                done.set(success);
            }
        };
        if (what.equals("register")) {
            portal.register(listener);
        } else if (what.equals("login")) {
            portal.login(listener);
        } else {
            portal.logout(listener);
        }
        return ServerTests.await(done);
    }

    @Test
    public void registeredUserLogsInAgainAndAWrongPasswordIsRefused() throws Exception {
        mServer = ServerTests.start(mTemp.newFolder("content"));
        FieldManager fields = FieldManager.getInstance();
        Portal portal = Portal.getInstance();
        // Done before any portal action, as in the other portal tests.
        portal.init(fields, GaiaApp.module().getTemplatePreferences(), "app-guid");

        fields.getCommonField(FieldName.USER_NAME).setValue("ann");
        fields.getCommonField(FieldName.PASSWORD).setValue("secret");
        fields.getCommonField(FieldName.FIRST_NAME).setValue("Ann");
        assertTrue(run(portal, "register"));
        assertTrue(portal.isLogged());
        // Kept to compare with the id the later login gives.
        String subscriber = portal.getSubscriberId();

        assertTrue(run(portal, "logout"));
        assertFalse(portal.isLogged());

        fields.getCommonField(FieldName.USER_NAME).setValue("ann");
        fields.getCommonField(FieldName.PASSWORD).setValue("wrong");
        // A refused login reports false and leaves the user logged out.
        assertFalse(run(portal, "login"));
        assertFalse(portal.isLogged());

        fields.getCommonField(FieldName.USER_NAME).setValue("ann");
        fields.getCommonField(FieldName.PASSWORD).setValue("secret");
        assertTrue(run(portal, "login"));
        assertTrue(portal.isLogged());
        assertEquals(subscriber, portal.getSubscriberId());
        // The first name was set only before registering, yet it reads Ann after the login.
        assertEquals("Ann", fields.getCommonField(FieldName.FIRST_NAME).getString());
    }
}
