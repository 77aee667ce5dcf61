/*
 * Stand-in for the ERP platform's environment: its configuration is read once from
 * <home>/configuration.xml.
 */
package dravedor.erp.framework.core;

import java.io.File;

import dravedor.erp.framework.configuration.Configuration;

public class DravedorEnvironment {
	private Configuration configuration;

	public synchronized Configuration getConfiguration() {
		if (configuration == null) {
			configuration = new Configuration(new File(FrameworkEnvironment.getDravedorDir(), "configuration.xml"));
		}
		return configuration;
	}
}
