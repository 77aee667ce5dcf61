/*
 * Tests for the layer-upgrade analysis and apply of AnalysisResultPage, run on files in a JUnit
 * temp directory. Before each test the sample environment is copied to home after a few edits, and
 * its layers directory is copied again into upgrade and into original. A test then edits upgrade
 * or home by plain text replacement, runs the analysis of upgrade against original, and compares
 * the reported items as "entity|modifyType|modifyLevel|innerId|propertyName" strings. The monitor
 * stores each reported result element in results, and apply receives that same list, so any item
 * detached from it is left out of the apply.
 */
package dravedor.gdt.designer.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.dom4j.Element;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import dravedor.gdt.designer.service.ProgressMonitor;

/**
 * 层链升级：当前环境为样例的副本，升级层和原始层为其层目录的副本
 */
class AnalysisResultPageTest {

	/**
	 * Paths are relative to an environment root. CUSTOMER.substring(7) drops the seven-character
	 * "layers/" prefix so the path can be resolved under a layers directory.
	 */
	private static final String CUSTOMER = "layers/obj/Table/Customer.xml";
	private static final String LOOKUP = "layers/obj/Form/CustomerLookup.xml";
	/**
	 * The Label property of the Region field, used as the anchor text for inserting the Extends
	 * and StringSize properties.
	 */
	private static final String REGION = "<Property><Name>Label</Name><Value>地区</Value></Property>";

	@TempDir
	Path dir;
	/**
	 * Set in copySample: home is the current environment, while upgrade and original each hold a
	 * copy of its layers.
	 */
	Path home;
	Path upgrade;
	Path original;
	/**
	 * The monitor appends to this list and nothing clears it, so calling analysis twice in one
	 * test would report the first results again.
	 */
	List<Element> results = new ArrayList<>();
	/**
	 * Progress reports are ignored, and each reported result is kept for the checks and for apply.
	 */
	ProgressMonitor monitor = new ProgressMonitor() {
		@Override
		public void worked(int work, String message) {
		}

		@Override
		public void reportResult(Element result) {
			results.add(result);
		}
	};

	@BeforeEach
	void copySample() throws IOException {
		home = dir.resolve("home");
		// The whole tree is copied, not only layers, because the apply tests also read and write
		// Project sources under home.
		copy(Path.of("..", "stubs", "got"), home);
		//sys层（成品部署）中一个无引用的枚举，供升级删除
		Files.writeString(home.resolve("layers/sys/Enum/Gender.xml"), "<Enum id=\"1002\" name=\"Gender\" createdLayer=\"sys\" modifiedLayer=\"sys\""
				+ " version=\"1\" nextInnerId=\"1\"><Properties><Property><Name>Label</Name><Value>性别</Value></Property></Properties></Enum>");
		//地区字段的字符串长度
		edit(home, CUSTOMER, REGION, REGION + "<Property><Name>Extends</Name><Value></Value></Property><Property><Name>StringSize</Name><Value>20</Value></Property>");
		upgrade = dir.resolve("upgrade");
		original = dir.resolve("original");
		// The copies are taken after the home edits, so original matches home and only later edits
		// appear as differences.
		copy(home.resolve("layers"), upgrade.resolve("layers"));
		copy(home.resolve("layers"), original.resolve("layers"));
		// Sets a JVM-wide system property that gives the location of home. It is never cleared,
		// and each test sets it again.
		System.setProperty("dravedor.home", home.toString());
	}

	@Test
	void analysisReportsEachChangeKind() throws IOException {
		// Each change made by makeUpgrade is expected as a Must item. The form rename is keyed by
		// the form id 4001 and the new table field by inner id 9, while one InnerNode_Add on the
		// form has an empty inner id. Home's StringSize of 30 and upgrade's 40 give a
		// property-value item on field 5.
		makeUpgrade();
		List<String> items = analysis();
		assertTrue(items.contains("CustomerFind|Entity_Rename|Must|4001|"), items::toString);
		assertTrue(items.contains("Customer|Entity_Property_Value|Must|3001|Label"), items::toString);
		assertTrue(items.contains("Customer|InnerNode_Add|Must|9|"), items::toString);
		assertTrue(items.contains("Level|Entity_Add|Must|1003|"), items::toString);
		assertTrue(items.contains("Gender|Entity_Delete|Must|1002|"), items::toString);
		assertTrue(items.contains("Customer|InnerNode_Property_Value|Must|5|StringSize"), items::toString);
		assertTrue(items.contains("CustomerFind|InnerNode_Add|Must||"), items::toString);
	}

