/*
 * Shows a redeem code from the JSON in the "s_data" argument, both as text and as a QR image, and
 * opens the related points order when the row is tapped.
 */
package com.solmeza.shgj.personal_center;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.util.JsonUtils;
import com.bellebex.ultimatefram.util.QrCodeHelper;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.solmeza.shgj.R;

import java.util.Map;

/**
 * @description 兑换码详情
 */
public class ConversionCodeDetailsFrag extends BaseFragment implements
		View.OnClickListener {

	@Override
	public void initEvent(Bundle savedInstanceState) {
		setOnFlexibleClickListener();
		setFlexTitle(R.string.text_conversion_code1);
		mCompatible.setHeights(new int[] { R.id.iv_img, R.id.iv_qr_code },
				new int[] { 100, 555 });
		// The "s_data" argument must be present as JSON, and cdkey must be in it because toString
		// is called on it.
		Map<String, Object> map = JsonUtils.parseMapWithKeys(
				getArguments().getString("s_data"), "title", "cdkey",
				"order_sn", "order_type");
		String cdKey = map.get("cdkey").toString();

		setText(new int[] { R.id.tv_shop_name, R.id.tv_conversion_code },
				new String[] { ValueUtils.toSafeString(map.get("title")),
						ValueUtils.toSafeString(cdKey) });
		// The same cdkey text is encoded into the QR bitmap.
		QrCodeHelper.createQrBitmap(cdKey, (ImageView) findViewById(R.id.iv_qr_code));
		setOnClick(this, R.id.lin_temp);
		// The parsed map is stored as the row's tag, so onClick reads order_sn and order_type
		// without parsing again.
		setViewTag(R.id.lin_temp, map);
	}

	@Override
	public int setContentView() {
		return R.layout.lay_conversion_code_details;
	}

	@Override
	public void initView() {
	}

	@Override
	public void onClick(View v) {
		Map<String, Object> tag = (Map<String, Object>) v.getTag();
		// order_sn and order_type are passed on under the keys "sn" and "s_type".
		replaceFragment(
				new IntegralOrderDetailFrag().setArgument(
						new String[] { "sn", "s_type" },
						new Object[] { tag.get("order_sn"),
								tag.get("order_type") }), true);
	}
}
