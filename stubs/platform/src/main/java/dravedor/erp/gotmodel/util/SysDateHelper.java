/*
 * Stand-in for the ERP platform's date helpers: dates without a time part, at local midnight.
 */
package dravedor.erp.gotmodel.util;

import java.sql.Date;
import java.time.LocalDate;

public class SysDateHelper {
	public static Date valueOf(String text) {
		return Date.valueOf(text);
	}

	public static Date simpleDate(long millis) {
		return Date.valueOf(new Date(millis).toLocalDate());
	}

	public static Date today() {
		return Date.valueOf(LocalDate.now());
	}

	public static Date add(Date date, int days) {
		return Date.valueOf(date.toLocalDate().plusDays(days));
	}
}