	@Test
	void applyWritesTheChangedAddedAndRemovedEntities() throws IOException {
		makeUpgrade();
		// A Java source for the form under its old name, placed under the layer_obj project path.
		// After apply it should be gone, with a source under CustomerFind that has the renamed
		// package and class.
		Path java = home.resolve("Project/Server/LayerProject/layer_obj/dravedor/erp/layers/obj/forms/CustomerLookup/Form_CustomerLookup.java");
		Files.createDirectories(java.getParent());
		Files.writeString(java, "package dravedor.erp.layers.obj.forms.CustomerLookup;\npublic class Form_CustomerLookup {\n}\n");
		analysis();
		AnalysisResultPage.getInstance().apply(results, monitor);
		assertFalse(Files.exists(java));
		assertTrue(Files.readString(java.getParent().resolveSibling("CustomerFind/Form_CustomerFind.java")).contains("forms.CustomerFind;\npublic class Form_CustomerFind"));
		Path layers = home.resolve("layers");
		assertFalse(Files.exists(layers.resolve("obj/Form/CustomerLookup.xml")));
		String form = Files.readString(layers.resolve("obj/Form/CustomerFind.xml"));
		// The form gains FormItem 10, and nextInnerId becomes 11, one more than the highest inner
		// id.
		assertTrue(form.contains("name=\"CustomerFind\"") && form.contains("<FormItem id=\"10\"") && form.contains("nextInnerId=\"11\""), form);
		// Splitting on the text gives one more part than there are occurrences, so 1 means that
		// Phone appears exactly once.
		assertEquals(1, form.split("name=\"Phone\"").length - 1, form);
		assertTrue(Files.readString(layers.resolve("obj/MenuItem/CustomerLookup.xml")).contains("<Value>CustomerFind</Value>"));
		String table = Files.readString(layers.resolve(CUSTOMER.substring(7)));
		// StringSize takes upgrade's 40 over home's 30, and the added field 9 raises nextInnerId
		// to 10.
		assertTrue(table.contains("客户资料") && table.contains("name=\"Phone\"") && table.contains("<Value>40</Value>") && table.contains("nextInnerId=\"10\""), table);
		assertTrue(Files.exists(layers.resolve("obj/Enum/Level.xml")));
		assertFalse(Files.exists(layers.resolve("sys/Enum/Gender.xml")));
	}

	@Test
	void addedNodeWhosePrevSiblingsAreNotInHomeGoesToTheHeadOfItsParent() throws IOException {
		//升级层在索引最前新增两个索引，只勾选第二个；其前兄弟不在当前环境，上级TableIndexes无Id
		edit(upgrade, CUSTOMER, "<TableIndex id=\"6\"", "<TableIndex id=\"10\" name=\"NameIdx\" type=\"AutoLookup\" createdLayer=\"obj\" modifiedLayer=\"obj\">"
				+ "<Properties/></TableIndex><TableIndex id=\"11\" name=\"RegionIdx\" type=\"AutoLookup\" createdLayer=\"obj\" modifiedLayer=\"obj\">"
				+ "<Properties/></TableIndex><TableIndex id=\"6\"");
		// Only index 11 should be applied: detaching the item for 10 from the result elements
		// removes it from what apply receives.
		assertTrue(analysis().contains("Customer|InnerNode_Add|Must|10|"), results::toString);
		for (Element result : results)
			for (Object item : result.elements("Item"))
				if ("10".equals(((Element) item).attributeValue("innerId")))
					((Element) item).detach();
		AnalysisResultPage.getInstance().apply(results, monitor);
		String table = Files.readString(home.resolve(CUSTOMER));
		assertFalse(table.contains("name=\"NameIdx\""), table);
		// The previous sibling of RegionIdx is not in home, so RegionIdx goes to the head of
		// TableIndexes, before the existing CodeIdx.
		assertTrue(table.contains("name=\"RegionIdx\"") && table.indexOf("name=\"RegionIdx\"") < table.indexOf("name=\"CodeIdx\""), table);
	}

