/*
 * Stand-in for the designer server's layer service: the layer chain of the home (bottom first,
 * e.g. [sys, obj, app]) and the layer the designer works in, with its solution or plugin. The
 * default is app with its first solution when the chain has app, else the top layer.
 */
package dravedor.designer.services;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.gotmodel.core.EntityType;

public class LayerService {
	/**
	 * One folder of entity files: a plain layer (owner null), a solution of app, a plugin of plg
	 * (twice: its own entities, then its "solution" parts of host-solution entities) or an
	 * extension of ext (owner = solution or plugin name).
	 */
	public record Level(String layer, String owner, File dir, Function<EntityType, Map<String, String>> documents) {
	}

	private final List<Level> levels = new ArrayList<>();
	private final List<String> layers = new ArrayList<>();
	private String layersDir;
	private String currentLayer;
	private String currentSolution;
	private String currentPlugin;

	/** Reads the chain of layersDir; the current layer is kept while the chain still has it. */
	public synchronized void resolve(String layersDir) throws IOException {
		this.layersDir = layersDir;
		levels.clear();
		layers.clear();
		for (LayerDefination layer : ObjectContainer.getInstance(LayerResolver.class).resolveLayers(layersDir)) {
			String name = layer.getLayerName();
			String dir = layer.getLayerDir().getPath();
			List<Level> own = new ArrayList<>();
			if ("app".equals(name)) {
				for (SolutionDefinition s : ObjectContainer.getInstance(SolutionResolver.class).resolveSolutions(dir)) {
					own.add(new Level(name, s.getSolutionName(), s.getSolutionDir(), s::getEntityDocumentMap));
				}
			} else if ("plg".equals(name)) {
				for (SolutionPluginDefinition p : ObjectContainer.getInstance(SolutionPluginResolver.class).resolveSolutionPlugins(dir)) {
					own.add(new Level(name, p.getName(), p.getPluginDir(), p::getEntityDocumentMap));
					own.add(new Level(name, p.getName(), new File(p.getPluginDir(), "solution"), p::getSolutionEntityDocuments));
				}
			} else if ("ext".equals(name)) {
				for (SolutionExtensionDefinition e : ObjectContainer.getInstance(SolutionExtensionResolver.class).resolveSolutionExtensions(dir)) {
					own.add(new Level(name, e.getSolutionName(), e.getExtensionDir(), e::getEntityDocumentMap));
				}
			} else {
				own.add(new Level(name, null, layer.getLayerDir(), layer::getEntityDocumentMap));
			}
			// the resolver gives the top layer first
			layers.add(0, name);
			levels.addAll(0, own);
		}
		if (!layers.contains(currentLayer)) {
			// the developer's layer: a plain layer named by the system property dravedor.layer, else app
			String chosen = System.getProperty("dravedor.layer");
			boolean plain = layers.contains(chosen) && !Arrays.asList("app", "plg", "ext").contains(chosen);
			currentLayer = plain ? chosen : layers.contains("app") ? "app" : layers.isEmpty() ? null : layers.get(layers.size() - 1);
			currentSolution = "app".equals(currentLayer) ? levels.stream().filter(l -> "app".equals(l.layer())).map(Level::owner).findFirst().orElse(null) : null;
			currentPlugin = null;
		}
	}

	/** Bottom first. */
	public synchronized List<Level> getLevels() {
		return new ArrayList<>(levels);
	}

	/** The folder entities of the current layer are written to (a plugin's own folder in plg). */
	public synchronized File getCurrentLayerDir() {
		String owner = "plg".equals(currentLayer) ? currentPlugin : "app".equals(currentLayer) || "ext".equals(currentLayer) ? currentSolution : null;
		for (Level level : levels) {
			if (level.layer().equals(currentLayer) && (level.owner() == null || level.owner().equals(owner))) {
				return level.dir();
			}
		}
		return owner == null ? new File(layersDir, currentLayer) : new File(new File(layersDir, currentLayer), owner);
	}

	public synchronized String getCurrentLayer() {
		return currentLayer;
	}

	public synchronized String getCurrentSolutionName() {
		return currentSolution;
	}

	public synchronized String getCurrentSolutionPluginName() {
		return currentPlugin;
	}

	/** Bottom to top. */
	public synchronized List<String> getLayers() {
		return new ArrayList<>(layers);
	}

	public synchronized void setCurrentLayer(String layer, String solution, String plugin) {
		currentLayer = layer;
		currentSolution = solution;
		currentPlugin = plugin;
	}
}
