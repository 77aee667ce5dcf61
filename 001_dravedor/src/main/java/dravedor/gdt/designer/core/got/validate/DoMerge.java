/*
 * Back-end actions for the designer's function menu, all static. Schema matching and schema
 * adjustment pass each current-layer node chosen by getMergeNodes through compare against its
 * resolver definition. Matching reports the differences. Adjustment repairs them and records each
 * touched entity in the static mergedEntitys set, and doSaveAll later drains that set by saving
 * each entity still marked unsaved. The remaining actions work on their own. refGOTPrint logs
 * reference errors for the layers directory. modifyDim opens a dialog that renames DIM array items
 * and rewrites references to them through renameDimItem. synchronizeColumnOrder reorders form
 * data-source fields to follow table field order. Results are reported through the shared
 * ConfigComposite status text and GOTMessageDialog.
 */
package dravedor.gdt.designer.core.got.validate;

import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.got.node.NodeNameInvalidException;
import dravedor.gdt.designer.core.resolvergot.ResolverNode;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.RelationError;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXML;
import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.util.GOTMessageDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * 范式定义（当前层节点与解析器定义的比较、调整、保存）和功能菜单的后台操作
 */
public class DoMerge {
	private static Logger log = Logger.getLogger(DoMerge.class);

	// 保存时由服务端记入的属性，解析器定义中没有，不算多余
	private static List<String> stampedPropertys = Arrays.asList("CreatedBy", "ModifiedBy");
	// 范式调整过、等待保存的实体
	private static Set<Element> mergedEntitys = new LinkedHashSet<Element>();

	/**
	 * 范式匹配：当前层的节点（LoadXML.nodeShowRuleDoMerge）与解析器定义比较，列出缺少和多余的属性。
	 * 有差异时按钮标红，没有时标绿。
	 */
	public static void doMatchingTips(Button b) {
		// One row per differing node: the entity name, a node label, then the missing and extra
		// property names, each joined with commas.
		List<String[]> rows = new ArrayList<String[]>();
		for (Element node : getMergeNodes()) {
			List<String> missing = new ArrayList<String>();
			List<String> unknown = new ArrayList<String>();
			compare(node, missing, unknown);
			if (!missing.isEmpty() || !unknown.isEmpty()) {
				Element entity = GOTXMLHelper.getEntity(node);
				// The entity itself is labelled by its element name alone, while inner nodes add
				// their name, e.g. "TableField Amount".
				rows.add(new String[] { entity.attributeValue("name"), node == entity ? node.getName() : node.getName() + " " + node.attributeValue("name"),
						StringUtils.join(missing, ","), StringUtils.join(unknown, ",") });
			}
		}
		// The colour reflects only this run and is set before any dialog opens.
		b.setBackground(b.getDisplay().getSystemColor(rows.isEmpty() ? SWT.COLOR_GREEN : SWT.COLOR_RED));
		if (rows.isEmpty()) {
			GOTMessageDialog.alert("当前层节点与解析器定义一致");
			return;
		}
		GOTMessageDialog.showTable("范式匹配", new String[] { "实体", "节点", "缺少属性", "多余属性" }, rows);
	}

	/**
	 * 范式调整：补上缺少的属性（解析器的默认值），去掉多余的属性，调整过的实体标为未保存。按钮标绿。
	 */
	public static void doMatching(Button b) {
		// count is the number of nodes changed in this run. mergedEntitys.size() is the number of
		// distinct entities still waiting to be saved, across all runs.
		int count = 0;
		for (Element node : getMergeNodes()) {
			List<String> missing = new ArrayList<String>();
			List<String> unknown = new ArrayList<String>();
			compare(node, missing, unknown);
			if (missing.isEmpty() && unknown.isEmpty()) {
				continue;
			}
			ResolverNode resolverNode = ResolverNodeFactory.getRNodeByItem(node);
			for (String name : missing) {
				// A missing property gets the resolver default. A definition without a default
				// passes null, which setProperty stores as empty text.
				GOTXMLHelper.setProperty(node, name, resolverNode.getProperty(name).attributeValue("default"), true);
			}
			for (String name : unknown) {
				// Every element returned for that Name is detached.
				for (Element property : GOTHelp.getPPAttElementList(node, "Name", name)) {
					property.detach();
				}
			}
			Element entity = GOTXMLHelper.getEntity(node);
			// The LinkedHashSet keeps each entity once, in the order it was first adjusted, even
			// when several of its nodes change.
			mergedEntitys.add(entity);
			GotXmlDto.getInstance().setUnsaved(entity);
			count++;
		}
		b.setBackground(b.getDisplay().getSystemColor(SWT.COLOR_GREEN));
		ConfigComposite.configComposite.setUnsavedText();
		ConfigComposite.configComposite.set_text_op_info("范式调整：" + count + "个节点，" + mergedEntitys.size() + "个实体待保存");
	}

