/*
 * Stand-in for the ERP platform's source locator of a solution plugin:
 * <home>/Project/Server/LayerProject/plg_<plugin> (layout: see LayerLocator).
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;

import dravedor.erp.framework.core.EntityDocuments;

public class SolutionPluginLocator {

	public File getSolutionPluginSourceDir(String solutionName, String pluginName) {
		return new File(EntityDocuments.projectDir(), "plg_" + pluginName);
	}
}
