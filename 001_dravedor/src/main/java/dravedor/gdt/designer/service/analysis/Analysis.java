package dravedor.gdt.designer.service.analysis;

import dravedor.gdt.designer.service.ProgressMonitor;

/**
 * 层链升级分析
 */
public interface Analysis {

	/**
	 * 分析一种实体类型的差异，结果通过monitor报告
	 */
	void analysis(ProgressMonitor monitor);
}
