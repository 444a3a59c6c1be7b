package com.solmeza.shgj.neighbor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.solmeza.shgj.AppTestBase;
import com.solmeza.shgj.R;
import com.solmeza.shgj.main.MainActivity;

import org.robolectric.RuntimeEnvironment;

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
        idleUntil(() -> (social = fragmentOf(main, SocialFrag.class)) != null && social.getView() != null);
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

    static void showsAll(View root, String... s) throws Exception {
        try {
            idleUntil(() -> texts(root).containsAll(java.util.Arrays.asList(s)));
        } catch (AssertionError e) {
            throw new AssertionError("not all of " + java.util.Arrays.toString(s) + " in " + texts(root));
        }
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

    /** Scrolls the list to its last row, as a finger does to load the next page. */
    static void scrollToEnd(View root) throws Exception {
        RecyclerView r = find(root, RecyclerView.class);
        r.scrollToPosition(0);
        idleUntil(() -> true);
        r.scrollBy(0, 100000);
        idleUntil(() -> true);
    }

    /** Taps item i of the praise/comment popup now showing. */
    static void popupItem(int i) throws Exception {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((ViewGroup) p.getContentView()).getChildAt(2 * i).performClick();
    }

    Map<String, Object> last(String table) {
        return server.table(table).get(server.table(table).size() - 1);
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void returnResult(Activity from, Activity finished) {
        shadowOf(from).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }
}