	/**
	 * 保存范式调整过、仍未保存的实体（TreeUi.save，帐号 GOTUtil.account）；失败时提示并抛出 ERPException
	 */
	public static void doSaveAll() {
		// Drops entities that were saved or reverted elsewhere after adjustment, so only entities
		// still unsaved are written.
		mergedEntitys.retainAll(GotXmlDto.getInstance().getUnsaved());
		int count = 0;
		// Iterates over a copy because each successful save removes its entity from the set inside
		// the loop.
		for (Element entity : new ArrayList<Element>(mergedEntitys)) {
			boolean saved;
			try {
				saved = TreeUi.save(entity);
			} catch (RuntimeException e) {
				log.error("范式保存失败", e);
				GOTMessageDialog.alert("保存失败：" + entity.attributeValue("name") + " " + e.getMessage());
				throw new ERPException("保存失败：" + entity.attributeValue("name"), e);
			}
			// A false return from TreeUi.save is also fatal, but it raises no alert dialog.
			if (!saved) {
				throw new ERPException("保存失败：" + entity.attributeValue("name"));
			}
			mergedEntitys.remove(entity);
			count++;
		}
		ConfigComposite.configComposite.set_text_op_info("保存成功：" + count + "个实体");
	}

	/** 当前层的节点（实体和内部节点，不含 Properties） */
	private static List<Element> getMergeNodes() {
		List<Element> nodes = new ArrayList<Element>();
		// Walks every entity type, every loaded entity and every node in it, leaving out the
		// Properties subtrees.
		for (EntityType type : EntityType.values()) {
			for (Element entity : GotXmlDto.getInstance().getEntityElements(type)) {
				for (Element node : GOTXMLHelper.getNodes(entity)) {
					// Keeps only nodes that carry modifiedLayer and that the tree's current-layer
					// display rule accepts.
					if (node.attribute("modifiedLayer") != null && LoadXML.nodeShowRuleDoMerge(node)) {
						nodes.add(node);
					}
				}
			}
		}
		return nodes;
	}

	/** 节点的属性与解析器定义比较；没有定义的节点不比较 */
	@SuppressWarnings("unchecked")
	private static void compare(Element node, List<String> missing, List<String> unknown) {
		ResolverNode resolverNode = ResolverNodeFactory.getRNodeByItem(node);
		// A node with no resolver definition yields no differences, so neither matching nor
		// adjustment touches it.
		if (resolverNode.getSchema() == null) {
			return;
		}
		List<String> names = new ArrayList<String>();
		Element properties = node.element("Properties");
		if (properties != null) {
			for (Element property : (List<Element>) properties.elements("Property")) {
				names.add(property.elementText("Name"));
			}
		}
		// Example: definition {Label, Width} and node properties {Label, Color, CreatedBy} give
		// missing [Width] and unknown [Color]; CreatedBy is exempt as a stamped property.
		List<String> schemaNames = new ArrayList<String>();
		for (Element property : resolverNode.getProperties()) {
			schemaNames.add(property.attributeValue("name"));
			if (!names.contains(property.attributeValue("name"))) {
				missing.add(property.attributeValue("name"));
			}
		}
		for (String name : names) {
			// Unknown names are de-duplicated, so a property name that appears twice is reported
			// once.
			if (!schemaNames.contains(name) && !stampedPropertys.contains(name) && !unknown.contains(name)) {
				unknown.add(name);
			}
		}
	}

