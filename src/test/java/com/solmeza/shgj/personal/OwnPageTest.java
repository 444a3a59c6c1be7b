/*
 * Tests the "me" tab itself: the seeded profile figures, refresh by pull-down, daily sign-in,
 * sharing and the customer-service hotline. Each test starts from openMe, which leaves main on tab
 * 3 with the profile loaded. Values are changed directly in the server's users table and then read
 * back through the views after a refresh. Activities started for sharing and dialling are read
 * from main's shadow and not actually launched.
 */
package com.solmeza.shgj.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.solmeza.shgj.R;
import com.solmeza.shgj.personal_center.OwnFrag;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Map;

/** The "me" tab: the page itself, daily sign-in, share and the hotline. */
public class OwnPageTest extends PersonalBase {

    @Test
    public void myPageShowsProfileAndRefreshes() throws Exception {
        OwnFrag own = openMe();
        // Seeded figures expected on the page: 1000 points, a balance of 200.00 with two decimals,
        // two favourites, one conversion code, the current zone and the male sex label.
        assertEquals("1000", text(own, R.id.tv_integral_num));
        assertEquals("200.00", text(own, R.id.tv_money));
        assertEquals("2", text(own, R.id.tv_collect_num));
        assertEquals("1", text(own, R.id.tv_conversion_num));
        assertEquals("阳光花园", text(own, R.id.tv_current_zone));
        assertEquals(main.getString(R.string.text_ic_man), text(own, R.id.tv_sex));
        assertEquals(main.getString(R.string.text_unSignin), text(own, R.id.tv_sign_in));
        // The portrait loads apart from the texts, so the test waits until a bitmap has been set.
        idleUntil(() -> ((ImageView) own.getView().findViewById(R.id.iv_portrait)).getDrawable() instanceof BitmapDrawable);

        // The first users row is edited directly; the app only sees these changes after the
        // pull-down refresh below.
        Map<String, Object> me = server.table("users").get(0);
        me.put("nickname", "张大伟");
        // Sex "0" is expected to show the secret label, not male or female.
        me.put("sex", "0");
        // The birthday is set to 30 years and 2 days ago and stored in seconds; the 2 extra days
        // make sure this year's birthday has already passed, so the age shown is 30 and not 29.
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        born.add(Calendar.DAY_OF_MONTH, -2);
        me.put("birthday", born.getTimeInMillis() / 1000);
        pullDown(own.getView().findViewById(R.id.ptr_refresh));
        idleUntil(() -> texts(own.getView()).contains("张大伟"));
        assertEquals(main.getString(R.string.text_secret), text(own, R.id.tv_sex));
        assertEquals("30", text(own, R.id.tv_age));
    }

    @Test
    public void signInAddsPointsOncePerDay() throws Exception {
        OwnFrag own = openMe();
        // One sign-in raises the points from 1000 to 1005, both on screen and in the users row,
        // where the value is stored as the string "1005"; it also disables the button.
        click(own, R.id.tv_sign_in);
        idleUntil(() -> text(own, R.id.tv_sign_in).equals(main.getString(R.string.text_signin)));
        assertEquals("1005", text(own, R.id.tv_integral_num));
        assertEquals("1005", server.table("users").get(0).get("my_integral"));
        assertFalse(own.getView().findViewById(R.id.tv_sign_in).isEnabled());

        pullDown(own.getView().findViewById(R.id.ptr_refresh));
        // Waits until the profile index is requested again after the registration call, so the
        // checks below see the refreshed state and not the one from before the pull.
        idleUntil(() -> server.requested.lastIndexOf("/user/index/index") > server.requested.indexOf("/user/index/registration"));
        idleUntil(() -> text(own, R.id.tv_sign_in).equals(main.getString(R.string.text_signin)));
        assertFalse(own.getView().findViewById(R.id.tv_sign_in).isEnabled());
        // After the refresh the page is still signed and the points stay at 1005, so a second
        // sign-in in the same day adds nothing.
        assertEquals("1005", text(own, R.id.tv_integral_num));
    }

    @Test
    public void shareAndHotline() throws Exception {
        OwnFrag own = openMe();
        findByText(own.getView(), "分享").performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog share = ShadowDialog.getLatestDialog();
        View root = share.getWindow().getDecorView();
        assertTrue(texts(root).contains("生活管家"));
        root.findViewById(R.id.tv_share).performClick();
        // Sharing starts a chooser that wraps a send intent; the inner intent's text is a fixed
        // line, a newline, then the server's share page URL.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent sent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("社区生活一站式服务，邀请邻居一起来\n" + server.baseUrl() + "/static/share.html",
                sent.getStringExtra(Intent.EXTRA_TEXT));

        click(own, R.id.lin_service_phone);
        // The hotline list is a second dialog, so the wait requires a showing dialog other than
        // share.
        idleUntil(() -> ShadowDialog.getLatestDialog() != share && ShadowDialog.getLatestDialog().isShowing());
        View list = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        idleUntil(() -> findByText(list, "客服热线") != null);
        findByText(list, "客服热线").performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        // The hotline entry starts a dial intent with a tel: URI; no call is placed directly.
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:400-800-6688", dial.getData().toString());
    }

    @Test
    public void hotlineFailureIsTold() throws Exception {
        OwnFrag own = openMe();
        // With the server stopped, the hotline lookup fails and the page is expected to say so in
        // a toast.
        server.stop();
        click(own, R.id.lin_service_phone);
        idleUntil(() -> "暂无客服".equals(ShadowToast.getTextOfLatestToast()));
    }
}
