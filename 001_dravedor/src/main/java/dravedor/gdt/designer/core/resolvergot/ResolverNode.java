/*
 * Wraps one node type's definition among the resolver.xml Node elements. It looks the definition
 * up again by name and optional type on every call instead of holding it. From that definition it
 * builds a handler instance, using the named class or the Entity/Inner default. It also lists the
 * defined properties, their allowed items and editors, and the allowed child types. newNode
 * creates a fresh element whose Properties hold every defined property with its default, then
 * binds a handler to it.
 */
package dravedor.gdt.designer.core.resolvergot;

import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 一种节点的解析器定义（resolver.xml 的 Node）：处理类、属性（默认值、编辑器）、子节点类型
 */
public class ResolverNode {
	private String name;
	private String type;

	public ResolverNode(String name, String type) {
		this.name = name;
		this.type = type;
	}

	/** 先找 name 与 type 都相同的定义，再找没有 type 的 */
	public Element getSchema() {
		return GOTXMLHelper.getSchema(name, type);
	}

	public String getHandlerClass() {
		Element schema = getSchema();
		if (schema != null && StringUtils.isNotBlank(schema.attributeValue("handler"))) {
			return schema.attributeValue("handler");
		}
		// Without a handler attribute, entity element names map to Entity and all other names map
		// to Inner.
		return GOTXMLHelper.isEntity(name) ? "dravedor.gdt.designer.core.got.node.Entity" : "dravedor.gdt.designer.core.got.node.Inner";
	}

	/** 节点的处理类实例 */
	public NodeGOT getHandler(Element xml) {
		try {
			// Creates a new handler on every call. The named class needs a no-argument constructor
			// and must extend NodeGOT for the cast to succeed.
			NodeGOT node = (NodeGOT) Class.forName(getHandlerClass()).getDeclaredConstructor().newInstance();
			node.xml = xml;
			return node;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("解析器处理类错误：" + getHandlerClass(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public List<Element> getProperties() {
		Element schema = getSchema();
		// A node type with no definition yields an empty list, not null.
		return schema == null ? new ArrayList<Element>() : schema.elements("Property");
	}

	public Element getProperty(String propertyName) {
		for (Element property : getProperties()) {
			if (propertyName.equals(property.attributeValue("name"))) {
				return property;
			}
		}
		return null;
	}

	/** 属性的可选值（items，逗号分隔），没有时为空 */
	public List<String> getPropertyItems(String propertyName) {
		Element property = getProperty(propertyName);
		if (property == null || StringUtils.isBlank(property.attributeValue("items"))) {
			return new ArrayList<String>();
		}
		// Items are split on commas without trimming, so "A, B" yields "A" and " B".
		return new ArrayList<String>(Arrays.asList(property.attributeValue("items").split(",")));
	}

	/** 属性的编辑器，如 DateTime */
	public String getPropertyEditor(String propertyName) {
		Element property = getProperty(propertyName);
		return property == null ? null : property.attributeValue("editor");
	}

	@SuppressWarnings("unchecked")
	public List<String> getChildTypes() {
		List<String> types = new ArrayList<String>();
		Element schema = getSchema();
		if (schema != null) {
			for (Element child : (List<Element>) schema.elements("Child")) {
				types.add(child.getTextTrim());
			}
		}
		return types;
	}

	/** 按定义新建节点：属性齐全并带默认值 */
	public NodeGOT newNode() {
		Element schema = getSchema();
		Element xml = DocumentHelper.createElement(name);
		if (schema != null && schema.attribute("defaultName") != null) {
			// An empty id, filled in on drop, is added unless the definition says id="false". Both
			// id and name are added only when the definition has a defaultName.
			if (!"false".equals(schema.attributeValue("id"))) {
				xml.addAttribute("id", "");
			}
			xml.addAttribute("name", schema.attributeValue("defaultName"));
		}
		if (StringUtils.isNotBlank(type)) {
			xml.addAttribute("type", type);
		}
		GOTXMLHelper.setNewLayer(xml);
		if (GOTXMLHelper.isEntity(name)) {
			// A new entity starts at version 0 and numbers its inner ids from 1.
			xml.addAttribute("version", "0");
			xml.addAttribute("nextInnerId", "1");
		}
		Element properties = xml.addElement("Properties");
		for (Element property : getProperties()) {
			Element p = properties.addElement("Property");
			p.addElement("Name").setText(property.attributeValue("name"));
			p.addElement("Value").setText(StringUtils.defaultString(property.attributeValue("default")));
		}
		return getHandler(xml);
	}
}
