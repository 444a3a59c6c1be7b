/*
 * Shows one event's details, fetched from /sns/event/eventDetail with the "s_id" argument as
 * eventid, and lets the user register for the event or cancel. onConnComplete handles three kinds
 * of reply: request 1 (register) and request 2 (cancel) reload the details, flip the button text
 * and isJoin, and set RESULT_OK; any other id is treated as the detail reply. That reply fills the
 * text fields, sets the button from is_join, disables it once end_time or deadline has passed, and
 * lays out the participants. The event's by_me flag decides both the list layout and how
 * ParticipantAdapter binds each row.
 */
package com.solmeza.shgj.neighbor.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.ItemDividerDecoration;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

/**
 * 活动详情 Fragment
 */
public class ActivityDetailsFrag extends BaseNetFragment implements View.OnClickListener {
    /**
     * Filled from the detail reply; ParticipantAdapter reads its by_me value, which works because
     * the adapters are created only after this field is set.
     */
    private Map<String, Object> eventDetail;
    /**
     * Mirrors is_join and flips after each register or cancel reply; onClick uses it to choose
     * which request to send.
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
    public void initEvent(Bundle savedInstanceState) {
        setOnFlexibleClickListener();
        setFlexTitle("活动详情");
        super.initEvent(savedInstanceState);
        // Only tv_status gets this listener, so onClick does not check which view was tapped.
        setOnClick(this, new int[]{R.id.tv_status});
    }

    @Override
    public void onConnComplete(String resultString, int requestId, Object[] params) {
        // After a register reply the details are loaded again, so the attendee count and list
        // reflect the change before the button text is set.
        if (requestId == 1) {
            openUrl();
            setText(R.id.tv_status, "取消报名");
            isJoin=true;
            setResultCode(Activity.RESULT_OK);
            return;
        } else if (requestId == 2) {
            openUrl();
            setText(R.id.tv_status, "报名");
            isJoin=false;
            setResultCode(Activity.RESULT_OK);
            return;
        }
        Map<String, Object> map = JsonUtils.parseMapWithKeys(resultString, new String[]{"eventDetail", "join_people"});
        eventDetail = JsonUtils.parseMapWithKeys(map.get("eventDetail"),
                new String[]{"is_join", "eventid", "userid", "title", "address", "content", "person_limit", "start_time", "end_time", "create_time",
                        "deadline", "attend_count", "nickname", "by_me", "person_limit"});
        setText(R.id.tv_project_name, eventDetail.get("title"));
        setText(R.id.tv_company, eventDetail.get("nickname"));
        //设置是否显示取消报名
        isJoin = ((Integer) eventDetail.get("is_join")).intValue() == 1 ? true : false;
        setText(R.id.tv_status, isJoin ? "取消报名" : "报名");
        setText(R.id.tv_address, eventDetail.get("address"));
        setText(R.id.tv_name_num, eventDetail.get("attend_count") + "人");
        // start_time and end_time are in seconds; formatSeconds renders them, and end_time goes
        // into tv_organization.
        setText(R.id.tv_show_time,
                DateUtils2.formatSeconds(Long.valueOf(String.valueOf(eventDetail.get("start_time"))).longValue(), "yyyy年MM月dd日 HH:mm"));
        setText(R.id.tv_organization,
                DateUtils2.formatSeconds(Long.valueOf(String.valueOf(eventDetail.get("end_time"))).longValue(), "yyyy年MM月dd日 HH:mm"));
        RecyclerView rv_activity_detal = (RecyclerView) findViewById(R.id.rv_view);
        List<Map<String, Object>> participants = JsonUtils.parseListWithKeys(map.get("join_people"), new String[]{"nickname", "photo", "age", "sex", "mobile"});
        //当前时间大于活动结束时间不显示取消报名
        if (Long.valueOf(eventDetail.get("end_time").toString()) * 1000 < System.currentTimeMillis()) {
            setText(R.id.tv_status, "已结束");
            setEnable(R.id.tv_status, false);
        } else if (Long.valueOf(eventDetail.get("deadline").toString()) * 1000 < System.currentTimeMillis()) {
            setText(R.id.tv_status, "报名截止");
            setEnable(R.id.tv_status, false);
        }
        // 根据是否是自己发起的活动来显示不同的参与人样式
        if (eventDetail.get("by_me").equals(1)) {
            setViewVisible(R.id.tv_status, View.GONE);
            rv_activity_detal.addItemDecoration(new ItemDividerDecoration(getContext(), 1, 0.5f, getResources().getColor(
                    R.color.c_e5e5e5)));
            RecyclerView.LayoutManager layoutManager_part = new LinearLayoutManager(this.getActivity());
            rv_activity_detal.setLayoutManager(layoutManager_part);
            ParticipantAdapter adapter = new ParticipantAdapter(getActivity(), participants, R.layout.lay_act_friends_item);
            rv_activity_detal.setAdapter(adapter);
        } else {
            setViewVisible(R.id.tv_status, View.VISIBLE);
            GridLayoutManager mGridLayoutManager = new GridLayoutManager(this.getContext(), 4);
            rv_activity_detal.setLayoutManager(mGridLayoutManager);
            ParticipantAdapter adapter = new ParticipantAdapter(getActivity(), participants, R.layout.lay_simple_round_imageview);
            rv_activity_detal.setAdapter(adapter);
        }

        //设置活动详情中的文字内容
        Map<String, Object> content=JsonUtils.parseMapWithKeys(eventDetail.get("content"), new String[] { "text", "images" });
        setText(R.id.tv_content, content.get("text"));
        
        ((ScrollView) getContentView()).smoothScrollTo(0, 0);
    }


    @Override
    public boolean isShowProgress(int requestId) {
        // A progress indicator is shown for the register and cancel requests; other ids defer to
        // the base class.
        if(requestId == 1||requestId == 2){
            return true;
        }
        return super.isShowProgress(requestId);
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/sns/event/eventDetail", new ParamMap(new String[]{"sess_id", "eventid"}, new String[]{getSessId(),
                getArguments().getString("s_id")}));
    }

    @Override
    public void onClick(View v) {
        // The request ids passed here, 2 for cancel and 1 for register, are what route the reply
        // in onConnComplete.
        if(isJoin){//显示取消报名
            openUrl(Globals.Session.sessionId + "/sns/event/cancel", new ParamMap(new String[]{"sess_id", "eventid"}, new String[]{getSessId(),
                    getArguments().getString("s_id")}), Integer.valueOf(2));
        }else{//显示报名
            openUrl(Globals.Session.sessionId + "/sns/event/register", new ParamMap(new String[]{"sess_id", "eventid"}, new String[]{getSessId(),
                    getArguments().getString("s_id")}), Integer.valueOf(1));
        }
        
    }
    
    private class ParticipantAdapter extends HeaderFooterListAdapter {
        
        public ParticipantAdapter(Context context, List<?> lists, int itemLayoutId) {
            super(context, lists, itemLayoutId);
        }
        
        @Override
        protected void bindItem(Object item, ItemViewHolder holder, final int position) {
            bindParticipant(holder, (Map<String, Object>) item);
        }
        
        protected void bindParticipant(ItemViewHolder holder, final Map<String, Object> suggest) {
            // Detailed rows (lay_act_friends_item) show a 136 portrait in a 240-high row with
            // nickname, sex, age, mobile and a call button. sex is compared with the strings "0"
            // and "2", and any other value, "1" included, shows the man label.
            if (eventDetail.get("by_me").equals(1)) {
                ViewHelper.setSize(holder.findView(R.id.iv_portrait), 136);
                mCompatible.setHeight(holder.getRootView(), 240);
                holder.setTextById(R.id.tv_nickname, suggest.get("nickname"));
                if (suggest.get("sex").equals("0")) {// 0保密 1男 2女
                    holder.setTextById(R.id.tv_sex, getString(R.string.text_secret));
                } else if (suggest.get("sex").equals("2")) {
                    holder.setTextById(R.id.tv_sex, getString(R.string.text_ic_woman));
                } else {
                    holder.setTextById(R.id.tv_sex, getString(R.string.text_ic_man));
                }
                holder.setTextById(R.id.tv_age, suggest.get("age"));
                holder.setTextById(R.id.tv_phone_num, suggest.get("mobile"));
                holder.loadImageById(suggest.get("photo"), R.id.iv_portrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
                holder.setOnClickListenerById(R.id.tv_ic_call, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dials the participant's mobile through CameraUtils.callPhone; the value
                        // must be non-null because toString is called on it.
                        CameraUtils.callPhone(getActivity(), suggest.get("mobile").toString());
                    }
                });
            } else {
                // In grid mode the row's root view is itself the ImageView from
                // lay_simple_round_imageview, sized 136 and loaded with no thumbnail size.
                ViewHelper.setSize(holder.getRootView(), 136);
                holder.loadImage(suggest.get("photo"), (ImageView) holder.getRootView(), ImageLoader.ImageSource.HTTP, null);
            }
        }
    }
}
