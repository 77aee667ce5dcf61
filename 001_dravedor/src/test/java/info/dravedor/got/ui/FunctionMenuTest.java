/*
 * Drives the designer's function menu and form-pattern buttons on a loaded sample home, then
 * checks the GOT elements, files and unsaved list they change. menu() reaches the private rootMenu
 * by reflection and fires the item found by its text path. find() and button() walk a shell's
 * controls depth-first. A dialog opens and runs inside the press, so each answer or timer is
 * queued before the action, and the asserts afterwards read what the answers captured.
 */
package info.dravedor.got.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.core.got.validate.DoMerge;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.util.GOTUtil;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.Test;

/**
 * The 功能 menu and the 范式 buttons of ConfigComposite, on a loaded copy of the sample home; dialogs
 * are answered the way a user would.
 */
class FunctionMenuTest extends DesignerTestBase {

	@Test
	void exportDictionaryRefusesBlankTargetThenWritesTheCheckedTables() throws IOException {
		load();
		File out = home.resolve("dict.csv").toFile();
		// Each slot receives the message array of one alert answer queued inside the timer.
		String[][] alerts = new String[2][];
		// once the dialog is open and waiting
		display.timerExec(100, () -> {
			// The first 导出 runs while the file text is blank, so it raises the 请选择导出文件 alert; the
			// second, after the path is set, writes the two checked tables.
			Shell s = shell("导出数据字典");
			Table table = find(s, Table.class).get(0);
			table.getItem(0).setChecked(true);
			table.getItem(1).setChecked(true);
			alerts[0] = answer("确定");
			press(button(s, "导出"));
			find(s, Text.class).get(0).setText(out.getPath());
			alerts[1] = answer("确定");
			press(button(s, "导出"));
		});
		menu("导出数据字典");
		assertEquals("请选择导出文件", alerts[0][0]);
		assertTrue(alerts[1][0].startsWith("导出成功：2张表"));
		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		// The file starts with a byte order mark and then the header; the Component field Dim has
		// an empty length column.
		assertEquals("\uFEFF表名,表标签,字段名,字段标签,类型,长度", lines.get(0));
		assertTrue(lines.contains("Customer,客户,Dim,维度,Component,"));
		assertTrue(lines.contains("sol.Order,订单,OrderNo,单号,String,40"));
	}

	@Test
	void userEditRefusesABlankAccountSetsItAndCancelLeavesIt() {
		load();
		// Three answers are queued before the menu: a blank account, the acknowledgement of the
		// refusal alert with its text captured, then wangwu, which is accepted.
		answer("确定", " ");
		String[] refused = answer("确定");
		answer("确定", "wangwu");
		menu("其他", "用户编辑");
		assertEquals("用户帐号不能为空", refused[0]);
		assertEquals("wangwu", GOTUtil.account);

		answer("取消", "nobody");
		menu("其他", "用户编辑");
		assertEquals("wangwu", GOTUtil.account);
	}

	@Test
	void resolverShowsTheNodeTypesAndTheSelectedTypesProperties() {
		load();
		menu("其他", "解析器");
		Shell s = shell("解析器");
		Tree tree = find(s, Tree.class).get(0);
		// Walks the resolver's type tree from Table through TableIndexes to TableIndex, then fires
		// Selection as a click would so the property table fills.
		TreeItem index = item(item(item(tree.getItems(), "Table").getItems(), "TableIndexes").getItems(), "TableIndex");
		tree.setSelection(index);
		Event event = new Event();
		event.item = index;
		tree.notifyListeners(SWT.Selection, event);
		Table table = find(s, Table.class).get(0);
		// Column 0 holds the property name and column 2 its allowed values.
		assertEquals("Unique", table.getItem(0).getText(0));
		assertEquals("true,false", table.getItem(0).getText(2));
	}

	@Test
	void refGOTPrintLogsTheBrokenReference() {
		load();
		List<String> logged = new ArrayList<>();
		// Collects the DoMerge logger's rendered messages only while the menu runs; it is removed
		// afterwards so later tests do not feed it.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				logged.add(e.getRenderedMessage());
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger.getLogger(DoMerge.class).addAppender(appender);
		menu("日志打印", "RefGOTPrint");
		Logger.getLogger(DoMerge.class).removeAppender(appender);
		assertTrue(logged.stream().anyMatch(m -> m.contains("refentityid=sol.4099") && m.contains("引用的实体节点不存在")), logged.toString());
	}

	@Test
	void modifyDimRenamesAnArrayItemAndItsReferencesFollow() {
		load();
		// a form item showing the dimension field
		Element dataField = GOTXMLHelper.setProperty((Element) entity("4001").selectSingleNode(".//FormItem[@id='6']"), "DataField", "Dim.Dept", false);
		dataField.addAttribute("innerid", "4");
		// In the app layer the operation is refused with INFO_OPR_NOT_ALLOW. Switching to the obj
		// layer allows it, and the finally block restores app/sol even when an assertion fails.
		String[] alert = answer("确定");
		menu("后台操作", "修改DIM");
		assertEquals(Macros.INFO_OPR_NOT_ALLOW, alert[0]);
		LayerService layers = ObjectContainer.getInstance(LayerService.class);
		layers.setCurrentLayer("obj", null, null);
		try {
			renameDimItem(dataField);
		} finally {
			layers.setCurrentLayer("app", "sol", null);
		}
	}

