package com.solmeza.shgj.takeout;

import android.app.Activity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.solmeza.shgj.AppTestBase;
import com.solmeza.shgj.R;
import com.solmeza.shgj.main.MainActivity;

import java.util.Map;

/** Starts a screen from the shopping tab's menu, against the takeout seed. */
abstract class ShopMenuTestBase extends AppTestBase {

    @Override
    protected String seedName() {
        return "takeout";
    }

    Activity openMenu(String label) throws Exception {
        return openMenu(label, "1", "13800000000");
    }

    /** Clicks the shopping tab's menu entry with this label and starts the activity it asks for. */
    Activity openMenu(String label, String userid, String mobile) throws Exception {
        MainActivity main = startHome(userid, mobile);
        GridView gv = (GridView) main.findViewById(R.id.gv);
        for (int i = 0; i < gv.getAdapter().getCount(); i++)
            if (label.equals(((Map<?, ?>) gv.getAdapter().getItem(i)).get("text"))) {
                gv.performItemClick(null, i, i);
                return startNext(main);
            }
        throw new AssertionError("no menu entry " + label);
    }

    /** Clicks the nearest view, from this one up, that takes clicks: a list row or a listening view. */
    static void click(View v) {
        while (true) {
            if (v.hasOnClickListeners()) {
                v.performClick();
                return;
            }
            View parent = (View) v.getParent();
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            v = parent;
        }
    }
}
