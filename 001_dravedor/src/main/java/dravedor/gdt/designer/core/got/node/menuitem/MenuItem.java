/*
 * Edits a menu item that points at a Form, Report or other source, chosen by its SourceType and
 * Source properties. A drop fills both properties from the dropped element's tag and name.
 * doAfterDragDroped then resolves the refentityid attribute and requests a new id. When Source
 * changes, doAfterPropertyModified keeps refentityid in step, and doPropertyTrigger may rename the
 * node before setEntityUniqueName adds a numeric suffix to avoid clashes. validateProperties,
 * validateAccpDragNew and validateBeforeSave reject broken references, unsuitable form types and a
 * blank Form source.
 */
package dravedor.gdt.designer.core.got.node.menuitem;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.node.Entity;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.ui.LoadXmlCore;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;

public class MenuItem extends Entity {
	public MenuItem() {
		super();
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getPropertyItemEditorArray(String propertyName, String fixedRegular, GOTNode fixedBaseXML) {
		// For RefObject, the choices are the names of all Form entities, but only when SourceType
		// is Form; any other source type gives an empty list. Other properties go to the parent
		// with "" and null in place of the given arguments.
		if (propertyName.equals("RefObject")) {
			List<String> array = new ArrayList<String>();
			List<Element> sourceTypePro = GOTHelp.getPPAttElementList(xml, "Name", "SourceType");
			List<EntityNode> forms = new ArrayList<EntityNode>();
			// Assumes the SourceType property exists; get(0) fails on an empty list.
			if (sourceTypePro.get(0).elementText("Value").equals("Form")) {
				forms = GotXmlDto.getInstance().getEntityList(EntityType.Form);
			}
			for (EntityNode f : forms) {
				array.add(f.getName());
			}
			return array;
		} else {
			return super.getPropertyItemEditorArray(propertyName, "", null);
		}
	}

	@Override
	public void doAfterPropertyModified(Element property, String... args) {
		List<Element> sourceTypePro = GOTHelp.getPPAttElementList(xml, "Name", "SourceType");
		// Only a Source change touches refentityid. An unmatched name, or a type other than Form
		// or Report, leaves form null, so any old refentityid is removed.
		if (property.elementText("Name").equals("Source")) {
			String source = sourceTypePro.get(0).elementText("Value");
			String formName = property.elementText("Value");
			EntityNode form = null;
			if (source.equals("Form")) {
				form = GotXmlDto.getInstance().getEntityByName(EntityType.Form, formName);
			} else if (source.equals("Report")) {
				form = GotXmlDto.getInstance().getEntityByName(EntityType.Report, formName);
			}
			if (form != null) {
				property.addAttribute("refentityid", form.getId());
			} else {
				if (property.attribute("refentityid") != null) {
					property.remove(property.attribute("refentityid"));
				}
			}
		}
		// The parent handler runs after refentityid is updated, for every property.
		super.doAfterPropertyModified(property, args);
	}

	@SuppressWarnings("unchecked")
	@Override
	protected void doPropertyTrigger(Element property) {
		super.doPropertyTrigger(property);
		// Renames only while the current name contains A_MenuItem. Once the name is built from the
		// source, it normally no longer matches, so later Source changes keep it.
		if (property.elementText("Name").equals("Source") && this.xml.attributeValue("name").contains("A_MenuItem")) {
			Element sourcePro = GOTHelper.getProperty(xml, "SourceType");
			String source = sourcePro.elementText("Value");
			if (source.equals("Form")) {
				String entityId = this.xml.attributeValue("id");
				String solutionName = null;
				// Takes the prefix before the last dot of the id: id "crm.100" with Source
				// "Orders" gives the name "crm.Orders". An id with no dot gives just "Orders".
				if (entityId.indexOf(".") != -1)
					solutionName = entityId.substring(0, entityId.lastIndexOf("."));
				if (StringUtils.isNotBlank(solutionName))
					this.xml.addAttribute("name", solutionName + "." + property.elementText("Value"));
				else
					this.xml.addAttribute("name", property.elementText("Value"));
			} else if (!source.equals("Html")) {
				// Html keeps its current name. Other types join type and value, so Report with
				// "Sales" becomes "Report_Sales".
				this.xml.addAttribute("name", source + "_" + property.elementText("Value"));
			}
			this.setEntityUniqueName();
		}

	}

	@SuppressWarnings("unchecked")
	private void setEntityUniqueName() {
		Element outer = this.xml.getParent();
		String origName = this.xml.attributeValue("name");
		String newName = origName;
		// Only the part after the last dot is compared, so "crm.Orders" clashes with "erp.Orders".
		if (origName.contains("."))
			origName = origName.substring(origName.lastIndexOf(".") + 1, origName.length());
		int last = 0;
		boolean badName = false;
		// If checkParentNodes(outer) is true, the name is checked against every MenuItem entity in
		// GotXmlDto. Otherwise it is checked only against sibling MenuItem elements, whose full
		// names are compared unstripped.
		if (this.checkParentNodes(outer)) {
			List<EntityNode> entityList = GotXmlDto.getInstance().getEntityList(EntityType.MenuItem);
			for (EntityNode menuItem : entityList) {
				// Skips the node itself by id, so it never clashes with its own name.
				if (!menuItem.getId().equals(this.xml.attributeValue("id"))) {
					if (menuItem.getName() != null) {
						String menuItemName = menuItem.getName();
						if (menuItemName.contains("."))
							menuItemName = menuItemName.substring(menuItemName.lastIndexOf(".") + 1,
									menuItemName.length());
						if (menuItemName.equals(origName))
							badName = true;
						if (menuItemName.startsWith(origName)) {
							// A suffix that is numeric raises last: "Orders7" against "Orders"
							// gives 7.
							String suffix = menuItemName.replace(origName, "");
							if (isNumber(suffix)) {
								int num = Integer.valueOf(suffix);
								if (num > last) {
									last = num;
								}
							}
						}
					}
				}
			}
		} else {
			List<Element> elements = outer.selectNodes("./MenuItem");
			for (Element menuItem : elements) {
				if (!menuItem.attributeValue("id").equals(this.xml.attributeValue("id"))) {
					if (menuItem.attribute("name") != null) {
						String menuItemName = menuItem.attributeValue("name");

						if (menuItemName.equals(origName))
							badName = true;
						if (menuItemName.startsWith(origName)) {
							String suffix = menuItemName.replace(origName, "");
							if (isNumber(suffix)) {
								int num = Integer.valueOf(suffix);
								if (num > last) {
									last = num;
								}
							}
						}
					}
				}
			}
		}
		// A suffix is added only on an exact clash. With "Orders" and "Orders3" present, the new
		// name is "Orders4"; with only "Orders" it is "Orders1". If only "Orders3" exists, nothing
		// changes.
		if (badName) {
			if (last > 0) {
				last++;
				newName += last;
			} else {
				newName += 1;
			}
		}
		this.xml.addAttribute("name", newName);
	}

	@Override
	public void doAfterDragDroped() {
		List<Element> refObjectPro = GOTHelp.getPPAttElementList(xml, "Name", "Source");
		// Resolves refentityid for the dropped Source before the id is assigned.
		this.doAfterPropertyModified(refObjectPro.get(0));
		String id = "";
		try {
			// If the service call fails, the error is logged and shown, and the id attribute is
			// set to an empty string.
			id = LoadXmlCore.gotServices.getEntityId(EntityType.MenuItem);
		} catch (Exception e) {
			Logger.getLogger(this.getClass()).error(e);
			GOTMessageDialog.alert(e);
		}
		this.xml.addAttribute("id", id);
	}

	@Override
	public NodeGOT getAccpDragNewNode(Element src) {
		NodeGOT node = super.doAccpDragNew("MenuItem", "");
		this.doAccpDragNewAfter(src, node.xml);
		return node;
	}

	@SuppressWarnings("unchecked")
	private void doAccpDragNewAfter(Element src, Element node) {
		String srcName = src.getName();
		// SourceType comes from the dropped element's tag name, so a dropped Form element gives
		// "Form".
		GOTXMLHelper.setProperty(node, "SourceType", srcName, true);
		GOTXMLHelper.setProperty(node, "Source", src.attributeValue("name"), true);
	}

	@Override
	public String getAccpDragNewInsertBase() {
		return "parent";
	}

	@Override
	protected String validateProperties(Element nodeBeValidated) {
		Element property = GOTHelper.getProperty(nodeBeValidated, "Source");
		// Only checked when a reference id is present. Form and Report ids are looked up.
		if (property.attribute("refentityid") != null) {
			Element sourcePro = GOTHelper.getProperty(nodeBeValidated, "SourceType");
			String source = sourcePro.elementText("Value");
			String entityId = property.attributeValue("refentityid");
			EntityNode entity = null;
			if (source.equals("Form")) {
				entity = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Form, entityId);
			} else if (source.equals("Report")) {
				entity = GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Report, entityId);
			}
			// A refentityid that no longer resolves to a Form or Report fails with a message.
			if (entity == null)
				return "RefObject 关联无效";

			if (source.equals("Form")) {
				// A form whose FormType is SubForm cannot be a menu item target.
				String formType = entity.getProperty("FormType").getValue();
				if ("SubForm".equals(formType))
					return "SubForm属性为true的Form，不能保存为MenuItem";
			}
		}
		return Macros.INFO_TRUE;
	}
	@Override
	public String validateAccpDragNew(Element srcItem) {
		// A null source, or any source other than a Form with FormType Lookup, is accepted.
		if(srcItem!=null){
			String qName = srcItem.getName();
			if("Form".equals(qName)){
				String formType = GOTHelper.getPropertyValue(srcItem,"FormType");
				if("Lookup".equals(formType))
					return "FormType属性为Lookup的Form不允许被拖动到MenuItem";
			}
			
		}
		return "true";
	}
	@Override
	public String validateBeforeSave() {
		String sourceType = GOTHelper.getPropertyValue(this.xml, "SourceType");
		// Source is required only for Form; the parent's checks run after.
		if ("Form".equals(sourceType)) {
			String source = GOTHelper.getPropertyValue(this.xml, "Source");
			if (StringUtils.isBlank(source)) {
				return "grid【Source】属性不允许为空";
			}
		}
		return super.validateBeforeSave();
	}
}
