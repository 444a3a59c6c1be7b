package com.solmeza.shgj.shopping;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.solmeza.shgj.AppTestBase;
import com.solmeza.shgj.R;
import com.solmeza.shgj.main.MainActivity;

import org.robolectric.RuntimeEnvironment;

/** Starts shopping screens from the shopping tab, with the shopping seed. */
public abstract class ShoppingTestBase extends AppTestBase {
    protected MainActivity main;

    @Override
    protected String seedName() {
        return "shopping";
    }

    /** The shopping tab of user 1, once the server's home data is shown. */
    protected View home() throws Exception {
        main = startHome("1", "13800000000");
        final View root = main.getWindow().getDecorView();
        idleUntil(() -> texts(root).contains("赣南脐橙"));
        return root;
    }

    /** The shopping tab's fragment. */
    protected ShoppingFrag homeFrag() {
        ShoppingFrag f = fragmentOf(main, ShoppingFrag.class);
        if (f == null) throw new AssertionError("no shopping tab");
        return f;
    }

    /** Taps a menu entry of the shopping home and starts the screen it asks for. */
    protected Activity openMenu(int index) throws Exception {
        GridView menu = (GridView) home().findViewById(R.id.gv);
        menu.performItemClick(null, index, 0);
        return startNext(main);
    }

    public static View rootOf(Activity a) {
        return a.getWindow().getDecorView();
    }

    /** Waits until some shown text contains the part. */
    public static void waitForPart(final View root, final String part) throws Exception {
        idleUntil(() -> texts(root).stream().anyMatch(t -> t.contains(part)));
    }

    /** The nearest view around the one showing the text that holds a view with this id. */
    public static View near(View root, String text, int id) {
        View v = findByText(root, text);
        while (v != null && v.findViewById(id) == null)
            v = v.getParent() instanceof View ? (View) v.getParent() : null;
        if (v == null) throw new AssertionError("no " + text);
        return v.findViewById(id);
    }

    /** The popup shown last, laid out so its grid binds its cells. */
    protected static View popup() throws Exception {
        idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != null
                && shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View v = p.getContentView();
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        v.layout(0, 0, 1080, v.getMeasuredHeight());
        return v;
    }
}
