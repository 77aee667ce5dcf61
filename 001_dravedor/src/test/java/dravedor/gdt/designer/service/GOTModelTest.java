/*
 * Tests that load the sample layer tree into a GOTModel and check the layers, solutions, entities
 * and references it exposes. Tests that need different input build a variant: the sample is copied
 * into a JUnit temp directory and extra files are written over it, so the shared sample is never
 * changed. Relation errors are flattened by describe into "entity id, property name, description"
 * strings, so whole error lists can be compared in order. One test adds a log4j appender to the
 * GOTModel logger to collect warnings raised while the model loads.
 */
package dravedor.gdt.designer.service;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.RelationError;

class GOTModelTest {

	/**
	 * The path is relative, so it resolves against the working directory. The sample has the
	 * layers sys, obj and app and the solution sol.
	 */
	static final File SAMPLE = new File("../stubs/got/layers");

	/**
	 * A fresh empty directory for each test, which variant copies into.
	 */
	@TempDir
	Path temp;

	/** A copy of the sample layers with extra files: pairs of relative path and content. */
	File variant(String... files) throws IOException {
		// Files.walk also lists directories, so only regular files are copied, and parents are
		// created first because Files.copy does not create them. Files.copy without
		// REPLACE_EXISTING throws if the target exists, so variant can run only once per test.
		for (File f : Files.walk(SAMPLE.toPath()).map(Path::toFile).filter(File::isFile).collect(Collectors.toList())) {
			Path target = temp.resolve(SAMPLE.toPath().relativize(f.toPath()));
			Files.createDirectories(target.getParent());
			Files.copy(f.toPath(), target);
		}
		// Arguments are read in pairs of path and content, and an odd count throws
		// ArrayIndexOutOfBoundsException. The extras are written after the copy, and Files.write
		// truncates an existing file, so a pair that names a sample path replaces that file, as
		// app/sol/solution.xml does in the missing-layer test.
		for (int i = 0; i < files.length; i += 2) {
			Path target = temp.resolve(files[i]);
			Files.createDirectories(target.getParent());
			Files.write(target, files[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		// The temp root holds the layer directories at the same relative paths as SAMPLE, so it
		// can be passed to GOTModel in the same way.
		return temp.toFile();
	}

	static List<String> describe(List<RelationError> errors) throws Exception {
		// Keeps the order checkRelation returned, for example "sol.5002 Source" followed by the
		// error description.
		List<String> result = new ArrayList<>();
		for (RelationError error : errors) {
			GOTProperty property = error.getProperty();
			result.add(property.getGOTNode().getEntity().getId() + " " + property.getName() + " " + error.getDescription());
		}
		return result;
	}

	@Test
	void loadsTheSampleAndChecksItsReferences() throws Exception {
		GOTModel model = new GOTModel(SAMPLE);
		// Layer names are expected in the order app, obj, sys.
		assertEquals(List.of("app", "obj", "sys"),
				model.getLayerDefinations().stream().map(LayerDefination::getLayerName).collect(Collectors.toList()));
		assertEquals("sol", model.getSolutionDefinitions().get(0).getSolutionName());
		assertEquals(1, model.getEntitys(EntityType.Enum).size());
		assertEquals(2, model.getEntitys(EntityType.DataType).size());
		assertEquals(2, model.getEntitys(EntityType.Table).size());
		assertEquals(2, model.getEntitys(EntityType.Form).size());
		assertEquals(3, model.getEntitys(EntityType.MenuItem).size());
		// Ids keep their solution prefix (sol.4001), while the obj form 4001 has no prefix, and
		// lookup by name and by id both work.
		assertEquals("sol.Order", model.getEntityById(EntityType.Form, "sol.4001").getName());
		assertEquals("4001", model.getEntityByName(EntityType.Form, "CustomerLookup").getId());
		List<String> refs = new ArrayList<>();
		// Collects every property that references entity 3001, including the dotted component
		// field Dim.Dept. The list is sorted because its order is not part of the check.
		for (GOTProperty property : model.getRefEntityPropertys("3001")) {
			refs.add(property.getGOTNode().getEntity().getName() + ":" + property.getName() + "=" + property.getValue());
		}
		refs.sort(null);
		assertEquals(List.of("CustomerLookup:Field=Code", "CustomerLookup:Field=Dim.Dept", "CustomerLookup:Field=Name",
				"CustomerLookup:Table=Customer", "sol.Order:RefTable=Customer"), refs);
		// In the unchanged sample, the only relation error is the unresolved Source of menu item
		// sol.5002.
		assertEquals(List.of("sol.5002 Source 引用的实体节点不存在"), describe(model.checkRelation()));
	}

	@Test
	void topLayerWinsAndLevelsCountFromTheBottom() throws Exception {
		GOTModel model = new GOTModel(SAMPLE);
		GOTEntity customer = model.getEntityById(EntityType.Table, "3001");
		// The merged Customer reports obj as its modifiedLayer and has five table fields.
		assertEquals("obj", customer.getModifiedLayer());
		assertEquals(5, customer.selectNodes("./TableFields/TableField").size());
		assertEquals("app", model.getTopLayerDefination().getLayerName());
		// Levels count from the bottom: sys is 1 and the top layer app is 3. A layer name that is
		// not loaded throws IllegalArgumentException.
		assertEquals(3, model.getTopLayerLevel());
		assertEquals(1, model.getLayerLevel("sys"));
		assertThrows(IllegalArgumentException.class, () -> model.getLayerLevel("plg"));
	}

	@Test
	void aSolutionOnAMissingLayerStopsTheLoad() throws Exception {
		// Replaces the sample's solution file with one that depends on a layer crm that has no
		// directory, so the constructor throws with a message naming crm.
		File layers = variant("app/sol/solution.xml",
				"<solution name=\"sol\" version=\"1.0\"><layerDependency name=\"crm\" version=\"1.0\"/></solution>");
		RuntimeException e = assertThrows(RuntimeException.class, () -> new GOTModel(layers));
		assertEquals("依赖crm层不存在", e.getMessage());
	}

	/**
	 * Plugin p1 of solution sol, deployed as Package, asks for solution version 2.0 while the
	 * solution is 1.0. This should give a warning, not a failed load.
	 */
	static final String PLUGIN = "<plugin name=\"p1\" solution=\"sol\" solutionVersion=\"2.0\" deploymentMode=\"Package\">"
			+ "<layerDependency name=\"obj\" version=\"1.0\"/></plugin>";

	@Test
	void aPluginIsMergedIntoItsSolutionAndAnOlderSolutionOnlyWarns() throws Exception {
		// Adds a layer plg above app, the plugin descriptor, a fragment of sol.3001 that adds
		// field p1.1, and a new plugin table p1.3001.
		File layers = variant("plg/layer.xml", "<layer name=\"plg\" version=\"1.0\" lowerLayer=\"app\"/>",
				"plg/p1/plugin.xml", PLUGIN,
				"plg/p1/solution/Table/sol.Order.xml", "<Table id=\"sol.3001\" modifiedLayer=\"plg\"><TableFields name=\"TableFields\">"
						+ "<TableField id=\"p1.1\" name=\"Note\" createdLayer=\"plg\"><Properties/></TableField></TableFields></Table>",
				"plg/p1/Table/p1.Memo.xml", "<Table id=\"p1.3001\" name=\"p1.Memo\" createdLayer=\"plg\" modifiedLayer=\"plg\"><Properties/></Table>");
		List<String> warnings = new ArrayList<>();
		// Keeps the rendered text of WARN events only. requiresLayout returns false so the
		// appender works without a layout.
		AppenderSkeleton appender = new AppenderSkeleton() {
			protected void append(LoggingEvent event) {
				if (event.getLevel() == Level.WARN) {
					warnings.add(event.getRenderedMessage());
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		// The appender is removed in finally, so it does not keep collecting in later tests that
		// use the same logger.
		Logger.getLogger(GOTModel.class).addAppender(appender);
		try {
			GOTModel model = new GOTModel(layers);
			assertEquals(List.of("【sol】方案【p1】插件依赖方案【2.0】版本，方案实际版本为【1.0】,不符合依赖要求"), warnings);
			GOTEntity order = model.getEntityById(EntityType.Table, "sol.3001");
			assertEquals("plg", order.getModifiedLayer());
			// The plugin fragment is merged into sol.3001: modifiedLayer becomes plg, field p1.1
			// is added and the existing field 1 stays.
			assertEquals("Note", order.getChildNode("p1.1").getName());
			assertNotNull(order.getChildNode("1"));
			assertEquals("p1.Memo", model.getEntityById(EntityType.Table, "p1.3001").getName());
			assertEquals(List.of("sol.5002 Source 引用的实体节点不存在"), describe(model.checkRelation()));
			// plg-created entity of a Package plugin; an app entity of a Source solution
			assertFalse(model.isSourceDeployment("plg", model.getEntityById(EntityType.Table, "p1.3001"), null));
			assertFalse(model.isSourceDeployment("plg", order, "p1.1"));
		} finally {
			Logger.getLogger(GOTModel.class).removeAppender(appender);
		}
	}

	@Test
	void sourceDeploymentFollowsTheLayerKind() throws Exception {
		// Adds an extension layer ext above app whose extension of sol is deployed as Package.
		File layers = variant("ext/layer.xml", "<layer name=\"ext\" version=\"1.0\" lowerLayer=\"app\"/>",
				"ext/sol/extension.xml", "<extension solution=\"sol\" deploymentMode=\"Package\"/>");
		GOTModel model = new GOTModel(layers);
		GOTEntity customer = model.getEntityById(EntityType.Table, "3001");
		GOTEntity order = model.getEntityById(EntityType.Table, "sol.3001");
		assertFalse(model.isSourceDeployment("sys", customer, null));
		// Customer counts as source-deployed in obj but not in sys, and sol.Order counts as
		// source-deployed in app but not in the Package extension layer ext.
		assertTrue(model.isSourceDeployment("obj", customer, null));
		assertTrue(model.isSourceDeployment("app", order, null));
		assertFalse(model.isSourceDeployment("ext", order, null));
	}

	@Test
	void theReferenceCacheAnswersUntilItIsCleared() throws Exception {
		GOTModel model = new GOTModel(SAMPLE);
		// getRefInnerPropertys answers from this cache. Removing form 4001 does not change the
		// cached answer of one property until clearCatchRefInnerId is called, after which the
		// lookup finds none.
		model.catchRefInnerId();
		assertEquals(1, model.getRefInnerPropertys("3001", "1").size());
		model.removeEntity(model.getEntityById(EntityType.Form, "4001"));
		assertEquals(1, model.getRefInnerPropertys("3001", "1").size());
		model.clearCatchRefInnerId();
		assertTrue(model.getRefInnerPropertys("3001", "1").isEmpty());
		// The removed form is then listed once by getRemoveEntitys.
		assertEquals(1, model.getRemoveEntitys().size());
	}

	@Test
	void checkRelationClassifiesReferencedIdsByTheirPrefix() throws Exception {
		GOTModel model = new GOTModel(SAMPLE);
		GOTEntity menuItem = model.getEntityById(EntityType.MenuItem, "sol.5002");
		// An id whose part after the prefix is a bare 99 is reported as an illegal RefEntityId,
		// not as a missing entity.
		menuItem.getProperty("Source").setRefEntityId("sol.99");
		// Property edits reach the model only after applyModifier, so each edit is applied before
		// checkRelation runs.
		menuItem.applyModifier();
		// no Report is loaded: a reference to one is listed as missing
		GOTEntity order = model.getEntityById(EntityType.MenuItem, "sol.5001");
		order.getProperty("Source").setRefEntityId("sol.7301");
		order.applyModifier();
		GOTEntity form = model.getEntityById(EntityType.Form, "sol.4001");
		// a dotted id is classified by the part after its last dot: x.y.3001 is a Table
		form.selectSingleNode(".//FormDataSource[@id='1']").getProperty("Table").setRefEntityId("x.y.3001");
		form.applyModifier();
		GOTEntity lookup = model.getEntityById(EntityType.Form, "4001");
		// The Field value Nom no longer matches the name of the referenced field, which is
		// reported as a name mismatch.
		lookup.selectSingleNode(".//FormDataSourceField[@id='3']").getProperty("Field").setValue("Nom");
		lookup.applyModifier();
		assertEquals(List.of("4001 Field 属性值与实体名称不一致", "sol.4001 Table 引用的实体节点不存在",
				"sol.5001 Source 引用的实体节点不存在", "sol.5002 Source RefEntityId的非法"),
				describe(model.checkRelation()));
		// With an empty list as argument, only the name mismatch is expected; the three reference
		// errors of the call with no argument are not listed.
		assertEquals(List.of("4001 Field 属性值与实体名称不一致"), describe(model.checkRelation(List.of())));
		// a StringEditor item may name the component field with one of its array items
		lookup.selectSingleNode(".//FormItem[@id='6']").insertAfterElement("<FormItem id=\"8\" name=\"Dept\" type=\"StringEditor\"><Properties>"
				+ "<Property refentityid=\"3001\" refinnerid=\"3\"><Name>Extends</Name><Value>Dim.Dept</Value></Property></Properties></FormItem>");
		lookup.applyModifier();
		assertEquals(List.of("4001 Field 属性值与实体名称不一致"), describe(model.checkRelation(List.of())));
		// a component field whose data type is missing: the dotted names no longer match, the check goes on
		GOTEntity customer = model.getEntityById(EntityType.Table, "3001");
		// 2099 is not loaded, so the call adds a missing-reference error on Customer, and the
		// dotted Dim names on the form stop matching.
		customer.selectSingleNode(".//TableField[@id='3']").getProperty("Extends").setRefEntityId("2099");
		customer.applyModifier();
		assertEquals(List.of("3001 Extends 引用的实体节点不存在", "4001 Field 属性值与实体名称不一致", "4001 Field 属性值与实体名称不一致",
				"4001 Extends 属性值与实体名称不一致"), describe(model.checkRelation(List.of())));
	}
}
