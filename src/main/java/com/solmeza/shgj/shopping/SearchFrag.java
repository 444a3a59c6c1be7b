/*
 * Runs a search screen for goods and shops: a SearchBar in the flexible title bar, a header list
 * of past search terms, and results split into a shop section and a goods section. A search can
 * start from the keyboard, the right bar button or a history row; each one posts the term to
 * /shop/Index/search with request code 1. onConnComplete tags the rows pId 5 or 6, and that tag
 * drives view type, layout, binding and click routing. History is one comma-joined string under
 * the user_info preference s_record, mirrored into mDatum. initEvent needs initFlexibleBar to have
 * created search first.
 */
package com.solmeza.shgj.shopping;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.KeyboardHelper;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.SearchBar;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.bellebex.ultimatefram.view.textview.BadgeTextView;
import com.bellebex.ultimatefram.view.textview.SearchTextWatcher;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.neighbor.friends.ChatGroupListFrag;
import com.solmeza.shgj.shopping.takeout.TakeoutShopFrag;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 搜索商品
 */
public class SearchFrag extends ChatGroupListFrag implements View.OnClickListener, TextView.OnEditorActionListener, SearchBar.OnCancelListener, SearchTextWatcher.TextChangeListener {
	/**
	 * Created in initFlexibleBar, not here; initEvent and every search path dereference it.
	 */
	private SearchBar search;
	/**
	 * In-memory copy of the saved history terms, handed to SearchHistoryAdapter as its dataset.
	 */
	private List<String> mDatum;
	/**
	 * Header row holding the history ListView and the tv_empty clear control; it is hidden
	 * whenever a search runs and shown again when the text is cleared and history exists.
	 */
	private View vSearchHeaderItem;
	private SearchHistoryAdapter mAdapter;
	/**
	 * Right-hand bar view that acts as the search button and is restyled between its disabled and
	 * enabled looks.
	 */
	private BadgeTextView badgeTextView;

	@Override
	public boolean getFlexibleVisibility() {
		return true;
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);

