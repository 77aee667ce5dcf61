/*
 * Stand-in for the ERP platform's layer resolver: every folder <root>/<layer> holding a layer.xml
 * is a layer (app, plg and ext are layers too; their solutions, plugins and extensions are read by
 * their own resolvers). The layers are chained by lowerLayer and returned top layer first.
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LayerResolver {

	public List<LayerDefination> resolveLayers(String layersRootDir) throws IOException {
		File[] dirs = new File(layersRootDir).listFiles(f -> new File(f, "layer.xml").isFile());
		if (dirs == null) {
			throw new IOException("层定义目录不存在：" + layersRootDir);
		}
		Map<String, LayerDefination> layers = new LinkedHashMap<>();
		for (File dir : dirs) {
			LayerDefination layer = new LayerDefination(dir, EntityDocuments.readRoot(new File(dir, "layer.xml")));
			layers.put(layer.getLayerName(), layer);
		}
		List<String> tops = new ArrayList<>(layers.keySet());
		layers.values().forEach(layer -> tops.remove(layer.getLowerLayer()));
		if (layers.size() > 0 && tops.size() != 1) {
			throw new IOException("层链不唯一：" + tops);
		}
		List<LayerDefination> chain = new ArrayList<>();
		for (LayerDefination layer = layers.isEmpty() ? null : layers.get(tops.get(0)); layer != null
				&& !chain.contains(layer); layer = layers.get(layer.getLowerLayer())) {
			chain.add(layer);
		}
		return chain;
	}
}
