/*
 * Stand-in for the designer server's GOT manager: the loaded entities (GOTService) by id.
 */
package dravedor.designer.got;

import org.dom4j.Element;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.services.GOTService;
import dravedor.erp.framework.core.ObjectContainer;

public class GOTManager {

	public Element getEntity(String entityId) {
		return ObjectContainer.getInstance(GOTService.class).getEntity(entityId);
	}

	/** null when no entity has that id. */
	public EntityNode getEntityNode(String entityId) {
		Element entity = getEntity(entityId);
		return entity == null ? null : new EntityNode(entity);
	}
}
