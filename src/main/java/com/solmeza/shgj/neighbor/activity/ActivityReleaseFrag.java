/*
 * First step of publishing an event: collects a title, participant limit, address and three times,
 * checks them, and hands them to ActivityReleaseNextFrag. All three time fields open one shared
 * TimePickerPopup. The clicked view's id travels through the popup as the flag, so onTimeSelect
 * knows which of startTime, endTime or endOfRegTime to store and which label to fill. The right
 * bar button validates the input and replaces this fragment with the next one, passing the times
 * in seconds.
 */
package com.solmeza.shgj.neighbor.activity;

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

public class ActivityReleaseFrag extends BaseFragment implements View.OnClickListener, TimePickerPopup.OnTimeSelectListener {


    private EditText etTitle;
    private EditText etLimitNum;
    private EditText etAddress;
    private TextView tvStartTime;
    private TextView tvEndTime;
    private TextView tvEndOfRegTime;
    private TimePickerPopup pwTime;

    /**
     * Milliseconds from the picker, which stay 0 until a time is chosen. The label checks in
     * onRightClickListener keep a 0 from going through, because the labels are only filled in
     * onTimeSelect.
     */
    private long startTime;
    private long endTime;
    private long endOfRegTime;

    @Override
    public void initEvent(Bundle bundle) {
        setFlexTitle(R.string.text_release_activity);
        setFlexRightText(getString(R.string.text_next));
        setOnFlexibleClickListener();
        compatTextSize(new TextView[]{etAddress, etLimitNum, etTitle});
        setOnClick(this, new int[]{R.id.tv_start_time, R.id.tv_end_time, R.id.tv_end_of_registration_time});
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
    public void onLeftClickListener() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // The popup is created on the first click and then reused for all three fields.
        hideInput();
        if (pwTime == null) {
            pwTime = new TimePickerPopup(getActivity(), TimePickerPopup.TimeType.MONTH_DAY_HOUR_MIN);
            pwTime.setOnTimeSelectListener(this);
        }
        // the clicked view's id comes back as the flag in onTimeSelect
        pwTime.setType(v.getId());
        pwTime.showAtTime(v, Gravity.BOTTOM, 0, 0, new Date());
    }

    @Override
    public void onRightClickListener() {
        // All six fields must be non-empty before any time check runs.
        if (!TextUtils.isEmpty(etAddress.getText())
                && !TextUtils.isEmpty(etLimitNum.getText())
                && !TextUtils.isEmpty(etTitle.getText())
                && !TextUtils.isEmpty(tvEndTime.getText())
                && !TextUtils.isEmpty(tvStartTime.getText())
                && !TextUtils.isEmpty(tvEndOfRegTime.getText())) {


            // The checks run in this order and only the first failure is shown. Equal values pass,
            // so an end equal to the start, or a deadline equal to the start, is accepted.
            if (startTime < System.currentTimeMillis()) {
                sendMessage(null, "开始时间应大于当前时间", null, 94208);
            } else if (endTime < startTime) {
                sendMessage(null, "结束时间应大于开始时间", null, 94208);
            } else if (endOfRegTime > startTime) {
                sendMessage(null, "截止时间应早于开始时间", null, 94208);
            } else {
                hideInput();
                // Passes the Editable objects themselves, which the next fragment calls toString
                // on. The times are divided by 1000 so they are sent in seconds, the unit
                // ActivityFrag multiplies back by 1000.
                replaceFragment(new ActivityReleaseNextFrag().setArgument(
                        new String[]{"s_address", "s_limit_num", "s_title", "l_start_time", "l_end_time", "l_end_of_reg_time"},
                        new Object[]{etAddress.getText(), etLimitNum.getText(), etTitle.getText(), startTime / 1000, endTime / 1000, endOfRegTime / 1000})
                        , true);
            }
        } else {
            sendMessage(null, getString(R.string.text_please_improvedInfo), null, 94208);
        }
    }

    @Override
    public void onTimeSelect(Date date, Object holder, int flag) {
        // flag is the view id set with setType in onClick; any other id is ignored.
        switch (flag) {
            case R.id.tv_start_time:
                startTime = date.getTime();
                tvStartTime.setText(DateUtils2.formatDate(date.getTime(), "yyyy-MM-dd HH:mm"));
                break;
            case R.id.tv_end_time:
                endTime = date.getTime();
                tvEndTime.setText(DateUtils2.formatDate(date.getTime(), "yyyy-MM-dd HH:mm"));
                break;
            case R.id.tv_end_of_registration_time:
                endOfRegTime = date.getTime();
                tvEndOfRegTime.setText(DateUtils2.formatDate(date.getTime(), "yyyy-MM-dd HH:mm"));
                break;
        }
    }

    @Override
    public void onDestroy() {
        // Dismisses the popup if it was ever created, so it does not stay showing after the
        // fragment is gone.
        if (pwTime != null) {
            pwTime.dismiss();
        }
        super.onDestroy();
    }
}
