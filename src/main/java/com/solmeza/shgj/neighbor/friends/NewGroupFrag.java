/*
 * Shows group notifications by reusing NewFriendsFrag's list, request callbacks, long-press delete
 * and back handling. It keeps only messages that carry a group id and clears the unread count on
 * the "item_groups" contact entry. Rows are labelled with the group name, and only incoming join
 * applications get the accept button, which opens ChatGroupApplyVerificationFrag. Its convertItem
 * skips the inherited mUserCache lookup and requests the applicant's profile on every bind, though
 * the inherited onConnComplete still fills the cache.
 */
package com.solmeza.shgj.neighbor.friends;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.recycleview.holder.ItemViewHolder;
import com.solmeza.shgj.CommunityApplication;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.db.InviteMessageDao;
import com.solmeza.shgj.hx.domain.ContactUser;
import com.solmeza.shgj.hx.domain.InviteMessage;
import com.solmeza.shgj.hx.domain.InviteMessage.InviteMessageStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * 群通知
 * 
 */
public class NewGroupFrag extends NewFriendsFrag {

	@Override
	public void initFlexibleBar() {
		setFlexTitle(R.string.text_group_notify);
		setOnFlexibleClickListener();
	}

	@Override
	protected void refreshData() {
		((ContactUser) CommunityApplication.getInstance().getContactList().get("item_groups")).setUnreadMsgCount(0);
		List<InviteMessage> list = new InviteMessageDao(getActivity()).getMessagesList();
		List<InviteMessage> result = new ArrayList<InviteMessage>();
		for (int i = 0; i < list.size(); i++) {
			// The inverse of the parent's filter: only messages with a group id are group
			// notifications.
			if (list.get(i).getGroupId() != null) {
				result.add(list.get(i));
			}
		}
		insertAllData(result, true);
		onRefreshComplete();
	}

	@Override
	public void convertItem(Object obj, ItemViewHolder itemHolder, int position) {
		final int size = 136;
		ViewHelper.setSize(itemHolder.findView(R.id.iv_portrait), size);
		final InviteMessage msg = (InviteMessage) obj;
		// Disabled first because the holder may carry an enabled button from an earlier row.
		itemHolder.setEnabledAt(R.id.tv_status, false);
		// 查询对方的头像和昵称
		((View) itemHolder.findView(R.id.tv_nickname)).setTag(R.id.tv_nickname, msg.getFrom());
		// No cache lookup here, so every bind sends a request; the inherited tag check keeps a
		// late reply off a rebound row.
		openUrl(Globals.Session.sessionId + "/sns/hxfriendTwo/searchUser",
				new ParamMap(new String[] { "sess_id", "searchInfo" }, new String[] { getSessId(), msg.getFrom() }),
				false, new Object[] { itemHolder.findView(R.id.iv_portrait), itemHolder.findView(R.id.tv_nickname), msg.getFrom() });
		// 设置内容
		itemHolder.setTextById(R.id.tv_msg, getString(R.string.text_f_apply_to_add_the_group_of, msg.getGroupName()));

		// 设置状态
		if (msg.getStatus() == InviteMessageStatus.BEAPPLYED) { // 对方申请加入群
			// Here only BEAPPLYED (someone asking to join) can be acted on; BEINVITEED is treated
			// as already joined, below.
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
			itemHolder.setTextColorById(R.id.tv_status, getResources().getColor(R.color.c_999999));
			itemHolder.setBackgroundById(R.id.tv_status, (Drawable) null);
			if (msg.getStatus() == InviteMessageStatus.BEAGREED) {
				itemHolder.setTextById(R.id.tv_status, getString(R.string.text_has_joined));
			} else if (msg.getStatus() == InviteMessageStatus.AGREED) {
				itemHolder.setTextById(R.id.tv_status, getString(R.string.text_have_agreed));
			} else if (msg.getStatus() == InviteMessageStatus.REFUSED) {
				itemHolder.setTextById(R.id.tv_status, getString(R.string.text_has_refused_to));
			} else if (msg.getStatus() == InviteMessageStatus.BEREFUSED) {
				itemHolder.setTextById(R.id.tv_status, getString(R.string.text_been_refused_to));
			} else if (msg.getStatus() == InviteMessageStatus.APPLY) {
				itemHolder.setTextById(R.id.tv_status, getString(R.string.text_waiting_for_agree));
			} else if (msg.getStatus() == InviteMessageStatus.BEINVITEED) {
				// Replaces the row text set above with a notice that this user has joined the
				// named group.
				itemHolder.setTextById(R.id.tv_msg, String.format("你已加入群:%s", msg.getGroupName()));
				itemHolder.setTextById(R.id.tv_status, getString(R.string.text_has_joined));
			}
		}
	}

	@Override
	protected void onStatusClick(InviteMessage msg) {
		// The verification screen gets only the message, under request code 11, so its result
		// reloads the list through the inherited onActivityResult.
		startFragmentForResult(new ChatGroupApplyVerificationFrag().setArgument(new String[] { "mInviteMsg" },
				new Object[] { msg }), 11);
	}
}
