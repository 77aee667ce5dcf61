/*
 * Stand-in for the ERP platform's layer registry: the layers of <home>/layers
 * (FrameworkEnvironment.getDravedorDir()), read through the LayerResolver.
 */
package dravedor.erp.framework.core;

import java.io.IOException;

import dravedor.erp.framework.exception.ERPException;

public class LayerDefinationManager {

	/** The layer of that name, or null. */
	public LayerDefination getLayer(String layerName) {
		try {
			for (LayerDefination layer : ObjectContainer.getInstance(LayerResolver.class)
					.resolveLayers(EntityDocuments.layersDir().getAbsolutePath())) {
				if (layer.getLayerName().equals(layerName)) {
					return layer;
				}
			}
			return null;
		} catch (IOException e) {
			throw new ERPException("层定义读取错误", e);
		}
	}
}
