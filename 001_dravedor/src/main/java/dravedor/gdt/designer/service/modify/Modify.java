package dravedor.gdt.designer.service.modify;

import org.dom4j.Element;

import dravedor.gdt.designer.service.ProgressMonitor;

/**
 * 层链升级修改
 */
public interface Modify {

	/**
	 * 应用选中的修改项，entitysModify的子元素以实体类型命名，含Item修改项
	 */
	void modify(Element entitysModify, ProgressMonitor monitor);
}