	/**
	 * Selects the first dimension item and tries Project, which fails the duplicate-name check. It
	 * then renames the item to Department and checks that the table index item, the form's lookup
	 * field and the DataField value all follow, and that entities 2002, 3001 and 4001 are marked
	 * unsaved.
	 */
	private void renameDimItem(Element dataField) {
		menu("后台操作", "修改DIM");
		Shell s = shell("修改DIM");
		Table table = find(s, Table.class).get(0);
		table.setSelection(0);
		// setSelection sends no event, so Selection is fired by hand.
		table.notifyListeners(SWT.Selection, new Event());
		Text name = find(s, Text.class).get(0);
		name.setText("Project");
		String[] alert = answer("确定");
		press(button(s, "修改"));
		assertEquals("重名验证未通过：Project", alert[0]);
		name.setText("Department");
		press(button(s, "修改"));
		Element indexItem = (Element) entity("3001").selectSingleNode(".//TableIndexItem[@id='8']");
		assertEquals("Department", GOTHelp.getPPAttValue(indexItem, "Name", "ArrayItem"));
		assertEquals("Dim.Department", indexItem.attributeValue("name"));
		Element lookupField = (Element) entity("4001").selectSingleNode(".//FormDataSourceField[@id='4']");
		assertEquals("Dim.Department", GOTHelp.getPPAttValue(lookupField, "Name", "Field"));
		assertEquals("Dim.Department", dataField.elementText("Value"));
		assertTrue(GotXmlDto.getInstance().getUnsaved().containsAll(List.of(entity("2002"), entity("3001"), entity("4001"))));
	}

	@Test
	void synchronizeColumnOrderSortsFormFieldsByTheTable() throws IOException {
		// the order form's data source lists its fields against the table's order
		Path form = home.resolve("layers/app/sol/Form/sol.Order.xml");
		String xml = Files.readString(form);
		// With the field blocks starting at a and b and the list ending at c, the rewrite places
		// [b,c) before [a,b). Field 3 is therefore listed ahead of field 2 when the form is
		// loaded.
		int a = xml.indexOf("<FormDataSourceField id=\"2\""), b = xml.indexOf("<FormDataSourceField id=\"3\""), c = xml.indexOf("</FormDataSourceFields>");
		Files.writeString(form, xml.substring(0, a) + xml.substring(b, c) + xml.substring(a, b) + xml.substring(c));
		load();
		menu("其他", "同步字段顺序");
		List<String> names = new ArrayList<>();
		for (Object o : entity("sol.4001").selectNodes(".//FormDataSourceField")) {
			names.add(((Element) o).attributeValue("name"));
		}
		assertEquals(List.of("OrderNo", "Customer"), names);
		assertTrue(GotXmlDto.getInstance().getUnsaved().contains(entity("sol.4001")));
	}

	@Test
	void matchingShowsAMissingPropertyAdjustAddsItAndSaveWritesIt() throws IOException {
		load();
		Element form = entity("sol.4001");
		// Takes the first property the resolver defines for the form's node type and removes it
		// from the form, so matching must report it missing.
		String property = ResolverNodeFactory.getRNodeByItem(form).getProperties().get(0).attributeValue("name");
		GOTHelp.getPPAttElement(form, "Name", property).detach();
		menu("范式定义");
		Button matcher = button(shell, "范式匹配");
		press(matcher);
		Table table = find(shell("范式匹配"), Table.class).get(0);
		assertTrue(Stream.of(table.getItems()).anyMatch(i -> i.getText(1).equals("Form") && i.getText(2).contains(property)));
		// The matcher button is red while mismatches exist; after saving it takes the save
		// button's background again.
		assertEquals(display.getSystemColor(SWT.COLOR_RED), matcher.getBackground());
		press(button(shell, "范式调整"));
		assertTrue(GOTHelp.getPPAttElement(form, "Name", property) != null);
		assertTrue(GotXmlDto.getInstance().getUnsaved().contains(form));
		// The saving account is written into the file, which is why the check looks for
		// <Value>saver</Value>.
		GOTUtil.account = "saver";
		press(button(shell, "保存"));
		String saved = Files.readString(home.resolve("layers/app/sol/Form/sol.Order.xml"));
		assertTrue(saved.contains("<Name>" + property + "</Name>") && saved.contains("<Value>saver</Value>"), saved);
		assertEquals(button(shell, "保存").getBackground(), matcher.getBackground());
	}

	/**
	 * Tests look up entities by both plain and layer-prefixed ids, such as 4001 and sol.4001.
	 */
	static Element entity(String id) {
		return ObjectContainer.getInstance(GOTService.class).getEntity(id);
	}

	/** Chooses a 功能 menu item, e.g. ("其他", "用户编辑"). */
	static void menu(String... path) {
		// Each path step searches the top menu first, then the submenu of the item found before
		// it; a text that is not found makes get() throw NoSuchElementException.
		try {
			Field field = ConfigComposite.class.getDeclaredField("rootMenu");
			field.setAccessible(true);
			Menu menu = (Menu) field.get(view);
			MenuItem item = null;
			for (String text : path) {
				item = Stream.of((item == null ? menu : item.getMenu()).getItems()).filter(i -> i.getText().equals(text)).findFirst().get();
			}
			press(item);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Button button(Composite parent, String text) {
		// Returns the first button with that text in find's depth-first order, and throws if none
		// matches.
		return find(parent, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get();
	}

	static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		// Visits each control before its own children, in getChildren order, so get(0) is the
		// first match in that order; a composite that matches the type is still searched.
		List<T> found = new ArrayList<>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(find((Composite) c, type));
			}
		}
		return found;
	}

	static TreeItem item(TreeItem[] items, String text) {
		// Searches only the given items and returns the first match, whereas the base item() keeps
		// the last match at each level.
		return Stream.of(items).filter(i -> i.getText().equals(text)).findFirst().get();
	}
}
