/*
 * Represents one element of an entity by its VTD record index and reads through the entity's
 * shared cursor. Every accessor first moves that cursor to its own index. Queries resolve XPath
 * relative to the node and wrap result indexes via the entity, so the root always comes back as
 * the entity object. Edit methods only position the cursor and register an insert or remove on the
 * entity's modifier; nothing shows until GOTEntity.applyModifier, after which this node's index is
 * no longer valid. Properties children hold GOTProperty data and are skipped by sibling and
 * child-node traversal.
 */
package dravedor.gdt.designer.service.node;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.ximpleware.AutoPilot;
import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;

/**
 * 实体XML中的一个元素节点，以VTD记录索引定位；修改先登记，实体applyModifier后生效，之后旧节点失效
 */
public class GOTNode {

	/**
	 * Element name for the properties container, which sibling and child-node traversal treat as
	 * data rather than a node.
	 */
	static final String PROPERTIES = "Properties";

	protected GOTEntity entity;

	/**
	 * 元素在VTD记录中的索引
	 */
	protected int index;

	/**
	 * Nodes are built only inside this package from record indexes of a committed parse.
	 */
	GOTNode(GOTEntity entity, int index) {
		this.entity = entity;
		this.index = index;
	}

	/**
	 * 将游标移到本节点
	 */
	VTDNav nav() throws NavException {
		VTDNav vn = entity.vn;
		// recoverNode is needed on every access because other nodes of the same entity move the
		// shared cursor.
		vn.recoverNode(index);
		return vn;
	}

	String attribute(String name) throws NavException {
		VTDNav vn = nav();
		int i = vn.getAttrVal(name);
		// A missing attribute gives null rather than an empty string.
		return i == -1 ? null : vn.toString(i);
	}

	public String getId() {
		return getAttributeValue("id");
	}

	public String getName() {
		return getAttributeValue("name");
	}

	public String getCreatedLayer() {
		return getAttributeValue("createdLayer");
	}

	public String getModifiedLayer() {
		return getAttributeValue("modifiedLayer");
	}

