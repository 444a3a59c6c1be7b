/*
 * Shopping home page: a header holds a looping banner, three fixed ad images, an eight-item menu
 * grid and an optional ad grid, and the list below it shows recommended goods. openUrl requests
 * the page data, and onConnComplete parses the reply into all of these parts and refills the list.
 * Every click, whether on the banner, an ad image, an ad cell or a goods row, is turned into a
 * slash-separated route and passed to advertisingJump, which opens ShopActivity with request code
 * 50. When that activity returns, onActivityResult switches the main tab and opens the matching
 * order page. initView must run before initEvent, because it assigns the views that initEvent and
 * the callbacks use.
 */
package com.solmeza.shgj.shopping;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.ReloadBasePage;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.ImageLoader.ImageSource;
import com.bellebex.ultimatefram.util.ImageLoader.ThumbnailSize;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.viewpager.ImageLoopAdapter.ImageItem;
import com.bellebex.ultimatefram.view.viewpager.OnPageItemClickListener;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerIndicator;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.main.MainActivity;
import com.solmeza.shgj.personal_center.OrderFrag;
import com.solmeza.shgj.personal_center.OwnActivity;
import com.solmeza.shgj.personal_center.shopOutOrder.TakeoutOrderInfoFrag;
import com.solmeza.shgj.shopping.groupPurchase.GroupPurchaseFrag;
import com.solmeza.shgj.shopping.takeout.TakeoutFrag;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fragment is its own listener for several events. onItemClick serves both the goods list and
 * the menu grid and tells them apart by the parent's type, while onClick and onPageItemClick serve
 * the ad images and the banner.
 */
public class ShoppingFrag extends ReloadBasePage implements View.OnClickListener, AdapterView.OnItemClickListener, OnRefreshListener, OnPageItemClickListener {

	/**
	 * Exactly three views, filled by index from the "ad2" entries. Each view's tag holds its route
	 * string, which onClick reads.
	 */
	private ImageView[] ivAdvertising;
	/**
	 * Menu grid. Its adapter items carry a "class" entry that decides which page a tap opens.
	 */
	private GridView gv;
	/**
	 * Banner pager. onConnComplete stores the parsed "ad1" list in its tag so that a page click
	 * can look up the route.
	 */
	private ViewPagerIndicator vp;
	//全網链接URL
	private Object mActUrl;

	@Override
	public void initFlexibleBar() {
		setFlexRightText(getString(R.string.text_ic_life_supermarket));
		setFlexLeftText(null);
		setOnFlexibleClickListener();
		setFlexRightTextSize(60);
		getFlexibleBar().getRightView().setTypefaceSelect(1);
		setFlexLeftTextSize(40);
		setFlexTitle(R.string.text_shopping);
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_shopping_lv_item;
	}

	@Override
	public void initView() {
		// The header is inflated with no parent and added to the list before its child views are
		// looked up, so all later code reaches the header through these fields or through
		// getHeaderViewList().get(0).
		super.initView();
		View header_view = LayoutInflater.from(getActivity()).inflate(R.layout.lay_shopping_header, null);
		addHeaderView(header_view);
		ivAdvertising = new ImageView[] {
				(ImageView) header_view.findViewById(R.id.iv_advertising1), (ImageView) header_view.findViewById(R.id.iv_advertising2),
				(ImageView) header_view.findViewById(R.id.iv_advertising3) };
		vp = (ViewPagerIndicator) header_view.findViewById(R.id.vp);
		gv = (GridView) header_view.findViewById(R.id.gv);
		gv.setOnItemClickListener(this);
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		// The default menu is filled before any data arrives, so the grid already holds the
		// "class" values that onConnComplete copies into a menu from the network.
		PersonalityMenu();//默认填充
		vp.start().setOnPageClickListener(this);
		getAbsListView().setVerticalScrollBarEnabled(false);
		setOnRefreshListener(this);
		setOnItemClickListener(this);
		setOnClick(this, ivAdvertising);
		//设置view的大小
		ViewHelper.setHeights(new View[] { (ViewGroup) ivAdvertising[0].getParent(), vp }, new int[] { 404, 540 });
		// The parent's initEvent runs only after every listener and size is set up.
		super.initEvent(savedInstanceState);
	}

