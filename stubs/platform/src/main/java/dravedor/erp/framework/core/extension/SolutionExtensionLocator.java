/*
 * Stand-in for the ERP platform's source locator of a solution extension:
 * <home>/Project/Server/LayerProject/ext_<solution> (layout: see LayerLocator).
 */
package dravedor.erp.framework.core.extension;

import java.io.File;

import dravedor.erp.framework.core.EntityDocuments;

public class SolutionExtensionLocator {

	public File getSolutionExtensionSourceDir(String solutionName) {
		return new File(EntityDocuments.projectDir(), "ext_" + solutionName);
	}
}
