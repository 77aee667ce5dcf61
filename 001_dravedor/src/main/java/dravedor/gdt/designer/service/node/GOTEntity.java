/*
 * Wraps one entity XML file parsed with VTD-XML and collects edits to it. Value and attribute
 * changes are only recorded in maps, while structural edits from GOTNode go straight to a lazily
 * created XMLModifier. applyModifier writes all of them out, re-parses the bytes and reloads this
 * same object. References to the GOTEntity stay usable after a commit, but every GOTNode and
 * GOTProperty taken before it points at stale record indexes.
 */
package dravedor.gdt.designer.service.node;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;
import com.ximpleware.VTDNav;
import com.ximpleware.XMLModifier;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.utils.VTDUtils;

/**
 * 一个实体文件，根元素名即实体类型
 */
public class GOTEntity extends GOTNode {

	/**
	 * One cursor shared by every node of this entity; callers reposition it with recoverNode
	 * before each read or edit.
	 */
	VTDNav vn;

	/**
	 * Created on first structural edit and dropped by load, so each commit starts a fresh modifier
	 * over the new parse.
	 */
	private XMLModifier modifier;

	/**
	 * 待改的值记录：记录索引 -> 新文本（已转义），同一记录多次设置时以最后一次为准
	 */
	private Map<Integer, String> updates = new LinkedHashMap<>();

	/**
	 * 待加的属性：元素索引 -> 属性文本
	 */
	private Map<Integer, StringBuilder> newAttributes = new LinkedHashMap<>();

	public GOTEntity(VTDNav vn) throws NavException {
		// The root cannot pass itself to super before construction, so entity is set right after,
		// making the root its own entity.
		super(null, 0);
		this.entity = this;
		load(vn);
	}

	private void load(VTDNav vn) throws NavException {
		this.vn = vn;
		vn.toElement(VTDNav.ROOT);
		// The root element's record index, which GOTNode compares against to recognise the entity
		// node.
		this.index = vn.getCurrentIndex();
		this.modifier = null;
		updates.clear();
		newAttributes.clear();
	}

	public static GOTEntity parse(String xml) throws VTDException {
		return new GOTEntity(VTDUtils.parseXML(bytes(xml)));
	}

	GOTNode node(int i) {
		// Returning this for the root index keeps the entity node the same object rather than a
		// second GOTNode on the same record.
		return i == index ? this : new GOTNode(this, i);
	}

	XMLModifier modifier() throws VTDException {
		if (modifier == null) {
			modifier = new XMLModifier(vn);
		}
		return modifier;
	}

	public EntityType getEntityType() {
		// valueOf throws IllegalArgumentException when the root element name is not an EntityType
		// constant.
		return EntityType.valueOf(getNodeType());
	}

	/**
	 * 实体内id为id的节点
	 */
	public GOTNode getChildNode(String id) throws NavException {
		// Returns the first element in document order whose id attribute equals id, or null when
		// there is none.
		return id == null ? null : selectSingleNode(String.format(".//*[@id='%s']", id));
	}

	/**
	 * The xpath must select Property elements; each one's owner is found two levels up, past its
	 * Properties element.
	 */
	public List<GOTProperty> selectPropertys(String xpath) {
		List<GOTProperty> propertys = new ArrayList<>();
		for (GOTNode node : selectNodes(xpath)) {
			// Property的上两级是所属节点
			propertys.add(new GOTProperty(node.parent().parent(), node));
		}
		return propertys;
	}

	public void setAttributeValue(String name, String value) throws VTDException, IOException {
		setAttribute(index, name, value);
	}

	/**
	 * 登记元素属性的修改；value为null时删除属性
	 */
	void setAttribute(int element, String name, String value) throws VTDException {
		// getAttrVal returns the value record, so the attribute name record used by
		// removeAttribute is the one just before it (i - 1).
		vn.recoverNode(element);
		int i = vn.getAttrVal(name);
		if (value == null) {
			if (i != -1) {
				modifier().removeAttribute(i - 1);
			}
		} else if (i != -1) {
			// An existing attribute's value is overwritten by record index; setting it again
			// before a commit replaces the earlier entry.
			updates.put(i, escape(value));
		} else {
			// New attributes for one element accumulate as one text, e.g. ' a="1" b="2"', which
			// applyModifier inserts in a single call.
			newAttributes.computeIfAbsent(element, k -> new StringBuilder()).append(' ').append(name).append("=\"")
					.append(escape(value)).append('"');
		}
	}

	/**
	 * 登记元素文本的修改
	 */
	void setText(int element, String text) throws VTDException {
		vn.recoverNode(element);
		// An element with no text record has text inserted right after its start tag; the other
		// branch replaces the existing text record.
		int i = vn.getText();
		if (i != -1) {
			updates.put(i, escape(text));
		} else {
			modifier().insertAfterHead(bytes(escape(text)));
		}
	}

	static String escape(String text) {
		// Null becomes an empty string; e.g. a<b"c becomes a&lt;b&quot;c. The & is replaced first
		// so the other entities are not escaped twice.
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * 提交全部登记的修改并重新解析，之前取得的节点和属性对象随之失效
	 */
	public void applyModifier() throws VTDException {
		// With nothing pending, the current parse and all existing nodes are left untouched.
		if (modifier == null && updates.isEmpty() && newAttributes.isEmpty()) {
			return;
		}
		try {
			// Recorded value updates are applied before attributes are inserted; both go through
			// the same modifier as any structural edits already made.
			for (Entry<Integer, String> update : updates.entrySet()) {
				modifier().updateToken(update.getKey(), bytes(update.getValue()));
			}
			for (Entry<Integer, StringBuilder> attributes : newAttributes.entrySet()) {
				vn.recoverNode(attributes.getKey());
				modifier().insertAttribute(attributes.getValue().toString());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			modifier().output(out);
			// Re-parsing and reloading make the edits visible to later queries and reset modifier,
			// updates and newAttributes.
			load(VTDUtils.parseXML(out.toByteArray()));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 实体当前（已提交）的XML文本
	 */
	public String asXML() {
		// Only committed content is returned; edits recorded but not yet applied do not appear.
		return new String(vn.getXML().getBytes(), StandardCharsets.UTF_8);
	}

	@Override
	public GOTEntity clone() {
		try {
			// The copy is a separate parse, so it shares neither cursor nor pending edits with
			// this entity.
			return parse(asXML());
		} catch (VTDException e) {
			throw new IllegalStateException(e);
		}
	}
}
