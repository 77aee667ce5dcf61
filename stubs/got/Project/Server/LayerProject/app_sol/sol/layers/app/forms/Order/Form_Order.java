// Sample source (stubs/got): the class of form sol.Order of solution sol.
package sol.layers.app.forms.Order;

import dravedor.erp.layers.sys.classes.FormBase;

public class Form_Order extends FormBase {

	@Override
	public void init() {
		super.init();
	}
}