	/**
	 * RefGOTPrint：已加载各层的引用错误（GOTModel.checkRelation）写入日志
	 */
	public static void refGOTPrint() {
		// Builds a fresh model from the layers folder under the base path, separate from the
		// entities loaded in the tree.
		GOTModel model = new GOTModel(new File(ProjectConstants.getBasePath(), "layers"));
		List<RelationError> errors = model.checkRelation();
		for (RelationError error : errors) {
			GOTProperty property = error.getProperty();
			// A failure while formatting one error is logged, and the remaining errors are still
			// printed.
			try {
				GOTNode node = property.getGOTNode();
				log.info(String.format("RefGOTPrint %s【%s】%s【%s】属性【%s=%s】refentityid=%s refinnerid=%s：%s", node.getEntity().getNodeType(),
						node.getEntity().getName(), node.getNodeType(), StringUtils.defaultString(node.getName()), property.getName(),
						property.getValue(), property.getRefEntityId(), StringUtils.defaultString(property.getRefInnerId()), error.getDescription()));
			} catch (Exception e) {
				log.error("RefGOTPrint", e);
			}
		}
		log.info("RefGOTPrint 引用错误" + errors.size() + "个");
		ConfigComposite.configComposite.set_text_op_info("RefGOTPrint：" + errors.size() + "个引用错误，见日志");
	}

