/*
 * Shows the user's profile and edits it field by field. initEvent sizes and wires the rows, then
 * loads the profile from editData with only the session id. onConnComplete does not branch on
 * requestCode: it parses photo, nickname, sex, birthday and signature from each reply, fills the
 * views, and stores nickname and photo in the user_info preference. Sex, birthday and avatar
 * changes post to the same editData endpoint from dialog and picker listeners. Nickname and
 * signature are edited in child fragments started with request codes 10 and 13, and a RESULT_OK
 * from them reloads the profile. The address field carries the avatar file path from the picker
 * step to onActivityResult, and signature carries the loaded text to SignatureFrag.
 */
package com.solmeza.shgj.personal_center;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bellebex.ultimatefram.app.CameraUtils;
import com.bellebex.ultimatefram.net.BitmapMap;
import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.ui.PhotoAlbumActivity;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.FileUtils;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.view.dialog.IosListDialog;
import com.bellebex.ultimatefram.view.popup.TimePickerPopup;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.address.MyAddressFrag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <br>
 * @Description 我的资料
 */
public class MyDataFrag extends BaseNetFragment implements View.OnClickListener{
	/**
	 * Assigned in initView. The profile load, the error handler and both avatar upload paths draw
	 * into it.
	 */
	private ImageView ivPortrait;///头像
	/**
	 * Created the first time the birthday row is tapped, reused after that, and dismissed in
	 * onDestroy.
	 */
	private TimePickerPopup pwTime;
	/**
	 * Path of the avatar image to upload. The camera option sets it before the photo is taken, and
	 * the album result overwrites it.
	 */
	private String address;
	/**
	 * The last signature loaded, passed to SignatureFrag as "s_signature". It stays null until the
	 * first load completes.
	 */
	private String signature;

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setOnFlexibleClickListener();
		
		setFlexTitle(R.string.text_my_data);
		
		mCompatible.setSize(R.id.rl_portrait_group, 250);
		mCompatible.setSize(R.id.iv_choose_image, 100);
		mCompatible.setHeight(R.id.lin_temp, 506);
		// One call gives all six listed rows the same height of 170.
		mCompatible.setHeights(new int[]{R.id.lin_nickname,R.id.lin_sex,R.id.lin_birthday,
				R.id.lin_shipping_address,R.id.lin_login_password,R.id.lin_qr_code}, 170);
		
		setOnClick(this, R.id.lin_personalized_signature,R.id.lin_nickname,
				R.id.lin_sex,R.id.lin_birthday,R.id.lin_shipping_address,
				R.id.lin_login_password,R.id.iv_choose_image,R.id.tv_exit,R.id.lin_qr_code);
		
