/*
 * Formats the current local time as a zero-padded 24-hour timestamp; Locale.US keeps the digits
 * ASCII.
 */
package com.brivovik.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class StringUtil {

	/**
	 * @return 현재 시각 (yyyy.MM.dd HH:mm:ss)
	 */
	public static String getCurrentDate() {
		return new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(new Date());
	}
}
