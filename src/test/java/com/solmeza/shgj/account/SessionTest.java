/*
 * Opens home directly with a hand-written session in the preferences and checks how the app reacts
 * to two server answer codes. openHome marks the guide as seen, stores the session id, user id and
 * account, and logs the chat client in before building the activity. The expired-session test
 * relies on the fake server rejecting the session string; home then returns to login and clears
 * both ids. The 600 test points the app at a local HTTP server that answers every path with code
 * 600.
 */
package com.solmeza.shgj.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.bellebex.ultimatefram.ui.SingleActivity;
import com.bellebex.ultimatefram.util.PrefsHelper;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.loginRegister.LoginActivity;
import com.solmeza.shgj.loginRegister.LoginFrag;
import com.solmeza.shgj.main.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** Answers with code 201 (session expired) and 600 from the server. */
public class SessionTest extends AccountTestBase {

    MainActivity openHome(String sessId) {
        PrefsHelper.putValues("ui_display", new String[]{"i_guidance"}, new Object[]{1});
        PrefsHelper.putValues("app_info", new String[]{"s_sess_id", "s_userid"}, new Object[]{sessId, "1"});
        PrefsHelper.putValues("user_info", new String[]{"s_account"}, new Object[]{"13800000000"});
        HxManager.getInstance().login("13800000000", null);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void expiredSessionClearsItAndReturnsToLogin() throws Exception {
        final MainActivity main = openHome("expired");
        idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertEquals("", prefs("app_info", "s_sess_id").get("s_sess_id"));
        assertEquals("", prefs("app_info", "s_userid").get("s_userid"));
    }

    @Test
    public void code600OpensTheEntryScreen() throws Exception {
        HttpServer answer600 = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        answer600.createContext("/", ex -> {
            byte[] body = "{\"code\":600,\"message\":\"请重新进入\"}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        answer600.start();
        try {
            // The field holds a base URL here, so pointing it at the stub makes every request get
            // the 600 answer.
            Globals.Session.sessionId = "http://127.0.0.1:" + answer600.getAddress().getPort();
            // A real session from the fake server is used, so only the 600 answer, not an expired
            // session, decides what happens.
            final MainActivity main = openHome(server.openSession("1"));
            idleUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
            Intent next = shadowOf(main).peekNextStartedActivity();
            assertEquals(SingleActivity.class.getName(), next.getComponent().getClassName());
            // Restored before the next screen starts, so the login page talks to the fake server
            // again.
            Globals.Session.sessionId = server.baseUrl();
            final Activity single = startNext(main);
            idleUntil(() -> shownFragment(single) != null);
            assertEquals(LoginFrag.class, shownFragment(single).getClass());
        } finally {
            // Port 0 let the system pick a free port; stopping in finally releases it even when an
            // assert fails.
            answer600.stop(0);
        }
    }
}
