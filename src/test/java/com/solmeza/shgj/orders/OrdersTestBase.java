package com.solmeza.shgj.orders;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bellebex.ultimatefram.view.viewpager.ViewPagerSwitcher;

import com.solmeza.shgj.AppTestBase;
import com.solmeza.shgj.main.MainActivity;

import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.List;


/** Opens the order screens from the "me" tab as the app does, for user 1 of the orders seed. */
@Config(qualifiers = "h1600dp")
public abstract class OrdersTestBase extends AppTestBase {
    protected Activity own;

    @Override
    protected String seedName() {
        return "orders";
    }

    /** Clicks one of OwnFrag's order entries and starts the OwnActivity it asks for. */
    protected Activity openFromMe(int entryId) throws Exception {
        final MainActivity main = startHome("1", "13800000000");
        main.selectTab(3);
        idleUntil(() -> main.findViewById(entryId) != null && server.requested.contains("/user/index/index"));
        main.findViewById(entryId).performClick();
        own = startNext(main);
        return own;
    }

    protected View root() {
        return own.getWindow().getDecorView();
    }

    /** What the user sees: the shown fragment's view, or the current page when it has tabs. */
    protected View scope() {
        View v = shown() == null ? root() : shown().getView();
        ViewPagerSwitcher tabs = find(v, ViewPagerSwitcher.class);
        if (tabs != null) {
            Fragment page = tabs.getFragment(tabs.getCurrentItem());
            if (page != null && page.getView() != null) return page.getView();
        }
        return v;
    }

    /** Taps the tab that shows this title, as a finger does, and waits until the pager shows its page. */
    protected void tab(String title) throws Exception {
        ViewPagerSwitcher tabs = find(shown().getView(), ViewPagerSwitcher.class);
        View t = find(tabs, title);
        if (t == null || !t.performClick()) throw new AssertionError("the tab \"" + title + "\" can't be tapped: " + texts(tabs));
        idleUntil(() -> tabs.getCurrentItem() == tabs.getTitles().indexOf(title));
    }

    /** The visible view that shows exactly this text, or null. */
    protected static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    protected List<String> shownTexts() {
        return texts(scope());
    }

    protected Fragment shown() {
        return shownFragment(own);
    }

    /** Waits until the screen shows this text, then gives its view. */
    protected View waitText(String text) throws Exception {
        try {
            idleUntil(() -> find(scope(), text) != null);
        } catch (AssertionError e) {
            throw new AssertionError("no \"" + text + "\" in " + shown() + ": " + shownTexts() + " " + server.requested);
        }
        return find(scope(), text);
    }

    protected void click(String text) throws Exception {
        waitText(text).performClick();
    }

    /** Clicks the list row (the recycler's child) that shows this text. */
    protected void clickRow(String text) throws Exception {
        View v = waitText(text);
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) v = (View) v.getParent();
        v.performClick();
    }

    /** Clicks the ancestor with this id of the view that shows the text. */
    protected void clickIn(String text, int id) throws Exception {
        View v = waitText(text);
        while (v.getId() != id) v = (View) v.getParent();
        v.performClick();
    }

    /** Clicks the view with this id inside the list row that shows the text. */
    protected void clickInRow(String text, int id) throws Exception {
        View v = waitText(text);
        while (!(v.getParent() instanceof android.support.v7.widget.RecyclerView)) v = (View) v.getParent();
        v.findViewById(id).performClick();
    }

    protected int count(String path) {
        int n = 0;
        for (String p : new java.util.ArrayList<>(server.requested)) if (p.equals(path)) n++;
        return n;
    }

    protected void waitRequest(String path) throws Exception {
        try {
            idleUntil(() -> server.requested.contains(path));
        } catch (AssertionError e) {
            throw new AssertionError("no " + path + " from " + shown() + " (toast " + ShadowToast.getTextOfLatestToast() + "): " + shownTexts());
        }
    }

    /** Clicks the item of the shown grid or list (by id) whose view shows this text. */
    protected void clickItem(int listId, String text) throws Exception {
        View item = waitText(text);
        android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) scope().findViewById(listId);
        while (item.getParent() != list) item = (View) item.getParent();
        int position = list.getPositionForView(item);
        list.performItemClick(item, position, list.getItemIdAtPosition(position));
    }
}
