/*
 * Walks registration from the login screen through its three fragments: pick a zone with the
 * agreement ticked, request a code and set a password, then add a nickname and a portrait.
 * openZones waits until the seeded zones are listed. clickRow climbs from a text view to the first
 * ancestor with a click listener. getCode and fill type into the second step's fields. The first
 * test finishes by logging in with the new password. The second checks every local and server
 * refusal along the way, and that no user is created.
 */
package com.solmeza.shgj.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;

import com.easemob.chat.EMChatManager;
import com.solmeza.shgj.R;
import com.solmeza.shgj.loginRegister.LoginActivity;
import com.solmeza.shgj.loginRegister.RegisterFirstFrag;
import com.solmeza.shgj.loginRegister.RegisterSecondFrag;
import com.solmeza.shgj.loginRegister.RegisterThirdFrag;
import com.solmeza.shgj.main.MainActivity;

import org.junit.Test;

import java.util.Map;

/** Registering in three steps: zone and agreement, phone and code and password, profile. */
public class RegisterTest extends AccountTestBase {

    /**
     * A number that the second test expects to stay unregistered after all its refused attempts.
     */
    static final String MOBILE = "13912345678";

    /** The login screen's "register", then the zone list once it shows. */
    LoginActivity openZones() throws Exception {
        final LoginActivity a = openLogin();
        click(a, R.id.tv_register);
        shown(a, RegisterFirstFrag.class);
        idleUntil(() -> findByText(page(a), "金桂苑") != null);
        return a;
    }

    static void clickRow(Activity a, String text) {
        // If no view shows the text, v is null and the loop below throws.
        View v = findByText(page(a), text);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    void getCode(Activity a, String mobile) throws Exception {
        type(a, R.id.et_phone_num, mobile);
        click(a, R.id.btn_get_verificationCode);
        waitToast("验证码已发送至您的手机");
    }

    void fill(Activity a, String code, String pwd, String again) {
        type(a, R.id.et_verifiCode, code);
        type(a, R.id.et_password_first, pwd);
        type(a, R.id.et_password_again, again);
    }

    @Test
    public void registerInThreeStepsThenLogIn() throws Exception {
        final LoginActivity a = openZones();
        assertTrue(texts(page(a)).containsAll(java.util.Arrays.asList("阳光花园", "翠湖小区", "金桂苑")));
        clickRow(a, "翠湖小区");
        shown(a, RegisterSecondFrag.class);

        getCode(a, MOBILE);
        // Sending a code leaves the code button disabled.
        assertFalse(page(a).findViewById(R.id.btn_get_verificationCode).isEnabled());
        fill(a, server.verifyCode(MOBILE), "abc123", "abc123");
        click(a, R.id.btn_next);
        shown(a, RegisterThirdFrag.class);
        Map<String, Object> stored = user(MOBILE);
        assertEquals("abc123", stored.get("password"));
        // Clicking the zone row stored that zone's id on the new user.
        assertEquals("2", stored.get("zone_id"));
        assertEquals(stored.get("userid"), prefs("app_info", "s_userid").get("s_userid"));
        // Registration itself logs the chat client in, before the profile step.
        assertEquals(MOBILE, EMChatManager.getInstance().getCurrentUser());

        type(a, R.id.et_nickname, "新邻居");
        pickPortrait(a);
        click(a, R.id.btn_homePager);
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals("新邻居", user(MOBILE).get("nickname"));
        assertEquals("新邻居", prefs("user_info", "s_nickname").get("s_nickname"));

        final LoginActivity again = logIn(MOBILE, "abc123");
        idleUntil(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachStepRefusesWhatItChecks() throws Exception {
        final LoginActivity a = openZones();
        ((CheckBox) page(a).findViewById(R.id.cb_agreement)).setChecked(false);
        // With the agreement unticked, tapping a zone only shows a toast and the first step stays
        // shown.
        clickRow(a, "阳光花园");
        waitToast(a.getString(R.string.text_checkAgreement));
        assertEquals(RegisterFirstFrag.class, shownFragment(a).getClass());
        ((CheckBox) page(a).findViewById(R.id.cb_agreement)).setChecked(true);
        clickRow(a, "阳光花园");
        shown(a, RegisterSecondFrag.class);

        click(a, R.id.btn_get_verificationCode);
        waitToast(a.getString(R.string.text_please_fillPhoneNum));
        type(a, R.id.et_phone_num, "13800000000");
        click(a, R.id.btn_get_verificationCode);
        waitToast("该手机号已注册");
        // The server refused before creating a code, so none is recorded for the registered
        // number.
        assertNull(server.verifyCode("13800000000"));

        getCode(a, MOBILE);
        String code = server.verifyCode(MOBILE);
        fill(a, "", "abc123", "abc123");
        click(a, R.id.btn_next);
        waitToast(a.getString(R.string.text_please_improvedInfo));
        fill(a, code, "abc123", "abc124");
        click(a, R.id.btn_next);
        waitToast(a.getString(R.string.text_password_differ));
        fill(a, code, "abc12", "abc12");
        click(a, R.id.btn_next);
        waitToast(a.getString(R.string.text_password_minLength));
        // Picks a code that cannot match the real one: 222222 when the real code is 111111,
        // otherwise 111111.
        fill(a, code.equals("111111") ? "222222" : "111111", "abc123", "abc123");
        click(a, R.id.btn_next);
        waitToast("手机号与验证码不匹配");
        // The right code with a different number also fails, so a code only works with the number
        // it was sent to.
        type(a, R.id.et_phone_num, "13912345679");
        fill(a, code, "abc123", "abc123");
        click(a, R.id.btn_next);
        waitToast("手机号与验证码不匹配");
        assertFalse(server.requested.contains("/user/auth/register"));
        assertNull(user(MOBILE));
    }
}
