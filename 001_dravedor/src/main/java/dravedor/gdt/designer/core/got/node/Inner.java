/*
 * Inner-node handler whose drop hook puts the dropped subtree in the current layer, then numbers
 * its id-bearing nodes from the entity's counter.
 */
package dravedor.gdt.designer.core.got.node;

import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

/**
 * 实体内部的节点（TableField、TableIndex……）
 */
public class Inner extends NodeGOT {
	public Inner() {
		super();
	}

	/** 新节点属于当前层，编号取实体的 nextInnerId */
	@Override
	public void doAfterDragDroped() {
		GOTXMLHelper.setNewLayer(xml);
		GOTXMLHelper.setNewInnerId(xml);
	}
}
