/*
 * Shows government service categories as a sectioned list. The category tree is requested, and
 * then each category's "son" children are flattened into one list of rows. Each category with
 * children is recorded as a header at the index where its children start. Tapping a child row
 * opens GuidelinesEditFrag with that child's id, name and parsed text. Title, empty view and
 * adapter come from the housekeeping fragment this extends.
 */
package com.solmeza.shgj.service.governemnt;

import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.service.GuidelinesEditFrag;
import com.solmeza.shgj.service.HousekeepingServiceFrag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 政务指南
 */
public class GovernmentGuidelinesFrag extends HousekeepingServiceFrag {

	@Override
	public void initFlexibleBar() {
		super.initFlexibleBar();
		setFlexTitle("政务指南");
	}

	@Override
	public void buildEmptyView() {
		super.buildEmptyView();
		((TextView)lv.getEmptyView().findViewById(android.R.id.text1)).setText("暂无政务服务");
	}

	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId + "/service/Government/category", new ParamMap(new String[] { "sess_id" }, new String[] { getSessId() }),false);
	}
	
	@Override
	public void onConnComplete(String s, int requestCode, Object[] extraData) {
		// The list is cleared first so that a reload replaces the rows instead of appending to the
		// previous ones; a pull-to-refresh ends here.
		clearData();
		onRefreshComplete();
		List<Map<String,Object>> oneList = JsonUtils.parseListWithKeys(s, new String[]{"icon", "cateid", "zone_id", "communityid", "son", "show", "parentid","cate_name"});

		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		Map<Integer, Object> itemHeaders = new HashMap<>();

		// Worked example: category A has 2 children, B has an empty "son" and C has 3 children.
		// That gives 5 rows and the headers {0: A, 2: C}.
		for(int i=0;i<oneList.size();i++) {
			// Categories without children are skipped, so no header is added with no rows under
			// it.
			if((isEmpty(oneList.get(i).get("son")))) {
				continue;
			}
			// The key is the row count before this category's children are appended, so it is the
			// index of the category's first child.
			itemHeaders.put(items.size(),oneList.get(i));
			items.addAll(JsonUtils.parseListWithKeys(oneList.get(i).get("son"),new String[]{"cateid", "zone_id", "icon", "communityid", "show", "parentid", "cate_name","text"}));
		}
		adapter.setItemsWithHeaders(items,itemHeaders,true);
	}

	@Override
	public void onRecycleItemClickListener(Object item, View view,int position, long id, int innerPosition) {
		Map<String,Object> temp = (Map<String, Object>)item;
		// A child's "text" field is itself a JSON object, and its title and content are passed on
		// separately.
		Map<String,Object> text = JsonUtils.parseMapWithKeys(temp.get("text"),new String[]{"title","content"});
        replaceFragment(new GuidelinesEditFrag().setArgument(new String[]{"s_cateid","s_cate_name","s_text","s_content",},new Object[]{temp.get("cateid"),temp.get("cate_name"),text.get("title"),text.get("content")}),true);
	}

}
