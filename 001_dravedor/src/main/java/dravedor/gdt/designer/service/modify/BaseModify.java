/*
 * Replays upgrade modification items, given as dom4j XML, onto the source GOT model, taking the
 * new content from the target model. modify walks each entity element and its Item children, skips
 * Notify-level items, and doModifyItem dispatches on modifyType to one overridable apply method
 * per change kind. Most apply methods edit the source entity only when its modified layer is
 * source-deployed, then call applyModifier. Otherwise they accept the change without editing when
 * the target model knows the modified layer, and throw ERPException when it does not.
 * originalTargetGOT serves applyMergeNodeModify as the pre-upgrade baseline.
 */
package dravedor.gdt.designer.service.modify;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerLocator;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionLocator;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginLocator;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionLocator;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.GOTXMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Base for per-entity-type modifiers: subclasses name the type they handle through
 * getSupportEntityType, which is used here only for the timing log, and may override any of the
 * protected apply methods. Most apply methods write their edits into entities of sourceGOT and
 * read new content from targetGOT.
 */
public abstract class BaseModify implements Modify {
	protected final Logger log = Logger.getLogger(getClass());
	/**
	 * Model that receives the edits; reference searches through getRefEntityPropertys and
	 * getRefInnerPropertys also run against it.
	 */
	protected GOTModel sourceGOT;
	/**
	 * Model holding the new content: new names, properties and node fragments are read from it,
	 * and existModifiedLayer is called with it to decide whether an unedited change may pass.
	 */
	protected GOTModel targetGOT;
	/**
	 * Baseline model read only by applyMergeNodeModify, where a node found there is compared with
	 * the pre-merge snapshot to tell local changes from unchanged ones.
	 */
	protected GOTModel originalTargetGOT;

	public BaseModify(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		this.sourceGOT = sourceGOT;
		this.targetGOT = targetGOT;
		this.originalTargetGOT = originalTargetGOT;
	}

	/**
	 * Processes the children of entitysModify in document order: each child's element name must be
	 * an EntityType constant and its id attribute is the entity id, and its Item elements are
	 * applied one by one. An exception from any item ends the whole run, and the items already
	 * applied stay applied. The elapsed milliseconds are logged once at the end.
	 */
	@Override
	public final void modify(Element entitysModify, ProgressMonitor monitor) {
		long startTime = System.currentTimeMillis();
		List<Element> elements = entitysModify.elements();
		for (Element entityModify : elements) {
			String entityId = entityModify.attributeValue("id");
			// EntityType.valueOf throws IllegalArgumentException when the element name is not a
			// constant of that enum.
			EntityType entityType = EntityType.valueOf(entityModify.getName());

			// Reports zero work units, so the monitor gets a status message per entity without its
			// progress moving.
			monitor.worked(0, String.format("正在保存%s【%s】修改", entityType.name(), entityId));

			List<Element> modifyItems = entityModify.elements("Item");
			for (Element modifyItem : modifyItems) {
				// A missing modifyLevel attribute gives null, and Enum.valueOf with a null name
				// throws NullPointerException, so every Item must carry this attribute.
				ModifyLevel modifyLevel = ModifyLevel.valueOf(modifyItem.attributeValue("modifyLevel"));
				// Notify items are skipped; every other level goes through doModifyItem.
				if (modifyLevel == ModifyLevel.Notify)
					continue;

				doModifyItem(entityId, entityType, modifyItem);
			}
		}
		
		// The label comes from getSupportEntityType, not from the entity types met in the loop,
		// and the figure is wall-clock milliseconds for the whole call.
		log.info(getSupportEntityType().name() + "修改耗时" + (System.currentTimeMillis() - startTime));
	}

	protected abstract EntityType getSupportEntityType();

	/**
	 * Maps the modifyType attribute onto one apply method; each constant tested here has its own
	 * handler and any other constant raises RuntimeException with the item's description.
	 * VTDException and IOException from a handler are wrapped in RuntimeException naming the
	 * entity. ERPException is thrown by the handlers without being declared, so it is unchecked,
	 * is not caught here and reaches the caller unchanged.
	 */
	protected void doModifyItem(String entityId, EntityType entityType, Element modifyItem) {
		// A missing modifyType attribute makes valueOf throw NullPointerException before the try
		// block is entered.
		ModifyType modifyType = ModifyType.valueOf(modifyItem.attributeValue("modifyType"));
		try {
			if (modifyType == ModifyType.Entity_Add) {
				applyEntityAddModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.Entity_Delete) {
				applyEntityDeleteModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.Entity_Rename) {
				applyEntityRenameModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.Entity_Property_Value) {
				applyEntityPropertyValueModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.Entity_Property_Add) {
				applyEntityPropertyAddModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.Entity_Property_Delete) {
				applyEntityPropertyDeleteModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Add) {
				applyInnerNodeAddModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Delete) {
				applyInnerNodeDeleteModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Rename) {
				applyInnerNodeRenameModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Order) {
				applyInnerNodeOrderModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Property_Value) {
				applyInnerNodePropertyValueModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Property_Add) {
				applyInnerNodePropertyAddModify(entityId, entityType, modifyItem);
			} else if (modifyType == ModifyType.InnerNode_Property_Delete) {
				applyInnerNodePropertyDeleteModify(entityId, entityType, modifyItem);
			} else {
				throw new RuntimeException(String.format("%s类型节点%s进行升级调整【%s】不支持：%s", entityId, entityType.name(),
						modifyType.name(), modifyItem.attributeValue("description")));
			}
		} catch (VTDException | IOException e) {
			throw new RuntimeException(String.format("%s类型节点%s进行升级调整错误：%s", entityId, entityType.name(),
					modifyItem.attributeValue("description")), e);
		}
	}