	@Test
	void mergeKeepsTheCurrentOrderOfTheLayoutNodes() throws IOException {
		makeUpgrade();
		//当前环境把名称调到编码之前，升级层在末尾新增布局节点
		String name = "<FormItem id=\"6\" name=\"Name\" type=\"StringEditor\" createdLayer=\"obj\" modifiedLayer=\"obj\">\n\t\t\t\t<Properties><Property>"
				+ "<Name>Label</Name><Value>名称</Value></Property><Property innerid=\"3\"><Name>DataField</Name><Value>Name</Value></Property></Properties>\n\t\t\t</FormItem>";
		// Moves item 6 before item 5 in home by cutting its exact text and inserting it again. The
		// string must match the file exactly, including tabs and newlines, or edit fails.
		edit(home, LOOKUP, name, "");
		edit(home, LOOKUP, "<FormItem id=\"5\"", name + "<FormItem id=\"5\"");
		analysis();
		AnalysisResultPage.getInstance().apply(results, monitor);
		String form = Files.readString(home.resolve("layers/obj/Form/CustomerFind.xml"));
		//当前环境的顺序保留，新增节点在其后
		assertEquals(List.of("6", "5", "10"), Pattern.compile("<FormItem id=\"(\\d+)\"").matcher(form).results().map(m -> m.group(1))
				.collect(Collectors.toList()), form);
	}

	/**
	 * 布局合并：升级层把编码项移出sys层的分组并去掉分组，当前环境改过的属性（值和属性个数）原样保留
	 */
	@Test
	void mergeKeepsTheCurrentPropertiesOfAnItemMovedOutOfADroppedGroup() throws IOException {
		//当前环境和原始层：编码项在sys层创建的分组中（合并时不补回分组）
		for (Path root : List.of(home, original)) {
			// Wraps item 5 in a Group created in sys: the group opens before item 5 and closes
			// before item 6.
			edit(root, LOOKUP, "<FormItem id=\"5\"", "<FormItem id=\"8\" name=\"Group\" type=\"Group\" createdLayer=\"sys\" modifiedLayer=\"sys\"><Properties/><FormItem id=\"5\"");
			edit(root, LOOKUP, "<FormItem id=\"6\"", "</FormItem><FormItem id=\"6\"");
		}
		//当前环境：标签改值（属性个数相同），数据字段改为引用表字段（属性个数不同）
		edit(home, LOOKUP, "<Value>编码</Value></Property><Property innerid=\"2\"><Name>DataField</Name><Value>Code</Value>",
				"<Value>客户编码</Value></Property><Property refentityid=\"3001\" refinnerid=\"2\"><Name>DataField</Name><Value>Name</Value>");
		//升级层：标签引用表字段，新增表单项
		edit(upgrade, LOOKUP, "<Property><Name>Label</Name><Value>编码</Value>", "<Property refentityid=\"3001\" refinnerid=\"1\"><Name>Label</Name><Value>编码</Value>");
		edit(upgrade, LOOKUP, "</FormItems>", "<FormItem id=\"10\" name=\"Region\" type=\"StringEditor\" createdLayer=\"obj\" modifiedLayer=\"obj\"><Properties/></FormItem></FormItems>");
		List<String> items = analysis();
		assertTrue(items.contains("CustomerLookup|InnerNode_Add|Must||"), items::toString);
		AnalysisResultPage.getInstance().apply(results, monitor);
		String form = Files.readString(home.resolve(LOOKUP));
		//按合并前的快照取当前环境的属性。属性个数相同：不留升级层的属性
		assertTrue(form.contains("<Property><Name>Label</Name><Value>客户编码</Value></Property>"), form);
		//属性个数不同：不留升级层的innerid，也不缺refinnerid
		assertTrue(form.contains("<Property refentityid=\"3001\" refinnerid=\"2\"><Name>DataField</Name><Value>Name</Value></Property>"), form);
		// Item 5 appears once, so the merge moved it out of the group rather than copying it.
		assertEquals(1, form.split("<FormItem id=\"5\"").length - 1, form);
	}

