/*
 * Shows one request to join a group, taken from the InviteMessage passed in the arguments, and
 * lets the group owner accept or decline it. initEvent reads that message first, because the
 * request line, the date and both server requests all read from it. openUrl makes two lookups: the
 * group info with the default type, whose photo fills the portrait, and the applicant's user info
 * with type 1, whose nickname fills the name field. The refuse and agree buttons go through run to
 * onBackground, which calls the chat SDK and then stores the new status locally.
 */
package com.solmeza.shgj.neighbor.friends;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.db.InviteMessageDao;
import com.solmeza.shgj.hx.domain.InviteMessage;

import java.util.Map;

public class ChatGroupApplyVerificationFrag extends BaseNetFragment implements View.OnClickListener{

	protected InviteMessage mInviteMsg;

	/**
	点击群名称时打开群管理页面
	*/
	ClickableSpan clickableSpan = new ClickableSpan() {
		
		// This does not call the superclass, so the default link color and underline are not
		// applied and the color from the ForegroundColorSpan set in onEvent stays visible.
		@Override
		public void updateDrawState(TextPaint ds) {
			ds.setUnderlineText(false);
		}
		
		@Override
		public void onClick(View view) {
			replaceFragment(new ChatGroupMgr().setArgument(getArguments()).appendArgument(new String[]{"s_group_id", "s_group_name", "b_look"}, new Object[]{mInviteMsg.getGroupId(), mInviteMsg.getGroupName(), true}), true);
		}
	};

	@Override
	public int setContentView() {
		return R.layout.lay_group_verification;
	}

	@Override
	public void initView() {

	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setOnFlexibleClickListener();
		setFlexTitle("加群申请");

		Map<String, Object> argMap = getArgument(new String[]{"mInviteMsg"});
		// The cast is unchecked, so the argument must be an InviteMessage, and every later step
		// dereferences it.
		mInviteMsg = (InviteMessage) argMap.get("mInviteMsg");

		setText(R.id.tv_date, DateUtils2.formatDate(mInviteMsg.getTime(), "MM-dd"));
		mCompatible.setSize(R.id.iv_portrait, 136);
		mCompatible.setHeight(R.id.rl_temp, 240);

		// This must run after mInviteMsg is assigned, because it builds the request line from the
		// group name.
		onEvent();
		
		setOnClick(this, new int[]{R.id.tv_refused, R.id.tv_agree, R.id.rl_temp});
		super.initEvent(savedInstanceState);
	}

	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId+"/sns/hxgroupTwo/getGroupinfo", 
				new ParamMap(new String[]{"sess_id", "groupid"}, new String[]{getSessId(), mInviteMsg.getGroupId()}));
		
		// Type 1 marks this reply for onConnComplete, and the applicant is looked up by the mobile
		// that the invite records as its sender.
		openUrl(Globals.Session.sessionId + "/sns/hxfriendTwo/getUserinfo", 
				new ParamMap(new String[]{"sess_id", "mobile"}, new String[]{getSessId() ,mInviteMsg.getFrom() }), 1);
	}
	
	protected void onEvent(){
		//не отображать скрытое поле
		setViewVisible(R.id.lin_temp, View.GONE);
		
		SpannableStringBuilder ssb = new SpannableStringBuilder("申请加入 "+mInviteMsg.getGroupName());
		
		// Offset 4 is the length of the four-character prefix, so both spans cover the space and
		// the group name. For the group name "Tennis" the string has 11 characters and the spans
		// run from 4 to 11.
		ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.c_18b4ed)), 4, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		ssb.setSpan(clickableSpan, 4, ssb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		TextView mTvNote = (TextView) findViewById(R.id.tv_note);
		// 0x000000 has zero alpha, so the highlight shown on tap is fully transparent.
		mTvNote.setHighlightColor(0x000000);
		// LinkMovementMethod is needed for the ClickableSpan to receive taps.
		mTvNote.setMovementMethod(LinkMovementMethod.getInstance());
		mTvNote.setText(ssb);
	}

	@Override
	public void onConnComplete(String result, int type, Object[] args) {
		// Type 1 is the user-info reply. Any other type is treated as the group-info reply, whose
		// photo becomes the portrait.
		if(type == 1){
			Map<String, Object> argMap = JsonUtils.parseMapWithKeys(result, new String[]{"nickname"});
			setText(R.id.tv_name, argMap.get("nickname"));
		} else {
			Map<String, Object> argMap = JsonUtils.parseMapWithKeys(result, new String[]{"photo"});
			ImageLoader.display(argMap.get("photo"), (ImageView)findViewById(R.id.iv_portrait));
		}
	}

	@Override
	public void onBackground(int type, Object... args) {
		
		// These types match the ids that onClick passes to run: 0 refuses and 1 agrees.
		switch (type) {
		case 0:
			onRefuse();
			break;
			
		case 1:
			onAgree();
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_refused:
			
			run(0);
			break;

		case R.id.tv_agree:
			
			run(1);
			break;
			
		case R.id.rl_temp:
			
			// The applicant's mobile identifies the profile to open.
			replaceFragment(new ChatFriendInfoFrag().setArgument(new String[]{"s_mobile"}, new Object[]{mInviteMsg.getFrom()}), true);
			break;
		}
	}
	
	/**
	拒绝请求申请
	*/
	protected void onRefuse() {
		try {
			//拒绝加群申请
			EMGroupManager.getInstance().declineApplication(mInviteMsg.getFrom(), mInviteMsg.getGroupId(), "");
            // The status changes only after declineApplication returns. If it throws, neither the
            // message nor the stored row changes.
            mInviteMsg.setStatus(InviteMessage.InviteMessageStatus.REFUSED);
			ContentValues values = new ContentValues();
			
            // The status is stored as the enum ordinal, so reordering InviteMessageStatus would
            // change the meaning of saved rows.
            values.put("status", mInviteMsg.getStatus().ordinal());
            InviteMessageDao dao = new InviteMessageDao(getActivity());
            dao.updateMessage(mInviteMsg.getId(), values);
            // The name is read from tv_name, which the type-1 reply fills. Before that reply
            // arrives, the message uses whatever tv_name holds.
            sendMessage(null, getString(R.string.text_f_reject_group, getTextViewText(R.id.tv_name)), null, 94208);
            
            setResult(0, 0, null);
            
		} catch (EaseMobException e) {
			e.printStackTrace();
			sendMessage(null, getString(R.string.text_f_reject_with_failure,e.getMessage()), null, 94208);
		}
	}

	/**
	同意请求
	*/
	protected void onAgree() {
		
		try {
			//принимать запрос в собственный список групп
			EMGroupManager.getInstance().acceptApplication(mInviteMsg.getFrom(), mInviteMsg.getGroupId());
            // This follows the same order as onRefuse: the local status and the database row are
            // updated only after the server accepts the application.
            mInviteMsg.setStatus(InviteMessage.InviteMessageStatus.AGREED);
			ContentValues values = new ContentValues();
			
            values.put("status", mInviteMsg.getStatus().ordinal());
            InviteMessageDao dao = new InviteMessageDao(getActivity());
            dao.updateMessage(mInviteMsg.getId(), values);
            
            sendMessage(null, getString(R.string.text_f_agree_group, getTextViewText(R.id.tv_name)), null, 94208);
            
            setResult(0, 0, null);
            
		} catch (EaseMobException e) {
			e.printStackTrace();
			sendMessage(null, getString(R.string.text_f_agree_with_failure,e.getMessage()), null, 94208);
		}
	}

}
