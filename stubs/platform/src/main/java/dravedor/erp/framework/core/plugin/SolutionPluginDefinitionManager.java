/*
 * Stand-in for the ERP platform's plugin registry: the plugins of <home>/layers/plg
 * (FrameworkEnvironment.getDravedorDir()), read once per home through the SolutionPluginResolver.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dravedor.erp.framework.core.EntityDocuments;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

public class SolutionPluginDefinitionManager {
	private final Map<File, List<SolutionPluginDefinition>> plugins = new ConcurrentHashMap<>();

	/** The plugin of that name, or null. */
	public SolutionPluginDefinition getSolutionPlugin(String solutionPluginName) {
		List<SolutionPluginDefinition> list = plugins.computeIfAbsent(EntityDocuments.layersDir(), dir -> {
			try {
				return ObjectContainer.getInstance(SolutionPluginResolver.class)
						.resolveSolutionPlugins(new File(dir, "plg").getAbsolutePath());
			} catch (IOException e) {
				throw new ERPException("插件定义读取错误", e);
			}
		});
		return list.stream().filter(p -> p.getName().equals(solutionPluginName)).findFirst().orElse(null);
	}
}
