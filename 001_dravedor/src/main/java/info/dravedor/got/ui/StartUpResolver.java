/*
 * Composite that gives a read-only view of ResolverUi.getResolver(): a tree of node types next to
 * a table of the selected type's properties. The tree is filled once in the constructor, starting
 * from the entity node types and descending through each Child name via getNodes. Selecting an
 * item reads its Element back and fills the label and the table.
 */
package info.dravedor.got.ui;

import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.resolvergot.ResolverUi;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 解析器：resolver.xml 的节点类型树（实体类型在根上，子节点类型在下），右侧是选中类型的属性
 */
public class StartUpResolver extends Composite {
	private Tree tree;
	private Table table;
	private Label label_handler;

	public StartUpResolver(Composite parent, int style) {
		super(parent, style);
		FormData formData = new FormData();
		formData.top = new FormAttachment(0, 5);
		formData.left = new FormAttachment(0, 5);
		formData.right = new FormAttachment(100, -5);
		formData.bottom = new FormAttachment(100, -5);
		// Fills a parent that uses FormLayout, with a 5 pixel margin.
		setLayoutData(formData);
		setLayout(new FormLayout());

		label_handler = new Label(this, SWT.NONE);
		FormData fd_label = new FormData();
		fd_label.top = new FormAttachment(0, 5);
		fd_label.left = new FormAttachment(0, 5);
		fd_label.right = new FormAttachment(100, -5);
		label_handler.setLayoutData(fd_label);

		SashForm sashForm = new SashForm(this, SWT.HORIZONTAL);
		FormData fd_sash = new FormData();
		// Attached below the handler label, so the sash takes the remaining space.
		fd_sash.top = new FormAttachment(label_handler, 5);
		fd_sash.left = new FormAttachment(0, 5);
		fd_sash.right = new FormAttachment(100, -5);
		fd_sash.bottom = new FormAttachment(100, -5);
		sashForm.setLayoutData(fd_sash);
		sashForm.setLayout(new FillLayout());
		tree = new Tree(sashForm, SWT.BORDER | SWT.SINGLE);
		table = new Table(sashForm, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (String column : new String[] { "属性", "默认值", "可选值", "编辑器" }) {
			new TableColumn(table, SWT.NONE).setText(column);
		}
		// The tree takes one third of the width and the table two thirds.
		sashForm.setWeights(new int[] { 1, 2 });

		// With no resolver the tree stays empty.
		if (ResolverUi.getResolver() != null) {
			for (Element node : getNodes(null)) {
				addItem(null, node, new ArrayList<String>());
			}
		}
		// addItem stores an Element on every item, so this cast holds.
		tree.addListener(SWT.Selection, e -> showProperties((Element) e.item.getData()));
	}

	/** 名为 name 的各个类型的定义；name 为 null 时是实体类型的定义 */
	@SuppressWarnings("unchecked")
	private List<Element> getNodes(String name) {
		List<Element> nodes = new ArrayList<Element>();
		for (Element node : (List<Element>) ResolverUi.getResolver().elements("Node")) {
			String nodeName = node.attributeValue("name");
			// Several Node definitions can share a name, so one Child can add more than one
			// subtree.
			if (name == null ? GOTXMLHelper.isEntity(nodeName) : name.equals(nodeName)) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	/** path 是上级的节点类型，出现过的类型不再展开 */
	@SuppressWarnings("unchecked")
	private void addItem(TreeItem parent, Element node, List<String> path) {
		TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		String name = node.attributeValue("name");
		String type = node.attributeValue("type");
		// Shown as "name (type)" when a type is set.
		item.setText(StringUtils.isBlank(type) ? name : name + " (" + type + ")");
		item.setData(node);
		// Cycle guard: a type already among its ancestors is shown but not expanded. Example: for
		// Form, Group, Group the second Group item has no children, since the path is [Form,
		// Group].
		if (path.contains(name)) {
			return;
		}
		// Each child gets its own copy of the path, so siblings do not see each other's names.
		List<String> childPath = new ArrayList<String>(path);
		childPath.add(name);
		for (Element child : (List<Element>) node.elements("Child")) {
			for (Element childNode : getNodes(child.getTextTrim())) {
				addItem(item, childNode, childPath);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private void showProperties(Element node) {
		// The handler class comes from ResolverNodeFactory for this node's name and type.
		label_handler.setText(node.attributeValue("name") + "  处理类："
				+ ResolverNodeFactory.getResolverNode(node.attributeValue("name"), node.attributeValue("type")).getHandlerClass());
		// Old rows are cleared, empty defaults, items and editors show as blank cells, and columns
		// are then packed to their content.
		table.removeAll();
		for (Element property : (List<Element>) node.elements("Property")) {
			new TableItem(table, SWT.NONE).setText(new String[] { property.attributeValue("name"), StringUtils.defaultString(property.attributeValue("default")),
					StringUtils.defaultString(property.attributeValue("items")), StringUtils.defaultString(property.attributeValue("editor")) });
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
	}
}
