/*
 * Caches one ResolverNode for each node name and type pair in a static map. Both getRNodeByItem
 * overloads reduce their node to those two values and call getResolverNode.
 */
package dravedor.gdt.designer.core.resolvergot;

import dravedor.gdt.designer.service.node.GOTNode;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

public class ResolverNodeFactory {
	private static Map<String, ResolverNode> resolverNodes = new HashMap<String, ResolverNode>();

	public static ResolverNode getRNodeByItem(Element node) {
		String name = node.getName();
		String type = node.attributeValue("type");
		return ResolverNodeFactory.getResolverNode(name, type);
	}

	public static ResolverNode getRNodeByItem(GOTNode node) {
		String name = node.getNodeType();
		String type = node.getAttributeValue("type");
		return ResolverNodeFactory.getResolverNode(name, type);
	}

	public static ResolverNode getResolverNode(String name, String type) {
		// A missing type counts as empty, so a typeless MenuItem uses the key "MenuItem_".
		// Repeated calls return the same cached instance.
		if (type == null)
			type = "";
		if (resolverNodes.get(name + "_" + type) == null) {
			resolverNodes.put(name + "_" + type, new ResolverNode(name, type));
		}
		return resolverNodes.get(name + "_" + type);
	}
}
