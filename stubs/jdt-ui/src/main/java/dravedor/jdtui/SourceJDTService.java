/*
 * Stand-in for the Eclipse JDT host's JDTService: answers from the Java source files under
 * <home>/Project/Server/LayerProject, whose folders (layer_<layer>, app_<solution>, plg_<plugin>,
 * ext_<solution>) hold the package folders. Declarations are found with regular expressions over the
 * source, with comments, literals and method bodies blanked out.
 */
package dravedor.jdtui;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dravedor.erp.framework.core.EntityDocuments;
import dravedor.gdt.osgi.JDTService;

/**
 * Source.of looks for the class's file under each folder of the project directory. A Source blanks
 * comments and literals, then blanks every non-newline character inside member bodies except those
 * bodies' own braces, keeping the text's length. As a result the METHOD pattern sees only member
 * declarations, and a method's start offset is valid in both the original text and the masked
 * copy. superclass follows the extends clause, through a matching import or the file's own
 * package, to another Source. The service methods read these method lists, and deleteMethod and
 * overrideMethod rewrite the whole file from the original text.
 */
public class SourceJDTService implements JDTService {

	private static final Map<String, Integer> MODIFIERS = Map.of("public", Modifier.PUBLIC, "protected",
			Modifier.PROTECTED, "private", Modifier.PRIVATE, "static", Modifier.STATIC, "final", Modifier.FINAL,
			"abstract", Modifier.ABSTRACT, "synchronized", Modifier.SYNCHRONIZED, "native", Modifier.NATIVE);
	private static final Pattern METHOD = Pattern.compile("(?<![\\w.@])((?:(?:"
			+ String.join("|", MODIFIERS.keySet()) + ")\\s+)*+)(?!new\\s)([\\w.?\\[\\]]+(?:<[\\w.<>\\[\\]?,\\s]*>)?(?:\\[\\])*)"
			+ "\\s+(\\w+)\\s*\\(([^)]*)\\)");
	private static final Pattern NOISE = Pattern.compile("//[^\n]*|/\\*.*?\\*/|\"(?:\\\\.|[^\"\\\\])*\"|'(?:\\\\.|[^'\\\\])*'",
			Pattern.DOTALL);

	private record Method(int start, int modifier, String returnType, String name, String parameters, String[] types,
			String arguments) {
		boolean is(String methodName, String[] parameterTypes) {
			return name.equals(methodName) && Arrays.equals(types, parameterTypes == null ? new String[0] : parameterTypes);
		}

		Map<String, Object> toMap() {
			Map<String, Object> map = new HashMap<>();
			map.put("name", name);
			map.put("modifier", modifier);
			map.put("parameterTypes", types);
			return map;
		}
	}

	/** One source file: its text, the text with everything but the class body's level blanked, its methods. */
	private static class Source {
		final File file;
		final String text;
		final String masked;
		final List<Method> methods = new ArrayList<>();

		Source(File file) throws IOException {
			this.file = file;
			text = Files.readString(file.toPath(), StandardCharsets.UTF_8);
			StringBuilder blanked = new StringBuilder(text);
			Matcher noise = NOISE.matcher(text);
			while (noise.find()) {
				blank(blanked, noise.start(), noise.end());
			}
			int depth = 0;
			for (int i = 0; i < blanked.length(); i++) {
				char c = blanked.charAt(i);
				depth += c == '{' ? 1 : c == '}' ? -1 : 0;
				if (depth > 1 && !(c == '{' && depth == 2)) {
					blank(blanked, i, i + 1);
				}
			}
			masked = blanked.toString();
			Matcher m = METHOD.matcher(masked);
			while (m.find()) {
				int modifier = 0;
				for (String word : m.group(1).trim().split("\\s+")) {
					modifier |= MODIFIERS.getOrDefault(word, 0);
				}
				String plain = m.group(4).replaceAll("\\bfinal\\s+", "");
				for (String before = null; !plain.equals(before);) {
					before = plain;
					plain = plain.replaceAll("<[^<>]*>", "");
				}
				List<String> types = new ArrayList<>();
				List<String> names = new ArrayList<>();
				for (String parameter : plain.isBlank() ? new String[0] : plain.split(",")) {
					Matcher p = Pattern.compile("(.*?)\\s*(\\w+)$").matcher(parameter.trim());
					p.matches();
					types.add(p.group(1).replaceAll("\\s+", ""));
					names.add(p.group(2));
				}
				methods.add(new Method(m.start(), modifier, m.group(2), m.group(3), m.group(4).trim(),
						types.toArray(new String[0]), String.join(", ", names)));
			}
		}

