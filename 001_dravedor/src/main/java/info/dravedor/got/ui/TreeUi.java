/*
 * Shows GOT XML elements as an SWT tree next to a two-column property table, and turns selection,
 * F2 rename, property double clicks, drag and drop and context-menu actions into edits of the
 * dom4j elements themselves. Each tree item holds a GOTNode for its element plus an "id" that
 * keeps expansion state across rebuilds and serves as drag data. Edits are checked against the
 * node's NodeGOT handler (allowEdit and the matching validate call), and any message other than
 * Macros.INFO_TRUE is shown instead of editing. Accepted edits mostly go through modified, which
 * marks the entity unsaved and hands the changed elements to FormDataSyn.refresh. The dragged
 * element is shared through the static DragAllowManager.dragSourceItem.
 */
package info.dravedor.got.ui;

import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.ProjectConstants;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.got.node.NodeNameInvalidException;
import dravedor.gdt.designer.core.resolvergot.ResolverConstants;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.toolsgot.DragAllowManager;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.tool.SwitchCurrentLayerDialog;
import info.dravedor.got.tool.display.CompositeDateTime;
import info.dravedor.got.util.FromToMapping;
import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.GOTUtil;
import info.dravedor.got.util.NumCore;
import info.dravedor.got.util.TreeUIUtil;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.TableEditor;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceAdapter;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

/**
 * GOT 节点树：节点显示、属性表格与属性编辑（F2 改名，双击属性修改）、拖放、右键菜单。修改经 FormDataSyn 同步到所有打开的树
 */
public class TreeUi {
	private static Logger log = Logger.getLogger(TreeUi.class);
	// 在 TreeUiBean 窗口中时不为空
	public TreeUiBean treeUiBean;
	private Tree tree;
	private Table table;
	/**
	 * One method reference stored once, so the same Listener object can be removed again in
	 * dispose.
	 */
	private Listener listener = this::handleEvent;
	private DragSource dragSource;
	private DropTarget dropTarget;
	private Menu menu;
	/**
	 * Editors that place the rename Text over a tree item and a property editor over the Value
	 * column of a table row.
	 */
	private TreeEditor treeEditor;
	private TableEditor tableEditor;

	public TreeUi(Tree tree, Table table, Element root) {
		// A null root means the whole GOT and is passed on as a null list.
		this(tree, table, root == null ? null : Collections.singletonList(root));
	}

	/** roots：显示的实体，null 为整个 GOT（各实体分组） */
	@SuppressWarnings("unchecked")
	public TreeUi(Tree tree, Table table, List<Element> roots) {
		this.tree = tree;
		this.table = table;
		// Both widgets are cleared, so a tree or table reused for a new TreeUi starts empty.
		tree.removeAll();
		table.removeAll();
		// With roots null the children of the GOT root element (the groups) become top-level
		// items; otherwise each given element does, subject to LoadXML.nodeShowRule.
		for (Element element : roots != null ? roots : (List<Element>) GotXmlDto.getInstance().getRoot().elements()) {
			addItem(null, element);
		}
		// Selection and F2 on the tree and double clicks on the table all go to handleEvent.
		tree.addListener(SWT.Selection, listener);
		tree.addListener(SWT.KeyDown, listener);
		table.addListener(SWT.MouseDoubleClick, listener);
		treeEditor = new TreeEditor(tree);
		treeEditor.grabHorizontal = true;
		tableEditor = new TableEditor(table);
		tableEditor.grabHorizontal = true;
		initDrag();
		initMenu();
	}

	public Tree getTree() {
		return tree;
	}

	/** 加载完成后：当前层、标题与版本 */
	public void afterInit() {
		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		// Copies the current layer into the static field of SwitchCurrentLayerDialog and shows it
		// with the solution plug-in name, or the solution name when there is none, in brackets; no
		// brackets when both are null.
		SwitchCurrentLayerDialog.layer = layerService.getCurrentLayer();
		String owner = layerService.getCurrentSolutionPluginName() != null ? layerService.getCurrentSolutionPluginName()
				: layerService.getCurrentSolutionName();
		ConfigComposite configComposite = ConfigComposite.configComposite;
		configComposite.layer_label.setText("当前层：" + SwitchCurrentLayerDialog.layer + (owner != null ? "（" + owner + "）" : ""));
		// The label's parent is laid out again so the longer text gets its space.
		configComposite.layer_label.getParent().layout();
		configComposite.text_Label_title.setVisible(true);
		ConfigComposite.text_op_info_version.setText("版本：" + ProjectConstants.getVersion());
	}

