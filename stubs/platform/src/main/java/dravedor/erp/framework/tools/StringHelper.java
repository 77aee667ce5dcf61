/*
 * Stand-in for the ERP platform's string helpers.
 */
package dravedor.erp.framework.tools;

public class StringHelper {
	public static boolean isNotBlank(String s) {
		return s != null && !s.isBlank();
	}
}
