/*
 * Shows a personal QR card with the user's portrait, nickname, sex and age, loaded from
 * user/myinfo/index. The QR bitmap is built locally from s_account in the user_info preference,
 * independently of the network reply. The reply nests the profile under "myInfo", so it is parsed
 * in two steps. On error, the portrait is cleared to a null source.
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.ImageLoader;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.QrCodeHelper;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;

import java.util.Map;

/**
 * <br>
 * @Description 个人二维码
 */
public class MyQRCodeFrag extends BaseNetFragment {
	private ImageView ivPortrait;///头像
	
	@Override
	public void initEvent(Bundle savedInstanceState) {
		setFlexTitle(R.string.text_my_qr_code);
		setOnFlexibleClickListener();
		
		ImageView ivQrCode = (ImageView) findViewById(R.id.iv_qr_code);
		
		// Relies on ivPortrait having been assigned in initView. The portrait and QR image are
		// sized at 180 and 748, matched by position.
		ViewHelper.setSizes(new View[]{ivPortrait,ivQrCode}, new int[]{180,748});
		mCompatible.setWidth(R.id.lin_temp, 748);
		mCompatible.setHeight(R.id.v_temp, 188);
		
		// The request is only started here. The QR code below does not wait for its reply.
		openUrl(Globals.Session.sessionId + "/user/myinfo/index",
				new ParamMap(new String[]{ "sess_id" }, new String[]{ getSessId() }));
		
		// s_account must exist in user_info, since toString is called on it directly.
		QrCodeHelper.createQrBitmap(getPreference("user_info", new String[]{"s_account"}).get("s_account").toString(), ivQrCode);
	}

	@Override
	public int setContentView() {
		return R.layout.lay_qr_code;
	}
	
	@Override
	public void initView() {
		ivPortrait = (ImageView) findViewById(R.id.iv_portrait);
	}
	
	@Override
	public void onConnComplete(String result, int requestCode, Object[] extras) {
		// First extracts the "myInfo" value from the reply, then parses that value for the profile
		// keys.
		Map<?, ?> map = JsonUtils.parseMapWithKeys(JsonUtils.parseMapWithKeys(result, new String[]{"myInfo"}).get("myInfo") , 
				new String[]{ "photo", "nickname", "sex","age","signature","community_name" });
		
		ImageLoader.display(map.get("photo"), ivPortrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
		
		// "0" shows secret. "2" shows the woman icon and swaps the card background. Any other
		// value leaves tv_sex and the background as the layout defines them.
		if (map.get("sex").equals("0")) {
			setText(R.id.tv_sex, getString(R.string.text_secret));
		} else if(map.get("sex").equals("2")){
			setText(R.id.tv_sex, getString(R.string.text_ic_woman));
			findViewById(R.id.lin_temp1).setBackgroundResource(R.drawable.bg_stroke_white_1_corner_6_solid_fc8277);
			
		}
		
		// An empty age is shown as "0".
		setText(new int[] { R.id.tv_nickname,R.id.tv_age }, new Object[] { map.get("nickname"),ValueUtils.isAnyEmpty(new Object[]{map.get("age")})?"0":map.get("age")});
	}
	
	@Override
	public void onConnError(String errorStr, int netResult, Object[] extras) {
		// On any connection error, null is passed as the portrait source.
		ImageLoader.display(null, ivPortrait, ImageLoader.ImageSource.HTTP, ImageLoader.ThumbnailSize.T_300);
	}
}
