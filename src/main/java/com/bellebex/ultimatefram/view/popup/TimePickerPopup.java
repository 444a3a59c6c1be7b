/*
 * Lets the user pick a date and time on up to five wheels (year, month, day, hour and minute)
 * inflated from lay_popup_timepicker, and reports the choice as a Date. The constructor first runs
 * BasePopup setup, where onConfigure wires the submit and cancel buttons. initType then stores the
 * TimeType and fills the wheels from the current time, and showAtTime refills them from a given
 * Date before showing. Listeners on the year and month wheels rebuild the day wheel so its length
 * fits the selected month and year. On submit, getTimeText turns the wheel positions into text
 * that is parsed back into a Date for OnTimeSelectListener.
 */
package com.bellebex.ultimatefram.view.popup;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.bellebex.ultimatefram.R;
import com.bellebex.ultimatefram.util.ViewHelper;
import com.bellebex.ultimatefram.util.DateUtils2;
import com.bellebex.ultimatefram.util.KeyboardHelper;
import com.bellebex.ultimatefram.view.wheel.OnWheelChangedListener;
import com.bellebex.ultimatefram.view.wheel.WheelView;
import com.bellebex.ultimatefram.view.wheel.adapters.NumericWheelAdapter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 时间日期选择滑轮
 */

public class TimePickerPopup extends BasePopup implements View.OnClickListener {
    private OnTimeSelectListener timeSelectListener;
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    private WheelView hourWheel;
    private WheelView minuteWheel;
    /**
     * This is the inclusive year range of the year wheel. A year's item index is the year minus
     * startYear, so 2000 is item 50.
     */
    private int startYear = 1950;
    private int endYear = 2050;
    private TimeType timeType;
    /**
     * Set after the first setupWheels call, so later calls (one per showAtTime) do not add another
     * pair of change listeners.
     */
    private boolean wheelListenersAdded;

