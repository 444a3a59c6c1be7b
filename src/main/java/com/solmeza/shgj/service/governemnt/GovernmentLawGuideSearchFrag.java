/*
 * Lists the guides matching the theme and department ids passed as arguments, using the paging
 * list of GovernmentPropagateFrag. openUrl fetches the first page without a page parameter.
 * loadMore sends mPage, which each reply sets to the next page number. Tapping a row opens the
 * guide detail page in UserAgreementFrag, with sess_id and guide_id given as request parameters.
 */
package com.solmeza.shgj.service.governemnt;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.UserAgreementFrag;

import java.util.Map;

/**
 * 查询办事指南结果列表
 */
public class GovernmentLawGuideSearchFrag extends GovernmentPropagateFrag {

	@Override
	public void initFlexibleBar() {
		super.initFlexibleBar();
		setFlexTitle("办事指南");
	}

	@Override
	public void buildEmptyView() {
		super.buildEmptyView();
		((TextView) getEmptyView().findViewById(android.R.id.text1)).setText("暂无办事指南");
	}

	@Override
	public void openUrl() {
		Map<String, Object> cates = getArgument(new String[] { "s_theme_id", "s_department_id", });
		// toString needs both ids to be present, so a search without a picked theme or department
		// fails here.
		openUrl(Globals.Session.sessionId + "/government/guide/search", new ParamMap(new String[] { "sess_id", "theme_id", "department_id", }, new String[] { getSessId(), cates.get("s_theme_id").toString(), cates.get("s_department_id").toString(),}), false);
	}

	@Override
	public void onConnComplete(String s, int requestCode, Object[] extraData) {
		Map<String, Object> temp = JsonUtils.parseMapWithKeys(s, new String[] { "page", "list" });
		// Stores the next page to ask for: a reply with page 1 sets mPage to "2".
		mPage = "" + (Integer.valueOf(temp.get("page").toString()) + 1);
		insertDataCompat(JsonUtils.parseListWithKeys(temp.get("list"), new String[] { "guide_id", "title", "create_time" }), s, requestCode, extraData);
	}

	@Override
	public void loadMore(int page, int pagesize) {
		showOnLoadMore();
		Map<String, Object> cates = getArgument(new String[] { "s_theme_id", "s_department_id", });
		openUrl(Globals.Session.sessionId + "/government/guide/search", new ParamMap(new String[] { "sess_id", "theme_id", "department_id", "page", }, new String[] { getSessId(), cates.get("s_theme_id").toString(), cates.get("s_department_id").toString(), mPage}), false);
	}

	@Override
	public void onRecycleItemClickListener(Object item, View view, int position, long id, int innerPosition) {
	    // The keys and values arrays are added through appendArguments next to the title and URL
	    // arguments.
	    Bundle bundle = new Bundle();
        bundle.putStringArray("keys", new String[] { "sess_id", "guide_id" });
        bundle.putStringArray("values", new String[] { getSessId(),((Map<String,Object>)item).get("guide_id").toString()});
        replaceFragment(new UserAgreementFrag().setArgument(new String[] { "s_title", "s_url" }, new Object[] { getFlexTitle(), Globals.Session.sessionId + "/government/guide/guide_detail" }).appendArguments(bundle), true);
	}
}
