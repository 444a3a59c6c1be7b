/*
 * Shows another user's profile and changes the single action button to fit the relationship.
 * initEvent reads the mobile number from the arguments and lets onEvent hide views before openUrl
 * requests getUserinfo. onConnComplete then fills the page from the JSON and stores userid as the
 * tag on the dynamic and note rows. Subclasses change only the onEvent, setControlText and
 * onUserInfoSucc hooks, because onConnComplete is final. onClick and onActivityResult depend on
 * the fields that this response fills in.
 */
package com.solmeza.shgj.neighbor.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.TextViewUtils;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.hx.activity.ChatActivity;
import com.solmeza.shgj.neighbor.dynamic.DynamicFrag;

import java.util.Map;

public class ChatAddNewFriendFrag extends BaseNetFragment implements View.OnClickListener{

	/**
	 * These hold the key for both requests and the chat launch, and nickname and portrait are set
	 * only after the profile has loaded.
	 */
	protected String mMobile;
	private boolean mIsFriend;
	protected String mNickname,mPortrait;

	@Override
	public int setContentView() {
		return R.layout.lay_friend_info;
	}

	@Override
	public void initView() {

	}

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setOnFlexibleClickListener();
		setFlexTitle(R.string.text_detail_info);
		setResultCode(Activity.RESULT_OK);
		
		mMobile = getArguments().getString("s_mobile");
		setOnClick(this,R.id.tv_control,R.id.tv_refused,R.id.lin_dynamic,R.id.lin_set_note);
		mCompatible.setSize(R.id.iv_portrait,123+95);

		// onEvent runs before super.initEvent, so each subclass sets view visibility and reads its
		// own arguments first.
		onEvent();
		super.initEvent(savedInstanceState);
	}
	
	@Override
	public void openUrl() {
		openUrl(Globals.Session.sessionId+"/sns/hxfriendTwo/getUserinfo",
				new ParamMap(new String[]{"sess_id","mobile"},
						new String[]{getSessId(),mMobile}));
	}

	protected void onEvent() {
		setViewVisible(new int[]{R.id.lin_set_note,R.id.tv_refused,R.id.tv_extra,R.id.v_signature,R.id.tv_control},
				new int[]{View.GONE,View.GONE,View.GONE,View.GONE,View.GONE});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_dynamic:
			// The tag is null until onConnComplete stores userid, so a tap before loading ends
			// shows a wait message instead.
			if(v.getTag() == null)
				sendMessage(null, "正在获取数据,请稍后!",null, 94208);
			else
				replaceFragment(new DynamicFrag().setArgument(new String[]{"s_nickname","s_user_id"},
						new Object[]{mNickname,v.getTag()}), true);
			break;

		case R.id.lin_set_note:
			if(v.getTag() == null)
				sendMessage(null, "正在获取数据,请稍后!",null, 94208);
			else
				startFragmentForResult(new FriendsNoteFrag().setArgument(new String[]{"s_userid"}, 
						new Object[]{v.getTag()}), 11);
			break;
			
		case R.id.tv_control:
			// mIsFriend is set only by setControlText, so before the response arrives the button
			// takes the add-friend path.
			if(mIsFriend){
				startActivity(ChatActivity.class, 
						new String[]{"s_title","i_chatType","s_receiver","s_receiver_photo"},
						new Object[]{mNickname,1,mMobile,mPortrait},false);
			}else{
				replaceFragment(new FriendVerifyFrag()
					.setArgument(new String[]{"s_mobile"}, 
							new Object[]{mMobile}), true);
			}
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the ACTION_DOWN of the back key goes to onLeftClickListener, so hardware back acts
		// like the title bar's left button, and returning true consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			onLeftClickListener();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public final void onConnComplete(String json, int requestCode, Object[] args) {
		Map<String, Object> map = JsonUtils.parseMapWithKeys(json,
				new String[]{"age","nickname","sex","birthday","remark","twitter_imgs",
				"zone_name","userid","is_friend","signature","photo"});
		
		// The stored account is compared with mMobile, so viewing your own profile keeps the
		// control button hidden.
		boolean isSelf = getPreference("user_info", new String[]{"s_account"}).get("s_account").equals(mMobile);
		if(!isSelf){
			setControlText(map);
			setViewVisible(R.id.tv_control, View.VISIBLE);
		}
		// Sex code "0" shows the secret label at a smaller text size, "1" the man label, and any
		// other value the woman label in the second colour.
		if(map.get("sex").equals("0")){
			setText(R.id.tv_sex, getString(R.string.text_secret));
			compatTextSize(R.id.tv_sex, 40f);
			TextViewUtils.setTextColor((TextView) findViewById(R.id.tv_sex), getResources().getColor(R.color.c_18b4ed));
		}else if(map.get("sex").equals("1")){
			setText(R.id.tv_sex, getString(R.string.text_ic_man));
			TextViewUtils.setTextColor((TextView) findViewById(R.id.tv_sex), getResources().getColor(R.color.c_18b4ed));
		}else{
			setText(R.id.tv_sex, getString(R.string.text_ic_woman));
			TextViewUtils.setTextColor((TextView) findViewById(R.id.tv_sex), getResources().getColor(R.color.c_fc8277));
		}
		mPortrait = map.get("photo").toString();
		ImageLoader.display(mPortrait, (ImageView) findViewById(R.id.iv_portrait));
		
		setText(R.id.tv_signature, ValueUtils.toSafeString(map.get("signature")));
		
		mNickname = map.get("nickname").toString();
		// When a remark exists it becomes the main name and the real nickname moves to tv_note;
		// for example, remark "Dad" with nickname "Li" shows "Dad" above "Li".
		if(!isEmpty(map.get("remark"))){
			setText(R.id.tv_name, map.get("remark"));
			setText(R.id.tv_note, mNickname);
		}else
			setText(R.id.tv_name, mNickname);
		setText(R.id.tv_colon, map.get("zone_name"));
		
		// The dynamic row label uses the same rule: the remark if set, otherwise the nickname.
		setText(R.id.tv_dynamic, String.format("%s的动态",
				isEmpty(map.get("remark")) ? map.get("nickname") : map.get("remark")));
		
		setViewTag(R.id.lin_dynamic, map.get("userid"));
		setViewTag(R.id.lin_set_note, map.get("userid"));
		onUserInfoSucc(map);
	}
	
	protected void setControlText(Map<String, Object> map){
		// is_friend is cast to Integer and compared with 1, and the note row is shown only for
		// friends.
		mIsFriend = (Integer) map.get("is_friend") == 1;
		if(mIsFriend){
			setText(R.id.tv_control, getString(R.string.text_send_message));
			setViewVisible(R.id.lin_set_note, View.VISIBLE);
		}else{
			setText(R.id.tv_control, getString(R.string.text_add_friend));
			setViewVisible(R.id.lin_set_note, View.GONE);
		}
	}
	
	/**
	 * Empty hook that runs last in onConnComplete with the parsed map, after every view has been
	 * filled.
	 */
	protected void onUserInfoSucc(Map<String, Object> map) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked, so any RESULT_OK reply, such as the one from
		// FriendsNoteFrag (request 11), reloads the profile and shows the new remark.
		if(resultCode == Activity.RESULT_OK)
			openUrl();
	}
	
}
