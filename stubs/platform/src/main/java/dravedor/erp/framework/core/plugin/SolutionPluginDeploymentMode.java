/*
 * Stand-in for the ERP platform: how a plugin is deployed (editable sources or a binary package).
 */
package dravedor.erp.framework.core.plugin;

public enum SolutionPluginDeploymentMode {
	Source, Package
}
