package com.solmeza.shgj;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.EditText;

import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.main.WelcomeActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The program's start (README): runs WelcomeActivity against the backend stand-in and its shipped
 * seed, goes through the guide and the login of the seed's first user, opens each home tab and
 * prints every screen it reaches. Run alone: mvn test -Dtest=StartProgram
 */
public class StartProgram extends AppTestBase {

    /** Prints the activity, its shown fragment (on the home screen: the selected tab) and its texts. */
    private static void print(Activity a) {
        Fragment shown = null;
        for (Fragment f : ((android.support.v4.app.FragmentActivity) a).getSupportFragmentManager().getFragments())
            if (f.isVisible() && f.getUserVisibleHint()) shown = f;
        System.out.println("== " + a.getClass().getSimpleName()
                + (shown == null ? "" : " / " + shown.getClass().getSimpleName()));
        System.out.println("   " + texts(shown == null ? a.getWindow().getDecorView() : shown.getView()));
    }

    @Test
    public void start() throws Exception {
        final WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        print(welcome);
        idleUntil(() -> shownFragment(welcome) != null);
        findPager(welcome.getWindow().getDecorView()).setCurrentItem(3);
        idleUntil(() -> findByText(welcome.getWindow().getDecorView(),
                welcome.getString(R.string.text_experience_immediately)) != null);
        print(welcome);
        findByText(welcome.getWindow().getDecorView(),
                welcome.getString(R.string.text_experience_immediately)).performClick();

        final Activity login = startNext(welcome);
        print(login);
        ((EditText) login.findViewById(R.id.et_account)).setText("13800000000");
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        idleUntil(() -> org.robolectric.Shadows.shadowOf(login).peekNextStartedActivity() != null);

        final MainActivity main = (MainActivity) startNext(login);
        for (int tab = 0; tab < 4; tab++) {
            main.selectTab(tab);
            idleUntil(() -> true);
            print(main);
        }
        System.out.println("== server was asked: " + server.requested);
    }
}