		static Source of(String fullyQualifiedName) throws IOException {
			String path = String.valueOf(fullyQualifiedName).replace('.', '/') + ".java";
			File[] dirs = EntityDocuments.projectDir().listFiles(File::isDirectory);
			for (File dir : dirs == null ? new File[0] : dirs) {
				if (new File(dir, path).isFile()) {
					return new Source(new File(dir, path));
				}
			}
			throw new FileNotFoundException(String.format("找不到类%s的源码", fullyQualifiedName));
		}

		/** The superclass's source, or null when it names none or its source is not in the project. */
		Source superclass() throws IOException {
			Matcher m = Pattern.compile("\\bclass\\s+\\w+(?:\\s*<[^{]*?>)?\\s+extends\\s+([\\w.]+)").matcher(masked);
			if (!m.find()) {
				return null;
			}
			String name = m.group(1);
			Matcher imported = Pattern.compile("\\bimport\\s+([\\w.]+\\." + name + ")\\s*;").matcher(masked);
			Matcher pkg = Pattern.compile("\\bpackage\\s+([\\w.]+)\\s*;").matcher(masked);
			if (imported.find()) {
				name = imported.group(1);
			} else if (!name.contains(".") && pkg.find()) {
				name = pkg.group(1) + "." + name;
			}
			try {
				return of(name);
			} catch (FileNotFoundException e) {
				return null;
			}
		}

		Method method(String methodName, String[] parameterTypes) throws NoSuchMethodException {
			for (Method method : methods) {
				if (method.is(methodName, parameterTypes)) {
					return method;
				}
			}
			throw new NoSuchMethodException(String.format("%s中找不到方法%s(%s)", file.getName(), methodName,
					parameterTypes == null ? "" : String.join(",", parameterTypes)));
		}

		void write(String newText) throws IOException {
			Files.writeString(file.toPath(), newText, StandardCharsets.UTF_8);
		}

		private static void blank(StringBuilder text, int from, int to) {
			for (int i = from; i < to; i++) {
				if (text.charAt(i) != '\n') {
					text.setCharAt(i, ' ');
				}
			}
		}
	}

	@Override
	public void openMethodInEditor(String fullyQualifiedName, String methodName, String[] parameterTypes)
			throws Exception {
		Source type = Source.of(fullyQualifiedName);
		if (methodName == null) {
			System.out.println(String.format("JDT: 打开类%s（%s）", fullyQualifiedName, type.file));
			return;
		}
		Method method = type.method(methodName, parameterTypes);
		long line = type.text.substring(0, method.start).chars().filter(c -> c == '\n').count() + 1;
		System.out.println(String.format("JDT: 打开方法%s.%s(%s)（%s 第%d行）", fullyQualifiedName, methodName,
				String.join(",", method.types), type.file, line));
	}

	@Override
	public void deleteMethod(String fullyQualifiedName, String methodName, String[] parameterTypes) throws Exception {
		Source type = Source.of(fullyQualifiedName);
		Method method = type.method(methodName, parameterTypes);
		String before = type.masked.substring(0, method.start);
		int from = Math.max(before.lastIndexOf(';'), Math.max(before.lastIndexOf('}'), before.lastIndexOf('{'))) + 1;
		int to = type.masked.indexOf('}', type.masked.indexOf('{', method.start)) + 1;
		type.write(type.text.substring(0, from) + type.text.substring(to));
	}

