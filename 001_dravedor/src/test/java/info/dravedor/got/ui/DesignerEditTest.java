/*
 * UI-level tests that drive the designer through its main TreeUi, by selecting nodes and running
 * context-menu funcs, renaming and dropping, and then check the model elements, tree items, alerts
 * and saved files. load, view, home, flush, press, waitUntil, answer, item and shell come from
 * DesignerTestBase, and each test reloads the model first. Rules are also checked directly on the
 * NodeGOT handler that ResolverNodeFactory builds for an element.
 */
package info.dravedor.got.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.resolvergot.ResolverConstants;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.toolsgot.DragAllowManager;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.tool.GOTHelp;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Editing through TreeUi and the node handlers, then the rules they rest on. */
class DesignerEditTest extends DesignerTestBase {

	@BeforeEach
	void loaded() {
		load();
	}

	TreeUi main() {
		// The first registered TreeUi is the main tree. NewWindow and a double click on the
		// unsaved label add more trees at later indexes.
		return FormDataSyn.treeUis.get(0);
	}

	static Element entity(EntityType type, String name) {
		return GotXmlDto.getInstance().getEntityByName(type, name).getElement();
	}

	static String value(Element node, String name) {
		return GOTHelp.getPPAttValue(node, "Name", name);
	}

	static NodeGOT handler(Element node) {
		// Finds the resolver for the element's kind and builds the handler that applies its
		// editing rules.
		return ResolverNodeFactory.getRNodeByItem(node).getHandler(node);
	}

	/** A context-menu func on the node, as the menu runs it. */
	void run(Element node, String func, String arg) {
		// runFunc acts on the current selection, so the node is selected first, as with the
		// context menu.
		main().select(node);
		main().runFunc(func, arg);
	}

	Element newIndex() {
		Element order = entity(EntityType.Table, "sol.Order");
		// Creates the TableIndexes group under sol.Order and then a TableIndex in it, and returns
		// that group's first TableIndex, which is named NewIndex.
		run(order, ResolverConstants.ContextMenu_New, "TableIndexes");
		run(order.element("TableIndexes"), ResolverConstants.ContextMenu_New, "TableIndex");
		return order.element("TableIndexes").element("TableIndex");
	}

	@Test
	void propertyListEditorAndSourceTrigger() {
		Element menuItem = entity(EntityType.MenuItem, "sol.Order");
		main().select(menuItem);
		flush();
		// Row 3 holds RefObject. A double click in column 1 opens a CCombo editor as the table's
		// first child.
		TableItem row = view.table.getItem(3);
		Event click = new Event();
		click.x = row.getBounds(1).x + 2;
		click.y = row.getBounds(1).y + 2;
		view.table.notifyListeners(SWT.MouseDoubleClick, click);
		CCombo combo = (CCombo) view.table.getChildren()[0];
		assertEquals(Arrays.asList("CustomerLookup", "sol.Order"), Arrays.asList(combo.getItems()));
		combo.select(1);
		press(combo);
		assertEquals("sol.Order", value(menuItem, "RefObject"));
		// The unsaved-changes label is polled until it shows a star and the entity name.
		waitUntil(() -> "*sol.Order".equals(view.text_unsave_info.getText()));

		main().setPropertyValue(menuItem, "Source", "CustomerLookup");
		// Setting Source by name also writes the id of the referenced form, 4001, into
		// refentityid.
		assertEquals("4001", GOTHelp.getPPAttElement(menuItem, "Name", "Source").attributeValue("refentityid"));

		// a Source naming a Report takes the report's id, which the save check accepts
		GotXmlDto.getInstance().getGroup(EntityType.Report).addElement("Report").addAttribute("id", "sol.7301").addAttribute("name", "sol.Sales");
		main().setPropertyValue(menuItem, "SourceType", "Report");
		main().setPropertyValue(menuItem, "Source", "sol.Sales");
		assertEquals(Macros.INFO_TRUE, handler(menuItem).validateBeforeSave());
	}

