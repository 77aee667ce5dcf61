// Sample source (stubs/got): base class of the form data sources' classes.
package dravedor.erp.layers.sys.classes;

public class DataSourceBase {

	public void active() {
	}

	public boolean validateWrite() {
		return true;
	}

	public void fieldModified(String fieldName, int row) {
	}
}
