package dravedor.gdt.designer.service;

import org.dom4j.Element;

/**
 * 升级进度通知器：分析和修改时报告进度，分析时接收每个实体的分析结果
 */
public interface ProgressMonitor {

	/**
	 * 前进work个单位并显示消息
	 */
	void worked(int work, String message);

	/**
	 * 接收一个实体的分析结果，元素名为实体类型，属性id、name，子元素为Item
	 */
	void reportResult(Element result);
}
