/*
 * Stand-in for the ERP platform: a layer that a solution or plugin depends on, read from
 * <layerDependency name=".." version=".."/> in solution.xml or plugin.xml.
 */
package dravedor.erp.framework.core;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

public class LayerDependency {
	private final String layerName;
	private final String layerVersion;

	public LayerDependency(String layerName, String layerVersion) {
		this.layerName = layerName;
		this.layerVersion = layerVersion;
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	@SuppressWarnings("unchecked")
	public static List<LayerDependency> read(Element definition) {
		List<LayerDependency> dependencies = new ArrayList<>();
		for (Element e : (List<Element>) definition.elements("layerDependency")) {
			dependencies.add(new LayerDependency(e.attributeValue("name"), e.attributeValue("version")));
		}
		return dependencies;
	}
}
