package com.solmeza.shgj.neighbor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.solmeza.shgj.AppTestBase;
import com.solmeza.shgj.R;
import com.solmeza.shgj.main.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** User 1 on the neighbours tab, and the ways its screens are driven. */
public abstract class NeighborBase extends AppTestBase {

    @Override
    protected String seedName() {
        return "neighbor";
    }

    MainActivity main;
    SocialFrag social;

    /** The neighbours tab, showing sub-tab 0 (the feed) as it opens. */
    SocialFrag openNeighbours() throws Exception {
        main = startHome("1", "13800000000");
        main.selectTab(2);
        idleUntil(() -> {
            for (Fragment f : main.getSupportFragmentManager().getFragments())
                if (f instanceof SocialFrag && f.getView() != null) social = (SocialFrag) f;
            return social != null;
        });
        return social;
    }

    /** Taps sub-tab i of the neighbours grid and waits for its page. */
    <T extends Fragment> T subTab(int i, Class<T> c) throws Exception {
        GridView grid = find(social.getFlexibleBar(), GridView.class);
        grid.performItemClick(grid.getChildAt(i), i, grid.getAdapter().getItemId(i));
        return child(c);
    }

    <T extends Fragment> T child(Class<T> c) throws Exception {
        idleUntil(() -> c.isInstance(social.getChildFragmentManager().findFragmentById(R.id.content))
                && social.getChildFragmentManager().findFragmentById(R.id.content).getView() != null);
        return c.cast(social.getChildFragmentManager().findFragmentById(R.id.content));
    }

    static <T> T shown(Activity a, Class<T> c) throws Exception {
        idleUntil(() -> c.isInstance(shownFragment(a)) && shownFragment(a).getView() != null);
        return c.cast(shownFragment(a));
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View v, Class<T> c) {
        if (c.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), c);
                if (f != null) return f;
            }
        return null;
    }

    static void showsText(View root, String s) throws Exception {
        try {
            idleUntil(() -> texts(root).contains(s));
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + s + "\" in " + texts(root));
        }
    }

    static void showsAll(View root, String... s) throws Exception {
        try {
            idleUntil(() -> texts(root).containsAll(java.util.Arrays.asList(s)));
        } catch (AssertionError e) {
            throw new AssertionError("not all of " + java.util.Arrays.toString(s) + " in " + texts(root));
        }
    }

    /** The list row (of a RecyclerView or a ListView) that shows this text, scrolled into view. */
    static View row(View root, String s) throws Exception {
        RecyclerView list = find(root, RecyclerView.class);
        int[] next = {0};
        try {
            idleUntil(() -> {
                if (findByText(root, s) != null) return true;
                if (list != null && list.getAdapter().getItemCount() > 0)
                    list.scrollToPosition(next[0]++ % list.getAdapter().getItemCount());
                return false;
            });
        } catch (AssertionError e) {
            throw new AssertionError("no row \"" + s + "\" among " + (list == null ? "-" : list.getAdapter().getItemCount()) + ": " + texts(root));
        }
        View v = findByText(root, s);
        while (!(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof AbsListView))
            v = (View) v.getParent();
        return v;
    }

    /** Waits until the row keyed by a text shows all the others (rows are rebound on reload). */
    static void rowShows(View list, String key, String... s) throws Exception {
        row(list, key);
        try {
            idleUntil(() -> {
                View v = findByText(list, key);
                if (v == null) return false;
                while (!(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof AbsListView))
                    v = (View) v.getParent();
                return texts(v).containsAll(java.util.Arrays.asList(s));
            });
        } catch (AssertionError e) {
            throw new AssertionError("row " + key + " lacks " + java.util.Arrays.toString(s) + ": " + texts(row(list, key)));
        }
    }

    /** Taps the row that shows this text, as a finger on the row does. */
    static void clickRow(View root, String s) throws Exception {
        View v = row(root, s);
        if (v.getParent() instanceof AbsListView) {
            AbsListView l = (AbsListView) v.getParent();
            int pos = l.getPositionForView(v);
            l.performItemClick(v, pos, l.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
    }

    /** Scrolls the list to its last row, as a finger does to load the next page. */
    static void scrollToEnd(View root) throws Exception {
        RecyclerView r = find(root, RecyclerView.class);
        r.scrollToPosition(0);
        idleUntil(() -> true);
        r.scrollBy(0, 100000);
        idleUntil(() -> true);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static void type(View root, int id, String s) {
        ((TextView) root.findViewById(id)).setText(s);
    }

    /** Taps item i of the praise/comment popup now showing. */
    static void popupItem(int i) throws Exception {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) p.getContentView()).getChildAt(2 * i).performClick();
    }

    /** Confirms the alert dialog now showing. */
    static void confirm() throws Exception {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.tv_positive).performClick();
    }

    static void toastSays(String s) throws Exception {
        try {
            idleUntil(() -> ShadowToast.showedToast(s));
        } catch (AssertionError e) {
            throw new AssertionError("no toast \"" + s + "\", last: " + ShadowToast.getTextOfLatestToast());
        }
    }

    void waitRequest(String path) throws Exception {
        idleUntil(() -> server.requested.contains(path));
    }

    Map<String, Object> row(String table, String key, String value) {
        for (Map<String, Object> r : server.table(table))
            if (value.equals(String.valueOf(r.get(key)))) return r;
        return null;
    }

    Map<String, Object> last(String table) {
        return server.table(table).get(server.table(table).size() - 1);
    }

    /** The activity the given one started last, shown. */
    static Activity next(Activity from) throws Exception {
        Activity a = startNext(from);
        idleUntil(() -> shownFragment(a) != null);
        return a;
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void returnResult(Activity from, Activity finished) {
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
