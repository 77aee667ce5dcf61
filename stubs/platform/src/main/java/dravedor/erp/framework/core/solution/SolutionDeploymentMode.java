/*
 * Stand-in for the ERP platform: how a solution is deployed (editable sources or a binary package).
 */
package dravedor.erp.framework.core.solution;

public enum SolutionDeploymentMode {
	Source, Package
}
