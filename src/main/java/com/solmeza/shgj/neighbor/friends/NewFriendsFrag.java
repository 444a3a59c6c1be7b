/*
 * Lists friend requests stored in the local invite-message table, skipping any message that
 * carries a group id, and lets the user open the accept screen or delete a message. refreshData
 * loads the messages, clears the unread count on the "item_new_friends" contact entry and hands
 * the rows to the adapter. convertItem binds each row and takes the sender's portrait and nickname
 * from mUserCache, or else requests them with searchUser. The reply comes back in onConnComplete
 * or onConnError with the same Object[] of views and sender. Any activity result, such as the
 * return from the accept screen (request 11), reloads the list.
 */
package com.solmeza.shgj.neighbor.friends;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseRecyclerFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.listview.OnRefreshListener;
import com.bellebex.ultimatefram.view.recycleview.holder.HeaderFooterListAdapter;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.CommunityApplication;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.db.InviteMessageDao;
import com.solmeza.shgj.hx.domain.ContactUser;
import com.solmeza.shgj.hx.domain.InviteMessage;
import com.solmeza.shgj.hx.domain.InviteMessage.InviteMessageStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 新朋友
 * 
 */
public class NewFriendsFrag extends BaseRecyclerFragment implements IosAlertDialog.OnIOSClickListener, OnRefreshListener,
		HeaderFooterListAdapter.OnItemLongClickListener {

	/**
	 * Set in initEvent and cleared in onDestroy, so it holds the live fragment and is null before
	 * the first initEvent and after destruction.
	 */
	public static NewFriendsFrag mInstance;

	/**
	 * Maps a sender id to that user's "photo" and "nickname" from the first search result;
	 * onConnComplete fills it and convertItem reads it, so a row bound again for a cached sender
	 * sends no new request.
	 */
	private final Map<String, Map<String, Object>> mUserCache = new HashMap<String, Map<String, Object>>();

	@Override
	public void initEvent(Bundle savedInstanceState) {
		super.initEvent(savedInstanceState);
		mInstance = this;
		setOnItemClickListener(null);
		setOnRefreshListener(this);
		setOnItemLongClickListener(this);
	}

	@Override
	public void openUrl() {
		// refreshData changes adapter contents, so it must run on the main thread; calls from any
		// other thread are posted there.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			refreshData();
		} else {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					refreshData();
				}
			});
		}
	}

	protected void refreshData() {
		((ContactUser) CommunityApplication.getInstance().getContactList().get("item_new_friends")).setUnreadMsgCount(0);
		// The DAO returns friend and group messages together; friend messages are the ones with a
		// null group id, and NewGroupFrag keeps the opposite set.
		List<InviteMessage> list = new InviteMessageDao(getActivity()).getMessagesList();
		List<InviteMessage> result = new ArrayList<InviteMessage>();
		for (int i = 0; i < list.size(); i++) {
			if (list.get(i).getGroupId() == null) {
				result.add(list.get(i));
			}
		}
		insertAllData(result, true);
		// Ends the refresh started through onRefresh, also when the list is empty.
		onRefreshComplete();
	}

	@Override
	public void onRefresh() {
		openUrl();
	}

	@Override
	public int getItemViewRes() {
		return R.layout.lay_new_friends_item;
	}

	@Override
	public void initFlexibleBar() {
		setFlexTitle(R.string.text_new_friends);
		setOnFlexibleClickListener();
	}

	@Override
	public void onConnComplete(String response, int action, Object[] objs) {
		// Assumes the search returns at least one user. objs holds the portrait and nickname views
		// and the sender, in the order convertItem passed them.
		List<Map<String, Object>> list = JsonUtils.parseListWithKeys(response, new String[] { "photo", "nickname" });
		Map<String, Object> map = list.get(0);
		// The cache is filled before the stale-row check, so a reply for a row that has since been
		// rebound still saves a later request.
		mUserCache.put((String) objs[2], map);
		// The nickname view's tag holds the sender of the row as it is bound now; if row A was
		// rebound to sender B before A's reply came, the tag is B and A's data must not be shown.
		if (!objs[2].equals(((View) objs[1]).getTag(R.id.tv_nickname))) {
			return;
		}
		ImageLoader.display(map.get("photo"), (ImageView) objs[0], ImageLoader.ThumbnailSize.T_500);
		setText((TextView) objs[1], map.get("nickname"));
	}

	@Override
	public boolean isShowProgress(int action) {
		// Request action 1 always shows the progress indicator; every other action uses the base
		// class rule.
		return action == 1 || super.isShowProgress(action);
	}

	@Override
	public void onConnError(String error, int action, Object[] objs) {
		// On error the portrait and nickname are blanked only if the row still shows the same
		// sender; nothing is cached, so the next bind asks again.
		if (!objs[2].equals(((View) objs[1]).getTag(R.id.tv_nickname))) {
			return;
		}
		ImageLoader.display("", (ImageView) objs[0], null, null, null, null, null);
		setText((TextView) objs[1], null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads from the DAO for every request and result code, so a status changed on the
		// accept screen shows at once.
		onRefresh();
	}

	@Override
	public void convertItem(Object obj, ItemViewHolder itemHolder, int position) {
		final int size = 136;
		ViewHelper.setSize(itemHolder.findView(R.id.iv_portrait), size);
		final InviteMessage msg = (InviteMessage) obj;
		// Holders are reused, so the button is disabled first and enabled again only for pending
		// incoming requests; without this a row could keep an earlier row's enabled button.
		itemHolder.setEnabledAt(R.id.tv_status, false);
		// 查询对方的头像和昵称
		itemHolder.findView(R.id.tv_nickname).setTag(R.id.tv_nickname, msg.getFrom());
		Map<String, Object> user = mUserCache.get(msg.getFrom());
		if (user != null) {
			ImageLoader.display(user.get("photo"), (ImageView) itemHolder.findView(R.id.iv_portrait), ImageLoader.ThumbnailSize.T_500);
			setText((TextView) itemHolder.findView(R.id.tv_nickname), user.get("nickname"));
		} else {
			// The Object[] order (portrait view, nickname view, sender) is the order that
			// onConnComplete and onConnError read back.
			openUrl(Globals.Session.sessionId + "/sns/hxfriendTwo/searchUser",
					new ParamMap(new String[] { "sess_id", "searchInfo" }, new String[] { getSessId(), msg.getFrom() }),
					false, new Object[] { itemHolder.findView(R.id.iv_portrait), itemHolder.findView(R.id.tv_nickname), msg.getFrom() });
		}
		// 设置内容
		itemHolder.setTextById(R.id.tv_msg,
				msg.getReason() == null ? getString(R.string.text_request_to_add_you_as_a_friend) : msg.getReason());
		// 设置状态
		if (msg.getStatus() == InviteMessageStatus.BEINVITEED || msg.getStatus() == InviteMessageStatus.BEAPPLYED) { // 对方邀请或申请加自己为好友
			// Only requests the other side sent and this user has not answered get the white,
			// clickable accept button.
			itemHolder.setTextById(R.id.tv_status, getString(R.string.text_accept));
			itemHolder.setTextColorById(R.id.tv_status, Color.WHITE);
			itemHolder.setBackgroundResourceAt(R.id.tv_status, R.drawable.bg_primary_status_corner_6_selector);
			itemHolder.setEnabledAt(R.id.tv_status, true);
			itemHolder.setOnClickListenerById(R.id.tv_status, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					onStatusClick(msg);
				}
			});
		} else {
			// Answered or outgoing requests get grey text, no background and no enabled button;
			// the branches below choose only the label.
			itemHolder.setTextColorById(R.id.tv_status, getResources().getColor(R.color.c_999999));
			itemHolder.setBackgroundById(R.id.tv_status, (Drawable) null);
			if (msg.getStatus() == InviteMessageStatus.BEAGREED) {
				itemHolder.setTextById(R.id.tv_status, getString(R.string.text_have_add));
			} else if (msg.getStatus() == InviteMessageStatus.AGREED) {
				itemHolder.setTextById(R.id.tv_status, getString(R.string.text_have_agreed));
			} else if (msg.getStatus() == InviteMessageStatus.REFUSED) {
				itemHolder.setTextById(R.id.tv_status, getString(R.string.text_has_refused_to));
			} else if (msg.getStatus() == InviteMessageStatus.BEREFUSED) {
				itemHolder.setTextById(R.id.tv_status, getString(R.string.text_been_refused_to));
			} else if (msg.getStatus() == InviteMessageStatus.APPLY) {
				itemHolder.setTextById(R.id.tv_status, getString(R.string.text_waiting_for_agree));
			}
		}
	}

	/**
	 * Opens the accept screen with the sender and the message under request code 11;
	 * onActivityResult then reloads the list.
	 */
	protected void onStatusClick(InviteMessage msg) {
		startFragmentForResult(
				new ChatApplyNewMemberFrag().setArgument(new String[] { "s_mobile", "mInviteMsg" },
						new Object[] { msg.getFrom(), msg }), 11);
	}

	@Override
	public void onLeftClickListener() {
		// The title-bar back action and the hardware back key both end the screen with result code
		// 0 and no data.
		setActivityResult(0, null);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key-down of BACK is consumed, so the base class never handles that press as
		// well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			onLeftClickListener();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mInstance = null;
	}

	@Override
	public void onRecycleItemLongClickListener(Object item, View view, int position, long itemId, int type) {
		// The sender and adapter position travel in the bundle to dialog 1; onPrepareDialog copies
		// them into the dialog's data and tag, and onIOSClick gets them back.
		Bundle bundle = new Bundle();
		bundle.putString("from", ((InviteMessage) item).getFrom());
		bundle.putInt("position", position);
		showDialog(1, new IosAlertDialog(getActivity()).setMessage("是否删除此消息?").setOnIOSClickListener(this), bundle, null);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args, Object data) {
		((IosAlertDialog) dialog).setData(args.getString("from")).setTag(args.getInt("position"));
	}

	@Override
	public void onIOSClick(View v, Object data, int position) {
		if (v.getId() == R.id.tv_positive) {
			// Only the positive button deletes; the message is removed from the DAO by sender and
			// then from the adapter at the saved position.
			new InviteMessageDao(getActivity()).deleteMessage(data.toString());
			itemRemove(position);
		}
	}
}