	/**
	 * Removes one property from an inner node of the source entity. The node is found by the
	 * innerId attribute and, failing that, by selecting with the nodeType attribute; a node found
	 * neither way is logged as a warning and the item is dropped without error.
	 */
	protected void applyInnerNodePropertyDeleteModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException {
		String propertyName = modifyItem.attributeValue("propertyName");

		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			GOTNode sourceNode = sourceEntity.getChildNode(modifyItem.attributeValue("innerId"));
			if (sourceNode == null) {
				String nodeType = modifyItem.attributeValue("nodeType");
				sourceNode = sourceEntity.selectSingleNode(nodeType);
			}
			if (sourceNode == null) {
				log.warn(String.format("节点不存在：%s, message=%s", entityId, modifyItem.asXML()));
				return;
			}
			sourceNode.removeProperty(propertyName);
			sourceEntity.applyModifier();
		} else {
			// Not source-deployed: nothing is edited. The item passes silently when the entity was
			// created in layer "app" and last modified in "plg", or when existModifiedLayer finds
			// a definition for the modified layer in the target model; otherwise the upgrade stops
			// with ERPException.
			if (("app".equals(sourceEntity.getCreatedLayer()) && "plg".equals(sourceEntity.getModifiedLayer()))
					|| existModifiedLayer(targetGOT, sourceEntity)) {
			} else {
				throw new ERPException(String.format("%s【%s】实体在%s层修改，无法升级", sourceEntity.getNodeType(),
						sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
	}

	/**
	 * Adds a property to an inner node of the source entity, reusing the property object from the
	 * matching target node and placing it so that it keeps its order relative to the properties
	 * the source node already has.
	 */
	protected void applyInnerNodePropertyAddModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException, IOException {
		String propertyName = modifyItem.attributeValue("propertyName");

		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		// The target node is looked up by innerId first and by the nodeType attribute second.
		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		if (targetNode == null) {
			String nodeType = modifyItem.attributeValue("nodeType");
			targetNode = targetEntity.selectSingleNode(nodeType);
		}
		GOTProperty targetProperty = targetNode.getProperty(propertyName);

		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			// The source node is found by the target node's id, which can differ from the innerId
			// attribute when the nodeType fallback was used, and again falls back to nodeType; a
			// missing source node is logged and skipped.
			GOTNode sourceNode = sourceEntity.getChildNode(targetNode.getId());
			if (sourceNode == null) {
				String nodeType = modifyItem.attributeValue("nodeType");
				sourceNode = sourceEntity.selectSingleNode(nodeType);
			}
			if (sourceNode == null) {
				log.warn(String.format("节点不存在：%s %s, message=%s", entityId, targetNode.getId(), modifyItem.asXML()));
				return;
			}

			// Position rule: find the new property's index in the target node's list, then scan
			// backwards for the nearest earlier target property that the source node already has
			// and insert after it. Example: target [A, B, C, D], source [A, D], adding C gives
			// index 2; B is absent, A is found, so C goes after A and the source becomes [A, C,
			// D].
			List<GOTProperty> allProperties = targetNode.getPropertys();
			List<GOTProperty> currentProperties = sourceNode.getPropertys();
			// getName throws the checked NavException, which a lambda predicate cannot rethrow, so
			// a failing name counts as no match. If no name matches, index is -1.
			int index = IntStream.range(0, allProperties.size()).filter(i -> {
				try {
					return allProperties.get(i).getName().equals(propertyName);
				} catch (NavException e) {
					return false;
				}
			}).findFirst().orElse(-1);
			// Index 0, the first target property, or a source node with no properties puts the new
			// property at the head.
			if (index == 0 || currentProperties.size() == 0) {
				sourceNode.addPropertyinHead(targetProperty);
			} else {
				boolean inserted = false;
				while (index > 0) {
					index--;
					GOTProperty preProperty = sourceNode.getProperty(allProperties.get(index).getName());
					if (preProperty != null) {
						sourceNode.addProperty(preProperty, targetProperty);
						inserted = true;
						break;
					}
				}
				// No earlier property was found in the source, including the index -1 case where
				// the while loop never runs; the property is appended after the source node's last
				// property.
				if (!inserted) {
					GOTProperty lastProperty = currentProperties.get(currentProperties.size() - 1);
					sourceNode.addProperty(lastProperty, targetProperty);
				}
			}
			sourceEntity.applyModifier();
		} else {
			if (("app".equals(sourceEntity.getCreatedLayer()) && "plg".equals(sourceEntity.getModifiedLayer()))
					|| existModifiedLayer(targetGOT, sourceEntity)) {
			} else {
				throw new ERPException(String.format("%s【%s】实体在%s层修改，无法升级", sourceEntity.getNodeType(),
						sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
	}

	/**
	 * Removes an entity-level property from the source entity when its modified layer is
	 * source-deployed. Unlike the inner-node handlers, the non-source check looks at the target
	 * entity's layers, while the error message still reports the source entity.
	 */
	protected void applyEntityPropertyDeleteModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException {
		String propertyName = modifyItem.attributeValue("propertyName");

		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			sourceEntity.removeProperty(propertyName);
			sourceEntity.applyModifier();
		} else {
			GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
			if (("app".equals(targetEntity.getCreatedLayer()) && "plg".equals(targetEntity.getModifiedLayer()))
					|| existModifiedLayer(targetGOT, targetEntity)) {
			} else {
				throw new ERPException(String.format("%s实体%s在%s层修改，无法升级", sourceEntity.getNodeType(),
						sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
	}

	/**
	 * Adds an entity-level property with the same ordering rule as
	 * applyInnerNodePropertyAddModify, applied to the entity's own property lists. Example: target
	 * [Name, Code, Size], source [Name, Size], adding Code gives index 1; Name is found in the
	 * source, so Code goes after Name and the source becomes [Name, Code, Size].
	 */
	protected void applyEntityPropertyAddModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException {
		String propertyName = modifyItem.attributeValue("propertyName");

		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		GOTProperty targetProperty = targetEntity.getProperty(propertyName);

		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			List<GOTProperty> allProperties = targetEntity.getPropertys();
			List<GOTProperty> currentProperties = sourceEntity.getPropertys();
			int index = IntStream.range(0, allProperties.size()).filter(i -> {
				try {
					return allProperties.get(i).getName().equals(propertyName);
				} catch (NavException e) {
					return false;
				}
			}).findFirst().orElse(-1);
			// A new first property, or a source entity without properties, is placed at the head.
			if (index == 0 || currentProperties.size() == 0) {
				sourceEntity.addPropertyinHead(targetProperty);
			} else {
				boolean inserted = false;
				while (index > 0) {
					index--;
					GOTProperty preProperty = sourceEntity.getProperty(allProperties.get(index).getName());
					if (preProperty != null) {
						sourceEntity.addProperty(preProperty, targetProperty);
						inserted = true;
						break;
					}
				}
				// When none of the properties before it in the target exist in the source, the
				// property goes after the source entity's last one.
				if (!inserted) {
					GOTProperty lastProperty = currentProperties.get(currentProperties.size() - 1);
					sourceEntity.addProperty(lastProperty, targetProperty);
				}
			}
			sourceEntity.applyModifier();
		} else {
			// The non-source check uses the target entity's created and modified layers.
			if (("app".equals(targetEntity.getCreatedLayer()) && "plg".equals(targetEntity.getModifiedLayer()))
					|| existModifiedLayer(targetGOT, targetEntity)) {
			} else {
				throw new ERPException(String.format("%s实体%s在%s层修改，无法升级", sourceEntity.getNodeType(),
						sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
	}

	/**
	 * Does nothing in this class, so Entity_Add items have no effect unless a subclass overrides
	 * this method.
	 */
	protected void applyEntityAddModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException {
	}

	/**
	 * Removes an entity from the source model after checking who still refers to it. Each property
	 * in the source model that refers to the entity is examined; references from entities whose
	 * modified layer is not source-deployed are ignored, while source-deployed ones can block the
	 * delete.
	 */
	protected void applyEntityDeleteModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException {
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);

		List<GOTProperty> propertys = getRefEntityPropertys(sourceEntity);
		for (GOTProperty property : propertys) {
			GOTNode node = property.getGOTNode();
			GOTEntity entity = node.getEntity();
			// Two checks block the delete: a referencing node created in the source model's top
			// layer, or one created in a layer whose level in the source model is above the target
			// model's top level and whose layer is Package-deployed.
			if (isModifiedLayerSource(sourceGOT, entity)) {
				if (node.getCreatedLayer().equals(sourceGOT.getTopLayerDefination().getLayerName())) {
					throw new ERPException(String.format("%s【%s】在【%s】层存在实体【%s %s】节点【 %s】引用，无法升级",
							sourceEntity.getNodeType(), sourceEntity.getName(), node.getCreatedLayer(), entity.getId(),
							entity.getName(), node.getId()));
				}
				// 如果存在下层的成品层中新建的节点引用，目前框架不允许，抛出异常
				if (sourceGOT.getLayerLevel(node.getCreatedLayer()) > targetGOT.getTopLayerLevel()
						&& sourceGOT.getLayerDefination(node.getCreatedLayer())
								.getDeploymentMode() == LayerDeploymentMode.Package) {
					throw new ERPException(String.format("%s实体%s存在下层创建的节点引用，无法升级", sourceEntity.getNodeType(),
							sourceEntity.getName(), node.getCreatedLayer()));
				}
			}
		}
		// Reached when no check threw; this method does not edit the referencing properties
		// themselves.
		sourceGOT.removeEntity(sourceEntity);
	}

	/**
	 * Propagates an entity rename: references in the source model to the entity take the target's
	 * new name, then the source entity itself is renamed when its own modified layer is
	 * source-deployed. The source entity is looked up with the target entity's type and id.
	 */
	protected void applyEntityRenameModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException, IOException {
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);

		GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());

		List<GOTProperty> refPropertys = getRefEntityPropertys(sourceEntity);
		Set<GOTEntity> modifyEntitys = new HashSet<>();
		for (GOTProperty refProperty : refPropertys) {
			GOTNode refNode = refProperty.getGOTNode();
			GOTEntity refEntity = refNode.getEntity();
			// 插件的插件引用，插件引用插件内节点的
			if (refEntity.getModifiedLayer().equals("plg") && refEntity.getCreatedLayer().equals("app")
					&& refNode.getCreatedLayer().equals("app") || !StringUtils.isBlank(refProperty.getRefInnerId())) {
				// Skips properties with a non-blank refInnerId and references from "app"-created,
				// "plg"-modified entities whose referencing node was also created in "app";
				// because && binds tighter than ||, the refInnerId test alone is enough to skip.
				continue;
			}
			if (isModifiedLayerSource(sourceGOT, refEntity)) {
				// Only the property value changes here; the entities go into a set so each gets a
				// single applyModifier after the loop, however many of its properties were
				// updated.
				refProperty.setValue(targetEntity.getName());
				modifyEntitys.add(refEntity);
			} else {
				// A non-source referencing entity is accepted without change only when the target
				// model has a definition for its modified layer; otherwise ERPException stops the
				// rename.
				if (existModifiedLayer(targetGOT, refEntity)) {
				} else {
					throw new ERPException(String.format("%s【%s】在%s层修改，无法升级", refEntity.getNodeType(), refEntity.getName(),
							refEntity.getModifiedLayer()));
				}
			}
		}
		for (GOTEntity entity : modifyEntitys) {
			entity.applyModifier();
		}
		String destName = targetEntity.getName();
		// A source entity that is not source-deployed is not renamed and raises no error.
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			sourceEntity.setName(destName);
			sourceEntity.applyModifier();
		}
	}

	/**
	 * Widens StringSize and NumOfDecimals on nodes that reference a DataType and returns the
	 * entities it changed, so the caller can commit each once. Non-DataType entities and DataTypes
	 * missing from the source model yield an empty set. References are searched in the source
	 * model by the target entity's id, and only those whose entity and node both sit in
	 * Source-deployed layers are touched.
	 */
	private Set<GOTEntity> applyDataTypeSizeOrDecimalModify(GOTEntity targetEntity)
			throws VTDException, IOException {
		Set<GOTEntity> modifyEntitys = new HashSet<>();
		if (EntityType.DataType != targetEntity.getEntityType())
			return modifyEntitys;

		GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
		if (sourceEntity == null)
			return modifyEntitys;

		List<GOTProperty> refPropertys = getRefEntityPropertys(targetEntity);
		for (GOTProperty refProperty : refPropertys) {
			GOTNode refNode = refProperty.getGOTNode();
			GOTEntity refEntity = refNode.getEntity();

			// 保留源码部署的引用
			if (sourceGOT.isSourceDeployment(refEntity.getModifiedLayer(), refEntity, null)
					&& sourceGOT.getLayerDefination(refEntity.getModifiedLayer())
							.getDeploymentMode() == LayerDeploymentMode.Source
					&& sourceGOT.getLayerDefination(refNode.getModifiedLayer())
							.getDeploymentMode() == LayerDeploymentMode.Source) {
				// Values only grow: with target StringSize "50", a referencing node holding "30"
				// becomes "50", while one holding "80" stays. TableField and FormItem nodes whose
				// Extends property refers to another entity are left alone; the continue skips the
				// rest of that reference, NumOfDecimals and recursion included.
				GOTProperty targetProperty = targetEntity.getProperty("StringSize");
				if (targetProperty != null) {
					if ("TableField".equals(refNode.getNodeType()) || "FormItem".equals(refNode.getNodeType())) {
						GOTProperty extendsProperty = refNode.getProperty("Extends");
						if (extendsProperty != null && StringUtils.isNotBlank(extendsProperty.getRefEntityId())) {
							continue;
						}
					}
					GOTProperty sourceProperty = refNode.getProperty(targetProperty.getName());
					if (targetProperty != null && sourceProperty != null) {
						String targetValue = targetProperty.getValue();
						String sourceValue = sourceProperty.getValue();

						// Integer.parseInt throws NumberFormatException for a blank or non-numeric
						// value on either side, which doModifyItem does not catch.
						if (Integer.parseInt(targetValue) > Integer.parseInt(sourceValue)) {
							sourceProperty.setValue(targetValue);
							modifyEntitys.add(refEntity);
						}
					}
				}

				// The same widening for NumOfDecimals, except that only TableField nodes with an
				// Extends reference are skipped.
				targetProperty = targetEntity.getProperty("NumOfDecimals");
				if (targetProperty != null) {
					if ("TableField".equals(refNode.getNodeType())) {
						GOTProperty extendsProperty = refNode.getProperty("Extends");
						if (extendsProperty != null && StringUtils.isNotBlank(extendsProperty.getRefEntityId())) {
							continue;
						}
					}
					GOTProperty sourceProperty = refNode.getProperty(targetProperty.getName());
					if (targetProperty != null && sourceProperty != null) {
						String targetValue = targetProperty.getValue();
						String sourceValue = sourceProperty.getValue();

						if (Integer.parseInt(targetValue) > Integer.parseInt(sourceValue)) {
							sourceProperty.setValue(targetValue);
							modifyEntitys.add(refEntity);
						}
					}
				}

				// 对于结构类引用进行递归处理
				if (refEntity.getEntityType() == EntityType.DataType) {
					// A DataType that refers to this DataType gets the same widening applied to
					// its own referrers, so a size change reaches nested structures through
					// repeated calls.
					modifyEntitys.addAll(applyDataTypeSizeOrDecimalModify(refEntity));
				}
			}
		}
		return modifyEntitys;
	}

	/**
	 * Copies a new inner node from the target entity into the source entity, then, for a new
	 * TableField, adds matching FormDataSourceField entries to source-model forms whose data
	 * source uses the table.
	 */
	protected void applyInnerNodeAddModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException, IOException {
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);

		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		if (targetNode == null) {
			String nodeType = modifyItem.attributeValue("nodeType");
			targetNode = targetEntity.selectSingleNode(nodeType);
		}

		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			// Placement: walk the target node's previous siblings until one exists in the source
			// by id and insert the copied fragment after it. Example: target children P, Q, R with
			// R new and Q missing from the source: Q is passed over and R goes after P. With no
			// such sibling, or no previous sibling at all, the fragment goes to the head of the
			// source parent, found by id or else by the parent's entity XPath.
			GOTNode prevSiblingNode = targetNode.getPrevSiblingNode();
			if (prevSiblingNode != null) {
				boolean inserted = false;
				do {
					GOTNode sourcePrevSiblingNode = sourceEntity.getChildNode(prevSiblingNode.getId());
					if (sourcePrevSiblingNode != null) {
						sourcePrevSiblingNode.insertAfterElement(targetNode.dumpFragment());
						sourceEntity.applyModifier();
						inserted = true;
						break;
					}
					prevSiblingNode = prevSiblingNode.getPrevSiblingNode();
				} while (prevSiblingNode != null);
				if (!inserted) {
					GOTNode sourceParent = sourceEntity.getChildNode(targetNode.getParent().getId());
					if (sourceParent == null) {
						sourceParent = sourceEntity.selectSingleNode(targetNode.getParent().getEntityXPath());
					}
					sourceParent.insertAfterHead(targetNode.dumpFragment());
					sourceEntity.applyModifier();
				}
			} else {
				GOTNode sourceParent = sourceEntity.getChildNode(targetNode.getParent().getId());
				if (sourceParent == null) {
					sourceParent = sourceEntity.selectSingleNode(targetNode.getParent().getEntityXPath());
				}
				sourceParent.insertAfterHead(targetNode.dumpFragment());
				sourceEntity.applyModifier();
			}
		} else {
			// The non-source check uses the target entity's layers and the target node's modified
			// layer.
			if (("app".equals(targetEntity.getCreatedLayer()) && "plg".equals(targetEntity.getModifiedLayer()))
					|| existModifiedLayer(targetGOT, targetNode)) {
			} else {
				throw new ERPException(String.format("%s实体%s在%s层修改，无法升级", sourceEntity.getNodeType(),
						sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
		// 新增表字段时，同步引用该表的表单数据源字段
		if (targetNode.getNodeType().equals("TableField")) {
			// The XPath selects FormDataSource nodes having a Table property whose refentityid is
			// the table entity's id. This form sync runs even when the table entity itself was
			// left unedited because it is not source-deployed.
			String xpathFormat = "./FormDataSources/FormDataSource/Properties/Property[@refentityid='%s']/Name[text()='Table']/../../..";
			// Candidate data sources: forms in the source model whose modified layer is
			// source-deployed, and within them data sources whose created layer is
			// source-deployed. Each is recorded as form id, '#', data source entity XPath, and the
			// form and node are looked up again from these strings in the loop below.
			List<String> dataSourceIdentifiers = sourceGOT.getEntitys(EntityType.Form).values().stream()
					.filter(formEntity -> isModifiedLayerSource(sourceGOT, formEntity))
					.flatMap(formEntity -> formEntity.selectNodes(String.format(xpathFormat, targetEntity.getId()))
							.stream().filter(formDataSource -> isCreatedLayerSource(sourceGOT, formDataSource)))
					.map(dataSource -> new StringBuilder(String.valueOf(dataSource.getEntity().getId())).append("#").append(dataSource.getEntityXPath()).toString())
					.collect(Collectors.toList());
			for (String dataSourceIdentifier : dataSourceIdentifiers) {
				// The id is everything before the first '#' and the XPath everything after it.
				String formId = dataSourceIdentifier.substring(0, dataSourceIdentifier.indexOf("#"));
				String dataSourceXPath = dataSourceIdentifier.substring(dataSourceIdentifier.indexOf("#") + 1);
				GOTEntity sourceFormEntity = sourceGOT.getEntityById(EntityType.Form, formId);
				GOTNode refNode = sourceFormEntity.selectSingleNode(dataSourceXPath);
				// A data source whose modified layer is not source-deployed cannot receive the new
				// field, and the upgrade stops with ERPException.
				if (isModifiedLayerSource(sourceGOT, refNode)) {
					// nextInnerId numbers the new fields; it is read from the form, incremented
					// once per field and written back after insertion. Example: starting at 120
					// for a Component table field over a DataType with two array items, the items
					// get 120 and 121, the field itself 122, and the form then stores 123.
					int nextInnerId = Integer
							.parseInt(sourceFormEntity.getAttributeValue("nextInnerId"));
					StringBuffer formDataSourceFieldBuf = new StringBuffer();
					// A Component field also gets one String-typed data source field per
					// DataTypeArrayItem of the DataType named by its Extends property, each named
					// field name, '.', item name.
					if (targetNode.getAttributeValue("type").equals("Component")) {
						String extendsEntityId = targetNode.getProperty("Extends").getAttributeValue("refentityid");
						GOTEntity componentDataType = sourceGOT.getEntityById(EntityType.DataType, extendsEntityId);
						List<GOTNode> dataTypeArrayItems = componentDataType
								.selectNodes("DataTypeArray/DataTypeArrayItem");
						for (GOTNode dataTypeArrayItem : dataTypeArrayItems) {
							// Each such field is tagged with whichever of the two created layers
							// has the higher level in the source model: the array item's or the
							// data source's.
							String layerName = sourceGOT
									.getLayerLevel(dataTypeArrayItem.getCreatedLayer()) > sourceGOT
											.getLayerLevel(refNode.getCreatedLayer())
													? dataTypeArrayItem.getCreatedLayer() : refNode.getCreatedLayer();
							String formDataSourceField = GOTXMLUtils.createFormDataSourceField(
									new StringBuilder(String.valueOf(targetNode.getName())).append(".")
											.append(dataTypeArrayItem.getName()).toString(),
									String.valueOf(nextInnerId++), layerName, "String", targetEntity.getId(),
									targetNode.getId(),
									new StringBuilder(String.valueOf(targetNode.getName())).append(".")
											.append(dataTypeArrayItem.getName()).toString());
							// All fragments go into one buffer, each preceded by the platform line
							// separator, and are inserted with a single call.
							formDataSourceFieldBuf.append(System.getProperty("line.separator"))
									.append(formDataSourceField);
						}
					}
					// Layer for the field itself: the target node's created layer or the data
					// source's, whichever has the higher level.
					String layerName = sourceGOT
							.getLayerLevel(targetNode.getCreatedLayer()) > sourceGOT
									.getLayerLevel(refNode.getCreatedLayer()) ? targetNode.getCreatedLayer()
											: refNode.getCreatedLayer();
					String formDataSourceField = GOTXMLUtils.createFormDataSourceField(targetNode.getName(),
							String.valueOf(nextInnerId++), layerName, targetNode.getAttributeValue("type"),
							targetEntity.getId(), targetNode.getId(), targetNode.getName());
					formDataSourceFieldBuf.append(System.getProperty("line.separator")).append(formDataSourceField);

					// Placement among FormDataSourceFields: after the field of the nearest
					// previous target sibling that has one, else before the field of the nearest
					// next sibling that has one, else at the head. Fields are matched by a Field
					// property whose refentityid and refinnerid name the sibling.
					GOTNode targetPrevSiblingNode = targetNode.getPrevSiblingNode();
					GOTNode formDataSourceFields = refNode.selectSingleNode("FormDataSourceFields");
					boolean inserted = false;
					if (targetPrevSiblingNode != null) {
						do {
							GOTNode sourceFormDataSourceField = null;
							// A Component sibling can own several fields, so the last match is
							// used when inserting after it, and at the next-sibling step the first
							// match is used when inserting before it.
							if ("Component".equals(targetPrevSiblingNode.getAttributeValue("type"))) {
								List<GOTNode> nodes = formDataSourceFields
										.selectNodes(String.format(
												"./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..",
												targetPrevSiblingNode.getEntity().getId(), targetPrevSiblingNode.getId()));
								if (!nodes.isEmpty()) {
									sourceFormDataSourceField = nodes.get(nodes.size() - 1);
								}
							} else {
								sourceFormDataSourceField = formDataSourceFields.selectSingleNode(String.format(
										"./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..",
										targetPrevSiblingNode.getEntity().getId(), targetPrevSiblingNode.getId()));
							}
							if (sourceFormDataSourceField != null) {
								sourceFormDataSourceField.insertAfterElement(formDataSourceFieldBuf.toString());
								inserted = true;
								break;
							}
							targetPrevSiblingNode = targetPrevSiblingNode.getPrevSiblingNode();
						} while (targetPrevSiblingNode != null);
						if (!inserted) {
							// No previous sibling had a field in this data source; the following
							// siblings are tried next.
							GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
							if (targetNextSiblingNode == null) {
								formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
							} else {
								do {
									GOTNode sourceFormDataSourceField = null;
									if ("Component".equals(targetNextSiblingNode.getAttributeValue("type"))) {
										List<GOTNode> nodes = formDataSourceFields
												.selectNodes(String.format(
														"./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..",
														targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
										if (!nodes.isEmpty()) {
											sourceFormDataSourceField = nodes.get(0);
										}
									} else {
										sourceFormDataSourceField = formDataSourceFields.selectSingleNode(String.format(
												"./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..",
												targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
									}
									if (sourceFormDataSourceField != null) {
										sourceFormDataSourceField.insertBeforeElement(formDataSourceFieldBuf.toString());
										inserted = true;
										break;
									}
									targetNextSiblingNode = targetNextSiblingNode.getNextSiblingNode();
								} while (targetNextSiblingNode != null);
								if (!inserted) {
									formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
								}
							}
						}
					} else {
						GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
						if (targetNextSiblingNode != null) {
							do {
								GOTNode sourceFormDataSourceField = null;
								if ("Component".equals(targetNextSiblingNode.getAttributeValue("type"))) {
									List<GOTNode> nodes = formDataSourceFields
											.selectNodes(String.format(
													"./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..",
													targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
									if (nodes.size() > 0) {
										sourceFormDataSourceField = nodes.get(0);
									}
								} else {
									sourceFormDataSourceField = formDataSourceFields.selectSingleNode(String.format(
											"./FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..",
											targetNextSiblingNode.getEntity().getId(), targetNextSiblingNode.getId()));
								}
								if (sourceFormDataSourceField != null) {
									sourceFormDataSourceField.insertBeforeElement(formDataSourceFieldBuf.toString());
									inserted = true;
									break;
								}
								targetNextSiblingNode = targetNextSiblingNode.getNextSiblingNode();
							} while (targetNextSiblingNode != null);
							if (!inserted) {
								formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
							}
						} else {
							formDataSourceFields.insertAfterHead(formDataSourceFieldBuf.toString());
						}
					}
					// Stores the counter one past the last id used, then commits the form.
					sourceFormEntity.setAttributeValue("nextInnerId", String.valueOf(nextInnerId));
					sourceFormEntity.applyModifier();
				} else {
					throw new ERPException(String.format(
							"%s【%s】实体内部节点%s【%s】引用节点%s【%s】内部节点%s【%s】在%s层修改，无法升级",
							targetEntity.getNodeType(), targetEntity.getName(), targetNode.getNodeType(),
							targetNode.getName(), sourceFormEntity.getNodeType(), sourceFormEntity.getName(),
							refNode.getNodeType(), refNode.getName(), refNode.getModifiedLayer()));
				}
			}
		}
	}

	/**
	 * Removes an inner node from the source entity and, for a TableField, also removes
	 * FormDataSourceField nodes in the source model that refer to it.
	 */
	protected void applyInnerNodeDeleteModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException, IOException {
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);

		String innerId = modifyItem.attributeValue("innerId");
		GOTNode innerNode = sourceEntity.getChildNode(innerId);
		// A non-blank innerId that is not found means the node is already absent and the item is
		// dropped; only a blank innerId falls back to selecting by nodeType.
		if (innerNode == null && StringUtils.isNotBlank(innerId))
			return;
		if (innerNode == null) {
			String nodeType = modifyItem.attributeValue("nodeType");
			innerNode = sourceEntity.selectSingleNode(nodeType);
		}
		// The type is read before removal, as the TableField clean-up below uses it after the node
		// is gone.
		String innerNodeType = innerNode.getNodeType();
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			innerNode.remove();
			sourceEntity.applyModifier();
		} else {
			if (("app".equals(sourceEntity.getCreatedLayer()) && "plg".equals(sourceEntity.getModifiedLayer()))
					|| existModifiedLayer(targetGOT, innerNode)) {
			} else {
				throw new ERPException(String.format("%s【%s】在%s层修改，无法升级", sourceEntity.getNodeType(),
						sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}

		// The clean-up runs whether or not the node itself was removed above. References come from
		// getRefInnerPropertys with the item's innerId, and only FormDataSourceField nodes in
		// entities whose modified layer is Source-deployed are removed; each touched entity is
		// committed once.
		if ("TableField".equals(innerNodeType)) {
			Set<GOTEntity> modifyEntitys = new HashSet<>();
			List<GOTProperty> refPropertys = getRefInnerPropertys("TableField", sourceEntity.getId(),
					innerId);
			int size = refPropertys.size();
			for (int i = 0; i < size; i++) {
				GOTProperty refProperty = refPropertys.get(i);
				GOTNode refNode = refProperty.getGOTNode();
				if ("FormDataSourceField".equals(refNode.getNodeType())
						&& sourceGOT.getLayerDefination(refNode.getEntity().getModifiedLayer())
								.getDeploymentMode() == LayerDeploymentMode.Source) {
					refNode.remove();
					modifyEntitys.add(refNode.getEntity());
				}
			}
			for (GOTEntity modifyEntity : modifyEntitys) {
				modifyEntity.applyModifier();
			}
		}
	}

	/**
	 * Finds properties in the source model that refer to inner node nodeId of entity entityId;
	 * nodeType is not used by this implementation.
	 */
	protected List<GOTProperty> getRefInnerPropertys(String nodeType, String entityId, String nodeId)
			throws VTDException {
		return sourceGOT.getRefInnerPropertys(entityId, nodeId);
	}

	/**
	 * Propagates an inner node rename: references in other source-model entities take the new
	 * name, then properties inside the source entity that point at the node by innerid are
	 * updated, and finally the node itself is renamed.
	 */
	protected void applyInnerNodeRenameModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException, IOException {
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		// Only innerId is used here; unlike the other inner-node handlers there is no nodeType
		// fallback.
		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));

		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		GOTNode sourceNode = sourceEntity.getChildNode(targetNode.getId());

		List<GOTProperty> refPropertys = getRefInnerPropertys(targetNode.getNodeType(),
				targetEntity.getId(), targetNode.getId());
		Set<GOTEntity> modifyEntitys = new HashSet<>();
		for (GOTProperty refProperty : refPropertys) {
			GOTNode refNode = refProperty.getGOTNode();
			GOTEntity refEntity = refNode.getEntity();
			// 插件的插件引用，插件引用插件内节点的
			if (("app".equals(refEntity.getCreatedLayer()) && "plg".equals(refEntity.getModifiedLayer()))
					|| !targetNode.getId().equals(refProperty.getRefInnerId())) {
				// References from "app"-created, "plg"-modified entities are skipped, as are
				// properties whose refInnerId is not this node's id.
				continue;
			}
			if (isModifiedLayerSource(sourceGOT, refEntity)) {
				// For a FormDataSourceField reference the referencing node's own name follows the
				// new name as well as the property value.
				refProperty.setValue(targetNode.getName());
				if ("FormDataSourceField".equals(refNode.getNodeType())) {
					refNode.setName(targetNode.getName());
				}

				modifyEntitys.add(refEntity);
			} else {
				// A non-source referencing entity passes only when the target model defines its
				// modified layer; otherwise ERPException.
				if (existModifiedLayer(targetGOT, refEntity)) {
				} else {
					throw new ERPException(String.format("%s实体%s在%s层修改，无法升级", refEntity.getNodeType(),
							refEntity.getName(), refEntity.getModifiedLayer()));
				}
			}
		}
		for (GOTEntity modifyEntity : modifyEntitys) {
			modifyEntity.applyModifier();
		}

		String destName = targetNode.getName();
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			boolean modified = false;
			// References inside the same entity are found by XPath: every node whose Properties
			// contain a Property with innerid equal to the renamed node's id.
			List<GOTNode> refInnerNodes = sourceEntity
					.selectNodes(String.format(".//Properties/Property[@innerid='%s']/../..", targetNode.getId()));
			for (GOTNode refInnerNode : refInnerNodes) {
				// The layer test is on sourceNode, the renamed node, so it gives the same answer
				// for every referencing node in the loop.
				if (isModifiedLayerSource(sourceGOT, sourceNode)) {
					// A TableIndexItem referring to the node is also renamed to the new name.
					if ("TableIndexItem".equals(refInnerNode.getNodeType())) {
						refInnerNode.setName(targetNode.getName());
						modified = true;
					}
					for (GOTProperty property : refInnerNode.getPropertys()) {
						if (targetNode.getId().equals(property.getInnerId())) {
							property.setValue(targetNode.getName());
							modified = true;
						}
					}
				} else {
					if (existModifiedLayer(targetGOT, sourceNode))
						continue;
					throw new ERPException(String.format("%s【%s】实体%s【%s】在%s修改，无法升级", sourceEntity.getNodeType(),
							sourceEntity.getName(), sourceNode.getNodeType(), sourceNode.getName(),
							sourceNode.getModifiedLayer()));
				}
			}
			// modified stays false when nothing changed, so applyModifier is skipped.
			if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
				sourceNode.setName(destName);
				modified = true;
			} else {
				if (existModifiedLayer(targetGOT, sourceEntity))
					;
				else {
					throw new ERPException(String.format("%s【%s】实体%s【%s】在%s修改，无法升级",
							sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getNodeType(),
							sourceNode.getName(), sourceNode.getModifiedLayer()));
				}
			}
			if (modified) {
				sourceEntity.applyModifier();
			}
		} else {
			// Source entity not source-deployed: nothing is edited, and the same layer check as in
			// the other handlers decides between passing and ERPException.
			if (("app".equals(sourceEntity.getCreatedLayer()) && "plg".equals(sourceEntity.getModifiedLayer()))
					|| existModifiedLayer(targetGOT, sourceEntity)) {
			} else {
				throw new ERPException(String.format("%s【%s】实体在%s层修改，无法升级", sourceEntity.getNodeType(),
						sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
	}

	/**
	 * Copies one inner-node property from target to source: value, innerId, refEntityId and
	 * refInnerId. The node is found by innerId then nodeType, and a missing source node is logged
	 * and skipped.
	 */
	protected void applyInnerNodePropertyValueModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException, IOException {
		String propertyName = modifyItem.attributeValue("propertyName");

		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		if (targetNode == null) {
			String nodeType = modifyItem.attributeValue("nodeType");
			targetNode = targetEntity.selectSingleNode(nodeType);
		}
		GOTProperty targetProperty = targetNode.getProperty(propertyName);

		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		if (isModifiedLayerSource(sourceGOT, sourceEntity)) {
			GOTNode sourceNode = sourceEntity.getChildNode(targetNode.getId());
			if (sourceNode == null) {
				String nodeType = modifyItem.attributeValue("nodeType");
				sourceNode = sourceEntity.selectSingleNode(nodeType);
			}
			if (sourceNode == null) {
				log.warn(String.format("节点不存在：%s %s, message=%s", entityId, targetNode.getId(), modifyItem.asXML()));
				return;
			}
			// Each field is written and committed separately; after every applyModifier the node
			// is selected again by its entity XPath and the property fetched again by name before
			// the next field is set.
			GOTProperty sourceProperty = sourceNode.getProperty(propertyName);
			sourceProperty.setValue(targetProperty.getValue());
			sourceEntity.applyModifier();

			sourceProperty = sourceEntity.selectSingleNode(sourceNode.getEntityXPath())
					.getProperty(sourceProperty.getName());
			sourceProperty.setInnerId(targetProperty.getInnerId());
			sourceEntity.applyModifier();

			sourceProperty = sourceEntity.selectSingleNode(sourceNode.getEntityXPath())
					.getProperty(sourceProperty.getName());
			sourceProperty.setRefEntityId(targetProperty.getRefEntityId());
			sourceEntity.applyModifier();

			sourceProperty = sourceEntity.selectSingleNode(sourceNode.getEntityXPath())
					.getProperty(sourceProperty.getName());
			sourceProperty.setRefInnerId(targetProperty.getRefInnerId());
			sourceEntity.applyModifier();
		} else {
			if (("app".equals(sourceEntity.getCreatedLayer()) && "plg".equals(sourceEntity.getModifiedLayer()))
					|| existModifiedLayer(targetGOT, sourceEntity)) {
			} else {
				throw new ERPException(String.format("%s【%s】实体在%s层修改，无法升级", sourceEntity.getNodeType(),
						sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
	}

	/**
	 * Moves an existing source inner node to the position its counterpart has in the target. No
	 * layer check is made here, so the source entity is edited whatever its deployment mode.
	 */
	protected void applyInnerNodeOrderModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException, IOException {
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);

		GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
		if (targetNode == null) {
			String nodeType = modifyItem.attributeValue("nodeType");
			targetNode = targetEntity.selectSingleNode(nodeType);
		}

		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		// The source node is located by the target node's entity XPath, so both models must reach
		// it by the same path.
		GOTNode sourceNode = sourceEntity.selectSingleNode(targetNode.getEntityXPath());

		GOTNode targetPrevSiblingNode = targetNode.getPrevSiblingNode();
		// The node is removed before reinsertion; its fragment and parent are still read
		// afterwards, so GOTNode must keep both available after remove.
		sourceNode.remove();
		// Order of preference: after the source copy of the target's previous sibling, else before
		// the copy of its next sibling, else at the head of the original parent. Example: target
		// order A, C, B with C moved: C goes after the source's A.
		if (targetPrevSiblingNode == null) {
			GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
			if (targetNextSiblingNode == null) {
				sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
			} else {
				GOTNode sourceNextSiblingNode = sourceEntity.selectSingleNode(targetNextSiblingNode.getEntityXPath());
				if (sourceNextSiblingNode != null) {
					sourceNextSiblingNode.insertBeforeElement(sourceNode.dumpFragment());
				} else {
					sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
				}
			}
		} else {
			GOTNode sourcePrevSiblingNode = sourceEntity.selectSingleNode(targetPrevSiblingNode.getEntityXPath());
			if (sourcePrevSiblingNode == null) {
				GOTNode targetNextSiblingNode = targetNode.getNextSiblingNode();
				if (targetNextSiblingNode == null) {
					sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
				} else {
					GOTNode sourceNextSiblingNode = sourceEntity.selectSingleNode(targetNextSiblingNode.getEntityXPath());
					if (sourceNextSiblingNode != null) {
						sourceNextSiblingNode.insertBeforeElement(sourceNode.dumpFragment());
					} else {
						sourceNode.getParent().insertAfterHead(sourceNode.dumpFragment());
					}
				}
			} else {
				sourcePrevSiblingNode.insertAfterElement(sourceNode.dumpFragment());
			}
		}
		sourceEntity.applyModifier();
	}

	/**
	 * Merges a target subtree into the matching source subtree while keeping local source work.
	 * Steps: snapshot the source entity; delete source children absent from the target; add target
	 * children absent from the source, keeping snapshot property values that differ from the
	 * baseline model; restore snapshot children whose created layer is source-deployed; then
	 * reposition children. Children are matched by node type and id.
	 */
	protected void applyMergeNodeModify(GOTNode sourceNode, GOTNode targetNode)
			throws VTDException, IOException {
		GOTEntity sourceEntity = sourceNode.getEntity();
		// entityClone is a parsed copy taken before any change and serves as the snapshot of the
		// source entity for every later step.
		GOTEntity entityClone = GOTEntity.parse(sourceEntity.asXML());
		String nodeXPath = sourceNode.getEntityXPath();
		// LinkedHashMap keeps the breadth-first order of the source children; a repeated id keeps
		// its first position and the last node type seen.
		Map<String, String> nodeIds = new LinkedHashMap<>();
		for (GOTNode child : sourceNode.getChildNodeBFS(true)) {
			nodeIds.put(child.getId(), child.getNodeType());
		}
		// Source children missing from the target are removed one by one, committing after each.
		for (String nodeId : nodeIds.keySet()) {
			String xpath = String.format(".//%s[@id='%s']", nodeIds.get(nodeId), nodeId);
			if (targetNode.selectSingleNode(xpath) == null) {
				// The merged node is selected again by nodeXPath for each id, as each earlier
				// removal has already been committed.
				GOTNode node = sourceEntity.selectSingleNode(nodeXPath).selectSingleNode(xpath);
				if (node != null) {
					node.remove();
					sourceEntity.applyModifier();
				}
			}
		}
		// Baseline copy of the same entity, taken from originalTargetGOT.
		GOTEntity transitionEntity = originalTargetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
		// 添加修改项
		for (GOTNode child : targetNode.getChildNodeBFS(true)) {
			String format = ".//%s[@id='%s']";
			// sourceNode is re-selected for every target child because each insertion below
			// commits the entity.
			sourceNode = sourceEntity.selectSingleNode(nodeXPath);
			if (sourceNode.selectSingleNode(String.format(format, child.getNodeType(), child.getId())) == null) {
				String nodeXML = child.getNodeContent();
				// 属性修改
				GOTNode transitionNode = transitionEntity.selectSingleNode(nodeXPath)
						.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
				// For a child known to both baseline and snapshot, each property is compared by
				// Name. If snapshot and baseline differ in attribute count, in any attribute value
				// or in Value text, the property in the inserted XML takes the snapshot's
				// attributes and Value; otherwise the target's version stays. Example: baseline
				// Value 100, snapshot 200, target 150: the inserted property gets 200.
				if (transitionNode != null) {
					GOTNode snapshotNode = entityClone.selectSingleNode(nodeXPath).selectSingleNode(nodeXPath)
							.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
					if (snapshotNode != null) {
						try {
							Element element = DocumentHelper.parseText(nodeXML).getRootElement();
							Element snapshotElement = DocumentHelper.parseText(snapshotNode.dumpFragment()).getRootElement();
							Element transitionElement = DocumentHelper.parseText(transitionNode.dumpFragment())
									.getRootElement();

							List<Element> propertys = element.selectNodes("./Properties/Property");
							for (Element property : propertys) {
								Element snapshotProperty = (Element) snapshotElement
										.selectSingleNode(String.format("./Properties/Property[Name='%s']",
												property.elementText("Name")));
								Element transitionProperty = (Element) transitionElement
										.selectSingleNode(String.format("./Properties/Property[Name='%s']",
												property.elementText("Name")));

								if (snapshotProperty != null && transitionProperty != null) {
									if (snapshotProperty.attributes().size() != transitionProperty.attributes().size()) {
										// 更新属性
										new ArrayList<Attribute>(property.attributes())
												.forEach(oldAttribute -> property.remove(oldAttribute));
										// The attribute lists are copied first because remove and
										// detach change the lists being walked; detach also takes
										// the attribute off the snapshot element, which is parsed
										// afresh for each child.
										new ArrayList<Attribute>(snapshotProperty.attributes())
												.forEach(newAttribute -> property.add((Attribute) newAttribute.detach()));
										// A snapshot Property without Value text leaves an empty
										// Value.
										property.element("Value").setText(
												snapshotProperty.elementText("Value") != null ? snapshotProperty.elementText("Value") : "");
										continue;
									} else {
										boolean changeFlag = false;
										if (snapshotProperty.attributes().size() > 0) {
											List<Attribute> attributes = snapshotProperty.attributes();
											for (Attribute attribute : attributes) {
												Attribute transitionAttribute = transitionProperty
														.attribute(attribute.getName());
												if (transitionAttribute == null || !attribute.getValue()
														.equals(transitionAttribute.getValue())) {
													changeFlag = true;
													break;
												}
											}
										}
										if (!changeFlag) {
											String snapshotValue = snapshotProperty.elementText("Value");
											String transitionValue = transitionProperty.elementText("Value");
											// The two-sided test also counts one null and one
											// non-null Value as a change.
											if (snapshotValue != null && !snapshotValue.equals(transitionValue)
													|| transitionValue != null && !transitionValue.equals(snapshotValue)) {
												changeFlag = true;
											}
										}
										if (changeFlag) {
											// 更新属性
											new ArrayList<Attribute>(property.attributes()).forEach(
													oldAttribute -> property.remove(oldAttribute));
											new ArrayList<Attribute>(snapshotProperty.attributes()).forEach(newAttribute -> property
													.add((Attribute) newAttribute.detach()));
											property.element("Value")
													.setText(snapshotProperty.elementText("Value") != null
															? snapshotProperty.elementText("Value")
															: "");
										}
									}
								}
							}
							nodeXML = element.asXML();
						} catch (DocumentException e) {
							throw new RuntimeException(String.format("解析实体【%s】内部节点错误：%s", sourceEntity.getId(), nodeXML), e);
						}
					}
				}
				// Insertion inside a source parent found by the target parent's id: after the copy
				// of the previous target sibling if it shares that parent, else before the copy of
				// the next sibling under the same condition, else at the parent's tail.
				GOTNode targetParent = child.getParent();
				GOTNode sourceParent = sourceEntity.getChildNode(targetParent.getId());
				if (sourceParent != null) {
					GOTNode targetPrevSiblingNode = child.getPrevSiblingNode();
					if (targetPrevSiblingNode != null) {
						GOTNode sourcePrevSiblingNode = sourceNode
								.selectSingleNode(String.format(format, targetPrevSiblingNode.getNodeType(), targetPrevSiblingNode.getId()));
						if (sourcePrevSiblingNode != null
								&& (targetParent.getId().equals(sourcePrevSiblingNode.getParent().getId()))) {
							sourcePrevSiblingNode.insertAfterElement(nodeXML);
						} else {
							GOTNode targetNextSiblingNode = child.getNextSiblingNode();
							if (targetNextSiblingNode != null) {
								GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(
										String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
								if (sourceNextSiblingNode != null
										&& (targetParent.getId().equals(sourceNextSiblingNode.getParent().getId()))) {
									sourceNextSiblingNode.insertBeforeElement(nodeXML);
								} else {
									sourceParent.insertBeforeTail(nodeXML);
								}
							} else {
								sourceParent.insertBeforeTail(nodeXML);
							}
						}
					} else {
						GOTNode targetNextSiblingNode = child.getNextSiblingNode();
						if (targetNextSiblingNode != null) {
							GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(
									String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
							if (sourceNextSiblingNode != null
									&& (targetParent.getId().equals(sourceNextSiblingNode.getParent().getId()))) {
								sourceNextSiblingNode.insertBeforeElement(nodeXML);
							} else {
								sourceParent.insertBeforeTail(nodeXML);
							}
						} else {
							sourceParent.insertBeforeTail(nodeXML);
						}
					}
				} else {
					// 如果原上层节点不存在
					GOTNode targetPrevSiblingNode = child.getPrevSiblingNode();
					if (targetPrevSiblingNode != null) { // 首先判断目标节点前兄弟节点
						GOTNode sourcePrevSiblingNode = sourceNode
								.selectSingleNode(String.format(format, targetPrevSiblingNode.getNodeType(), targetPrevSiblingNode.getId()));
						// With no matching parent in the source, sibling copies are used without a
						// parent check, and the fallback is the tail of the merged node itself.
						if (sourcePrevSiblingNode != null) {
							sourcePrevSiblingNode.insertAfterElement(nodeXML);
						} else {
							GOTNode targetNextSiblingNode = child.getNextSiblingNode();
							if (targetNextSiblingNode != null) {
								GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(
										String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
								if (sourceNextSiblingNode != null) {
									sourceNextSiblingNode.insertBeforeElement(nodeXML);
								} else {
									sourceNode.insertBeforeTail(nodeXML);
								}
							} else {
								sourceNode.insertBeforeTail(nodeXML);
							}
						}
					} else {
						GOTNode targetNextSiblingNode = child.getNextSiblingNode();
						if (targetNextSiblingNode != null) {
							GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(
									String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
							if (sourceNextSiblingNode != null) {
								sourceNextSiblingNode.insertBeforeElement(nodeXML);
							} else {
								sourceNode.insertBeforeTail(nodeXML);
							}
						} else {
							sourceNode.insertBeforeTail(nodeXML);
						}
					}
				}
				// Commits once per inserted child.
				sourceEntity.applyModifier();
			}
		}

		// Restores nodes from the snapshot that are missing from the source entity when their
		// created layer counts as source-deployed under the rules below.
		GOTNode nodeClone = entityClone.selectSingleNode(nodeXPath);
		// This pattern matches an element of any type by id.
		String format = ".//*[@id='%s']";
		for (String nodeId : nodeIds.keySet()) {
			GOTNode node = nodeClone.selectSingleNode(String.format(format, nodeId));
			boolean append = false;
			LayerDefination layerDefination = sourceGOT.getLayerDefination(node.getCreatedLayer());
			// Node created in "app": its entity must also be created in "app" and have an id
			// containing '.', else ERPException. The part before the last '.' names the solution;
			// example: id "a.b.Order" gives "a.b". With the entity modified in "app" the node is
			// kept when that solution is Source-deployed; "plg" or "ext" modifications drop it;
			// any other layer raises ERPException.
			if ("app".equals(layerDefination.getLayerName())) {
				GOTEntity entity = node.getEntity();
				if (!"app".equals(entity.getCreatedLayer())) {
					throw new ERPException(
							String.format("实体【%s %s】结构错误，内部节点【%s】创建层为应用层，实体创建非应用层", entity.getEntityType().name(),
									entity.getId(), node.getId()));
				}
				if (!entity.getId().contains(".")) {
					throw new ERPException(String.format("实体【%s %s】编号错误，创建层为应用层，编号不含点号", entity.getEntityType().name(),
							entity.getId()));
				}
				if ("app".equals(entity.getModifiedLayer())) {
					String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
					SolutionDefinition solutionDefinition = sourceGOT.getSolutionDefinition(solutionName);
					if (solutionDefinition == null) {
						throw new ERPException(String.format("实体【%s %s】创建层为应用层，对应应用定义未找到",
								entity.getEntityType().name(), entity.getId()));
					}
					append = solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source;
				} else if ("plg".equals(entity.getModifiedLayer())) {
					append = false;
				} else if ("ext".equals(entity.getModifiedLayer())) {
					append = false;
				} else {
					throw new ERPException(
							String.format("实体【%s %s】修改层错误：创建层为应用层，修改层为【%s】层", entity.getEntityType().name(),
									entity.getId(), entity.getModifiedLayer()));
				}
			} else if ("plg".equals(layerDefination.getLayerName())) {
				// Node created in "plg": an "app"-created entity drops it; a "plg"-created entity
				// keeps it only when modified in "plg" and its plugin, named by the id before the
				// last '.', is Source-deployed; "ext" modification drops it; any other created or
				// modified layer raises ERPException.
				GOTEntity entity = node.getEntity();
				if ("app".equals(entity.getCreatedLayer())) {
					append = false;
				} else if ("plg".equals(entity.getCreatedLayer())) {
					if (!entity.getId().contains(".")) {
						throw new ERPException(String.format("实体【%s %s】编号错误，创建层为插件层，编号不含点号", entity.getEntityType().name(),
								entity.getId()));
					}
					String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
					if ("plg".equals(entity.getModifiedLayer())) {
						SolutionPluginDefinition solutionPluginDefinition = sourceGOT
								.getSolutionPluginDefinition(solutionPluginName);
						if (solutionPluginDefinition == null) {
							throw new ERPException(String.format("实体【%s %s】创建层为插件层，对应插件定义未找到",
									entity.getEntityType().name(), entity.getId()));
						}
						append = solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source;
					} else if ("ext".equals(entity.getModifiedLayer())) {
						append = false;
					} else {
						throw new ERPException(
								String.format("实体【%s %s】修改层错误：创建层为插件层，修改层为【%s】", entity.getEntityType().name(),
										entity.getId(), entity.getModifiedLayer()));
					}
				} else {
					throw new ERPException(String.format("实体【%s %s】创建层错误：创建层为【%s】，内部节点【%s】创建层为【%s】",
							entity.getEntityType().name(), entity.getId(), entity.getCreatedLayer(), node.getCreatedLayer()));
				}
			} else if ("ext".equals(layerDefination.getLayerName())) {
				// Nodes created in "ext" are kept in every case; other layers follow their own
				// deployment mode.
				append = true;
			} else {
				// 其他层以该层的部署方式为准
				append = layerDefination.getDeploymentMode() == LayerDeploymentMode.Source;
			}
			// A kept node is reinserted only if no element with its id exists anywhere in the
			// source entity: after the copy of its snapshot previous sibling, else before the copy
			// of its next sibling, else at the tail of its parent's copy, else at the tail of the
			// merged node.
			if (append && sourceEntity.selectSingleNode(String.format(format, nodeId)) == null) {
				// 按兄弟节点或父节点的位置补回节点
				sourceNode = sourceEntity.selectSingleNode(nodeXPath);
				GOTNode prevSiblingNode = node.getPrevSiblingNode();
				GOTNode nextSiblingNode = node.getNextSiblingNode();
				GOTNode parentNode = node.getParent();
				if (prevSiblingNode != null
						&& sourceNode.selectSingleNode(String.format(format, prevSiblingNode.getId())) != null) {
					GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format, prevSiblingNode.getId()));
					sourcePrevSiblingNode.insertAfterElement(node.getNodeContent());
				} else if (nextSiblingNode != null
						&& sourceNode.selectSingleNode(String.format(format, nextSiblingNode.getId())) != null) {
					GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format, nextSiblingNode.getId()));
					sourceNextSiblingNode.insertBeforeElement(node.getNodeContent());
				} else if (parentNode != null
						&& sourceNode.selectSingleNode(String.format(format, parentNode.getId())) != null) {
					GOTNode sourceParentNode = sourceNode.selectSingleNode(String.format(format, parentNode.getId()));
					sourceParentNode.insertBeforeTail(node.getNodeContent());
				} else {
					sourceNode.insertBeforeTail(node.getNodeContent());
				}
				sourceEntity.applyModifier();
			}
		}

		// 调整节点位置
		nodeClone = sourceEntity.clone();
		GOTNode mergedNodeClone = nodeClone.selectSingleNode(sourceNode.getEntityXPath());
		List<GOTNode> childNodes = mergedNodeClone.getChildNodeBFS(true);
		for (GOTNode child : childNodes) {
			format = ".//%s[@id='%s']";
			GOTNode targetChild = targetNode.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
			// A child absent from both target and baseline was added on the source side. If it is
			// missing from sourceNode and its parent exists in the source by id, it is inserted
			// next to a matching sibling copy or at the parent's tail; if present, it is realigned
			// against its snapshot position.
			if (targetChild == null) {
				GOTNode transitionChild = transitionEntity.getChildNode(child.getId());
				if (transitionChild == null) {
					GOTNode sourceChild = sourceNode.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
					if (sourceChild == null) {
						GOTNode targetParent = child.getParent();
						GOTNode sourceParent = sourceEntity.getChildNode(targetParent.getId());
						if (sourceParent != null) {
							String nodeXML = child.getNodeContent();
							GOTNode targetPrevSiblingNode = child.getPrevSiblingNode();
							if (targetPrevSiblingNode != null) {
								GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format,
										targetPrevSiblingNode.getNodeType(), targetPrevSiblingNode.getId()));
								// Parents are compared by id, or by node type when the id is null.
								if (sourcePrevSiblingNode != null && (targetParent.getId() != null ? targetParent.getId()
										: targetParent.getNodeType())
												.equals(sourcePrevSiblingNode.getParent().getId() != null
														? sourcePrevSiblingNode.getParent().getId()
														: sourcePrevSiblingNode.getParent().getNodeType())) {
									sourcePrevSiblingNode.insertAfterElement(nodeXML);
								} else {
									GOTNode targetNextSiblingNode = child.getNextSiblingNode();
									if (targetNextSiblingNode != null) {
										GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format,
												targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
										if (sourceNextSiblingNode != null && (targetParent.getId().equals(sourceNextSiblingNode
												.getParent().getId()))) {
											sourceNextSiblingNode.insertBeforeElement(nodeXML);
										} else {
											sourceParent.insertBeforeTail(nodeXML);
										}
									} else {
										sourceParent.insertBeforeTail(nodeXML);
									}
								}
							} else {
								GOTNode targetNextSiblingNode = child.getNextSiblingNode();
								if (targetNextSiblingNode != null) {
									GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format,
											targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
									// Here a parent match by id or by name is accepted.
									if (sourceNextSiblingNode != null && (targetParent.getId() != null
											&& targetParent.getId().equals(sourceNextSiblingNode.getParent().getId())
											|| targetParent.getName().equals(sourceNextSiblingNode.getParent().getName()))) {
										sourceNextSiblingNode.insertBeforeElement(nodeXML);
									} else {
										sourceParent.insertBeforeTail(nodeXML);
									}
								} else {
									sourceParent.insertBeforeTail(nodeXML);
								}
							}
							sourceEntity.applyModifier();
						}
					} else {
						// Realign by the snapshot: if the child's entity XPath differs from the
						// snapshot's, the existing copy is removed and the fragment reinserted
						// after the snapshot's previous sibling, before its next sibling, or at
						// the tail of the snapshot parent. Otherwise, under the same parent, it is
						// moved only when its current previous or next sibling is not the
						// snapshot's.
						GOTNode snapshotNode = entityClone.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
						if (snapshotNode != null) {
							String nodeXML = child.getNodeContent();
							// 按找源成品顺序进行定位补回
							GOTNode snapshotParent = snapshotNode.getParent();
							GOTNode snapshotPrevSiblingNode = snapshotNode.getPrevSiblingNode();
							if (!child.getEntityXPath().equals(snapshotNode.getEntityXPath())) {
								if (snapshotPrevSiblingNode != null) {
									GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format,
											snapshotPrevSiblingNode.getNodeType(), snapshotPrevSiblingNode.getId()));
									if (sourcePrevSiblingNode != null
											&& (snapshotParent.getId() != null ? snapshotParent.getId()
													: snapshotParent.getNodeType())
															.equals(sourcePrevSiblingNode.getParent().getId() != null
																	? sourcePrevSiblingNode.getParent().getId()
																	: sourcePrevSiblingNode.getParent().getNodeType())) {
										if (sourceChild != null) {
											sourceChild.remove();
										}
										sourcePrevSiblingNode.insertAfterElement(nodeXML);
									} else {
										GOTNode snapshotNextSiblingNode = snapshotNode.getNextSiblingNode();
										if (snapshotNextSiblingNode != null) {
											GOTNode sourceNextSiblingNode = sourceNode
													.selectSingleNode(String.format(format,
															snapshotNextSiblingNode.getNodeType(), snapshotNextSiblingNode.getId()));
											if (sourceNextSiblingNode != null && (snapshotParent.getId()
													.equals(sourceNextSiblingNode.getParent().getId()))) {
												if (sourceChild != null) {
													sourceChild.remove();
												}
												sourceNextSiblingNode.insertBeforeElement(nodeXML);
											} else {
												GOTNode sourceParent = sourceEntity.getChildNode(snapshotParent.getId());
												if (sourceParent != null) {
													if (sourceChild != null) {
														sourceChild.remove();
													}
													sourceParent.insertBeforeTail(nodeXML);
												}
											}
										} else {
											GOTNode sourceParent = sourceEntity.getChildNode(snapshotParent.getId());
											if (sourceParent != null) {
												if (sourceChild != null) {
													sourceChild.remove();
												}
												sourceParent.insertBeforeTail(nodeXML);
											}
										}
									}
								} else {
									GOTNode snapshotNextSiblingNode = snapshotNode.getNextSiblingNode();
									if (snapshotNextSiblingNode != null) {
										GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(String.format(format,
												snapshotNextSiblingNode.getNodeType(), snapshotNextSiblingNode.getId()));
										if (sourceNextSiblingNode != null
												&& (snapshotParent.getId().equals(sourceNextSiblingNode.getParent().getId()))) {
											if (sourceChild != null) {
												sourceChild.remove();
											}
											sourceNextSiblingNode.insertBeforeElement(nodeXML);
										} else {
											GOTNode sourceParent = sourceEntity.getChildNode(snapshotParent.getId());
											if (sourceParent != null) {
												if (sourceChild != null) {
													sourceChild.remove();
												}
												sourceParent.insertBeforeTail(nodeXML);
											}
										}
									} else {
										GOTNode sourceParent = sourceEntity.getChildNode(snapshotParent.getId());
										if (sourceParent != null) {
											if (sourceChild != null) {
												sourceChild.remove();
											}
											sourceParent.insertBeforeTail(nodeXML);
										}
									}
								}
								sourceEntity.applyModifier();
							} else {
								GOTNode childParent = child.getParent();
								if (childParent != null && snapshotParent != null) {
									if ((childParent.getId() != null ? childParent.getId() : childParent.getNodeType())
											.equals(snapshotParent.getId() != null ? snapshotParent.getId()
													: snapshotParent.getNodeType())) {
										if (snapshotPrevSiblingNode != null) {
											GOTNode sourcePrevSiblingNode = sourceChild.getPrevSiblingNode();
											GOTNode sourcePrevSiblingNodeTarget = sourceNode
													.selectSingleNode(String.format(format, snapshotPrevSiblingNode.getNodeType(),
															snapshotPrevSiblingNode.getId()));
											if (sourcePrevSiblingNode != null && sourcePrevSiblingNodeTarget != null) {
												if (!(sourcePrevSiblingNode.getId() != null ? sourcePrevSiblingNode.getId()
														: sourcePrevSiblingNode.getNodeType())
																.equals(snapshotPrevSiblingNode.getId() != null
																		? snapshotPrevSiblingNode.getId()
																		: snapshotPrevSiblingNode.getNodeType())) {
													if (sourceChild != null) {
														sourceChild.remove();
													}
													sourcePrevSiblingNodeTarget.insertAfterElement(nodeXML);
												}
											} else {
												GOTNode snapshotNextSiblingNode = snapshotNode.getNextSiblingNode();
												if (snapshotNextSiblingNode != null) {
													GOTNode sourceNextSiblingNode = sourceChild.getNextSiblingNode();
													GOTNode sourceNextSiblingNodeTarget = sourceNode
															.selectSingleNode(String.format(format,
																	snapshotNextSiblingNode.getNodeType(),
																	snapshotNextSiblingNode.getId()));
													if (sourceNextSiblingNode != null && sourceNextSiblingNodeTarget != null
															&& !(sourceNextSiblingNode.getId() != null
																	? sourceNextSiblingNode.getId()
																	: sourceNextSiblingNode.getNodeType())
																			.equals(snapshotNextSiblingNode.getId() != null
																					? snapshotNextSiblingNode.getId()
																					: snapshotNextSiblingNode.getNodeType())) {
														if (sourceChild != null) {
															sourceChild.remove();
														}
														sourceNextSiblingNodeTarget.insertBeforeElement(nodeXML);
													}
												}
											}
										} else if (sourceChild.getPrevSiblingNode() != null) {
											// The snapshot had the child first but the source has
											// a node before it, so it goes back to the parent's
											// head.
											GOTNode sourceParent = sourceEntity.getChildNode(snapshotParent.getId());
											if (sourceParent != null) {
												if (sourceChild != null) {
													sourceChild.remove();
												}
												sourceParent.insertAfterHead(nodeXML);
											}
										}
										sourceEntity.applyModifier();
									}
								}
							}
						}
					}
				}
			} else {
				// The child exists in the target at a different XPath. It follows the target's
				// position only when the baseline lacks it or the source still has it where the
				// baseline had it, so a move made on the source side is kept.
				if (!child.getEntityXPath().equals(targetChild.getEntityXPath())) {
					String nodeXML = child.getNodeContent();
					GOTNode transitionChild = transitionEntity.getChildNode(child.getId());
					if (transitionChild == null || child.getEntityXPath().equals(transitionChild.getEntityXPath())) {
						sourceNode = sourceEntity.selectSingleNode(nodeXPath);
						GOTNode sourceChild = sourceNode.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
						GOTNode targetParent = targetChild.getParent();
						GOTNode sourceParent = sourceEntity.getChildNode(targetParent.getId());
						GOTNode targetPrevSiblingNode = targetChild.getPrevSiblingNode();
						if (targetPrevSiblingNode != null) {
							GOTNode sourcePrevSiblingNode = sourceNode
									.selectSingleNode(String.format(format, targetPrevSiblingNode.getNodeType(), targetPrevSiblingNode.getId()));
							// Target position: after the copy of the target's previous sibling
							// when parents match, else before its next sibling, else at the tail
							// of the source parent found by the target parent's id; if that parent
							// is missing the node stays where it is.
							if (sourcePrevSiblingNode != null && (targetParent.getId() != null ? targetParent.getId()
									: targetParent.getNodeType())
											.equals(sourcePrevSiblingNode.getParent().getId() != null
													? sourcePrevSiblingNode.getParent().getId()
													: sourcePrevSiblingNode.getParent().getNodeType())) {
								if (sourceChild != null) {
									sourceChild.remove();
								}
								sourcePrevSiblingNode.insertAfterElement(nodeXML);
							} else {
								GOTNode targetNextSiblingNode = targetChild.getNextSiblingNode();
								if (targetNextSiblingNode != null) {
									GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(
											String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
									if (sourceNextSiblingNode != null
											&& (targetParent.getId().equals(sourceNextSiblingNode.getParent().getId()))) {
										if (sourceChild != null) {
											sourceChild.remove();
										}
										sourceNextSiblingNode.insertBeforeElement(nodeXML);
									} else {
										if (sourceParent != null) {
											if (sourceChild != null) {
												sourceChild.remove();
											}
											sourceParent.insertBeforeTail(nodeXML);
										}
									}
								} else {
									if (sourceParent != null) {
										if (sourceChild != null) {
											sourceChild.remove();
										}
										sourceParent.insertBeforeTail(nodeXML);
									}
								}
							}
						} else {
							GOTNode targetNextSiblingNode = targetChild.getNextSiblingNode();
							if (targetNextSiblingNode != null) {
								GOTNode sourceNextSiblingNode = sourceNode.selectSingleNode(
										String.format(format, targetNextSiblingNode.getNodeType(), targetNextSiblingNode.getId()));
								if (sourceNextSiblingNode != null && (targetParent.getId() != null
										&& targetParent.getId().equals(sourceNextSiblingNode.getParent().getId())
										|| targetParent.getName().equals(sourceNextSiblingNode.getParent().getName()))) {
									if (sourceChild != null) {
										sourceChild.remove();
									}
									sourceNextSiblingNode.insertBeforeElement(nodeXML);
								} else {
									if (sourceParent != null) {
										if (sourceChild != null) {
											sourceChild.remove();
										}
										sourceParent.insertBeforeTail(nodeXML);
									}
								}
							} else {
								if (sourceParent != null) {
									if (sourceChild != null) {
										sourceChild.remove();
									}
									sourceParent.insertBeforeTail(nodeXML);
								}
							}
						}
						sourceEntity.applyModifier();
					}
				} else {
					// Same XPath as in the target: the child is checked against the snapshot, and
					// a differing snapshot XPath sends it back to the snapshot's place, using the
					// target parent when the snapshot parent is not in the source.
					GOTNode snapshotNode = entityClone.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
					if (snapshotNode != null) {
						String nodeXML = child.getNodeContent();
						sourceNode = sourceEntity.selectSingleNode(nodeXPath);
						GOTNode sourceChild = sourceNode.selectSingleNode(String.format(format, child.getNodeType(), child.getId()));
						GOTNode snapshotParent = snapshotNode.getParent();
						GOTNode snapshotPrevSiblingNode = snapshotNode.getPrevSiblingNode();
						if (!child.getEntityXPath().equals(snapshotNode.getEntityXPath())) {
							if (snapshotPrevSiblingNode != null) {
								GOTNode sourcePrevSiblingNode = sourceNode.selectSingleNode(String.format(format,
										snapshotPrevSiblingNode.getNodeType(), snapshotPrevSiblingNode.getId()));
								if (sourcePrevSiblingNode != null
										&& (snapshotParent.getId() != null ? snapshotParent.getId()
												: snapshotParent.getNodeType())
														.equals(sourcePrevSiblingNode.getParent().getId() != null
																? sourcePrevSiblingNode.getParent().getId()
																: sourcePrevSiblingNode.getParent().getNodeType())) {
									if (sourceChild != null) {
										sourceChild.remove();
									}
									sourcePrevSiblingNode.insertAfterElement(nodeXML);
								} else {
									GOTNode snapshotNextSiblingNode = snapshotNode.getNextSiblingNode();
									if (snapshotNextSiblingNode != null) {
										GOTNode sourceNextSiblingNode = sourceNode
												.selectSingleNode(String.format(format,
														snapshotNextSiblingNode.getNodeType(), snapshotNextSiblingNode.getId()));
										if (sourceNextSiblingNode != null
												&& (snapshotParent.getId().equals(sourceNextSiblingNode.getParent().getId()))) {
											if (sourceChild != null) {
												sourceChild.remove();
											}
											sourceNextSiblingNode.insertBeforeElement(nodeXML);
										} else {
											GOTNode sourceParent = sourceEntity.getChildNode(snapshotParent.getId());
											if (sourceParent == null) {
												GOTNode targetParent = targetChild.getParent();
												sourceParent = sourceEntity.getChildNode(targetParent.getId());
											}

											if (sourceParent != null) {
												if (sourceChild != null) {
													sourceChild.remove();
												}
												sourceParent.insertBeforeTail(nodeXML);
											}
										}
									} else {
										GOTNode sourceParent = sourceEntity.getChildNode(snapshotParent.getId());
										if (sourceParent == null) {
											GOTNode targetParent = targetChild.getParent();
											sourceParent = sourceEntity.getChildNode(targetParent.getId());
										}
										if (sourceParent != null) {
											if (sourceChild != null) {
												sourceChild.remove();
											}
											sourceParent.insertBeforeTail(nodeXML);
										}
									}
								}
							} else {
								GOTNode sourceParent = sourceEntity.getChildNode(snapshotParent.getId());
								if (sourceParent == null) {
									GOTNode targetParent = targetChild.getParent();
									sourceParent = sourceEntity.getChildNode(targetParent.getId());
								}
								if (sourceParent != null) {
									if (sourceChild != null) {
										sourceChild.remove();
									}
									sourceParent.insertAfterHead(nodeXML);
								}
							}
							sourceEntity.applyModifier();
						} else {
							GOTNode childParent = child.getParent();
							if (childParent != null && snapshotParent != null
									&& (childParent.getId() != null ? childParent.getId() : childParent.getNodeType())
											.equals(snapshotParent.getId() != null ? snapshotParent.getId()
													: snapshotParent.getNodeType())) {
								if (snapshotPrevSiblingNode != null) {
									if (sourceChild != null) {
										GOTNode sourcePrevSiblingNode = sourceChild.getPrevSiblingNode();
										GOTNode sourcePrevSiblingNodeTarget = sourceNode
												.selectSingleNode(String.format(format, snapshotPrevSiblingNode.getNodeType(),
														snapshotPrevSiblingNode.getId()));
										if (sourcePrevSiblingNode != null && sourcePrevSiblingNodeTarget != null) {
											if (!(sourcePrevSiblingNode.getId() != null ? sourcePrevSiblingNode.getId()
													: sourcePrevSiblingNode.getNodeType())
															.equals(snapshotPrevSiblingNode.getId() != null
																	? snapshotPrevSiblingNode.getId()
																	: snapshotPrevSiblingNode.getNodeType())) {
												if (sourceChild != null) {
													sourceChild.remove();
												}
												sourcePrevSiblingNodeTarget.insertAfterElement(nodeXML);
											}
										} else {
											GOTNode snapshotNextSiblingNode = snapshotNode.getNextSiblingNode();
											if (snapshotNextSiblingNode != null) {
												GOTNode sourceNextSiblingNode = sourceChild.getNextSiblingNode();
												GOTNode sourceNextSiblingNodeTarget = sourceNode
														.selectSingleNode(String.format(format,
																snapshotNextSiblingNode.getNodeType(), snapshotNextSiblingNode.getId()));
												if (sourceNextSiblingNode != null && sourceNextSiblingNodeTarget != null
														&& !(sourceNextSiblingNode.getId() != null
																? sourceNextSiblingNode.getId()
																: sourceNextSiblingNode.getNodeType())
																		.equals(snapshotNextSiblingNode.getId() != null
																				? snapshotNextSiblingNode.getId()
																				: snapshotNextSiblingNode.getNodeType())) {
													if (sourceChild != null) {
														sourceChild.remove();
													}
													sourceNextSiblingNodeTarget.insertBeforeElement(nodeXML);
												}
											}
										}
									}
								} else {
									// With no snapshot previous sibling, a child that now has one
									// in the merged clone is moved to the head of its parent.
									GOTNode sourcePrevSiblingNode = child.getPrevSiblingNode();
									if (sourcePrevSiblingNode != null) {
										GOTNode sourceParent = sourceEntity.getChildNode(snapshotParent.getId());
										if (sourceParent == null) {
											GOTNode targetParent = targetChild.getParent();
											sourceParent = sourceEntity.getChildNode(targetParent.getId());
										}
										if (sourceParent != null) {
											if (sourceChild != null) {
												sourceChild.remove();
											}
											sourceParent.insertAfterHead(nodeXML);
										}
									}
								}
								sourceEntity.applyModifier();
							}
						}
					}
				}
			}
		}
	}

	/**
	 * True when the node's created layer is source-deployed in the given model; inner nodes pass
	 * their id so the model can decide per node, entity nodes pass null. NavException becomes
	 * RuntimeException.
	 */
	private boolean isCreatedLayerSource(GOTModel got, GOTNode node) {
		String createdLayer = node.getCreatedLayer();
		GOTEntity entity = node.getEntity();
		try {
			if (!node.isEntityNode()) {
				return got.isSourceDeployment(createdLayer, entity, node.getId());
			}
			return got.isSourceDeployment(createdLayer, entity, null);
		} catch (NavException e) {
			throw new RuntimeException("node解析异常", e);
		}
	}

	/**
	 * Same as isCreatedLayerSource but for the modified layer; it drives nearly every
	 * edit-or-check decision in this class.
	 */
	private boolean isModifiedLayerSource(GOTModel got, GOTNode node) {
		String modifiedLayer = node.getModifiedLayer();
		GOTEntity entity = node.getEntity();
		try {
			if (!node.isEntityNode()) {
				return got.isSourceDeployment(modifiedLayer, entity, node.getId());
			}
			return got.isSourceDeployment(modifiedLayer, entity, null);
		} catch (NavException e) {
			throw new RuntimeException("node解析异常", e);
		}
	}

	/**
	 * Tells whether got has a definition for the node's modified layer. For "app" and "ext" the
	 * solution or extension is named by the entity id before its last '.'; for "plg" the plugin
	 * likewise, except that for an "app"-created entity a node id containing '.' names it, so node
	 * "p.q.F1" gives "p.q". Other layers need a layer definition. An entity id without '.' makes
	 * substring throw for the three named layers.
	 */
	private boolean existModifiedLayer(GOTModel got, GOTNode node) throws VTDException {
		String modifiedLayer = node.getModifiedLayer();
		GOTEntity entity = node.getEntity();
		if ("app".equals(modifiedLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionDefinition solutionDefinition = got.getSolutionDefinition(solutionName);
			if (solutionDefinition != null) {
				return true;
			}
			return false;
		} else if ("plg".equals(modifiedLayer)) {
			String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			if ("app".equals(entity.getCreatedLayer()) && node.getId().contains(".")) {
				solutionPluginName = node.getId().substring(0, node.getId().lastIndexOf("."));
			}
			SolutionPluginDefinition solutionPluginDefinition = got.getSolutionPluginDefinition(solutionPluginName);
			if (solutionPluginDefinition != null) {
				return true;
			} else {
				return false;
			}
		} else if ("ext".equals(modifiedLayer)) {
			String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
			SolutionExtensionDefinition solutionExtensionDefinition = got.getSolutionExtensionDefinition(solutionName);
			if (solutionExtensionDefinition != null) {
				return true;
			} else {
				return false;
			}
		} else {
			LayerDefination layerDefination = got.getLayerDefination(modifiedLayer);
			if (layerDefination != null) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * 获取java源码目录，源码目录以modifiedLayer为准；修改层非源码部署时返回null
	 */
	protected final File getJavaSourceDir(GOTEntity entity) {
		// Resolution by modified layer: "app" asks SolutionLocator for the solution named by the
		// id prefix; "plg" finds the plugin's solution in the source model and asks
		// SolutionPluginLocator; "ext" asks SolutionExtensionLocator, mapping a "plg"-created
		// entity's prefix to its plugin's solution through the target model; other layers ask
		// LayerLocator. Any failure is rethrown as RuntimeException naming the entity.
		try {
			if (!isModifiedLayerSource(sourceGOT, entity)) {
				return null;
			}
			File javaSourceDir;
			if ("app".equals(entity.getModifiedLayer())) {
				String namespace = entity.getId().substring(0, entity.getId().lastIndexOf("."));
				javaSourceDir = ObjectContainer.getInstance(SolutionLocator.class).getSolutionSourceDir(namespace);
			} else if ("plg".equals(entity.getModifiedLayer())) {
				String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
				SolutionPluginDefinition solutionPluginDefinition = sourceGOT
						.getSolutionPluginDefinition(solutionPluginName);
				javaSourceDir = ObjectContainer.getInstance(SolutionPluginLocator.class).getSolutionPluginSourceDir(
						solutionPluginDefinition.getSolutionName(), solutionPluginName);
			} else if ("ext".equals(entity.getModifiedLayer())) {
				String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
				if ("plg".equals(entity.getCreatedLayer())) {
					SolutionPluginDefinition solutionPluginDefinition = targetGOT.getSolutionPluginDefinition(solutionName);
					solutionName = solutionPluginDefinition.getSolutionName();
				}
				javaSourceDir = ObjectContainer.getInstance(SolutionExtensionLocator.class)
						.getSolutionExtensionSourceDir(solutionName);
			} else {
				javaSourceDir = ObjectContainer.getInstance(LayerLocator.class)
						.getLayerSourceDir(entity.getModifiedLayer());
			}
			return javaSourceDir;
		} catch (Exception e) {
			throw new RuntimeException(String.format("获取实体%s源码目录错误", entity.getId()), e);
		}
	}

	/**
	 * 获取java源码包，源码包以modifiedLayer为准
	 */
	protected final String getJavaPackage(GOTEntity entity) {
		// For "app", "plg" and "ext" the package is the id prefix before the last '.', then
		// ".layers.", then the layer; example: "a.b.Order" modified in "plg" gives
		// "a.b.layers.plg". An id without '.' fails in substring and is rethrown as
		// RuntimeException.
		try {
			if ("app".equals(entity.getModifiedLayer()) || "plg".equals(entity.getModifiedLayer())
					|| "ext".equals(entity.getModifiedLayer())) {
				String namespace = entity.getId().substring(0, entity.getId().lastIndexOf("."));
				return String.format("%s.layers.%s", namespace, entity.getModifiedLayer());
			} else {
				// Other layers use a fixed prefix. For example, layer "cus" gives
				// "dravedor.erp.layers.cus".
				return new StringBuilder("dravedor.erp.layers.").append(entity.getModifiedLayer()).toString();
			}
		} catch (Exception e) {
			throw new RuntimeException(String.format("获取实体%s源码包错误", entity.getId()), e);
		}
	}

	/**
	 * Copies an entity-level property from target to source: value, innerId, refEntityId and
	 * refInnerId, committed together. The edit test reads the deployment mode of the layer
	 * definition directly rather than calling isModifiedLayerSource.
	 */
	protected void applyEntityPropertyValueModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException, IOException {
		String propertyName = modifyItem.attributeValue("propertyName");

		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		GOTProperty targetProperty = targetEntity.getProperty(propertyName);

		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		if (sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer())
				.getDeploymentMode() == LayerDeploymentMode.Source) {
			GOTProperty sourceProperty = sourceEntity.getProperty(propertyName);
			sourceProperty.setValue(targetProperty.getValue());
			sourceProperty.setInnerId(targetProperty.getInnerId());
			sourceProperty.setRefEntityId(targetProperty.getRefEntityId());
			sourceProperty.setRefInnerId(targetProperty.getRefInnerId());
			sourceEntity.applyModifier();
			// A StringSize or NumOfDecimals change is also pushed to referencing nodes, and each
			// entity widened there is committed once.
			if ("StringSize".equals(propertyName) || "NumOfDecimals".equals(propertyName))
				for (GOTEntity entity : applyDataTypeSizeOrDecimalModify(targetEntity))
					entity.applyModifier();
		} else {
			if (("app".equals(targetEntity.getCreatedLayer()) && "plg".equals(targetEntity.getModifiedLayer()))
					|| existModifiedLayer(targetGOT, targetEntity)) {
			} else {
				throw new ERPException(String.format("%s实体%s在%s层修改，无法升级", sourceEntity.getNodeType(),
						sourceEntity.getName(), sourceEntity.getModifiedLayer()));
			}
		}
	}

	/**
	 * Properties referring to the entity, always searched in the source model by id, whichever
	 * model the entity came from.
	 */
	protected List<GOTProperty> getRefEntityPropertys(GOTEntity gotEntity) throws VTDException {
		return sourceGOT.getRefEntityPropertys(gotEntity.getId());
	}

}
