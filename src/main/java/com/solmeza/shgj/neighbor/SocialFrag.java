/*
 * Builds the neighborhood screen: a four-column grid in the title bar works as tabs, each swapping
 * a child fragment into R.id.content, and the right-side plus button opens SocialActivity with
 * AddFrag as its jump target. initEvent builds the tab list, sets the grid as the custom title,
 * calls initHX to register the chat connection listener and seed the contact list, and then shows
 * the first tab. While registered in onResume, new-message, offline-message and
 * conversation-change events from the Easemob SDK show a badge on the left of the bar. Disconnects
 * with the two codes handled in ConnectionListener log out through CommunityApplication, set a
 * static flag and show dialog 1 or 2, both of which lead to the main entry.
 */
package com.solmeza.shgj.neighbor;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.bellebex.ultimatefram.log.Logger;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.view.dialog.IosAlertDialog;
import com.bellebex.ultimatefram.view.listview.adapter.SelectableListAdapter;
import com.bellebex.ultimatefram.view.listview.adapter.ViewHolder;
import com.easemob.EMCallBack;
import com.easemob.EMConnectionListener;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.solmeza.shgj.CommunityApplication;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.ChatSessionManager;
import com.solmeza.shgj.hx.HxManager;
import com.solmeza.shgj.hx.db.ContactDao;
import com.solmeza.shgj.hx.domain.ContactUser;
import com.solmeza.shgj.neighbor.activity.ActivityFrag;
import com.solmeza.shgj.neighbor.dynamic.DynamicFrag;
import com.solmeza.shgj.neighbor.friends.AddFrag;
import com.solmeza.shgj.neighbor.friends.FriendFrag;
import com.solmeza.shgj.neighbor.postbar.PostBarFrag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 邻里Frag
 */
