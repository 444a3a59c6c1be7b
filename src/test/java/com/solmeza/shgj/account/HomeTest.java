/*
 * Checks the home activity's tab bar and back-key handling, and that logging in ends with the push
 * token saved both locally and on the server. The first test reaches home through startHome. It
 * drives the tabs by clicking the bar items rather than the pager, then checks the pager position,
 * the page class and the highlight colour. The second test goes through the real login screen and
 * starts the activity it launched. It then compares the token in the xg_stub preferences with the
 * stored xg_info preference and with the server's user row.
 */
package com.solmeza.shgj.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.solmeza.shgj.R;
import com.solmeza.shgj.loginRegister.LoginActivity;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.neighbor.SocialFrag;
import com.solmeza.shgj.personal_center.OwnFrag;
import com.solmeza.shgj.service.ServiceFrag;
import com.solmeza.shgj.shopping.ShoppingFrag;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** The home screen: its four tabs, leaving by back twice, and the push token upload. */
public class HomeTest extends AccountTestBase {

    /**
     * Set by each test before tab() is called; tab() dereferences it, so it must be assigned
     * first.
     */
    MainActivity main;

    /** The tab's title in the navigation bar (a page may show the same word). */
    TextView tab(int title) {
        // Relies on the layout placing the title row as the last child of the pager's parent; a
        // change there breaks every tab lookup.
        LinearLayout bar = (LinearLayout) findPager(main.getWindow().getDecorView()).getParent();
        return (TextView) findByText(bar.getChildAt(bar.getChildCount() - 1), main.getString(title));
    }

    @Test
    public void tabsSwitchAndBackTwiceWithinTwoSecondsLeaves() throws Exception {
        main = startHome("1", "13800000000");
        ViewPager pager = findPager(main.getWindow().getDecorView());
        int[] titles = {R.string.text_shopping, R.string.text_service, R.string.text_social, R.string.text_own};
        Class<?>[] pages = {ShoppingFrag.class, ServiceFrag.class, SocialFrag.class, OwnFrag.class};
        int selected = main.getResources().getColor(R.color.c_18b4ed);
        // Each index differs from the one before it, so every assertion follows a real switch
        // rather than a click on the page already shown.
        for (int i : new int[]{2, 0, 3, 1}) {
            ((View) tab(titles[i]).getParent()).performClick();
            // Flushes the main looper so the page change and the colour update run before the
            // asserts.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            assertEquals(pages[i], ((FragmentPagerAdapter) pager.getAdapter()).getItem(i).getClass());
            assertEquals(selected, tab(titles[i]).getCurrentTextColor());
        }

        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        waitToast(main.getString(R.string.text_press_again_to_exit));
        assertFalse(main.isFinishing());
        // 2100 ms is past the two-second window, so the next press counts as a first press again
        // and only shows the toast.
        Thread.sleep(2100);
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        waitToast(main.getString(R.string.text_press_again_to_exit));
        assertFalse(main.isFinishing());
        // This press comes right after the previous one, inside the window, so this time the
        // activity finishes.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(main.isFinishing());
    }

    @Test
    public void pushTokenIsStoredAndSentToTheServerAfterLogin() throws Exception {
        final LoginActivity a = logIn("13800000000", "123456");
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        main = (MainActivity) startNext(a);
        idleUntil(() -> server.requested.contains("/user/Userinfo/updateDevice"));
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("xg_stub", Context.MODE_PRIVATE).getString("token", null);
        assertEquals(token, prefs("xg_info", "s_xg_token").get("s_xg_token"));
        Map<String, Object> me = user("13800000000");
        assertEquals(token, me.get("token"));
        assertEquals("android", me.get("device_type"));
    }
}
