// skeleton until issue 7
package info.dravedor.got.tool;

import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

public class UserEidtForm extends Dialog {
	public UserEidtForm(Shell parent, int style) {
		super(parent, style);
	}

	public Object open() {
		return null;
	}
}
