/*
 * Lists the methods with bodies declared directly in a Java source's top-level type, each as a
 * LayerJavaMethod signature. Only content is read: getLayerJavaMethods blanks comments and
 * literals, walks the braces to cut out each member header in the type body, and matches it
 * against METHOD. parameterTypes then reduces the parameter list to its types.
 */
package dravedor.gdt.designer.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dravedor.erp.framework.core.LayerDeploymentMode;

/**
 * 某层中实体的Java代码，用于方法提升的检查
 */
public class LayerJavaCode {

	/**
	 * Java代码的类型
	 */
	public enum JavaType {
		Table, Class, Form, DataSource
	}

	//注释、字符串和字符常量
	private static final Pattern IGNORED = Pattern.compile("//[^\\n]*|/\\*.*?\\*/|\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'", Pattern.DOTALL);
	//方法头：名称(参数) [throws ...]
	private static final Pattern METHOD = Pattern.compile("(\\w+)\\s*\\(([^()]*)\\)\\s*(?:throws\\s+[\\w.,\\s]+)?$");

	private String layerName;
	private LayerDeploymentMode deploymentMode;
	private String simpleName;
	private JavaType javaType;
	private String content;

	public void setLayerName(String layerName) {
		this.layerName = layerName;
	}

	public void setDeploymentMode(LayerDeploymentMode deploymentMode) {
		this.deploymentMode = deploymentMode;
	}

	public void setSimpleName(String simpleName) {
		this.simpleName = simpleName;
	}

	public void setJavaType(JavaType javaType) {
		this.javaType = javaType;
	}

	public void setContent(String content) {
		this.content = content;
	}

	/**
	 * 解析代码中顶层类直接声明的方法（含构造函数），不含内部类的方法
	 */
	public List<LayerJavaMethod> getLayerJavaMethods() {
		List<LayerJavaMethod> methods = new ArrayList<>();
		if (content == null)
			return methods;
		// Replacing comments and literals with a space keeps braces or semicolons inside them from
		// changing depth.
		String code = IGNORED.matcher(content).replaceAll(" ");
		int depth = 0;
		int start = 0;
		// depth 1 is the type body, and start marks where the current member header begins after
		// each '{', ';' or closing '}' at that level. Example: in "class A { int x; void f(int a)
		// throws E { } }" the header is "void f(int a) throws E", giving "f(int)".
		for (int i = 0; i < code.length(); i++) {
			char c = code.charAt(i);
			if (c == '{') {
				if (depth == 1) {
					String header = code.substring(start, i).trim();
					Matcher matcher = METHOD.matcher(header);
					// A header with '=' is a field initializer, such as an anonymous class.
					// Declarations ending in ';' never reach this point, so methods without bodies
					// are left out.
					if (!header.contains("=") && matcher.find()) {
						methods.add(new LayerJavaMethod(matcher.group(1) + "(" + String.join(",", parameterTypes(matcher.group(2))) + ")"));
					}
				}
				depth++;
				if (depth == 1)
					start = i + 1;
			} else if (c == '}') {
				depth--;
				if (depth == 1)
					start = i + 1;
			} else if (c == ';' && depth == 1) {
				start = i + 1;
			}
		}
		return methods;
	}

	private static List<String> parameterTypes(String parameters) {
		List<String> types = new ArrayList<>();
		int angle = 0;
		int start = 0;
		// The end of the string is treated as a comma so the last parameter is flushed, and commas
		// inside <> do not split. For example, "Map<K, V> m, final int[] a" gives "Map<K,V>" and
		// "int[]".
		for (int i = 0; i <= parameters.length(); i++) {
			char c = i < parameters.length() ? parameters.charAt(i) : ',';
			if (c == '<') {
				angle++;
			} else if (c == '>') {
				angle--;
			} else if (c == ',' && angle == 0) {
				String parameter = parameters.substring(start, i).replaceAll("@[\\w.]+(\\([^)]*\\))?|\\bfinal\\b", "").trim();
				if (!parameter.isEmpty()) {
					int nameStart = parameter.lastIndexOf(' ');
					types.add((nameStart > 0 ? parameter.substring(0, nameStart) : parameter).replaceAll("\\s+", ""));
				}
				start = i + 1;
			}
		}
		return types;
	}
}
