/*
 * Lists events, and each row has an action button that registers for its event or cancels a
 * registration straight from the list. openUrl loads the list under the default request id, and
 * onConnComplete feeds it to the recycler. Row buttons send register (id 1) or cancel (id 2)
 * requests, and each success shows a message and reloads the list. Tapping a row opens
 * GovernmentActivityDetailsFrag with request code 0, and the right bar button opens
 * GovernmentActivityReleaseFrag with request code 112. onActivityResult uses those two codes to
 * refresh after a change. convertItem compares the row's start, end and deadline times with the
 * current time to choose its status label, its button and whether the button acts.
 */
package com.solmeza.shgj.service.governemnt;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

public class GovernmentActivityFrag extends BaseRecyclerFragment implements OnRefreshListener,
        HeaderFooterListAdapter.OnItemClickListener {

    @Override
    public void initEvent(Bundle saveInstanceState) {
        // The base setup runs first, then the row-click and pull-to-refresh listeners are
        // registered on this fragment.
        super.initEvent(saveInstanceState);
        setOnItemClickListener(this);
        setOnRefreshListener(this);
    }

    @Override
    public void buildEmptyView() {
        // Inflates the shared empty layout and fills its icon and text views with the
        // no-activities wording.
        setEmptyView(R.layout.lay_empty_list);
        showEmptyView();
        View view = getEmptyView();

        TextView tvIc = (TextView) view.findViewById(R.id.tv_ic);
        TextView tvText = (TextView) view.findViewById(R.id.text1);
        tvText.setText(R.string.text_no_any_activities);
        tvIc.setText(R.string.text_ic_coffee);
    }

    @Override
    public void initFlexibleBar() {
        setOnFlexibleClickListener();
        setFlexTitle("党员活动");
        // The right bar text leads to onRightClickListener, which opens the publish screen.
        setFlexRightText("发布");
    }

    @Override
    public void openUrl() {
        // The response body is the event array itself, and the default branch of onConnComplete
        // parses it.
        openUrl(Globals.Session.sessionId + "/government/event/index",
                new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    @Override
    public void onRightClickListener() {
        startFragmentForResult(new GovernmentActivityReleaseFrag(), 112);
    }

    @Override
    public void onConnComplete(String bodyString, int id, Object... datas) {
        // Id 1 is a sign-up and id 2 a cancel sent from a row button. Each shows its message, then
        // reloads the list so the row's is_join state is fresh.
        if (id == 1) {
            sendMessage(null, getString(R.string.text_sign_up_success), null, 94208);
            openUrl();
        } else if (id == 2) {
            sendMessage(null, getString(R.string.text_cancel_success), null, 94208);
            openUrl();
        } else {
            // Ends any pull-to-refresh in progress before the new rows are inserted.
            onRefreshComplete();
            List dataSource = JsonUtils.parseListWithKeys(bodyString, new String[]{"event_id", "userid", "title", "address", "content", "person_limit",
                    "start_time", "end_time", "create_time", "deadline", "attend_count", "nickname", "is_join", "by_me"});

            insertAllData(dataSource, true);
        }
    }

    @Override
    public boolean isShowProgress(int id) {
        // Only sign-up (id 1) shows the progress indicator, and cancel (id 2) falls through to the
        // base class.
        return id == 1 || super.isShowProgress(id);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_activity_item;
    }

    @Override
    public void onRecycleItemClickListener(Object obj, View view, int layoutPosition, long itemId, int viewType) {
        Map<String, Object> map = (Map<String, Object>) obj;
        // Passes the row's event_id as "s_id", which the details screen sends back to the server.
        // Request code 0 matches the reload case in onActivityResult.
        startFragmentForResult(new GovernmentActivityDetailsFrag().setArgument(new String[]{"s_id"}, new Object[]{map.get("event_id")}), 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results are ignored. 0 comes from the details after a sign-up or cancel, 112
        // from publishing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    openUrl();
                    break;
                case 112:
                    autoRefresh();
                    break;
            }
        }
    }

    @Override
    public void convertItem(Object dataItem, ItemViewHolder holder, int position) {
        // Fixes the image size to 390 by 456 and the status label width to 200 on every bind.
        ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_img), 390, 456);
        ViewHelper.setWidth(holder.findView(R.id.tv_status), 200);
        Map<String, Object> map = (Map<String, Object>) dataItem;
        holder.setTextById(R.id.tv_activity_name, map.get("title"));
        holder.setTextById(R.id.tv_by, getString(R.string.text_f_by, ValueUtils.toSafeString(map.get("nickname"))));
        holder.setTextById(R.id.tv_date, getString(R.string.text_f_date_between,
                DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("start_time"))), "MM-dd HH:mm"), DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("end_time"))), "MM-dd HH:mm")));
        holder.setTextById(R.id.tv_sign_up, getString(R.string.text_f_registration_forms_must, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("deadline"))), "MM-dd HH:mm")));
        holder.setTextById(R.id.tv_address, map.get("address"));
        holder.setTextById(R.id.tv_num, getString(R.string.text_f_people, map.get("attend_count")));
        // content holds the images value, which is loaded over HTTP as a 300 thumbnail.
        holder.loadImageById(JsonUtils.parseMapWithKeys(map.get("content"), new String[]{"images"}).get("images"), R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);


        // server times are in seconds
        long startTime = Long.valueOf(map.get("start_time").toString()) * 1000;
        // Each time is converted to milliseconds so it can be compared with
        // System.currentTimeMillis().
        long endTime = Long.valueOf(map.get("end_time").toString()) * 1000;
        long signUpTime = Long.valueOf(map.get("deadline").toString()) * 1000;
        long currentTime = System.currentTimeMillis();

        // Holders are recycled, so the old listener is cleared first. Otherwise a row that ended,
        // or whose registration closed, would keep the click action of the event bound to that
        // holder before.
        holder.findView(R.id.tv_status_action).setOnClickListener(null);
        // Example with start 10:00, end 12:00 and deadline 11:00: at 10:30 this branch runs; at
        // 11:30 the last else-if runs (ongoing, registration closed); at 13:00 the ended branch
        // runs; at 09:00 the not-started branch runs. The final else is reached only when the
        // current millisecond equals the start or end time exactly.
        if (currentTime > startTime && currentTime < endTime && currentTime < signUpTime) {
            holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_corner_6_solid_18b4ed);
            holder.setTextColorById(R.id.tv_status_action, Color.WHITE);
            holder.setTextById(R.id.tv_status, getString(R.string.text_ing));
            holder.setBackgroundColorAt(R.id.tv_status, getResources().getColor(R.color.c_fc8277));
            // is_join equal to 0 offers sign-up, and the cancel branch runs when by_me is not 1 or
            // is_join is 1. Each listener keeps this row's event_id, so a click sends this row's
            // event even after the holder is reused.
            if (map.get("is_join").equals(0)) {
                holder.setTextById(R.id.tv_status_action, getString(R.string.text_sign_up));
                //add onclick
                holder.findView(R.id.tv_status_action).setOnClickListener(new SignUpClickListener(map.get("event_id").toString()));
            } else if((!map.get("by_me").equals(1))||map.get("is_join").equals(1)){
                holder.setTextById(R.id.tv_status_action, getString(R.string.text_cancel_sign_up));
                //add cancel onclick
                holder.findView(R.id.tv_status_action).setOnClickListener(new CancelSignUpClickListener(map.get("event_id").toString()));
            }
        } else if (currentTime > endTime) {
            // The event is over, so the button is greyed and no listener is attached.
            holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_corner_6_solid_c9c9c9);
            holder.setTextColorById(R.id.tv_status_action, Color.WHITE);
            holder.setTextById(R.id.tv_status_action, getString(R.string.text_has_end));
            holder.setTextById(R.id.tv_status, getString(R.string.text_has_end));
            holder.setBackgroundColorAt(R.id.tv_status, getResources().getColor(R.color.c_888888));
        } else if (currentTime < startTime) {
            // The event has not started, and whether the button can act depends on the deadline
            // below.
            holder.setTextById(R.id.tv_status, getString(R.string.text_unstart));
            holder.setBackgroundColorAt(R.id.tv_status, getResources().getColor(R.color.c_fe0000));
            // The deadline has passed before the start, so the button shows that registration has
            // ended and no listener is attached.
            if (currentTime > signUpTime) {
                holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_stroke_343434_1px_corner_2_soild_white);
                holder.setTextColorById(R.id.tv_status_action, getResources().getColor(R.color.c_343434));
                holder.setTextById(R.id.tv_status_action, getString(R.string.text_end_of_registration));
            } else {
                holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_corner_6_solid_18b4ed);
                holder.setTextColorById(R.id.tv_status_action, Color.WHITE);
                if (map.get("is_join").equals(0)) {
                    holder.setTextById(R.id.tv_status_action, getString(R.string.text_sign_up));
                    //add onclick
                    holder.findView(R.id.tv_status_action).setOnClickListener(new SignUpClickListener(map.get("event_id").toString()));
                } else if((!map.get("by_me").equals(1))||map.get("is_join").equals(1)){
                    holder.setTextById(R.id.tv_status_action, getString(R.string.text_cancel_sign_up));
                    //add cancel onclick
                    holder.findView(R.id.tv_status_action).setOnClickListener(new CancelSignUpClickListener(map.get("event_id").toString()));
                }
            }
        } else if (currentTime >= signUpTime && currentTime > startTime && currentTime < endTime) {
            // The event is ongoing but its deadline has passed, so the label shows in progress and
            // the button shows that registration has ended, with no listener.
            holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_corner_6_solid_999999);
            holder.setTextById(R.id.tv_status_action, getString(R.string.text_end_of_registration));
            holder.setTextColorById(R.id.tv_status_action, Color.WHITE);
            holder.setTextById(R.id.tv_status, getString(R.string.text_ing));
            holder.setBackgroundColorAt(R.id.tv_status, getResources().getColor(R.color.c_fc8277));
       } else {
            // Reached only when the current time equals startTime or endTime to the millisecond,
            // and no listener is attached.
            holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_stroke_c9c9c9_1_corner_2_soild_white);
            holder.setTextById(R.id.tv_status, getString(R.string.text_end_of_registration));
            holder.setTextById(R.id.tv_status_action, getString(R.string.text_has_end));
            holder.setTextColorById(R.id.tv_status_action, getResources().getColor(R.color.c_c9c9c9));
            holder.setBackgroundColorAt(R.id.tv_status, getResources().getColor(R.color.c_343434));

        }
    }


    @Override
    public void onRefresh() {
        // Pull-to-refresh simply reloads the list.
        openUrl();
    }

    /**
     * Sends a register request for one event under id 1, which onConnComplete handles.
     */
    private class SignUpClickListener implements View.OnClickListener {

        private final String eventId;

        public SignUpClickListener(String eventId) {
            this.eventId = eventId;
        }

        @Override
        public void onClick(View view) {
            openUrl(Globals.Session.sessionId + "/government/event/register",
                    new ParamMap(new String[]{"sess_id", "event_id"}, new String[]{getSessId(), eventId}), 1);
        }
    }

    /**
     * Sends a cancel request for one event under id 2, which onConnComplete handles.
     */
    private class CancelSignUpClickListener implements View.OnClickListener {

        private final String eventId;

        public CancelSignUpClickListener(String eventId) {
            this.eventId = eventId;
        }

        @Override
        public void onClick(View view) {
            openUrl(Globals.Session.sessionId + "/government/event/cancel",
                    new ParamMap(new String[]{"sess_id", "event_id"}, new String[]{getSessId(), eventId}), 2);
        }
    }
}
