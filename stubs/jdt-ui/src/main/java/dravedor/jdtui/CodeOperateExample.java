/*
 * Stand-in for the Eclipse JDT host, example of use: starts the JDT host and the designer server on
 * the home named by -Ddravedor.home (a copy of stubs/got), calls each CodeOperateHandler method once
 * and runs two tasks through JDTHandler.asyncTask.
 */
package dravedor.jdtui;

import dravedor.designer.core.DesignerServer;
import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.gdt.designer.handler.CodeOperateHandler;
import dravedor.gdt.designer.handler.JDTHandler;

public class CodeOperateExample {

	public static void main(String[] args) throws Exception {
		JDTHost.start();
		DesignerServer.start(FrameworkEnvironment.getDravedorDir().getPath());
		System.out.println("表Customer已实现的方法：" + CodeOperateHandler.getMethodsImplemented("3001"));
		System.out.println("表Customer可覆写的方法：" + CodeOperateHandler.getMethodsCanbeOverride("3001"));
		System.out.println("覆写initValue：" + CodeOperateHandler.overrideMethod("3001", "initValue", "Customer",
				"String@Object", "字段初始值"));
		System.out.println("表Customer已实现的方法：" + CodeOperateHandler.getMethodsImplemented("3001"));
		System.out.println("表单sol.Order添加方法：" + CodeOperateHandler.addMethod("sol.4001-Form"));
		System.out.println("表单sol.Order编辑init：" + CodeOperateHandler.editMethod("sol.4001-Form", "init", ""));
		String dataSource = "sol.4001-FormDataSource-1";
		System.out.println("数据源Order已实现的方法：" + CodeOperateHandler.getMethodsImplemented(dataSource));
		System.out.println("删除checkOrderNo：" + CodeOperateHandler.deleteMethod(dataSource, "checkOrderNo", "String"));
		System.out.println("数据源Order已实现的方法：" + CodeOperateHandler.getMethodsImplemented(dataSource));
		try {
			CodeOperateHandler.addMethod("3999");
		} catch (RuntimeException e) {
			System.out.println("未知实体3999：" + e.getMessage() + "：" + e.getCause().getMessage());
		}
		JDTHandler.asyncTask(() -> System.out.println("异步任务1"));
		JDTHandler.asyncTask(() -> {
			System.out.println("异步任务2");
			System.exit(0);
		});
	}
}
