/*
 * Last step of publishing an event. It reuses the image list mDatum and the text field etDynamic
 * from ActivityReleaseNextFrag, and the arguments set by GovernmentActivityReleaseFrag. It sends
 * the event fields with the images as a multipart upload, and on completion shows a success
 * message and sets RESULT_OK for GovernmentActivityFrag.
 */
package com.solmeza.shgj.service.governemnt;

import android.app.Activity;
import android.text.TextUtils;

import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.ParamMap;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.neighbor.activity.ActivityReleaseNextFrag;

import java.util.Map;

public class GovernmentActivityReleaseNextFrag extends ActivityReleaseNextFrag {


    @Override
    public void onRightClickListener() {
        Map<String, Object> map = getArgument(new String[]{"s_address", "s_limit_num", "s_title", "l_start_time", "l_end_time",
                "l_end_of_reg_time"});
        // Every mDatum entry except the last is uploaded. For example, size 4 gives 3 files, all
        // sent under the same "file[]" name.
        String[] paramsName = new String[mDatum.size() - 1];
        BitmapMap.BitmapEntry[] bitmapEntries = new BitmapMap.BitmapEntry[mDatum.size() - 1];
        for (int i = 0; i < paramsName.length; i++) {
            bitmapEntries[i] = new BitmapMap.BitmapEntry(mDatum.get(i), 200);
        }
        for (int i = 0; i < paramsName.length; i++) {
            paramsName[i] = "file[]";
        }

        // The three times already arrive in seconds, and an empty description is sent as "".
        openUrl(Globals.Session.sessionId + "/government/event/sendEvent",
                new ParamMap(new String[]{"sess_id", "title", "address", "person_limit", "start_time", "end_time", "deadline",
                        "text"},
                        new String[]{getSessId(), map.get("s_title").toString(), map.get("s_address").toString(),
                                map.get("s_limit_num").toString(), String.valueOf(map.get("l_start_time")),
                                String.valueOf(map.get("l_end_time")), String.valueOf(map.get("l_end_of_reg_time")),
                                TextUtils.isEmpty(etDynamic.getText()) ? "" : etDynamic.getText().toString()}),
                new BitmapMap(paramsName, bitmapEntries));
    }

    @Override
    public void onConnComplete(String bodyString, int id, Object... datas) {
            // The request id and the response body are not checked, so any completed request
            // counts as published.
            sendMessage(null, getString(R.string.text_release_success), null, 94208);
            setResult(Activity.RESULT_OK, GovernmentActivityFrag.class.getSimpleName(), 0);
    }


}
