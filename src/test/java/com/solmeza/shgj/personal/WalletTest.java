/*
 * Tests the wallet opened from the "me" tab: the shown balance, a recharge that reaches payment
 * and is cancelled, the recharge-card form with its verification-code step, and the bills list.
 * Each test waits for the seeded balance of 200.00 before acting. Money is checked both on screen
 * and in the first users row. Form errors are expected as toasts, and server.requested tells which
 * endpoints were or were not called.
 */
package com.solmeza.shgj.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.solmeza.shgj.R;
import com.solmeza.shgj.personal_center.CarefulFrag;
import com.solmeza.shgj.personal_center.RechargeFrag;
import com.solmeza.shgj.personal_center.RechargeableCardFrag;
import com.solmeza.shgj.personal_center.WalletFrag;

import org.junit.Test;

import java.util.Map;

/** The wallet: balance, recharge, recharge card and bills. */
public class WalletTest extends PersonalBase {

    Map<String, Object> me() {
        return server.table("users").get(0);
    }

    @Test
    public void rechargeThroughAlipayStaysUnpaid() throws Exception {
        openMe();
        Activity host = openFromMe(R.id.lin_money);
        WalletFrag wallet = shown(host, WalletFrag.class);
        // The balance arrives after the page shows, so the test waits for the seeded 200.00.
        idleUntil(() -> text(wallet, R.id.tv_money_num).equals("200.00"));

        click(wallet, R.id.tv_recharge);
        RechargeFrag recharge = shown(host, RechargeFrag.class);
        showsText(recharge, "100.00");
        findByText(recharge.getView(), "100.00").performClick();
        // Choosing the 100.00 option is expected to ask for a payment of ¥98.00.
        assertEquals("¥98.00", text(recharge, R.id.tv_recharge_amount));
        click(recharge, R.id.tv_affirm);
        // The cancel toast comes after the pay endpoint was called, but the payment is not
        // completed: the page stays and the balance is untouched.
        toastSays("用户中途取消支付操作");
        assertTrue(server.requested.contains("/user/Recharge/pay"));
        assertTrue(shownFragment(host) instanceof RechargeFrag);
        assertEquals("200.00", me().get("balance"));
    }

    @Test
    public void rechargeCardWithCodeAndBills() throws Exception {
        openMe();
        Activity host = openFromMe(R.id.lin_money);
        WalletFrag wallet = shown(host, WalletFrag.class);
        idleUntil(() -> text(wallet, R.id.tv_money_num).equals("200.00"));

        click(wallet, R.id.lin_red_picket);
        RechargeableCardFrag card = shown(host, RechargeableCardFrag.class);
        click(card, R.id.tv_submit);
        toastSays("请完善信息！");
        // Asking for a code with an empty card number is refused in the app, so no code request
        // reaches the server.
        click(card, R.id.tv_get_verificationCode);
        toastSays("请输入卡号！");
        assertFalse(server.requested.contains("/user/card/getCardcode"));
        type(card, R.id.et_number, "8800000001");
        click(card, R.id.tv_get_verificationCode);
        toastSays("验证码已发送至您的手机");
        assertFalse(card.getView().findViewById(R.id.tv_get_verificationCode).isEnabled());
        // The code is read back from the server for the account's phone, so the test types the
        // code that was actually issued.
        type(card, R.id.et_verifiCode, server.verifyCode("13800000000"));
        type(card, R.id.et_password, "111111");
        click(card, R.id.tv_submit);
        toastSays("卡号或密码错误");
        assertEquals("200.00", me().get("balance"));
        type(card, R.id.et_password, "123456");
        // With the right password the card adds 100: the balance goes from 200.00 to 300.00, on
        // the page and in the row.
        click(card, R.id.tv_submit);
        toastSays("充值成功！");
        WalletFrag back = shown(host, WalletFrag.class);
        idleUntil(() -> text(back, R.id.tv_money_num).equals("300.00"));
        assertEquals("300.00", me().get("balance"));

        // The bar action opens the bills list, which shows the card top-up, another credit and a
        // spending entry.
        tapBar(back, true);
        CarefulFrag bills = shown(host, CarefulFrag.class);
        showsText(bills, "+100.00");
        showsText(bills, "+200.00");
        showsText(bills, "-42.80");
        assertTrue(texts(bills.getView()).contains("消费"));
    }
}
