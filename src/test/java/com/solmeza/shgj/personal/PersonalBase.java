package com.solmeza.shgj.personal;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import com.solmeza.shgj.AppTestBase;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.personal_center.OwnFrag;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The "me" tab of user 1 and the ways its screens are driven. */
public abstract class PersonalBase extends AppTestBase {

    @Override
    protected String seedName() {
        return "personal";
    }

    MainActivity main;

    OwnFrag openMe() throws Exception {
        main = startHome("1", "13800000000");
        main.selectTab(3);
        idleUntil(() -> own() != null && texts(own().getView()).contains("张伟"));
        return own();
    }

    OwnFrag own() {
        for (Fragment f : main.getSupportFragmentManager().getFragments())
            if (f instanceof OwnFrag) return (OwnFrag) f;
        return null;
    }

    /** Taps an entry of the "me" page and starts the screen it asks for. */
    Activity openFromMe(int id) throws Exception {
        click(own(), id);
        Activity a = startNext(main);
        idleUntil(() -> shownFragment(a) != null);
        return a;
    }

    static <T> T shown(Activity a, Class<T> c) throws Exception {
        idleUntil(() -> c.isInstance(shownFragment(a)));
        return c.cast(shownFragment(a));
    }

    static void click(Fragment f, int id) {
        f.getView().findViewById(id).performClick();
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    static void type(Fragment f, int id, String s) {
        ((EditText) f.getView().findViewById(id)).setText(s);
    }

    static EditText firstEdit(View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                EditText e = firstEdit(((ViewGroup) v).getChildAt(i));
                if (e != null) return e;
            }
        return null;
    }

    static void showsText(Fragment f, String s) throws Exception {
        idleUntil(() -> f.getView() != null && texts(f.getView()).contains(s));
    }

    static void toastSays(String s) throws Exception {
        idleUntil(() -> s.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The showing dialog that shows this text. */
    static Dialog dialogShowing(String s) throws Exception {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(s));
        return ShadowDialog.getLatestDialog();
    }

    static void clickInDialog(Dialog d, String s) throws Exception {
        View root = d.getWindow().getDecorView();
        idleUntil(() -> findByText(root, s) != null);
        findByText(root, s).performClick();
    }

    /** Taps the list row that shows this text, as a finger on the row does. */
    static void clickRow(View root, String s) throws Exception {
        idleUntil(() -> findByText(root, s) != null);
        View v = findByText(root, s);
        while (!(v.getParent() instanceof RecyclerView) && !(v.getParent() instanceof AbsListView))
            v = (View) v.getParent();
        if (v.getParent() instanceof AbsListView) {
            AbsListView l = (AbsListView) v.getParent();
            int pos = l.getPositionForView(v);
            l.performItemClick(v, pos, l.getItemIdAtPosition(pos));
        } else {
            v.performClick();
        }
    }

    static int rowPosition(View root, String s) {
        View v = findByText(root, s);
        while (!(v.getParent() instanceof AbsListView)) v = (View) v.getParent();
        AbsListView l = (AbsListView) v.getParent();
        return l.getPositionForView(v) - (l instanceof android.widget.ListView ? ((android.widget.ListView) l).getHeaderViewsCount() : 0);
    }
}
