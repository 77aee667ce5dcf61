/*
 * Shows a progress shell, runs LoadXmlCore.init on a worker thread and pumps UI events until it
 * ends. Success is judged by whether any TreeUi was registered. On success the shell closes and
 * the config composite is shown and enabled; on failure a close button is added and the method
 * waits. setProgressBar and setShellText can be called from any thread.
 */
package info.dravedor.got.tool;

import info.dravedor.got.ui.ConfigComposite;
import info.dravedor.got.ui.LoadXmlCore;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;

/**
 * 启动加载的进度框：open 在后台线程里执行 LoadXmlCore.init，加载结束前不返回
 */
public class LoadXMLAndBulidTree extends Dialog {
	private Shell shell;
	private Label label;
	private ProgressBar progressBar;

	public LoadXMLAndBulidTree(Shell parent, int style) {
		super(parent, style);
	}

	public Object open(Tree tree, Table table) {
		Display display = getParent().getDisplay();
		shell = new Shell(getParent(), getStyle() | SWT.APPLICATION_MODAL);
		shell.setText("启动加载");
		shell.setLayout(new GridLayout(1, false));
		label = new Label(shell, SWT.NONE);
		label.setText("正在启动设计器");
		label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		progressBar = new ProgressBar(shell, SWT.SMOOTH);
		progressBar.setLayoutData(new GridData(360, SWT.DEFAULT));
		shell.pack();
		Rectangle p = getParent().getBounds();
		shell.setLocation(p.x + (p.width - shell.getSize().x) / 2, p.y + (p.height - shell.getSize().y) / 2);
		shell.open();
		// A one-element array lets the lambda set the flag. The flag is set through asyncExec on
		// the UI thread that reads it below, and the finally block ends the loop even when init
		// throws.
		boolean[] end = { false };
		new Thread(() -> {
			try {
				LoadXmlCore.init(tree, table);
			} finally {
				display.asyncExec(() -> end[0] = true);
			}
		}, "LoadXMLAndBulidTree").start();
		while (!end[0]) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		if (FormDataSyn.treeUis.isEmpty()) {
			// 加载失败：进度框留着显示“加载配置错误”，关闭后返回
			Button close = new Button(shell, SWT.PUSH);
			close.setText("关闭");
			close.addListener(SWT.Selection, e -> shell.dispose());
			shell.setDefaultButton(close);
			shell.pack();
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} else {
			shell.dispose();
			ConfigComposite.configComposite.setVisible(true);
			ConfigComposite.configComposite.buttonEnable(true);
			ConfigComposite.configComposite.button_restart.setEnabled(true);
		}
		return null;
	}

	public void setProgressBar(int percent) {
		// asyncExec hands the update to the UI thread; the dispose check covers updates that
		// arrive after the shell has closed.
		Display.getDefault().asyncExec(() -> {
			if (!progressBar.isDisposed()) {
				progressBar.setSelection(percent);
			}
		});
	}

	public void setShellText(String text) {
		Display.getDefault().asyncExec(() -> {
			if (!shell.isDisposed()) {
				shell.setText(text);
				label.setText(text);
			}
		});
	}
}
