/*
 * Stand-in for the ERP platform's layer definition: one folder <home>/layers/<layer> with its
 * layer.xml (<layer name version deploymentMode lowerLayer binaryDir/>) and its entity files
 * <EntityType>/<entity name>.xml. The bottom layer names Dravedor_ERP_No_More_Layer as lowerLayer.
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.util.Map;

import org.dom4j.Element;

import dravedor.erp.gotmodel.core.EntityType;

public class LayerDefination {
	public static final String NO_MORE_LAYER = "Dravedor_ERP_No_More_Layer";

	private final File layerDir;
	private final String layerName;
	private final String layerVersion;
	private final String lowerLayer;
	private final LayerDeploymentMode deploymentMode;
	private final String layerBinaryDir;

	public LayerDefination(File layerDir, Element layer) {
		this.layerDir = layerDir;
		this.layerName = layer.attributeValue("name", layerDir.getName());
		this.layerVersion = layer.attributeValue("version");
		this.lowerLayer = layer.attributeValue("lowerLayer", NO_MORE_LAYER);
		this.deploymentMode = LayerDeploymentMode.valueOf(layer.attributeValue("deploymentMode", "Source"));
		this.layerBinaryDir = new File(layerDir, layer.attributeValue("binaryDir", "bin")).getAbsolutePath();
	}

	public String getLayerName() {
		return layerName;
	}

	public String getLayerVersion() {
		return layerVersion;
	}

	public String getLowerLayer() {
		return lowerLayer;
	}

	public LayerDeploymentMode getDeploymentMode() {
		return deploymentMode;
	}

	public String getLayerBinaryDir() {
		return layerBinaryDir;
	}

	public File getLayerDir() {
		return layerDir;
	}

	/** Entity id to XML text of this layer's entities of that type, read from disk on each call. */
	public Map<String, String> getEntityDocumentMap(EntityType type) {
		return EntityDocuments.read(layerDir, type);
	}

	public File getEntityFile(EntityType type, String entityName) {
		return EntityDocuments.file(layerDir, type, entityName);
	}
}
