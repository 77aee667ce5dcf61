/*
 * Stand-in for the ERP platform's solution definition: one folder <home>/layers/app/<solution>
 * with solution.xml (<solution name version deploymentMode binaryDir> with
 * <layerDependency name version/> children) and its entity files <EntityType>/<entity name>.xml.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import dravedor.erp.framework.core.EntityDocuments;
import dravedor.erp.framework.core.LayerDependency;
import dravedor.erp.gotmodel.core.EntityType;

public class SolutionDefinition {
	private final File solutionDir;
	private final String solutionName;
	private final String solutionVersion;
	private final SolutionDeploymentMode deploymentMode;
	private final String solutionBinaryDir;
	private final List<LayerDependency> layerDependencies;

	public SolutionDefinition(File solutionDir, Element solution) {
		this.solutionDir = solutionDir;
		this.solutionName = solution.attributeValue("name", solutionDir.getName());
		this.solutionVersion = solution.attributeValue("version");
		this.deploymentMode = SolutionDeploymentMode.valueOf(solution.attributeValue("deploymentMode", "Source"));
		this.solutionBinaryDir = new File(solutionDir, solution.attributeValue("binaryDir", "bin")).getAbsolutePath();
		this.layerDependencies = LayerDependency.read(solution);
	}

	public String getSolutionName() {
		return solutionName;
	}

	public String getSolutionVersion() {
		return solutionVersion;
	}

	public List<LayerDependency> getLayerDependencies() {
		return layerDependencies;
	}

	public SolutionDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public String getSolutionBinaryDir() {
		return solutionBinaryDir;
	}

	public File getSolutionDir() {
		return solutionDir;
	}

	public Map<String, String> getEntityDocumentMap(EntityType type) {
		return EntityDocuments.read(solutionDir, type);
	}
}
