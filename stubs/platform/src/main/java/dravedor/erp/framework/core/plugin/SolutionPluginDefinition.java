/*
 * Stand-in for the ERP platform's solution plugin definition: one folder <home>/layers/plg/<plugin>
 * with plugin.xml (<plugin name solution solutionVersion deploymentMode binaryDir> with
 * <layerDependency name version/> children), its own entity files <EntityType>/<entity name>.xml and
 * its parts of the host solution's entities solution/<EntityType>/<entity name>.xml.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import dravedor.erp.framework.core.EntityDocuments;
import dravedor.erp.framework.core.LayerDependency;
import dravedor.erp.gotmodel.core.EntityType;

public class SolutionPluginDefinition {
	private final File pluginDir;
	private final String name;
	private final String solutionName;
	private final String solutionVersion;
	private final SolutionPluginDeploymentMode deploymentMode;
	private final String pluginBinaryDir;
	private final List<LayerDependency> layerDependencies;

	public SolutionPluginDefinition(File pluginDir, Element plugin) {
		this.pluginDir = pluginDir;
		this.name = plugin.attributeValue("name", pluginDir.getName());
		this.solutionName = plugin.attributeValue("solution");
		this.solutionVersion = plugin.attributeValue("solutionVersion");
		this.deploymentMode = SolutionPluginDeploymentMode.valueOf(plugin.attributeValue("deploymentMode", "Source"));
		this.pluginBinaryDir = new File(pluginDir, plugin.attributeValue("binaryDir", "bin")).getAbsolutePath();
		this.layerDependencies = LayerDependency.read(plugin);
	}

	public String getName() {
		return name;
	}

	public String getSolutionName() {
		return solutionName;
	}

	/** The host solution version this plugin needs at least. */
	public String getSolutionVersion() {
		return solutionVersion;
	}

	public List<LayerDependency> getSolutionPluginLayerDependencies() {
		return layerDependencies;
	}

	public SolutionPluginDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public String getPluginBinaryDir() {
		return pluginBinaryDir;
	}

	public File getPluginDir() {
		return pluginDir;
	}

	public Map<String, String> getEntityDocumentMap(EntityType type) {
		return EntityDocuments.read(pluginDir, type);
	}

	public Map<String, String> getSolutionEntityDocuments(EntityType type) {
		return EntityDocuments.read(new File(pluginDir, "solution"), type);
	}
}
