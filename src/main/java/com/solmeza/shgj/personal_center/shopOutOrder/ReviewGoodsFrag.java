/*
 * Lets the user rate each item of one order, write a review and attach up to five photos per item,
 * then submits every review in one request. openUrl loads the order's goods into the list, and
 * ReviewGoodsAdapter wires each row's text box and rating bar so their changes are written into
 * that row's map. Tapping a row's picture icon records the row's image adapter and index, then
 * opens the camera or the album. The picked files are uploaded, and the returned list is kept in
 * REVIEW_IMAGE under the row index. The submit button reads the row maps and REVIEW_IMAGE to build
 * the request.
 */
package com.solmeza.shgj.personal_center.shopOutOrder;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ScreenInfo;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
import com.bellebex.ultimatefram.ui.ReloadBasePage;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.imageview.DelImageView;
import com.bellebex.ultimatefram.view.listview.adapter.ArrayListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.bellebex.ultimatefram.view.textview.CompatTextView;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品评价
 */
public class ReviewGoodsFrag extends ReloadBasePage implements View.OnClickListener, IosListDialog.OnItemClickListener {
	/**
	 * Path the camera writes to; set in onIOSItemClick before takePhoto and read back in
	 * onActivityResult for REQUEST_TAKE_PHOTO.
	 */
	private String address;
	/**
	 * Image adapter and row index of the row whose picture icon was tapped last; sent as the
	 * upload tag so the result lands in that row, and mAdapter also sets the album's selection
	 * limit.
	 */
	private ReviewImageAdapter mAdapter;
	private int mPosition;
	/**
	 * Row whose review box was last touched; -1 means none, and getView gives focus back to this
	 * row after views are recycled.
	 */
	private int mEtReviewIndex  = -1;

	/** 记录填加图片后的列表，方便设置图片 */
	private final Map<Integer, List> REVIEW_IMAGE = new HashMap<>();

	@Override
	public void initFlexibleBar() {
		setFlexTitle("商品评价");
		setOnFlexibleClickListener();
	}

	@Override
	public View setCustomContentView() {
		// The list takes weight 1 above a hairline divider and a centred submit button, so the
		// button stays at the bottom.
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);

		View view = LayoutInflater.from(getActivity()).inflate(R.layout.lay_simple_reload_listview, null);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
		view.setLayoutParams(layoutParams);
		layout.addView(view);

