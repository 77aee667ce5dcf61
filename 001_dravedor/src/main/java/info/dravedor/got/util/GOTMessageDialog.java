/*
 * Builds SWT dialogs under the shared parent shell set by init: modal message, confirm and input
 * dialogs that block in their own event loop until a button is pressed or the window closes, and
 * non-modal table windows such as the safe-mode error list. The modal path returns the index of
 * the pressed button and, when given an input array, writes the edited text back into its first
 * slot.
 */
package info.dravedor.got.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * 设计器的提示框：提示、确认、选择用户、安全模式异常列表
 */
public class GOTMessageDialog {
	/**
	 * Parent of the dialogs; open falls back to a top-level dialog when it is null or disposed,
	 * while showTable passes it as it is.
	 */
	public static Shell shell;

	public static void init(Composite parent) {
		shell = parent.getShell();
	}

	public static void alert(String message) {
		open("提示", message, null, "确定");
	}

	public static void alert(Throwable e) {
		// Throwables without a message are shown by their toString.
		alert(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	/** 确定返回 true */
	public static boolean confirm(String message) {
		return open("确认", message, null, "确定", "取消") == 0;
	}

	/** 输入用户帐号（GOTUtil.account），取消或帐号为空返回 false */
	public static boolean ChoseUser() {
		String[] account = { GOTUtil.account };
		// The dialog is prefilled with the current account; cancel, closing or a blank entry
		// leaves GOTUtil.account unchanged.
		if (open("选择用户", "用户帐号：", account, "确定", "取消") != 0 || StringUtils.isBlank(account[0])) {
			return false;
		}
		GOTUtil.account = account[0].trim();
		return true;
	}

	/**
	 * 模态对话框，返回按下的按钮序号，关闭窗口为 -1；input 不为空时带一个输入框，结果写回 input[0]
	 */
	public static int open(String title, String message, String[] input, String... buttons) {
		Shell dialog = new Shell(shell != null && !shell.isDisposed() ? shell : null, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		dialog.setText(title);
		// One grid column per button, so the label and input span all columns and the buttons
		// share one row.
		dialog.setLayout(new GridLayout(buttons.length, true));
		Label label = new Label(dialog, SWT.WRAP);
		label.setText(message);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, buttons.length, 1);
		// Label width is its natural width clamped to 240..480 pixels, e.g. 100 becomes 240 and
		// 900 becomes 480 with wrapping.
		data.widthHint = Math.min(Math.max(label.computeSize(SWT.DEFAULT, SWT.DEFAULT).x, 240), 480);
		label.setLayoutData(data);
		Text text = null;
		if (input != null) {
			text = new Text(dialog, SWT.BORDER);
			text.setText(input[0] == null ? "" : input[0]);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, buttons.length, 1));
		}
		// Stays -1 when the window is closed without a button.
		int[] result = { -1 };
		for (int i = 0; i < buttons.length; i++) {
			Button button = new Button(dialog, SWT.PUSH);
			button.setText(buttons[i]);
			button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			int index = i;
			Text inputText = text;
			button.addListener(SWT.Selection, e -> {
				result[0] = index;
				if (inputText != null) {
					// Input is written back on any button press, including cancel buttons.
					input[0] = inputText.getText();
				}
				dialog.dispose();
			});
			// The first button is the default, so Enter picks index 0.
			if (i == 0) {
				dialog.setDefaultButton(button);
			}
		}
		dialog.pack();
		// Centers the dialog on its parent shell.
		if (dialog.getParent() != null) {
			Rectangle p = dialog.getParent().getBounds();
			dialog.setLocation(p.x + (p.width - dialog.getSize().x) / 2, p.y + (p.height - dialog.getSize().y) / 2);
		}
		Display display = dialog.getDisplay();
		dialog.open();
		// Nested event loop: open returns only after a button or the close box disposes the
		// dialog.
		while (!dialog.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result[0];
	}

	/** 安全模式：引用错误、数据库错误、重复ID */
	public static void showsoftView(List<Map<String, Object>> ref, List<Map<String, Object>> db, Map<String, Object> duplicate) {
		List<String[]> rows = new ArrayList<String[]>();
		// String.valueOf turns a missing errorInfo into "null"; the entity and property columns
		// concatenate map values the same way.
		for (Map<String, Object> m : ref) {
			rows.add(new String[] { "引用错误", m.get("EntityName") + "(" + m.get("entityId") + ")", m.get("nodeType") + "." + m.get("propertyName"),
					String.valueOf(m.get("errorInfo")) });
		}
		for (Map<String, Object> m : db) {
			rows.add(new String[] { "数据库", m.get("EntityName") + "(" + m.get("entityId") + ")", "", String.valueOf(m.get("errorInfo")) });
		}
		for (Map.Entry<String, Object> m : duplicate.entrySet()) {
			rows.add(new String[] { "重复ID", m.getKey(), "", String.valueOf(m.getValue()) });
		}
		showTable("安全模式", new String[] { "类型", "实体", "属性", "错误信息" }, rows);
	}

	/** 非模态的列表窗口：表头 columns，每行一个 rows 的元素 */
	public static void showTable(String title, String[] columns, List<String[]> rows) {
		// Non-modal: returns right after opening, with columns sized to their content.
		Shell view = new Shell(shell, SWT.SHELL_TRIM);
		view.setText(title);
		view.setLayout(new FillLayout());
		Table table = new Table(view, SWT.BORDER | SWT.FULL_SELECTION);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		for (String column : columns) {
			new TableColumn(table, SWT.NONE).setText(column);
		}
		for (String[] row : rows) {
			new TableItem(table, SWT.NONE).setText(row);
		}
		for (TableColumn column : table.getColumns()) {
			column.pack();
		}
		view.setSize(800, 300);
		view.open();
	}
}
