package dravedor.gdt.designer.core.toolsgot;

import org.dom4j.Element;

/**
 *
 * @Description 控制treebox拖动放置的管理器
 */
public class DragAllowManager {

    /**
     * 目前拖动的节点
     */
    public static Element dragSourceItem;


}
