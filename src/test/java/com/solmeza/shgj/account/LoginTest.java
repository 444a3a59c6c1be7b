/*
 * Exercises the login form against the account seed through the fake server. The successful login
 * checks the preference files it writes (session and user id, then nickname, photo and account)
 * and that the chat client is logged in as the mobile number. The refusal test shows that empty
 * fields are rejected in the app with no request sent. A wrong password or an unknown number
 * instead returns the server's message and leaves no session. The profile test uses a seeded user
 * without nickname or photo, which lands on the third registration step, and completes it.
 */
package com.solmeza.shgj.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.easemob.chat.EMChatManager;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.loginRegister.LoginActivity;
import com.solmeza.shgj.loginRegister.RegisterThirdFrag;
import com.solmeza.shgj.main.MainActivity;

import org.junit.Test;

import java.util.Map;

/** Logging in, and completing the profile when the server has no nickname or photo. */
public class LoginTest extends AccountTestBase {

    @Test
    public void loginStoresSessionLogsChatInAndOpensHome() throws Exception {
        final LoginActivity a = logIn("13800000000", "123456");
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // The login screen finishes itself after launching home, so back does not return to it.
        assertTrue(a.isFinishing());
        assertTrue(server.requested.contains("/user/auth/login"));
        Map<String, Object> app = prefs("app_info", "s_sess_id", "s_userid");
        assertEquals("1", app.get("s_userid"));
        assertFalse(app.get("s_sess_id").toString().isEmpty());
        Map<String, Object> user = prefs("user_info", "s_nickname", "s_photo", "s_account");
        assertEquals("张伟", user.get("s_nickname"));
        // The stored photo is a full URL built on the fake server's base address.
        assertEquals(server.baseUrl() + "/static/u1.png", user.get("s_photo"));
        assertEquals("13800000000", user.get("s_account"));
        assertTrue(HxManager.getInstance().isLoggedIn());
        assertEquals("13800000000", EMChatManager.getInstance().getCurrentUser());
    }

    @Test
    public void loginRefusesEmptyFieldsAndShowsTheServersMessage() throws Exception {
        final LoginActivity a = openLogin();
        type(a, R.id.et_account, "");
        type(a, R.id.et_password, "123456");
        click(a, R.id.btn_login);
        waitToast(a.getString(R.string.text_please_input_account));
        type(a, R.id.et_account, "13800000000");
        type(a, R.id.et_password, "");
        click(a, R.id.btn_login);
        waitToast(a.getString(R.string.text_please_input_pwd));
        assertFalse(server.requested.contains("/user/auth/login"));

        // The account field still holds the registered number from above, so only the password is
        // wrong here; the next step swaps in an unregistered number.
        type(a, R.id.et_password, "654321");
        click(a, R.id.btn_login);
        waitToast("密码错误");
        type(a, R.id.et_account, "13700000000");
        click(a, R.id.btn_login);
        waitToast("账号不存在");
        assertNull(shadowOf(a).peekNextStartedActivity());
        // After the failed attempts the session id reads back as an empty string, not null.
        assertEquals("", prefs("app_info", "s_sess_id").get("s_sess_id"));
        assertFalse(HxManager.getInstance().isLoggedIn());
    }

    @Test
    public void missingProfileIsCompletedThenHomeOpens() throws Exception {
        final LoginActivity a = logIn("13900000005", "123456");
        shown(a, RegisterThirdFrag.class);
        // The user id is stored at login even though the profile is still incomplete.
        assertEquals("5", prefs("app_info", "s_userid").get("s_userid"));

        click(a, R.id.btn_homePager);
        waitToast(a.getString(R.string.text_please_enter_nickname));
        type(a, R.id.et_nickname, "赵敏");
        click(a, R.id.btn_homePager);
        waitToast("请添加头像");
        // The nickname and photo checks run in the app, so no profile request has been sent yet.
        assertFalse(server.requested.contains("/user/Userinfo/enterInfor"));

        pickPortrait(a);
        click(a, R.id.btn_homePager);
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        Map<String, Object> stored = user("13900000005");
        assertEquals("赵敏", stored.get("nickname"));
        assertTrue(stored.get("photo").toString().startsWith(server.baseUrl() + "/files/"));
        Map<String, Object> prefs = prefs("user_info", "s_nickname", "s_photo");
        assertEquals("赵敏", prefs.get("s_nickname"));
        assertEquals(stored.get("photo"), prefs.get("s_photo"));
        assertTrue(HxManager.getInstance().isLoggedIn());
        assertEquals("13900000005", EMChatManager.getInstance().getCurrentUser());
    }
}
