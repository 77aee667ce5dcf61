/*
 * Prompts for the account kept in GOTUtil.account through a GOTMessageDialog; the dialog object
 * only supplies the title.
 */
package info.dravedor.got.tool;

import info.dravedor.got.util.GOTMessageDialog;
import info.dravedor.got.util.GOTUtil;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

/**
 * 用户编辑：修改保存时记入 CreatedBy/ModifiedBy 的用户帐号（GOTUtil.account）
 */
public class UserEidtForm extends Dialog {

	public UserEidtForm(Shell parent, int style) {
		super(parent, style);
		setText("用户编辑");
	}

	/** 输入框预填当前帐号，确定时帐号不能为空，取消时不变 */
	public void open() {
		String[] account = { GOTUtil.account };
		// Repeats while open returns 0: a blank entry shows an alert and prompts again, and a
		// valid value is stored trimmed.
		while (GOTMessageDialog.open(getText(), "用户帐号：", account, "确定", "取消") == 0) {
			if (StringUtils.isNotBlank(account[0])) {
				GOTUtil.account = account[0].trim();
				return;
			}
			GOTMessageDialog.alert("用户帐号不能为空");
		}
	}
}
