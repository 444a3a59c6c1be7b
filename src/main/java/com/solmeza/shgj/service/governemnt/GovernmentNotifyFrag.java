/*
 * Paged list of government notices, each row showing an image and a title. A grey spacer 13 dp
 * high is added as the list header. Refresh reloads the first page, and load-more sends mPage,
 * which each reply sets to the next page number. Tapping a notice opens its gov_detail page in
 * UserAgreementFrag, with sess_id and notify_id given as request parameters.
 */
package com.solmeza.shgj.service.governemnt;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.UserAgreementFrag;

import java.util.Map;

public class GovernmentNotifyFrag extends BaseRecyclerFragment implements OnRefreshListener,
        HeaderFooterListAdapter.OnItemClickListener,UltimateRecyclerView.OnLoadMoreListener {

    /**
     * Next page number as a string, set from each reply's page plus one.
     */
    private String mPage;

	@Override
	public void initFlexibleBar() {
		setOnFlexibleClickListener();
	}

	@Override
	public void initEvent(Bundle bundle) {
		super.initEvent(bundle);
		setOnRefreshListener(this);
		// The spacer is a plain coloured View. Its height is set after it is added to the list.
		View headerView = new View(getActivity());
		headerView.setBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
		addHeaderView(headerView);
        // get(0) takes the first header, which is the spacer since it is the only one added here;
        // 13 dp is converted to pixels.
        getHeaderViewList().get(0).setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) ScreenInfo.dpToPx(13)));
        setOnLoadMoreListener(this);
        setOnItemClickListener(this);
	}
	
	@Override
	public void buildEmptyView() {
        setEmptyView(R.layout.lay_simple_compat_textview);
        showEmptyView();
        ((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无公告");
	}
	
	@Override
	public int getItemViewRes() {
		return R.layout.lay_government_notify_item;
	}
	
	@Override
	public void openUrl() {
        openUrl(Globals.Session.sessionId + "/government/notify/index", new ParamMap(new String[] { "sess_id" }, new String[] { getSessId() }),false);
	}
	
	@Override
	public void onConnComplete(String s, int requestCode, Object[] extraData) {
        Map<String, Object> temp = JsonUtils.parseMapWithKeys(s, new String[] { "page", "list" });
        // A reply with page 1 makes the next load-more request page "2".
        mPage = "" + (Integer.valueOf(temp.get("page").toString()) + 1);
        insertDataCompat(JsonUtils.parseListWithKeys(temp.get("list"), new String[] { "notify_id", "title", "image" }), s, requestCode, extraData);
	}
	
	@Override
	public void convertItem(Object item, ItemViewHolder holder, int position) {
		// The image size is set on every bind, so recycled rows keep the same 270 by 170 size.
		ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_img), 270, 170);
		Map<String,Object> temp = (Map<String,Object>)item;
		// Images load over HTTP at the T_500 thumbnail size.
		holder.loadImageById(temp.get("image"), R.id.iv_img,ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_500);
		holder.setTextById(R.id.text1, temp.get("title"));
	}

    @Override
    public void onRefresh() {
        openUrl();
    }

    @Override
    public void loadMore(int page, int pagesize) {
        showOnLoadMore();
        // Same endpoint as openUrl, with the stored next page added.
        openUrl(Globals.Session.sessionId + "/government/notify/index", new ParamMap(new String[] { "sess_id", "page" }, new String[] { getSessId(), mPage }), false);
    }

    @Override
    public void onRecycleItemClickListener(Object item, View view, int position, long id, int innerPosition) {
    	// The keys and values arrays are added through appendArguments next to the title and URL
    	// arguments.
    	Bundle bundle = new Bundle();
        bundle.putStringArray("keys", new String[] { "sess_id", "notify_id" });
        bundle.putStringArray("values", new String[] { getSessId(),((Map<String,Object>)item).get("notify_id").toString()});
        replaceFragment(new UserAgreementFrag().setArgument(new String[] { "s_title", "s_url" }, new Object[] { getFlexTitle(), Globals.Session.sessionId + "/government/notify/gov_detail" }).appendArguments(bundle), true);
    }
}
