/*
 * Second step of publishing an event: reuses ApplyDynamicFrag's text box and image list for the
 * introduction and at most one image, then posts them with the first step's fields.
 * onRightClickListener reads the arguments set by ActivityReleaseFrag, uploads the images under
 * file[] and sends the times as seconds. onConnComplete shows a success message and sets RESULT_OK
 * on the activity, and ActivityFrag reloads on RESULT_OK for request 112.
 */
package com.solmeza.shgj.neighbor.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.ParamMap;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.neighbor.dynamic.ApplyDynamicFrag;

import java.util.Map;

public class ActivityReleaseNextFrag extends ApplyDynamicFrag {

    @Override
    public void initEvent(Bundle bundle) {
        super.initEvent(bundle);
        etDynamic.setHint(R.string.text_enter_activity_introduction);
        setFlexTitle(R.string.text_release_activity);
        setFlexRightText(getString(R.string.text_release));
        // Set after super.initEvent, so this limit is the one in place once the base setup has
        // run.
        mImageMaxNum = 1;
    }

    /**
     * Reads neither serverResult nor serviceId; every completed call shows the success message and
     * sets RESULT_OK.
     */
    @Override
    public void onConnComplete(String serverResult, int serviceId, Object[] flags) {
        sendMessage(null, getString(R.string.text_release_success), null, 94208);
        setActivityResult(Activity.RESULT_OK, null);
    }

    @Override
    public void onRightClickListener() {
        Map arg = getArgument(new String[]{"s_address", "s_limit_num", "s_title", "l_start_time", "l_end_time", "l_end_of_reg_time"});

        // Both arrays leave out the last element of mDatum. With three entries, key and entries
        // each hold two, at indexes 0 and 1.
        String[] key = new String[mDatum.size() - 1];
        BitmapMap.BitmapEntry[] entries = new BitmapMap.BitmapEntry[mDatum.size() - 1];

        for (int i = 0; i < key.length; i++) {
            entries[i] = new BitmapMap.BitmapEntry(mDatum.get(i), 200);
        }
        for (int i = 0; i < key.length; i++) {
            key[i] = "file[]";
        }

        // An empty introduction is sent as an empty string rather than left out.
        openUrl(Globals.Session.sessionId + "/sns/event/sendEvent",
                new ParamMap(new String[]{"sess_id", "title", "address", "person_limit", "start_time", "end_time", "deadline", "text"},
                        new String[]{
                                getSessId(),
                                arg.get("s_title").toString(),
                                arg.get("s_address").toString(),
                                arg.get("s_limit_num").toString(),
                                String.valueOf(arg.get("l_start_time")),
                                String.valueOf(arg.get("l_end_time")),
                                String.valueOf(arg.get("l_end_of_reg_time")),
                                TextUtils.isEmpty(etDynamic.getText()) ? "" : etDynamic.getText().toString(),
                        }),
                new BitmapMap(key, entries));
    }
}
