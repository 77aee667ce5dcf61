/*
 * Stand-in for the designer server: start loads the GOT of <basePath>/layers (GOTService) and
 * registers the services the designer asks the ObjectContainer for; stop forgets the model. The
 * LayerService stays registered over a restart, so that a chosen current layer survives the reload
 * that follows switching it.
 */
package dravedor.designer.core;

import java.io.File;

import dravedor.designer.got.GOTManager;
import dravedor.designer.services.DatabaseService;
import dravedor.designer.services.GOTService;
import dravedor.designer.services.LayerService;
import dravedor.designer.services.ResolverService;
import dravedor.erp.framework.core.ObjectContainer;

public class DesignerServer {
	public enum State {
		STOPPED, STARTED
	}

	private static volatile State state = State.STOPPED;

	public static State getState() {
		return state;
	}

	public static synchronized void start(String basePath) throws Exception {
		File home = new File(basePath);
		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		layerService.resolve(new File(home, "layers").getPath());
		DatabaseService databaseService = new DatabaseService(home);
		ObjectContainer.register(GOTService.class, new GOTService(layerService, databaseService));
		ObjectContainer.register(DatabaseService.class, databaseService);
		ObjectContainer.register(ResolverService.class, new ResolverService(home));
		ObjectContainer.register(GOTManager.class, new GOTManager());
		state = State.STARTED;
	}

	public static synchronized void stop() {
		state = State.STOPPED;
		ObjectContainer.remove(GOTService.class);
		ObjectContainer.remove(DatabaseService.class);
		ObjectContainer.remove(ResolverService.class);
		ObjectContainer.remove(GOTManager.class);
	}
}
