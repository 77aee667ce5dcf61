/*
 * Stand-in: plays the Eclipse view host of the designer, which gives ConfigComposite a Shell with a
 * FormLayout and runs the event loop.
 */
package dravedor.host;

import info.dravedor.got.ui.ConfigComposite;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DesignerView {

	public static void main(String[] args) {
		// the host's log: the designer writes RefGOTPrint and its errors through log4j
		BasicConfigurator.configure();
		Display display = new Display();
		Shell shell = new Shell(display);
		shell.setText("GOT Designer");
		shell.setLayout(new FormLayout());
		new ConfigComposite(shell, SWT.NONE);
		shell.setSize(1200, 800);
		shell.open();
		while (!shell.isDisposed()) {
			// as the workbench does, what a listener throws is logged and the loop goes on
			try {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			} catch (Throwable t) {
				Logger.getLogger(DesignerView.class).error(t.getMessage(), t);
			}
		}
		display.dispose();
	}
}
