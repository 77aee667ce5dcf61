/*
 * Static helpers over dom4j GOT nodes, shared by the node handlers and the menu actions. init
 * indexes the resolver definitions into a static map that getSchema reads, so init has to run
 * again whenever the resolver is loaded anew. The other helpers find a node's owning entity, walk
 * a subtree without its Properties, and write property values. They also stamp new nodes with the
 * current layer, a server-issued entity id, inner ids taken from the entity counter, and a unique
 * sibling name.
 */
package dravedor.gdt.designer.core.toolsgot;

import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.resolvergot.ResolverUi;

import info.dravedor.got.tool.GOTHelp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * GOT 节点的 XML 操作
 */
public class GOTXMLHelper {
	// resolver.xml 中的 Node，键为 name_type
	private static Map<String, Element> schemas = new HashMap<String, Element>();

	/** 在 ResolverUi.init 之后，按节点类型索引解析器定义 */
	@SuppressWarnings("unchecked")
	public static void init() {
		// Clearing first means that with no resolver loaded the map stays empty, and getSchema
		// returns null for every node.
		schemas.clear();
		if (ResolverUi.getResolver() != null) {
			for (Element node : (List<Element>) ResolverUi.getResolver().elements("Node")) {
				// The key is name, underscore, type, with an empty type when absent: a Node named
				// Table with type X gives "Table_X", an untyped one gives "Table_". A later Node
				// with the same key replaces the earlier one.
				schemas.put(node.attributeValue("name") + "_" + StringUtils.defaultString(node.attributeValue("type")), node);
			}
		}
	}

	public static Element getSchema(String name, String type) {
		Element schema = schemas.get(name + "_" + StringUtils.defaultString(type));
		// Falls back to the untyped definition; e.g. a Table of type X uses "Table_" when no
		// "Table_X" exists.
		return schema != null ? schema : schemas.get(name + "_");
	}

	public static Element createElementByXMLString(String xml) {
		try {
			return DocumentHelper.parseText(xml).getRootElement();
		} catch (DocumentException e) {
			// Parse errors surface as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/** 设置属性值，create 为 true 时没有该属性就新建 */
	public static Element setProperty(Element node, String propertyName, String value, boolean create) {
		Element property = GOTHelp.getPPAttElement(node, "Name", propertyName);
		if (property == null) {
			if (!create) {
				return null;
			}
			// Creates the Properties and Value elements on demand, and stores a null value as
			// empty text.
			Element properties = node.element("Properties") != null ? node.element("Properties") : node.addElement("Properties");
			property = properties.addElement("Property");
			property.addElement("Name").setText(propertyName);
		}
		Element valueElement = property.element("Value") != null ? property.element("Value") : property.addElement("Value");
		valueElement.setText(StringUtils.defaultString(value));
		return property;
	}

	public static boolean isEntity(String nodeName) {
		return EntityType.stream().anyMatch(t -> t.name().equals(nodeName));
	}

	/** 节点所属的实体，分组节点为 null */
	public static Element getEntity(Element node) {
		Element entity = GOTHelper.getEntityElement(node);
		// The element GOTHelper returns is kept only if its name is an entity type.
		return isEntity(entity.getName()) ? entity : null;
	}

	/** 节点及其子节点（不含 Properties） */
	@SuppressWarnings("unchecked")
	public static List<Element> getNodes(Element node) {
		List<Element> nodes = new ArrayList<Element>();
		// Pre-order: each node comes before its descendants.
		nodes.add(node);
		for (Element child : (List<Element>) node.elements()) {
			if (!"Properties".equals(child.getName())) {
				nodes.addAll(getNodes(child));
			}
		}
		return nodes;
	}

	/** 新节点（及带层信息的子节点）属于当前层 */
	public static void setNewLayer(Element node) {
		String layer = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
		for (Element e : getNodes(node)) {
			// The root node is always stamped. A descendant is stamped only if it already has
			// createdLayer, so children without layer attributes stay without them.
			if (e == node || e.attribute("createdLayer") != null) {
				e.addAttribute("createdLayer", layer);
				e.addAttribute("modifiedLayer", layer);
			}
		}
	}

	/** 新实体属于当前层，编号由服务端分配 */
	public static void setNewEntity(Element entity) {
		setNewLayer(entity);
		entity.addAttribute("version", "0");
		// EntityType.valueOf throws for an element name that is not an entity type, so callers
		// must pass an entity element.
		entity.addAttribute("id", ObjectContainer.getInstance(GOTService.class).getEntityId(EntityType.valueOf(entity.getName())));
	}

	/** 内部节点（及子节点）按实体的 nextInnerId 取新编号 */
	public static void setNewInnerId(Element node) {
		Element entity = getEntity(node);
		// Example: with nextInnerId 5, a dropped node with two id-bearing descendants gets ids 5,
		// 6 and 7, and the counter becomes 8. A missing counter starts at 1, and existing ids are
		// overwritten.
		int next = Integer.parseInt(entity.attributeValue("nextInnerId", "1"));
		for (Element e : getNodes(node)) {
			if (e.attribute("id") != null) {
				e.addAttribute("id", String.valueOf(next++));
			}
		}
		entity.addAttribute("nextInnerId", String.valueOf(next));
	}

	/** 同级同类节点中重名时，名称后加序号 */
	@SuppressWarnings("unchecked")
	public static void setUniqueName(Element node) {
		String name = node.attributeValue("name");
		List<String> names = new ArrayList<String>();
		for (Element sibling : (List<Element>) node.getParent().elements(node.getName())) {
			if (sibling != node) {
				names.add(sibling.attributeValue("name"));
			}
		}
		String newName = name;
		// Example: with siblings Field and Field1, a new Field becomes Field2; a name not in use
		// is kept unchanged.
		for (int i = 1; names.contains(newName); i++) {
			newName = name + i;
		}
		node.addAttribute("name", newName);
	}
}
