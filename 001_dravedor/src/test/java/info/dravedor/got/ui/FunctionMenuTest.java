package info.dravedor.got.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.core.got.validate.DoMerge;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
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
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The 功能 menu and the 范式 buttons of ConfigComposite, on a loaded copy of the sample home; dialogs
 * are answered from timers the way a user would.
 */
class FunctionMenuTest {
	@TempDir
	static Path home;
	static Display display;
	static Shell shell;
	static ConfigComposite cc;
	static List<String> alerts = new ArrayList<>();

	@BeforeAll
	static void load() throws Exception {
		try (Stream<Path> files = Files.walk(Path.of("../stubs/got"))) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path target = home.resolve(Path.of("../stubs/got").relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(target);
				} else {
					Files.copy(p, target);
				}
			}
		}
		// the order form's data source lists its fields against the table's order
		Path form = home.resolve("layers/app/sol/Form/sol.Order.xml");
		String xml = Files.readString(form);
		int a = xml.indexOf("<FormDataSourceField id=\"2\""), b = xml.indexOf("<FormDataSourceField id=\"3\""), c = xml.indexOf("</FormDataSourceFields>");
		Files.writeString(form, xml.substring(0, a) + xml.substring(b, c) + xml.substring(a, b) + xml.substring(c));
		System.setProperty("dravedor.home", home.toString());
		if (DesignerServer.getState() == DesignerServer.State.STARTED) {
			FormDataSyn.stopGot();
		}
		display = Display.getDefault();
		shell = new Shell(display);
		shell.setLayout(new FormLayout());
		cc = new ConfigComposite(shell, SWT.NONE);
		shell.setSize(1200, 800);
		shell.open();
		when("选择用户", s -> {
			find(s, Text.class).get(0).setText("tester");
			press(s, "确定");
		});
		cc.button_restart.notifyListeners(SWT.Selection, new Event());
		spin(() -> cc.tree.getItemCount() > 0 && shells("安全模式").size() > 0);
		shells("安全模式").forEach(Shell::close);
	}

	@AfterAll
	static void close() {
		FormDataSyn.stopGot();
		shell.dispose();
	}

	@Test
	void exportDictionaryRefusesBlankTargetThenWritesTheCheckedTables() throws IOException {
		File out = home.resolve("dict.csv").toFile();
		when("导出数据字典", s -> {
			Table table = find(s, Table.class).get(0);
			table.getItem(0).setChecked(true);
			table.getItem(1).setChecked(true);
			answerAlert();
			press(s, "导出");
			find(s, Text.class).get(0).setText(out.getPath());
			answerAlert();
			press(s, "导出");
		});
		alerts.clear();
		menu("导出数据字典");
		assertEquals("请选择导出文件", alerts.get(0));
		assertTrue(alerts.get(1).startsWith("导出成功：2张表"));
		List<String> lines = Files.readAllLines(out.toPath(), StandardCharsets.UTF_8);
		assertEquals("\uFEFF表名,表标签,字段名,字段标签,类型,长度", lines.get(0));
		assertTrue(lines.contains("Customer,客户,Dim,维度,Component,"));
		assertTrue(lines.contains("sol.Order,订单,OrderNo,单号,String,40"));
	}

	@Test
	void userEditSetsTheAccount() {
		when("用户编辑", s -> {
			Text text = find(s, Text.class).get(0);
			text.setText(" ");
			answerAlert();
			press(s, "确定");
			text.setText("wangwu");
			press(s, "确定");
		});
		alerts.clear();
		menu("其他", "用户编辑");
		assertEquals(List.of("用户帐号不能为空"), alerts);
		assertEquals("wangwu", GOTUtil.account);
	}

	@Test
	void resolverShowsTheNodeTypesAndTheSelectedTypesProperties() {
		menu("其他", "解析器");
		Shell s = shells("解析器").get(0);
		Tree tree = find(s, Tree.class).get(0);
		TreeItem index = item(item(item(tree.getItems(), "Table").getItems(), "TableIndexes").getItems(), "TableIndex");
		tree.setSelection(index);
		Event event = new Event();
		event.item = index;
		tree.notifyListeners(SWT.Selection, event);
		Table table = find(s, Table.class).get(0);
		assertEquals("Unique", table.getItem(0).getText(0));
		assertEquals("true,false", table.getItem(0).getText(2));
		s.close();
	}

	@Test
	void refGOTPrintLogsTheBrokenReference() {
		List<String> logged = new ArrayList<>();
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
		assertTrue(logged.stream().anyMatch(m -> m.contains("refentityid=sol.4002") && m.contains("引用的实体节点不存在")), logged.toString());
	}

	@Test
	void modifyDimRenamesAnArrayItemAndItsReferencesFollow() {
		menu("后台操作", "修改DIM");
		Shell s = shells("修改DIM").get(0);
		Table table = find(s, Table.class).get(0);
		table.setSelection(0);
		table.notifyListeners(SWT.Selection, new Event());
		Text name = find(s, Text.class).get(0);
		name.setText("Project");
		alerts.clear();
		answerAlert();
		press(s, "修改");
		assertEquals(List.of("重名验证未通过：Project"), alerts);
		name.setText("Department");
		press(s, "修改");
		s.close();
		Element indexItem = (Element) entity("3001").selectSingleNode(".//TableIndexItem[@id='8']");
		assertEquals("Department", GOTHelp.getPPAttValue(indexItem, "Name", "ArrayItem"));
		assertEquals("Dim.Department", indexItem.attributeValue("name"));
		Element lookupField = (Element) entity("4001").selectSingleNode(".//FormDataSourceField[@id='4']");
		assertEquals("Dim.Department", GOTHelp.getPPAttValue(lookupField, "Name", "Field"));
		assertTrue(GotXmlDto.getInstance().getUnsaved().containsAll(List.of(entity("2002"), entity("3001"), entity("4001"))));
	}

	@Test
	void synchronizeColumnOrderSortsFormFieldsByTheTable() {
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
		Element form = entity("sol.4001");
		String property = ResolverNodeFactory.getRNodeByItem(form).getProperties().get(0).attributeValue("name");
		GOTHelp.getPPAttElement(form, "Name", property).detach();
		menu("范式定义");
		Button matcher = find(shell, Button.class).stream().filter(b -> "范式匹配".equals(b.getText())).findFirst().get();
		press(shell, "范式匹配");
		Shell view = shells("范式匹配").get(0);
		Table table = find(view, Table.class).get(0);
		assertTrue(Stream.of(table.getItems()).anyMatch(i -> i.getText(1).equals("Form") && i.getText(2).contains(property)));
		view.close();
		assertEquals(display.getSystemColor(SWT.COLOR_RED), matcher.getBackground());
		press(shell, "范式调整");
		assertTrue(GOTHelp.getPPAttElement(form, "Name", property) != null);
		assertTrue(GotXmlDto.getInstance().getUnsaved().contains(form));
		GOTUtil.account = "saver";
		press(shell, "保存");
		String saved = Files.readString(home.resolve("layers/app/sol/Form/sol.Order.xml"));
		assertTrue(saved.contains("<Name>" + property + "</Name>") && saved.contains("<Value>saver</Value>"), saved);
		assertEquals(find(shell, Button.class).stream().filter(b -> "保存".equals(b.getText())).findFirst().get().getBackground(), matcher.getBackground());
	}

	static Element entity(String id) {
		return ObjectContainer.getInstance(GOTService.class).getEntity(id);
	}

	/** Chooses a 功能 menu item, e.g. ("其他", "用户编辑"). */
	static void menu(String... path) {
		try {
			Field field = ConfigComposite.class.getDeclaredField("rootMenu");
			field.setAccessible(true);
			Menu menu = (Menu) field.get(cc);
			MenuItem item = null;
			for (String text : path) {
				item = Stream.of((item == null ? menu : item.getMenu()).getItems()).filter(i -> i.getText().equals(text)).findFirst().get();
			}
			item.notifyListeners(SWT.Selection, new Event());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Once a shell with that title shows, acts on it (from a timer, so modal loops are answered). */
	static void when(String title, Consumer<Shell> action) {
		display.timerExec(100, new Runnable() {
			public void run() {
				if (shells(title).isEmpty()) {
					display.timerExec(100, this);
				} else {
					action.accept(shells(title).get(0));
				}
			}
		});
	}

	static void answerAlert() {
		when("提示", s -> {
			alerts.add(find(s, Label.class).get(0).getText());
			press(s, "确定");
		});
	}

	static List<Shell> shells(String title) {
		return Stream.of(display.getShells()).filter(s -> !s.isDisposed() && s.isVisible() && title.equals(s.getText())).toList();
	}

	static void press(Composite parent, String text) {
		find(parent, Button.class).stream().filter(b -> text.equals(b.getText())).findFirst().get().notifyListeners(SWT.Selection, new Event());
	}

	static <T extends Control> List<T> find(Composite parent, Class<T> type) {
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
		return Stream.of(items).filter(i -> i.getText().equals(text)).findFirst().get();
	}

	static void spin(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}
}
