// Sample source (stubs/got): the sys layer's class of table Customer.
package dravedor.erp.layers.sys.tables;

public class Customer {
	protected String code;

	public void insert() {
	}

	public boolean validateField(String fieldName) {
		return fieldName != null;
	}

	protected void initValue(String fieldName, Object value) {
	}
}
