/*
 * Shows one event's details and lets the user sign up for it or cancel. The event id comes from
 * the "s_id" argument. openUrl fetches the details under the default request id, and the final
 * branch of onConnComplete fills the views from that response. A click on tv_status sends a
 * register request (id 1) or a cancel request (id 2), chosen by isJoin. Each success reloads the
 * details and sets RESULT_OK, so the list that opened this screen with request code 0 reloads too.
 */
package com.solmeza.shgj.service.governemnt;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

public class GovernmentActivityDetailsFrag extends BaseNetFragment implements View.OnClickListener {


    /**
     * Set from is_join on every details load and flipped after each register or cancel success.
     * onClick reads it to pick the cancel request (id 2) or the register request (id 1).
     */
    private boolean isJoin;

    @Override
    public int setContentView() {
        return R.layout.lay_activity_detail;
    }

    @Override
    public void initView() {

    }

    @Override
    public void initEvent(Bundle saveInstanceState) {
        setOnFlexibleClickListener();
        setFlexTitle("活动详情");

        super.initEvent(saveInstanceState);
        // Routes taps on the status button to onClick below.
        setOnClick(this, R.id.tv_status);
    }

    @Override
    public void onConnComplete(String bodyString, int id, Object... datas) {
        // Ids 1 and 2 come from the requests sent in onClick. The button text and isJoin change at
        // once, while openUrl re-fetches the details so the count and the joined people catch up.
        if (id == 1) {
            openUrl();
            setText(R.id.tv_status, "取消报名");
            isJoin = true;
            // GovernmentActivityFrag started this screen with request code 0 and reloads its list
            // when it gets RESULT_OK.
            setResultCode(Activity.RESULT_OK);
        } else if (id == 2) {
            openUrl();
            setText(R.id.tv_status, "报名");
            isJoin = false;
            setResultCode(Activity.RESULT_OK);
        } else {
            // The details response has two parts: eventDetail for the event itself and join_people
            // for the attendee list.
            Map<String, Object> wholeMap = JsonUtils.parseMapWithKeys(bodyString, new String[]{"eventDetail", "join_people"});
            String[] keys = new String[]{"is_join", "eventid", "userid", "title", "address", "content", "person_limit",
                    "start_time", "end_time", "create_time", "deadline", "attend_count", "nickname","by_me","person_limit"};
            Map<String, Object> map = JsonUtils.parseMapWithKeys(wholeMap.get("eventDetail"), keys);


            // Fields are read by their index in keys. For example, keys[3] is "title", keys[12] is
            // "nickname" (shown in tv_company), keys[4] is "address" and keys[11] is
            // "attend_count".
            setText(R.id.tv_project_name, map.get(keys[3]));
            setText(R.id.tv_company, map.get(keys[12]));
            setText(R.id.tv_address, map.get(keys[4]));
            setText(R.id.tv_name_num, map.get(keys[11]) + "人");
            // start_time (keys[7]) and end_time (keys[8]) are in seconds, and
            // DateUtils2.formatSeconds formats them. tv_organization shows the end time.
            setText(R.id.tv_show_time, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get(keys[7]))), "yyyy年MM月dd日 HH:mm"));
            setText(R.id.tv_organization, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get(keys[8]))), "yyyy年MM月dd日 HH:mm"));

            // is_join is cast to Integer, and 1 means joined. The chained assignment updates the
            // isJoin field as well.
            boolean joined = isJoin = ((Integer) map.get(keys[0])) == 1;
            // This text may be replaced just below. The checks run in order: an end time already
            // past shows "已结束", a past deadline shows "报名截止", and both also disable the button.
            // Otherwise by_me equal to 1 hides the button, and any other value shows it.
            setText(R.id.tv_status, !joined ? "报名" : "取消报名");

           // server times are in seconds
           if(Long.valueOf(map.get(keys[8]).toString())*1000<System.currentTimeMillis()){
               setText(R.id.tv_status, "已结束");
               setEnable(R.id.tv_status,false);
           }else if(Long.valueOf(map.get("deadline").toString())*1000<System.currentTimeMillis()){
               setText(R.id.tv_status, "报名截止");
               setEnable(R.id.tv_status,false);
           }else if(map.get(keys[13]).equals(1)){
               setViewVisible(R.id.tv_status, View.GONE);
           }else{
               setViewVisible(R.id.tv_status, View.VISIBLE);
           }

            // content is itself a JSON object with text and images, and only its text is shown
            // here.
            Map<String, Object> contentMap = JsonUtils.parseMapWithKeys(map.get(keys[5]), new String[]{"text", "images"});
            setText(R.id.tv_content, contentMap.get("text"));

            GridView gridView = (GridView) findViewById(R.id.gv);

            String[] joinPeopleKeys = new String[]{"nickname", "photo", "age", "sex", "mobile"};
            // Each attendee map carries a photo, and the adapter below displays only that photo.
            List<Map<String, Object>> joinPeople = JsonUtils.parseListWithKeys(wholeMap.get("join_people"), joinPeopleKeys);

            // An empty join_people list clears any earlier adapter.
            if (!ValueUtils.isListEmpty(joinPeople))
                gridView.setAdapter(new JoinPeopleAdapter(getActivity(), joinPeople, R.layout.lay_simple_round_imageview));
            else
                gridView.setAdapter(null);

            ((ScrollView) getContentView()).smoothScrollTo(0, 0);
        }

    }

    @Override
    public boolean isShowProgress(int id) {
        // Register (1) and cancel (2) requests show the progress indicator, and every other id
        // defers to the base class.
        return id == 1 || id == 2 || super.isShowProgress(id);
    }

    @Override
    public void openUrl() {
        // Sends no request id, so the response is handled by the details branch of onConnComplete.
        openUrl(Globals.Session.sessionId + "/government/event/eventDetail",
                new ParamMap(new String[]{"sess_id", "event_id"}, new String[]{getSessId(), getArguments().getString("s_id")}));
    }

    @Override
    public void onClick(View view) {
        if (isJoin) {
            openUrl(Globals.Session.sessionId + "/government/event/cancel",
                    new ParamMap(new String[]{"sess_id", "event_id"}, new String[]{getSessId(), getArguments().getString("s_id")}), 2);
        } else {
            openUrl(Globals.Session.sessionId + "/government/event/register",
                    new ParamMap(new String[]{"sess_id", "event_id"}, new String[]{getSessId(), getArguments().getString("s_id")}), 1);
        }
    }

    /**
     * Renders each attendee as an image: the item's root view is the ImageView itself, resized to
     * 136 and loaded over HTTP from the attendee's photo value.
     */
    private class JoinPeopleAdapter extends ArrayListAdapter {

        public JoinPeopleAdapter(Context context, List dataSource, int itemLayoutId) {
            super(context, dataSource, itemLayoutId);
        }

        @Override
        public void bindView(Object item, ViewHolder holder, int position) {
            Map<String, Object> map = (Map<String, Object>) item;
            ViewHelper.setSize(holder.getRootView(), 136);
            holder.loadImage(map.get("photo"), (ImageView) holder.getRootView(), ImageLoader.ImageSource.HTTP, null);
        }
    }
}
