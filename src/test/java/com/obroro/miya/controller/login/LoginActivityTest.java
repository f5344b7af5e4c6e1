/*
 * Logs in through LoginActivity_ against ServerStandIn. A submitted number must finish the screen
 * and leave the user's id, token, status and deposit in ACache, under the same keys
 * TestSupport.logIn writes. An empty number must be refused with a toast, leaving both the cache
 * and the server untouched.
 */
package com.obroro.miya.controller.login;

import android.widget.EditText;

import com.obroro.miya.R;
import com.obroro.miya.TestSupport;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    private ServerStandIn server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void loggingInCachesTheUserForTheOtherScreens() throws Exception {
        LoginActivity_ activity = Robolectric.setupActivity(LoginActivity_.class);
        ((EditText) activity.findViewById(R.id.et_phone)).setText("13800000001");
        activity.findViewById(R.id.btn_login).performClick();
        // The screen finishes only after the login answer has been handled.
        TestSupport.idleMainUntil(activity::isFinishing);

        ACache cache = ACache.get(activity);
        // No rider is seeded, so this is the user the server recorded for this number.
        ServerStandIn.User user = server.user("13800000001");
        assertEquals(user.id, cache.getAsString("user_id"));
        assertEquals(user.token, cache.getAsString("access_token"));
        assertEquals("1", cache.getAsString("0"));
        assertEquals(ServerStandIn.FOREGIFT, cache.getAsString("foregift"));
    }

    @Test
    public void anEmptyNumberIsRefused() {
        LoginActivity_ activity = Robolectric.setupActivity(LoginActivity_.class);
        activity.findViewById(R.id.btn_login).performClick();
        // Refused with the phone_empty toast and no wait, because no request is sent.
        assertEquals(activity.getString(R.string.phone_empty), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        assertNull(ACache.get(activity).getAsString("user_id"));
        // The server holds no user for the empty number.
        assertTrue(server.user("") == null);
    }
}