		view = new View(getActivity());
		view.setBackgroundColor(getResources().getColor(R.color.c_c9c9c9));
		view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				                                               (int) ScreenInfo.dpToPx(0.5f)));
		layout.addView(view);

		LinearLayout layout1 = new LinearLayout(getActivity());
		layout1.setGravity(Gravity.CENTER);
		layout1.setPadding(0, (int) ScreenInfo.dpToPx(13), (int) ScreenInfo.dpToPx(0),
				(int) ScreenInfo.dpToPx(13));

		TextView textView = new CompatTextView(getActivity());
		textView.setTextColor(Color.WHITE);
		textView.setTextSize(47.0F);
		textView.setBackgroundResource(R.drawable.bg_selector_18b4ed_corner_15);
		// The fragment is the listener, so this button runs the validation and submit in onClick.
		textView.setOnClickListener(this);
		textView.setPadding((int) ScreenInfo.dpToPx(20), (int) ScreenInfo.dpToPx(5),
				(int) ScreenInfo.dpToPx(20), (int) ScreenInfo.dpToPx(5));
		textView.setText("发表评论");
		layout1.addView(textView);

		layout.addView(layout1);
		return layout;
	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);
		setListBackgroundColor(getResources().getColor(R.color.c_f5f5f5));
	}

	@Override
	public <BA extends ArrayListAdapter> BA buildAdapter() {
		// Starts empty; the goods response fills it through insertAllData.
		return (BA) new ReviewGoodsAdapter(getActivity(), new ArrayList(), getItemViewRes());
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_review_goods_item;
	}

	@Override
	public void openUrl() {
		// The order id comes from the "s_order_id" argument; the goods response lands in the
		// default branch of onConnComplete, which handles any action id other than 1 and 2.
		openUrl(Globals.Session.sessionId + "/shop/ShopComment/getGoods",
				new ParamMap(new String[]{"sess_id", "order_id"},
						new String[]{getSessId(), (String) getArguments().getString("s_order_id")}),
				false);
	}

	@Override
	public void onConnComplete(String result, int actionId, Object[] tag) {
		switch (actionId) {
			case 1:
				List<String> list = JsonUtils.parseStringList(result);

				// tag holds {mAdapter, mPosition} from the upload; new paths are merged into that
				// row's REVIEW_IMAGE entry and appended to its grid so they show at once.
				int index = (int) tag[1];
				if (REVIEW_IMAGE.containsKey(index))
					REVIEW_IMAGE.get(index).addAll(list);
				else
					REVIEW_IMAGE.put(index, list);

				((ReviewImageAdapter) tag[0]).appendItems(list);
				break;
			case 2:
				onLeftClickListener();
				break;
			default:
				// Each goods row becomes a map of these keys; the adapter listeners later add
				// "content" and "rating" to the same maps.
				List<Map<String, Object>> items = JsonUtils.parseListWithKeys(result,
						new String[]{"shop_id", "order_sn", "goods_id", "attribute_id",
								"goods_name", "goods_number", "goods_price", "goods_image",
								"praise"});
				insertAllData(items);
				break;
		}
	}

	@Override
	protected void convertItem(Object o, ViewHolder holder, final int pos) {
		Map map = (Map) o;

		holder.setTextById(R.id.tv_name, map.get("goods_name"));
		holder.setTextById(R.id.tv_price, String.format("¥ %s", map.get("goods_price")));
		// Shows today's date from the device clock.
		holder.setTextById(R.id.tv_date, DateUtils2.formatDate(System.currentTimeMillis(),
				"yyyy-MM-dd"));
		// Setting the text fires the row's TextWatcher, which writes back to the row named by the
		// tag set just before in getView, so the text stays with its own row.
		holder.setTextById(R.id.et_review, ValueUtils.toSafeString(map.get("content")));
		holder.loadImageById(map.get("goods_image"), R.id.iv_img, ImageLoader.ImageSource.HTTP,
				ImageLoader.ThumbnailSize.T_500);

		List list;
		if (REVIEW_IMAGE.containsKey(pos))
			list = REVIEW_IMAGE.get(pos);
		else
			list = new ArrayList();

		GridView grid = (GridView) holder.findView(R.id.gv);
		ReviewImageAdapter adapter;
		// Each recycled row view keeps one grid adapter, and replaceItems swaps in this row's
		// images; setPosition points its delete handler at this row.
		if (grid.getAdapter() == null) {
			adapter = new ReviewImageAdapter(list);
			grid.setAdapter(adapter);
		} else {
			adapter = (ReviewImageAdapter) grid.getAdapter();
			adapter.replaceItems(list);
		}
		adapter.setPosition(pos);

		RatingBar ratingBar = (RatingBar) holder.findView(R.id.rating);
		// Unrated rows show 0; the rating listener ignores 0, so this reset leaves the map
		// unchanged.
		ratingBar.setRating(map.containsKey("rating") ? (float) ((float) map.get("rating")) : 0f);
		ratingBar.setTag(pos);

		final ReviewImageAdapter finalAdapter = adapter;
		holder.setOnClickListenerById(R.id.tv_ic_picture, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Five images per item at most; below that, remember this row's adapter and index
				// for the dialog and upload.
				if (finalAdapter.getCount() >= 5) {
					sendMessage(null, getString(R.string.text_max_5_pic), null,
							94208);
				} else {
					mAdapter = finalAdapter;
					mPosition = pos;
					showDialog(1);
				}
			}
		});
	}

	@Override
	public boolean isShowProgress(int actionId) {
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle args, Object data) {
		// Item positions 0 (take photo) and 1 (choose photo) are the cases in onIOSItemClick.
		return new IosListDialog(getActivity())
				       .addItem(getString(R.string.text_take_photo), 0)
				       .addItem(getString(R.string.text_choose_photo), 0)
				       .setOnItemClickListener(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored; the camera case uses the saved address, and 563 is the
		// request code used to launch the album, which returns "pickImage".
		if (resultCode == Activity.RESULT_OK) {
			ArrayList<String> paths = new ArrayList<>();

			switch (requestCode) {
				case CameraUtils.REQUEST_TAKE_PHOTO:
					paths.add(address);
					break;
				case 563:
					paths = data.getStringArrayListExtra("pickImage");
					break;
			}

			String[] names = new String[paths.size()];
			BitmapMap.BitmapEntry[] entries = new BitmapMap.BitmapEntry[paths.size()];
			// Every file goes under the same field name "file[]", so all picked images are sent in
			// one multipart request.
			for (int i = 0; i < entries.length; i++) {
				names[i] = "file[]";
				entries[i] = new BitmapMap.BitmapEntry(paths.get(i), 200);
			}

			// Action id 1 and the {adapter, row} tag route the response to case 1 of
			// onConnComplete.
			openUrl(Globals.Session.sessionId + "/shop/ShopComment/fileUpload",
					new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}),
					new BitmapMap(names, entries), 1, false,
					new Object[]{mAdapter, mPosition});
			sendMessage(null, "正在上传，请稍后", null, 94208);
		}
	}

	@Override
	public void onIOSItemClick(IosListDialog.Item type, TextView textView, int position, Object tag) {
		switch (position) {
			case 0:
				// A millisecond-timestamp file name keeps each photo distinct; the path is kept so
				// onActivityResult can upload it.
				address = FileUtils.getFilePath(
						System.currentTimeMillis() + ".png", true);
				CameraUtils.takePhoto(this, address);
				break;
			case 1:
				Intent intent = new Intent(getActivity(), PhotoAlbumActivity.class);
				// Limits the album to the free slots, e.g. 2 images already attached allows 3
				// more.
				intent.putExtra("i_max_select", 5 - mAdapter.getCount());
				startActivityForResult(intent, 563);
				break;
		}
	}

	@Override
	public void onClick(View view) {
		// Every row needs a "rating", which only a non-zero rating sets; if any is missing, a
		// message is shown and nothing is sent.
		List<Map> list = getAdapter().getItems();

		boolean flag = true;
		for (Map map : list) {
			if (!map.containsKey("rating")) {
				flag = false;
				break;
			}
		}

		if (!flag) {
			sendMessage(null, "给个心吧!", null, 94208);
		} else {
			JSONArray jsonArray = new JSONArray();
			// shop_id is taken from the first row only.
			String shopId = null;
			for (int i = 0; i < list.size(); i++) {
				Map map = list.get(i);
				if (shopId == null)
					shopId = map.get("shop_id").toString();

				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("goods_id", map.get("goods_id").toString());
					jsonObject.put("score",
							map.containsKey("rating") ? map.get("rating") : 0f);
					jsonObject.put("content",
							map.containsKey("content") ? map.get("content").toString() : "");
					// Images are looked up by row index, so only rows that received an upload get
					// an "images" array.
					if (REVIEW_IMAGE.containsKey(i)) {
						jsonObject.put("images", JsonUtils.toJsonArray(REVIEW_IMAGE.get(i).toArray()));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				jsonArray.put(jsonObject);
			}

			// goods_list is serialised to a string inside the outer object, and the whole object
			// is then sent as the "goods_list" parameter.
			JSONObject object = JsonUtils.toJsonObject(
					new String[]{"order_id", "shop_id", "goods_list"},
					new Object[]{getArguments().getString("s_order_id"), shopId,
							jsonArray.toString()});

			// Action id 2 makes onConnComplete call onLeftClickListener once the post succeeds.
			openUrl(Globals.Session.sessionId + "/shop/ShopComment/add",
					new ParamMap(new String[]{"sess_id", "goods_list"},
							new String[]{getSessId(), object.toString()}),
					2);
		}
	}

	/**
	 * Grid adapter for one goods row's attached images; position is that row's key in
	 * REVIEW_IMAGE.
	 */
	private class ReviewImageAdapter extends ArrayListAdapter {

		private int position;

		public ReviewImageAdapter(List list) {
			super(ReviewGoodsFrag.this.getActivity(), list, R.layout.lay_simple_del_imageview);
		}

		@Override
		public int getCount() {
			// Shows at most five cells, e.g. a seven-entry list displays five.
			return getItems().size() < 5 ? getItems().size() : 5;
		}

		@Override
		public void bindView(Object o, ViewHolder holder, final int pos) {
			ViewHelper.setSize(holder.getRootView(), 148);

			DelImageView delImageView = (DelImageView) holder.getRootView();
			delImageView.setBorderRadius(6);
			holder.loadImage(o, delImageView.getImageView(),
					ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_500);
			delImageView.setOnDeleteListener(new DelImageView.OnDeleteListener() {
				@Override
				public void onDelete(ImageView imageView) {
					// Uses the position field current at delete time, removes entry pos from the
					// row's stored list and redraws the grid.
					List list = REVIEW_IMAGE.get(position);
					list.remove(pos);
					replaceItems(list);
				}
			});
		}

		public void setPosition(int position) {
			this.position = position;
		}
	}

	/**
	 * Overrides getView so listeners are added once per inflated view; convertItem does all the
	 * per-row binding, leaving bindView empty.
	 */
	private class ReviewGoodsAdapter extends ArrayListAdapter {
		public ReviewGoodsAdapter(Context context, List dataList, int layoutId) {
			super(context, dataList, layoutId);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder holder;
			EditText editText;
			RatingBar ratingBar;

			// The listeners find their row through the view tags at event time, so a recycled view
			// always writes into its current row.
			if (view == null) {
				holder = createHolder(null, viewGroup, getLayoutRes());
				editText = (EditText) holder.findView(R.id.et_review);
				compatTextSize(editText, 44);
				ViewHelper.setSizes(new View[]{holder.findView(R.id.iv_img),
						                              holder.findView(R.id.tv_ic_picture)},
						new int[]{174, 136});

				editText.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							mEtReviewIndex = (int) view.getTag();
						}
						return false;
					}
				});

				final EditText inputView = editText;
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {}

					@Override
					public void afterTextChanged(Editable s) {
						// Blank or whitespace-only text clears the stored content.
						Map map = (Map) getItem((int) inputView.getTag());
						if (!TextUtils.isEmpty(s.toString().trim())) {
							map.put("content", s.toString());
						} else {
							map.remove("content");
						}
					}
				});

				ratingBar = (RatingBar) holder.findView(R.id.rating);
				ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					@Override
					public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
						// Zero never clears a stored rating, which also keeps convertItem's reset
						// from changing the map.
						if (rating != 0) {
							Map map = (Map) getItem((int) ratingBar.getTag());
							map.put("rating", rating);
						}
					}
				});
			} else {
				holder = createHolder(view, viewGroup, getLayoutRes());
				editText = (EditText) holder.findView(R.id.et_review);
				ratingBar = (RatingBar) holder.findView(R.id.rating);
			}

			// Tags must be set before convertItem, because its setText and setRating fire the
			// listeners that read them.
			editText.setTag(i);
			ratingBar.setTag(i);
			// Focus is cleared on every bind and given back only to the last touched row, so it
			// does not follow a recycled view to another row.
			editText.clearFocus();
			if (mEtReviewIndex != -1 && mEtReviewIndex == i) {
				editText.requestFocus();
			}

			convertItem(getItem(i), holder, i);

			return holder.getRootView();
		}

		@Override
		public void bindView(Object o, ViewHolder viewHolder, int i) {

		}
	}
}
