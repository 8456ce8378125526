/*
 * Registers a user, adds a last name through updateUser, logs out and logs in again, then checks
 * which profile fields the login brings back. One holder serves every action and is set back to
 * null before each one, so that await waits for that action's own result.
 */
package com.cybetec.services.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
public class PortalUserFieldsTest {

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
     * Makes a listener that stores the success flag in the given holder.
     */
    private static Portal.ActionListener listener(final AtomicReference<Boolean> done) {
        return new Portal.ActionListener() {
            @Override
            public void onFinished(boolean success) {
                done.set(success);
            }
        };
    }

    @Test
    public void aFieldTheUserLeftEmptyStaysEmptyThroughAnUpdateAndTheNextLogin() throws Exception {
        mServer = ServerTests.start(mTemp.newFolder("content"));
        FieldManager fields = FieldManager.getInstance();
        Portal portal = Portal.getInstance();
        portal.init(fields, GaiaApp.module().getTemplatePreferences(), "app-guid");

        fields.getCommonField(FieldName.USER_NAME).setValue("ann");
        fields.getCommonField(FieldName.PASSWORD).setValue("secret");
        fields.getCommonField(FieldName.FIRST_NAME).setValue("Ann");
        AtomicReference<Boolean> done = new AtomicReference<>();
        portal.register(listener(done));
        assertTrue(ServerTests.await(done));

        // Set only after registration, so it can reach the server only through updateUser.
        fields.getCommonField(FieldName.LAST_NAME).setValue("Lee");
        // Cleared so the await below waits for the update instead of returning the earlier
        // register result at once.
        done.set(null);
        portal.updateUser(false, listener(done));
        assertTrue(ServerTests.await(done));
        done.set(null);
        portal.logout(listener(done));
        assertTrue(ServerTests.await(done));

        fields.getCommonField(FieldName.USER_NAME).setValue("ann");
        fields.getCommonField(FieldName.PASSWORD).setValue("secret");
        done.set(null);
        portal.login(listener(done));
        assertTrue(ServerTests.await(done));
        // Lee comes back from the update, while the middle name, never set, stays null.
        assertEquals("Lee", fields.getCommonField(FieldName.LAST_NAME).getString());
        assertNull(fields.getCommonField(FieldName.MIDDLE_NAME).getString());
    }
}
