// skeleton until issue 7
package info.dravedor.got.tool;

import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Shell;

public class ExportDictionary extends Dialog {
	public ExportDictionary(Shell parent, int style) {
		super(parent, style);
	}

	public Object open() {
		return null;
	}
}
