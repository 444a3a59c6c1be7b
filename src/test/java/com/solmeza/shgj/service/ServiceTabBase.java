package com.solmeza.shgj.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
import com.solmeza.shgj.AppTestBase;
import com.solmeza.shgj.R;
import com.solmeza.shgj.main.MainActivity;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.List;

/** Service-tab tests: the home's tab 1, a tile opens ServiceActivity with the frag-jump intent. */
public abstract class ServiceTabBase extends AppTestBase {
    protected MainActivity home;

    @Override
    protected String seedName() {
        return "service";
    }

    /**
     * Like idleUntil, but asks the condition after every task, for a state that lasts only a few
     * tasks (a toast that the next one replaces at once).
     */
    public static void settle(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (System.currentTimeMillis() < deadline) {
            if (main.isIdle()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(50));
                Thread.sleep(10);
            } else {
                main.runOneTask();
                ShadowSystemClock.advanceBy(Duration.ofMillis(2));
            }
            if (condition.call()) return;
        }
        throw new AssertionError("timed out waiting");
    }

    /** The service tab's view, after the home has started for user 1. */
    protected View serviceTab() throws Exception {
        if (home == null) home = startHome("1", "13800000000");
        home.selectTab(1);
        idleUntil(() -> tabFragment().getView() != null);
        return tabFragment().getView();
    }

    protected Fragment tabFragment() {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof ServiceFrag || f instanceof ServiceFrag1) return f;
        throw new AssertionError("no service tab");
    }

    /** Taps the service tile with this name and starts the screen it asks for. */
    protected Activity openTile(String name) throws Exception {
        tapText(serviceTab(), name);
        return startNext(home);
    }

    /** Clicks the view or its nearest clickable parent (a list row, a grid cell). */
    protected static void tap(View v) {
        if (!tryTap(v)) throw new AssertionError("nothing to click: " + v);
    }

    private static boolean tryTap(View v) {
        for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
            if (p.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) p.getParent();
                int pos = list.getPositionForView(p);
                list.performItemClick(p, pos, list.getItemIdAtPosition(pos));
                return true;
            }
            if (p.hasOnClickListeners()) {
                p.performClick();
                return true;
            }
        }
        return false;
    }

    /** Taps the first view showing this text that takes a click (waiting for it to show). */
    protected static void tapText(View root, String text) throws Exception {
        idleUntil(() -> {
            List<View> found = new ArrayList<>();
            allByText(root, text, found);
            for (View v : found) if (tryTap(v)) return true;
            return false;
        });
    }

    private static void allByText(View v, String text, List<View> out) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) allByText(((ViewGroup) v).getChildAt(i), text, out);
    }

    /** Picks an entry of one of the fragment's list dialogs, once it shows. */
    protected static void pick(com.bellebex.ultimatefram.ui.BaseFragment f, int dialog, String item) throws Exception {
        idleUntil(() -> f.findDialog(dialog) != null && f.findDialog(dialog).isShowing());
        tapText(f.findDialog(dialog).getWindow().getDecorView(), item);
    }

    /** A small PNG file, as the camera or the album leaves one. */
    protected static String photo(String name) throws Exception {
        java.io.File f = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(f)) {
            android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888)
                    .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        return f.getAbsolutePath();
    }

    /**
     * Taps the form's add-photo tile, chooses the album and answers the album activity that opens
     * with these files, as the album hands them back.
     */
    protected static void albumPicked(com.bellebex.ultimatefram.ui.BaseFragment f, String... paths) throws Exception {
        android.widget.GridView grid = f.getView().findViewById(R.id.gv);
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        idleUntil(() -> grid.getChildCount() == grid.getAdapter().getCount());
        tap(grid.getChildAt(grid.getChildCount() - 1));
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "从相册选择");
        android.content.Intent album = shadowOf(f.getActivity()).getNextStartedActivity();
        if (!PhotoAlbumActivity.class.getName().equals(album.getComponent().getClassName()))
            throw new AssertionError("not the album: " + album);
        android.content.Intent data = new android.content.Intent();
        data.putStringArrayListExtra("pickImage", new ArrayList<>(java.util.Arrays.asList(paths)));
        shadowOf(f.getActivity()).receiveResult(album, Activity.RESULT_OK, data);
    }

    /** What the screen's web view was given last: its HTML, or else its URL. */
    protected static String web(View root) {
        WebView w = find(root, WebView.class);
        if (w == null) return null;
        ShadowWebView s = shadowOf(w);
        return s.getLastLoadData() != null ? s.getLastLoadData().data : s.getLastLoadedUrl();
    }
}
