/*
 * Stand-in for the designer server's layer-chain context: the solution plugin of the layer the
 * designer currently works in (LayerService).
 */
package dravedor.designer.core;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;

public class LayerChainContext {

	public static String getCurrentSolutionPluginName() {
		return ObjectContainer.getInstance(LayerService.class).getCurrentSolutionPluginName();
	}
}