	//个性化菜单
	private void PersonalityMenu() {
		//菜单
		List<Map<String, Object>> listMenu = new ArrayList<Map<String, Object>>();
		//周边
		Map<String, Object> surroundingEntry = new HashMap<String, Object>();
		// Builds eight entries in a fixed order, each with a label, a drawable resource id and a
		// target page class. onConnComplete matches network menus to these classes by position, so
		// changing the order or count changes which page each network menu opens. If the stored
		// "dd_module" flag is true, only the first label changes, to a literal text; its icon and
		// target stay the same.
		if (CameraUtils.getBoolean(getActivity(), "dd_module")) {
			surroundingEntry.put("text", "到家服务");
		} else {
			surroundingEntry.put("text", getString(R.string.text_the_surrounding));
		}
		surroundingEntry.put("image", R.drawable.icon_surrounding);
		surroundingEntry.put("class", SurroundingFrag.class);
		listMenu.add(surroundingEntry);
		//外卖
		Map<String, Object> takeoutEntry = new HashMap<String, Object>();
		takeoutEntry.put("text", getString(R.string.text_take_out));
		takeoutEntry.put("image", R.drawable.icon_takeout);
		takeoutEntry.put("class", TakeoutFrag.class);
		listMenu.add(takeoutEntry);
		//超市
		Map<String, Object> supermarketEntry = new HashMap<String, Object>();
		supermarketEntry.put("text", getString(R.string.text_life_supermarkets));
		supermarketEntry.put("image", R.drawable.icon_life_supermarket);
		supermarketEntry.put("class", LifeSupermarketFrag.class);
		listMenu.add(supermarketEntry);
		//团购
		Map<String, Object> groupPurchaseEntry = new HashMap<String, Object>();
		groupPurchaseEntry.put("text", getString(R.string.text_group_purchase));
		groupPurchaseEntry.put("image", R.drawable.icon_group_purchase);
		groupPurchaseEntry.put("class", GroupPurchaseFrag.class);
		listMenu.add(groupPurchaseEntry);
		//积分商城
		Map<String, Object> integralMallEntry = new HashMap<String, Object>();
		integralMallEntry.put("text", getString(R.string.text_integral_mall));
		integralMallEntry.put("image", R.drawable.icon_integral_mall);
		integralMallEntry.put("class", IntegralMallFrag.class);
		listMenu.add(integralMallEntry);
		Map<String, Object> sellingEntry = new HashMap<String, Object>();
		sellingEntry.put("text", getString(R.string.text_selling));
		sellingEntry.put("image", R.drawable.icon_selling);
		sellingEntry.put("class", SellingFrag.class);
		listMenu.add(sellingEntry);
		//新品推荐
		Map<String, Object> newRecommendationsEntry = new HashMap<String, Object>();
		newRecommendationsEntry.put("text", getString(R.string.text_new_recommendations));
		newRecommendationsEntry.put("image", R.drawable.icon_recommendations);
		newRecommendationsEntry.put("class", NewRecommendations.class);
		listMenu.add(newRecommendationsEntry);
		//活动
		Map<String, Object> promotionEntry = new HashMap<String, Object>();
		promotionEntry.put("text", getString(R.string.text_activity));
		promotionEntry.put("image", R.drawable.icon_activity);
		promotionEntry.put("class", ShopPromotionFrag.class);
		listMenu.add(promotionEntry);
		// A new adapter replaces any earlier one, so calling this again discards a menu that came
		// from the network.
		gv.setAdapter(new MenuAdapter(getActivity(), listMenu, R.layout.lay_shopping_gv_item));
	}

