/*
 * Lists the reviews of one goods item in one shop, under a header text view that shows the total
 * count. openUrl sends the s_shop_id and s_goods_id arguments with the session id. onConnComplete
 * splits the response into the "ret" review list and "page" info: on refresh it replaces the rows
 * and stops the indicator, and otherwise it appends them. Each row shows name, text, date, an
 * optional shop reply, a rating and a grid of image URLs, and tapping an image opens
 * DisplayImageActivity at that image.
 */
package com.solmeza.shgj.shopping.takeout;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.List;
import java.util.Map;

public class TakeoutGoodsReviewFrag extends BaseRecyclerFragment {

    private TextView tvComment;
    /**
     * Holds the curPage value from the latest response.
     */
    private String commentPage;

    @Override
    protected boolean getFlexibleVisibility() {
        return false;
    }

    @Override
    public void initFlexibleBar() {
    }

    @Override
    public void buildEmptyView() {
    }

    @Override
    public void initEvent(Bundle savedInstanceState) {
        super.initEvent(savedInstanceState);

        // The header is created in initEvent, before any response arrives, so that onConnComplete
        // can update its count.
        tvComment = new CompatTextView(getActivity());
        tvComment.setTextSize(45f);
        tvComment.setTextColor(getResources().getColor(R.color.c_343434));
        tvComment.setPadding((int) ScreenInfo.dpToPx(13f), (int) ScreenInfo.dpToPx(10f), 0, (int) ScreenInfo.dpToPx(10f));
        tvComment.setText("宝贝评价");
        tvComment.setBackgroundColor(getResources().getColor(R.color.c_f5f5f5));

        addParallaxHeaderView(tvComment);
    }

    @Override
    public int getItemViewRes() {
        return R.layout.lay_goods_review_item;
    }

    @Override
    public void openUrl() {
        // Both arguments must be set by the caller, since each is converted with toString before
        // it is sent.
        final Map<String, Object> param = getArgument(new String[]{"s_shop_id", "s_goods_id"});
        openUrl(Globals.Session.sessionId + "/shop/ShopComment/index",
                new ParamMap(new String[]{"sess_id", "shop_id", "goods_id"},
                        new String[]{getSessId(), param.get("s_shop_id").toString(), param.get("s_goods_id").toString()})
                , false);
    }

    @Override
    public void onConnComplete(String data, int tag, Object[] param) {
        final Map<String, Object> ret = JsonUtils.parseMapWithKeys(data, new String[]{"ret", "page"});
        final Map<String, Object> page = JsonUtils.parseMapWithKeys(ret.get("page"), new String[]{"total", "curPage"});
        commentPage = page.get("curPage").toString();
        final List<Map<String, Object>> dataList = JsonUtils.parseListWithKeys(ret.get("ret"),
                new String[]{"id", "shop_id", "user_name", "user_id", "user_photo",
                        "order_id", "goods_id", "content", "images", "is_reply",
                        "reply", "score", "reply_time", "add_time", "status"});
        // A refresh replaces the rows and ends the indicator, while any other load appends the new
        // page to the rows already shown.
        if (isRefresh()) {
            onRefreshComplete();
            insertAllData(dataList, true);
        } else {
            insertAllData(dataList);
        }
        // For example, total 12 gives "宝贝评价(12)".
        tvComment.setText(String.format("宝贝评价(%s)", page.get("total")));
    }

    @Override
    public void convertItem(Object object, ItemViewHolder holder, int position) {
        final Map<String, Object> data = (Map<String, Object>) object;
        holder.setTextById(R.id.tv_nickname, data.get("user_name"));
        holder.setTextById(R.id.tv_comment, data.get("content"));
        // add_time must be a numeric string. It is parsed as a long and formatted with the given
        // date pattern.
        holder.setTextById(R.id.tv_date, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(data.get("add_time"))), "yyyy-MM-dd HH:mm"));
        // The reply line is hidden when there is no reply, so recycled rows do not show an old
        // one.
        if (isEmpty(data.get("reply"))) {
            holder.setVisibilityById(R.id.tv_reply, View.GONE);
        } else {
            holder.setVisibilityById(R.id.tv_reply, View.VISIBLE);
            holder.setTextById(R.id.tv_reply, String.format("[店家回复] %s", data.get("reply")));
        }
        ((RatingBar) holder.findView(R.id.rating)).setRating(Float.valueOf(data.get("score").toString()));
        ((GridView) holder.findView(R.id.gv)).setAdapter(new ReviewImageAdapter(getActivity(), JsonUtils.parseStringList(data.get("images")), R.layout.lay_simple_imageview));
        ((GridView) holder.findView(R.id.gv)).setOnItemClickListener(new ReviewImageClickListener());
    }

    /**
     * Each grid cell is the image view itself, sized to 178 and loaded from the URL string in the
     * list.
     */
    private class ReviewImageAdapter extends ArrayListAdapter {
        public ReviewImageAdapter(Context context, List dataList, int layoutId) {
            super(context, dataList, layoutId);
        }

        @Override
        public void bindView(Object object, ViewHolder holder, int position) {
            ViewHelper.setSize(holder.getRootView(), 178);
            holder.loadImage(object, (ImageView) holder.getRootView(), ImageLoader.ImageSource.HTTP, null);
        }
    }

    /**
     * Passes the adapter's whole URL list and the tapped position, so the viewer opens at that
     * image and can page through the rest.
     */
    private class ReviewImageClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            startActivity(DisplayImageActivity.class, new String[]{"c_data", "s_data_type", "i_load_type", "i_position"},
                    new Object[]{((ArrayListAdapter) parent.getAdapter()).getItems(), "data_list", ImageLoader.ImageSource.HTTP.ordinal(), position}, false);
        }
    }
}