	@Test
	void valueChangedOnlyUpstreamIsMustButOnBothSidesKeepsTheCurrent() throws IOException {
		// Region's label changes only in upgrade and is reported as Must. Customer's label changes
		// differently on both sides, and no item is expected for it, so home's value is kept.
		edit(upgrade, CUSTOMER, "<Value>地区</Value>", "<Value>区域</Value>");
		edit(upgrade, CUSTOMER, "<Value>客户</Value>", "<Value>客户B</Value>");
		edit(home, CUSTOMER, "<Value>客户</Value>", "<Value>客户A</Value>");
		List<String> items = analysis();
		assertTrue(items.contains("Customer|InnerNode_Property_Value|Must|5|Label"), items::toString);
		assertFalse(items.contains("Customer|Entity_Property_Value|Must|3001|Label"), items::toString);
	}

	@ParameterizedTest
	@CsvSource({ "20, 10, false", "20, 30, true" })
	void stringSizeGrowsButNeverShrinks(String current, String upgraded, boolean reported) throws IOException {
		// Both sides start from 20, and home stays at 20 in both cases. An upgraded size of 10
		// gives no item, while 30 gives a Must item.
		edit(home, CUSTOMER, "<Value>20</Value>", "<Value>" + current + "</Value>");
		edit(upgrade, CUSTOMER, "<Value>20</Value>", "<Value>" + upgraded + "</Value>");
		assertEquals(reported, analysis().contains("Customer|InnerNode_Property_Value|Must|5|StringSize"));
	}

	@Test
	void renameOntoAnExistingNameCannotUpgrade() throws IOException {
		// The form is renamed to sol.Order and field Region to Dim, names already in use, and both
		// are expected as Cannot. Active is renamed to Enabled, a free name, which stays Must.
		edit(upgrade, "layers/obj/Form/CustomerLookup.xml", "name=\"CustomerLookup\"", "name=\"sol.Order\"");
		edit(upgrade, CUSTOMER, "name=\"Region\"", "name=\"Dim\"");
		edit(upgrade, CUSTOMER, "name=\"Active\"", "name=\"Enabled\"");
		List<String> items = analysis();
		assertTrue(items.contains("sol.Order|Entity_Rename|Cannot|4001|"), items::toString);
		assertTrue(items.contains("Customer|InnerNode_Rename|Cannot|5|"), items::toString);
		assertTrue(items.contains("Customer|InnerNode_Rename|Must|4|"), items::toString);
	}