	public String getAttributeValue(String name) {
		try {
			return attribute(name);
		} catch (NavException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 节点类型，即元素名
	 */
	public String getNodeType() {
		try {
			return entity.vn.toString(index);
		} catch (NavException e) {
			throw new IllegalStateException(e);
		}
	}

	public GOTEntity getEntity() {
		return entity;
	}

	public boolean isEntityNode() throws NavException {
		return index == entity.index;
	}

	/**
	 * 从实体根节点到本节点的绝对路径，每级以id、无id时以name限定
	 */
	public String getEntityXPath() {
		// Steps are collected from this node up to the root, then reversed by addFirst.
		LinkedList<String> steps = new LinkedList<>();
		for (GOTNode node = this; node != null; node = node.parent()) {
			String id = node.getId();
			String name = node.getName();
			// Example: a field with id 7 under FormItems (no id or name) in Form id F1 gives
			// /Form[@id='F1']/FormItems/Field[@id='7']; id takes precedence over name, and a node
			// with neither is left unqualified.
			steps.addFirst(node.getNodeType() + (id != null ? "[@id='" + id + "']" : name != null ? "[@name='" + name + "']" : ""));
		}
		return "/" + String.join("/", steps);
	}

	GOTNode parent() {
		try {
			return getParent();
		} catch (NavException e) {
			throw new IllegalStateException(e);
		}
	}

	public GOTNode getParent() throws NavException {
		VTDNav vn = nav();
		// The root has no parent by definition, so the cursor is not moved above it.
		return index != entity.index && vn.toElement(VTDNav.PARENT) ? entity.node(vn.getCurrentIndex()) : null;
	}

	public GOTNode getPrevSiblingNode() throws NavException {
		return sibling(VTDNav.PREV_SIBLING);
	}

	public GOTNode getNextSiblingNode() throws NavException {
		return sibling(VTDNav.NEXT_SIBLING);
	}

	/**
	 * 兄弟节点，跳过Properties
	 */
	private GOTNode sibling(int direction) throws NavException {
		if (index == entity.index) {
			return null;
		}
		VTDNav vn = nav();
		// Moves repeatedly in one direction until it finds an element not named Properties; null
		// when the siblings run out.
		while (vn.toElement(direction)) {
			if (!PROPERTIES.equals(vn.toString(vn.getCurrentIndex()))) {
				return entity.node(vn.getCurrentIndex());
			}
		}
		return null;
	}

	/**
	 * 子元素索引，tag为null时全部
	 */
	List<Integer> children(String tag) throws NavException {
		List<Integer> children = new ArrayList<>();
		VTDNav vn = nav();
		// Only direct children are scanned, in document order.
		if (vn.toElement(VTDNav.FIRST_CHILD)) {
			do {
				if (tag == null || tag.equals(vn.toString(vn.getCurrentIndex()))) {
					children.add(vn.getCurrentIndex());
				}
			} while (vn.toElement(VTDNav.NEXT_SIBLING));
		}
		return children;
	}

	/**
	 * 以本节点为上下文求XPath，返回元素索引
	 */
	List<Integer> evaluate(String xpath) throws NavException {
		List<Integer> result = new ArrayList<>();
		try {
			// Evaluation starts from this node as context, so relative paths such as .//X search
			// only below it.
			AutoPilot ap = new AutoPilot(nav());
			ap.selectXPath(xpath);
			for (int i = ap.evalXPath(); i != -1; i = ap.evalXPath()) {
				result.add(i);
			}
		} catch (NavException e) {
			// Navigation failures pass through unchanged; any other VTD failure, such as an
			// unparsable XPath, becomes IllegalArgumentException carrying the expression.
			throw e;
		} catch (VTDException e) {
			throw new IllegalArgumentException("XPath错误：" + xpath, e);
		}
		return result;
	}

	public GOTNode selectSingleNode(String xpath) throws NavException {
		List<Integer> result = evaluate(xpath);
		// Only the first match in document order is used; null when nothing matches.
		return result.isEmpty() ? null : entity.node(result.get(0));
	}

	public List<GOTNode> selectNodes(String xpath) {
		List<GOTNode> nodes = new ArrayList<>();
		try {
			for (int i : evaluate(xpath)) {
				nodes.add(entity.node(i));
			}
		} catch (NavException e) {
			throw new IllegalStateException(e);
		}
		return nodes;
	}

	/**
	 * Properties下名称为name的属性，没有时返回null
	 */
	public GOTProperty getProperty(String name) throws NavException {
		// Linear search in document order; the first Property whose Name text equals name wins.
		for (GOTProperty property : getPropertys()) {
			if (name.equals(property.getName())) {
				return property;
			}
		}
		return null;
	}

	public List<GOTProperty> getPropertys() throws NavException {
		List<GOTProperty> propertys = new ArrayList<>();
		// Property elements are gathered from every direct Properties child, not just the first.
		for (int properties : children(PROPERTIES)) {
			for (int property : new GOTNode(entity, properties).children("Property")) {
				propertys.add(new GOTProperty(this, new GOTNode(entity, property)));
			}
		}
		return propertys;
	}

	/**
	 * 全部下级节点（不含Properties），广度优先；recursive为false时只取直接下级
	 */
	public List<GOTNode> getChildNodeBFS(boolean recursive) throws VTDException, IOException {
		List<GOTNode> nodes = new ArrayList<>();
		LinkedList<GOTNode> queue = new LinkedList<>();
		queue.add(this);
		while (!queue.isEmpty()) {
			GOTNode parent = queue.poll();
			// Each parent's direct children are scanned in order; Properties elements are neither
			// returned nor descended into.
			for (int child : parent.children(null)) {
				GOTNode node = entity.node(child);
				if (!PROPERTIES.equals(node.getNodeType())) {
					nodes.add(node);
					if (recursive) {
						// Queuing only when recursive gives breadth-first order, e.g. all children
						// before any grandchild.
						queue.add(node);
					}
				}
			}
		}
		return nodes;
	}

	/**
	 * 本节点的XML文本
	 */
	public String dumpFragment() throws NavException {
		// The fragment packs the byte offset in the low 32 bits and the length in the high 32
		// bits.
		long fragment = nav().getElementFragment();
		return new String(entity.vn.getXML().getBytes((int) fragment, (int) (fragment >> 32)), StandardCharsets.UTF_8);
	}

	public String getNodeContent() throws NavException {
		return dumpFragment();
	}

	public void insertAfterElement(String xml) throws VTDException, IOException {
		// nav positions the cursor because the modifier inserts relative to the cursor's current
		// element.
		nav();
		entity.modifier().insertAfterElement(bytes(xml));
	}

	public void insertBeforeElement(String xml) throws VTDException, IOException {
		nav();
		entity.modifier().insertBeforeElement(bytes(xml));
	}

	/**
	 * 作为第一个下级节点插入，位于Properties之后
	 */
	public void insertAfterHead(String xml) throws VTDException, IOException {
		List<Integer> children = children(null);
		// When the first child is Properties, the new XML goes after it, keeping Properties first.
		if (!children.isEmpty() && PROPERTIES.equals(entity.vn.toString(children.get(0)))) {
			new GOTNode(entity, children.get(0)).insertAfterElement(xml);
		} else {
			nav();
			entity.modifier().insertAfterHead(bytes(xml));
		}
	}

	public void insertBeforeTail(String xml) throws VTDException, IOException {
		nav();
		entity.modifier().insertBeforeTail(bytes(xml));
	}

	public void remove() throws VTDException, IOException {
		nav();
		// Removal takes effect only on commit; the node stays readable until then.
		entity.modifier().remove();
	}

	public void setName(String name) throws VTDException, IOException {
		entity.setAttribute(index, "name", name);
	}

	public void removeProperty(String name) throws VTDException {
		GOTProperty property = getProperty(name);
		if (property != null) {
			// The cursor is placed on the Property element, so the remove deletes that Property,
			// not its owner.
			property.node.nav();
			entity.modifier().remove();
		}
	}

	/**
	 * 复制属性到Properties的最前面
	 */
	public void addPropertyinHead(GOTProperty property) throws VTDException {
		List<Integer> properties = children(PROPERTIES);
		String xml = property.node.dumpFragment();
		// With no Properties child yet, one is created wrapping the copied Property as the first
		// child.
		if (properties.isEmpty()) {
			nav();
			entity.modifier().insertAfterHead(bytes("<Properties>" + xml + "</Properties>"));
		} else {
			new GOTNode(entity, properties.get(0)).nav();
			// Inserting after the start tag of the first Properties puts the copy ahead of
			// existing properties.
			entity.modifier().insertAfterHead(bytes(xml));
		}
	}

	/**
	 * 复制属性到anchor属性之后
	 */
	public void addProperty(GOTProperty anchor, GOTProperty property) throws VTDException {
		// The property's XML is copied as text, so it can come from another entity.
		String xml = property.node.dumpFragment();
		anchor.node.nav();
		entity.modifier().insertAfterElement(bytes(xml));
	}

	static byte[] bytes(String xml) {
		return xml.getBytes(StandardCharsets.UTF_8);
	}
}
