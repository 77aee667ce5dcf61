/*
 * Stand-in for the ERP platform's solution resolver: every folder <home>/layers/app/<solution>
 * holding a solution.xml, in name order.
 */
package dravedor.erp.framework.core.solution;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dravedor.erp.framework.core.EntityDocuments;

public class SolutionResolver {

	public List<SolutionDefinition> resolveSolutions(String appDir) throws IOException {
		File[] dirs = new File(appDir).listFiles(f -> new File(f, "solution.xml").isFile());
		List<SolutionDefinition> solutions = new ArrayList<>();
		if (dirs != null) {
			Arrays.sort(dirs);
			for (File dir : dirs) {
				solutions.add(new SolutionDefinition(dir, EntityDocuments.readRoot(new File(dir, "solution.xml"))));
			}
		}
		return solutions;
	}
}
