/*
 * Base handler that the resolver creates for each node type and binds to one dom4j element through
 * the public xml field. The designer calls it to decide what a node may accept in a drag and where
 * that node goes, whether the current layer may edit it, whether a new name is allowed, and
 * whether property values fit the resolver's item lists. Subclasses override the hooks that do
 * nothing here (the property trigger and the after-drop hook). The rules read shared state: the
 * static drag source in DragAllowManager, the current layer and layer chain from LayerService, and
 * the resolver definitions through ResolverNodeFactory.
 */
package dravedor.gdt.designer.core.got.node;

import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.gdt.designer.core.resolvergot.ResolverNodeFactory;
import dravedor.gdt.designer.core.toolsgot.DragAllowManager;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.tool.GOTHelp;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * 节点规则的基类：属性编辑、拖放、改名、保存前校验，按节点类型由子类覆盖（resolver.xml 的 handler）
 */
public class NodeGOT {
	// 属性表格的右键菜单
	public static Element gridRightMenuData;
	/**
	 * Menu markup held as XML text; each menuitem pairs a visible label with the func name of the
	 * action it triggers.
	 */
	public static String gridRightMenuDataString = "<root>"
			+ "<menuitem label='新建' func='New'/>"
			+ "<menuitem label='保存' func='Save'/>"
			+ "<menuitem label='删除' func='Delete'/>"
			+ "<menuitem label='同步数据库' func='Sync'/>"
			+ "<menuitem label='恢复' func='Restore'/>"
			+ "<menuitem label='复制' func='Duplicate'/>"
			+ "<menuitem label='在新窗口打开' func='NewWindow'/>"
			+ "<menuitem label='显示XML' func='ShowXML'/>"
			+ "</root>";
	// 节点名称不能使用的关键字（小写）
	protected static List<String> KeyWords = Arrays.asList("select", "from", "where", "insert", "update", "delete", "create",
			"drop", "alter", "table", "index", "order", "group", "by", "and", "or", "not", "null", "key", "primary", "unique",
			"join", "union", "values", "into");

	/**
	 * The node this handler acts on. ResolverNode.getHandler sets it right after construction, and
	 * the methods here read it without a null check.
	 */
	public Element xml;

	public NodeGOT() {
	}

	/** 属性的可选值：解析器定义的 items */
	public List<String> getPropertyItemEditorArray(String propertyName, String fixedRegular, GOTNode fixedBaseXML) {
		// Ignores the regular-expression and base-node arguments. The choices come only from the
		// node type's resolver definition, and the list is empty when that definition has no
		// items.
		return ResolverNodeFactory.getRNodeByItem(xml).getPropertyItems(propertyName);
	}

	public void doAfterPropertyModified(Element property, String... args) {
		// Subclasses override doPropertyTrigger rather than this entry point. The extra args are
		// not passed on.
		this.doPropertyTrigger(property);
	}

	/** 属性修改触发的规则 */
	protected void doPropertyTrigger(Element property) {
	}

	/** outer 是实体分组（GOT 根下的 Tables、MenuItems……）时为 true */
	protected boolean checkParentNodes(Element outer) {
		// Example: for GOT/Tables/Table, passing Tables returns true because its parent GOT is the
		// document root; passing Table returns false.
		return outer != null && outer.getParent() != null && outer.getParent().isRootElement();
	}

	protected static boolean isNumber(String s) {
		// Digits only: "42" passes, but "", "-1" and "4.2" do not.
		return s != null && s.matches("\\d+");
	}

	/** 拖入的新节点插入之后 */
	public void doAfterDragDroped() {
	}

	/** 拖入 src 时插入的节点：同一实体内是 src 本身（移动），否则是它的副本 */
	public NodeGOT getAccpDragNewNode(Element src) {
		// Compares the entity elements by identity. When neither node lies inside an entity, both
		// sides are null, and the drag counts as a move within the same entity.
		boolean same = GOTXMLHelper.getEntity(src) == GOTXMLHelper.getEntity(xml);
		// A move reuses the dragged element itself, so inserting it relocates it. Any other drag
		// gets a detached copy, which leaves the source in place.
		return ResolverNodeFactory.getRNodeByItem(src).getHandler(same ? src : src.createCopy());
	}

	/** 按解析器新建节点 */
	protected NodeGOT doAccpDragNew(String nodeType, String type) {
		return ResolverNodeFactory.getResolverNode(nodeType, type).newNode();
	}

	/** self：插入本节点下；parent：作为同级插入本节点之前。拖入同类节点时为 parent */
	public String getAccpDragNewInsertBase() {
		// Reads the shared static drag source, so the answer only means something during a drag.
		// With no drag source, the result is self.
		Element src = DragAllowManager.dragSourceItem;
		return src != null && src.getName().equals(xml.getName()) ? "parent" : "self";
	}

