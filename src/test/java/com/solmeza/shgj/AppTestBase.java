package com.solmeza.shgj;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.PrefsHelper;
import com.bellebex.ultimatefram.view.popup.TimePickerPopup;
import com.bellebex.ultimatefram.view.wheel.WheelView;
import com.solmeza.backend.BackendServer;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/** Starts the backend stand-in with the test's seed and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer server;

    /** The seed: a resource under src/test/resources/seed/, or null for the shipped one. */
    protected String seedName() {
        return null;
    }

    @Before
    public void startBackend() throws Exception {
        String name = seedName();
        InputStream in = name == null ? BackendServer.shippedSeed()
                : getClass().getResourceAsStream("/seed/" + name + ".json");
        server = new BackendServer(in).start(0);
        Globals.Session.sessionId = server.baseUrl();
        // the chat stand-in reaches the server at the base_url setting
        setConfig("base_url", server.baseUrl());
        // a new start here keeps the statics of the last test: FileProvider's roots and FileUtils'
        // cache folder are taken again from this test's folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Field files = FileUtils.class.getDeclaredField("instance");
        files.setAccessible(true);
        files.set(null, null);
        FileUtils.getInstance();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /**
     * Runs the main looper, moving its clock on 50 ms a turn, until the condition holds
     * (requests answer on other threads).
     */
    public static void idleUntil(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.call()) return;
            Thread.sleep(10);
        }
        throw new AssertionError("timed out waiting");
    }

    /** Changes one of the app's meta-data settings (read by CameraUtils) before the home starts. */
    public static void setConfig(String key, Object value) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        for (ApplicationInfo info : new ApplicationInfo[]{
                shadowOf(pm).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo,
                app.getApplicationInfo(), pm.getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)}) {
            if (info.metaData == null) continue;
            if (value instanceof Boolean) info.metaData.putBoolean(key, (Boolean) value);
            else info.metaData.putString(key, String.valueOf(value));
        }
        if (!String.valueOf(value).equals(CameraUtils.getConfigString(app, key)))
            throw new AssertionError("setting not taken: " + key + " = " + CameraUtils.getConfigString(app, key));
    }

    /** The fragment of this class that the activity holds (a home tab's page), or null. */
    public static <T extends Fragment> T fragmentOf(FragmentActivity a, Class<T> c) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (c.isInstance(f)) return c.cast(f);
        return null;
    }

    /** A stored session for the seed's user, as a login leaves it. */
    protected void storeSession(String userid) {
        PrefsHelper.putValues("app_info", new String[]{"s_sess_id", "s_userid"},
                new Object[]{server.openSession(userid), userid});
    }

    /** The home screen as the start leaves it for a logged-in user (session and chat account). */
    protected MainActivity startHome(String userid, String mobile) throws Exception {
        PrefsHelper.putValues("ui_display", new String[]{"i_guidance"}, new Object[]{1});
        storeSession(userid);
        PrefsHelper.putValues("user_info", new String[]{"s_account"}, new Object[]{mobile});
        HxManager.getInstance().login(mobile, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Starts the activity that the given one asked for last, with the intent it sent. */
    public static Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) throw new AssertionError("no activity started");
        try {
            Class<? extends Activity> c = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(c, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The view that shows exactly this text, or null. */
    public static View findByText(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = findByText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** The first ViewPager in the tree, or null. */
    public static ViewPager findPager(View v) {
        return find(v, ViewPager.class);
    }

    /** The first view of this class in the tree, or null. */
    public static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return c.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), c);
                if (f != null) return f;
            }
        return null;
    }

    /** The fragment now shown in the activity's content. */
    public static Fragment shownFragment(Activity activity) {
        Fragment shown = null;
        for (Fragment f : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
            if (f != null && f.isVisible()) shown = f;
        return shown;
    }

    /** Waits until the activity shows a fragment of just this class (not a subclass) and gives it. */
    public static <T> T shown(Activity a, Class<T> c) throws Exception {
        idleUntil(() -> shownFragment(a) != null && shownFragment(a).getClass() == c);
        return c.cast(shownFragment(a));
    }

    /** Waits until the activity shows the fragment of this simple class name. */
    public static Fragment shown(Activity a, String name) throws Exception {
        idleUntil(() -> shownFragment(a) != null && shownFragment(a).getClass().getSimpleName().equals(name));
        return shownFragment(a);
    }

    /** The view of the fragment the activity shows. */
    public static View page(Activity a) {
        return shownFragment(a).getView();
    }

    /** The activity the given one started last, shown. */
    public static Activity next(Activity from) throws Exception {
        Activity a = startNext(from);
        idleUntil(() -> shownFragment(a) != null);
        return a;
    }

    /** Waits until the tree shows this text. */
    public static void showsText(View root, String s) throws Exception {
        try {
            idleUntil(() -> texts(root).contains(s));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + s + "\" in " + texts(root));
        }
    }

    /** The list row (of a RecyclerView or a ListView) that shows this text, scrolled into view. */
    public static View row(View root, String s) throws Exception {
        RecyclerView list = find(root, RecyclerView.class);
        int[] next = {0};
        try {
            idleUntil(() -> {
                if (findByText(root, s) != null) return true;
                if (list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0)
                    list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no row \"" + s + "\" among " + (list == null || list.getAdapter() == null ? "-" : list.getAdapter().getItemCount()) + ": " + texts(root));
        }
        View v = findByText(root, s);
        while (!(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof AbsListView))
            v = (View) v.getParent();
        return v;
    }

    /** Taps the row that shows this text, as a finger on the row does. */
    public static void clickRow(View root, String s) throws Exception {
        View v = row(root, s);
        if (v.getParent() instanceof AbsListView) {
            AbsListView l = (AbsListView) v.getParent();
            int pos = l.getPositionForView(v);
            l.performItemClick(v, pos, l.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    public static void type(View root, int id, String s) {
        ((TextView) root.findViewById(id)).setText(s);
    }

    /** Clicks a button of the dialog shown last. */
    public static void clickDialog(int id) throws Exception {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(id).performClick();
    }

    /** Confirms the alert dialog now showing. */
    public static void confirm() throws Exception {
        clickDialog(R.id.tv_positive);
    }

    /** Waits until the latest toast says this (messages reach the toast through the main looper). */
    public static void toastSays(String s) throws Exception {
        try {
            idleUntil(() -> s.equals(ShadowToast.getTextOfLatestToast()));
        } catch (AssertionError e) {
            throw new AssertionError("toast \"" + ShadowToast.getTextOfLatestToast() + "\", not \"" + s + "\"");
        }
    }

    protected void waitRequest(String path) throws Exception {
        idleUntil(() -> server.requested.contains(path));
    }

    /** The backend's row of the table whose key has this value, or null. */
    protected Map<String, Object> row(String table, String key, String value) {
        for (Map<String, Object> r : server.table(table))
            if (value.equals(String.valueOf(r.get(key)))) return r;
        return null;
    }

    /** Taps the fragment's bar button as a finger does: it must show, be enabled and have a listener. */
    public static void tapBar(BaseFragment f, boolean right) {
        View b = f.getFlexibleBar().findViewById(right ? android.R.id.text2 : android.R.id.text1);
        if (!b.isShown() || !b.isEnabled() || !b.performClick())
            throw new AssertionError("the bar's " + (right ? "right" : "left") + " button can't be tapped");
    }

    /**
     * Pulls the view down as a finger does: short drags (too short to start a refresh) while what it
     * holds is scrolled down, then one long drag from its top, held still before the finger lifts
     * so nothing flings.
     */
    public static void pullDown(View v) {
        for (int i = 0; i < 100 && scrolledDown(v); i++) drag(v, 60);
        drag(v, v.getHeight() * 3 / 4);
    }

    private static void drag(View v, int dy) {
        float x = v.getWidth() / 2f, y = v.getHeight() / 8f;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    private static boolean scrolledDown(View v) {
        if (v.canScrollVertically(-1)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (scrolledDown(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    /**
     * Taps a time field, turns the visible wheels of the picker that shows to this moment and
     * confirms.
     */
    public static void pickTime(View field, Date when) {
        field.performClick();
        TimePickerPopup popup = (TimePickerPopup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (!popup.isShowing()) throw new AssertionError("no time picker");
        Calendar c = Calendar.getInstance();
        c.setTime(when);
        int[] wheels = {R.id.year, R.id.month, R.id.day, R.id.hour, R.id.min};
        int[] items = {c.get(Calendar.YEAR) - 1950, c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH) - 1,
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
        for (int i = 0; i < wheels.length; i++) {
            WheelView wheel = popup.getContentView().findViewById(wheels[i]);
            if (wheel.getVisibility() == View.VISIBLE) wheel.setCurrentItem(items[i]);
        }
        popup.getContentView().findViewById(R.id.tv_submit).performClick();
    }

    /** The text at a URL: a page the backend serves, a file downloaded from it. */
    public static String served(String url) throws Exception {
        try (InputStream in = new java.net.URL(url).openStream()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toString("UTF-8");
        }
    }

    /** Every text that the view tree shows. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                collect(((ViewGroup) v).getChildAt(i), out);
    }
}
