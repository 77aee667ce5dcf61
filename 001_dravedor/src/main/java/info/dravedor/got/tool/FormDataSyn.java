/*
 * Keeps the shared list of open TreeUi instances and passes each action to all of them: stopping,
 * redrawing with the prefix flag, or refreshing a changed node.
 */
package info.dravedor.got.tool;

import dravedor.designer.core.DesignerServer;

import info.dravedor.got.ui.TreeUi;
import info.dravedor.got.util.GOTUtil;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

/**
 * 所有打开的树（主树在第 0 个）之间的同步
 */
public class FormDataSyn {
	public static List<TreeUi> treeUis = new ArrayList<TreeUi>();

	/** 重新加载前停止 GOT：关闭所有树，设计器服务停止 */
	public static void stopGot() {
		// Iterates over a copy so the loop holds even if treeUis changes while trees are being
		// disposed.
		for (TreeUi treeUi : new ArrayList<TreeUi>(treeUis)) {
			treeUi.dispose();
		}
		treeUis.clear();
		DesignerServer.stop();
	}

	public static void showPrefix(boolean show) {
		GOTUtil.button_pre = show;
		for (TreeUi treeUi : treeUis) {
			treeUi.redrawTree();
		}
	}

	/** 节点（含子节点）改变后，所有树里显示它的项都重建 */
	public static void refresh(Element node) {
		for (TreeUi treeUi : new ArrayList<TreeUi>(treeUis)) {
			treeUi.refresh(node);
		}
	}
}
