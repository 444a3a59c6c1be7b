/*
 * Shows a form where the user picks an appointment time and types a message for one sub-category,
 * then posts the appointment to the server. initEvent reads the category id, titles and text from
 * the fragment arguments. onTimeSelect fills both the time label and the time field. The submit
 * click checks them, sends the request, and onConnComplete reports success and opens the
 * service-order list. The content link opens UserAgreementFrag with the same session and category
 * id.
 */
package com.solmeza.shgj.service;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.ultimatefram.net.ParamMap;
import com.bellebex.ultimatefram.ui.BaseNetFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.ValueUtils;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.view.popup.TimePickerPopup;
import com.solmeza.shgj.R;
import com.solmeza.shgj.common.Globals;
import com.solmeza.shgj.personal_center.OrderFrag;
import com.solmeza.shgj.personal_center.OwnActivity;
import com.solmeza.shgj.personal_center.UserAgreementFrag;

import java.util.Date;
import java.util.Map;

public class GuidelinesEditFrag extends BaseNetFragment implements View.OnClickListener, TimePickerPopup.OnTimeSelectListener{


	protected EditText etIndividual;
	protected TextView tvChooseTime;
	/**
	 * Picked time in epoch milliseconds, written only by onTimeSelect; it stays 0 until then, so
	 * submit checks the label text before comparing against it.
	 */
	protected long time;
	private String cateId;//小类目id
	
	
	@Override
	public void initEvent(Bundle savedInstanceState) {
		Map<String, Object> map = getArgument(new String[]{"s_cateid", "s_cate_name", 
				"s_text", "s_content"});
		// The category id is sent with both the appointment request and the content page request.
		cateId = ValueUtils.toSafeString(map.get("s_cateid"));
		setFlexTitle(ValueUtils.toSafeString(map.get("s_cate_name")));
		setOnFlexibleClickListener();
		setOnClick(this, R.id.tv_submit_order, R.id.tv_choose_time, R.id.tv_content);
		compatTextSize(etIndividual);
		// Ids and heights are paired by index, so lin_temp gets 281, lin_temp1 gets 120,
		// tv_submit_order gets 140 and v_temp1 gets 30.
		mCompatible.setHeights(new int[]{R.id.lin_temp, R.id.lin_temp1, R.id.tv_submit_order, R.id.v_temp1}, 
				new int[]{281, 120, 140, 30});
		ViewHelper.setHeight(etIndividual, 295);
		setText(new int[] {R.id.tv_title, R.id.tv_content}, 
				map.get("s_text"), map.get("s_content"));
	}
	
	@Override
	public int setContentView() {
		return R.layout.lay_guidelines_edit;
	}

	@Override
	public void initView() {
		tvChooseTime = (TextView) findViewById(R.id.tv_choose_time);
		etIndividual = (EditText) findViewById(R.id.et_your_need);
	}

	@Override
	public void onConnComplete(String result, int type, Object[] param) {
		// The only request this fragment sends is the appointment, so every completion is treated
		// as success and the result is not read.
		sendMessage(null, getString(R.string.text_appointment_success), null, 94208);
		
		// Opens OwnActivity with a jump key naming OrderFrag, titled with the service-order string
		// and with position 3.
		startActivity(OwnActivity.class, 
				new String[]{"what_ultimate_key", "ultimate_jump_class", 
				"s_name", "s_position"}, 
				new Object[]{"key_ultimate_frag_jump", OrderFrag.class, 
				getString(R.string.text_service_order), 3}, 
				false);
	}
	
	private TimePickerPopup pwTime;//时间选择器
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_choose_time:
			hideInput();
			// The popup is built once and reused on later clicks; onDestroy dismisses it.
			if (pwTime == null) {
				pwTime = new TimePickerPopup(getActivity(), TimePickerPopup.TimeType.MONTH_DAY_HOUR_MIN);
				pwTime.setOnTimeSelectListener(this);
			}
			pwTime.showAtTime(v, Gravity.BOTTOM, 0, 0, new Date());
			break;
		case R.id.tv_submit_order:
			if (!TextUtils.isEmpty(tvChooseTime.getText())) {
				// The check uses the picked milliseconds, but visit_time is re-parsed from the
				// "yyyy-MM-dd HH:mm" label, so seconds are dropped and the value is sent in
				// seconds.
				if (time < System.currentTimeMillis()) {
					sendMessage(null, "预约时间应大于当前时间", null, 94208);	
					return;
				}
				openUrl(Globals.Session.sessionId + "/service/Government/appoint", 
						new ParamMap(new String[]{"sess_id", "cateid", "visit_time", "message"}, 
								new String[]{getSessId(), cateId, String.valueOf(
								DateUtils2.parseDateToSeconds(tvChooseTime.getText().toString(), 
								"yyyy-MM-dd HH:mm")), etIndividual.getText().toString()}));	
			} else {
				sendMessage(null, getString(R.string.text_please_select_time), null, 94208);	 
			}
			break;
		case R.id.tv_content:
			Bundle arg = new Bundle();
			// The keys and values arrays are paired by index: sess_id with the session id and
			// cateid with the category id.
			arg.putStringArray("keys", new String[]{"sess_id", "cateid"});
			arg.putStringArray("values", new String[]{getSessId(), cateId});
			
			replaceFragment(
					new UserAgreementFrag()
					.setArgument(new String[]{"s_title", "s_url"}, 
							new Object[]{((TextView) findViewById(R.id.tv_title)).getText().toString(),
							Globals.Session.sessionId + "/service/government/getcontent"})
					.appendArguments(arg)
					, true);
			break;
		}
	}

	@Override
	public void onTimeSelect(Date date, Object tag, int count) {
		time = date.getTime();
		tvChooseTime.setText(DateUtils2.formatDate(date.getTime(), "yyyy-MM-dd HH:mm"));
	}
	
	@Override
	public void onDestroy() {
		if (pwTime != null)
			pwTime.dismiss();
		super.onDestroy();
	}
}
