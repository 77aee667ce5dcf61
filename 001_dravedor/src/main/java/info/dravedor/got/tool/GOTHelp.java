/*
 * Finds Property children under a node's Properties element by the text of one child element, then
 * narrows to the first match or its Value text. Example: for
 * <Property><Name>Label</Name><Value>X</Value></Property>, getPPAttValue(node, "Name", "Label")
 * gives "X".
 */
package info.dravedor.got.tool;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 节点 Properties/Property 的读取
 */
public class GOTHelp {

	/** Property 中子元素 key（如 Name）的文本等于 value 的全部属性 */
	@SuppressWarnings("unchecked")
	public static List<Element> getPPAttElementList(Element node, String key, String value) {
		List<Element> list = new ArrayList<Element>();
		Element properties = node.element("Properties");
		if (properties != null) {
			for (Element property : (List<Element>) properties.elements("Property")) {
				// value must not be null; a property without the key child never matches.
				if (value.equals(property.elementText(key))) {
					list.add(property);
				}
			}
		}
		return list;
	}

	public static Element getPPAttElement(Element node, String key, String value) {
		List<Element> list = getPPAttElementList(node, key, value);
		return list.isEmpty() ? null : list.get(0);
	}

	public static String getPPAttValue(Element node, String key, String value) {
		Element property = getPPAttElement(node, key, value);
		return property == null ? null : property.elementText("Value");
	}
}
