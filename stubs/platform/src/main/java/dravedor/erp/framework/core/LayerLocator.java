/*
 * Stand-in for the ERP platform's source locator of a plain layer. Java sources live under
 * <home>/Project/Server/LayerProject: layer_<layer>, app_<solution>, plg_<plugin> and
 * ext_<solution>, each holding the package folders (e.g. layer_sys/dravedor/erp/layers/sys/tables,
 * app_sol/sol/layers/app/tables), as BaseAnalysis.getJavaContent reads them.
 */
package dravedor.erp.framework.core;

import java.io.File;

public class LayerLocator {

	public File getLayerSourceDir(String layerName) {
		return new File(EntityDocuments.projectDir(), "layer_" + layerName);
	}
}
