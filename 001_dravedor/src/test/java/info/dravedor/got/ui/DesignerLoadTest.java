/*
 * Tests that the designer loads the sample GOT into its tree and status texts, reports a cancelled
 * account, shows safe-mode errors, redraws names for the label and prefix buttons, and rebuilds on
 * reload. Most tests start with the base's load(). It answers the account prompt with tester,
 * presses the restart button and waits until trees exist and the button is enabled again. The base
 * resets the label and prefix buttons after each test.
 */
package info.dravedor.got.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dravedor.gdt.designer.core.got.node.NodeGOT;

import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.util.GOTUtil;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.junit.jupiter.api.Test;

/** 启动加载, safe mode, labels and prefixes, 重新加载. */
class DesignerLoadTest extends DesignerTestBase {

	@Test
	void loadShowsTheGotWithCountsAndTheSelectedNode() {
		load();
		assertEquals("tester", GOTUtil.account);
		assertEquals(Arrays.asList("Enums", "DataTypes", "Tables", "Forms", "MenuItems", "Menus", "Reports", "Classes"),
				Arrays.stream(view.tree.getItems()).map(i -> i.getText()).toList());
		assertTrue(ConfigComposite.text_static_info.getText().startsWith("共有2张表，2画面，其中业务表1张"));
		assertEquals("当前层：app（sol）", view.layer_label.getText());
		assertTrue(view.button_label.getEnabled() && view.button_pre.getEnabled());
		assertEquals("重新加载", view.button_restart.getText());

		// select sets the tree selection and fires Selection with the item, as a click does, so
		// the title and the property table follow the node.
		select(item("Tables", "Customer"));
		assertEquals("Table name=Customer id=3001 version=2 createdLayer=sys modifiedLayer=obj", view.text_Label_title.getText());
		assertEquals("Label", view.table.getItem(0).getText(0));
		assertEquals("客户", view.table.getItem(0).getText(1));
		assertTrue(ConfigComposite.text_static_info.getText().endsWith("当前选中1节点"));
	}

	@Test
	void cancelledAccountLeavesTheRestartButtonEnabled() {
		// Both answers are queued before the press. The first cancels the account prompt. The
		// second captures the progress dialog's label into progress[0] as it presses 关闭, and that
		// is the value waitUntil watches.
		answer("取消");
		String[] progress = answer("关闭");
		press(view.button_restart);
		waitUntil(() -> progress[0] != null);
		assertEquals("加载配置错误", progress[0]);
		assertTrue(view.button_restart.getEnabled());
		assertTrue(FormDataSyn.treeUis.isEmpty());
	}

	@Test
	void safeModeCountsTheBrokenReferenceAndShowsIt() {
		load();
		assertEquals("异常数量:1", ConfigComposite.label_soft.getText());
		assertTrue(LoadXmlCore.softDataRef.get(0).get("errorInfo").toString().contains("sol.4099"));
		assertTrue(NodeGOT.gridRightMenuData.asXML().contains("modifyExtends"));
		assertEquals(1, ((Table) shell("安全模式").getChildren()[0]).getItemCount());

		shell("安全模式").dispose();
		ConfigComposite.label_soft.notifyListeners(SWT.MouseDown, new Event());
		assertNotNull(shell("安全模式"));
	}

	@Test
	void labelsAndPrefixesRedrawTheTree() {
		load();
		// press only fires Selection and does not flip the check state, so the state is set first.
		view.button_label.setSelection(true);
		press(view.button_label);
		assertNotNull(item("Tables", "客户"));
		view.button_label.setSelection(false);
		press(view.button_label);

		assertNotNull(item("Tables", "sol.Order"));
		view.button_pre.setSelection(false);
		press(view.button_pre);
		assertNotNull(item("Tables", "Order"));
		assertNotNull(item("Tables", "Customer"));
		assertNull(item("Tables", "sol.Order"));
	}

	@Test
	void reloadRebuildsTheTreeFromTheFiles() throws Exception {
		load();
		Path table = home.resolve("layers/app/sol/Table");
		// A third table is written by copying sol.Order with a new id and name, so the rebuilt
		// tree must show three tables.
		Files.writeString(table.resolve("sol.Item.xml"), Files.readString(table.resolve("sol.Order.xml"))
				.replace("sol.3001", "sol.3002").replace("name=\"sol.Order\"", "name=\"sol.Item\""));
		Tree old = view.tree;

		// Reload first asks for confirmation in a native MessageBox, then shows the account
		// prompt.
		answerMessageBoxYes();
		answer("确定"); // the account is prefilled
		press(view.button_restart);
		waitUntil(() -> !FormDataSyn.treeUis.isEmpty() && view.button_restart.getEnabled());
		// Reload replaces the tree widget instead of refilling the old one.
		assertNotSame(old, view.tree);
		assertFalse(view.tree.isDisposed());
		assertEquals(3, item("Tables").getItemCount());
		assertTrue(ConfigComposite.text_static_info.getText().startsWith("共有3张表"));
	}
}
