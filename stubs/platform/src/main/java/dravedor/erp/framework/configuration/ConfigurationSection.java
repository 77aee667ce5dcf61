/*
 * Stand-in for a section of the ERP platform's configuration: its named properties.
 */
package dravedor.erp.framework.configuration;

import java.util.Map;

public class ConfigurationSection {
	private final Map<String, String> properties;

	public ConfigurationSection(Map<String, String> properties) {
		this.properties = properties;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}
}
