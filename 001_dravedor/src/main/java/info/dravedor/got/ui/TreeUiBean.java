/*
 * Opens a separate window holding its own TreeUi over a list of entities, registered in
 * FormDataSyn.treeUis so edits made in other trees reach it. The window and its TreeUi refer to
 * each other: closing the window disposes the TreeUi, and TreeUi.dispose closes the window.
 */
package info.dravedor.got.ui;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.FormDataSyn;
import info.dravedor.got.util.GOTMessageDialog;

import java.util.Collections;
import java.util.List;

import org.dom4j.Element;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Tree;

/**
 * 在新窗口中打开的树：未保存的实体（双击未保存信息）或一个实体（右键 NewWindow），修改与主界面同步
 */
public class TreeUiBean {
	public Shell shell;
	public Label text_op_info;
	public TreeUi treeUi;

	public TreeUiBean() {
		// Shows the entities GotXmlDto currently reports as unsaved.
		this(GotXmlDto.getInstance().getUnsaved());
	}

	public TreeUiBean(Element entity) {
		this(Collections.singletonList(entity));
	}

	public TreeUiBean(List<Element> entities) {
		shell = new Shell(GOTMessageDialog.shell, SWT.SHELL_TRIM);
		shell.setText("GOT");
		shell.setLayout(new FormLayout());
		// The sash fills the shell with 5-pixel margins and leaves 25 pixels at the bottom for the
		// status label, placed 3 pixels below it.
		SashForm sash = new SashForm(shell, SWT.HORIZONTAL);
		FormData data = new FormData();
		data.top = new FormAttachment(0, 5);
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -5);
		data.bottom = new FormAttachment(100, -25);
		sash.setLayoutData(data);
		Tree tree = new Tree(sash, SWT.BORDER | SWT.H_SCROLL | SWT.MULTI | SWT.FULL_SELECTION);
		Table table = new Table(sash, SWT.BORDER | SWT.FULL_SELECTION | SWT.V_SCROLL | SWT.MULTI);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		new TableColumn(table, SWT.NONE).setText("Name");
		new TableColumn(table, SWT.NONE).setText("Value");
		text_op_info = new Label(shell, SWT.NONE);
		text_op_info.setForeground(shell.getDisplay().getSystemColor(SWT.COLOR_RED));
		data = new FormData();
		data.top = new FormAttachment(sash, 3);
		data.left = new FormAttachment(0, 5);
		data.right = new FormAttachment(100, -5);
		text_op_info.setLayoutData(data);
		treeUi = new TreeUi(tree, table, entities);
		// The back link lets TreeUi.dispose close this window.
		treeUi.treeUiBean = this;
		FormDataSyn.treeUis.add(treeUi);
		shell.addListener(SWT.Dispose, e -> {
			// Clearing the back link first keeps TreeUi.dispose from disposing the shell that is
			// already being disposed.
			treeUi.treeUiBean = null;
			treeUi.dispose();
		});
		// Opens 60 pixels right of and below the main shell, 800 by 500 pixels.
		shell.setBounds(GOTMessageDialog.shell.getBounds().x + 60, GOTMessageDialog.shell.getBounds().y + 60, 800, 500);
		shell.open();
	}
}
