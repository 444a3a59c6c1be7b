/*
 * Shared base for the personal-center tests: it selects the "personal" seed, opens the "me" tab of
 * user 1 in MainActivity and offers short helpers that act on fragment views, by id or by shown
 * text. openMe must run first, since the main field it sets is used by own, by openFromMe and by
 * the tests. Helpers that look for text or dialogs wait through idleUntil before acting. click,
 * text and type act at once and expect the view to exist already.
 */
package com.solmeza.shgj.personal;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.ultimatefram.view.listview.SwipeMenuTypes.SwipeListView;
import com.solmeza.shgj.AppTestBase;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.personal_center.OwnFrag;

import org.robolectric.shadows.ShadowDialog;

/** The "me" tab of user 1 and the ways its screens are driven. */
public abstract class PersonalBase extends AppTestBase {

    @Override
    protected String seedName() {
        // Selects the "personal" data set for the base class.
        return "personal";
    }

    /**
     * Set by openMe and null until it has run.
     */
    MainActivity main;

    OwnFrag openMe() throws Exception {
        // Logs in as user 1 and selects tab 3, the "me" tab. The wait for the seeded user's name
        // makes sure the profile data has loaded, not just the fragment.
        main = startHome("1", "13800000000");
        main.selectTab(3);
        idleUntil(() -> own() != null && texts(own().getView()).contains("张伟"));
        return own();
    }

    OwnFrag own() {
        // Looked up again on each call, so it always follows the OwnFrag that main hosts at that
        // moment.
        return fragmentOf(main, OwnFrag.class);
    }

    /** Taps an entry of the "me" page and starts the screen it asks for. */
    Activity openFromMe(int id) throws Exception {
        // The click makes main ask for an activity, startNext brings it up, and the wait makes
        // sure it shows a fragment before it is returned.
        click(own(), id);
        Activity a = startNext(main);
        idleUntil(() -> shownFragment(a) != null);
        return a;
    }

    static void click(Fragment f, int id) {
        // There is no wait here, so the fragment's view and the target view must already exist.
        f.getView().findViewById(id).performClick();
    }

    static String text(Fragment f, int id) {
        // The id must belong to a TextView or one of its subclasses, or the cast fails.
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static void type(Fragment f, int id, String s) {
        ((EditText) f.getView().findViewById(id)).setText(s);
    }

    static void showsText(Fragment f, String s) throws Exception {
        // Also waits for the fragment's view to exist, so it can be called right after a fragment
        // is asked for.
        idleUntil(() -> f.getView() != null && texts(f.getView()).contains(s));
    }

    /** The showing dialog that shows this text. */
    static Dialog dialogShowing(String s) throws Exception {
        // Only the latest dialog is checked; an older dialog with the same text does not count.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(s));
        return ShadowDialog.getLatestDialog();
    }

    static void clickInDialog(Dialog d, String s) throws Exception {
        View root = d.getWindow().getDecorView();
        // Waits for the text, since a dialog's content can fill in after the dialog shows.
        idleUntil(() -> findByText(root, s) != null);
        findByText(root, s).performClick();
    }

    /** Swipes the row left until its menu shows, then taps the menu's first button (delete). */
    static void swipeAndTapMenu(View root, String title) {
        // Climbs to the list's direct child so that its position can be used as list coordinates
        // for the touch events.
        View row = findByText(root, title);
        while (!(row.getParent() instanceof SwipeListView)) row = (View) row.getParent();
        SwipeListView list = (SwipeListView) row.getParent();
        // x is 10 px inside the row's right edge and y is the row's vertical middle, both in the
        // list's coordinates because the row is a direct child.
        float x = row.getRight() - 10, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // One down, then five moves 20 ms apart, each 60 px further left (ending at x - 300), then
        // an up at x - 300 after 120 ms, together make a left swipe.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 5; i++)
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x - i * 60, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x - 300, y, 0));
        // the menu now fills the strip at the row's right end
        list.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 500, MotionEvent.ACTION_DOWN, x, y, 0));
        // This second tap, at the original x, 500 ms later, with down and up 50 ms apart, lands on
        // the menu's first button.
        list.dispatchTouchEvent(MotionEvent.obtain(t + 500, t + 550, MotionEvent.ACTION_UP, x, y, 0));
    }
}