	/** 同类节点或解析器定义的子节点类型可以拖入 */
	public String validateAccpDragNew(Element srcItem) {
		// Component-typed sources are refused before any name check is made.
		if ("Component".equals(srcItem.attributeValue("type"))) {
			return Macros.ERROR_DRAG_COMPONENT;
		}
		// Example: a TableField dropped onto a TableField is accepted because the names match.
		// Dropped onto a Table, it needs a Child entry naming TableField in the Table's resolver
		// definition.
		if (srcItem.getName().equals(xml.getName()) || ResolverNodeFactory.getRNodeByItem(xml).getChildTypes().contains(srcItem.getName())) {
			return Macros.INFO_TRUE;
		}
		return "不允许拖入" + srcItem.getName();
	}

	/**
	 * 二进制层不能编辑；解决方案层（app、plg、ext）只能编辑解决方案的实体（编号带前缀，LoadXML.nodeShowRuleDoMerge 即按此取前缀）；
	 * 上层（层链中在当前层之上）创建的实体、被下层锁定（locked 且不是当前层修改的）的实体不能编辑
	 */
	public String allowEdit() {
		// Group nodes outside any entity are always editable.
		Element entity = GOTXMLHelper.getEntity(xml);
		if (entity == null) {
			return Macros.INFO_TRUE;
		}
		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		String layer = layerService.getCurrentLayer();
		List<String> layers = layerService.getLayers();
		// indexOf gives -1 for a layer not in the chain, so an entity with no createdLayer passes
		// this check. Example: chain [L0, L1, L2] with current layer L1 (index 1) and an entity
		// created in L2 (index 2): 2 > 1, so editing is refused.
		if (layers.indexOf(entity.attributeValue("createdLayer")) > layers.indexOf(layer)) {
			return Macros.INFO_OPR_NOT_ALLOW;
		}
		// For the solution layers the entity id decides. The package-deployment check applies only
		// to the other layers.
		if (Arrays.asList("app", "plg", "ext").contains(layer)) {
			if (!ObjectContainer.getInstance(LayeredGOTEntityManager.class).isSolutionEntityId(entity.attributeValue("id"))) {
				return Macros.INFO_OPR_NOT_ALLOW;
			}
		} else {
			LayerDefination layerDefination = ObjectContainer.getInstance(LayerDefinationManager.class).getLayer(layer);
			if (layerDefination != null && layerDefination.getDeploymentMode() == LayerDeploymentMode.Package) {
				return Macros.INFO_OPR_LAYERBINARAY_NOT_ALLOW;
			}
		}
		// A lock binds only other layers: a locked entity whose modifiedLayer is the current layer
		// stays editable. The checks run in order, and the first refusal is the message returned.
		if ("true".equals(entity.attributeValue("locked")) && !layer.equals(entity.attributeValue("modifiedLayer"))) {
			return Macros.INFO_OPR_LAYERLOCK_NOT_ALLOW;
		}
		return Macros.INFO_TRUE;
	}

	/** 名称不能为空，同级同类节点不能重名 */
	@SuppressWarnings("unchecked")
	public Boolean validateNewName(String newName) {
		// Blank covers null, empty and whitespace-only names.
		if (StringUtils.isBlank(newName)) {
			return false;
		}
		// Only siblings with the same element name are compared. The match is by identity, so the
		// node's own current name is not counted as a clash. Names are compared case-sensitively.
		for (Element sibling : (List<Element>) xml.getParent().elements(xml.getName())) {
			if (sibling != xml && newName.equals(sibling.attributeValue("name"))) {
				return false;
			}
		}
		return true;
	}

	/** 有可选值的属性，值必须在列表中 */
	protected String validateProperties(Element nodeBeValidated) {
		// Properties whose definition has no items, and blank values, are not checked. The first
		// failing property ends the scan.
		for (Element property : ResolverNodeFactory.getRNodeByItem(nodeBeValidated).getProperties()) {
			String name = property.attributeValue("name");
			List<String> items = ResolverNodeFactory.getRNodeByItem(nodeBeValidated).getPropertyItems(name);
			String value = GOTHelp.getPPAttValue(nodeBeValidated, "Name", name);
			// Example: with items "A,B", a value "C" returns the property name followed by the
			// not-in-list message.
			if (!items.isEmpty() && StringUtils.isNotBlank(value) && !items.contains(value)) {
				return name + "：" + Macros.ERROR_VALUE_VALUENOTINLIST;
			}
		}
		return Macros.INFO_TRUE;
	}

	public String validateBeforeSave() {
		// This base check looks only at the node's own properties, not at its child nodes.
		// Subclasses can override it to add rules.
		return this.validateProperties(xml);
	}
}
