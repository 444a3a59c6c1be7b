/*
 * Lists the posts the signed-in user has published and gives each row an edit and delete menu.
 * openUrl loads the issue index, and onConnComplete branches on the request code: 1 removes a
 * deleted row, 2 reloads, 9 opens the edit screen for a fetched post, and any other code appends
 * the list data. Tapping a row's option text fills a Bundle with id, position and issue_type and
 * shows popup 1. onPreparePopup copies those values into the OperationPopup and shows it beside
 * the tapped view. onActivityResult reloads the list.
 */
package com.solmeza.shgj.personal_center;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.popup.BasePopup;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.service.HouseApplyReleaseFrag;
import com.solmeza.shgj.service.PostMessageFrag;

import java.util.Map;

public class MyReleaseFrag extends BaseRecyclerFragment implements OnRefreshListener {

	@Override
	public void initFlexibleBar() {
		setFlexTitle("我的发布");
		setOnFlexibleClickListener();
	}

	@Override
	public void initEvent(Bundle intent) {
		super.initEvent(intent);
		// Pull-to-refresh goes through onRefresh, which simply requests the index again.
		setOnRefreshListener(this);
	}

	@Override
	public void onRefresh() {
		openUrl();
	}

	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId + "/user/issue/index", new ParamMap(
				new String[] { "sess_id" }, new String[] { getSessId() }));
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads whatever the request and result codes are, so changes made on the screens
		// started with request code 1 show up in the list.
		openUrl();
	}

	@Override
	public void onConnComplete(String data, int method, Object... params) {
		// method is the code given to openUrl: 1 is the delete call from OperationPopup with the
		// row position as params[0], and 9 is the detail call made before editing.
		switch (method) {
		case 1:
			// params[0] is the position boxed from OperationPopup.position, so the removed row is
			// the one whose menu was opened.
			itemRemove((Integer) params[0]);
			break;
		case 2:
			onRefresh();
			break;
		case 9:

			// The detail reply is parsed only to read its type; the raw JSON string itself goes to
			// PostMessageFrag as s_data, with that type as s_type.
			Map<String, Object> map = JsonUtils
					.parseMapWithKeys(data, new String[] { "id", "type",
							"title", "mobile", "imageurl", "photo", "info",
							"low_price", "price", "head", "name", "sex",
							"location", "i_id", "update_time", "zone_id", "uid",
							"see_count" });
			startFragmentForResult(
					new PostMessageFrag().setArgument(
							new String[] { "s_type", "s_data" },
							new Object[] { map.get("type"), data }), 1);
			break;
		default:
			onRefreshComplete();
			// see_count appears twice in the key list; row binding reads imageurl, title,
			// create_time, see_count, id and issue_type.
			insertAllData(JsonUtils.parseListWithKeys(data, new String[] { "id",
					"rentalid", "photo", "title", "rent", "see_count",
					"invalid", "create_time", "floors", "decoration",
					"description", "area", "apartment", "place_info", "mobile",
					"sex", "landlord", "userid", "type", "issue_type",
					"see_count", "imageurl" }), true);
			break;
		}
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_my_release_item;
	}

	@Override
	protected PopupWindow onCreatePopup(int id, Bundle arg, Object tag) {
		// Popup 1 is the edit and delete menu, 500 dp wide and 184 dp high; other ids fall through
		// to the parent.
		if (id == 1) {
			return new OperationPopup(getActivity(),
					R.layout.lay_shop_menu, ViewHelper.dipToPx(500),
					ViewHelper.dipToPx(184), true);
		}
		return super.onCreatePopup(id, arg, tag);
	}

	@Override
	protected void onPreparePopup(int id, PopupWindow popup, Bundle args,
			Object tag) {
		if (id == 1) {
			OperationPopup menuPopup = (OperationPopup) popup;
			// The popup keeps only the last row's id, position and issue type, so these setters
			// must run before it is shown and before either button is clicked.
			menuPopup.setId(args.getString("id"));
			menuPopup.setPosition(args.getInt("position"));
			menuPopup.setIssueType(args.getString("issue_type"));
			TextView v = ((TextView) tag);
			int[] location = new int[2];
			v.getLocationOnScreen(location);
			menuPopup.setAnchorView(v);
			// Places the menu to the left of the tapped view, 10 px away and one view height up: a
			// 60 px view at (1000, 400) with a 500 px popup puts it at (490, 340).
			menuPopup.showAtLocation(v, Gravity.NO_GRAVITY,
					location[0] - popup.getWidth() - 10,
					location[1] - v.getHeight());
		} else {
			super.onPreparePopup(id, popup, args, tag);
		}
	}

	/**
	 * Edit and delete menu for one post. onPreparePopup fills its fields, and onClick reads them
	 * when a button is pressed.
	 */
	class OperationPopup extends BasePopup implements View.OnClickListener {

		private String itemId;
		private int position;
		private TextView anchorView;
		private String issueType;

		public OperationPopup(Context context, int contentViewId, int width,
				int height, boolean show) {
			super(context, contentViewId, width, height, show);
		}

		@Override
		protected void onInit() {

		}

		@Override
		protected void onConfigure() {
			setOnClickListeners(this, R.id.lin_edit, R.id.lin_del);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.lin_edit:
				// An issue_type of "1" opens HouseApplyReleaseFrag directly with the id; any other
				// type first fetches the post detail with code 9, and onConnComplete then opens
				// PostMessageFrag.
				if (issueType.equals("1")) {
					startFragmentForResult(new HouseApplyReleaseFrag()
							.setArgument(new String[] { "s", "s_id",
									"s_issue_type" }, new Object[] { "1",
									itemId, issueType }), 1);
				} else {
					openUrl(Globals.Session.sessionId
							+ "/user/issue/issueDetail", new ParamMap(
							new String[] { "sess_id", "id", "issue_type" },
							new String[] { getSessId(), itemId, issueType }),
							9, new Object[0]);
				}
				break;
			case R.id.lin_del:
				// The row position is the extra parameter, and onConnComplete case 1 uses it to
				// remove the deleted row.
				openUrl(Globals.Session.sessionId + "/user/issue/delete",
						new ParamMap(new String[] { "sess_id", "id" },
								new String[] { getSessId(), itemId }),
						1, position);
				break;
			}
			// Dismisses after either button, which runs onDismiss and restores the anchor text.
			dismiss();
		}

		public void setIssueType(String issueType) {
			this.issueType = issueType;
		}

		public void setId(String itemId) {
			this.itemId = itemId;
		}

		public void setPosition(int position) {
			this.position = position;
		}

		public void setAnchorView(TextView anchorView) {
			this.anchorView = anchorView;
		}

		@Override
		public void onDismiss() {
			super.onDismiss();
			// Puts back the option text that the row click swapped while the menu was open.
			anchorView.setText(R.string.text_ic_more_operation);
		}
	}

	@Override
	public void convertItem(final Object item, ItemViewHolder helper,
			final int position) {
		// Fixes the image view at 300 by 236 before a 300-size thumbnail is loaded into it.
		ViewHelper.setWidthAndHeight(helper.findView(R.id.iv_img), 300, 236);
		final Map<String, Object> data = (Map<String, Object>) item;
		helper.loadImageById(data.get("imageurl"), R.id.iv_img,
				ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
		helper.setTextById(R.id.tv_name, data.get("title"));
		// create_time is read as seconds and shown as month-day after the fixed prefix; a missing
		// value throws NullPointerException on toString.
		helper.setTextById(
				R.id.tv_time,
				"发布于"
						+ DateUtils2.formatSeconds(Long.valueOf(data.get(
								"create_time").toString()), "MM-dd"));
		helper.setTextById(R.id.tv_browse, data.get("see_count"));
		helper.setOnClickListenerById(R.id.tv_option, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				((TextView) v).setText(R.string.text_ic_bg_scan);
				Bundle bundle = new Bundle();
				bundle.putString("id", data.get("id").toString());
				// The position is read from getLayoutPosition at click time, not from the bound
				// position, so it still matches the row after earlier removals.
				bundle.putInt("position", helper.getLayoutPosition());
				bundle.putString("issue_type",
						data.get("issue_type").toString());
				showPopupWindow(1, bundle, v);
			}
		});
	}

}