	@ParameterizedTest
	@CsvSource({ "'String code', true", "'int code', false" })
	void methodInBothLayersSourcesIsPromoted(String sysParameter, boolean promoted) throws IOException {
		// The obj-layer Customer source has check(String code); its check(int code) line is only a
		// comment.
		Path obj = home.resolve("Project/Server/LayerProject/layer_obj/dravedor/erp/layers/obj/tables/Customer.java");
		Files.createDirectories(obj.getParent());
		Files.writeString(obj, "package dravedor.erp.layers.obj.tables;\npublic class Customer {\n\t// check(int code)\n\tpublic void check(String code) {\n\t}\n}\n");
		Files.createDirectories(home.resolve("layers/sys/bin"));
		// The sys-layer source jar holds a Customer whose check takes either String or int.
		// Promotion is expected only for String, the type of the obj method, even though the
		// modifiers and the throws clause differ. The jar is closed before analysis so the archive
		// is complete.
		try (OutputStream out = Files.newOutputStream(home.resolve("layers/sys/bin/layer_sys-source.jar"));
				ZipOutputStream jar = new ZipOutputStream(out)) {
			jar.putNextEntry(new ZipEntry("dravedor/erp/layers/sys/tables/Customer.java"));
			jar.write(("public class Customer {\n\tprotected void check(" + sysParameter + ") throws Exception {\n\t\tif (true) {\n\t\t}\n\t}\n}\n")
					.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(promoted, analysis().contains("Customer|Entity_Promote|Notify|3001|"));
	}

	/**
	 * 升级层：表单改名并新增布局节点、表属性值修改、新增字段及其数据源字段、新增实体、删除实体、两边都改的字符串长度
	 */
	private void makeUpgrade() throws IOException {
		edit(upgrade, "layers/obj/Form/CustomerLookup.xml", "name=\"CustomerLookup\"", "name=\"CustomerFind\"");
		edit(upgrade, "layers/obj/Form/CustomerLookup.xml", "</FormItems>", "<FormItem id=\"10\" name=\"Region\" type=\"StringEditor\""
				+ " createdLayer=\"obj\" modifiedLayer=\"obj\"><Properties/></FormItem></FormItems>");
		edit(upgrade, CUSTOMER, "<Value>客户</Value>", "<Value>客户资料</Value>");
		edit(upgrade, CUSTOMER, "</TableFields>", "<TableField id=\"9\" name=\"Phone\" type=\"String\" createdLayer=\"obj\" modifiedLayer=\"obj\">"
				+ "<Properties><Property><Name>Label</Name><Value>电话</Value></Property></Properties></TableField></TableFields>");
		edit(upgrade, "layers/obj/Form/CustomerLookup.xml", "</FormDataSourceFields>", "<FormDataSourceField id=\"8\" name=\"Phone\" type=\"String\""
				+ " createdLayer=\"obj\" modifiedLayer=\"obj\"><Properties><Property refentityid=\"3001\" refinnerid=\"9\"><Name>Field</Name>"
				+ "<Value>Phone</Value></Property></Properties></FormDataSourceField></FormDataSourceFields>");
		Files.createDirectories(upgrade.resolve("layers/obj/Enum"));
		Files.writeString(upgrade.resolve("layers/obj/Enum/Level.xml"), "<Enum id=\"1003\" name=\"Level\" createdLayer=\"obj\" modifiedLayer=\"obj\""
				+ " version=\"1\" nextInnerId=\"1\"><Properties><Property><Name>Label</Name><Value>级别</Value></Property></Properties></Enum>");
		// Gender is in home and original but deleted from upgrade, so it should be reported as
		// Entity_Delete.
		Files.delete(upgrade.resolve("layers/sys/Enum/Gender.xml"));
		// StringSize is changed on both sides, to 30 in home and 40 in upgrade, and upgrade's
		// larger value is expected to win.
		edit(home, CUSTOMER, "<Value>20</Value>", "<Value>30</Value>");
		edit(upgrade, CUSTOMER, "<Value>20</Value>", "<Value>40</Value>");
	}

	/**
	 * 分析，返回每个修改项“实体名|修改类型|等级|内部Id|属性名”
	 */
	private List<String> analysis() {
		// The analysis reads home from the system property and sends each result through the
		// monitor. Each Item child of each result becomes one joined string, and an absent
		// attribute would appear as "null".
		AnalysisResultPage.getInstance().analysis(upgrade.resolve("layers").toFile(), original.resolve("layers").toFile(), monitor);
		List<String> items = new ArrayList<>();
		for (Element result : results) {
			for (Object item : result.elements("Item")) {
				Element element = (Element) item;
				items.add(String.join("|", result.attributeValue("name"), element.attributeValue("modifyType"),
						element.attributeValue("modifyLevel"), element.attributeValue("innerId"), element.attributeValue("propertyName")));
			}
		}
		return items;
	}

	private static void edit(Path root, String file, String from, String to) throws IOException {
		String text = Files.readString(root.resolve(file));
		// Fails the test when the anchor text is absent, so a changed sample cannot turn an edit
		// into a silent no-op. replace changes every occurrence of the text.
		assertTrue(text.contains(from), from);
		Files.writeString(root.resolve(file), text.replace(from, to));
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> walk = Files.walk(from)) {
			for (Path path : walk.collect(Collectors.toList())) {
				Path target = to.resolve(from.relativize(path).toString());
				// Files.walk lists each directory before its contents, so the directory exists by
				// the time files are copied into it.
				if (Files.isDirectory(path))
					Files.createDirectories(target);
				else
					Files.copy(path, target);
			}
		}
	}
}
