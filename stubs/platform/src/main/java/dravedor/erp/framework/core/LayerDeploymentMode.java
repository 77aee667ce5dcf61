/*
 * Stand-in for the ERP platform: how a layer is deployed (editable sources or a binary package).
 */
package dravedor.erp.framework.core;

public enum LayerDeploymentMode {
	Source, Package
}
