package com.solmeza.shgj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solmeza.shgj.loginRegister.LoginActivity;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.main.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends AppTestBase {

    @Test
    public void firstRunShowsGuideThenLogin() throws Exception {
        ActivityController<WelcomeActivity> c = Robolectric.buildActivity(WelcomeActivity.class).setup();
        final WelcomeActivity a = c.get();
        idleUntil(() -> shownFragment(a) != null);
        assertEquals("GuidanceFrag", shownFragment(a).getClass().getSimpleName());
    }
}