	private void handleEvent(Event e) {
		if (e.type == SWT.Selection) {
			showProperties();
			// The status text shows how many items are selected, updated after the property table.
			ConfigComposite.selectNum = tree.getSelectionCount();
			ConfigComposite.text_static_info();
		} else if (e.type == SWT.KeyDown && e.keyCode == SWT.F2) {
			startRename();
		} else if (e.type == SWT.MouseDoubleClick && table.getItem(new Point(e.x, e.y)) != null) {
			editProperty(table.getItem(new Point(e.x, e.y)));
		}
	}

	@SuppressWarnings("unchecked")
	private void addItem(TreeItem parent, Element element) {
		// A node rejected by the show rule is skipped together with its whole subtree.
		if (!LoadXML.nodeShowRule(element)) {
			return;
		}
		TreeItem item = parent == null ? new TreeItem(tree, SWT.NONE) : new TreeItem(parent, SWT.NONE);
		setItem(item, element);
		for (Element child : (List<Element>) element.elements()) {
			addItem(item, child);
		}
	}

	private void setItem(TreeItem item, Element element) {
		// TreeUIUtil.getElement reads the element back from this GOTNode; the "id" is compared
		// across rebuilds in refresh and sent as drag data.
		item.setData(new GOTNode(element));
		item.setData("id", NumCore.getTreeItemId(GOTXMLHelper.getEntity(element), element));
		item.setText(getText(element));
	}

	/** 节点名称（LoadXML.nodeText），显示标签时为 Label 属性 */
	private String getText(Element element) {
		// Elements without a name attribute show their tag name.
		String text = element.attribute("name") == null ? element.getName() : LoadXML.nodeText(new GOTNode(element));
		// In label mode the Label property replaces the name unless it is blank.
		if (GOTUtil.button_label) {
			String label = GOTHelp.getPPAttValue(element, "Name", "Label");
			if (StringUtils.isNotBlank(label)) {
				text = label;
			}
		}
		return text;
	}

	/**
	 * Flattens the tree in pre-order, parents before children, including items under collapsed
	 * parents.
	 */
	private List<TreeItem> getItems(TreeItem[] items) {
		List<TreeItem> list = new ArrayList<TreeItem>();
		for (TreeItem item : items) {
			list.add(item);
			list.addAll(getItems(item.getItems()));
		}
		return list;
	}

	public TreeItem findItem(Element element) {
		for (TreeItem item : getItems(tree.getItems())) {
			// Compares references and returns the first item in pre-order that shows this exact
			// element.
			if (TreeUIUtil.getElement(item) == element) {
				return item;
			}
		}
		return null;
	}

	public void redrawTree() {
		for (TreeItem item : getItems(tree.getItems())) {
			item.setText(getText(TreeUIUtil.getElement(item)));
		}
	}

	/** 重建显示该节点的项（展开状态按项的编号保留），节点已删除时移除 */
	@SuppressWarnings("unchecked")
	public void refresh(Element node) {
		if (tree.isDisposed()) {
			return;
		}
		// The item list is taken once before rebuilding; items disposed meanwhile are skipped by
		// the isDisposed check.
		for (TreeItem item : getItems(tree.getItems())) {
			if (item.isDisposed() || TreeUIUtil.getElement(item) != node) {
				continue;
			}
			// A detached element (no parent) counts as deleted, so its item is removed.
			if (node.getParent() == null) {
				item.dispose();
				continue;
			}
			// Ids of expanded descendants are collected before removeAll destroys them; the item's
			// own expanded state is left as it is.
			Set<Object> expanded = new HashSet<Object>();
			for (TreeItem child : getItems(item.getItems())) {
				if (child.getExpanded()) {
					expanded.add(child.getData("id"));
				}
			}
			item.removeAll();
			setItem(item, node);
			for (Element child : (List<Element>) node.elements()) {
				addItem(item, child);
			}
			// Expansion is restored by id: a child whose id was expanded before is expanded again,
			// new children stay collapsed.
			for (TreeItem child : getItems(item.getItems())) {
				child.setExpanded(expanded.contains(child.getData("id")));
			}
		}
		// Reselecting sends a Selection event, so the property table shows values from the rebuilt
		// node.
		if (getSelected() != null) {
			select(getSelected());
		}
	}

	public Element getSelected() {
		TreeItem[] selection = tree.getSelection();
		// With several items selected only the first one is used.
		return selection.length == 0 ? null : TreeUIUtil.getElement(selection[0]);
	}

