/*
 * Stand-in for the designer server's property view: a live <Property> element with its
 * refentityid/refinnerid attributes and <Value> child.
 */
package dravedor.designer.got.vtd;

import org.dom4j.Element;

public class NodeProperty {
	private final Element property;

	public NodeProperty(Element property) {
		this.property = property;
	}

	public String getRefEntityId() {
		return property.attributeValue("refentityid");
	}

	public String getRefInnerId() {
		return property.attributeValue("refinnerid");
	}

	public String getValue() {
		return property.elementText("Value");
	}
}
