/*
 * Sends a friend request to the user whose mobile number arrives in the "s_mobile" argument, with
 * a note the user can edit. initEvent fills the note with a greeting and the nickname stored under
 * "user_info". The right-bar button passes that note to the chat SDK's addContact, saves a
 * matching APPLY record through InviteMessageDao, shows a result message and closes the page.
 */
package com.solmeza.shgj.neighbor.friends;

import android.os.Bundle;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.easemob.chat.EMContactManager;
import com.easemob.exceptions.EaseMobException;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.db.InviteMessageDao;
import com.solmeza.shgj.hx.domain.InviteMessage;

public class FriendVerifyFrag extends BaseFragment {
	@Override
	public int setContentView() {
		return R.layout.lay_friend_verify;
	}

	@Override
	public void initView() {
	}

	@Override
	public void initEvent(Bundle bundle) {
		setOnFlexibleClickListener();
		setFlexRightText("发送");
		setFlexLeftText("取消");
		setFlexTitle("朋友验证");
		setText(R.id.et,
				"我是"
						+ getPreference("user_info", new String[] { "s_nickname" })
								.get("s_nickname"));
		this.compatTextSize(R.id.et);
	}

	@Override
	public void onRightClickListener() {
		String s = this.getArguments().getString("s_mobile");
		try {
			// The request is sent first. If it throws, the catch below logs it and tells the user, so
			// nothing is saved locally and the page stays open.
			EMContactManager.getInstance().addContact(s, getTextViewText(R.id.et));
			InviteMessage inviteMessage = new InviteMessage();
			inviteMessage.setFrom(s);
			inviteMessage.setTime(System.currentTimeMillis());
			// The local record's from field holds the target's mobile, not the current user's. The
			// note is read again from the field, so the saved reason matches what was sent.
			inviteMessage.setStatus(InviteMessage.InviteMessageStatus.APPLY);
			inviteMessage.setReason(getTextViewText(R.id.et));
			InviteMessageDao mInviteMessageDao = new InviteMessageDao(getActivity());
			mInviteMessageDao.saveMessage(inviteMessage);
			sendMessage(null, getString(R.string.text_send_successful), null, 0X17000);
			onLeftClickListener();
		} catch (EaseMobException e) {
			e.printStackTrace();
			sendMessage(null, getString(R.string.text_send_fail), null, 0X17000);
		}
	}
}
