/*
 * Entity-node handler whose drop hook stamps the current layer, version 0 and a server-issued id.
 */
package dravedor.gdt.designer.core.got.node;

import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

/**
 * 实体节点（Table、Form、MenuItem……）
 */
public class Entity extends NodeGOT {
	public Entity() {
		super();
	}

	/** 新实体属于当前层，编号由服务端分配 */
	@Override
	public void doAfterDragDroped() {
		GOTXMLHelper.setNewEntity(xml);
	}
}