		// Starts the first profile load, after the click listeners have been registered.
		getUserInfo();
	}
	
	private void getUserInfo() {
		// Sends no field to change, so the reply carries the current profile data that
		// onConnComplete parses.
		openUrl(Globals.Session.sessionId+"/user/myinfo/editData",0, 
				new ParamMap(new String[]{"sess_id"}, new String[]{getSessId()}));
	}

	@Override
	public int setContentView() {
		return R.layout.lay_my_data;
	}

	@Override
	public void initView() {
		ivPortrait = (ImageView) findViewById(R.id.iv_portrait);
	}

	@Override
	public void onConnComplete(String result, int requestCode, Object[] extras) {
		Map<String, Object> data = JsonUtils.parseMapWithKeys(result, 
				new String[]{"photo", "nickname",
						"sex","birthday","signature"});
		// signature must be present in the reply, since toString is called on it directly.
		signature = data.get("signature").toString();
		ImageLoader.display(data.get("photo"), ivPortrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
		setText(new int[]{R.id.tv_nickname,R.id.tv_birthday}, new Object[]{data.get("nickname"),
				DateUtils2.formatSeconds(Long.valueOf(isEmpty(data.get("birthday"))?"0":data.get("birthday").toString()),"yyyy-MM-dd")});
		// Stores the nickname and photo in the user_info preference group, the same group from
		// which MyQRCodeFrag reads s_account.
		editPreference("user_info", new String[] { "s_nickname", "s_photo" }, new Object[] { data.get("nickname"),data.get("photo") });
		// sex must be non-null. "0" shows secret, "2" shows woman, and any other value, including
		// "1", shows man.
		if (data.get("sex").equals("0")) {
			setText(R.id.tv_sex, getString(R.string.text_secret));
		} else if(data.get("sex").equals("2")){
			setText(R.id.tv_sex, getString(R.string.text_woman));
		} else {
			setText(R.id.tv_sex, getString(R.string.text_man));
		}
		setText(R.id.tv_signature, data.get("signature"));
	}
	
	@Override
	public boolean isShowProgress(int requestCode) {
		// Returns true for every request code.
		return true;
	}
	
	@Override
	public void onConnError(String errorStr, int netResult, Object[] extras) {
		// On any connection error, the literal string "error" is passed to ImageLoader in place of
		// a photo URL.
		ImageLoader.display("error", ivPortrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
	}
	
	@Override
	public void onLeftClickListener() {
		setActivityResult(Activity.RESULT_OK, null);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key returns RESULT_OK and is consumed.
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			return false;
		}
		setActivityResult(Activity.RESULT_OK, null);
		return true;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every non-OK result is ignored, including a cancelled camera or album pick.
		if( resultCode != Activity.RESULT_OK )
			return;

		switch( requestCode ){
		case 563://相册
			// Takes the first path from the "pickImage" list. The album was started with
			// b_isSingle set to true. The local file is shown first and then uploaded as "file"
			// with the value 200.
			String localFileId = data.getStringArrayListExtra("pickImage").get(0);
			address = localFileId;
			ImageLoader.displayNoListener(localFileId, ivPortrait, ImageLoader.ImageSource.STORAGE);
			openUrl(Globals.Session.sessionId + "/user/myinfo/editData",
					new ParamMap(new String[]{ "sess_id" }, new String[]{ getSessId() }),
					new BitmapMap(new String[] { "file" }, new BitmapMap.BitmapEntry[] { new BitmapMap.BitmapEntry(address, 200) }), false);
			break;
		// The nickname screen returned RESULT_OK, so the whole profile is reloaded instead of the
		// new value being applied locally.
		case 10:// 修改昵称
			getUserInfo();
			break;
		// The signature screen's result is handled the same way, by reloading the profile.
		case 13: //个性签名
			getUserInfo();
			break;
		// The data intent is not read here. The photo is expected at the address path set in
		// AvatarSourceListener before takePhoto was called.
		case CameraUtils.REQUEST_TAKE_PHOTO:
			ImageLoader.displayNoListener(address, ivPortrait, ImageLoader.ImageSource.STORAGE);
			openUrl(Globals.Session.sessionId + "/user/myinfo/editData",
					new ParamMap(new String[]{ "sess_id" }, new String[]{ getSessId() }),
					new BitmapMap(new String[] { "file" }, new BitmapMap.BitmapEntry[] { new BitmapMap.BitmapEntry(address, 200) }), false);
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_qr_code: //二维码
			replaceFragment(new MyQRCodeFrag(), true);
			break;
		case R.id.iv_choose_image:
			// Position 0 of the source dialog takes a photo, and position 1 opens the album. Both
			// are handled in AvatarSourceListener.
			CameraUtils.showImageSourceDialog(getActivity(), new AvatarSourceListener());
			break;
		case R.id.lin_nickname: //修改昵称
			startFragmentForResult(new ModifyNickname(), 10);
			break;
		case R.id.lin_sex: //修改性别
			// The list order sets the posted sex code: position 0 is secret, 1 is man and 2 is
			// woman. This matches how onConnComplete maps "0" and "2" and treats other values as
			// man.
			List<IosListDialog.Item> data = new ArrayList<IosListDialog.Item>();
			data.add(new IosListDialog.Item(getString(R.string.text_secret), 0));
			data.add(new IosListDialog.Item(getString(R.string.text_man), 0));
			data.add(new IosListDialog.Item(getString(R.string.text_woman), 0));
			CameraUtils.showListDialog(getActivity(), data, new SexSelectListener());
			break;
		case R.id.lin_birthday: //修改生日
			// The picker is built only on the first tap. Later taps reopen the same popup at the
			// bottom, set to the current date.
			if (pwTime == null) pwTime = CameraUtils.showTimePicker(getRootView(),TimePickerPopup.TimeType.YEAR_MONTH_DAY,new DateSelectListener());
			else pwTime.showAtTime(getRootView(), Gravity.BOTTOM, 0, 0, new Date());
			break;
		case R.id.lin_shipping_address:
			replaceFragment(new MyAddressFrag(), true);
			break;
		case R.id.lin_login_password:
			replaceFragment(new ModifyPasswordFrag(), true);
			break;
		case R.id.lin_personalized_signature:
			// Passes the cached signature, which is still null if the profile has not loaded yet.
			startFragmentForResult(new SignatureFrag().setArgument(new String[]{"s_signature"}, new Object[]{signature}), 13);
			break;
		case R.id.tv_exit:
			startMainEntryAct();
			break;
		}
	}
	
	
	/**
	 *  头像选择数据提取事件监听
	 */
	private class AvatarSourceListener implements IosListDialog.OnItemClickListener {
		@Override
		public void onIOSItemClick(IosListDialog.Item object, TextView iosItemTextView, int position, Object data) {
			switch (position) {
			case 0:
				// Builds a new storage path named from the current milliseconds plus ".png", so
				// each capture gets its own file.
				address = FileUtils.getFilePath(System.currentTimeMillis() + ".png", true);
				CameraUtils.takePhoto(MyDataFrag.this, address);
				break;
			case 1:
				Intent intent = new Intent(getActivity(), PhotoAlbumActivity.class);
				intent.putExtra("b_isSingle", true);
				// Request code 563 is the value that onActivityResult handles as an album pick.
				MyDataFrag.this.startActivityForResult(intent, 563);
				break;
			}
		}
	}
	
	@Override
	public void onDestroy() {
		// The popup is dismissed before super.onDestroy.
		if (pwTime != null) {
			pwTime.dismiss();
		}
		
		super.onDestroy();
	}
	
	private class SexSelectListener implements IosListDialog.OnItemClickListener {
		@Override
		public void onIOSItemClick(IosListDialog.Item object, TextView iosItemTextView, int position, Object data) {
			// Posts the tapped position as the sex code, for example position 2 is sent as "2".
			openUrl(Globals.Session.sessionId+"/user/myinfo/editData", 
					new ParamMap(new String[]{"sess_id","sex"}, new String[]{getSessId(),position+""}), false);
		}
	}
	
	private class DateSelectListener implements TimePickerPopup.OnTimeSelectListener {
		@Override
		public void onTimeSelect(Date date, Object data, int viewId) {
			// A date equal to or after the current time is rejected with the message "seems not
			// born yet", and nothing is sent.
			if (date.getTime() >= System.currentTimeMillis()) {
				sendMessage(null, "好像还没出生!", null, 94208);
			} else {
				String format = DateUtils2.formatDate(date.getTime(), "yyyy-MM-dd");
				setText(R.id.tv_birthday,format);
				// The view is updated before the request is sent. The date is posted in seconds,
				// so 86400000 ms is sent as "86400", the unit that onConnComplete reads back with
				// formatSeconds.
				openUrl(Globals.Session.sessionId + "/user/myinfo/editData", new ParamMap(new String[] { "sess_id", "birthday" }, new String[] { getSessId(), date.getTime()/1000+""}), false);
			}
		}
	}
}
