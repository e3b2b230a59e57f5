/*
 * Renders a Calendar as text by scanning a format string in which '%' starts a one-letter field
 * code and an optional '*' after it drops zero padding or picks a short name; all other characters
 * are copied unchanged. The Date and long overloads convert to a Calendar and delegate to the
 * Calendar version. Numeric fields go through addNumber for left zero padding, while AM/PM, month
 * and weekday names are looked up by key in ResourceBundle, so their wording follows the loaded
 * bundle. formatDuration separately turns a count of seconds into two-digit minutes and seconds
 * placed into a localized template.
 */
package com.lanretec.framework.utils;

import com.lanretec.resource.ResourceBundle;

import java.util.Calendar;
import java.util.Date;

public class DateFormatter {

	/**
	 * Calendar.getInstance() supplies the calendar, so fields are read in the default time zone
	 * and locale.
	 */
	public static String format(String format, Date dt) {
		Calendar cl = Calendar.getInstance();
		cl.setTime(dt);
		return format(format, cl);
	}

	/**
	 * dt is taken as milliseconds since the epoch.
	 */
	public static String format(String format, long dt) {
		return format(format, new Date(dt));
	}

	public static String format(String format, Calendar cl) {
		// afterPercent marks that a code letter is pending and abbreviated marks that '*' was seen
		// for that same code.
		boolean afterPercent = false;
		boolean abbreviated = false;
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < format.length(); i++) {
			char c = format.charAt(i);
			// A '%' seen while afterPercent is already true falls through to the switch and emits
			// a literal '%', so "%%" yields "%".
			if (!afterPercent && c == '%') {
				afterPercent = true;
			} else if (afterPercent && c == '*') {
				abbreviated = true;
			} else if (afterPercent) {
				switch (c) {
				case '%':
					out.append('%');
					break;
				case 'A':
					addAMPM(cl, out);
					break;
				case 'C':
					addMS(cl, abbreviated, out);
					break;
				case 'D':
					addDayOfMonth(cl, abbreviated, out);
					break;
				case 'E':
					addWeekDay(cl, abbreviated, out);
					break;
				case 'H':
					addHour24(cl, abbreviated, out);
					break;
				case 'I':
					addHour12(cl, abbreviated, out);
					break;
				case 'M':
					addMonthNo(cl, abbreviated, out);
					break;
				case 'N':
					addMonthName(cl, abbreviated, out);
					break;
				case 'S':
					addSeconds(cl, abbreviated, out);
					break;
				case 'T':
					addMinutes(cl, abbreviated, out);
					break;
				case 'Y':
					addYear(cl, abbreviated, out);
					break;
				// Unknown letters emit nothing, so the '%' and the letter both vanish; a '%' at
				// the very end of the format also emits nothing.
				default:
				// IGNORE
				}
				// Both flags reset after every code, so '*' affects only the one field it
				// precedes.
				abbreviated = false;
				afterPercent = false;
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * For 125 seconds this gives "02" and "05"; minutes are not wrapped at 60, so 3725 gives "62"
	 * and "05".
	 */
	public static String formatDuration(int duration) { // seconds
		String fmt = ResourceBundle.getString("TXT_DURATION");

		String min = String.valueOf(duration / 60);
		if (min.length() < 2) {
			min = "0" + min;
		}

		String sec = String.valueOf(duration % 60);
		if (sec.length() < 2) {
			sec = "0" + sec;
		}

		// Minutes are passed first and seconds second to the TXT_DURATION template.
		return CommonUtils.format(fmt, new String[] { min, sec });
	}

	private static void addMS(Calendar cl, boolean abbreviated, StringBuffer out) {
		int ms = cl.get(Calendar.MILLISECOND);
		// Unabbreviated milliseconds pad to six digits, so 7 ms renders as "000007".
		addNumber(ms, (abbreviated ? 0 : 6), out);
	}

	private static void addSeconds(Calendar cl, boolean abbreviated, StringBuffer out) {
		int ms = cl.get(Calendar.SECOND);
		addNumber(ms, (abbreviated ? 0 : 2), out);
	}

	private static void addMinutes(Calendar cl, boolean abbreviated, StringBuffer out) {
		int m = cl.get(Calendar.MINUTE);
		addNumber(m, (abbreviated ? 0 : 2), out);
	}

	private static void addDayOfMonth(Calendar cl, boolean abbreviated, StringBuffer out) {
		int md = cl.get(Calendar.DAY_OF_MONTH);
		addNumber(md, (abbreviated ? 0 : 2), out);
	}

	private static void addHour24(Calendar cl, boolean abbreviated, StringBuffer out) {
		int h = cl.get(Calendar.HOUR_OF_DAY);
		addNumber(h, (abbreviated ? 0 : 2), out);
	}

	private static void addHour12(Calendar cl, boolean abbreviated, StringBuffer out) {
		int h = cl.get(Calendar.HOUR);
		// Calendar.HOUR runs 0 to 11, so noon and midnight would print 0; mapping 0 to 12 gives
		// the usual 12-hour reading.
		if (h == 0) {
			h = 12;
		}
		addNumber(h, (abbreviated ? 0 : 2), out);
	}

	private static void addMonthNo(Calendar cl, boolean abbreviated, StringBuffer out) {
		int m = cl.get(Calendar.MONTH);
		// MONTH is zero-based, so January's 0 prints as "01".
		addNumber(m + 0 + 1, (abbreviated ? 0 : 2), out);
	}

	private static void addYear(Calendar cl, boolean abbreviated, StringBuffer out) {
		int y = cl.get(Calendar.YEAR);
		// For 2005, "%Y" gives "2005" and "%*Y" keeps the last two digits, still padded, giving
		// "05".
		if (!abbreviated) {
			addNumber(y, 4, out);
		} else {
			addNumber(y % 100, 2, out);
		}
	}

	private static void addAMPM(Calendar cl, StringBuffer out) {
		int ampm = cl.get(Calendar.AM_PM);
		if (ampm == Calendar.AM) {
			out.append(ResourceBundle.getString("TXT_AM"));
		} else {
			out.append(ResourceBundle.getString("TXT_PM"));
		}
	}

	private static void addMonthName(Calendar cl, boolean abbreviated, StringBuffer out) {
		int mn = cl.get(Calendar.MONTH);
		String rcName = "";
		// The zero-based month index selects a full or short resource key, so names come from the
		// bundle rather than from the Calendar's locale.
		if (!abbreviated) {
			switch (mn) {
			case 0:
				rcName = "TXT_JANUARY";
				break;
			case 1:
				rcName = "TXT_FEBRUARY";
				break;
			case 2:
				rcName = "TXT_MARCH";
				break;
			case 3:
				rcName = "TXT_APRIL";
				break;
			case 4:
				rcName = "TXT_MAY";
				break;
			case 5:
				rcName = "TXT_JUNE";
				break;
			case 6:
				rcName = "TXT_JULY";
				break;
			case 7:
				rcName = "TXT_AUGUST";
				break;
			case 8:
				rcName = "TXT_SEPTEMBER";
				break;
			case 9:
				rcName = "TXT_OCTOBER";
				break;
			case 10:
				rcName = "TXT_NOVEMBER";
				break;
			case 11:
				rcName = "TXT_DECEMBER";
				break;
			}
		} else {
			switch (mn) {
			case 0:
				rcName = "TXT_SHORT_JANUARY";
				break;
			case 1:
				rcName = "TXT_SHORT_FEBUARY";
				break;
			case 2:
				rcName = "TXT_SHORT_MARCH";
				break;
			case 3:
				rcName = "TXT_SHORT_APRIL";
				break;
			case 4:
				rcName = "TXT_SHORT_MAY";
				break;
			case 5:
				rcName = "TXT_SHORT_JUNE";
				break;
			case 6:
				rcName = "TXT_SHORT_JULY";
				break;
			case 7:
				rcName = "TXT_SHORT_AUGUST";
				break;
			case 8:
				rcName = "TXT_SHORT_SEPTEMBER";
				break;
			case 9:
				rcName = "TXT_SHORT_OCTOBER";
				break;
			case 10:
				rcName = "TXT_SHORT_NOVEMBER";
				break;
			case 11:
				rcName = "TXT_SHORT_DECEMBER";
				break;
			}
		}

		out.append(ResourceBundle.getString(rcName));
	}

	private static void addWeekDay(Calendar cl, boolean abbreviated, StringBuffer out) {
		// DAY_OF_WEEK is matched against Calendar's named constants, not by position, so the
		// week's starting day has no effect.
		int dw = cl.get(Calendar.DAY_OF_WEEK);
		String rcName = "";
		if (!abbreviated) {
			switch (dw) {
			case Calendar.MONDAY:
				rcName = "TXT_MONDAY";
				break;
			case Calendar.TUESDAY:
				rcName = "TXT_TUESDAY";
				break;
			case Calendar.WEDNESDAY:
				rcName = "TXT_WEDNESDAY";
				break;
			case Calendar.THURSDAY:
				rcName = "TXT_THURSDAY";
				break;
			case Calendar.FRIDAY:
				rcName = "TXT_FRIDAY";
				break;
			case Calendar.SATURDAY:
				rcName = "TXT_SATURDAY";
				break;
			case Calendar.SUNDAY:
				rcName = "TXT_SUNDAY";
				break;
			}
		} else {
			switch (dw) {
			case Calendar.MONDAY:
				rcName = "TXT_MON";
				break;
			case Calendar.TUESDAY:
				rcName = "TXT_TUE";
				break;
			case Calendar.WEDNESDAY:
				rcName = "TXT_WED";
				break;
			case Calendar.THURSDAY:
				rcName = "TXT_THU";
				break;
			case Calendar.FRIDAY:
				rcName = "TXT_FRI";
				break;
			case Calendar.SATURDAY:
				rcName = "TXT_SAT";
				break;
			case Calendar.SUNDAY:
				rcName = "TXT_SUN";
				break;
			}
		}

		out.append(ResourceBundle.getString(rcName));
	}

	/**
	 * Left-pads with zeros up to length; a length of 0 or a number already that long is appended
	 * as is and never truncated, so 123 with length 2 stays "123".
	 */
	private static void addNumber(int number, int length, StringBuffer out) {
		String ret = String.valueOf(number);
		int retLength = ret.length();
		for (int i = 0; retLength + i < length; i++) {
			out.append('0');
		}

		out.append(ret);
	}

}
