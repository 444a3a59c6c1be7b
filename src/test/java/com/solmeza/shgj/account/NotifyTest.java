/*
 * Simulates a tap on a push notification by building the notify activity with the push library's
 * click extras. The custom content is JSON naming a fragment class and its arguments. open()
 * assembles that JSON and waits until a fragment is shown. The agreement test checks that the
 * arguments become parallel keys and values arrays with the stored session id appended, and that
 * the page loads the agreement into a WebView. The promotion test checks that its arguments reach
 * the fragment as given, and that the fragment builds the page URL from the id and the session.
 */
package com.solmeza.shgj.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import com.solmeza.shgj.common.NotifyActivity;
import com.solmeza.shgj.personal_center.UserAgreementFrag;
import com.solmeza.shgj.shopping.ShopPromotionDetailFrag;
import com.tencent.android.tpush.XGPushManager;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A click on a push notification opens the fragment its custom content names. */
public class NotifyTest extends AccountTestBase {

    NotifyActivity open(String fragment, String arguments) throws Exception {
        // The arguments string is pasted in raw, so it must already be a valid JSON object;
        // fragment must be a fully qualified class name.
        Intent click = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), NotifyActivity.class)
                .putExtra(XGPushManager.EXTRA_CLICK_TITLE, "社区通知")
                .putExtra(XGPushManager.EXTRA_CLICK_CONTENT, "点击查看")
                .putExtra(XGPushManager.EXTRA_CLICK_CUSTOM_CONTENT,
                        "{\"android\":{\"class\":\"" + fragment + "\",\"arguments\":" + arguments + "}}");
        final NotifyActivity a = Robolectric.buildActivity(NotifyActivity.class, click).setup().get();
        idleUntil(() -> shownFragment(a) != null);
        return a;
    }

    @Test
    public void agreementPushOpensThePageWithTheSession() throws Exception {
        storeSession("1");
        String sessId = prefs("app_info", "s_sess_id").get("s_sess_id").toString();
        final NotifyActivity a = open(UserAgreementFrag.class.getName(),
                "{\"s_title\":\"通知\",\"s_url\":\"" + server.baseUrl() + "/user/aboutus/agreement\",\"type\":\"1\"}");
        assertEquals(UserAgreementFrag.class, shownFragment(a).getClass());
        Bundle args = shownFragment(a).getArguments();
        assertEquals("通知", args.getString("s_title"));
        assertArrayEquals(new String[]{"type", "sess_id"}, args.getStringArray("keys"));
        // The type value comes from the push arguments and sess_id from the stored preferences, in
        // the same order as the keys.
        assertArrayEquals(new String[]{"1", sessId}, args.getStringArray("values"));
        idleUntil(() -> texts(shownFragment(a).getView()).contains("用户协议"));
        assertTrue(server.requested.contains("/user/aboutus/agreement"));
        assertTrue(shadowOf(find(shownFragment(a).getView(), WebView.class)).getLastLoadData().data.contains("欢迎使用生活管家"));
    }

    @Test
    public void otherPushPassesItsArgumentsAsTheyAre() throws Exception {
        storeSession("1");
        String sessId = prefs("app_info", "s_sess_id").get("s_sess_id").toString();
        String page = server.baseUrl() + "/static/promotion.html";
        final NotifyActivity a = open(ShopPromotionDetailFrag.class.getName(),
                "{\"s_id\":\"7\",\"s_title\":\"双十二全场满减\",\"s_url\":\"" + page + "\"}");
        assertEquals(ShopPromotionDetailFrag.class, shownFragment(a).getClass());
        assertTrue(texts(shownFragment(a).getView()).contains("双十二全场满减"));
        // Example: the s_id of 7 becomes id=7, followed by sess_id with the stored session, both
        // appended as a query to the page URL.
        assertEquals(page + "?id=7&sess_id=" + sessId, shadowOf(find(shownFragment(a).getView(), WebView.class)).getLastLoadedUrl());
    }
}
