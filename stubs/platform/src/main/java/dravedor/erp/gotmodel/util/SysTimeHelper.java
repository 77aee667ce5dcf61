/*
 * Stand-in for the ERP platform's time helpers: the local time of day to the second.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Time;

public class SysTimeHelper {
	public static Time valueOf(String text) {
		return Time.valueOf(text);
	}

	public static Time simpleTime(long millis) {
		return Time.valueOf(new Time(millis).toLocalTime());
	}
}
