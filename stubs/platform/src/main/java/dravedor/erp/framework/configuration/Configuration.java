/*
 * Stand-in for the ERP platform's configuration: <configuration><section name=".."><property
 * name=".." value=".."/>...</section>...</configuration>; "${home}" in a value is the folder of
 * the file. No file means no sections.
 */
package dravedor.erp.framework.configuration;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import dravedor.erp.framework.exception.ERPException;

public class Configuration {
	private final Map<String, ConfigurationSection> sections = new HashMap<>();

	public Configuration(File file) {
		if (!file.isFile()) {
			return;
		}
		String home = file.getAbsoluteFile().getParent();
		try {
			List<Element> sectionElements = new SAXReader().read(file).getRootElement().elements("section");
			for (Element sectionElement : sectionElements) {
				Map<String, String> properties = new HashMap<>();
				List<Element> propertyElements = sectionElement.elements("property");
				for (Element property : propertyElements) {
					properties.put(property.attributeValue("name"), property.attributeValue("value", "").replace("${home}", home));
				}
				sections.put(sectionElement.attributeValue("name"), new ConfigurationSection(properties));
			}
		} catch (DocumentException e) {
			throw new ERPException("Cannot read " + file, e);
		}
	}

	public ConfigurationSection getSection(String name) {
		return sections.get(name);
	}
}
