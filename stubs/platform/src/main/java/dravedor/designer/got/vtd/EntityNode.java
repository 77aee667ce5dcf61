/*
 * Stand-in for the designer server's entity view: the root element of an entity.
 */
package dravedor.designer.got.vtd;

import org.dom4j.Element;

public class EntityNode extends GOTNode {

	public EntityNode(Element element) {
		super(element);
	}
}
