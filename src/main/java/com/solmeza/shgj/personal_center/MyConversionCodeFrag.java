/*
 * Reuses the NewRecommendations list screen, its lv and its adapter, to show the user's conversion
 * codes fetched from cdKeyTwo. Each result entry becomes a map with title, cdkey, order_sn and
 * order_type. A row shows only the title, and tapping a row opens ConversionCodeDetailsFrag with
 * that row's whole map as JSON under "s_data". Both the title bar's left action and the hardware
 * back key finish with RESULT_OK.
 */
package com.solmeza.shgj.personal_center;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.ItemDividerDecoration;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.shopping.NewRecommendations;

import java.util.Map;

/**
 * <br>
 * @Description 我的优惠码
 */
public class MyConversionCodeFrag extends NewRecommendations {

	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);
		// Runs after super.initEvent, so the decoration lv reports at that point is removed before
		// the vertical divider is added.
		lv.removeItemDecoration(lv.getItemDecoration());
		// orientation 1: vertical
		lv.addItemDecoration(new ItemDividerDecoration(getActivity(), 1, 0));
	}
	
	@Override
	public void initFlexibleBar() {
		setFlexTitle(R.string.text_my_conversion_code);
		setOnFlexibleClickListener();
	}
	
	@Override
	public void buildEmptyView() {
		setEmptyView(R.layout.lay_empty_list);
        showEmptyView();
        View view = getEmptyView();
        // tv_ic gets the preferential-icon string, and text1 gets the "no conversion code yet"
        // message.
        TextView tvIc = (TextView) view.findViewById(R.id.tv_ic);
        ((TextView)view.findViewById(R.id.text1)).setText(R.string.text_not_have_yet_consumption_conversion_code);
	    tvIc.setText(R.string.text_ic_preferential);
	}
	
	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId+"/user/index/cdKeyTwo", new ParamMap(new String[]
				{"sess_id"}, new String[]{getSessId()}), false);
	}
	
	@Override
	public void onConnComplete(String result, int requestCode, Object[] extras) {
		// Ends the list's refresh state before the adapter's items are replaced with the parsed
		// list.
		lv.finishRefresh();
		adapter.setItems(JsonUtils.parseListWithKeys(result, new String[]
				{"title","cdkey","order_sn","order_type"}), true);
	}
	
	@Override
	public int getItemViewRes() {
		return R.layout.lay_conversion_code_item;
	}
	
	@Override
	public void convertItem(Object obj, ItemViewHolder convertView, int position) {
		// Sets the image size on every bind, because holders are reused.
		ViewHelper.setSize(convertView.findView(R.id.iv_img), 100);
		
		// Only the title is bound. cdkey, order_sn and order_type stay in the map for the details
		// screen.
		convertView.setTextById(R.id.tv_shop_name, ((Map<?, ?>)obj).get("title"));
	}
	
	@Override
	public void onLeftClickListener() {
		setActivityResult(Activity.RESULT_OK, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's ACTION_DOWN is consumed and sent through onLeftClickListener. Other
		// keys, and the back key's ACTION_UP, go to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			onLeftClickListener();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onRecycleItemClickListener(Object obj, View view, int position, long id, int type) {
		// obj is cast unchecked to Map<String, Object>, turned into a JSON object and passed to
		// the details fragment as the "s_data" argument.
		replaceFragment(new ConversionCodeDetailsFrag().setArgument(new String[]
				{"s_data"}, new Object[]{JsonUtils.toJsonObject((Map<String, Object>)obj)}), true);
	}
}
