/*
 * Lists users who can be invited into a group and sends the chosen ones. The list comes from
 * inviteUserlist for the s_group_id argument. Tapping a row toggles it in inviteMap and adds or
 * removes that user's photo in a horizontal strip in the header. headerImageMap caches one photo
 * view per position, and each view's tag holds that position, so tapping the view deselects the
 * row. The confirm button sends all picked mobiles to joinGroup as request type 1, and on success
 * RESULT_OK is returned to the caller under code 0x13.
 */
package com.solmeza.shgj.neighbor.friends;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatInviteFriendsFrag extends ChatFriendsListFrag implements View.OnClickListener {
    private LinearLayout headerImageGroup;
    /**
     * Keyed by adapter position, with the picked user's mobile as the value; whether it is empty
     * drives the confirm button's enabled state.
     */
    private Map<Integer, Object> inviteMap;
    /**
     * Views stay cached after removal, so picking the same row again reuses its view.
     */
    private Map<Integer, ImageView> headerImageMap;

    @Override
    public void initFlexibleBar() {
        setOnFlexibleClickListener();
        setFlexTitle(R.string.text_invite_friends);
        setFlexRightText("确定");
        setFlexRightTextEnable(false);
        getFlexibleBar().getRightView().setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        // Both maps are created here, so the click and bind handlers depend on this having run
        // first.
        inviteMap = new HashMap<>();
        headerImageMap = new HashMap<>();
    }

    @Override
    public boolean getFlexibleVisibility() {
        return true;
    }

    @Override
    public void buildEmptyView() {}

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        HorizontalScrollView hScrollView = new HorizontalScrollView(getActivity());
        hScrollView.setHorizontalScrollBarEnabled(false);
        headerImageGroup = new LinearLayout(getActivity());
        headerImageGroup.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        headerImageGroup.setLayoutParams(p);
        headerImageGroup.setGravity(Gravity.CENTER_VERTICAL);
        hScrollView.addView(headerImageGroup);

        // Pull-to-refresh is off, and the photo strip sits in the parallax header above the list.
        setRefreshEnable(false);
        addParallaxHeaderView(hScrollView);

        // Long-press does nothing on this list.
        setOnItemLongClickListener(null);
    }

    @Override
    public void openUrl() {
        openUrl(Globals.Session.sessionId + "/sns/hxgroupTwo/inviteUserlist", new ParamMap(new String[]{"sess_id", "groupid"}, new String[]{getSessId(),
                (String) getArgument(new String[]{"s_group_id"}).get("s_group_id")}));
    }

    @Override
    public void onConnComplete(String result, int requestType, Object[] obj) {
        if (requestType == 1) {
            sendMessage(null, getString(R.string.text_invite_friends_success), null, 0x17000);
            // Code 0x13 with RESULT_OK makes the group screen reload its info.
            setResult(0x13, Activity.RESULT_OK, null);
        } else {
            onRefreshComplete();
            // Ends the refresh state first, then passes the parsed rows through comparatorList
            // before insertAllData.
            List<Map<String, Object>> list = JsonUtils.parseListWithKeys(result, new String[]{"userid", "mobile", "photo", "nickname", "signature"});
            comparatorList(list);
            insertAllData(list, true);

        }
    }

    @Override
    public void onRightClickListener() {
        StringBuilder builder = new StringBuilder();
        // Mobiles are joined in HashMap order, not in pick order; for picks a and b the builder
        // holds a,b, plus a trailing comma that the next line drops.
        for (Map.Entry<Integer, Object> en : inviteMap.entrySet()) {
            builder.append(en.getValue()).append(",");
        }
        // Needs at least one pick: with an empty map the length is 0 and deleteCharAt(-1) throws,
        // so the confirm button stays disabled while inviteMap is empty.
        builder.deleteCharAt(builder.length() - 1);
        openUrl(Globals.Session.sessionId + "/sns/hxgroupTwo/joinGroup", new ParamMap(new String[]{"sess_id", "groupid", "mobile"},
                new String[]{getSessId(), getArguments().getString("s_group_id"), builder.toString()}), 1);
    }

    @Override
    public boolean isShowProgress(int requestType) {
        return requestType == 1 || super.isShowProgress(requestType);
    }

    @Override
    public void onRecycleItemClickListener(Object data, View v, int position, long itemId, int type) {
        Map<String, Object> map = (Map) data;
        TextView tvIc = (TextView) v.findViewById(R.id.tv_ic);
        // A null entry means the row is not picked yet; picking it shows the tick and the count,
        // so a third pick makes the label 确定(3).
        if (inviteMap.get(position) == null) {
            inviteMap.put(position, map.get("mobile"));
            tvIc.setText(R.string.text_ic_big_tick);
            tvIc.setTextColor(getResources().getColor(R.color.c_18b4ed));
            setFlexRightTextEnable(true);
            setFlexRightText("确定(" + inviteMap.size() + ")");
            addImage(map, position);
        } else {
            // removeImage removes the same key again, which has no further effect; dropping the
            // last pick disables confirm.
            inviteMap.remove(position);
            tvIc.setText(R.string.text_ic_hollow_circle);
            tvIc.setTextColor(getResources().getColor(R.color.c_999999));
            if (inviteMap.size() <= 0) {
                setFlexRightTextEnable(false);
                setFlexRightText("确定");
            } else {
                setFlexRightText("确定(" + inviteMap.size() + ")");
            }
            removeImage(position);
        }
    }

    private void addImage(Map<String, Object> map, int position) {
        // Reuses the cached view for this position or builds one: size 160, 5dp padding on each
        // side, photo loaded over HTTP, tag set to the position for onClick.
        ImageView iv = headerImageMap.get(position);
        if (iv == null) {
            iv = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.lay_simple_round_imageview, null);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ViewHelper.setSize(iv, 160);
            iv.setPadding((int) ScreenInfo.dpToPx(5), (int) ScreenInfo.dpToPx(5), (int) ScreenInfo.dpToPx(5), (int) ScreenInfo.dpToPx(5));
            ImageLoader.displayNoListener(map.get("photo"), iv, ImageLoader.ImageSource.HTTP);
            iv.setTag(position);
            setOnClick(this, new View[]{iv});
            headerImageMap.put(position, iv);
        }
        // Appended at the end, so the strip shows photos in the order they were picked.
        headerImageGroup.addView(iv);
    }

    private void removeImage(int key) {
        headerImageGroup.removeView(headerImageMap.get(key));
        inviteMap.remove(key);
        // Makes the rows rebind so a row's tick clears when its pick is removed from the header
        // strip.
        getAdapter().notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // A tap on a header photo finds the position in its tag and then syncs the confirm button
        // the same way the row handler does.
        removeImage((int) v.getTag());
        setFlexRightTextEnable(!inviteMap.isEmpty());
        setFlexRightText(inviteMap.isEmpty() ? "确定" : "确定(" + inviteMap.size() + ")");
    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, int position) {
        super.convertItem(item, holder, position);
        holder.loadImageById(((Map) item).get("photo"), R.id.iv_portrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
        holder.setVisibilityById(R.id.tv_ic, View.VISIBLE);
        // Recycled rows are redrawn from inviteMap by position, so the ticks and the confirm
        // button stay in step with the picks.
        if (ValueUtils.isMapEmpty(inviteMap)) {
            setFlexRightTextEnable(false);
        } else {
            setFlexRightTextEnable(true);
        }
        if (inviteMap.get(position) == null) {
            holder.setTextColorById(R.id.tv_ic, getResources().getColor(R.color.c_999999));
            holder.setTextById(R.id.tv_ic, getString(R.string.text_ic_hollow_circle));
        } else {
            holder.setTextColorById(R.id.tv_ic, getResources().getColor(R.color.c_18b4ed));
            holder.setTextById(R.id.tv_ic, getString(R.string.text_ic_big_tick));
        }
    }
}
