/*
 * Stand-in for the ERP platform's solution extension definition: one folder
 * <home>/layers/ext/<solution> with extension.xml (<extension solution deploymentMode binaryDir/>)
 * and its entity files <EntityType>/<entity name>.xml.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.util.Map;

import org.dom4j.Element;

import dravedor.erp.framework.core.EntityDocuments;
import dravedor.erp.gotmodel.core.EntityType;

public class SolutionExtensionDefinition {
	private final File extensionDir;
	private final String solutionName;
	private final SolutionExtensionDeploymentMode deploymentMode;
	private final String extensionBinaryDir;

	public SolutionExtensionDefinition(File extensionDir, Element extension) {
		this.extensionDir = extensionDir;
		this.solutionName = extension.attributeValue("solution", extensionDir.getName());
		this.deploymentMode = SolutionExtensionDeploymentMode.valueOf(extension.attributeValue("deploymentMode", "Source"));
		this.extensionBinaryDir = new File(extensionDir, extension.attributeValue("binaryDir", "bin")).getAbsolutePath();
	}

	public String getSolutionName() {
		return solutionName;
	}

	public SolutionExtensionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public String getExtensionBinaryDir() {
		return extensionBinaryDir;
	}

	public File getExtensionDir() {
		return extensionDir;
	}

	public Map<String, String> getEntityDocumentMap(EntityType type) {
		return EntityDocuments.read(extensionDir, type);
	}
}
