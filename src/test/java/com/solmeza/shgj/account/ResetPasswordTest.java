/*
 * Runs the forgot-password fragment end to end. An unregistered number gets no code, and a
 * mismatched confirmation is refused before any save request. A matching one updates the stored
 * password and returns to the login fragment. Two fresh logins then show that the old password
 * fails and the new one reaches home.
 */
package com.solmeza.shgj.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.solmeza.shgj.R;
import com.solmeza.shgj.loginRegister.ForgetPwdFrag;
import com.solmeza.shgj.loginRegister.LoginActivity;
import com.solmeza.shgj.loginRegister.LoginFrag;
import com.solmeza.shgj.main.MainActivity;

import org.junit.Test;

/** "Forgot password": a code for a registered number, then the new password. */
public class ResetPasswordTest extends AccountTestBase {

    @Test
    public void resetPasswordThenOnlyTheNewOneLogsIn() throws Exception {
        final LoginActivity a = openLogin();
        click(a, R.id.tv_forget_password);
        shown(a, ForgetPwdFrag.class);

        type(a, R.id.et_phone_num, "13700000000");
        click(a, R.id.btn_get_verificationCode);
        waitToast("该手机号未注册");
        // The refusal comes from the server, and no code is recorded for that number.
        assertNull(server.verifyCode("13700000000"));

        type(a, R.id.et_phone_num, "13800000000");
        click(a, R.id.btn_get_verificationCode);
        waitToast("验证码已发送至您的手机");
        type(a, R.id.et_verifiCode, server.verifyCode("13800000000"));
        type(a, R.id.et_password_first, "newpass1");
        type(a, R.id.et_password_again, "newpass2");
        click(a, R.id.btn_next);
        waitToast(a.getString(R.string.text_password_differ));
        assertFalse(server.requested.contains("/user/auth/savePwd"));

        type(a, R.id.et_password_again, "newpass1");
        click(a, R.id.btn_next);
        waitToast(a.getString(R.string.text_change_pwd_success));
        shown(a, LoginFrag.class);
        assertEquals("newpass1", user("13800000000").get("password"));

        // Each logIn opens a new login activity, so the toast and started intent checked after it
        // belong to that attempt.
        final LoginActivity old = logIn("13800000000", "123456");
        waitToast("密码错误");
        assertNull(shadowOf(old).peekNextStartedActivity());
        final LoginActivity fresh = logIn("13800000000", "newpass1");
        idleUntil(() -> shadowOf(fresh).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(fresh).getNextStartedActivity().getComponent().getClassName());
    }
}
