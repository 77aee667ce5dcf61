// Sample source (stubs/got): the class of data source Order of form sol.Order.
package sol.layers.app.forms.Order.datasource;

import dravedor.erp.layers.sys.classes.DataSourceBase;

public class Form_Order_DataSource_Order extends DataSourceBase {

	@Override
	public boolean validateWrite() {
		return super.validateWrite();
	}

	public void checkOrderNo(String orderNo) {
	}
}
