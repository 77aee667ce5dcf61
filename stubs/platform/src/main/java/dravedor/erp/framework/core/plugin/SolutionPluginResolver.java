/*
 * Stand-in for the ERP platform's plugin resolver: every folder <home>/layers/plg/<plugin> holding
 * a plugin.xml, in name order.
 */
package dravedor.erp.framework.core.plugin;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dravedor.erp.framework.core.EntityDocuments;

public class SolutionPluginResolver {

	public List<SolutionPluginDefinition> resolveSolutionPlugins(String plgDir) throws IOException {
		File[] dirs = new File(plgDir).listFiles(f -> new File(f, "plugin.xml").isFile());
		List<SolutionPluginDefinition> plugins = new ArrayList<>();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				plugins.add(new SolutionPluginDefinition(dir, EntityDocuments.readRoot(new File(dir, "plugin.xml"))));
			}
		}
		return plugins;
	}
}