	@Override
	public List<Map<String, Object>> getTypeUnImplementMethods(String entityName, String fullyQualifiedName,
			String modifiedLayer) throws Exception {
		Source type = Source.of(fullyQualifiedName);
		List<Method> seen = new ArrayList<>(type.methods);
		List<Map<String, Object>> methods = new ArrayList<>();
		for (Source source = type.superclass(); source != null; source = source.superclass()) {
			for (Method method : source.methods) {
				if ((method.modifier & (Modifier.PRIVATE | Modifier.STATIC | Modifier.FINAL)) == 0
						&& seen.stream().noneMatch(m -> m.is(method.name, method.types))) {
					seen.add(method);
					methods.add(method.toMap());
				}
			}
		}
		return methods;
	}

	@Override
	public List<Map<String, Object>> getTypeImplementMethods(String entityName, String fullyQualifiedName,
			String modifiedLayer) throws Exception {
		List<Map<String, Object>> methods = new ArrayList<>();
		for (Method method : Source.of(fullyQualifiedName).methods) {
			methods.add(method.toMap());
		}
		return methods;
	}

	@Override
	public void overrideMethod(String fullyQualifiedName, String methodName, String nodeName, String[] parameterTypes,
			String javadoc) throws Exception {
		Source type = Source.of(fullyQualifiedName);
		Method method = null;
		Source source = type.superclass();
		for (; source != null; source = source.superclass()) {
			try {
				method = source.method(methodName, parameterTypes);
				break;
			} catch (NoSuchMethodException e) {
				// look further up
			}
		}
		if (method == null) {
			throw new NoSuchMethodException(String.format("%s的父类中找不到方法%s(%s)", fullyQualifiedName, methodName,
					String.join(",", parameterTypes)));
		}
		StringBuilder code = new StringBuilder("\n");
		if (javadoc != null && !javadoc.isBlank()) {
			code.append("\t/**\n\t * ").append(javadoc.trim().replace("\n", "\n\t * ")).append("\n\t */\n");
		}
		String modifiers = Modifier.toString(method.modifier & ~Modifier.ABSTRACT);
		code.append("\t@Override\n\t").append(modifiers.isEmpty() ? "" : modifiers + " ").append(method.returnType)
				.append(' ').append(methodName).append('(').append(method.parameters).append(") {\n");
		if (nodeName != null) {
			code.append("\t\t// ").append(nodeName).append('\n');
		}
		code.append("\t\t").append("void".equals(method.returnType) ? "" : "return ").append("super.").append(methodName)
				.append('(').append(method.arguments).append(");\n\t}\n");
		// the superclass file's imports that the copied signature uses and the subclass lacks, after its last import or package
		StringBuilder imports = new StringBuilder();
		Matcher imported = Pattern.compile("\\bimport\\s+([\\w.]+\\.(\\w+))\\s*;").matcher(source.masked);
		while (imported.find()) {
			if (Pattern.compile("\\b" + imported.group(2) + "\\b").matcher(method.returnType + " " + method.parameters).find()
					&& !Pattern.compile("\\bimport\\s+" + Pattern.quote(imported.group(1)) + "\\s*;").matcher(type.masked).find()) {
				imports.append("\nimport ").append(imported.group(1)).append(';');
			}
		}
		Matcher declaration = Pattern.compile("\\b(?:package|import)\\s[^;]*;").matcher(type.masked);
		int at = 0;
		while (declaration.find()) {
			at = declaration.end();
		}
		int end = type.masked.lastIndexOf('}');
		type.write(type.text.substring(0, at) + imports + type.text.substring(at, end) + code + type.text.substring(end));
	}
}
