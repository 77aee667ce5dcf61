// Sample source (stubs/got): base class of the forms' classes.
package dravedor.erp.layers.sys.classes;

public class FormBase {

	public void init() {
	}

	public boolean canClose() {
		return true;
	}
}
