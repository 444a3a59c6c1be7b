/*
 * Drives the welcome activity through its three start paths under Robolectric and checks which
 * activity it launches next. Each test builds the activity, then polls with idleUntil until a
 * fragment or a started intent appears, because the start work does not finish within the build
 * call. Setting i_guidance to 1 in the ui_display preferences skips the guide. A stored session
 * plus a chat login sends the app to home instead of login. The last test then builds home from
 * the intent the welcome screen produced and visits each tab, checking that the fake server saw
 * the tab's request and the page shows its data.
 */
package com.solmeza.shgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.bellebex.ultimatefram.util.PrefsHelper;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.loginRegister.LoginActivity;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.main.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;


/** The program's start: splash, guide on the first run, then login or the home tabs. */
public class StartTest extends AppTestBase {

    /**
     * Consumes the next started intent from the activity's shadow, so a second call returns the
     * one after it; the waits use peekNextStartedActivity instead, which leaves the intent in
     * place for this call.
     */
    private static Intent nextStarted(Activity a) {
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void firstRunShowsGuideWhoseButtonOpensLogin() throws Exception {
        final WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idleUntil(() -> shownFragment(a) != null);
        assertEquals("GuidanceFrag", shownFragment(a).getClass().getSimpleName());
        assertTrue(server.requested.contains("/user/auth/startScreen"));
        View root = shownFragment(a).getView();
        ViewPager guide = findPager(root);
        // Four guide pages, so index 3 is the last one, where the leaving button is looked for.
        assertEquals(4, guide.getAdapter().getCount());
        guide.setCurrentItem(3);
        // The button's text may only become findable after the page change settles, so this polls
        // instead of searching once.
        idleUntil(() -> findByText(root, a.getString(R.string.text_experience_immediately)) != null);
        View button = findByText(root, a.getString(R.string.text_experience_immediately));
        button.performClick();
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void laterRunWithoutSessionOpensLogin() throws Exception {
        PrefsHelper.putValues("ui_display", new String[]{"i_guidance"}, new Object[]{1});
        final WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }

    @Test
    public void storedSessionOpensHomeWhoseTabsAskTheServer() throws Exception {
        PrefsHelper.putValues("ui_display", new String[]{"i_guidance"}, new Object[]{1});
        storeSession("1");
        HxManager.getInstance().login("13800000000", null);
        final WelcomeActivity a = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent next = nextStarted(a);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Building home from the captured intent keeps whatever extras the welcome screen put on
        // it.
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ViewPager pager = findPager(main.getWindow().getDecorView());
        assertEquals(4, pager.getAdapter().getCount());
        // shopping, service, neighbours and me each ask the server and show its data
        final String[][] tabs = {{"/shop/Index/index", "赣南脐橙"}, {"/service/index/index", "消防安全演练"},
                {"/sns/tweetTwo/index", "晚上七点广场舞，欢迎新朋友加入～"}, {"/user/index/index", "200.00"}};
        for (int tab = 0; tab < 4; tab++) {
            main.selectTab(tab);
            final String[] expected = tabs[tab];
            idleUntil(() -> server.requested.contains(expected[0])
                    && texts(main.getWindow().getDecorView()).contains(expected[1]));
        }
    }
}
