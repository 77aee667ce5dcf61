/*
 * Stand-in for the ERP platform's extension resolver: every folder <home>/layers/ext/<solution>
 * holding an extension.xml, in name order.
 */
package dravedor.erp.framework.core.extension;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dravedor.erp.framework.core.EntityDocuments;

public class SolutionExtensionResolver {

	public List<SolutionExtensionDefinition> resolveSolutionExtensions(String extDir) throws IOException {
		File[] dirs = new File(extDir).listFiles(f -> new File(f, "extension.xml").isFile());
		List<SolutionExtensionDefinition> extensions = new ArrayList<>();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				extensions.add(new SolutionExtensionDefinition(dir, EntityDocuments.readRoot(new File(dir, "extension.xml"))));
			}
		}
		return extensions;
	}
}
