// skeleton until issue 7
package dravedor.gdt.designer.core.got.validate;

import org.eclipse.swt.widgets.Button;

public class DoMerge {
	public static void refGOTPrint() {
	}

	public static void modifyDim() {
	}

	public static void synchronizeColumnOrder() {
	}

	public static void doMatchingTips(Button b) {
	}

	public static void doMatching(Button b) {
	}

	public static void doSaveAll() {
	}
}
