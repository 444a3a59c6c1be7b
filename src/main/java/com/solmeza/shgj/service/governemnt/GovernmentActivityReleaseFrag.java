/*
 * First step of publishing an event: it collects the title, address, person limit and three times,
 * then checks them before moving on. A single TimePickerPopup is created on first use and shared
 * by the three time fields. Each pick reaches onTimeSelect with the id of the tapped view, which
 * stores the value in milliseconds and shows the formatted date. The right bar button checks the
 * fields and passes them to GovernmentActivityReleaseNextFrag, with times converted to seconds.
 */
package com.solmeza.shgj.service.governemnt;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellebex.ultimatefram.ui.BaseFragment;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.view.popup.TimePickerPopup;
import com.solmeza.shgj.R;

import java.util.Date;

public class GovernmentActivityReleaseFrag extends BaseFragment implements View.OnClickListener, TimePickerPopup.OnTimeSelectListener {
    private EditText etTitle;
    private EditText etAddress;
    private EditText etLimitNum;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private TextView tvEndOfRegTime;
    private TimePickerPopup pwTime;
    /**
     * The three times are in milliseconds from the picker and stay 0 until a time is chosen.
     */
    private long endOfRegTime;
    private long endTime;
    private long startTime;

    @Override
    public void initEvent(Bundle saveInstanceState) {
        setFlexTitle(R.string.text_release_activity);
        setFlexRightText(getString(R.string.text_next));
        setOnFlexibleClickListener();
        compatTextSize(new TextView[]{etAddress, etLimitNum, etTitle});
        // Each of the three time fields opens the picker through onClick.
        setOnClick(this, R.id.tv_start_time, R.id.tv_end_time, R.id.tv_end_of_registration_time);
    }

    @Override
    public int setContentView() {
        return R.layout.lay_activity_release;
    }

    @Override
    public void initView() {
        etTitle = (EditText) findViewById(R.id.et_title);
        etLimitNum = (EditText) findViewById(R.id.et_limit_num);
        etAddress = (EditText) findViewById(R.id.et_address);
        tvStartTime = (TextView) findViewById(R.id.tv_start_time);
        tvEndTime = (TextView) findViewById(R.id.tv_end_time);
        tvEndOfRegTime = (TextView) findViewById(R.id.tv_end_of_registration_time);
    }

    @Override
    public void onClick(View view) {
        hideInput();
        // The popup is built once and reused. setType stores the tapped view's id, and
        // onTimeSelect gets that id back as viewId to know which field to fill.
        if (pwTime == null) {
            pwTime = new TimePickerPopup(getActivity(), TimePickerPopup.TimeType.MONTH_DAY_HOUR_MIN);
            pwTime.setOnTimeSelectListener(this);
        }
        pwTime.setType(view.getId());
        // The picker always opens at the current date, not at a time already chosen.
        pwTime.showAtTime(view, Gravity.BOTTOM, 0, 0, new Date());
    }

    @Override
    public void onRightClickListener() {
        // The checks stop at the first failure, in this order: any empty field, a start time
        // before now, an end time before the start, and a deadline after the start. Equal times
        // pass, so an end equal to the start, or a deadline equal to it, is accepted. Times are
        // divided by 1000 on the way out, so 1700000000123 ms becomes 1700000000 s, matching the
        // seconds the server uses.
        if (TextUtils.isEmpty(etAddress.getText()) || TextUtils.isEmpty(etLimitNum.getText()) ||
                TextUtils.isEmpty(etTitle.getText()) || TextUtils.isEmpty(tvEndTime.getText()) ||
                TextUtils.isEmpty(tvStartTime.getText()) || TextUtils.isEmpty(tvEndOfRegTime.getText()))
            sendMessage(null, getString(R.string.text_please_improvedInfo),
                    null, 94208);
        else if (startTime < System.currentTimeMillis())
            sendMessage(null, "开始时间应大于当前时间", null, 94208);
        else if (endTime < startTime)
            sendMessage(null, "结束时间应大于开始时间", null, 94208);
        else if (endOfRegTime > startTime)
            sendMessage(null, "截止时间应早于开始时间", null, 94208);
        else
            replaceFragment(new GovernmentActivityReleaseNextFrag()
                    .setArgument(new String[]{"s_address", "s_limit_num", "s_title", "l_start_time", "l_end_time",
                                    "l_end_of_reg_time"},
                            new Object[]{etAddress.getText(), etLimitNum.getText(), etTitle.getText(),
                                    startTime / 1000, endTime / 1000, endOfRegTime / 1000}), true);
    }

    @Override
    public void onTimeSelect(Date date, Object entity, int viewId) {
        // viewId is the id passed to pwTime.setType in onClick.
        switch (viewId) {
            case R.id.tv_start_time:
                startTime = date.getTime();
                tvStartTime.setText(DateUtils2.formatMillis(date.getTime(), "yyyy-MM-dd HH:mm"));
                break;
            case R.id.tv_end_time:
                endTime = date.getTime();
                tvEndTime.setText(DateUtils2.formatMillis(date.getTime(), "yyyy-MM-dd HH:mm"));
                break;
            case R.id.tv_end_of_registration_time:
                endOfRegTime = date.getTime();
                tvEndOfRegTime.setText(DateUtils2.formatMillis(date.getTime(), "yyyy-MM-dd HH:mm"));
                break;
        }
    }

    @Override
    public void onDestroy() {
        // The popup is dismissed so it is not left on screen after the fragment is destroyed.
        if (pwTime != null)
            pwTime.dismiss();
        super.onDestroy();
    }
}
