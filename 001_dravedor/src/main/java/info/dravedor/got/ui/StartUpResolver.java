// skeleton until issue 7
package info.dravedor.got.ui;

import org.eclipse.swt.widgets.Composite;

public class StartUpResolver extends Composite {
	public StartUpResolver(Composite parent, int style) {
		super(parent, style);
	}
}
