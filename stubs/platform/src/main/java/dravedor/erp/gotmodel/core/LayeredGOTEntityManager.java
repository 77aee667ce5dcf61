/*
 * Stand-in for the ERP platform's layered entity manager: an entity's type from its id
 * ("<digits>" or "<solution or plugin>.<digits>", the digits starting with the type code), and
 * whether an id belongs to a solution or plugin of the home (FrameworkEnvironment).
 */
package dravedor.erp.gotmodel.core;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;

public class LayeredGOTEntityManager {
	/** The two digits an entity id of each type starts with (after its "<solution>." prefix). */
	public static final Map<EntityType, String> TYPE_CODES = Map.of(EntityType.Enum, "10", EntityType.DataType, "20",
			EntityType.Table, "30", EntityType.Form, "40", EntityType.MenuItem, "50", EntityType.Menu, "60",
			EntityType.Report, "73", EntityType.Class, "80");

	/** null when the digits start with no type code. */
	public EntityType getEntityType(String entityId) {
		String digits = entityId.substring(entityId.lastIndexOf('.') + 1);
		return EntityType.stream().filter(t -> digits.startsWith(TYPE_CODES.get(t))).findFirst().orElse(null);
	}

	public boolean isSolutionEntityId(String entityId) {
		int dot = entityId.lastIndexOf('.');
		if (dot < 0) {
			return false;
		}
		String owner = entityId.substring(0, dot);
		try {
			File appDir = new File(FrameworkEnvironment.getDravedorDir(), "layers/app");
			return ObjectContainer.getInstance(SolutionResolver.class).resolveSolutions(appDir.getPath()).stream()
					.anyMatch(s -> s.getSolutionName().equals(owner))
					|| ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(owner) != null;
		} catch (IOException e) {
			throw new ERPException("解决方案定义读取错误", e);
		}
	}
}
