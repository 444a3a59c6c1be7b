/*
 * Shows the community event list in a recycler and lets the user sign up for, cancel, open or
 * publish events. openUrl fetches the list, and onConnComplete tells responses apart by service
 * id: 1 is sign-up, 2 is cancel, and any other id is treated as the list. A successful sign-up or
 * cancel reloads the list. convertItem binds each row and picks its status label and action button
 * by comparing the current time with the event's start, end and registration deadline. Detail and
 * publish screens are started through the parent fragment, and onActivityResult reloads the list
 * when they return RESULT_OK.
 */
package com.solmeza.shgj.neighbor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.neighbor.SocialActivity;

import java.util.Map;

public class ActivityFrag extends BaseRecyclerFragment implements OnRefreshListener,
        com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter.OnItemClickListener {

    @Override
    public View setCustomContentView() {
        // Wraps the inflated recycler layout in a vertical LinearLayout. The child gets height 0
        // with weight 1, so it fills whatever space the column has.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        View v = LayoutInflater.from(getActivity()).inflate(
                R.layout.lay_simple_material_ultimate_recycle_view, null);
        v.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        linearLayout.addView(v);
        return linearLayout;
    }

    @Override
    public void initEvent(Bundle bundle) {
        super.initEvent(bundle);
        setOnItemClickListener(this);
        setOnRefreshListener(this);
        // The floating button is set from a layout first, so getCustomFloatingActionView returns
        // that view. Clicks on it start the same publish flow as the right bar button.
        getUltimateRecycler().setFloatingButtonRes(R.layout.lay_dynamic_floating);
        getUltimateRecycler().getCustomFloatingActionView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRightClickListener();
            }
        });
    }

    @Override
    public void initFlexibleBar() {

    }

    /**
     * Uses the generic empty-list layout and fills its icon and message views with event-specific
     * text.
     */
    @Override
    public void buildEmptyView() {
        setEmptyView(R.layout.lay_empty_list);
        showEmptyView();

        View emptyView = getEmptyView();
        TextView tvIc = (TextView) emptyView.findViewById(R.id.tv_ic);
        TextView textView1 = (TextView) emptyView.findViewById(R.id.text1);
        textView1.setText(R.string.text_no_any_activities);

        tvIc.setText(R.string.text_ic_coffee);
    }

    @Override
    public boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void openUrl() {
        // Loads the event list. The URL starts with Globals.Session.sessionId, and the session id
        // is also sent as sess_id. This runs on pull-to-refresh, after a sign-up or cancel
        // succeeds, and when the detail screen returns OK.
        openUrl(Globals.Session.sessionId + "/sns/event/index", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false);
    }

    /**
     * Opens SocialActivity to host ActivityReleaseFrag. Request code 112 is the value
     * onActivityResult matches to call autoRefresh after publishing.
     */
    @Override
    public void onRightClickListener() {
        ((BaseFragment) getParentFragment()).startActivityForResult(SocialActivity.class,
                new String[]{"what_ultimate_key", "ultimate_jump_class"},
                new Object[]{"key_ultimate_frag_jump", ActivityReleaseFrag.class},
                112);
    }


    @Override
    public void convertItem(Object item, ItemViewHolder holder, int position) {
        ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_img), 390, 456);
        ViewHelper.setWidth(holder.findView(R.id.tv_status), 200);

        // Each item is a Map built in onConnComplete by parseListWithKeys, so only the keys listed
        // there are read below.
        Map map = (Map) item;

        holder.setTextById(R.id.tv_activity_name, map.get("title"));
        holder.setTextById(R.id.tv_by, getString(R.string.text_f_by, ValueUtils.toSafeString(map.get("nickname"))));
        // The server's times are in seconds, so formatSeconds is used here and the values are
        // multiplied by 1000 further down. Going through String.valueOf lets both numeric and text
        // values parse.
        holder.setTextById(R.id.tv_date, getString(R.string.text_f_date_between,
                DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("start_time"))), "MM-dd HH:mm"),
                DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("end_time"))), "MM-dd HH:mm")
        ));
        holder.setTextById(R.id.tv_sign_up, getString(R.string.text_f_registration_forms_must, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("deadline"))), "MM-dd HH:mm")));
        holder.setTextById(R.id.tv_address, map.get("address"));
        holder.setTextById(R.id.tv_num, getString(R.string.text_f_people, map.get("attend_count")));

        // The content field is parsed again for its images key, and that value is loaded as an
        // HTTP image at the T_300 thumbnail size.
        holder.loadImageById(JsonUtils.parseMapWithKeys(map.get("content"), new String[]{"images"}).get("images"), R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);

        // Converts seconds to milliseconds so they can be compared with System.currentTimeMillis.
        // For example, start_time 1700000000 becomes 1700000000000.
        long vStartTime = Long.valueOf(map.get("start_time").toString()) * 1000;
        long vEndTime = Long.valueOf(map.get("end_time").toString()) * 1000;
        long vEndOfRegTime = Long.valueOf(map.get("deadline").toString()) * 1000;
        long cTime = System.currentTimeMillis();

        // Clears any listener left from an earlier binding of this recycled holder. After this,
        // only the branches below that attach a sign-up or cancel listener make the button
        // clickable.
        holder.findView(R.id.tv_status_action).setOnClickListener(null);

        // The event is running and the deadline has not passed, so the action button offers
        // sign-up or cancel.
        if (cTime > vStartTime && cTime < vEndTime && cTime < vEndOfRegTime) {
            holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_corner_6_solid_18b4ed);
            holder.setTextColorById(R.id.tv_status_action, Color.WHITE);
            holder.setTextById(R.id.tv_status, getString(R.string.text_ing)); //进行中
            holder.setBackgroundColorAt(R.id.tv_status, getResources().getColor(R.color.c_fc8277));

            // equals(0) compares with an Integer 0, so is_join must parse as exactly that to count
            // as not joined. Any other value, including another numeric type, falls to the else
            // branch.
            if (map.get("is_join").equals(0)) {
                holder.setTextById(R.id.tv_status_action, getString(R.string.text_sign_up));//我要报名
                holder.findView(R.id.tv_status_action).setOnClickListener(new SignUpListener(map.get("eventid").toString()));
            } else {
                // If the user has joined and by_me is not Integer 1, the button offers cancel. If
                // by_me equals 1, the button is left blank, and since its listener was cleared
                // above, it does nothing.
                if (!map.get("by_me").equals(1)) {
                    holder.setTextById(R.id.tv_status_action, getString(R.string.text_cancel_sign_up));//取消报名
                    holder.findView(R.id.tv_status_action).setOnClickListener(new CancelSignUpListener(map.get("eventid").toString()));
                } else {
                    holder.setTextById(R.id.tv_status_action, "");
                }

            }
        } else if (cTime > vEndTime) {
            // The event is over. Both labels show the ended text and no listener is attached.
            holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_corner_6_solid_c9c9c9);
            holder.setTextColorById(R.id.tv_status_action, Color.WHITE);
            holder.setTextById(R.id.tv_status_action, getString(R.string.text_has_end));//活动已结束

            holder.setTextById(R.id.tv_status, getString(R.string.text_has_end));  //已结束

            holder.setBackgroundColorAt(R.id.tv_status, getResources().getColor(R.color.c_888888));
        } else if (cTime < vStartTime) {//还未开始

            // The event has not started yet, so the action depends on whether the registration
            // deadline has passed.
            holder.setTextById(R.id.tv_status, getString(R.string.text_unstart));
            holder.setBackgroundColorAt(R.id.tv_status, getResources().getColor(R.color.c_fe0000));

            // A cTime equal to the deadline still counts as open here. When the deadline has
            // passed, the button shows registration closed and gets no listener.
            if (cTime > vEndOfRegTime) {
                holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_stroke_343434_1px_corner_2_soild_white);
                holder.setTextColorById(R.id.tv_status_action, getResources().getColor(R.color.c_343434));
                holder.setTextById(R.id.tv_status_action, getString(R.string.text_end_of_registration));
            } else {

                holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_corner_6_solid_18b4ed);
                holder.setTextColorById(R.id.tv_status_action, Color.WHITE);

                if (map.get("is_join").equals(0)) {
                    holder.setTextById(R.id.tv_status_action, getString(R.string.text_sign_up));
                    holder.findView(R.id.tv_status_action).setOnClickListener(new SignUpListener(map.get("eventid").toString()));
                } else {
                    if (!map.get("by_me").equals(1)) {
                        holder.setTextById(R.id.tv_status_action, getString(R.string.text_cancel_sign_up));
                        holder.findView(R.id.tv_status_action).setOnClickListener(new CancelSignUpListener(map.get("eventid").toString()));
                    } else {
                        holder.setTextById(R.id.tv_status_action, "");
                    }
                }
            }
        } else if (cTime >= vEndOfRegTime && cTime > vStartTime && cTime < vEndTime) {//报名截止 进行中
            // Reached when the event is running and cTime is at or past the deadline, because the
            // first branch already took the running-and-open case. No listener is attached.
            holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_corner_6_solid_999999);
            holder.setTextById(R.id.tv_status_action, getString(R.string.text_end_of_registration));//报名截止
            holder.setTextColorById(R.id.tv_status_action, Color.WHITE);

            holder.setTextById(R.id.tv_status, getString(R.string.text_ing));  //进行中
            holder.setBackgroundColorAt(R.id.tv_status, getResources().getColor(R.color.c_fc8277));
        } else {
            // Reached only when cTime equals the start or end time exactly. For example, with
            // start at 1000 ms and now at 1000 ms, the first branch needs now > start, the third
            // needs now < start and the fourth needs now > start, so all fail.
            holder.setBackgroundResourceAt(R.id.tv_status_action, R.drawable.bg_stroke_c9c9c9_1_corner_2_soild_white);
            holder.setTextById(R.id.tv_status, getString(R.string.text_end_of_registration));//报名截止

            holder.setTextById(R.id.tv_status_action, getString(R.string.text_has_end));//活动已结束
            holder.setTextColorById(R.id.tv_status_action, getResources().getColor(R.color.c_c9c9c9));

            holder.setBackgroundColorAt(R.id.tv_status, getResources().getColor(R.color.c_343434));
        }

    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_activity_item;
    }

    /**
     * Opens the detail screen for the tapped event, passing eventid as s_id. Request code 0 makes
     * onActivityResult reload the list on RESULT_OK.
     */
    @Override
    public void onRecycleItemClickListener(Object item, View view, int position, long id, int viewType) {
        Map map = (Map) item;

        ((BaseFragment) getParentFragment()).startActivityForResult(SocialActivity.class,
                new String[]{"what_ultimate_key", "ultimate_jump_class", "s_id"},
                new Object[]{"key_ultimate_frag_jump", ActivityDetailsFrag.class, map.get("eventid").toString()},
                0);

    }

    @Override
    public void onConnComplete(String serverResult, int serviceId, Object[] flags) {
        // Ids 1 and 2 are the ones passed by SignUpListener and CancelSignUpListener. After either
        // succeeds, the whole list is fetched again so is_join and attend_count are current.
        if (serviceId == 1) {
            sendMessage(null, getString(R.string.text_sign_up_success), null, 94208);
            openUrl();
        } else if (serviceId == 2) {
            sendMessage(null, getString(R.string.text_cancel_success), null, 94208);
            openUrl();
        } else {
            // Any other id is treated as the list response. The refresh indicator stops, and the
            // rows are inserted with true, keeping only the listed keys that convertItem and the
            // click handler read.
            onRefreshComplete();
            insertAllData(JsonUtils.parseListWithKeys(serverResult, new String[]{"eventid", "userid", "title", "address", "content", "person_limit", "start_time", "end_time", "create_time", "deadline", "attend_count", "nickname", "is_join", "by_me"}), true);
        }
    }

    @Override
    public boolean isShowProgress(int serviceId) {
        // Sign-up requests always show progress; other ids follow the base class rule.
        return serviceId == 1 || super.isShowProgress(serviceId);
    }

    @Override
    public void onRefresh() {
        openUrl();
    }

    /**
     * Holds the event id captured at bind time, so a click registers for the event of the row it
     * was bound to.
     */
    private class SignUpListener implements View.OnClickListener {

        final String eventId;

        public SignUpListener(String eventId) {
            this.eventId = eventId;
        }

        @Override
        public void onClick(View v) {
            openUrl(Globals.Session.sessionId + "/sns/event/register", new ParamMap(
                    new String[]{"sess_id", "eventid"},
                    new String[]{getSessId(), eventId}), 1);
        }
    }

    /**
     * Works like SignUpListener but posts to the cancel endpoint with service id 2.
     */
    private class CancelSignUpListener implements View.OnClickListener {

        final String eventId;

        public CancelSignUpListener(String eventId) {
            this.eventId = eventId;
        }

        @Override
        public void onClick(View v) {
            openUrl(Globals.Session.sessionId + "/sns/event/cancel", new ParamMap(
                    new String[]{"sess_id", "eventid"},
                    new String[]{getSessId(), eventId}), 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK triggers a reload. Request 0 comes from the detail screen and reloads
        // with openUrl; 112 comes from the publish screen and reloads with autoRefresh.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 0:
                    openUrl();
                    break;
                case 112:
                    autoRefresh();
                    break;
                default:
                    break;

            }
        }
    }
}