	/**
	 * 修改DIM：维度数据类型 DIM 的数组项（DataTypeArrayItem），改名时引用它的属性值和节点名随之修改
	 */
	@SuppressWarnings("unchecked")
	public static void modifyDim() {
		Element dim = null;
		// If several DataType entities are named DIM, the last one found is used.
		for (Element dataType : GotXmlDto.getInstance().getEntityElements(EntityType.DataType)) {
			if ("DIM".equals(dataType.attributeValue("name"))) {
				dim = dataType;
			}
		}
		if (dim == null) {
			GOTMessageDialog.alert("没有维度数据类型DIM");
			return;
		}
		// Applies the same edit rules as the rest of the designer before any dialog opens; a
		// refusal shows its message and stops.
		String allowEdit = ResolverNodeFactory.getRNodeByItem(dim).getHandler(dim).allowEdit();
		if (!Macros.INFO_TRUE.equals(allowEdit)) {
			GOTMessageDialog.alert(allowEdit);
			return;
		}
		final Element dimEntity = dim;
		// The dialog is modeless: shell.open returns at once, and all editing happens later in the
		// listeners.
		final Shell shell = new Shell(GOTMessageDialog.shell, SWT.DIALOG_TRIM | SWT.RESIZE);
		shell.setText("修改DIM");
		shell.setLayout(new GridLayout(2, false));
		final Table table = new Table(shell, SWT.BORDER | SWT.FULL_SELECTION);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		new TableColumn(table, SWT.NONE).setText("名称");
		new TableColumn(table, SWT.NONE).setText("标签");
		// Each row keeps its DataTypeArrayItem element as data, so edits change the loaded XML
		// directly.
		for (Element item : (List<Element>) dim.selectNodes("DataTypeArray/DataTypeArrayItem")) {
			TableItem tableItem = new TableItem(table, SWT.NONE);
			tableItem.setText(new String[] { item.attributeValue("name"), StringUtils.defaultString(GOTHelp.getPPAttValue(item, "Name", "Label")) });
			tableItem.setData(item);
		}
		for (TableColumn column : table.getColumns()) {
			column.setWidth(160);
		}
		new Label(shell, SWT.NONE).setText("名称：");
		final Text text_name = new Text(shell, SWT.BORDER);
		text_name.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		new Label(shell, SWT.NONE).setText("标签：");
		final Text text_label = new Text(shell, SWT.BORDER);
		text_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		table.addListener(SWT.Selection, e -> {
			// Copies the selected row's name and label into the edit boxes.
			TableItem tableItem = table.getSelection()[0];
			text_name.setText(tableItem.getText(0));
			text_label.setText(tableItem.getText(1));
		});
		Button button_modify = new Button(shell, SWT.NONE);
		button_modify.setText("修改");
		button_modify.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false, 2, 1));
		button_modify.addListener(SWT.Selection, e -> {
			if (table.getSelectionCount() == 0) {
				GOTMessageDialog.alert(Macros.WARNING_NODE_UNSELECTED);
				return;
			}
			TableItem tableItem = table.getSelection()[0];
			Element item = (Element) tableItem.getData();
			String newName = text_name.getText().trim();
			// The rename and its reference rewrite run only when the trimmed name differs from the
			// current one. The label is written on every click.
			if (!newName.equals(item.attributeValue("name"))) {
				NodeGOT handler = ResolverNodeFactory.getRNodeByItem(item).getHandler(item);
				try {
					// Handler subclasses may throw NodeNameInvalidException instead of returning
					// false, and its message is then shown as is.
					if (!handler.validateNewName(newName)) {
						GOTMessageDialog.alert(Macros.ERROR_VALUE_NONUNIQUE + "：" + newName);
						return;
					}
				} catch (NodeNameInvalidException ex) {
					GOTMessageDialog.alert(ex.getMessage());
					return;
				}
				int count = renameDimItem(dimEntity, item, newName);
				ConfigComposite.configComposite.set_text_op_info("修改DIM：" + tableItem.getText(0) + "→" + newName + "，" + count + "处引用");
			}
			// With create set to true, the Label property is added if the item lacked it.
			GOTXMLHelper.setProperty(item, "Label", text_label.getText(), true);
			TreeUi.modified(item, dimEntity);
			tableItem.setText(new String[] { newName, text_label.getText() });
		});
		shell.setSize(420, 360);
		Rectangle p = GOTMessageDialog.shell.getBounds();
		// Centres the 420×360 dialog over the main shell; e.g. a 1000×800 shell at (0,0) places it
		// at (290, 220).
		shell.setLocation(p.x + (p.width - 420) / 2, p.y + (p.height - 360) / 2);
		shell.open();
	}

	/**
	 * 数组项改名，返回跟着修改的引用个数：直接引用数组项的属性（如 TableIndexItem 的 ArrayItem），
	 * 以及引用继承 DIM 的表字段、值为“字段.数组项”的属性（如 FormDataSourceField 的 Field）；
	 * 节点随之改名时，同一实体中引用该节点的属性（如 FormItem 的 DataField）也随之修改
	 */
	@SuppressWarnings("unchecked")
	private static int renameDimItem(Element dim, Element item, String newName) {
		// The old name must be read before the attribute is overwritten, because all later
		// matching compares against it.
		String oldName = item.attributeValue("name");
		String dimId = dim.attributeValue("id");
		item.addAttribute("name", newName);
		// 继承 DIM 的表字段，键为“表id/字段id”
		Map<String, String> dimFields = new HashMap<String, String>();
		// Collects every table field whose Extends property points at the DIM entity. The key is
		// the same "entity/inner" form as a property's refentityid/refinnerid pair, so a lookup is
		// direct.
		for (Element table : GotXmlDto.getInstance().getEntityElements(EntityType.Table)) {
			for (Element field : (List<Element>) table.selectNodes("TableFields/TableField")) {
				Element extend = GOTHelp.getPPAttElement(field, "Name", "Extends");
				if (extend != null && dimId.equals(extend.attributeValue("refentityid"))) {
					dimFields.put(table.attributeValue("id") + "/" + field.attributeValue("id"), field.attributeValue("name"));
				}
			}
		}
		int count = 0;
		for (EntityType type : EntityType.values()) {
			for (Element entity : GotXmlDto.getInstance().getEntityElements(type)) {
				// Scans every Property with a refentityid in every loaded entity, the DIM entity
				// included.
				for (Element property : (List<Element>) entity.selectNodes(".//Property[@refentityid]")) {
					String ref = property.attributeValue("refentityid") + "/" + property.attributeValue("refinnerid");
					String oldValue = null;
					String newValue = null;
					// Case one: the property points at the item itself, so its value is the bare
					// item name.
					if (ref.equals(dimId + "/" + item.attributeValue("id"))) {
						oldValue = oldName;
						newValue = newName;
					} else if (dimFields.containsKey(ref)) {
						oldValue = dimFields.get(ref) + "." + oldName;
						newValue = dimFields.get(ref) + "." + newName;
					}
					// Only a value that exactly equals the expected old text is rewritten, so any
					// other value on a matching reference is left alone.
					if (oldValue == null || !oldValue.equals(property.elementText("Value"))) {
						continue;
					}
					property.element("Value").setText(newValue);
					// A Property sits under Properties under its owning node, hence the two parent
					// steps.
					Element node = property.getParent().getParent();
					String name = StringUtils.defaultString(node.attributeValue("name"));
					String newNodeName = null;
					// The owning node is renamed when its name equals the old value or ends with
					// "." plus the old value; e.g. "Src.Region.North" becomes "Src.Region.South"
					// by replacing only the suffix.
					if (name.equals(oldValue)) {
						newNodeName = newValue;
					} else if (name.endsWith("." + oldValue)) {
						newNodeName = name.substring(0, name.length() - oldValue.length()) + newValue;
					}
					if (newNodeName != null) {
						node.addAttribute("name", newNodeName);
						// Within the same entity, properties that point at the renamed node by
						// innerid and still hold its old name follow the new name.
						for (Element inner : (List<Element>) entity.selectNodes(".//Property[@innerid='" + node.attributeValue("id") + "']")) {
							if (name.equals(inner.elementText("Value"))) {
								inner.element("Value").setText(newNodeName);
								TreeUi.modified(inner.getParent().getParent());
							}
						}
					}
					// Each rewritten property counts once, whether or not its node was renamed.
					TreeUi.modified(node, entity);
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * 同步字段顺序：当前层画面的每个数据源，字段按所引用表的字段顺序排列；改变了的画面标为未保存
	 */
	@SuppressWarnings("unchecked")
	public static void synchronizeColumnOrder() {
		int count = 0;
		for (Element form : GotXmlDto.getInstance().getEntityElements(EntityType.Form)) {
			// Only forms that the current-layer display rule accepts are reordered.
			if (!LoadXML.nodeShowRuleDoMerge(form)) {
				continue;
			}
			boolean changed = false;
			for (Element fields : (List<Element>) form.selectNodes(".//FormDataSourceFields")) {
				List<Element> list = fields.elements("FormDataSourceField");
				List<Element> sorted = new ArrayList<Element>(list);
				// List.sort is stable, so fields with equal positions keep their relative order,
				// for example several unresolved fields sorted to the end.
				sorted.sort(Comparator.comparingInt(DoMerge::getFieldIndex));
				// Fields move only when the order differs, so forms already in order are not
				// marked modified.
				if (!sorted.equals(list)) {
					for (Element field : sorted) {
						// Detaching and re-adding each field appends it at the end of the parent.
						// The fields end up in sorted order after any children that are not
						// fields.
						fields.add(field.detach());
					}
					changed = true;
				}
			}
			if (changed) {
				TreeUi.modified(form, form);
				count++;
			}
		}
		ConfigComposite.configComposite.set_text_op_info("同步字段顺序：" + count + "个画面");
	}

	/** 数据源字段所引用的表字段在表中的位置；找不到的排在最后 */
	@SuppressWarnings("unchecked")
	private static int getFieldIndex(Element formField) {
		Element property = GOTHelp.getPPAttElement(formField, "Name", "Field");
		// Finds the table through the Field property's refentityid. With no Field property or no
		// such entity, the field goes to the last position.
		Element table = property == null ? null : ObjectContainer.getInstance(GOTService.class).getEntity(property.attributeValue("refentityid"));
		if (table != null) {
			List<Element> tableFields = table.selectNodes("TableFields/TableField");
			for (int i = 0; i < tableFields.size(); i++) {
				// Example: a reference to the third TableField returns 2.
				if (tableFields.get(i).attributeValue("id").equals(property.attributeValue("refinnerid"))) {
					return i;
				}
			}
		}
		// Integer.MAX_VALUE places unresolved fields after all resolved ones. comparingInt
		// compares without subtraction, so this value cannot overflow.
		return Integer.MAX_VALUE;
	}
}
