/*
 * Unit tests for a GOTEntity parsed from an in-memory Table XML that has one table-level Label
 * property and two fields, A, which references 2001 through Extends, and B. They cover sibling and
 * parent navigation, entity XPaths, breadth-first listing, and edits that are buffered until
 * applyModifier makes them visible.
 */
package dravedor.gdt.designer.service.node;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class GOTNodeTest {

	static final String XML = "<Table id=\"3001\" name=\"T\" nextInnerId=\"3\"><Properties><Property><Name>Label</Name><Value>表</Value></Property></Properties>"
			+ "<TableFields name=\"TableFields\"><Properties/>"
			+ "<TableField id=\"1\" name=\"A\"><Properties><Property refentityid=\"2001\"><Name>Extends</Name><Value>N</Value></Property></Properties></TableField>"
			+ "<TableField id=\"2\" name=\"B\"><Properties/></TableField></TableFields></Table>";

	static List<String> names(List<GOTNode> nodes) {
		return nodes.stream().map(n -> n.getNodeType() + ":" + n.getName()).collect(Collectors.toList());
	}

	@Test
	void navigationSkipsPropertiesAndPathsFindTheSameNode() throws Exception {
		GOTEntity entity = GOTEntity.parse(XML);
		GOTNode a = entity.getChildNode("1");
		// Navigation skips Properties elements, so A has no previous sibling even though a
		// Properties element comes before it.
		assertNull(a.getPrevSiblingNode());
		assertEquals("B", a.getNextSiblingNode().getName());
		// Each step is chosen by id, or by name where the node has none (as TableFields has none),
		// so the same path also finds A in a clone.
		assertEquals("/Table[@id='3001']/TableFields[@name='TableFields']/TableField[@id='1']", a.getEntityXPath());
		assertEquals("A", entity.clone().selectSingleNode(a.getEntityXPath()).getName());
		assertSame(entity, a.getParent().getParent());
		// The breadth-first list starts with the TableFields group, then its fields, and contains
		// no Properties nodes.
		assertEquals(List.of("TableFields:TableFields", "TableField:A", "TableField:B"), names(entity.getChildNodeBFS(true)));
		GOTProperty extend = entity.selectPropertys("//Property[@refentityid]").get(0);
		assertEquals("A", extend.getGOTNode().getName());
	}

	@Test
	void modificationsShowAfterApplyModifier() throws Exception {
		GOTEntity entity = GOTEntity.parse(XML);
		GOTNode a = entity.getChildNode("1");
		GOTProperty extend = a.getProperty("Extends");
		extend.setValue("M&<");
		extend.setRefInnerId("5");
		extend.setInnerId("6");
		extend.setRefEntityId(null);
		a.setName("A2");
		entity.setAttributeValue("nextInnerId", "4");
		entity.getChildNode("2").remove();
		entity.selectSingleNode("TableFields").insertAfterHead("<TableField id=\"3\" name=\"C\"><Properties/></TableField>");
		entity.getChildNode("1").addPropertyinHead(entity.getProperty("Label"));
		// The rename is buffered, so the node still reads A before applyModifier.
		assertEquals("A", entity.getChildNode("1").getName());
		entity.applyModifier();
		GOTProperty changed = entity.getChildNode("1").getProperty("Extends");
		assertEquals("M&<", changed.getValue());
		// Setting refentityid to null is expected to drop that attribute, leaving only the two
		// attributes set here.
		assertEquals("{refinnerid=5, innerid=6}", changed.getAttributes().toString());
		assertEquals("表", entity.getChildNode("1").getPropertys().get(0).getValue());
		assertEquals("4", entity.getAttributeValue("nextInnerId"));
		// insertAfterHead puts C before the existing fields, and B is gone through remove.
		assertEquals(List.of("TableFields:TableFields", "TableField:C", "TableField:A2"), names(entity.getChildNodeBFS(true)));
	}

	@Test
	void aRemovedNodeCanBeMovedBeforeApplying() throws Exception {
		GOTEntity entity = GOTEntity.parse(XML);
		GOTNode a = entity.getChildNode("1");
		a.remove();
		// A removed node's dumped fragment can be inserted again before applying, which moves A
		// after B.
		entity.getChildNode("2").insertAfterElement(a.dumpFragment());
		entity.getProperty("Label").setValue("x");
		// The property is both changed and removed, and after applying the removal wins.
		entity.removeProperty("Label");
		entity.applyModifier();
		assertEquals(List.of("TableField:B", "TableField:A"), names(entity.selectNodes("./TableFields/TableField")));
		assertTrue(entity.getPropertys().isEmpty());
	}
}
