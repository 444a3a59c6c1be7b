/*
 * Turns millisecond timestamps into relative or formatted date text, parses date strings back, and
 * formats a duration as days, hours, minutes and seconds. The formatting helpers all end in
 * formatMillis, which builds a new SimpleDateFormat on each call.
 */
package com.bellebex.ultimatefram.util;

import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DateUtils2 {

	public static String getRelativeTime(long millis) {
		// A timestamp in the future gives a negative duration, which falls into the seconds branch
		// and is shown as 1 second.
		long duration = new Date().getTime() - millis;
		String relative = "";
		if (duration < 1000 * 60) {
			long seconds = toSeconds(duration);
			relative = String.format("%d秒前", seconds > 0 ? seconds : 1);
		} else if (duration < 1000 * 60 * 45) {
			long minutes = toMinutes(duration);
			relative = String.format("%d分钟前", minutes > 0 ? minutes : 1);
		} else if (duration < 1000 * 60 * 60 * 24) {
			long hours = toHours(duration);
			relative = String.format("%d小时前", hours > 0 ? hours : 1);
		} else if (duration < 1000 * 60 * 60 * 24 * 2) {
			relative = "昨天";
		} else {
			// Once the time is 48 hours or more in the past, the month and day are shown instead
			// of an age.
			relative = formatDate(millis, "MM月dd日");
		}
		return relative;
	}

	private static long toSeconds(long date) {
		return date / 1000L;
	}

	private static long toMinutes(long date) {
		return toSeconds(date) / 60L;
	}

	private static long toHours(long date) {
		return toMinutes(date) / 60L;
	}

	public static String formatDate(Date date, String formatString) {
		if (ValueUtils.isAnyEmpty(date))
			return "";
		return formatDate(date.getTime(), formatString);
	}

	public static String formatDate(long millis, String format) {
		return formatMillis(millis, format);
	}

	public static String formatSeconds(long date, String format) {
		return formatMillis(date * 1000, format);
	}

	/**
	 * Returns null for empty input or for text the pattern cannot parse; parseDateToSeconds
	 * returns 0 in the same cases.
	 */
	public static Date parseDate(String date, String format) {
		if (ValueUtils.isAnyEmpty(date))
			return null;
		Date d = null;
		try {
			SimpleDateFormat parser = new SimpleDateFormat(format);
			d = parser.parse(date);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return d;
	}

	public static long parseDateToSeconds(String date, String format) {
		if (ValueUtils.isAnyEmpty(date))
			return 0;
		try {
			SimpleDateFormat parser = new SimpleDateFormat(format);
			return parser.parse(date).getTime() / 1000;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public static String formatMillis(long millis, String format) {
		String string = "";
		// Zero and negative times give an empty string rather than the epoch date.
		if (millis > 0) {
			Format formatter = new SimpleDateFormat(format);
			string = formatter.format(millis);
		}
		return string;
	}

	public static String formatDuration(long duration) {
		StringBuilder timeSb = new StringBuilder();
		List<Object> times = new ArrayList<Object>();
		// Each unit is taken from what the larger units leave over; for example, 90061000 ms gives
		// 1 day, 1 hour, 1 minute and 1 second. Units that come out as zero add no text, so
		// anything under one second gives an empty string.
		long day = duration / (1000 * 60 * 60 * 24);
		if (day > 0) {
			timeSb.append("%d天");
			times.add(day);
		}
		long hour = (duration - (day * 1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
		if (hour > 0) {
			timeSb.append("%d小时");
			times.add(hour);
		}
		long minute = (duration - (day * 1000 * 60 * 60 * 24) - (hour * 1000 * 60 * 60)) / (1000 * 60);
		if (minute > 0) {
			timeSb.append("%d分");
			times.add(minute);
		}
		long seconds = (duration - (day * 1000 * 60 * 60 * 24) - (hour * 1000 * 60 * 60) - (minute * 1000 * 60)) / 1000;
		if (seconds > 0) {
			timeSb.append("%d秒");
			times.add(seconds);
		}
		return String.format(timeSb.toString(), times.toArray());
	}
}
