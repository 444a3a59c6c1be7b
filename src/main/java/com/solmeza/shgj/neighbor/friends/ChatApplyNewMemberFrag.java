/*
 * Handles an incoming friend request on the profile page it inherits. onEvent reads the
 * InviteMessage argument and shows its reason, or a default text when the reason is null. The
 * empty setControlText keeps the button labelled as accept. The two buttons call run(0) or run(1),
 * which reach onBackground. There the chat SDK accepts or refuses, and on success the new status
 * is written to the local invite table.
 */
package com.solmeza.shgj.neighbor.friends;

import android.content.ContentValues;
import android.view.View;

import com.easemob.chat.EMChatManager;
import com.solmeza.shgj.R;
import com.solmeza.shgj.hx.db.InviteMessageDao;
import com.solmeza.shgj.hx.domain.InviteMessage;

import java.util.Map;

/**
 * 申请与通知页面
 * 
 */
public class ChatApplyNewMemberFrag extends ChatAddNewFriendFrag{

	private InviteMessage inviteMsg;
	@Override
	protected void onEvent() {
		setViewVisible(new int[]{R.id.lin_set_note,R.id.lin_dynamic},
				new int[]{View.GONE,View.GONE});
		// inviteMsg is needed later by both the accept and the reject path to update its database
		// row.
		inviteMsg = (InviteMessage) getArguments().getSerializable("mInviteMsg");
		setText(new int[]{R.id.tv_control,R.id.tv_extra}, new Object[]{getString(R.string.text_pass_validation),
				"附加信息: "+	(inviteMsg.getReason() == null 
						? getString(R.string.text_request_to_add_you_as_a_friend) : inviteMsg.getReason())});
	}
	
	@Override
	protected void setControlText(Map<String, Object> map) {
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_control:
			acceptInvitation();
			break;
			
		case R.id.tv_refused:
			rejectInvitation();
			break;

		default:
			break;
		}
	}
	/**
	 * 同意好友请求
	 * 
	 */
	private void acceptInvitation() {
		showProgress(0);
		run(0);
	}

	/**
	 * 拒绝好友请求
	 *
	 */
	private void rejectInvitation() {
		showProgress(1);
		run(1);
	}
	
	@Override
	public void onLeftClickListener() {
		// The left button closes with the same setResult(0, 0, null) used after accept or reject.
		setResult(0, 0, null);
	}

	@Override
	public void onBackground(int id, Object...objects) {
		switch (id) {
		case 0:
			try {
				EMChatManager.getInstance().acceptInvitation(mMobile);
				// The UI and database work runs inside runOnUiThread, so progress is dismissed on
				// the main thread.
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						dismissProgress();
						inviteMsg.setStatus(InviteMessage.InviteMessageStatus.AGREED);
						ContentValues values = new ContentValues();
						// The enum ordinal is stored, so reordering the InviteMessageStatus
						// constants would change what saved rows mean.
						values.put("status", inviteMsg.getStatus().ordinal());
						new InviteMessageDao(getActivity()).updateMessage(inviteMsg.getId(), values);
						setResult(0, 0, null);
					}
				});
			} catch (Exception e) {
				// On failure the exception message is shown, and progress is still dismissed and
				// the screen closed, with the stored status left unchanged.
				sendMessage(null, getString(R.string.text_f_agree_with_failure,
						e.getMessage()), null, 94208);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
						setResult(0, 0, null);
					}
				});
			}
			break;
		case 1:
			
			try {
				EMChatManager.getInstance().refuseInvitation(mMobile);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
						inviteMsg.setStatus(InviteMessage.InviteMessageStatus.REFUSED);
						ContentValues values = new ContentValues();
						values.put("status", inviteMsg.getStatus().ordinal());
						new InviteMessageDao(getActivity()).updateMessage(inviteMsg.getId(), values);
						setResult(0, 0, null);
					}
				});
			} catch (Exception e) {
				sendMessage(null, getString(R.string.text_f_reject_with_failure,
						e.getMessage()), null, 94208);
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						dismissProgress();
						setResult(0, 0, null);
					}
				});
			}
			break;

		default:
			break;
		}
	}
	
}
