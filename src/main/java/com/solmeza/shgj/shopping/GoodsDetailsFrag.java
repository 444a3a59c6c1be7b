/*
 * Shows one product's detail screen. On start it sends three requests: one for the product, one
 * for its first page of comments and one for its shop. onConnComplete routes each reply by request
 * code into the views and into fields that the popups share. The product reply fills the image
 * carousel, prices, sales, the HTML description and the attribute list, and the shop reply
 * supplies the phone number, logo, name and address. Add-to-cart and buy-now both read these
 * fields, so each submit path checks for empty values before it posts.
 */
package com.solmeza.shgj.shopping;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.ui.DisplayImageActivity;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.PaginationView;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.SelectableListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.popup.BasePopup;
import com.bellebex.ultimatefram.view.viewpager.ImageLoopAdapter;
import com.bellebex.ultimatefram.view.viewpager.ViewPagerIndicator;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GoodsDetailsFrag:商品详情
 */
public class GoodsDetailsFrag extends BaseNetFragment implements View.OnClickListener, AdapterView.OnItemClickListener,
		PaginationView.OnPaginationListener {

	/**
	 * Image carousel for the product, filled from the images array of the product reply.
	 */
	private ViewPagerIndicator vp;
	/**
	 * Thumbnail grid adapter for the shown comment's images; it starts empty and is filled when
	 * the comments reply (code 1) arrives.
	 */
	private ImageAdapter adapter;

	private GridView gv;
	private TextView tvNewPrice, tvOldPrice, tvHasSales, tvGoodsName, tvGoodsDescribe, tvShopName, tvAddress, tvComments;
	/**
	 * mobile and shopLogo come from the shop reply, goodsName from the product reply, id and
	 * shopId from the fragment arguments, and attributeId from the selected cell of
	 * AttributeAdapter; clicks and popups read them later.
	 */
	private String mobile, shopLogo, shopId, id, goodsName, attributeId;
	/**
	 * Both popups are created on first use and then reused; onPause dismisses the quantity popup
	 * and onDestroyView dismisses the cart popup.
	 */
	private GoodsNumPopup mGoodsNumPopup;
	private GoodsShopPopup mGoodsShopPopup;
	private PaginationView paginationView;
	private ScrollView scrollView;
	private WebView webView;
	/**
	 * Attribute rows of the product; a null or empty list makes add-to-cart post directly and
	 * makes the popups hide the attribute grid.
	 */
	private List<Map<String, Object>> list;
	/**
	 * Kept as the raw parsed value so it can be put into the order JSON as is.
	 */
	private Object homeImg;

	@Override
	public void initEvent(Bundle savedInstanceState) {
		// 获取参数
		Map<String, Object> map = getArgument(new String[] { "s_id", "s_shop_id" });

		setFlexTitle(R.string.text_goods_details);
		setFlexRightText(getString(R.string.text_ic_shopping_cart1));
		setOnFlexibleClickListener();
		setFlexRightTextSize(60f);
		setOnClick(this, new int[] { R.id.tv_ic_call, R.id.lin_shop, R.id.lin_add_shopping_cart, R.id.lin_buy_now,
				R.id.lin_look_more_comments, R.id.fl_top });

		// Both arguments must be present, because toString on a missing entry throws.
		id = map.get("s_id").toString();
		shopId = map.get("s_shop_id").toString();

		// The adapter must exist before the comments reply calls addItems on it.
		gv.setAdapter(adapter = new ImageAdapter(getActivity(), new ArrayList<Object>(), R.layout.lay_simple_imageview));
		gv.setOnItemClickListener(this);
		vp.setIndicatorFillColor(getResources().getColor(R.color.c_ff5000));
		// The original price is drawn struck through next to the current price.
		tvOldPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
		paginationView.setPaginationListener(this);

		// The three requests run independently, so their replies can arrive in any order; this one
		// passes no request code and is handled by the default branch, which catches every code
		// other than 1 to 4.
		openUrl(Globals.Session.sessionId + "/shop/Nearby/goodsDetail",
				new ParamMap(new String[] { "sess_id", "id" }, new String[] { getSessId(), id }));
		// 获取评论
		openUrl(Globals.Session.sessionId + "/shop/ShopComment/index",
				new ParamMap(new String[] { "sess_id", "shop_id", "goods_id" }, new String[] { getSessId(), shopId, id }), 1);
		// 获取商店信息
		openUrl(Globals.Session.sessionId + "/shop/Nearby/shopDetail",
				new ParamMap(new String[] { "sess_id", "id" }, new String[] { getSessId(), shopId }), 2);
	}

	@Override
	public int setContentView() {
		return R.layout.lay_goods_details;
	}

	@Override
	public void initView() {
		vp = (ViewPagerIndicator) findViewById(R.id.vp);
		tvGoodsName = (TextView) findViewById(R.id.tv_goods_name);
		tvShopName = (TextView) findViewById(R.id.tv_shop_name);
		tvGoodsDescribe = (TextView) findViewById(R.id.tv_goods_describe);
		tvNewPrice = (TextView) findViewById(R.id.tv_new_price);
		tvOldPrice = (TextView) findViewById(R.id.tv_old_price);
		tvHasSales = (TextView) findViewById(R.id.tv_has_sales);
		tvAddress = (TextView) findViewById(R.id.tv_address);
		tvComments = (TextView) findViewById(R.id.tv_comments);
		gv = (GridView) findViewById(R.id.gv);
		paginationView = (PaginationView) findViewById(R.id.scroll_container);
		scrollView = (ScrollView) findViewById(R.id.scrollview);
		webView = (WebView) findViewById(R.id.web_view);
	}

	@Override
	public void onConnComplete(String result, int what, Object[] e) {
		Map<String, Object> map;
		switch (what) {
		case 1:
			// 评论
			map = JsonUtils.parseMapWithKeys(result, new String[] { "ret", "page" });

			Map<String, Object> page = JsonUtils.parseMapWithKeys(map.get("page"), new String[] { "total", "curPage" });
			// total decides the layout: 0 or less hides the comment block and shows a no-comment
			// label, 1 shows the comment but hides the more link, and 2 or more shows both.
			int total = Integer.valueOf(page.get("total").toString());

			if (total <= 0) {
				setText(R.id.tv_comments, getString(R.string.text_no_comment));
				setViewVisible(new int[] { R.id.lin_comments, R.id.lin_look_more_comments }, new int[] { View.GONE, View.GONE });
				TextViewUtils.setBackgroundColor(findViewById(R.id.lin_comments_group), getResources().getColor(R.color.c_f5f5f5));
				TextViewUtils.setBackgroundColor(findViewById(R.id.tv_comments), Color.WHITE);
			} else {

				// 0表示显示,8表示隐藏,4表示不显示占空间
				setViewVisible(R.id.lin_comments, View.VISIBLE);
				if (total == 1) {
					setViewVisible(R.id.lin_look_more_comments, View.GONE);
				} else {
					setViewVisible(R.id.lin_look_more_comments, View.VISIBLE);
				}
				setText(tvComments, getString(R.string.text_all_comments) + "(" + page.get("total") + ")");

				List<Map<String, Object>> list = JsonUtils.parseListWithKeys(map.get("ret"), new String[] { "id", "shop_id", "user_name", "user_id",
						"user_photo", "order_id", "goods_id", "content", "images", "is_reply", "reply", "score", "reply_time", "add_time", "status" });

				// Only the first returned comment is shown here; the more link opens
				// GoodsReviewFrag for the full list.
				Map<String, Object> ret = list.get(0);
				// The first comment's image URLs feed the thumbnail grid, whose clicks open the
				// image viewer.
				adapter.addItems(JsonUtils.parseStringList(ret.get("images")), false);

				// The reply row is shown only when the comment has reply text.
				if (isEmpty(ret.get("reply"))) {
					setViewVisible(R.id.tv_reply, View.GONE);
				} else {
					setViewVisible(R.id.tv_reply, View.VISIBLE);
					setText(R.id.tv_reply, ret.get("reply"));
				}

				setText(R.id.tv_nickname, ret.get("user_name"));
				setText(R.id.tv_comment, ret.get("content"));
				// add_time is treated as seconds and goes through String and Long before
				// formatting, so a non-numeric value throws NumberFormatException.
				setText(R.id.tv_date, DateUtils2.formatSeconds(Long.valueOf(String.valueOf(ret.get("add_time"))), "yyyy-MM-dd HH:mm"));
				((RatingBar) findViewById(R.id.rating)).setRating(Float.valueOf(ret.get("score").toString()));
			}

			break;
		case 2:
			// 获取商店信息
			map = JsonUtils.parseMapWithKeys(result, new String[] { "id", "shop_name", "shop_logo", "address", "mobile", "open_time", "close_time", "longitude",
					"latitude", "exchange_rate", "shop_money", "total_money", "score", "is_delivery", "delivery_price", "send_price", "delivery_info",
					"show_type", "goods_total" });

			// Stored for the call button in onClick.
			mobile = map.get("mobile").toString();

			// An empty logo is stored as an empty string, and the buy-now submit check then
			// refuses to send an order.
			shopLogo = isEmpty(map.get("shop_logo")) ? "" : map.get("shop_logo").toString();
			sendMessage(tvShopName, map.get("shop_name"), null, 94210);
			sendMessage(tvAddress, map.get("address"), null, 94210);
			break;
		case 3:
			// Reply to the add-to-cart post: the cart badge is shown, and onRightClickListener
			// hides it again.
			setFlexRightBadgeVisible(true);
			sendMessage(null, getString(R.string.text_add_shopping_cart_success), null, 94208);
			break;
		case 4:
			// Reply to confirmOrder: the raw result string is handed to ConfirmOrderFrag as
			// s_result.
			ConfirmOrderFrag frag = new ConfirmOrderFrag();
			replaceFragment(frag.setArgument(new String[] { "s_result" }, new Object[] { result }), true);
			break;

		default:
			// Product reply; every other field of the screen depends on the values set here.
			map = JsonUtils.parseMapWithKeys(result, new String[] { "id", "shop_id", "title", "subtitle", "pro_cat_id", "shop_cat_id", "original_price",
					"now_price", "home_img", "images", "info", "sum_sale", "goods_attribute" });

			homeImg = map.get("home_img");

			// Stored in the field so the add-to-cart click and both popups can check whether the
			// product has attributes.
			list = JsonUtils.parseListWithKeys(map.get("goods_attribute"),
					new String[] { "id", "goods_id", "attribute_name", "sort" });

			// 轮播图
			List<String> urls = JsonUtils.parseStringList(map.get("images"));
			// Each image URL becomes a carousel item loaded over HTTP.
			List<ImageLoopAdapter.ImageItem> entities = new ArrayList<ImageLoopAdapter.ImageItem>();
			for (int i = 0; i < urls.size(); i++) {
				entities.add(new ImageLoopAdapter.ImageItem(urls.get(i), ImageLoader.ImageSource.HTTP));
			}

			// 设置适配器
			vp.setEntities(entities);

			// goodsName becomes an empty string when the title is empty, and both cart paths
			// refuse to post in that case.
			goodsName = ValueUtils.isAnyEmpty(new Object[] { map.get("title") }) ? "" : map.get("title").toString();

			sendMessage(tvGoodsName, goodsName, null, 94210);
			sendMessage(tvGoodsDescribe, map.get("subtitle"), null, 94210);
			// The price text keeps a leading ¥; the buy-now popup strips the first character to
			// recover the number.
			sendMessage(tvNewPrice, "¥" + map.get("now_price"), null, 94210);
			sendMessage(tvOldPrice, map.get("original_price"), null, 94210);
			sendMessage(tvHasSales, getString(R.string.text_f_sold, map.get("sum_sale")), null, 94210);

			// info is HTML and is rendered straight from the string with no base URL.
			webView.loadDataWithBaseURL(null, map.get("info").toString(), "text/html", "UTF-8", null);

			break;
		}
	}

	@Override
	public boolean isShowProgress(int what) {
		// The add-to-cart (3) and confirm-order (4) requests show the progress indicator; other
		// codes follow the base class rule.
		if (what == 4 || what == 3) {
			return true;
		}
		return super.isShowProgress(what);
	}

	@Override
	public void onRightClickListener() {
		// Opening the cart also hides the badge that a successful add (code 3) showed.
		replaceFragment(new ShoppingCartFrag(), true);
		setFlexRightBadgeVisible(false);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_ic_call: // 电话
			CameraUtils.callPhone(getActivity(), mobile);
			break;
		case R.id.lin_shop:
			ShopDetailsFrag shopFrag = new ShopDetailsFrag();
			replaceFragment(shopFrag.setArgument(new String[] { "s_shop_id", "i_shop_type" }, new Object[] { shopId, 1 }), true);
			break;
		case R.id.lin_look_more_comments: // 查看更多评求
			GoodsReviewFrag reviewFrag = new GoodsReviewFrag();
			replaceFragment(reviewFrag.setArgument(new String[] { "s_shop_id", "s_goods_id" }, new Object[] { shopId, id }), true);
			break;
		case R.id.fl_top: // 回到顶部
			// The pagination view is reset before the scroll, so the screen returns to the first
			// page as well as to its top.
			paginationView.resetToFirstPage();
			scrollView.smoothScrollTo(0, 0);
			break;
		case R.id.lin_add_shopping_cart: // 加入购物车
			// Without attributes there is nothing to choose, so the item is posted straight to the
			// cart with code 3; an empty title blocks the post with a message.
			if (isEmpty(list)) {
				if (TextUtils.isEmpty(goodsName)) {
					sendMessage(null, getString(R.string.text_goods_info_incomplete), null, 94208);
					break;
				}
				openUrl(Globals.Session.sessionId + "/shop/ShopCart/add",
						new ParamMap(new String[] { "sess_id", "goods_id", "shop_id", "goods_name", "attribute_id" },
								new String[] { getSessId(), id, shopId, goodsName, attributeId }), 3);
				break;
			}

			// With attributes, the cart popup lets the user pick one before adding.
			if (mGoodsShopPopup == null) {
				mGoodsShopPopup = new GoodsShopPopup(getActivity());
			}

			mGoodsShopPopup.setWindowAlpha(0.5);
			mGoodsShopPopup.showAtLocation(getRootView(), Gravity.BOTTOM, 0, 0);
			break;
		case R.id.lin_buy_now: // 立即购买
			// Buy-now always opens the quantity popup, with or without attributes.
			if (mGoodsNumPopup == null) {
				mGoodsNumPopup = new GoodsNumPopup(getActivity());
			}

			mGoodsNumPopup.setWindowAlpha(0.5);
			mGoodsNumPopup.showAtLocation(getRootView(), Gravity.BOTTOM, 0, 0);

			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The clicked grid's whole image list and the clicked position are passed, so the viewer
		// opens at that image with HTTP loading.
		startActivity(DisplayImageActivity.class, new String[] { "c_data", "s_data_type", "i_load_type", "i_position" }, new Object[] {
				((ArrayListAdapter) parent.getAdapter()).getItems(), "data_list", ImageLoader.ImageSource.HTTP.ordinal(), position }, false);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The quantity popup is closed when the fragment pauses.
		if (mGoodsNumPopup != null) {
			mGoodsNumPopup.dismiss();
		}
	}

	@Override
	public void onDestroyView() {
		// The cart popup is closed before the base class tears the view down.
		if (mGoodsShopPopup != null) {
			mGoodsShopPopup.dismiss();
		}
		super.onDestroyView();
	}

	// ================选择颜色分类尺码的popup======================
	private class GoodsNumPopup extends BasePopup implements View.OnClickListener {

		public GoodsNumPopup(Context context) {
			super(context, R.layout.lay_goods_buy_now, -1, -2, true);
		}

		@Override
		protected void onInit() {

		}

		@Override
		protected void onConfigure() {
			GridView gv;

			// Wires the quantity and submit buttons, and shows the attribute grid only when the
			// product has attributes, giving it a new AttributeAdapter over the shared list.
			setAnimationStyle(R.style.DialogTransBottomAnim);
			setOnClickListeners(this, R.id.tv_minus, R.id.tv_plus, R.id.tv_submit);
			gv = (GridView) findViewById(R.id.gv);
			TextView standard = (TextView) findViewById(R.id.tv_standard);
			View view = findViewById(R.id.v_view);

			if (isEmpty(list)) {
				setViewVisible(new View[] { gv, standard, view }, new int[] { View.GONE, View.GONE, View.GONE });
			} else {
				setViewVisible(new View[] { gv, standard, view }, new int[] { View.VISIBLE, View.VISIBLE, View.VISIBLE });
				gv.setAdapter(new AttributeAdapter(getContext(), list, R.layout.lay_gridview_text_item));
			}
		}

		@Override
		public void onClick(View view) {
			TextView tvNum = (TextView) findViewById(R.id.tv_num);
			// The quantity is read back from the text on each click, so the text view is the only
			// store of the count.
			int num = Integer.valueOf(getTextViewText(tvNum));

			switch (view.getId()) {
			case R.id.tv_minus:
				// Example: from 2, minus writes 1 and disables itself; plus enables minus again
				// before incrementing.
				setText(tvNum, String.valueOf(--num));
				if (num == 1) {
					view.setEnabled(false);
				}
				break;
			case R.id.tv_plus:
				View minus = findViewById(R.id.tv_minus);
				minus.setEnabled(true);
				setText(tvNum, String.valueOf(++num));
				break;

			case R.id.tv_submit:
				// Shop name, logo, shop id, cover image, title and price must all be set, which
				// needs both the product and shop replies; otherwise nothing is sent, but the
				// popup still closes below.
				if (!isEmpty(tvShopName.getText()) && !isEmpty(shopLogo) && !isEmpty(shopId) && !isEmpty(homeImg) && !isEmpty(tvGoodsName.getText())
						&& !isEmpty(tvNewPrice.getText())) {
					// shop_list is an array with one shop object, whose goods_list holds this one
					// product.
					JSONArray arr = new JSONArray();
					JSONObject obj = new JSONObject();
					JSONArray goods_list = new JSONArray();
					try {
						obj.put("shop_id", shopId);
						obj.put("shop_name", tvShopName.getText().toString());
						obj.put("shop_logo", shopLogo);

						JSONObject json = new JSONObject();
						json.put("goods_id", id);
						int tvNumber = Integer.valueOf(getTextViewText(findViewById(R.id.tv_num)));
						json.put("num", tvNumber);
						json.put("title", tvGoodsName.getText().toString());
						json.put("subtitle", isEmpty(tvGoodsDescribe.getText()) ? "" : tvGoodsDescribe.getText().toString());
						json.put("original_price", tvOldPrice.getText().toString());
						// substring(1) drops the ¥ that was added when the price was shown.
						json.put("now_price", tvNewPrice.getText().toString().substring(1));
						json.put("home_img", homeImg);
						json.put("attribute_id", attributeId);
						goods_list.put(json);

						// Example: 3 items at ¥12.50 give goods_amount 37.5, computed as a double.
						obj.put("goods_amount", tvNumber * Double.valueOf(tvNewPrice.getText().toString().substring(1)));
						obj.put("goods_list", goods_list);
						arr.put(obj);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// The reply arrives as code 4 and opens ConfirmOrderFrag.
					openUrl(Globals.Session.sessionId + "/shop/commonorder/confirmOrder",
							new ParamMap(new String[] { "sess_id", "shop_list" }, new String[] { getSessId(), arr.toString() }), 4);
				}
				this.dismiss();
				break;
			}
		}
	}

	// ================选择颜色分类尺码的popup(没有【立即购买】)======================
	private class GoodsShopPopup extends GoodsNumPopup {

		/**
		 * Reuses the buy-now layout through the parent constructor.
		 */
		public GoodsShopPopup(Context context) {
			super(context);
		}

		@Override
		protected void onConfigure() {
			// Hides the quantity row and its divider because this popup only adds to the cart,
			// then repeats the parent's grid setup instead of calling super.
			View buyNumDivider = findViewById(R.id.view_buy_num);
			View buyNumRow = findViewById(R.id.lin_buy_num);
			setViewVisible(new View[] { buyNumDivider, buyNumRow }, new int[] { View.GONE, View.GONE });
			setAnimationStyle(R.style.DialogTransBottomAnim);

			setOnClickListeners(this, R.id.tv_minus, R.id.tv_plus, R.id.tv_submit);

			GridView gv = (GridView) findViewById(R.id.gv);
			TextView standard = (TextView) findViewById(R.id.tv_standard);
			View view = findViewById(R.id.v_view);
			if (isEmpty(list)) {
				setViewVisible(new View[] { gv, standard, view }, new int[] { View.GONE, View.GONE, View.GONE });
			} else {
				setViewVisible(new View[] { gv, standard, view }, new int[] { View.VISIBLE, View.VISIBLE, View.VISIBLE });
				gv.setAdapter(new AttributeAdapter(getContext(), list, R.layout.lay_gridview_text_item));
			}
		}

		@Override
		public void onClick(View view) {
			TextView tvNum = (TextView) findViewById(R.id.tv_num);
			int num = Integer.valueOf(getTextViewText(tvNum));
			switch (view.getId()) {
			case R.id.tv_minus:
				setText(tvNum, String.valueOf(--num));
				if (num == 1) {
					view.setEnabled(false);
				}
				break;
			case R.id.tv_plus:
				View minus = findViewById(R.id.tv_minus);
				minus.setEnabled(true);
				setText(tvNum, String.valueOf(++num));
				break;

			case R.id.tv_submit:
				// Unlike buy-now, an empty title shows a message and leaves the popup open;
				// otherwise the cart post goes out with code 3 and the popup closes.
				if (TextUtils.isEmpty(goodsName)) {
					sendMessage(null, getString(R.string.text_goods_info_incomplete), null, 94208);
					return;
				}
				openUrl(Globals.Session.sessionId + "/shop/ShopCart/add",
						new ParamMap(new String[] { "sess_id", "goods_id", "shop_id", "goods_name", "attribute_id" },
								new String[] { getSessId(), id, shopId, goodsName, attributeId }), 3);
				this.dismiss();
				break;
			}
		}

	}

	private class AttributeAdapter extends SelectableListAdapter {

		/**
		 * Selectable grid over the attribute rows; clicking a cell selects its position, and
		 * binding the selected cell stores its id in attributeId.
		 */
		public AttributeAdapter(Context context, List<Map<String, Object>> list, int layoutId) {
			super(context, list, layoutId);
		}

		@Override
		protected void bindSelectableItem(Object item, ViewHolder holder, final int position, boolean isSelected) {
			// Each attribute cell gets a fixed size of 136 by 70 before its text is set.
			ViewHelper.setWidthAndHeight(holder.findView(R.id.text1), 136, 70);

			// id, goods_id, attribute_name, sort
			Map<String, Object> it = (Map<String, Object>) item;
			holder.setTextById(R.id.text1, it.get("attribute_name"));
			holder.setOnClickListenerById(R.id.text1, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setSelectedPosition(position);
				}
			});

			if (isSelected) {
				// attributeId is written during binding, so it stays unset until some cell has
				// been bound as selected.
				attributeId = it.get("id").toString();
				holder.setBackgroundById(R.id.text1, getResources().getDrawable(R.drawable.bg_corner_4_solid_ff5000));
				holder.setTextColorById(R.id.text1, Color.WHITE);
			} else {
				holder.setBackgroundById(R.id.text1, getResources().getDrawable(R.drawable.bg_corner_4_solid_f5f5f5));
				holder.setTextColorById(R.id.text1, getResources().getColor(R.color.c_343434));
			}
		}
	}

	private class ImageAdapter extends ArrayListAdapter {

		/**
		 * Each item is an image URL; the layout's root view must be an ImageView because bindView
		 * casts it.
		 */
		public ImageAdapter(Context context, List<?> list, int layoutId) {
			super(context, list, layoutId);
		}

		@Override
		public void bindView(Object item, ViewHolder holder, int position) {
			// Each grid cell's root view is sized with 178 before the image loads into it.
			ViewHelper.setSize(holder.getRootView(), 178);
			holder.loadImage(item, (ImageView) holder.getRootView(), ImageLoader.ImageSource.HTTP, null);
		}
	}

	@Override
	public void onPaginationSelected(int page) {
		// Page 0 gets the goods details title; any other page gets the image-text details title.
		if (page == 0) {
			setFlexTitle(R.string.text_goods_details);
		} else {
			setFlexTitle(R.string.text_image_text_details);
		}
	}
}
