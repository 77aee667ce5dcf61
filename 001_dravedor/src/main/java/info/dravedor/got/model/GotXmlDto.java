/*
 * Holds one GOT document, shared through a static instance, with the unsaved entities tracked
 * beside it. init rebuilds the root from GOTService with one group element per EntityType. Lookups
 * read a group's children by type and wrap matches in new EntityNode objects. setUnsaved and
 * setSaved maintain an ordered set that getUnsaved and getUnsaveText report.
 */
package info.dravedor.got.model;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 设计器中的 GOT 文档：根下每种实体一个分组（Tables、Forms……），分组下是服务端的实体元素
 */
public class GotXmlDto {
	private static GotXmlDto instance = new GotXmlDto();

	private Element root = DocumentHelper.createElement("GOT");
	/**
	 * Marking the same element twice keeps one entry, and reports follow the order in which
	 * elements were first marked.
	 */
	private Set<Element> unsaved = new LinkedHashSet<Element>();

	public static GotXmlDto getInstance() {
		return instance;
	}

	/** 从服务端取出全部实体，放进各自的分组 */
	public void init() {
		GOTService gotService = ObjectContainer.getInstance(GOTService.class);
		// The root is replaced, not cleared, so elements taken from the old root are no longer
		// part of this document; unsaved marks are dropped along with it.
		root = DocumentHelper.createDocument().addElement("GOT");
		unsaved.clear();
		for (EntityType type : EntityType.values()) {
			Element group = root.addElement(getGroupName(type));
			for (Element entity : gotService.getEntities(type)) {
				group.add(entity);
			}
		}
	}

	public Element getRoot() {
		return root;
	}

	public static String getGroupName(EntityType type) {
		// Class becomes "Classes"; every other type adds an s, so Table becomes "Tables".
		return type == EntityType.Class ? "Classes" : type.name() + "s";
	}

	public Element getGroup(EntityType type) {
		return root.element(getGroupName(type));
	}

	@SuppressWarnings("unchecked")
	public List<Element> getEntityElements(EntityType type) {
		Element group = getGroup(type);
		return group == null ? new ArrayList<Element>() : group.elements();
	}

	public List<EntityNode> getEntityList(EntityType type) {
		List<EntityNode> list = new ArrayList<EntityNode>();
		for (Element entity : getEntityElements(type)) {
			list.add(new EntityNode(entity));
		}
		return list;
	}

	public EntityNode getEntityByIdAndType(EntityType type, String entityId) {
		return find(type, "id", entityId);
	}

	public EntityNode getEntityByName(EntityType type, String name) {
		return find(type, "name", name);
	}

	private EntityNode find(EntityType type, String attribute, String value) {
		for (Element entity : getEntityElements(type)) {
			// A null value matches nothing; the first element whose attribute equals the value
			// wins.
			if (value != null && value.equals(entity.attributeValue(attribute))) {
				return new EntityNode(entity);
			}
		}
		return null;
	}

	public int getTableCount() {
		return getEntityElements(EntityType.Table).size();
	}

	public int getFormCount() {
		return getEntityElements(EntityType.Form).size();
	}

	/** 业务表：在解决方案层（app、plg、ext）创建的表 */
	public int getBusinessTableCount() {
		int count = 0;
		for (Element table : getEntityElements(EntityType.Table)) {
			if (Arrays.asList("app", "plg", "ext").contains(table.attributeValue("createdLayer"))) {
				count++;
			}
		}
		return count;
	}

	public void setUnsaved(Element entity) {
		unsaved.add(entity);
	}

	public void setSaved(Element entity) {
		unsaved.remove(entity);
	}

	public List<Element> getUnsaved() {
		// Returns a copy, so callers can mark elements saved while iterating over it.
		return new ArrayList<Element>(unsaved);
	}

	/** 未保存的实体，如 “*sol.Order,Customer” */
	public String getUnsaveText() {
		List<String> names = new ArrayList<String>();
		for (Element entity : unsaved) {
			names.add(entity.attributeValue("name"));
		}
		// Names are joined in marking order behind one asterisk: Order and Customer give
		// "*Order,Customer", and an empty set gives "".
		return names.isEmpty() ? "" : "*" + String.join(",", names);
	}
}
