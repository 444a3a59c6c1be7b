/*
 * Shows the shopping cart as an expandable list of shops, each holding its goods, and lets the
 * user tick goods, change quantities, delete goods and submit the ticked goods for order
 * confirmation. onRefresh requests the cart, and onConnComplete rebuilds four parallel structures
 * that share one index i: mGroup and groupSelect hold one entry per shop, and mChildren and
 * childrenSelect hold the goods of shop i under key i. The adapter's tick and quantity handlers,
 * the select-all control and updatePrice all read and write these structures, so their sizes must
 * stay aligned. A delete is confirmed in a dialog and, once it succeeds, the cart is loaded again.
 */
package com.solmeza.shgj.shopping;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.PriceFormat;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.listview.ReloadExpandListView;
import com.bellebex.ultimatefram.view.listview.adapter.CommonViewHolder;
import com.bellebex.ultimatefram.view.listview.adapter.ExpandableGroupAdapter;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals.Session;
import com.solmeza.shgj.personal_center.OwnActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartFrag extends BaseNetFragment implements
		View.OnClickListener, AdapterView.OnItemLongClickListener,
		IosAlertDialog.OnIOSClickListener, OnRefreshListener {
	private ReloadExpandListView listView;
	private TextView tvCurrentPrice, tvIcAll, tvSubmit;
	/**
	 * Goods maps per shop, keyed by shop index 0..n-1; updatePrice loops with get(i) up to size(),
	 * so the keys must stay contiguous from 0.
	 */
	private Map<Integer, List> mChildren;
	/**
	 * Shop maps as parsed from the cart response; position i matches groupSelect position i and
	 * mChildren key i.
	 */
	private List mGroup;
	/** 删除商品(批量、单) */
	private static final int DEL_BATCH_GOODS = 2;
	/**
	 * Tick state per shop. A shop is true only when every one of its goods is ticked.
	 */
	private List<Boolean> groupSelect;
	/**
	 * Tick state per goods item, keyed like mChildren, with one flag per item at the same
	 * position.
	 */
	private Map<Integer, List<Boolean>> childrenSelect;
	/**
	 * goodsId and attributeId are stored by the minus button or by a long click, and are read by
	 * the single-item delete branch of onIOSClick.
	 */
	private int goodsId;
	/**
	 * Selects the delete request: "all" sends a comma-separated goods_id string to the delete
	 * endpoint, and "" sends one goods/attribute pair to delete_new.
	 */
	private String all;
	private CartListAdapter adapter;
	private String attributeId;

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setFlexTitle(R.string.text_shopping_cart);
		setOnFlexibleClickListener();
		mGroup = new ArrayList();
		mChildren = new HashMap<Integer, List>();
		groupSelect = new ArrayList<Boolean>();
		childrenSelect = new HashMap<Integer, List<Boolean>>();
		adapter = new CartListAdapter(getActivity(), mGroup, mChildren,
				R.layout.lay_shopping_cart_group,
				R.layout.lay_shopping_cart_list_item);
		listView = (ReloadExpandListView) findViewById(R.id.ultimate_abs_list_view);
		// The adapter shares the mGroup and mChildren instances, so onConnComplete clears and
		// refills those same objects rather than replacing them.
		listView.setExpandableAdapter(adapter);
		listView.setGroupIndicator((Drawable) null);
		listView.setOnItemLongClickListener(this);
		listView.addRefreshListener(this);
		listView.setChildDivider(new ColorDrawable(Color.TRANSPARENT));
		listView.setDivider(new ColorDrawable(Color.TRANSPARENT));
		listView.setEmptyView(R.layout.lay_empty_shop_cart);
		// text2 is looked up in the empty view and handled in onClick.
		setOnClick(
				this,
				new View[] { listView.getEmptyView()
						.findViewById(R.id.text2) });
		setOnClick(this, new int[] { R.id.tv_ic_all, R.id.tv_submit });
		// Loads the cart as soon as the views are wired.
		onRefresh();
	}

	@Override
	public int setContentView() {
		return R.layout.lay_shopping_cart;
	}

	@Override
	public void initView() {
		tvCurrentPrice = (TextView) findViewById(R.id.tv_current_price);
		tvIcAll = (TextView) findViewById(R.id.tv_ic_all);
		tvSubmit = (TextView) findViewById(R.id.tv_submit);
	}

	@Override
	public void onConnComplete(String result, int requestCode, Object[] obj) {
		switch (requestCode) {
		case DEL_BATCH_GOODS:
			// A delete succeeded, so the cart is requested again from the same index endpoint that
			// onRefresh uses.
			openUrl(Session.sessionId + "/shop/ShopCart/index", new ParamMap(
					new String[] { "sess_id" },
					new String[] { getSessId() }));
			break;
		case 1:
			// Request code 1 is the confirmOrder call made by tv_submit. Its raw response is
			// passed on as s_result, and b_isShopCart marks the order as coming from the cart.
			replaceFragment(
					new ConfirmOrderFrag().setArgument(new String[] {
							"s_result", "b_isShopCart" }, new Object[] { result,
							true }), true);
			break;
		default:
			// Any other request code is treated as a cart listing. All state is cleared and the
			// adapter notified first, so the list never shows old rows against empty selection
			// lists.
			listView.finishRefresh();
			groupSelect.clear();
			childrenSelect.clear();
			mGroup.clear();
			mChildren.clear();
			adapter.notifyDataSetChanged();
			List<Map<String, Object>> temp = JsonUtils
					.parseListWithKeys(result, new String[] { "shop_id",
							"shop_name", "shop_logo", "goods_list",
							"goods_amount" });
			Map<Integer, List<Map<String, Object>>> group = new HashMap<Integer, List<Map<String, Object>>>();
			// For each shop, mChildren gets the goods with their inventory and max_buy keys. A
			// second parse of the same goods_list is used only to size childrenSelect, giving one
			// false flag per item.
			for (int i = 0; i < temp.size(); i++) {
				group.put(
						i,
						JsonUtils
								.parseListWithKeys(
										temp.get(i).get("goods_list"),
										new String[] { "userid", "goods_id",
												"num", "title", "subtitle",
												"original_price", "now_price",
												"home_img", "inventory",
												"is_inventory", "max_buy",
												"attribute_name",
												"attribute_id" }));
				groupSelect.add(false);
				List<Map<String, Object>> children = JsonUtils
						.parseListWithKeys(
								temp.get(i).get("goods_list"),
								new String[] { "userid", "goods_id", "num",
										"title", "subtitle", "original_price",
										"now_price", "home_img",
										"attribute_name", "attribute_id" });
				List<Boolean> tempList = new ArrayList<Boolean>();
				for (Map<String, Object> m : children) {
					tempList.add(false);
				}
				childrenSelect.put(i, tempList);
			}
			for (int i = 0; i < temp.size(); i++) {
				mGroup.add(temp.get(i));
				mChildren.put(i, group.get(i));
			}
			adapter.notifyDataSetChanged();
			// Every shop is expanded so its goods show without a tap.
			for (int i = 0; i < mGroup.size(); i++) {
				listView.getExpandableListView().expandGroup(i);
			}
			// After a reload nothing is ticked, so the submit button is off, select-all is cleared
			// and the total becomes 0.
			setSubmitEnable(false);
			setCheck(false);
			updatePrice();
			break;
		}
	}

	@Override
	public boolean isShowProgress(int requestCode) {
		// Only the confirmOrder request forces a progress indicator. Other codes use the base
		// class decision.
		return requestCode == 1 || super.isShowProgress(requestCode);
	}

	@Override
	public void onConnError(String error, int requestCode, Object[] obj) {
		switch (requestCode) {
		// A failed request with code 0 empties the list and resets the controls the same way a
		// reload that returns no shops would.
		case 0:
			listView.finishRefresh();
			groupSelect.clear();
			childrenSelect.clear();
			mGroup.clear();
			mChildren.clear();
			adapter.notifyDataSetChanged();
			setSubmitEnable(false);
			updatePrice();
			setCheck(false);
			break;

		default:
			break;
		}
	}

	/**
	 * 设置提交按钮是否可点击
	 */
	private void setSubmitEnable(boolean enable) {
		tvSubmit.setEnabled(enable);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.text2:
			// text2 sits in the empty-cart view. From ShopActivity it closes the screen; from
			// OwnActivity it returns RESULT_OK with buy_success set to 1.
			if (getActivity() instanceof ShopActivity) {
				finish();
			} else if (getActivity() instanceof OwnActivity) {
				Intent intent = new Intent();
				intent.putExtra("buy_success", 1);
				setActivityResult(Activity.RESULT_OK, intent);
			}
			break;
		case R.id.tv_ic_all:
			// The tag set by setCheck records the select-all state: null means not all are ticked,
			// so this tap ticks every shop and goods item, and otherwise it clears them all.
			if (v.getTag() == null) {
				setCheck(true);
				for (int i = 0; i < groupSelect.size(); i++) {
					groupSelect.set(i, true);
					List<Boolean> temp = childrenSelect.get(i);
					for (int j = 0; j < temp.size(); j++) {
						temp.set(j, true);
					}
				}
			} else {
				setCheck(false);
				for (int i = 0; i < groupSelect.size(); i++) {
					groupSelect.set(i, false);
					List<Boolean> temp = childrenSelect.get(i);
					for (int j = 0; j < temp.size(); j++) {
						temp.set(j, false);
					}
				}
			}
			// The total is recomputed before the redraw, and updatePrice also turns the submit
			// button on or off from that total.
			updatePrice();
			adapter.notifyDataSetChanged();
			break;
		case R.id.tv_submit:
			// Builds one JSON object per shop that has ticked goods. goods_amount is the sum of
			// num × now_price over the ticked items, for example 2 × 9.5 plus 1 × 3.0 gives 22.0.
			// Shops with no ticked goods are left out of the array.
			JSONArray array = new JSONArray();
			for (int i = 0; i < groupSelect.size(); i++) {
				List childList = mChildren.get(i);
				JSONObject tempJo = new JSONObject();
				Map m = (Map) mGroup.get(i);
				try {
					tempJo.put("shop_id", m.get("shop_id"));
					tempJo.put("shop_name", m.get("shop_name"));
					tempJo.put("shop_logo", m.get("shop_logo"));
					List<Map<String, Object>> goods_list = new ArrayList<Map<String, Object>>();
					double money = 0;
					// childList and childrenSelect.get(i) are walked together by index, which
					// relies on them having equal length.
					for (int j = 0; j < childList.size(); j++) {
						if (childrenSelect.get(i).get(j)) {
							Map<String, Object> map = (Map<String, Object>) childList
									.get(j);
							money += Integer.valueOf(map.get("num").toString())
									* Double.valueOf(map.get("now_price")
											.toString());
							goods_list.add(map);
						}
					}
					tempJo.put("goods_amount", money);
					tempJo.put("goods_list", JsonUtils.toJsonArray(goods_list));
					if (goods_list.size() > 0) {
						array.put(tempJo);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Sent with request code 1, so the response opens ConfirmOrderFrag in onConnComplete.
			openUrl(Session.sessionId + "/shop/commonorder/confirmOrder",
					new ParamMap(new String[] { "sess_id", "shop_list" },
							new String[] { getSessId(), array.toString() }),
					1);
			break;
		default:
			break;
		}
	}

	/**
	 * 设置全选状态(true全选/false全不选)
	 */
	private void setCheck(boolean check) {
		// Besides the icon and colour, the tag is what the tv_ic_all click reads to decide whether
		// to tick or clear everything.
		if (check) {
			tvIcAll.setTag(1);
			tvIcAll.setTextColor(getResources().getColor(R.color.c_18b4ed));
			tvIcAll.setText(R.string.text_ic_big_tick);
		} else {
			tvIcAll.setTag(null);
			tvIcAll.setTextColor(getResources().getColor(R.color.c_c9c9c9));
			tvIcAll.setText(R.string.text_ic_hollow_circle);
		}
	}

	/**
	 * 更新总价格
	 */
	private void updatePrice() {
		// Sums now_price × num over ticked goods only. For example, 3 × 4.5 plus an unticked item
		// gives 13.5. Submit is enabled only when the total is above 0, so ticking only
		// zero-priced goods leaves it disabled.
		double price = 0;
		for (int i = 0; i < mChildren.size(); i++) {
			List temp = mChildren.get(i);
			for (int j = 0; j < temp.size(); j++) {
				if (childrenSelect.get(i).get(j)) {
					Map<String, Object> m = (Map<String, Object>) temp.get(j);
					price += Double.valueOf(m.get("now_price").toString())
							* Integer.parseInt(m.get("num").toString());
				}
			}
		}
		if (price > 0) {
			setSubmitEnable(true);
		} else {
			setSubmitEnable(false);
		}
		// PriceFormat produces the displayed text from the raw double.
		tvCurrentPrice.setText(PriceFormat.format(price));
	}

	/**
	 * Binds shop rows and goods rows from the shared mGroup and mChildren, and draws the tick
	 * icons from groupSelect and childrenSelect.
	 */
	private class CartListAdapter extends ExpandableGroupAdapter {
		public CartListAdapter(Context context, List adapterGroup,
				Map adapterChildren, int resIdGroupItem, int resItemLayoutId) {
			super(context, adapterGroup, adapterChildren, resIdGroupItem,
					resItemLayoutId);
		}

		@Override
		public void bindGroupView(Object data, CommonViewHolder holder,
				final int position, boolean isExpanded) {
			final Map<String, Object> m = (Map<String, Object>) data;
			holder.setTextById(R.id.tv_shop_name, m.get("shop_name"));
			holder.loadImageById(m.get("shop_logo"), R.id.iv_shop_img,
					ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
			ViewHelper.setSize(holder.findView(R.id.iv_shop_img), 50);
			// lin_temp is hidden on the first shop row and shown on every later one.
			if (position == 0) {
				holder.setVisibilityById(R.id.lin_temp, View.GONE);
			} else {
				holder.setVisibilityById(R.id.lin_temp, View.VISIBLE);
			}
			final TextView tvIcChoose = (TextView) holder
					.findView(R.id.tv_ic_choose);
			// An unset or false flag draws the hollow circle, and true draws the blue tick.
			if (groupSelect.get(position) == null || !groupSelect.get(position)) {
				tvIcChoose.setText(getString(R.string.text_ic_hollow_circle));
				tvIcChoose.setTextColor(getResources().getColor(
						R.color.c_c9c9c9));
			} else {
				tvIcChoose.setText(getString(R.string.text_ic_big_tick));
				tvIcChoose.setTextColor(getResources().getColor(
						R.color.c_18b4ed));
			}
			// The arrow glyph and the v_temp view follow the group's expanded state.
			if (isExpanded) {
				holder.setVisibilityById(R.id.v_temp, View.VISIBLE);
				holder.setTextById(R.id.tv_ic_expand,
						getString(R.string.text_ic_above_arrow1));
			} else {
				holder.setVisibilityById(R.id.v_temp, View.GONE);
				holder.setTextById(R.id.tv_ic_expand,
						getString(R.string.text_ic_arrow_down));
			}
			tvIcChoose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Ticking a shop sets all its goods to the shop's new state. With no goods the
					// inner loop does nothing and only the shop flag changes.
					groupSelect.set(position, !groupSelect.get(position));
					for (int i = 0; i < childrenSelect.get(position).size(); i++) {
						childrenSelect.get(position).set(i,
								groupSelect.get(position));
					}
					// This enables submit when any shop is ticked. updatePrice below then sets the
					// button again from the total.
					for (int i = 0; i < groupSelect.size(); i++) {
						if (groupSelect.contains(true)) {
							setSubmitEnable(true);
							break;
						} else if (i == groupSelect.size() - 1) {
							setSubmitEnable(false);
						}

					}
					// Select-all shows ticked only when no shop is left unticked.
					if (groupSelect.contains(false)) {
						setCheck(false);
					} else {
						setCheck(true);
					}
					updatePrice();
					notifyDataSetChanged();
				}
			});
		}

		@Override
		public void bindChildView(Object data, CommonViewHolder holder,
				final int groupPosition, final int childPosition,
				boolean isLastChild) {
			final Map<String, Object> m = (Map<String, Object>) data;
			final TextView tvIcChoose = (TextView) holder
					.findView(R.id.tv_ic_choose);
			final TextView tvCount = (TextView) holder.findView(R.id.tv_count);
			final TextView tvCountX = (TextView) holder
					.findView(R.id.tv_count_x);
			holder.setTextById(R.id.tv_goods_name, m.get("title"));
			holder.setTextById(R.id.tv_standard, m.get("attribute_name"));
			// tv_count and tv_count_x show the same num, and the plus and minus handlers update
			// both in place.
			holder.setTextById(R.id.tv_count_x, "x" + m.get("num"));
			holder.setTextById(R.id.tv_count, m.get("num"));
			holder.setTextById(
					R.id.tv_new_price,
					"¥"
							+ Double.valueOf(m.get("now_price").toString())
									.doubleValue());
			// The old price is shown struck through only when the item has one.
			if (m.get("original_price") != null) {
				holder.setTextById(R.id.tv_old_price,
						"¥" + m.get("original_price"));
				((TextView) holder.findView(R.id.tv_old_price)).getPaint()
						.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
			}
			holder.loadImageById(m.get("home_img"), R.id.iv_goods_img,
					ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
			ViewHelper.setSize(holder.findView(R.id.iv_goods_img), 200);
			// v_temp is hidden under the last goods item of a shop.
			if (isLastChild) {
				holder.setVisibilityById(R.id.v_temp, View.GONE);
			} else {
				holder.setVisibilityById(R.id.v_temp, View.VISIBLE);
			}
			if (childrenSelect.get(groupPosition).get(childPosition)) {
				tvIcChoose.setText(R.string.text_ic_big_tick);
				tvIcChoose.setTextColor(getResources().getColor(
						R.color.c_18b4ed));
			} else {
				tvIcChoose.setText(R.string.text_ic_hollow_circle);
				tvIcChoose.setTextColor(getResources().getColor(
						R.color.c_c9c9c9));
			}
			tvIcChoose.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					childrenSelect.get(groupPosition).set(
							childPosition,
							!childrenSelect.get(groupPosition)
									.get(childPosition));
					// The shop becomes ticked only when none of its goods is unticked, so one
					// cleared item clears the shop.
					if (childrenSelect.get(groupPosition).contains(false)) {
						groupSelect.set(groupPosition, false);
					} else
						groupSelect.set(groupPosition, true);
					// Submit is enabled when any shop still has a ticked item, and updatePrice
					// below then sets it again from the total.
					for (int i = 0; i < childrenSelect.size(); i++) {
						if (childrenSelect.get(i).contains(true)) {
							setSubmitEnable(true);
							break;
						} else if (i == childrenSelect.size() - 1) {
							setSubmitEnable(false);
						}

					}
					if (groupSelect.contains(false)) {
						setCheck(false);
					} else {
						setCheck(true);
					}
					updatePrice();
					adapter.notifyDataSetChanged();
				}
			});

			holder.findView(R.id.tv_ic_plus).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// When is_inventory is "2", the quantity stops at max_buy or at
							// inventory, and a max_buy of 0 or less blocks any increase. For
							// example, with max_buy 5 and num 5 the message is sent and num stays
							// 5.
							int num = Integer.valueOf(m.get("num").toString());
							if (m.get("is_inventory").equals("2")) {
								// 如果限制库存
								Integer maxBuy = Integer.valueOf(m
										.get("max_buy").toString());
								if (maxBuy <= 0 || num == maxBuy
										|| num == Integer.valueOf(m
												.get("inventory").toString())) {
									sendMessage(null, "已达到最大购买量",
											null, 94208);
									return;
								}
							}
							// Only the local map changes; no request is sent here. The count views
							// are set directly and the price is recomputed without redrawing the
							// list.
							m.put("num", ++num);
							List grouplist = mChildren.get(groupPosition);
							grouplist.set(childPosition, m);
							tvCount.setText(String.valueOf(num));
							tvCountX.setText(String.format("x%s", num));
							updatePrice();
						}
					});
			holder.findView(R.id.tv_ic_minus).setOnClickListener(
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int num = Integer.valueOf(m.get("num").toString());
							// Above 1 the quantity drops by one. At 1 a further tap asks to delete
							// the item instead, so num never goes below 1 here.
							if (num > 1) {
								m.put("num", --num);
								List grouplist = mChildren.get(groupPosition);
								grouplist.set(childPosition, m);
								tvCount.setText(String.valueOf(num));
								tvCountX.setText(String.format("x%s", num));
								updatePrice();
							} else {
								Bundle bundle = new Bundle();
								bundle.putString("title",
										getString(R.string.text_confirm_del_goods));
								bundle.putString("goodsId", m.get("goods_id")
										.toString());
								goodsId = Integer.parseInt(m.get("goods_id").toString());
								attributeId = m.get("attribute_id").toString();
								// all = "" sends the confirmed delete through the delete_new
								// branch, which uses goodsId and attributeId stored just above.
								all = "";
								showDialog(5, bundle, null);
							}
						}
					});
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// The item is a goods map when it has goods_id, and otherwise a shop map, whose goods_list
		// ids are joined with commas, for example "12,15", with the trailing comma removed.
		Map<String, Object> m = (Map<String, Object>) parent
				.getItemAtPosition(position);
		StringBuffer sb = new StringBuffer();
		String tip;
		if (m.containsKey("goods_id")) {
			tip = getString(R.string.text_confirm_del_goods);
			sb.append(m.get("goods_id"));
			goodsId = Integer.parseInt(m.get("goods_id").toString());
			attributeId = m.get("attribute_id").toString();
		} else {
			tip = getString(R.string.text_confirm_del_shop_goods);
			List<Map<String, Object>> goods_list = JsonUtils.parseListWithKeys(
					m.get("goods_list"), new String[] { "goods_id" });
			for (int i = 0; i < goods_list.size(); i++) {
				sb.append(goods_list.get(i).get("goods_id"));
				sb.append(",");
			}
			sb.deleteCharAt(sb.length() - 1);
		}
		Bundle bundle = new Bundle();
		bundle.putString("title", tip);
		bundle.putString("goodsId", sb.toString());
		// Long-click deletes always take the "all" branch, which sends the id string built above,
		// so a single goods item is also removed by goods_id alone.
		all = "all";
		showDialog(1, bundle, null);
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle, Object data) {
		// The positive button shows Cancel and the negative button shows OK, so onIOSClick acts on
		// tv_negative. The same dialog serves every id.
		return new IosAlertDialog(getActivity()).setOnIOSClickListener(this)
				.setPositiveText(getString(android.R.string.cancel))
				.setNegativeText(getString(android.R.string.ok));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args,
			Object data) {
		IosAlertDialog ad = (IosAlertDialog) dialog;
		ad.setTitle(args.getString("title"));
		// The id string attached here is the data that the batch branch of onIOSClick sends as
		// goods_id.
		ad.setDataAndReturn(args.getString("goodsId"));
	}

	@Override
	public void onIOSClick(View v, Object data, int which) {
		switch (v.getId()) {
		case R.id.tv_negative:
			// Either branch uses DEL_BATCH_GOODS, so a success reloads the cart through
			// onConnComplete.
			if (all.equals("all")) {
				openUrl(Session.sessionId + "/shop/ShopCart/delete",
						new ParamMap(new String[] { "sess_id", "goods_id" },
								new String[] { getSessId(), data.toString() }),
						DEL_BATCH_GOODS);
			} else {
				Map m = new HashMap();
				m.put("goods_id", goodsId);
				m.put("attribute_id", attributeId);
				// String.valueOf on a list of one JSONObject gives a bracketed array such as
				// [{"goods_id":12,"attribute_id":"3"}], which is the form sent as info.
				JSONObject jsonObject = new JSONObject(m);
				List list = new ArrayList();
				list.add(jsonObject);
				openUrl(Session.sessionId + "/shop/ShopCart/delete_new",
						new ParamMap(new String[] { "sess_id", "info" },
								new String[] { getSessId(), String.valueOf(list)}),
						DEL_BATCH_GOODS);
			}
			break;
		default:
			break;
		}

	}

	@Override
	public void onRefresh() {
		// Requests the cart listing, whose response is handled in the default branch of
		// onConnComplete.
		openUrl(Session.sessionId + "/shop/ShopCart/index", new ParamMap(
				new String[] { "sess_id" }, new String[] { getSessId() }),
				false);
	}
}
