/*
 * Stand-in for the ERP platform: how a extension is deployed (editable sources or a binary package).
 */
package dravedor.erp.framework.core.extension;

public enum SolutionExtensionDeploymentMode {
	Source, Package
}