	@Test
	void renameIsRefusedWithTheHandlersMessage() {
		Element index = newIndex();
		String[] alert = answer("确定");
		// Select is refused as a keyword, and the handler's message appears in the alert.
		assertFalse(main().rename(index, "Select"));
		assertEquals("无效的节点名称：Select属于关键字", alert[0]);
		assertTrue(main().rename(index, "OrderIdx"));
		assertNotNull(item("Tables", "sol.Order", "TableIndexes", "OrderIdx"));
		// The Customer field handler refuses the name Name.
		assertFalse(handler((Element) entity(EntityType.Table, "Customer").selectSingleNode(".//TableField")).validateNewName("Name"));
	}

	@Test
	void formDroppedOnMenuItemMakesAMenuItemThatSaves() throws Exception {
		// Dropping a form on a menu item creates a new menu item named after the form with suffix
		// 1 and the next id, sol.5003, after sol.5001 and sol.5002.
		assertTrue(main().drop(entity(EntityType.Form, "sol.Order"), entity(EntityType.MenuItem, "sol.Order")));
		Element created = entity(EntityType.MenuItem, "sol.Order1");
		assertEquals("sol.5003", created.attributeValue("id"));
		assertEquals("Form", value(created, "SourceType"));
		assertEquals("sol.Order", value(created, "Source"));
		assertEquals("sol.4001", GOTHelp.getPPAttElement(created, "Name", "Source").attributeValue("refentityid"));
		assertNotNull(item("MenuItems", "sol.Order1"));

		// Saving writes the entity file under the app layer's sol directory with version 1 and
		// clears the unsaved label.
		run(created, ResolverConstants.ContextMenu_Save, null);
		String file = Files.readString(home.resolve("layers/app/sol/MenuItem/sol.Order1.xml"));
		assertTrue(file.contains("version=\"1\"") && file.contains("<Value>tester</Value>"));
		waitUntil(() -> view.text_unsave_info.getText().isEmpty());

		String[] alert = answer("确定");
		// A form whose FormType is Lookup is refused as a drop source for a menu item.
		assertFalse(main().drop(entity(EntityType.Form, "CustomerLookup"), entity(EntityType.MenuItem, "sol.Order")));
		assertEquals("FormType属性为Lookup的Form不允许被拖动到MenuItem", alert[0]);
	}

	@Test
	void tableFieldAndArrayItemDropOntoTableIndex() {
		Element index = newIndex();
		// A field of the same table becomes item 0. An array item of data type DIM becomes item 1,
		// with Field DIM, id 6 and the generated name IndexItem1, and appears in the tree as
		// DIM.Dept.
		assertTrue(main().drop((Element) index.selectSingleNode("../../TableFields/TableField[@name='OrderNo']"), index));
		assertTrue(main().drop((Element) entity(EntityType.DataType, "DIM").selectSingleNode(".//DataTypeArrayItem[@name='Dept']"), index));
		List<?> items = index.elements("TableIndexItem");
		assertEquals("OrderNo", value((Element) items.get(0), "Field"));
		assertEquals("DIM", value((Element) items.get(1), "Field"));
		assertEquals("6", ((Element) items.get(1)).attributeValue("id"));
		assertEquals("IndexItem1", ((Element) items.get(1)).attributeValue("name"));
		assertNotNull(item("Tables", "sol.Order", "TableIndexes", "NewIndex", "DIM.Dept"));
	}