    public TimePickerPopup(Context context, TimeType type) {
        super(context, R.layout.lay_popup_timepicker, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // setupWheels needs timeType and startYear, which are assigned only after super returns;
        // while onInit and onConfigure run inside the super constructor they are still null and 0.
        initType(type);
    }

    @Override
    public void onInit() {
    }

    @Override
    public void onConfigure() {
        setAnimationStyle(R.style.DialogTransBottomAnim);
        setOnClickListeners(this, R.id.tv_submit, R.id.tv_cancel);

        ViewGroup buttonLay = (ViewGroup) findViewById(R.id.tv_submit).getParent();
        ViewHelper.setHeight(buttonLay, 150);
    }

    private void initType(TimeType type) {
        this.timeType = type;
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        int year = calendar.get(Calendar.YEAR);
        // Calendar months are 0-based, matching the month parameter of setupWheels.
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        setupWheels(year, month, day, hour, minute);
    }

    public void showAtTime(View parent, int gravity, int x, int y, Date date) {
        Calendar calendar = Calendar.getInstance();
        if (date == null) {
            calendar.setTimeInMillis(System.currentTimeMillis());
        } else {
            calendar.setTime(date);
        }
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        setupWheels(year, month, day, hour, minute);
        // Calls super.showAtLocation directly, so this path skips the keyboard hiding done by the
        // override below.
        update();
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void showAtLocation(View parent, int gravity, int x, int y) {
        KeyboardHelper.hideKeyboard(parent);
        super.showAtLocation(parent, gravity, x, y);
    }

    @Override
    public void onClick(View v) {
        // Only submit reports a time, and both submit and cancel dismiss the popup. The Date is
        // parsed from getTimeText with the pattern yyyy-MM-dd HH:mm; data and type are the values
        // stored in BasePopup.
        if (v.getId() == R.id.tv_submit) {
            if (timeSelectListener != null) {
                timeSelectListener.onTimeSelect(DateUtils2.parseDate(getTimeText(), "yyyy-MM-dd HH:mm"), getData(), getType());
            }
        }
        dismiss();
    }

    /**
     * Expects month from 0 to 11 and day from 1. The wheel items become year minus startYear,
     * month, day minus 1, hour and minute. Each call replaces every adapter and selection.
     */
    public void setupWheels(int year, int month, int day, int hour, int minute) {
        // 添加大小月月份并将其转换为list,方便之后的判断
        String[] months_big = {"1", "3", "5", "7", "8", "10", "12"};
        String[] months_little = {"4", "6", "9", "11"};

        // These are 1-based month numbers as strings: months with 31 days and months with 30 days.
        // February is in neither list and goes to the leap-year test.
        final List<String> list_big = Arrays.asList(months_big);
        final List<String> list_little = Arrays.asList(months_little);
        final Context context = getContext();

        // 年
        yearWheel = ((WheelView) findViewById(R.id.year));
        NumericWheelAdapter yearAdapter = new NumericWheelAdapter(context, startYear, endYear);
        yearWheel.setAdapter(yearAdapter);
        // 设置"年"的显示数据
        yearWheel.setLabel(context.getString(R.string.text_year));
        yearWheel.setCurrentItem(year - startYear);

        // 月
        monthWheel = ((WheelView) findViewById(R.id.month));
        NumericWheelAdapter monthAdapter = new NumericWheelAdapter(context, 1, 12);
        monthWheel.setAdapter(monthAdapter);
        // 设置"月"的显示数据
        monthWheel.setLabel(context.getString(R.string.text_month));
        monthWheel.setCurrentItem(month);

        // 日
        dayWheel = ((WheelView) findViewById(R.id.day));
        // 判断大小月及是否闰年,用来确定"日"的数据
        if (list_big.contains(String.valueOf(month + 1))) {
            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 31);
            dayWheel.setAdapter(numericWheelAdapter);
        } else if (list_little.contains(String.valueOf(month + 1))) {
            NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 30);
            dayWheel.setAdapter(numericWheelAdapter);
        } else {
            // 闰年
            if ((year) % 4 == 0 && (year) % 100 != 0 || (year) % 400 == 0) {
                NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 29);
                dayWheel.setAdapter(numericWheelAdapter);
            } else {
                NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 28);
                dayWheel.setAdapter(numericWheelAdapter);
            }
        }
        // 设置"日"的显示数据
        dayWheel.setLabel(context.getString(R.string.text_day));
        dayWheel.setCurrentItem(day - 1);

        // 时
        hourWheel = (WheelView) findViewById(R.id.hour);
        NumericWheelAdapter hourAdapter = new NumericWheelAdapter(context, 0, 23);
        hourWheel.setAdapter(hourAdapter);
        // 设置"时"的显示数据
        hourWheel.setLabel(context.getString(R.string.text_hours));
        hourWheel.setCurrentItem(hour);

        // 分
        minuteWheel = (WheelView) findViewById(R.id.min);
        NumericWheelAdapter minuteAdapter = new NumericWheelAdapter(context, 0, 59);
        minuteWheel.setAdapter(minuteAdapter);
        // 设置"分"的显示数据
        minuteWheel.setLabel(context.getString(R.string.text_minutes));
        minuteWheel.setCurrentItem(minute);

        // 添加"年"监听
        OnWheelChangedListener wheelListener_year = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // 重置当前显示的日数据为1号
                dayWheel.setCurrentItem(0);
                // newValue is the year wheel's index, so the real year is newValue plus startYear.
                int year_num = newValue + startYear;
                // 当前显示的月
                if (list_big.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 31);
                    dayWheel.setAdapter(numericWheelAdapter);
                } else if (list_little.contains(String.valueOf(monthWheel.getCurrentItem() + 1))) {
                    NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 30);
                    dayWheel.setAdapter(numericWheelAdapter);
                } else {
                    // 闰年
                    if ((year_num) % 4 == 0 && (year_num) % 100 != 0 || (year_num) % 400 == 0) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 29);
                        dayWheel.setAdapter(numericWheelAdapter);
                    } else {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 28);
                        dayWheel.setAdapter(numericWheelAdapter);
                    }
                }
            }
        };

        // 添加"月"监听
        OnWheelChangedListener wheelListener_month = new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // 重置当前显示的日数据为1号
                dayWheel.setCurrentItem(0);
                int month_num = newValue + 1;
                // 判断大小月及是否闰年,用来确定"日"的数据
                if (list_big.contains(String.valueOf(month_num))) {
                    NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 31);
                    dayWheel.setAdapter(numericWheelAdapter);
                } else if (list_little.contains(String.valueOf(month_num))) {
                    NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 30);
                    dayWheel.setAdapter(numericWheelAdapter);
                } else {
                    // The leap test uses the year wheel's current item, because this listener is
                    // given only the new month.
                    if (((yearWheel.getCurrentItem() + startYear) % 4 == 0 && (yearWheel.getCurrentItem() + startYear) % 100 != 0) || (yearWheel.getCurrentItem() + startYear) % 400 == 0) {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 29);
                        dayWheel.setAdapter(numericWheelAdapter);
                    } else {
                        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(context, 1, 28);
                        dayWheel.setAdapter(numericWheelAdapter);
                    }
                }
            }
        };

        // 添加监听
        if (!wheelListenersAdded) {
            yearWheel.addChangingListener(wheelListener_year);
            monthWheel.addChangingListener(wheelListener_month);
            wheelListenersAdded = true;
        }

        // Only hides wheels. Hidden wheels keep their positions and still feed getTimeText, so an
        // HOURS_MINS pick carries the year, month and day the wheels were last set to. ALL leaves
        // all five as laid out.
        switch (timeType) {
            case YEAR_MONTH_DAY:
                hourWheel.setVisibility(View.GONE);
                minuteWheel.setVisibility(View.GONE);
                break;
            case HOURS_MINS:
                yearWheel.setVisibility(View.GONE);
                monthWheel.setVisibility(View.GONE);
                dayWheel.setVisibility(View.GONE);
                break;
            case MONTH_DAY_HOUR_MIN:
                yearWheel.setVisibility(View.GONE);
                break;
            case ALL:
            default:
        }
        // 每个滑轮可见的条目数
        yearWheel.setVisibleItems(7);
        monthWheel.setVisibleItems(7);
        dayWheel.setVisibleItems(7);
        hourWheel.setVisibleItems(7);
        minuteWheel.setVisibleItems(7);
    }

    /**
     * Converts wheel positions back to values without zero padding: month item 0 gives 1 and day
     * item 4 gives 5. Hour and minute items are used as they are, so minute item 5 appears as 5,
     * not 05.
     */
    public String getTimeText() {
        StringBuilder sb = new StringBuilder();
        sb.append(yearWheel.getCurrentItem() + startYear).append("-")
                .append(monthWheel.getCurrentItem() + 1).append("-")
                .append(dayWheel.getCurrentItem() + 1).append(" ")
                .append(hourWheel.getCurrentItem()).append(":")
                .append(minuteWheel.getCurrentItem());
        return sb.toString();
    }

    public void setOnTimeSelectListener(OnTimeSelectListener listener) {
        this.timeSelectListener = listener;
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, Object data, int type);
    }

    /**
     * Decides which wheels setupWheels hides: YEAR_MONTH_DAY hides hour and minute, HOURS_MINS
     * hides year, month and day, and MONTH_DAY_HOUR_MIN hides year.
     */
    public enum TimeType {
        ALL,
        YEAR_MONTH_DAY,
        HOURS_MINS,
        MONTH_DAY_HOUR_MIN
    }
}
