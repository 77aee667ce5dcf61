/*
 * Represents one Property element together with the node that owns it, reading Name and Value
 * children and ref attributes through the entity's shared cursor. Setters only register edits on
 * the entity, which show after GOTEntity.applyModifier; as with GOTNode, an instance is stale
 * after that commit.
 */
package dravedor.gdt.designer.service.node;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;

/**
 * 节点Properties下的一个Property：子元素Name、Value，属性refentityid、refinnerid、innerid等
 */
public class GOTProperty {

	/**
	 * Node whose Properties element contains this Property; it is the value returned by
	 * getGOTNode.
	 */
	private GOTNode owner;

	/**
	 * Property元素
	 */
	GOTNode node;

	GOTProperty(GOTNode owner, GOTNode node) {
		this.owner = owner;
		this.node = node;
	}

	public GOTNode getGOTNode() throws NavException {
		return owner;
	}

	/**
	 * 子元素的文本，没有该子元素时返回null
	 */
	private String childText(String tag) throws NavException {
		List<Integer> children = node.children(tag);
		// No such child gives null, while a child with no text gives an empty string, so callers
		// can tell a missing Name or Value from an empty one.
		if (children.isEmpty()) {
			return null;
		}
		VTDNav vn = new GOTNode(node.entity, children.get(0)).nav();
		int text = vn.getText();
		return text == -1 ? "" : vn.toString(text);
	}

	public String getName() throws NavException {
		return childText("Name");
	}

	public String getValue() throws NavException {
		return childText("Value");
	}

	public String getRefEntityId() throws NavException {
		return node.attribute("refentityid");
	}

	public String getRefInnerId() throws NavException {
		return node.attribute("refinnerid");
	}

	public String getInnerId() throws VTDException, IOException {
		return node.attribute("innerid");
	}

	public String getAttributeValue(String name) throws VTDException {
		return node.attribute(name);
	}

	public boolean hasAttribute(String name) throws VTDException {
		return node.attribute(name) != null;
	}

	public Map<String, String> getAttributes() throws VTDException {
		Map<String, String> attributes = new LinkedHashMap<>();
		VTDNav vn = node.nav();
		// In VTD, attribute records follow the element record as name/value pairs, so stepping by
		// two until a non-attribute record reads them in document order. Example: <Property
		// refentityid="E" refinnerid="3"> gives {refentityid=E, refinnerid=3}.
		for (int i = node.index + 1; vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NAME
				|| vn.getTokenType(i) == VTDNav.TOKEN_ATTR_NS; i += 2) {
			attributes.put(vn.toString(i), vn.toString(i + 1));
		}
		return attributes;
	}

	public void setValue(String value) throws VTDException, IOException {
		List<Integer> children = node.children("Value");
		// A missing Value child is appended as a new element before the end tag, with the value
		// escaped here; an existing one has its text recorded through setText, which escapes it.
		if (children.isEmpty()) {
			node.insertBeforeTail("<Value>" + GOTEntity.escape(value) + "</Value>");
		} else {
			node.entity.setText(children.get(0), value);
		}
	}

	public void setInnerId(String innerId) throws VTDException, IOException {
		// As with the other setters, a null value removes the attribute on commit.
		node.entity.setAttribute(node.index, "innerid", innerId);
	}

	public void setRefEntityId(String refEntityId) throws VTDException, IOException {
		node.entity.setAttribute(node.index, "refentityid", refEntityId);
	}

	public void setRefInnerId(String refInnerId) throws VTDException, IOException {
		node.entity.setAttribute(node.index, "refinnerid", refInnerId);
	}
}
