/*
 * Reads the GOT node stored as a tree item's data, or that node's dom4j element, and gives null
 * for a null or disposed item.
 */
package info.dravedor.got.util;

import dravedor.designer.got.vtd.GOTNode;

import org.dom4j.Element;
import org.eclipse.swt.widgets.TreeItem;

/**
 * 树节点上的数据
 */
public class TreeUIUtil {

	/** 树节点对应的 GOT 节点，没有时为 null */
	public static GOTNode getCurrentElement2(TreeItem item) {
		return item == null || item.isDisposed() ? null : (GOTNode) item.getData();
	}

	public static Element getElement(TreeItem item) {
		GOTNode node = getCurrentElement2(item);
		return node == null ? null : node.getElement();
	}
}