	@Override
	public void onRightClickListener() {
		// Search opens inside ShopActivity as a fragment jump and, unlike the other jumps here,
		// expects no result.
		startActivity(ShopActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class" }, new Object[] { "key_ultimate_frag_jump", SearchFrag.class }, false);
	}

	@Override
	public void onLeftClickListener() {
	}

	@Override
	public void onConnComplete(String takeoutInfo, int subUrl, Object[] obj) {
		// The refresh indicator is stopped first, before any parsing.
		onRefreshComplete();
		// Only these six top-level keys are read from the reply, and each one feeds one part of
		// the page.
		Map<String, Object> mData = JsonUtils.parseMapWithKeys(takeoutInfo, new String[] { "recommend", "ad1", "ad2", "ad3", "activity_url", "menus" });
		//全網链接URL
		mActUrl = mData.get("activity_url");
		//广告图
		List<Map<String, Object>> listAd = JsonUtils.parseListWithKeys(mData.get("ad1"), new String[] { "id", "ad_name", "ad_position", "ad_image", "ad_url", "ad_info",
				"weight", "create_time" });
		List<ImageItem> list = new ArrayList<ImageItem>();
		for (int i = 0; i < listAd.size(); i++) {
			// Each banner item keeps only the ad image. The route is looked up later by position
			// in the list stored in the tag.
			list.add(new ImageItem(listAd.get(i).get("ad_image"), ImageSource.HTTP));
		}
		// If the pager already has an adapter, this is a refresh and its items are updated;
		// otherwise this is the first load and the items are set.
		if (vp.getPagerAdapter() != null) { //刷新
			vp.updateEntities(list);
		} else { //初始化
			vp.setEntities(list);
		}
		vp.setTag(listAd);
		List<Map<String, Object>> listM = JsonUtils.parseListWithKeys(mData.get("ad2"), new String[] { "id", "ad_name", "ad_position", "ad_image", "ad_url", "ad_info",
				"weight", "create_time" });
		// Entry i goes to image view i, and its "ad_url" becomes that view's tag.
		for (int i = 0; i < listM.size(); i++) {
			ImageLoader.display(listM.get(i).get("ad_image"), ivAdvertising[i], ImageSource.HTTP, ThumbnailSize.T_300);
			ivAdvertising[i].setTag(listM.get(i).get("ad_url"));
		}
		//今日推荐
		List<Map<String, Object>> listData = JsonUtils.parseListWithKeys(mData.get("recommend"), new String[] { "id", "shop_id", "title", "subtitle", "original_price",
				"send_integral", "now_price", "home_img", "shop_name", "show_type", "shop_cat_id", "order_count" });
		insertAllData(listData, true);
		//菜单
		List<Map<String, Object>> listMenu = JsonUtils.parseListWithKeys(mData.get("menus"), new String[] { "text", "image" });
		// A network menu is used only when it has exactly 8 entries. Entry i takes the page class
		// of current entry i, and "isNet" makes MenuAdapter load its image over HTTP. For example,
		// network entry 2 still opens LifeSupermarketFrag. Any other count restores the defaults.
		if (!ValueUtils.isListEmpty(listMenu) && listMenu.size() == 8) {
			MenuAdapter mAdapter = (MenuAdapter) gv.getAdapter();
			List<Map<String, Object>> listOldMenu = mAdapter.getItems();
			for (int i = 0; i < listMenu.size(); i++) {
				Map<String, Object> mTemp = listMenu.get(i);
				mTemp.put("isNet", true);
				mTemp.put("class", listOldMenu.get(i).get("class"));
			}
			mAdapter.replaceItems(listMenu);
		} else {
			PersonalityMenu();
		}
		//获取广告
		List<Map<String, Object>> listAd3 = JsonUtils.parseListWithKeys(mData.get("ad3"), new String[] { "id", "ad_position", "ad_url", "ad_image", "url_name" });
		// The header is the first header view, added in initView.
		View headView = getHeaderViewList().get(0);
		// The bottom ad section is hidden when "ad3" is empty and shown with a new adapter
		// otherwise, so stale cells do not stay after a refresh.
		if (ValueUtils.isListEmpty(listAd3)) {
			setViewVisible(headView.findViewById(R.id.lin_ad), View.GONE);
		} else {
			setViewVisible(headView.findViewById(R.id.lin_ad), View.VISIBLE);
			GridView ad_gv = (GridView) headView.findViewById(R.id.ad_gv);
			ad_gv.setAdapter(new AdImageAdapter(getActivity(), listAd3));
			ad_gv.setOnItemClickListener(new AdClickListener());
		}
	}

	private class AdImageAdapter extends ArrayListAdapter {

		public AdImageAdapter(Context context, List listData) {
			super(context, listData, R.layout.lay_simple_imageview);
		}

		@Override
		public void bindView(Object item, ViewHolder holder, final int position) {
			// Each ad cell is forced to full width and a height of 200.
			ViewHelper.setWidthAndHeight(holder.getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, 200);
			holder.loadImage(((Map<String, Object>) item).get("ad_image"), (ImageView) holder.getRootView(), ImageSource.HTTP, null);
		}
	}

	//广告点击
	private class AdClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The route comes from the cell's "ad_url" converted with toString().
			String ad_url = ((Map<String, Object>) parent.getItemAtPosition(position)).get("ad_url").toString();
			advertisingJump(ad_url);
		}
	}

	@Override
	protected void convertItem(Object item, ViewHolder holder, int position) {
		// The image is sized to 344 by 276 before binding. The sales text puts order_count into a
		// template, so 12 gives "已售12份".
		ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_img), 344, 276);
		//根据后台返回的数据，在处理
		Map<String, Object> mData = (Map<String, Object>) item;
		holder.setTextById(R.id.tv_goods_name, mData.get("title"));
		holder.setTextById(R.id.tv_describe, mData.get("subtitle"));
		holder.setTextById(R.id.tv_new_price, mData.get("now_price"));
		holder.setTextById(R.id.tv_has_sales, String.format("已售%s份", mData.get("order_count")));
		holder.loadImageById(mData.get("home_img"), R.id.iv_img, ImageSource.HTTP, ThumbnailSize.T_100);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Map<String, Object> mData = (Map<String, Object>) parent.getItemAtPosition(position);
		// A row in the goods list is turned into a five-part route that advertisingJump handles in
		// its default branch. For example, shop_id 7, id 42, show_type 1 and shop_cat_id 3 give
		// "goods/7/42/1/3", which opens GoodsDetailsFrag. The ad grid has its own listener, so a
		// GridView here means the menu, which opens its "class" with its "text" as the title.
		if (parent instanceof ListView) {
			advertisingJump("goods/" + mData.get("shop_id") + "/" + mData.get("id") + "/" + mData.get("show_type") + "/" + mData.get("shop_cat_id"));
		} else if (parent instanceof GridView) {
			startActivityForResult(ShopActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class", "s_flex_title" }, new Object[] { "key_ultimate_frag_jump",
					mData.get("class"), mData.get("text") }, 50);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag is null when no "ad2" entry filled this view, and then the click does nothing.
		Object url = v.getTag();
		if (url != null) {
			advertisingJump((String) url);
		}
	}

	//循环广告条
	@Override
	public void onPageItemClick(int position, View view, ViewGroup parent) {
		// The parent's tag is expected to hold the list of ad maps, and position picks the entry
		// whose "ad_url" is followed.
		Object act_url = parent.getTag();
		if (act_url != null) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) act_url;
			if (!ValueUtils.isListEmpty(list)) {
				//自定义链接
				advertisingJump(list.get(position).get("ad_url").toString());
			}
		}
	}

	/** 跳转方法 */
	private void advertisingJump(String data) {
		// Empty or null routes are skipped. The first segment picks the branch. "shop/1/x" opens
		// ShopCenterFrag with s_id x, and "shop/<other>/x" opens TakeoutShopFrag with s_shop_id x.
		// A "shop" route without exactly three parts does nothing.
		if (!TextUtils.isEmpty(data)) {
			String[] dataTemp = data.split("/");
			switch (dataTemp[0]) {
			case "shop"://商家
				if (dataTemp.length == 3 && dataTemp[1].equals("1")) {
					startActivityForResult(ShopActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class", "s_id" }, new Object[] { "key_ultimate_frag_jump",
							ShopCenterFrag.class, dataTemp[2] }, 50);
				} else if (dataTemp.length == 3) {
					startActivityForResult(ShopActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class", "s_shop_id" }, new Object[] { "key_ultimate_frag_jump",
							TakeoutShopFrag.class, dataTemp[2] }, 50);
				}
				break;
			// Segments 1 and 2 become the id and the title, and the page URL is the "activity_url"
			// saved by onConnComplete.
			case "activity"://全網链接
				startActivityForResult(ShopActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class", "s_id", "s_title", "s_url" }, new Object[] {
						"key_ultimate_frag_jump", ShopPromotionDetailFrag.class, dataTemp[1], dataTemp[2], mActUrl }, 50);
				break;
			default://商家、超市 商品
				// Any other first segment must have five parts: shop_id, id, show_type and
				// shop_cat_id. Other lengths are ignored.
				if (dataTemp.length == 5) {
					//dataTemp[1] shop_id  dataTemp[2] id dataTemp[3] show_type dataTemp[4] shop_cat_id
					if (dataTemp[3].equals("1")) {//商家
						startActivityForResult(ShopActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class", "s_shop_id", "s_id" }, new Object[] {
								"key_ultimate_frag_jump", GoodsDetailsFrag.class, dataTemp[1], dataTemp[2] }, 50);
					} else {//超市
						// When show_type is not "1", the shop page opens with a one-item cart: a
						// JSON array holding goods_id, shop_cat_id and goods_number 1.
						JSONObject mSelCart = JsonUtils.toJsonObject(new String[] { "goods_id", "shop_cat_id", "goods_number" }, new Object[] { dataTemp[2], dataTemp[4], 1 });
						startActivityForResult(ShopActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class", "s_shop_id", "s_goods_list" }, new Object[] {
								"key_ultimate_frag_jump", TakeoutShopFrag.class, dataTemp[1], JsonUtils.toJsonArray(mSelCart).toString() }, 50);
					}
				}
				break;
			}
		}
	}

	//菜单
	private class MenuAdapter extends ArrayListAdapter {

		public MenuAdapter(Context context, List listData, int resource) {
			super(context, listData, resource);
		}

		@Override
		public void bindView(Object item, ViewHolder holder, int position) {
			// The icon is sized to 132 before binding.
			ViewHelper.setSize(holder.findView(R.id.iv_img), 132);
			Map<String, Object> mData = (Map<String, Object>) item;
			holder.setTextById(R.id.tv_name, mData.get("text"));
			// Entries marked "isNet" by onConnComplete hold image URLs, and default entries hold
			// drawable ids, so the image source must match.
			if (mData.containsKey("isNet")) {
				holder.loadImageById(mData.get("image"), R.id.iv_img, ImageSource.HTTP, null);
			} else {
				holder.loadImageById(mData.get("image"), R.id.iv_img, ImageSource.DRAWABLE, null);
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Auto-scrolling restarts on resume and stops on pause, so the banner turns only while the
		// page is visible.
		vp.refreshAutoScroll();
	}

	@Override
	public void onPause() {
		super.onPause();
		vp.stopAutoScroll();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Code 50 is the request code of every startActivityForResult call here. A successful
		// return switches the main tab to index 3 and then opens an order page chosen by
		// "i_order_type". A missing value reads as 0, and 0, 5 and any unlisted value open
		// nothing.
		if (requestCode == 50 && resultCode == getActivity().RESULT_OK) {
			((MainActivity) getActivity()).selectTab(3);
			if (data != null) {
				int b_type = data.getIntExtra("i_order_type", 0);
				switch (b_type) {
				case 1: //外卖
					startActivity(OwnActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class", "B_delivery" }, new Object[] { "key_ultimate_frag_jump",
							TakeoutOrderInfoFrag.class, data.getBundleExtra("B_delivery") }, false);
					break;
				case 2: //普通
					startActivity(OwnActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class", "s_name", "B_delivery" }, new Object[] { "key_ultimate_frag_jump",
							OrderFrag.class, getString(R.string.text_ordinary_order), data.getBundleExtra("B_delivery") }, false);
					break;
				case 3: //团购
					startActivity(OwnActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class", "s_name", "s_url", "B_delivery" }, new Object[] {
							"key_ultimate_frag_jump", OrderFrag.class, getString(R.string.text_group_purchase_order), "/groupbuyorder/index", data.getBundleExtra("B_delivery") },
							false);
					break;
				case 4: //积分
					startActivity(OwnActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class", "s_name", "s_url" }, new Object[] { "key_ultimate_frag_jump",
							OrderFrag.class, getString(R.string.text_integral_order), "/Myorder/integral" }, false);
					break;
				case 6:
					startActivity(OwnActivity.class, new String[] { "what_ultimate_key", "ultimate_jump_class", "s_name", "s_position" }, new Object[] { "key_ultimate_frag_jump",
							OrderFrag.class, getString(R.string.text_ordinary_order), "1" }, false);
					break;
				}
			}
		}
	}

	@Override
	public void openUrl() {
		// The request path is Globals.Session.sessionId followed by "/shop/Index/index", and the
		// session id is sent as "sess_id".
		String session = Globals.Session.sessionId + "/shop/Index/index";
		ParamMap mParamMap = new ParamMap(new String[] { "sess_id" }, new String[] { getSessId() });
		openUrl(session, mParamMap);
	}

	@Override
	public void onRefresh() {
		// Pull-to-refresh repeats the same request, and onConnComplete then replaces every part of
		// the page.
		openUrl();
	}
}