	/** 选中节点，如同点击：标题、属性表格、状态栏 */
	public void select(Element element) {
		TreeItem item = findItem(element);
		if (item != null) {
			tree.setSelection(item);
			// tree.setSelection does not fire Selection, so the event is sent by hand to run
			// handleEvent just like a click.
			Event event = new Event();
			event.item = item;
			tree.notifyListeners(SWT.Selection, event);
		}
	}

	@SuppressWarnings("unchecked")
	private void showProperties() {
		table.removeAll();
		Element node = getSelected();
		// Nodes without a Properties child leave the table empty; a missing Value shows as an
		// empty string.
		if (node != null && node.element("Properties") != null) {
			for (Element property : (List<Element>) node.element("Properties").elements("Property")) {
				new TableItem(table, SWT.NONE).setText(new String[] { property.elementText("Name"), StringUtils.defaultString(property.elementText("Value")) });
			}
		}
		// Columns are resized to the new content after each fill.
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
	}

	private static NodeGOT getHandler(Element node) {
		// Asks the resolver for the element's node type and returns its NodeGOT handler for that
		// element.
		return ResolverNodeFactory.getRNodeByItem(node).getHandler(node);
	}

	private static void setOpInfo(String text) {
		ConfigComposite.configComposite.set_text_op_info(text);
	}

	/** 修改后：当前层修改、实体未保存、所有树刷新 changed */
	public static void modified(Element node, Element... changed) {
		// The modifiedLayer attribute is only overwritten when the element already has one; it is
		// never added here.
		if (node.attribute("modifiedLayer") != null) {
			node.addAttribute("modifiedLayer", ObjectContainer.getInstance(LayerService.class).getCurrentLayer());
		}
		// The entity containing node is marked unsaved, even when changed lists other elements.
		GotXmlDto.getInstance().setUnsaved(GOTXMLHelper.getEntity(node));
		ConfigComposite.configComposite.setUnsavedText();
		// Each element in changed is refreshed on its own; callers that move a node pass both its
		// old and its new parent.
		for (Element e : changed) {
			FormDataSyn.refresh(e);
		}
	}

	/** 编辑框：commit 事件或失去焦点（focusOut 为 true 时）提交，Esc 取消 */
	private void onCommit(Control editor, Supplier<String> value, Consumer<String> commit, int commitEvent, boolean focusOut) {
		Listener l = e -> {
			// One listener serves the commit event, FocusOut and Traverse; Traverse events other
			// than Escape pass through untouched.
			if (e.type == SWT.Traverse && e.detail != SWT.TRAVERSE_ESCAPE || editor.getData("done") != null) {
				return;
			}
			// The done flag lets only the first event count: disposing the editor can fire
			// FocusOut, which would otherwise commit a second time or commit after Escape.
			editor.setData("done", true);
			// The value is read before disposal, and disposal is deferred with asyncExec so the
			// control is not disposed inside its own event.
			String v = value.get();
			editor.getDisplay().asyncExec(editor::dispose);
			// Escape reaches this point but matches neither condition, so it only closes the
			// editor; with focusOut false, leaving the control also discards the value.
			if (e.type == commitEvent || e.type == SWT.FocusOut && focusOut) {
				commit.accept(v);
			}
		};
		editor.addListener(commitEvent, l);
		editor.addListener(SWT.FocusOut, l);
		editor.addListener(SWT.Traverse, l);
	}