public class SocialFrag extends BaseFragment implements AdapterView.OnItemClickListener,
		EMEventListener {

	// 当前登录账户在其它设备登录
	public static boolean isConflict = false;
	// 账号被移除
	public static boolean isCurrentAccountRemoved = false;

	/**
	 * Dialogs must be created on the UI thread, so onDisconnected posts its work through
	 * runOnUiThread instead of showing a dialog from the callback directly.
	 */
	private class ConnectionListener implements EMConnectionListener {
		@Override
		public void onConnected() {
			Logger.debug("[onConnected]");
		}

		@Override
		public void onDisconnected(final int error) {
			// Any error code other than the two checked below is only logged and leaves the screen
			// as it is.
			Logger.debug("[onDisconnected]" + error);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// -1023: 账号被移除, -1014: 其它设备登录
					if (error == -1023) {
						showAccountRemovedDialog();
					} else if (error == -1014) {
						showConflictDialog();
					}
				}
			});
		}
	}

	/**
	 * Logs out with no callback, sets the static isConflict flag so other classes can read it,
	 * then asks for dialog id 1, which onCreateDialog builds.
	 */
	private void showConflictDialog() {
		Logger.debug("异地登录");
		CommunityApplication.getInstance().logout((EMCallBack) null);
		isConflict = true;
		showDialog(1);
	}

	/**
	 * Same sequence as showConflictDialog, but it sets isCurrentAccountRemoved and asks for dialog
	 * id 2.
	 */
	private void showAccountRemovedDialog() {
		Logger.debug("账号移除");
		CommunityApplication.getInstance().logout((EMCallBack) null);
		isCurrentAccountRemoved = true;
		showDialog(2);
	}

	@Override
	public int setContentView() {
		return 0;
	}

	@Override
	public void initView() {
	}

	/**
	 * Set in initHX and kept so onDestroy can remove this same instance; it stays null if
	 * initEvent never ran.
	 */
	private EMConnectionListener mConnectionListener;

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setOnFlexibleClickListener();
		setFlexRightTextSize(60);
		getFlexibleBar().getDividerView().setVisibility(View.GONE);
		setFlexRightText(R.string.text_ic_plus);
		// Each tab is a map with "class" (the child fragment to show), "name" (the label
		// ModuleAdapter binds) and "notify" (always false here and not read in this file); list
		// order is tab order, so index 0, DynamicFrag, is the one shown at start.
		List<Map<String, Object>> lists = new ArrayList<Map<String, Object>>();
		Map<String, Object> item = new HashMap<String, Object>();
		item.put("class", DynamicFrag.class);
		item.put("name", getString(R.string.text_dynamic));
		item.put("notify", false);
		lists.add(item);
		item = new HashMap<String, Object>();
		item.put("class", PostBarFrag.class);
		item.put("name", getString(R.string.text_post_bar));
		item.put("notify", false);
		lists.add(item);
		item = new HashMap<String, Object>();
		item.put("class", ActivityFrag.class);
		item.put("name", getString(R.string.text_activity));
		item.put("notify", false);
		lists.add(item);
		item = new HashMap<String, Object>();
		item.put("class", FriendFrag.class);
		item.put("name", getString(R.string.text_friends));
		item.put("notify", false);
		lists.add(item);
		// Four columns give one cell per tab; the 830dp width is converted to pixels, and the grid
		// becomes the title view.
		GridView gridView = new GridView(getActivity());
		gridView.setNumColumns(4);
		gridView.setLayoutParams(new RelativeLayout.LayoutParams(ViewHelper.dipToPx(830),
				RelativeLayout.LayoutParams.WRAP_CONTENT));
		gridView.setHorizontalSpacing(0);
		gridView.setAdapter(new ModuleAdapter(getActivity(), lists,
				R.layout.lay_simple_compat_textview));
		gridView.setOnItemClickListener(this);
		setCustomFlexTitle(gridView);
		initHX();
		replaceChildFragment((Class) lists.get(0).get(
				"class"), R.id.content, true);
	}

	/**
	 * Registers the connection listener, then builds a one-entry contact map keyed
	 * "item_new_friends" whose nick is the new-friends label, saves that entry through ContactDao,
	 * and hands the map to the application as its contact list.
	 */
	private void initHX() {
		mConnectionListener = new ConnectionListener();
		EMChatManager.getInstance().addConnectionListener(mConnectionListener);
		Map<String, ContactUser> contacts = new HashMap<String, ContactUser>();
		ContactUser user = new ContactUser();
		user.setUsername("item_new_friends");
		user.setNick(getString(R.string.text_new_friends));
		contacts.put("item_new_friends", user);
		// 存入db
		new ContactDao(getActivity())
				.saveContact(contacts.get("item_new_friends"));

		CommunityApplication.getInstance().setContactList(contacts);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Marks the tapped cell as selected so bindSelectableItem redraws it highlighted, then
		// swaps in that tab's class; tapping position 3, for example, shows FriendFrag.
		ModuleAdapter moduleAdapter = (ModuleAdapter) parent.getAdapter();
		moduleAdapter.setSelectedPosition(position);
		replaceChildFragment(
				(Class) ((Map<?, ?>) moduleAdapter
						.getItem(position)).get("class"), R.id.content, true);
	}

	private class ModuleAdapter extends SelectableListAdapter {

		public ModuleAdapter(Context context, List<?> lists, int itemLayout) {
			super(context, lists, itemLayout);
		}

		@Override
		protected void bindSelectableItem(Object item, ViewHolder holder,
				int position, boolean isSelected) {
			// Each cell is 116 high; the selected label is white at 60, others are white with
			// alpha 0x50 (80 of 255, about 31% opaque) at 50.
			ViewHelper.setHeight(holder.getRootView(), 116);
			holder.setText(holder.getRootView(), ((Map<?, ?>) item)
					.get("name"));

			if (isSelected) {
				holder.setTextColor(holder.getRootView(), Color.WHITE);
				holder.setTextSize(holder.getRootView(), 60F);
			} else {
				holder.setTextColor(holder.getRootView(), 0x50FFFFFF);
				holder.setTextSize(holder.getRootView(), 50F);
			}
		}

	}

	@Override
	public void onRightClickListener() {
		// Keys and values are paired by index: "what_ultimate_key" gets "key_ultimate_frag_jump"
		// and "ultimate_jump_class" gets AddFrag.class.
		startActivity(SocialActivity.class, new String[] { "what_ultimate_key",
				"ultimate_jump_class" }, new Object[] {
				"key_ultimate_frag_jump", AddFrag.class }, false);
	}

	@Override
	public void onEvent(EMNotifierEvent event) {
		// A new message is first passed to the notifier's handleBackground and then triggers the
		// badge; offline messages and conversation-list changes only trigger the badge.
		switch (event.getEvent()) {
		case EventNewMessage: // 普通消息
		{
			EMMessage message = (EMMessage) event.getData();
			HxManager.getInstance().getNotifier().handleBackground(message);
			refreshUI();
			break;
		}
		case EventOfflineMessage:
			refreshUI();
			break;
		case EventConversationListChanged:
			refreshUI();
			break;
		default:
			break;
		}
	}

	/**
	 * SDK events can arrive off the UI thread, so the badge change is posted there; nothing in
	 * this file hides the badge again.
	 */
	private void refreshUI() {
		runOnUiThread(new Runnable() {
			public void run() {
				// 显示未读消息标记
				setFlexLeftBadgeVisible(true);
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle options, Object datas) {
		Dialog dialog = null;
		// Ids 1 and 2 must match the showDialog calls. The conflict dialog goes to the main entry
		// when dismissed (its button dismisses it), while the removal dialog does so only on its button.
		switch (id) {
		case 1:
			dialog = new IosAlertDialog(getActivity())
					.setTitle(
							getString(R.string.text_logoff_notification))
					.setMessage(
							getString(R.string.text_connect_conflict))
					.setOnIOSClickListener(new IosAlertDialog.OnIOSClickListener() {
						@Override
						public void onIOSClick(View view, Object obj, int tag) {
							// the button closes the dialog, whose dismiss listener opens the login
						}
					}).addOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							startMainEntryAct();
						}
					});
			break;
		case 2:
			dialog = new IosAlertDialog(getActivity())
					.setTitle(
							getString(R.string.text_remove_the_notification))
					.setMessage(
							getString(R.string.text_em_user_remove))
					.setOnIOSClickListener(new IosAlertDialog.OnIOSClickListener() {
						@Override
						public void onIOSClick(View view, Object obj, int tag) {
							startMainEntryAct();
						}
					});
			break;
		default:
			// Ids other than 1 and 2 fall through to the base class.
			dialog = super.onCreateDialog(id, options, datas);
			break;
		}
		return dialog;
	}

	@Override
	public void onResume() {
		// Registration here is paired with unregistration in onStop: ChatSessionManager is tied to
		// the host activity, and this fragment listens only for the three event types named.
		super.onResume();
		((ChatSessionManager) ChatSessionManager.getInstance()).register(getActivity());
		EMChatManager.getInstance().registerEventListener(
				this,
				new EMNotifierEvent.Event[] { EMNotifierEvent.Event.EventNewMessage,
						EMNotifierEvent.Event.EventOfflineMessage,
						EMNotifierEvent.Event.EventConversationListChanged });
	}

	@Override
	public void onStop() {
		EMChatManager.getInstance().unregisterEventListener(this);
		((ChatSessionManager) ChatSessionManager.getInstance()).unregister(getActivity());
		super.onStop();
	}

	@Override
	public void onDestroy() {
		// The null check covers the case where initHX never ran and no listener was added.
		super.onDestroy();
		if (mConnectionListener != null) {
			EMChatManager.getInstance().removeConnectionListener(
					mConnectionListener);
		}
	}
}
