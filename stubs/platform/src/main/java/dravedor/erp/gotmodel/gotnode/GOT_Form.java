/*
 * Stand-in for the ERP platform's runtime Form entity: a view of its entity element with its data
 * sources (each referring to a Table, its fields to TableFields) and its design's form items.
 */
package dravedor.erp.gotmodel.gotnode;

import java.util.List;

import org.dom4j.Element;

import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;

public class GOT_Form {
	private final Element element;

	GOT_Form(Element element) {
		this.element = element;
	}

	public String getName() {
		return element.attributeValue("name");
	}

	public String getFormTitle() {
		return GOTHelper.getPropertyValue(element, "Label");
	}

	/** The data source of that name, or null. */
	public FormDataSource getFormDataSourceByName(String name) {
		Element dataSource = GOTManager.child(element.element("FormDataSources"), "FormDataSource", name);
		return dataSource == null ? null : new FormDataSource(dataSource);
	}

	public FormDesign getFormDesign() {
		return new FormDesign(element.element("FormDesign"));
	}

	public static class FormDataSource {
		private final Element element;

		FormDataSource(Element element) {
			this.element = element;
		}

		/** The table named by the Table property's refentityid. */
		public GOT_Table getRefTable() {
			return ObjectContainer.getInstance(GOTManager.class).getTable(GOTHelper.getProperty(element, "Table").attributeValue("refentityid"));
		}

		/** The field of that name, or null. */
		public FormDataSourceField getDataSourceFieldByName(String name) {
			Element field = GOTManager.child(element.element("FormDataSourceFields"), "FormDataSourceField", name);
			return field == null ? null : new FormDataSourceField(field);
		}

		/** The first field whose Field property refers to that field of the data source's table, or null. */
		public FormDataSourceField getDataSourceFieldByTableFieldId(String tableFieldId) {
			String tableId = GOTHelper.getProperty(element, "Table").attributeValue("refentityid");
			Element group = element.element("FormDataSourceFields");
			for (Object field : group == null ? List.of() : group.elements("FormDataSourceField")) {
				Element ref = GOTHelper.getProperty((Element) field, "Field");
				if (ref != null && tableId.equals(ref.attributeValue("refentityid")) && tableFieldId.equals(ref.attributeValue("refinnerid"))) {
					return new FormDataSourceField((Element) field);
				}
			}
			return null;
		}

		public static class FormDataSourceField {
			private final Element element;

			FormDataSourceField(Element element) {
				this.element = element;
			}

			/** The table field named by the Field property's refentityid and refinnerid. */
			public GOT_Table.TableField getRefTableField() {
				Element ref = GOTHelper.getProperty(element, "Field");
				return ObjectContainer.getInstance(GOTManager.class).getTable(ref.attributeValue("refentityid")).getTableFieldById(ref.attributeValue("refinnerid"));
			}

			/** Its own Label, else the label of its table field. */
			public String getLabel() {
				String label = GOTHelper.getPropertyValue(element, "Label");
				return label != null ? label : getRefTableField().getLabel();
			}
		}
	}

	public static class FormDesign {
		private final Element element;

		FormDesign(Element element) {
			this.element = element;
		}

		/**
		 * The form item of that name anywhere in the design, or null: an item whose type ends with
		 * "Editor" is a FormItem_Editor, one whose type contains "Button" a FormItem_ButtonBase.
		 */
		public FormItem getFormItemByName(String name) {
			if (element != null && name != null) {
				for (Object node : element.selectNodes(".//FormItem")) {
					Element item = (Element) node;
					if (name.equals(item.attributeValue("name"))) {
						String type = item.attributeValue("type", "");
						return type.endsWith("Editor") ? new FormItem_Editor(item)
								: type.contains("Button") ? new FormItem_ButtonBase(item) : new FormItem(item);
					}
				}
			}
			return null;
		}

		public static class FormItem {
			protected final Element element;

			FormItem(Element element) {
				this.element = element;
			}

			public String getName() {
				return element.attributeValue("name");
			}
		}

		public static class FormItem_Editor extends FormItem {
			FormItem_Editor(Element element) {
				super(element);
			}

			public String getLabel() {
				return GOTHelper.getPropertyValue(element, "Label");
			}
		}

		public static class FormItem_ButtonBase extends FormItem {
			FormItem_ButtonBase(Element element) {
				super(element);
			}

			public String getLabel() {
				return GOTHelper.getPropertyValue(element, "Label");
			}
		}
	}
}
