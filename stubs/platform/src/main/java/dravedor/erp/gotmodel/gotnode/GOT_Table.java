/*
 * Stand-in for the ERP platform's runtime Table entity: a view of its entity element with its
 * TableFields.
 */
package dravedor.erp.gotmodel.gotnode;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import dravedor.designer.utils.GOTHelper;
import dravedor.erp.gotmodel.datatype.DravedorDataType;

public class GOT_Table {
	private final Element element;

	GOT_Table(Element element) {
		this.element = element;
	}

	public String getId() {
		return element.attributeValue("id");
	}

	public String getName() {
		return element.attributeValue("name");
	}

	public String getLabel() {
		return GOTHelper.getPropertyValue(element, "Label");
	}

	public List<TableField> getTableFields() {
		List<TableField> fields = new ArrayList<>();
		Element group = element.element("TableFields");
		if (group != null) {
			for (Object field : group.elements("TableField")) {
				fields.add(new TableField((Element) field));
			}
		}
		return fields;
	}

	/** The field of that name, or null. */
	public TableField getTableFieldByName(String name) {
		return getTableFields().stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
	}

	/** The field of that inner id, or null. */
	TableField getTableFieldById(String id) {
		return getTableFields().stream().filter(f -> f.getId().equals(id)).findFirst().orElse(null);
	}

	public static class TableField {
		private final Element element;

		TableField(Element element) {
			this.element = element;
		}

		/** The inner id of the field in its table. */
		public String getId() {
			return element.attributeValue("id");
		}

		public String getName() {
			return element.attributeValue("name");
		}

		public String getLabel() {
			return GOTHelper.getPropertyValue(element, "Label");
		}

		/** The data type named by the type attribute, or null for another type. */
		public DravedorDataType getDravedorDataType() {
			for (DravedorDataType type : DravedorDataType.values()) {
				if (type.name().equals("Type" + element.attributeValue("type"))) {
					return type;
				}
			}
			return null;
		}
	}
}
