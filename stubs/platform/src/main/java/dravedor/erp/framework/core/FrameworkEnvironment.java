/*
 * Stand-in for the ERP platform's environment: the home folder is named by the system property
 * "dravedor.home" (see README).
 */
package dravedor.erp.framework.core;

import java.io.File;

public class FrameworkEnvironment {
	public static final String HOME_PROPERTY = "dravedor.home";

	public static File getDravedorDir() {
		String home = System.getProperty(HOME_PROPERTY);
		if (home == null || home.isBlank()) {
			throw new IllegalStateException("System property " + HOME_PROPERTY + " is not set");
		}
		return new File(home);
	}
}
