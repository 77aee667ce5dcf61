package info.dravedor.got.tool;

import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.GOTUtil;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 用户编辑：修改保存时记入 CreatedBy/ModifiedBy 的用户帐号（GOTUtil.account）
 */
public class UserEidtForm extends Dialog {

	protected Object result;
	protected Shell shell;
	private Text text_account;

	public UserEidtForm(Shell parent, int style) {
		super(parent, style);
		setText("用户编辑");
	}

	/**
	 * Blocks until the dialog closes; returns the new account, or null when cancelled.
	 */
	public Object open() {
		createContents();
		shell.open();
		shell.layout();
		Display display = getParent().getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		return result;
	}

	private void createContents() {
		shell = new Shell(getParent(), getStyle());
		shell.setText(getText());
		shell.setLayout(new GridLayout(3, false));

		Label label = new Label(shell, SWT.NONE);
		label.setText("用户帐号：");
		text_account = new Text(shell, SWT.BORDER);
		GridData gd_text = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		gd_text.widthHint = 220;
		text_account.setLayoutData(gd_text);
		text_account.setText(GOTUtil.account);
		text_account.selectAll();

		new Label(shell, SWT.NONE);
		Button button_ok = new Button(shell, SWT.NONE);
		button_ok.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		button_ok.setText("确定");
		button_ok.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				String account = text_account.getText().trim();
				if (StringUtils.isBlank(account)) {
					GOTMessageDialog.alert("用户帐号不能为空");
					return;
				}
				GOTUtil.account = account;
				result = account;
				shell.dispose();
			}
		});
		Button button_cancel = new Button(shell, SWT.NONE);
		button_cancel.setText("取消");
		button_cancel.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				shell.dispose();
			}
		});
		shell.setDefaultButton(button_ok);
		shell.pack();
		Rectangle p = getParent().getBounds();
		shell.setLocation(p.x + (p.width - shell.getSize().x) / 2, p.y + (p.height - shell.getSize().y) / 2);
	}
}
