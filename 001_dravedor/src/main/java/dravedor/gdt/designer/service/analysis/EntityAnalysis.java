/*
 * Compares the inner nodes of one entity type between the upgrade layer and the current
 * environment, and builds modify-item elements through the base-class helpers. The forward pass
 * walks the upgrade-side nodes and skips any node whose nearest id-bearing parent is absent on the
 * current side. It also gathers the parents of newly added layout nodes into merge items. The
 * reverse pass walks the current-side nodes under the same parent test. Both passes rely on the id
 * query returning parents before their children.
 */
package dravedor.gdt.designer.service.analysis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

import com.ximpleware.VTDException;

import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;

/**
 * 一种实体类型的分析：逐个内部节点正向、反向比较
 */
public class EntityAnalysis extends BaseAnalysis {

	//布局节点不提示新增，由其上级节点整体合并
	static final List<String> MERGE_NODE_TYPES = Arrays.asList("FormItem", "MenuRefMenu", "MenuRefMenuItem", "MenuSeperator", "MenuSub");

	//实体的全部内部节点（有Id的元素），上级在下级之前
	private static final String INNER_NODES = ".//*[@id]";

	private final EntityType entityType;

	public EntityAnalysis(EntityType entityType, GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalGOT) {
		super(sourceGOT, targetGOT, originalGOT);
		this.entityType = entityType;
	}

	@Override
	protected EntityType getSupportEntityType() {
		return entityType;
	}

	/**
	 * 升级层的每个内部节点与当前环境比较；随上层节点一起新增的节点不单独分析
	 */
	@Override
	protected List<Element> analysisEntityInnerModify(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> modifyItems = new ArrayList<>();
		Map<String, GOTNode> mergeNodes = new LinkedHashMap<>();
		// The transition entity is the entity with the same id in originalTargetGOT. Merge items
		// are considered only when it exists.
		GOTEntity transitionEntity = originalTargetGOT.getEntityById(entityType, targetEntity.getId());
		for (GOTNode targetNode : targetEntity.selectNodes(INNER_NODES)) {
			// A node whose inner parent is missing on the current side is skipped, because that
			// parent's own analysis covers it. Direct children of the entity always pass.
			if (!exists(sourceEntity, getInnerParent(targetNode)))
				continue;
			//新增的布局节点：合并其上级节点（上级为实体时合并整个实体）
			if (MERGE_NODE_TYPES.contains(targetNode.getNodeType()) && sourceEntity.getChildNode(targetNode.getId()) == null
					&& transitionEntity != null) {
				GOTNode mergeNode = targetNode.getParent();
				String xpath = mergeNode.getEntityXPath();
				// The parent must exist at the same entity path on both the current and the
				// transition side. Keying the map by path keeps one merge item per parent even
				// when several of its layout children are new.
				if (sourceEntity.selectSingleNode(xpath) != null && transitionEntity.selectSingleNode(xpath) != null)
					mergeNodes.put(xpath, mergeNode);
			}
			// Layout nodes are still analysed one by one, in addition to any merge item for their
			// parent.
			modifyItems.addAll(analysisInnerNode(targetNode));
		}
		for (GOTNode mergeNode : mergeNodes.values()) {
			// Merge items are always Must level, and an entity-level parent gets a null inner id.
			modifyItems.add(createModifyItem(ModifyType.InnerNode_Add, ModifyLevel.Must, mergeNode.getNodeType(),
					mergeNode.isEntityNode() ? null : mergeNode.getId(), null,
					String.format("%s【%s】合并升级层新增的内部节点", mergeNode.getNodeType(), mergeNode.getName()), null, null, true));
		}
		return modifyItems;
	}

	/**
	 * 当前环境的每个内部节点与升级层比较；随上层节点一起删除的节点不单独分析
	 */
	@Override
	protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
		List<Element> modifyItems = new ArrayList<>();
		for (GOTNode sourceNode : sourceEntity.selectNodes(INNER_NODES)) {
			if (exists(targetEntity, getInnerParent(sourceNode)))
				modifyItems.addAll(analysisReverseInnerNode(sourceNode));
		}
		return modifyItems;
	}

	/**
	 * 最近的有Id的上层内部节点，直属实体时为null
	 */
	private GOTNode getInnerParent(GOTNode node) throws VTDException {
		GOTNode parent = node.getParent();
		// Climbs past id-less container elements until it reaches an element with an id or the
		// entity itself.
		while (parent != null && !parent.isEntityNode() && StringUtils.isBlank(parent.getId())) {
			parent = parent.getParent();
		}
		return parent == null || parent.isEntityNode() ? null : parent;
	}

	private boolean exists(GOTEntity entity, GOTNode node) throws VTDException {
		// A null node means the node hangs directly off the entity, which always counts as
		// present.
		return node == null || entity.getChildNode(node.getId()) != null;
	}
}
