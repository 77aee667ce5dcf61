/*
 * Stand-in for the ERP platform's source locator of a solution:
 * <home>/Project/Server/LayerProject/app_<solution> (layout: see LayerLocator).
 */
package dravedor.erp.framework.core.solution;

import java.io.File;

import dravedor.erp.framework.core.EntityDocuments;

public class SolutionLocator {

	public File getSolutionSourceDir(String solutionName) {
		return new File(EntityDocuments.projectDir(), "app_" + solutionName);
	}
}