	@Test
	void saveChecksRestoreDuplicateAndDelete() {
		// A new menu item gets the default name A_MenuItem. Saving it with SourceType Form but no
		// Source fails the check, and restoring it gives the version-zero warning.
		run(GotXmlDto.getInstance().getGroup(EntityType.MenuItem), ResolverConstants.ContextMenu_New, "MenuItem");
		Element created = entity(EntityType.MenuItem, "A_MenuItem");
		main().setPropertyValue(created, "SourceType", "Form");
		String[] alert = answer("确定");
		main().runFunc(ResolverConstants.ContextMenu_Save, null);
		assertEquals("grid【Source】属性不允许为空", alert[0]);
		alert = answer("确定");
		main().runFunc(ResolverConstants.ContextMenu_Restore, null);
		assertEquals(Macros.WARNING_VERSION_ZERO, alert[0]);

		Element order = entity(EntityType.MenuItem, "sol.Order");
		main().setPropertyValue(order, "Label", "x");
		// Restore brings back the stored label and drops the unsaved x.
		run(order, ResolverConstants.ContextMenu_Restore, null);
		assertEquals("订单", value(order, "Label"));

		run(order, ResolverConstants.ContextMenu_Duplicate, null);
		Element copy = entity(EntityType.MenuItem, "sol.Order1");
		// Duplicate takes the next free name, sol.Order1, and a new id.
		assertNotEquals(order.attributeValue("id"), copy.attributeValue("id"));
		// Delete asks for confirmation, so the answer is given before the func runs.
		answer("确定");
		run(copy, ResolverConstants.ContextMenu_Delete, null);
		assertNull(GotXmlDto.getInstance().getEntityByName(EntityType.MenuItem, "sol.Order1"));
		assertNull(item("MenuItems", "sol.Order1"));
	}

	@Test
	void syncShowXmlAndModifyExtends() {
		Element order = entity(EntityType.Table, "sol.Order");
		// Sync hands the table's fields to the database service as the columns OrderNo, Customer
		// and Active.
		run(order, ResolverConstants.ContextMenu_Sync, null);
		assertEquals(Arrays.asList("OrderNo", "Customer", "Active"), LoadXmlCore.databaseServices.getColumns("sol.Order"));
		run(order, ResolverConstants.ContextMenu_ShowXML, null);
		// ShowXML opens a shell titled with the type and name, and its text holds the entity XML.
		assertTrue(((Text) shell("Table sol.Order").getChildren()[0]).getText().contains("id=\"sol.3001\""));

		Element orderNo = (Element) order.selectSingleNode("TableFields/TableField[@name='OrderNo']");
		// modifyExtends asks two questions: a confirmation and then the new data type, YesNo,
		// whose id 1001 is written as refentityid.
		answer("确定", "YesNo");
		run(orderNo, "modifyExtends", null);
		assertEquals("YesNo", value(orderNo, "Extends"));
		assertEquals("1001", GOTHelp.getPPAttElement(orderNo, "Name", "Extends").attributeValue("refentityid"));
	}

	@Test
	void treeUiBeanWindowsFollowEdits() {
		Element order = entity(EntityType.MenuItem, "sol.Order");
		// NewWindow opens a second TreeUi with its own treeUiBean. A rename made there shows in
		// the main tree and in the unsaved label.
		run(order, ResolverConstants.ContextMenu_NewWindow, null);
		TreeUi windowTree = FormDataSyn.treeUis.get(1);
		assertNotNull(windowTree.treeUiBean);
		windowTree.select(order);
		assertTrue(windowTree.rename(order, "sol.OrderMain"));
		assertNotNull(item("MenuItems", "sol.OrderMain"));
		waitUntil(() -> "*sol.OrderMain".equals(view.text_unsave_info.getText()));

		// A double click on the unsaved label opens a third TreeUi whose first item is the renamed
		// menu item.
		view.text_unsave_info.notifyListeners(SWT.MouseDoubleClick, new Event());
		assertEquals("sol.OrderMain", FormDataSyn.treeUis.get(2).getTree().getItem(0).getText());
	}

	@Test
	void menuItemNamesGetNumberedSuffixes() {
		Element form = entity(EntityType.Form, "sol.Order");
		// Two drops of the same form give sol.Order1 and then sol.Order2.
		main().drop(form, entity(EntityType.MenuItem, "sol.Order"));
		main().drop(form, entity(EntityType.MenuItem, "sol.Order"));
		assertNotNull(entity(EntityType.MenuItem, "sol.Order2"));

		run(GotXmlDto.getInstance().getGroup(EntityType.MenuItem), ResolverConstants.ContextMenu_New, "MenuItem");
		Element created = entity(EntityType.MenuItem, "A_MenuItem");
		main().setPropertyValue(created, "SourceType", "Form");
		// Setting Source renames the new menu item after its source, with the solution prefix and
		// suffix 1: sol.CustomerLookup1.
		main().setPropertyValue(created, "Source", "CustomerLookup");
		assertEquals("sol.CustomerLookup1", created.attributeValue("name"));
	}

