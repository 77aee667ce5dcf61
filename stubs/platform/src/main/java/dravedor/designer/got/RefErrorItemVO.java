/*
 * Stand-in for the designer server's reference error: a Property whose refentityid names no
 * loaded entity, or whose refinnerid names no node of that entity.
 */
package dravedor.designer.got;

public class RefErrorItemVO {
	private final String entityId;
	private final String errorInfo;
	private final String innerId;
	private final String nodeType;
	private final String propertyName;
	private final String entityName;
	private final String innerName;
	private final String entityType;

	/**
	 * @param entityId     id of the entity holding the property
	 * @param errorInfo    the message
	 * @param innerId      the refinnerid, or null
	 * @param nodeType     tag of the node holding the property
	 * @param propertyName Name of the property
	 * @param entityName   name of the entity holding the property
	 * @param innerName    Value of the property (the name of the referenced element)
	 * @param entityType   EntityType of the referenced id, or null
	 */
	public RefErrorItemVO(String entityId, String errorInfo, String innerId, String nodeType, String propertyName,
			String entityName, String innerName, String entityType) {
		this.entityId = entityId;
		this.errorInfo = errorInfo;
		this.innerId = innerId;
		this.nodeType = nodeType;
		this.propertyName = propertyName;
		this.entityName = entityName;
		this.innerName = innerName;
		this.entityType = entityType;
	}

	public String getEntityId() {
		return entityId;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public String getInnerId() {
		return innerId;
	}

	public String getNodeType() {
		return nodeType;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getInnerName() {
		return innerName;
	}

	public String getEntityType() {
		return entityType;
	}
}
