package com.torvebex.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time zone offset and age calculations.
 */
public final class DateUtils {

	private DateUtils() {
	}

	/**
	 * The current offset of the default time zone from UTC in minutes, east positive.
	 */
	public static int getTimeZoneOffsetMinutes() {
		// getOffset includes any daylight saving in force now, so 7200000 ms gives 120.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
	}

	/**
	 * Full years from birthday until now.
	 */
	public static int getAge(Date birthday) {
		return getAge(birthday, new Date());
	}

	/**
	 * Full years from birthday until at.
	 */
	public static int getAge(Date birthday, Date at) {
		Calendar birth = Calendar.getInstance();
		birth.setTime(birthday);
		Calendar now = Calendar.getInstance();
		now.setTime(at);
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		// One is taken off until this year's birthday has come: born 15 March 1970, on 14 March
		// 2020 the age is 49. Someone born on 29 February gains a year on 1 March in common years.
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return age;
	}
}
