/*
 * Shows the reviews of one goods item of one shop on CommunityNotifyFrag's list, with row taps
 * switched off. openUrl posts the shop and goods ids taken from the arguments. onConnComplete
 * splits the response into a "ret" list and a "page" object, fills the adapter, and appends the
 * total count to the title. Each row binds the name, text, date, an optional shop reply and the
 * rating, plus a grid of review photos. Tapping a photo opens DisplayImageActivity with that
 * grid's full photo list and the tapped position.
 */
package com.solmeza.shgj.shopping;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.service.CommunityNotifyFrag;

import java.util.List;
import java.util.Map;

/**
 * 查看商品评论界面
 */
public class GoodsReviewFrag extends CommunityNotifyFrag {

    /**
     * Set from the page object's curPage on every response.
     */
    private String commentPage;

    @Override
    public void initFlexibleBar() {
        super.initFlexibleBar();
        setFlexTitle(R.string.text_review);
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);
        // Passes null as the item click listener, so a tapped review row opens nothing; only the
        // photo grids react to taps.
        setOnItemClickListener(null);
    }

    /**
     * Empty on purpose: it does not call super, so no empty view is built for this list.
     */
    @Override
    public void buildEmptyView() {
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_goods_review_item;
    }

    @Override
    public void openUrl() {
        // Both IDs are converted with toString, so s_shop_id and s_goods_id must be present and
        // non-null.
        Map args = getArgument(new String[]{"s_shop_id", "s_goods_id"});
        openUrl(Globals.Session.sessionId + "/shop/ShopComment/index",
                new ParamMap(new String[]{"sess_id", "shop_id", "goods_id"},
                        new String[]{getSessId(), args.get("s_shop_id").toString(), args.get("s_goods_id").toString()}));
    }

    @Override
    public void onConnComplete(String resp, int whichFlag, Object[] flag) {
        // The response nests its rows under "ret" and its pagination under "page"; only total and
        // curPage are read from the page object.
        Map map = JsonUtils.parseMapWithKeys(resp, new String[]{"ret", "page"});
        Map pager = JsonUtils.parseMapWithKeys(map.get("page"), new String[]{"total", "curPage"});
        commentPage = pager.get("curPage").toString();
        List list = JsonUtils.parseListWithKeys(map.get("ret"), new String[]{"id", "shop_id", "user_name", "user_id", "user_photo", "order_id", "goods_id", "content", "images", "is_reply", "reply", "score", "reply_time", "add_time", "status"});
        // Both branches set the same items. The refreshing branch only adds stopping the refresh
        // indicator first.
        if (lv.isRefreshing()) {
            lv.finishRefresh();
            adapter.setItems(list, true);
        } else {
            adapter.setItems(list, true);
        }
        // The title becomes the review label, a space and the total, so a total of 12 gives the
        // label followed by " 12".
        setFlexTitle(getString(R.string.text_review) + " " + pager.get("total"));
    }

    @Override
    public void convertItem(Object item, ItemViewHolder holder, int pos) {
        Map data = (Map) item;
        holder.setTextById(R.id.tv_nickname, data.get("user_name"));//昵称
        holder.setTextById(R.id.tv_comment, data.get("content"));//评论
        // add_time is taken as seconds. A missing or non-numeric value reaches Long.valueOf as
        // "null" or bad text and throws a NumberFormatException.
        holder.setTextById(R.id.tv_date, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(data.get("add_time"))), "yyyy-MM-dd HH:mm"));//时间
        // Visibility is set in both branches because a reused holder would otherwise keep the
        // previous row's reply state.
        if (isEmpty(data.get("reply"))) {
            holder.setVisibilityById(R.id.tv_reply, View.GONE);
        } else {
            holder.setVisibilityById(R.id.tv_reply, View.VISIBLE);
            holder.setTextById(R.id.tv_reply, String.format("[店家回复] %s", data.get("reply")));
        }
        ((RatingBar) holder.findView(R.id.rating)).setRating(Float.valueOf(data.get("score").toString()));//评分
        ((GridView) holder.findView(R.id.gv)).setAdapter(new ReviewImageAdapter(getActivity(), (List) JsonUtils.parseStringList(data.get("images")), R.layout.lay_simple_imageview));
        ((GridView) holder.findView(R.id.gv)).setOnItemClickListener(new ImageItemClickListener());
    }

    /**
     * Reads the photo list from the clicked grid's own adapter, so one listener class works for
     * any row without holding per-row data.
     */
    private class ImageItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            startActivity(DisplayImageActivity.class, new String[]{"c_data", "s_data_type", "i_load_type", "i_position"},
                    new Object[]{((ArrayListAdapter) parent.getAdapter()).getItems(), "data_list", ImageLoader.ImageSource.HTTP.ordinal(), position},
                    false);
        }
    }

    /**
     * Each item is an image URL, and each cell's root view is the ImageView itself.
     */
    private class ReviewImageAdapter extends ArrayListAdapter {

        public ReviewImageAdapter(Context mContext, List items, int layout) {
            super(mContext, items, layout);
        }

        @Override
        public void bindView(Object item, ViewHolder holder, int position) {
            // Each cell is sized to 178 before its image loads; no thumbnail size is requested, so
            // null is passed.
            ViewHelper.setSize(holder.getRootView(), 178);
            holder.loadImage(item, (ImageView) holder.getRootView(), ImageLoader.ImageSource.HTTP, null);
        }
    }
}
