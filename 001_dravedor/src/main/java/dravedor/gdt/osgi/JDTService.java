/*
 * Contract through which the designer handles entity Java code: opening or deleting a method,
 * listing overridable and implemented methods, and overriding one. A method is always named by its
 * name plus parameterTypes, so overloads stay distinct.
 */
package dravedor.gdt.osgi;

import java.util.List;
import java.util.Map;

/**
 * JDT服务：设计器通过Eclipse插件org.eclipse.jdt.ui上注册的此服务操作实体的Java代码。
 * 方法列表中每个方法一个Map：name、modifier（java.lang.reflect.Modifier位，Integer）、parameterTypes（String[]）。
 */
public interface JDTService {

	/**
	 * 在编辑器中打开类；methodName为null时只打开类
	 */
	void openMethodInEditor(String fullyQualifiedName, String methodName, String[] parameterTypes) throws Exception;

	void deleteMethod(String fullyQualifiedName, String methodName, String[] parameterTypes) throws Exception;

	/**
	 * 类可以覆写而尚未实现的方法
	 */
	List<Map<String, Object>> getTypeUnImplementMethods(String entityName, String fullyQualifiedName,
			String modifiedLayer) throws Exception;

	/**
	 * 类已实现的方法
	 */
	List<Map<String, Object>> getTypeImplementMethods(String entityName, String fullyQualifiedName,
			String modifiedLayer) throws Exception;

	void overrideMethod(String fullyQualifiedName, String methodName, String nodeName, String[] parameterTypes,
			String javadoc) throws Exception;
}
