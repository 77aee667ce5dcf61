/*
 * Stand-in for the designer server's node view: a thin view of a live dom4j element of the loaded
 * GOT, so an edit of the element shows at once.
 */
package dravedor.designer.got.vtd;

import org.dom4j.Element;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.designer.utils.GOTHelper;

public class GOTNode {
	protected final Element element;

	public GOTNode(Element element) {
		this.element = element;
	}

	public Element getElement() {
		return element;
	}

	public String getNodeType() {
		return element.getName();
	}

	public String getName() {
		return element.attributeValue("name");
	}

	public String getId() {
		return element.attributeValue("id");
	}

	public String getCreatedLayer() {
		return element.attributeValue("createdLayer");
	}

	public boolean hasAttribute(String name) throws NavException {
		return element.attribute(name) != null;
	}

	public String getAttributeValue(String name) throws NavException {
		return element.attributeValue(name);
	}

	/** The Property of that Name, or null. */
	public NodeProperty getProperty(String propertyName) {
		Element property = GOTHelper.getProperty(element, propertyName);
		return property == null ? null : new NodeProperty(property);
	}

	/** null for an element without parent. */
	public GOTNode getParent() {
		return element.getParent() == null ? null : new GOTNode(element.getParent());
	}

	public EntityNode getEntity() {
		return new EntityNode(GOTHelper.getEntityElement(element));
	}

	/** The first element the relative XPath selects, or null. */
	public GOTNode selectSingleNode(String xpath) throws VTDException {
		Object node = element.selectSingleNode(xpath);
		return node instanceof Element ? new GOTNode((Element) node) : null;
	}
}
