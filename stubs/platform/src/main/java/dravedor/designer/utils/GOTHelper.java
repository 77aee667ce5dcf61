/*
 * Stand-in for the designer server's dom4j helpers on the loaded GOT (GOTService).
 */
package dravedor.designer.utils;

import org.dom4j.Element;

import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

public class GOTHelper {

	/** The entity of that id, whatever its type (Class entities too), or null. */
	public static Element getTable(String entityId) {
		return ObjectContainer.getInstance(GOTService.class).getEntity(entityId);
	}

	public static Element getForm(String entityId) {
		return ObjectContainer.getInstance(GOTService.class).getEntity(entityId);
	}

	/** The outermost ancestor-or-self named after an EntityType (the group elements above it are not). */
	public static Element getEntityElement(Element node) {
		Element entity = node;
		for (Element e = node; e != null; e = e.getParent()) {
			String name = e.getName();
			if (EntityType.stream().anyMatch(t -> t.name().equals(name))) {
				entity = e;
			}
		}
		return entity;
	}

	/** The Property of the node's Properties whose Name is propertyName, or null. */
	public static Element getProperty(Element node, String propertyName) {
		Element properties = node.element("Properties");
		if (properties != null) {
			for (Object o : properties.elements("Property")) {
				if (propertyName.equals(((Element) o).elementText("Name"))) {
					return (Element) o;
				}
			}
		}
		return null;
	}

	/** The Value of that Property, or null. */
	public static String getPropertyValue(Element node, String propertyName) {
		Element property = getProperty(node, propertyName);
		return property == null ? null : property.elementText("Value");
	}
}