	@Test
	void insertBaseIsSelfOrParent() {
		Element fields = entity(EntityType.Table, "Customer").element("TableFields");
		// The handlers read the static drag source, so it is set before they are asked. The insert
		// base is self on the TableFields group and parent on a node inside it.
		DragAllowManager.dragSourceItem = fields.element("TableField");
		assertEquals("self", handler(fields).getAccpDragNewInsertBase());
		assertEquals("parent", handler((Element) fields.elements().get(2)).getAccpDragNewInsertBase());
	}

	@Test
	void allowEditFollowsLayersAndLocks() {
		Element customer = entity(EntityType.Table, "Customer");
		// With app as the current layer, Customer is not editable.
		assertEquals(Macros.INFO_OPR_NOT_ALLOW, handler(customer).allowEdit());
		Element order = entity(EntityType.Table, "sol.Order");
		Element index = newIndex();
		// An index marked as created in obj, a lower layer, refuses edits.
		index.addAttribute("createdLayer", "obj");
		assertEquals("该节点为下层创建,不允许编辑", handler(index).allowEdit());
		// A locked entity last modified in obj refuses edits, and once modifiedLayer is app it is
		// editable.
		order.addAttribute("locked", "true");
		order.addAttribute("modifiedLayer", "obj");
		assertEquals(Macros.INFO_OPR_LAYERLOCK_NOT_ALLOW, handler(order).allowEdit());
		order.addAttribute("modifiedLayer", "app");
		assertEquals(Macros.INFO_TRUE, handler(order).allowEdit());

		LayerService layers = ObjectContainer.getInstance(LayerService.class);
		layers.setCurrentLayer("sys", null, null);
		try {
			// In sys, Customer gets the binary-layer message, while in obj it is editable. The
			// layer is reset to app and sol in finally so later tests start from the same state.
			assertEquals(Macros.INFO_OPR_LAYERBINARAY_NOT_ALLOW, handler(customer).allowEdit());
			// the menu item sol.Order is created in app, above obj
			layers.setCurrentLayer("obj", null, null);
			assertEquals(Macros.INFO_OPR_NOT_ALLOW, handler(entity(EntityType.MenuItem, "sol.Order")).allowEdit());
			assertEquals(Macros.INFO_TRUE, handler(customer).allowEdit());
		} finally {
			layers.setCurrentLayer("app", "sol", null);
		}
	}

	@Test
	void fromToMappingPairsDecideTheDrop() {
		Element customer = entity(EntityType.Table, "Customer");
		// An enum dropped on a form is refused.
		assertFalse(main().drop(entity(EntityType.Enum, "YesNo"), entity(EntityType.Form, "sol.Order")));

		Element index = newIndex();
		String[] alert = answer("确定");
		// A field from another table is refused with the same-entity message, and an index item
		// from another entity with the same-parent message.
		assertFalse(main().drop((Element) customer.selectSingleNode(".//TableField"), index));
		assertEquals("只能在同一实体内拖放", alert[0]);

		main().drop((Element) index.selectSingleNode("../../TableFields/TableField"), index);
		main().drop((Element) index.selectSingleNode("../../TableFields/TableField[2]"), index);
		alert = answer("确定");
		assertFalse(main().drop((Element) customer.selectSingleNode(".//TableIndexItem"), index.element("TableIndexItem")));
		assertEquals("只能在同一父节点内拖放", alert[0]);
		List<?> items = index.elements("TableIndexItem");
		// Dropping the second index item on the first puts it before the first.
		assertTrue(main().drop((Element) items.get(1), (Element) items.get(0)));
		assertEquals(Arrays.asList(items.get(1), items.get(0)), index.elements("TableIndexItem"));

		Element region = (Element) customer.selectSingleNode(".//TableField[@name='Region']");
		// Region dropped on sol.Order's TableFields is added, and the element count minus one is
		// expected to be four: OrderNo, Customer and Active plus Region.
		assertTrue(main().drop(region, index.getParent().getParent().element("TableFields")));
		assertEquals(4, index.getParent().getParent().element("TableFields").elements().size() - 1);
	}
}