		// The right button starts disabled with the 999999 background, because the box is empty at
		// start; onTextChanged toggles both together.
		setFlexBackgroundColor(Color.WHITE);
		setFlexLeftTextColor(getResources().getColor(R.color.c_676767));
		setFlexRightText("搜索");
		setFlexRightTextColor(Color.WHITE);
		badgeTextView = getFlexibleBar().getRightView();
		badgeTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corner_4_solid_999999));
		setFlexRightTextEnable(false);
		RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		textLp.setMargins(0, 5, 30, 5);
		textLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		textLp.addRule(RelativeLayout.CENTER_VERTICAL);
		badgeTextView.setLayoutParams(textLp);
		badgeTextView.setGravity(Gravity.CENTER);
		badgeTextView.setPadding((int) ScreenInfo.dpToPx(15), (int) ScreenInfo.dpToPx(8), (int) ScreenInfo.dpToPx(15), (int) ScreenInfo.dpToPx(8));
		mDatum = new ArrayList<>();
		search.addTextWatcher(new SearchTextWatcher(this));
		search.setSearchViewBackgroundResource(R.drawable.bg_corner_4_solid_f5f5f5);
		search.setHint("请输入商品名、商家名");

		// Rebuilds history from the stored string, e.g. "a,b,a" splits into [a, b, a]. A term that
		// itself contains a comma comes back as separate entries.
		Map ss = getPreference("user_info", new String[]{"s_record"});
		String s_record = (String) ss.get("s_record");

		if (!TextUtils.isEmpty(s_record)) {
			String[] sss = s_record.split(",");
			Collections.addAll(mDatum, sss);
		}

		// drop duplicate history entries
		for (int i = 0; i < mDatum.size() - 1; i++) {
			// Scanning j from the end keeps the first occurrence and the order, e.g. [a, b, a, a]
			// loses index 3, then index 2, giving [a, b]; removing at j never shifts the unvisited
			// lower indices.
			for (int j = mDatum.size() - 1; j > i; j--) {
				if (mDatum.get(j).equals(mDatum.get(i))) {
					mDatum.remove(j);
				}
			}
		}
		setRefreshEnable(false);

		vSearchHeaderItem = LayoutInflater.from(getActivity()).inflate(R.layout.lay_search_header_item, null);
		addHeaderView(vSearchHeaderItem);
		// With no saved terms the whole history header stays hidden.
		if (isEmpty(mDatum)) {
			vSearchHeaderItem.setVisibility(View.GONE);
		}
		ListView listView = (ListView) vSearchHeaderItem.findViewById(R.id.lv);
		mAdapter = new SearchHistoryAdapter(getActivity(), mDatum, R.layout.lay_searchfrag_list_item);
		listView.setAdapter(mAdapter);
		// The fragment is registered as click listener here only for tv_empty, so onClick always
		// means clear history.
		setOnClick(this, new View[]{vSearchHeaderItem.findViewById(R.id.tv_empty)});
	}


	@Override
	public void onClick(View view) {
		// Wipes the stored history to an empty string, then hides the header and empties the
		// history adapter.
		editPreference("user_info", new String[]{"s_record"}, new Object[]{""});
		vSearchHeaderItem.setVisibility(View.GONE);
		mAdapter.clearItems();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected int getViewType(int position, Object item) {
		// The pId set in onConnComplete doubles as the RecyclerView view type: 5 for shops, 6 for
		// goods.
		return (Integer) ((Map)item).get("pId");
	}

	@Override
	public int getItemViewRes() {
		// No single item layout is used; onCreateHolder inflates one per view type.
		return 0;
	}

	@Override
	public RecyclerView.ViewHolder onCreateHolder(ViewGroup parent, int viewType, HeaderFooterListAdapter adapter) {
		// Shop rows (5) use lay_surrounding_item; any other type, in practice goods (6), uses
		// lay_shopping_lv_item.
		if (viewType == 5) {
			return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_surrounding_item, parent, false), adapter);

		} else {
			return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.lay_shopping_lv_item, parent, false), adapter);

		}
	}

	@Override
	public void convertItem(Object item, ItemViewHolder holder, int position) {
		int itemViewType = holder.getItemViewType();

		// Goods rows show title, subtitle, current price and home_img, and hide the sales count;
		// shop rows show logo, name and address.
		if (itemViewType == 6) {
			ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_img), 344, 276);
			Map map1 = (Map) item;
			holder.setTextById(R.id.tv_goods_name, map1.get("title"));
			holder.setTextById(R.id.tv_describe, map1.get("subtitle"));
			holder.setTextById(R.id.tv_new_price, map1.get("now_price"));
			holder.loadImageById(map1.get("home_img"), R.id.iv_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_100);
			holder.setVisibilityById(R.id.tv_has_sales, View.GONE);
		} else {
			ViewHelper.setWidthAndHeight(holder.findView(R.id.iv_shop_img), 300, 240);
			Map map1 = (Map) item;
			holder.loadImageById(map1.get("shop_logo"), R.id.iv_shop_img, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_100);
			holder.setTextById(R.id.tv_shop_name,map1.get("shop_name"));
			holder.setTextById(R.id.tv_address,map1.get("address"));
			RatingBar ratingBar = (RatingBar) holder.findView(R.id.rating);
			// The rating is fixed at 5 stars for every shop, whatever the data.
			ratingBar.setRating(5);
		}



	}

	@Override
	public long convertHeaderItemId(int position, Object item) {
		// Rows sharing a pId share one header id, which groups all shops under one header and all
		// goods under another.
		return (Integer) ((Map) item).get("pId");
	}

	@Override
	public void convertHeaderItem(Object item, ItemViewHolder holder, int position) {
		// Reads the row from the adapter by position instead of using item, then shows its pName
		// as the section title.
		Map map = (Map) getAdapter().getItemForPosition(position);
		holder.setTextById(R.id.tv_post_status, map.get("pName"));
		holder.getRootView().setClickable(true);
	}

	@Override
	public void onRecycleItemClickListener(Object item, View view, int position, long viewType, int ptitpe) {
		Map map1 = (Map) item;
		// show_type must be present, since equals is called on the value. "1" opens the shop
		// centre for both shops and goods: a goods row opens its own shop.
		if(map1.get("show_type").equals("1")){
			// For a shop row (ptitpe 5) the shop id is its own id; for a goods row it is shop_id.
			replaceFragment(new ShopCenterFrag().setArgument(new String[]{"s_id"}, new Object[]{map1.get(ptitpe == 5 ? "id" : "shop_id")}), true);
		}else {
			if(ptitpe == 5){
				replaceFragment(new TakeoutShopFrag().setArgument(new String[]{"s_shop_id"}, new Object[]{map1.get("id")}), true);
			}else {
				// Goods without show_type "1" open the shop with a one-item order list: goods_id,
				// a quantity of "1", shop_cat_id and, when present, the first attribute_id.
				JSONArray jsonArray = new JSONArray();
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("goods_id",map1.get("id"));
					jsonObject.put("goods_number","1");
					jsonObject.put("shop_cat_id",map1.get("shop_cat_id"));
					if(!isEmpty( map1.get("attribute_id"))){
						jsonObject.put("attribute_id",JsonUtils.parseStringList(map1.get("attribute_id")).get(0));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(jsonObject);
				replaceFragment(new TakeoutShopFrag().setArgument(new String[]{"s_shop_id","s_goods_list"}, new Object[]{map1.get("shop_id"),jsonArray}), true);

			}
		}
	}

	@Override
	public boolean isShowProgress(int count) {
		// Progress is requested for every count.
		return true;
	}

	@Override
	public void openUrl() {

	}

	@Override
	public void onConnComplete(String result, int requestCode, Object[] senderInfo) {
		List<Map<String, Object>> itemList = new ArrayList<>();
		Map<Integer, String> headerMap = new HashMap<>();

		// Only the shop and goods arrays, and only the listed keys of each element, are read from
		// the reply.
		Map<String, Object> mm = JsonUtils.parseMapWithKeys(result, new String[]{"shop", "goods"});

		List<Map<String, Object>> shops = JsonUtils.parseListWithKeys(mm.get("shop"), new String[]{"id", "shop_name", "shop_logo", "address","show_type"});
		List<Map<String, Object>> goods = JsonUtils.parseListWithKeys(mm.get("goods"), new String[]{"id", "shop_id", "title", "subtitle", "shop_cat_id", "original_price", "now_price", "home_img", "show_type", "attribute_id"});

		if (ValueUtils.isListEmpty(shops) && ValueUtils.isListEmpty(goods)) {
			// When both arrays are empty, only a "no data" message is sent and the adapter keeps
			// what it held.
			sendMessage(null, "暂无数据", null, 94208);
		}else{
			// Header keys are the start index of each section, e.g. 3 shops give {0: 商家, 3: 商品}.
			// With no shops both headers fall on 0 and put leaves only {0: 商品}.
			headerMap.put(itemList.size(), "商家");
			for (Map<String, Object> o : shops) {
				o.put("pId", 5);
				o.put("pName", "商家");
			}

			itemList.addAll(shops);

			headerMap.put(itemList.size(), "商品");
			for (Map<String, Object> o : goods) {
				o.put("pId", 6);
				o.put("pName", "商品");
			}
			itemList.addAll(goods);
			adapter.setItemsWithHeaders(itemList, headerMap,true);
		}

	}

	@Override
	public void initFlexibleBar() {
		FragmentActivity context = getActivity();
		LinearLayout linearLayout = new LinearLayout(context);
		// Stacks the search bar above the inflated refresh/recycle layout and hands the stack to
		// the bar as a custom title.
		linearLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setGravity(Gravity.CENTER);
		search = new SearchBar(context);
		search.setCancelVisibility(View.GONE);
		search.setBackgroundColor(Color.WHITE);
		linearLayout.setPadding((int) ScreenInfo.dpToPx(50), 0, (int) ScreenInfo.dpToPx(80), 0);
		linearLayout.addView(search);
		LayoutInflater.from(context).inflate(R.layout.lay_simple_ultimate_refresh_recycle_view, linearLayout, true);
		search.setCancelListener(this);
		search.setEditorActionListener(this);
		// Opens the soft keyboard as soon as the bar is built.
		KeyboardHelper.showKeyboard(search);
		setOnFlexibleClickListener();
		setCustomFlexTitle(linearLayout);

	}

	@Override
	public void buildEmptyView() {

	}

	@Override
	public void onCancel() {
		// Cancel on the search bar behaves like the left bar button.
		onLeftClickListener();
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			// An empty box still returns true, so the search key is consumed without a request.
			if (!TextUtils.isEmpty(textView.getText())) {
				onSearchClick(textView);
			}
			return true;
		}
		// Other editor actions return false and keep their default handling.
		return false;
	}

	@Override
	public void onRightClickListener() {
		// Searches with the bar's current text and appends it to the stored history. Repeats are
		// appended too, e.g. "a,b" plus "a" saves "a,b,a"; duplicates are dropped only when
		// history is loaded.
		vSearchHeaderItem.setVisibility(View.GONE);
		String url = Globals.Session.sessionId + "/shop/Index/search";
		String[] params = {"sess_id", "key"};
		String[] paramValues = {getSessId(), search.getText()};
		this.openUrl(url, new ParamMap(params, paramValues), 1, new Object[0]);

		Map ss = getPreference("user_info", new String[]{"s_record"});
		String s_record = (String) ss.get("s_record");

		StringBuilder builder = new StringBuilder();

		// The first term is stored without a leading comma.
		if (TextUtils.isEmpty(s_record)) {
			builder.append(search.getText());
		} else {
			builder.append(s_record);
			builder.append(",");
			builder.append(search.getText());
		}

		editPreference("user_info", new String[]{"s_record"}, new Object[]{builder});
	}

	/**
	 * Same request and history update as onRightClickListener, but the term comes from the
	 * TextView that raised the editor action.
	 */
	protected void onSearchClick(TextView textView) {
		vSearchHeaderItem.setVisibility(View.GONE);
		String url = Globals.Session.sessionId + "/shop/Index/search";
		String[] params = {"sess_id", "key"};
		String[] paramValues = {getSessId(), textView.getText().toString()};
		this.openUrl(url, new ParamMap(params, paramValues), 1, new Object[0]);
		Map ss = getPreference("user_info", new String[]{"s_record"});
		String s_record = (String) ss.get("s_record");

		StringBuilder builder = new StringBuilder();

		if (TextUtils.isEmpty(s_record)) {
			builder.append(textView.getText().toString());
		} else {
			builder.append(s_record);
			builder.append(",");
			builder.append(textView.getText().toString());
		}

		editPreference("user_info", new String[]{"s_record"}, new Object[]{builder});

	}

	@Override
	public void onTextChanged(Editable text, boolean isEmpty) {
		// Every text change clears the results and the history list; history is reloaded only when
		// the box becomes empty.
		adapter.clearAll();
		mAdapter.clearItems();

		if (isEmpty) {
			// Empty text disables the search button and restores the 999999 background; layout
			// params are rebuilt to match initEvent.
			setFlexRightTextEnable(false);
			badgeTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corner_4_solid_999999));
			RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textLp.setMargins(0, 5, 30, 5);
			textLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			textLp.addRule(RelativeLayout.CENTER_VERTICAL);
			badgeTextView.setLayoutParams(textLp);
			badgeTextView.setGravity(Gravity.CENTER);
			badgeTextView.setPadding((int) ScreenInfo.dpToPx(15), (int) ScreenInfo.dpToPx(8), (int) ScreenInfo.dpToPx(15), (int) ScreenInfo.dpToPx(8));
			Map<String, Object> ss = getPreference("user_info", new String[]{"s_record"});
			if (!isEmpty(ss.get("s_record"))) {
				vSearchHeaderItem.setVisibility(View.VISIBLE);
				String s_record = (String) ss.get("s_record");
				String[] sss = s_record.split(",");
				// Re-adds the stored terms to mDatum and drops repeats with the same end-to-start
				// scan as initEvent.
				Collections.addAll(mDatum, sss);

				for (int i = 0; i < mDatum.size() - 1; i++) {
					for (int j = mDatum.size() - 1; j > i; j--) {
						if (mDatum.get(j).equals(mDatum.get(i))) {
							mDatum.remove(j);
						}
					}
				}
				mAdapter.notifyDataSetChanged();
			}

		} else {
			// Non-empty text hides history and enables the button with the 18b4ed background.
			vSearchHeaderItem.setVisibility(View.GONE);
			setFlexRightTextEnable(true);
			badgeTextView.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_corner_4_solid_18b4ed));
			RelativeLayout.LayoutParams textLp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			textLp.setMargins(0, 5, 30, 5);
			textLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			textLp.addRule(RelativeLayout.CENTER_VERTICAL);
			badgeTextView.setLayoutParams(textLp);
			badgeTextView.setGravity(Gravity.CENTER);
			badgeTextView.setPadding((int) ScreenInfo.dpToPx(15), (int) ScreenInfo.dpToPx(8), (int) ScreenInfo.dpToPx(15), (int) ScreenInfo.dpToPx(8));
		}
	}

	/**
	 * Binds each history term to text1; tapping a row fills the search bar and reruns the search
	 * without adding the term to history again.
	 */
	private class SearchHistoryAdapter extends ArrayListAdapter {
		public SearchHistoryAdapter(Context context, List dataset, int layoutId) {
			super(context, dataset, layoutId);
		}

		@Override
		public void bindView(final Object item, ViewHolder holder, int position) {
			SearchFrag.this.mAdapter.notifyDataSetChanged();
			holder.setTextById(R.id.text1, item);
			holder.setOnClickListenerById(R.id.lin_item, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					vSearchHeaderItem.setVisibility(View.GONE);
					search.setText((String) item);
					String url = Globals.Session.sessionId + "/shop/Index/search";
					String[] params = {"sess_id", "key"};
					String[] paramValues = {getSessId(), (String) item};
					openUrl(url, new ParamMap(params, paramValues), 1, new Object[0]);
				}
			});
		}

	}
}
