// Заглушка com.jacob.com.DateUtilities (JACOB): дата COM (дни от 30.12.1899, местное время) <-> java.util.Date
package com.jacob.com;

import java.util.Date;
import java.util.TimeZone;

public class DateUtilities {
	/** 01.01.1970 в днях от 30.12.1899 */
	private static final double EPOCH = 25569;
	private static final double DAY = 86400000d;

	public static Date convertWindowsTimeToDate(double comTime) {
		long ms = Math.round((comTime - EPOCH) * DAY);
		return new Date(ms - TimeZone.getDefault().getOffset(ms));
	}

	public static double convertDateToWindowsTime(Date date) {
		return (date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) / DAY + EPOCH;
	}
}
