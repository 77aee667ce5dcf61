/*
 * Copies the sample home from ../got into a temporary dravedor.home and adds two layers: a plg
 * layer over app, holding plugin pl of solution sol, and an ext layer over plg. It also adds an
 * Item table and a plg-modified sol.Order form, then starts the JDT host and the designer server
 * once for all tests. The tests drive CodeOperateHandler by entity id and check several things:
 * the listed, overridden and deleted methods against the sources, that the edited Customer files
 * still compile, and that asyncTask runs tasks in submission order. They also check which class
 * each id maps to across layers and plugins, and that parameter types joined with @ round-trip.
 */
package dravedor.jdtui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dravedor.designer.core.DesignerServer;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;
import dravedor.gdt.designer.handler.CodeOperateHandler;
import dravedor.gdt.designer.handler.JDTHandler;

class CodeOperateHandlerTest {
	@TempDir
	static Path home;

	/** The sample home, plus a plugin pl of solution sol (plg) and an extension of sol (ext). */
	@BeforeAll
	static void start() throws Exception {
		Path sample = Path.of("../got");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path file : files.filter(Files::isRegularFile).toList()) {
				write(sample.relativize(file).toString(), Files.readString(file));
			}
		}
		write("layers/plg/layer.xml", "<layer name='plg' version='1.0' deploymentMode='Source' lowerLayer='app'/>");
		write("layers/ext/layer.xml", "<layer name='ext' version='1.0' deploymentMode='Source' lowerLayer='plg'/>");
		write("layers/plg/pl/plugin.xml", "<plugin name='pl' solution='sol' solutionVersion='1.0'/>");
		write("layers/plg/pl/Table/pl.Item.xml", entity("Table", "pl.3001", "pl.Item", "plg", "plg", ""));
		write("layers/ext/sol/extension.xml", "<extension solution='sol'/>");
		write("layers/ext/sol/Table/pl.Item.xml", entity("Table", "pl.3001", "pl.Item", "plg", "ext", ""));
		write("layers/plg/pl/solution/Form/sol.Order.xml", entity("Form", "sol.4001", "sol.Order", "app", "plg",
				"<FormDataSources><Properties/>" + entity("FormDataSource", "1", "Order", "app", "app", "")
						+ "</FormDataSources>"));
		System.setProperty("dravedor.home", home.toString());
		JDTHost.start();
		DesignerServer.start(home.toString());
	}

	@Test
	void listsOverridesDeletesMethodsAndRunsTasksInOrder() throws Exception {
		assertEquals(List.of(Map.of("name", "validateField", "modifier", "public", "parameterTypes", "String")),
				CodeOperateHandler.getMethodsImplemented("3001"));
		assertEquals(List.of(Map.of("name", "insert", "modifier", "public", "parameterTypes", ""),
				Map.of("name", "initValue", "modifier", "protected", "parameterTypes", "String@Object")),
				CodeOperateHandler.getMethodsCanbeOverride("3001"));
		// initValue returns a type imported in the superclass's file only (Map): the override adds its import
		Path sys = home.resolve("Project/Server/LayerProject/layer_sys/dravedor/erp/layers/sys/tables/Customer.java");
		Path obj = home.resolve("Project/Server/LayerProject/layer_obj/dravedor/erp/layers/obj/tables/Customer.java");
		Files.writeString(sys, Files.readString(sys).replace("tables;", "tables;\n\nimport java.util.List;\nimport java.util.Map;")
				.replace("void initValue(String fieldName, Object value) {",
						"Map<String, List<Integer>> initValue(String fieldName, Object value) {\n\t\treturn null;"));
		Files.writeString(obj, Files.readString(obj).replace("tables;", "tables;\n\nimport java.util.List;"));
		assertTrue(CodeOperateHandler.overrideMethod("3001", "initValue", "Customer", "String@Object", "初始值"));
		assertTrue(Files.readString(obj).contains("import java.util.List;\nimport java.util.Map;\n\npublic class"));
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", home.resolve("classes").toString(),
				sys.toString(), obj.toString()));
		assertTrue(CodeOperateHandler.addMethod("3001"));
		assertTrue(CodeOperateHandler.editMethod("3001", "initValue", "String@Object"));
		assertTrue(CodeOperateHandler.deleteMethod("3001", "validateField", "String"));
		assertEquals(List.of("initValue"), names(CodeOperateHandler.getMethodsImplemented("3001")));
		assertEquals(List.of("insert", "validateField"), names(CodeOperateHandler.getMethodsCanbeOverride("3001")));
		ERPException unknown = assertThrows(ERPException.class, () -> CodeOperateHandler.addMethod("3999"));
		assertEquals("无效的实体编号：3999", unknown.getCause().getMessage());

		List<Integer> order = new CopyOnWriteArrayList<>();
		CountDownLatch done = new CountDownLatch(3);
		for (int i = 1; i <= 3; i++) {
			int task = i;
			assertTrue(JDTHandler.asyncTask(() -> {
				order.add(task);
				done.countDown();
			}));
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(List.of(1, 2, 3), order);
	}

	@Test
	void classNamesFollowLayerSolutionAndPlugin() throws Exception {
		// plain layer: full names under dravedor.erp.layers
		assertClass("4001-Form", "dravedor.erp.layers.obj.forms.CustomerLookup.Form_CustomerLookup");
		assertClass("4001-FormDataSource-1",
				"dravedor.erp.layers.obj.forms.CustomerLookup.datasource.Form_CustomerLookup_DataSource_Customer");
		// solution: the id's prefix, simple names
		assertClass("sol.3001", "sol.layers.app.tables.Order");
		// created in plg, modified in ext: the plugin's solution
		assertClass("pl.3001", "sol.layers.ext.tables.Item");
		// created in app, modified in plg: the current plugin of the layer chain context
		LayerService layers = ObjectContainer.getInstance(LayerService.class);
		layers.setCurrentLayer("plg", "sol", "pl");
		try {
			assertClass("sol.4001-Form", "pl.layers.plg.forms.Order.Form_Order");
			assertClass("sol.4001-FormDataSource-1", "pl.layers.plg.forms.Order.datasource.Form_Order_DataSource_Order");
		} finally {
			layers.setCurrentLayer("app", "sol", null);
		}
	}

	@Test
	void parameterTypesJoinedWithAtAreSplitBack() throws Exception {
		source("sol.layers.app.tables.Order", "\tpublic void m() {\n\t}\n\n\tpublic void m(String a) {\n\t}\n\n"
				+ "\tprotected void m(String a, int[] b) {\n\t}\n");
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> methods = (List<Map<String, Object>>) CodeOperateHandler.getMethodsImplemented("sol.3001");
		assertEquals(List.of("", "String", "String@int[]"), methods.stream().map(m -> m.get("parameterTypes")).toList());
		assertThrows(ERPException.class, () -> CodeOperateHandler.editMethod("sol.3001", "m", "int[]@String"));
		for (Map<String, Object> method : methods) {
			assertTrue(CodeOperateHandler.editMethod("sol.3001", "m", (String) method.get("parameterTypes")));
			assertTrue(CodeOperateHandler.deleteMethod("sol.3001", "m", (String) method.get("parameterTypes")));
		}
		assertEquals(List.of(), CodeOperateHandler.getMethodsImplemented("sol.3001"));
	}

	/** The class of classId is the one named: a source of that name declaring one method is found. */
	private static void assertClass(String classId, String fullyQualifiedName) throws IOException {
		String method = "m" + Math.abs(classId.hashCode());
		source(fullyQualifiedName, "\tpublic void " + method + "() {\n\t}\n");
		assertEquals(List.of(method), names(CodeOperateHandler.getMethodsImplemented(classId)), classId);
	}

	private static void source(String fullyQualifiedName, String body) throws IOException {
		String simpleName = fullyQualifiedName.substring(fullyQualifiedName.lastIndexOf('.') + 1);
		write("Project/Server/LayerProject/test/" + fullyQualifiedName.replace('.', '/') + ".java",
				"public class " + simpleName + " {\n" + body + "}\n");
	}

	private static List<Object> names(Object methods) {
		return ((List<?>) methods).stream().<Object>map(m -> ((Map<?, ?>) m).get("name")).toList();
	}

	private static String entity(String type, String id, String name, String created, String modified, String inner) {
		return String.format("<%s id='%s' name='%s' createdLayer='%s' modifiedLayer='%s' version='1'><Properties/>%s</%1$s>",
				type, id, name, created, modified, inner);
	}

	private static void write(String path, String text) throws IOException {
		Path file = home.resolve(path);
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}
}
