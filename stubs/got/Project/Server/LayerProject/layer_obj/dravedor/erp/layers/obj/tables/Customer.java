// Sample source (stubs/got): the obj layer's class of table Customer.
package dravedor.erp.layers.obj.tables;

public class Customer extends dravedor.erp.layers.sys.tables.Customer {

	@Override
	public boolean validateField(String fieldName) {
		return super.validateField(fieldName) && !"Dim".equals(fieldName);
	}
}