	/** 属性编辑器：处理类给出列表时为下拉框，日期时间格式属性为 CompositeDateTime，否则为文本框 */
	private void editProperty(TableItem row) {
		Element node = getSelected();
		NodeGOT handler = getHandler(node);
		// allowEdit is asked before any editor is built; a refusal is shown and nothing opens.
		String message = handler.allowEdit();
		if (!Macros.INFO_TRUE.equals(message)) {
			GOTMessageDialog.alert(message);
			return;
		}
		// Column 0 of the row holds the property name, column 1 its current value.
		String name = row.getText(0);
		if ("DateTime".equals(ResolverNodeFactory.getRNodeByItem(node).getPropertyEditor(name))) {
			Shell shell = new Shell(table.getShell(), SWT.DIALOG_TRIM);
			shell.setText(name);
			shell.setLayout(new FillLayout());
			// The first child of CompositeDateTime is used as an SWT List; a DefaultSelection on
			// it (double click or Enter) closes the popup and writes the chosen text.
			org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) new CompositeDateTime(shell, SWT.NONE).getChildren()[0];
			list.addListener(SWT.DefaultSelection, e -> {
				String value = list.getItem(list.getSelectionIndex());
				shell.dispose();
				setPropertyValue(node, name, value);
			});
			shell.setSize(240, 300);
			// The popup starts at the name cell's left edge, two row heights below its top,
			// converted to display coordinates.
			shell.setLocation(table.toDisplay(row.getBounds(0).x, row.getBounds(0).y + 2 * row.getBounds(0).height));
			shell.open();
			return;
		}
		List<String> items = handler.getPropertyItemEditorArray(name, "", new GOTNode(node));
		Control editor;
		// A non-empty list from the handler gives a read-only combo committed on Selection; null
		// or empty gives a text field committed by Enter or by leaving it.
		if (items != null && !items.isEmpty()) {
			CCombo combo = new CCombo(table, SWT.READ_ONLY);
			combo.setItems(items.toArray(new String[0]));
			combo.setText(row.getText(1));
			onCommit(combo, combo::getText, v -> setPropertyValue(node, name, v), SWT.Selection, false);
			editor = combo;
		} else {
			Text text = new Text(table, SWT.NONE);
			text.setText(row.getText(1));
			text.selectAll();
			onCommit(text, text::getText, v -> setPropertyValue(node, name, v), SWT.DefaultSelection, true);
			editor = text;
		}
		// The editor covers column 1 of the clicked row.
		tableEditor.setEditor(editor, row, 1);
		editor.setFocus();
	}

	/** 属性值修改：处理类的修改后规则、节点文本、未保存 */
	public void setPropertyValue(Element node, String name, String value) {
		Element property = GOTHelp.getPPAttElement(node, "Name", name);
		// An unchanged value only shows a message; it neither runs the handler nor marks the
		// entity unsaved.
		if (value.equals(property.elementText("Value"))) {
			setOpInfo(Macros.INFO_VALUE_NOTCHANGED);
			return;
		}
		GOTXMLHelper.setProperty(node, name, value, true);
		// doAfterPropertyModified runs after the write and receives the property element looked up
		// before it.
		getHandler(node).doAfterPropertyModified(property);
		modified(node, node);
		setOpInfo(Macros.INFO_VALUE_MODIFIEDSUCCESS);
	}

	private void startRename() {
		Element node = getSelected();
		// Only named nodes that belong to an entity can be renamed; group nodes and unnamed
		// elements are ignored.
		if (node == null || node.attribute("name") == null || GOTXMLHelper.getEntity(node) == null) {
			return;
		}
		Text text = new Text(tree, SWT.BORDER);
		text.setText(node.attributeValue("name"));
		text.selectAll();
		onCommit(text, text::getText, v -> rename(node, v), SWT.DefaultSelection, true);
		// The Text covers the first selected item; Enter or losing focus commits through rename.
		treeEditor.setEditor(text, tree.getSelection()[0]);
		text.setFocus();
	}

	/** 改名：处理类的 allowEdit 与 validateNewName 不通过时提示 */
	public boolean rename(Element node, String newName) {
		// The same name returns false without any message.
		if (newName.equals(node.attributeValue("name"))) {
			return false;
		}
		NodeGOT handler = getHandler(node);
		String message = handler.allowEdit();
		try {
			// validateNewName is asked only when allowEdit passed; false turns into the non-unique
			// message, and a NodeNameInvalidException supplies its own message.
			if (Macros.INFO_TRUE.equals(message) && !handler.validateNewName(newName)) {
				message = Macros.ERROR_VALUE_NONUNIQUE;
			}
		} catch (NodeNameInvalidException e) {
			message = e.getMessage();
		}
		if (!Macros.INFO_TRUE.equals(message)) {
			GOTMessageDialog.alert(message);
			return false;
		}
		// Returns true only after the attribute is written and the change is passed on.
		node.addAttribute("name", newName);
		modified(node, node);
		setOpInfo(Macros.INFO_VALUE_MODIFIEDSUCCESS);
		return true;
	}

	private void initDrag() {
		// Only text is transferred; the dragged element itself travels through
		// DragAllowManager.dragSourceItem.
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		dragSource = new DragSource(tree, DND.DROP_MOVE | DND.DROP_COPY);
		dragSource.setTransfer(types);
		dragSource.addDragListener(new DragSourceAdapter() {
			@Override
			public void dragStart(DragSourceEvent event) {
				// A drag starts only with exactly one selected item whose element lies inside an
				// entity; otherwise the shared source is cleared.
				Element src = tree.getSelectionCount() == 1 ? getSelected() : null;
				event.doit = src != null && GOTXMLHelper.getEntity(src) != null;
				DragAllowManager.dragSourceItem = event.doit ? src : null;
			}

			@Override
			public void dragSetData(DragSourceEvent event) {
				// Sends the item's id string; the drop side does not read it.
				event.data = (String) tree.getSelection()[0].getData("id");
			}
		});
		dropTarget = new DropTarget(tree, DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_DEFAULT);
		dropTarget.setTransfer(types);
		dropTarget.addDropListener(new DropTargetAdapter() {
			@Override
			public void dragOver(DropTargetEvent event) {
				// Shows MOVE only when FromToMapping has the key of the source tag followed by the
				// target tag, so source tag A over target tag B looks up "AB"; the rule value and
				// handler checks come later in drop.
				event.feedback = DND.FEEDBACK_SELECT | DND.FEEDBACK_SCROLL | DND.FEEDBACK_EXPAND;
				Element src = DragAllowManager.dragSourceItem;
				Element target = event.item == null ? null : TreeUIUtil.getElement((TreeItem) event.item);
				event.detail = src != null && target != null && FromToMapping.fromToMap.containsKey(src.getName() + target.getName())
						? DND.DROP_MOVE : DND.DROP_NONE;
			}

			@Override
			public void drop(DropTargetEvent event) {
				// The source comes from the shared field, not from event.data.
				Element src = DragAllowManager.dragSourceItem;
				Element target = event.item == null ? null : TreeUIUtil.getElement((TreeItem) event.item);
				if (src != null && target != null) {
					// 提示框不在拖放的回调中打开
					tree.getDisplay().asyncExec(() -> TreeUi.this.drop(src, target));
				}
			}
		});
	}

	/**
	 * 把 src 拖放到 target 上：FromToMapping 中有这一对才可以（"true" 只在同一实体内，"ref" 只在同一父节点内），
	 * 再由 target 的处理类校验、给出新节点及插入位置
	 */
	@SuppressWarnings("unchecked")
	public boolean drop(Element src, Element target) {
		// Sets the shared drag source to src, as dragStart does, also when drop is called
		// directly.
		DragAllowManager.dragSourceItem = src;
		String key = src.getName() + target.getName();
		if (!FromToMapping.fromToMap.containsKey(key)) {
			return false;
		}
		// Walks up from target; dropping a node onto itself or onto one of its descendants is
		// refused without a message.
		for (Element e = target; e != null; e = e.getParent()) {
			if (e == src) {
				return false;
			}
		}
		String rule = FromToMapping.fromToMap.get(key);
		NodeGOT handler = getHandler(target);
		String message = Macros.INFO_TRUE;
		// Rule "true" needs both nodes in the same entity and "ref" the same parent; any other
		// rule value skips these checks.
		if ("true".equals(rule) && GOTXMLHelper.getEntity(src) != GOTXMLHelper.getEntity(target)) {
			message = "只能在同一实体内拖放";
		} else if ("ref".equals(rule) && src.getParent() != target.getParent()) {
			message = "只能在同一父节点内拖放";
		}
		// Checks run in order and stop at the first message that is not INFO_TRUE: placement rule,
		// allowEdit, then validateAccpDragNew.
		if (Macros.INFO_TRUE.equals(message)) {
			message = handler.allowEdit();
		}
		if (Macros.INFO_TRUE.equals(message)) {
			message = handler.validateAccpDragNew(src);
		}
		if (!Macros.INFO_TRUE.equals(message)) {
			GOTMessageDialog.alert(message);
			return false;
		}
		// The handler may return a NodeGOT wrapping src itself, which is then moved, or a new
		// element; null cancels without a message.
		NodeGOT node = handler.getAccpDragNewNode(src);
		if (node == null) {
			return false;
		}
		// Insert base "self" appends under target; any other value inserts before target among its
		// siblings.
		Element parent = "self".equals(handler.getAccpDragNewInsertBase()) ? target : target.getParent();
		// Detaching before indexOf matters when the node already sits in the same parent: with
		// children [A, B, T] and A dropped before T, detaching gives [B, T], indexOf(T) is 1, and
		// the result is [B, A, T].
		Element oldParent = node.xml.getParent();
		if (oldParent != null) {
			node.xml.detach();
		}
		List<Element> children = parent.elements();
		// dom4j's elements() list is backed by the parent, so adding to it inserts into the parent
		// element.
		children.add(parent == target ? children.size() : children.indexOf(target), node.xml);
		// Only a new element gets a unique name and the handler's after-drop step; a moved src
		// keeps its name.
		if (node.xml != src) {
			GOTXMLHelper.setUniqueName(node.xml);
			node.doAfterDragDroped();
		}
		// When the parent changed, both the old and the new parent are refreshed; otherwise only
		// the parent.
		if (oldParent != null && oldParent != parent) {
			modified(node.xml, oldParent, parent);
		} else {
			modified(node.xml, parent);
		}
		select(node.xml);
		setOpInfo(Macros.INFO_OPR_SUCCESS);
		return true;
	}

	@SuppressWarnings("unchecked")
	private void initMenu() {
		menu = new Menu(tree);
		tree.setMenu(menu);
		// The menu is refilled on every Show from NodeGOT.gridRightMenuData, so it follows the
		// current selection.
		menu.addListener(SWT.Show, e -> {
			for (MenuItem item : menu.getItems()) {
				item.dispose();
			}
			Element node = getSelected();
			// With no selection or no menu data the menu stays empty.
			if (node == null || NodeGOT.gridRightMenuData == null) {
				return;
			}
			for (Element m : (List<Element>) NodeGOT.gridRightMenuData.elements("menuitem")) {
				String func = m.attributeValue("func");
				boolean isNew = ResolverConstants.ContextMenu_New.equals(func);
				// Nodes outside an entity, such as group nodes, get only the New entry.
				if (!isNew && GOTXMLHelper.getEntity(node) == null) {
					continue;
				}
				MenuItem item = new MenuItem(menu, isNew ? SWT.CASCADE : SWT.PUSH);
				item.setText(m.attributeValue("label"));
				// New is a cascade whose submenu lists the child types; it is disabled when
				// getChildTypes returns none.
				if (isNew) {
					Menu types = new Menu(item);
					item.setMenu(types);
					for (String type : getChildTypes(node)) {
						MenuItem typeItem = new MenuItem(types, SWT.PUSH);
						typeItem.setText(type);
						// Each lambda captures its own func and type.
						typeItem.addListener(SWT.Selection, ev -> runFunc(func, type));
					}
					item.setEnabled(types.getItemCount() > 0);
				} else {
					item.addListener(SWT.Selection, ev -> runFunc(func, null));
				}
			}
		});
	}

	/** 可以新建的子节点类型：分组为它的实体类型（解析器有定义时，否则新实体没有名称），其他为解析器定义的子节点 */
	private List<String> getChildTypes(Element node) {
		// A node without an entity is a group: it offers its entity type when a schema exists,
		// e.g. the group of EntityType.Table offers "Table"; with no matching group name it falls
		// through to the resolver.
		if (GOTXMLHelper.getEntity(node) == null) {
			for (EntityType type : EntityType.values()) {
				if (GotXmlDto.getGroupName(type).equals(node.getName())) {
					return GOTXMLHelper.getSchema(type.name(), "") == null ? Collections.<String>emptyList() : Collections.singletonList(type.name());
				}
			}
		}
		return ResolverNodeFactory.getRNodeByItem(node).getChildTypes();
	}

	/** 右键菜单的功能，作用于选中的节点；New 的 arg 为新节点类型 */
	public void runFunc(String func, String arg) {
		Element node = getSelected();
		Element entity = node == null ? null : GOTXMLHelper.getEntity(node);
		// Works on the current selection; with none, or outside an entity for anything but New,
		// only a warning is shown.
		if (node == null || entity == null && !ResolverConstants.ContextMenu_New.equals(func)) {
			GOTMessageDialog.alert(Macros.WARNING_NODE_UNSELECTED);
			return;
		}
		// Any exception from the actions is logged under func and shown as an alert; an unknown
		// func does nothing.
		try {
			switch (func) {
			case ResolverConstants.ContextMenu_New:
				newNode(node, arg);
				break;
			case ResolverConstants.ContextMenu_Save:
				save(entity);
				break;
			case ResolverConstants.ContextMenu_Delete:
				delete(node, entity);
				break;
			case ResolverConstants.ContextMenu_Sync:
				sync(entity);
				break;
			case ResolverConstants.ContextMenu_Restore:
				restore(entity);
				break;
			case ResolverConstants.ContextMenu_Duplicate:
				duplicate(node, entity);
				break;
			case ResolverConstants.ContextMenu_NewWindow:
				new TreeUiBean(entity);
				break;
			case ResolverConstants.ContextMenu_ShowXML:
				showXml(node);
				break;
			case "modifyExtends":
				modifyExtends(node);
				break;
			default:
			}
		} catch (Exception e) {
			log.error(func, e);
			GOTMessageDialog.alert(e);
		}
	}

	private boolean allowEdit(Element node) {
		// Shows the handler's refusal and returns false; true only for INFO_TRUE.
		String message = getHandler(node).allowEdit();
		if (!Macros.INFO_TRUE.equals(message)) {
			GOTMessageDialog.alert(message);
		}
		return Macros.INFO_TRUE.equals(message);
	}

	private void newNode(Element parent, String type) {
		if (!allowEdit(parent)) {
			return;
		}
		// The new node comes from the resolver for type, is appended as the last child, gets a
		// unique name and runs the after-drop step, as new nodes do in drop.
		NodeGOT node = ResolverNodeFactory.getResolverNode(type, "").newNode();
		parent.add(node.xml);
		GOTXMLHelper.setUniqueName(node.xml);
		node.doAfterDragDroped();
		modified(node.xml, parent);
		select(node.xml);
		setOpInfo(Macros.INFO_OPR_SUCCESS);
	}

	/** 保存：allowEdit，各节点 validateBeforeSave，再由服务端写入当前层；不通过时提示并返回 false */
	public static boolean save(Element entity) {
		String message = getHandler(entity).allowEdit();
		// Only the first message that is not INFO_TRUE is kept: after a failure no further node is
		// validated.
		for (Element node : GOTXMLHelper.getNodes(entity)) {
			if (Macros.INFO_TRUE.equals(message)) {
				message = getHandler(node).validateBeforeSave();
			}
		}
		if (!Macros.INFO_TRUE.equals(message)) {
			GOTMessageDialog.alert(message);
			return false;
		}
		// Writes through the service with GOTUtil.account, then marks the entity saved and
		// refreshes it.
		LoadXmlCore.gotServices.saveEntity(entity, GOTUtil.account);
		saved(entity);
		return true;
	}

	private static void saved(Element entity) {
		GotXmlDto.getInstance().setSaved(entity);
		ConfigComposite.configComposite.setUnsavedText();
		FormDataSyn.refresh(entity);
		setOpInfo(Macros.INFO_OPR_SUCCESS);
	}

	private void delete(Element node, Element entity) {
		// Asks allowEdit, then for confirmation naming the node by its name attribute or, failing
		// that, its tag name.
		if (!allowEdit(node) || !GOTMessageDialog.confirm("确定删除 " + node.attributeValue("name", node.getName()) + " 吗？")) {
			return;
		}
		Element parent = node.getParent();
		// After detach the node has no parent, which refresh treats as removal of its items.
		node.detach();
		// Deleting a whole entity removes it on the service side by its id and marks it saved;
		// deleting a child marks its entity unsaved through modified(parent).
		if (node == entity) {
			LoadXmlCore.gotServices.deleteEntity(entity.attributeValue("id"));
			GotXmlDto.getInstance().setSaved(entity);
			ConfigComposite.configComposite.setUnsavedText();
			FormDataSyn.refresh(parent);
			FormDataSyn.refresh(entity);
		} else {
			modified(parent, parent);
		}
		setOpInfo(Macros.INFO_OPR_SUCCESS);
	}

	/** 同步数据库：建表或补充缺少的字段 */
	private void sync(Element entity) {
		// Only entities whose tag is EntityType.Table can be synced; other entities get a message.
		if (!EntityType.Table.name().equals(entity.getName())) {
			GOTMessageDialog.alert("只有Table可以同步数据库");
			return;
		}
		LoadXmlCore.databaseServices.syncTable(entity);
		setOpInfo(Macros.INFO_OPR_SUCCESS);
	}

	/** 恢复到最后保存的版本 */
	@SuppressWarnings("unchecked")
	private void restore(Element entity) {
		Element saved = LoadXmlCore.gotServices.getSavedEntity(entity.attributeValue("id"));
		// Without a saved copy for this id a warning is shown and nothing changes.
		if (saved == null) {
			GOTMessageDialog.alert(Macros.WARNING_VERSION_ZERO);
			return;
		}
		// Attributes and content are replaced in place, so the same Element stays referenced by
		// tree items in every window.
		entity.attributes().clear();
		for (Attribute attribute : (List<Attribute>) saved.attributes()) {
			entity.addAttribute(attribute.getName(), attribute.getValue());
		}
		entity.clearContent();
		entity.appendContent(saved);
		// saved marks the entity saved and refreshes it, so the restored state is not flagged as
		// unsaved.
		saved(entity);
	}

	/** 复制为同级的新节点：名称加序号，新实体取新编号 */
	@SuppressWarnings("unchecked")
	private void duplicate(Element node, Element entity) {
		// Duplicating a child needs allowEdit on its parent; duplicating an entity skips that
		// check.
		if (node != entity && !allowEdit(node.getParent())) {
			return;
		}
		Element copy = node.createCopy();
		List<Element> siblings = node.getParent().elements();
		// The copy is placed right after the original among its siblings.
		siblings.add(siblings.indexOf(node) + 1, copy);
		GOTXMLHelper.setUniqueName(copy);
		// An entity copy goes through setNewEntity; a child copy runs its handler's
		// doAfterDragDroped.
		if (node == entity) {
			GOTXMLHelper.setNewEntity(copy);
		} else {
			getHandler(copy).doAfterDragDroped();
		}
		modified(copy, node.getParent());
		select(copy);
		setOpInfo(Macros.INFO_OPR_SUCCESS);
	}

	private void showXml(Element node) throws Exception {
		// Pretty-prints the node's subtree into a string and shows it in a read-only, non-modal
		// window titled with tag and name.
		StringWriter out = new StringWriter();
		XMLWriter writer = new XMLWriter(out, OutputFormat.createPrettyPrint());
		writer.write(node);
		writer.close();
		Shell shell = new Shell(tree.getShell(), SWT.SHELL_TRIM);
		shell.setText(node.getName() + " " + node.attributeValue("name", ""));
		shell.setLayout(new FillLayout());
		Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.V_SCROLL | SWT.H_SCROLL);
		text.setText(out.toString());
		shell.setSize(700, 500);
		shell.open();
	}

	/** 修改继承关系（安全模式）：Extends 属性改为另一个 DataType 或 Enum */
	private void modifyExtends(Element node) {
		Element property = GOTHelp.getPPAttElement(node, "Name", "Extends");
		if (property == null) {
			GOTMessageDialog.alert("该节点没有Extends属性");
			return;
		}
		// A one-element array, so the input dialog can write the edited value back.
		String[] name = { property.elementText("Value") };
		// allowEdit is checked before the dialog; any button but the first, or closing the window,
		// cancels.
		if (!allowEdit(node) || GOTMessageDialog.open("修改继承关系", "Extends（DataType或Enum名称）：", name, "确定", "取消") != 0) {
			return;
		}
		// The name is looked up as a DataType first and then as an Enum.
		GOTNode extend = GotXmlDto.getInstance().getEntityByName(EntityType.DataType, name[0]);
		if (extend == null) {
			extend = GotXmlDto.getInstance().getEntityByName(EntityType.Enum, name[0]);
		}
		if (extend == null) {
			GOTMessageDialog.alert(name[0] + "：" + Macros.ERROR_VALUE_UNLAWFUL);
			return;
		}
		GOTXMLHelper.setProperty(node, "Extends", name[0], true);
		// Besides the value, refentityid on the property is set to the found entity's id.
		property.addAttribute("refentityid", extend.getId());
		modified(node, node);
		setOpInfo(Macros.INFO_VALUE_MODIFIEDSUCCESS);
	}

	/** 关闭：移除监听与拖放，TreeUiBean 窗口一并关闭 */
	public void dispose() {
		// Unregistered from FormDataSyn first, so no refresh reaches this instance while it is
		// torn down.
		FormDataSyn.treeUis.remove(this);
		// Widgets are only touched while alive, so dispose also works after the window is already
		// gone.
		if (!tree.isDisposed()) {
			tree.removeListener(SWT.Selection, listener);
			tree.removeListener(SWT.KeyDown, listener);
			tree.setMenu(null);
			dragSource.dispose();
			dropTarget.dispose();
			menu.dispose();
			treeEditor.dispose();
		}
		if (!table.isDisposed()) {
			table.removeListener(SWT.MouseDoubleClick, listener);
			tableEditor.dispose();
		}
		// Closes the owning window unless it is already closed; TreeUiBean clears treeUiBean
		// before calling this from its shell's Dispose event.
		if (treeUiBean != null && !treeUiBean.shell.isDisposed()) {
			treeUiBean.shell.dispose();
		}
	}
}
