/*
 * Lists the user's property-service appointments, which are fetched from the session's
 * "/service/property/myAppoint" path and shown in the list that NewRecommendations provides.
 * onConnComplete parses the reply into maps with fixed keys and inserts them, and convertItem
 * binds each map into an order row. Each row sets its cancel button and score label from the
 * "status" field and fills an image grid from "info_imgs". Cancelling opens CancelOrderFrag under
 * request code 16, and scoring opens ServiceScoreFrag under code 0. onActivityResult removes the
 * row after a successful cancel and otherwise reloads the whole list.
 */
package com.solmeza.shgj.personal_center.serviceOrder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.NewRecommendations;

import java.util.List;
import java.util.Map;

public class PropertyOrderFrag extends NewRecommendations {
    private GridView gv;

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        removeCurrentItemDecoration();
        gv = (GridView) findViewById(R.id.gv);
    }

    @Override
    public void buildEmptyView() {
        // Installs the empty-list layout and shows it at once, before any reply has arrived.
        setEmptyView(R.layout.lay_empty_list);
        showEmptyView();
    }

    @Override
    public void openUrl() {
        // sess_id identifies the user. This same request is sent again from onActivityResult to
        // refresh the list.
        openUrl(Globals.Session.sessionId + "/service/property/myAppoint", new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}), false, new Object[0]);
    }

    @Override
    public void initFlexibleBar() {

    }

    @Override
    public boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void onConnComplete(String jsonStr, int reqCode, Object[] paramArgs) {
        // Ends the pull-to-refresh state first, so it also ends when the reply parses to an empty
        // list.
        onRefreshComplete();
        // convertItem reads category, visit_time, create_time, address, message, status,
        // is_evaluate and info_imgs from these maps, and the order actions read appoint, so each
        // of those must stay in this key list.
        List<Map<String, Object>> list = JsonUtils.parseListWithKeys(jsonStr, new String[]{"appoint", "cateid", "contact_name", "mobile", "message", "visit_time", "create_time", "del", "status", "address", "category", "is_evaluate","info_imgs"});
        insertAllData(list, true);
    }

    protected void scoreOrder(Map<String, Object> obj) {
        // Request code 0 does not match the cancel check in onActivityResult, so any return from
        // scoring reloads the list and the row's is_evaluate flag gets refreshed.
        startFragmentForResult(new ServiceScoreFrag().setArgument(new String[]{"s_type", "s_order_id"}, new Object[]{"property", obj.get("appoint")}), 0);
    }

    protected void cancelOrder(Map<String, Object> obj, ItemViewHolder holder) {
        // The row's layout position goes along with the order, and onActivityResult reads it back
        // from the "orderPosition" extra to remove that row. Code 16 must match the check there.
        startFragmentForResult(new CancelOrderFrag().setArgument(new String[]{"i_cancel_type", "s_order_id", "i_order_position"}, new Object[]{2, obj.get("appoint"), holder.getLayoutPosition()}), 16);
    }

    @Override
    public void onRecycleItemClickListener(Object modelItem, View itemViewHolder, int viewType, long id, int position) {
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_order_item;
    }

    @Override
    public void convertItem(Object modelItem, ItemViewHolder holder, int position) {
        // The map is final so the anonymous click listeners below can capture it.
        final Map<String, Object> map = (Map<String, Object>) modelItem;
        holder.setTextById(R.id.tv_cate_name, JsonUtils.parseMapWithKeys(map.get("category"), new String[]{"cateid", "cate_name"}).get("cate_name"));
        // visit_time is in seconds and is parsed through its string form, so a missing or
        // non-numeric value throws NumberFormatException.
        holder.setTextById(R.id.tv_date, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("visit_time"))), "yyyy-MM-dd HH:mm"));
        holder.setTextById(R.id.tv_address, map.get("address"));
        holder.setTextById(R.id.tv_leave_message, map.get("message"));
        holder.setTextById(R.id.tv_order_time, getString(R.string.text_f_order_time, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(map.get("create_time"))), "yyyy-MM-dd")));
        // Rows are reused, so the score label is hidden first and only the status "1" branch shows
        // it again.
        holder.setVisibilityById(R.id.tv_score, View.GONE);
        // Each branch sets the cancel button's enabled state explicitly. A listener left over from
        // a reused "0" row cannot fire, because the other branches disable the button.
        if (map.get("status").equals("0")) {
            holder.findView(R.id.tv_cancel_order).setEnabled(true);
            holder.setTextById(R.id.tv_cancel_order, getString(R.string.text_cancel_order));
            holder.findView(R.id.tv_cancel_order).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    cancelOrder(map, holder);
                }
            });
        } else if (map.get("status").equals("1")) {
            holder.setVisibilityById(R.id.tv_score, View.VISIBLE);
            holder.findView(R.id.tv_cancel_order).setEnabled(false);
            holder.setTextById(R.id.tv_cancel_order, getString(R.string.text_have_order));
            // With is_evaluate "0" the label is clickable and opens scoring. With any other value
            // it shows the already-rated text and is disabled.
            if (map.get("is_evaluate").equals("0")) {
                holder.setTextById(R.id.tv_score, "去评分");
                holder.setEnabledAt(R.id.tv_score, true);
                holder.setOnClickListenerById(R.id.tv_score, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        scoreOrder(map);
                    }
                });
            } else {
                holder.setTextById(R.id.tv_score, "已评分");
                holder.setEnabledAt(R.id.tv_score, false);
            }
        } else if (map.get("status").equals("3")) {
            holder.findView(R.id.tv_cancel_order).setEnabled(false);
            holder.setTextById(R.id.tv_cancel_order, getString(R.string.text_has_refused_to));
        } else {
            holder.findView(R.id.tv_cancel_order).setEnabled(false);
            holder.setTextById(R.id.tv_cancel_order, getString(R.string.text_have_cancelled));
        }

        //图片列表
        if (!isEmpty(map.get("info_imgs"))) {
            holder.setVisibilityById(R.id.gv, View.VISIBLE);
            holder.setBackgroundById(R.id.gv, getResources().getDrawable(R.drawable.bg_corner_6_solid_white));
            GridView gv_pic = (GridView) holder.findView(R.id.gv);
            gv_pic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Passes the adapter's whole URL list and the tapped index, so the viewer
                    // opens at the picture that was tapped.
                    startActivity(DisplayImageActivity.class, new String[]{"c_data", "s_data_type", "i_load_type", "i_position"}, new Object[]{((ImageGridAdapter) adapterView.getAdapter()).getItems(), "data_list", ImageLoader.ImageSource.HTTP.ordinal(), position}, false);
                }
            });
            // A new adapter is built on every bind from the URL strings in info_imgs.
            gv_pic.setAdapter(new ImageGridAdapter(getActivity(), JsonUtils.parseStringList(map.get("info_imgs")), R.layout.lay_simple_round_imageview));
        } else {
            holder.setVisibilityById(R.id.gv, View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed cancel removes a row locally; for example, cancelling the row at layout
        // position 2 calls itemRemove(2). Any other result, such as a backed-out cancel or any
        // score result, reloads from the server.
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            itemRemove(data.getIntExtra("orderPosition", 0));
        } else {
            openUrl();
        }
    }

    /**
     * Grid adapter whose items are image URL strings loaded over HTTP as 300-size thumbnails.
     */
    private class ImageGridAdapter extends ArrayListAdapter {

        public ImageGridAdapter(Context mContext, List items, int resId) {
            super(mContext, items, resId);
        }

        @Override
        public void bindView(Object modelItem, ViewHolder viewHolder, int position) {
            // The root of lay_simple_round_imageview is cast directly, so that layout's root must
            // be an ImageView.
            ImageView iv_pic = (ImageView) viewHolder.getRootView();
            iv_pic.setAdjustViewBounds(false);
            // Cells are fixed squares of 240 scaled by mScreenScale; with a scale of 1.5, each
            // cell is 360 by 360 pixels.
            iv_pic.setLayoutParams(new AbsListView.LayoutParams((int) (240 * mScreenScale), (int) (240 * mScreenScale)));
            viewHolder.loadImage(modelItem, iv_pic, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
        }
    }
}
