/*
 * Edits a table index whose items come from dropping TableField or DataTypeArrayItem elements onto
 * it. validateAccpDragNew accepts only those two tags. getAccpDragNewNode creates a TableIndexItem
 * and fills its Field, and for array items its ArrayItem, property. Editing is allowed only in the
 * layer that created the index, and new names may not be keywords.
 */
package dravedor.gdt.designer.core.got.node.table;

import dravedor.designer.services.LayerService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.core.got.node.Inner;
import dravedor.gdt.designer.core.got.node.NodeGOT;
import dravedor.gdt.designer.core.got.node.NodeNameInvalidException;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;

import info.dravedor.got.util.GOTMessageDialog;

import java.util.List;

import org.dom4j.Element;

public class TableIndex extends Inner {

	/**
	 * A TableField drop makes an index item that inherits AutoLookup from this index. A
	 * DataTypeArrayItem drop sets Field to the grandparent's name and ArrayItem to the item's
	 * name, overwriting the Field set in doAccpDragNewAfter. Any other source alerts and returns
	 * null.
	 */
	@Override
	public NodeGOT getAccpDragNewNode(Element src) {
		if (src.getName().equals("TableField")) {
			String type = "";
			if ("AutoLookup".equals(this.xml.attributeValue("type")))
				type = "AutoLookup";
			NodeGOT node = super.doAccpDragNew("TableIndexItem", type);
			this.doAccpDragNewAfter(src, node);
			return node;
		}else if("DataTypeArrayItem".equals(src.getName())){
			NodeGOT node = super.doAccpDragNew("TableIndexItem", "");
			this.doAccpDragNewAfter(src, node);
			// Field is taken from the element two levels above the dropped item.
			String name = src.getParent().getParent().attributeValue("name");
			String fieldName = src.attributeValue("name");
			
			// Assumes the new node has a Properties element. Properties other than Field and
			// ArrayItem are left unchanged.
			List<Element> propertyList = node.xml.element("Properties").elements("Property");
			for(Element property:propertyList){
				if(property.elementText("Name").equals("Field")){
					property.element("Value").setText(name);
				}else if(property.elementText("Name").equals("ArrayItem")){
					property.element("Value").setText(fieldName);
				}
			}
			return node;
		}else {
			GOTMessageDialog.alert("TableIndex 不允许非TableField的拖拽放置");
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private void doAccpDragNewAfter(Element src, NodeGOT node) {
		String fieldName = src.attributeValue("name");
		// 给Field 赋值
		GOTXMLHelper.setProperty(node.xml, "Field", fieldName, true);

	}

	@Override
	public String getAccpDragNewInsertBase() {
		return "self";
	}

	@Override
	public String validateAccpDragNew(Element srcItem) {
		// Any other tag returns a message instead of "true".
		if (!srcItem.getName().equals("TableField") && !srcItem.getName().equals("DataTypeArrayItem")) {
			return "excepted a TableField Node in same Entity";
		}
		return "true";
	}

	@Override
	public String allowEdit() {
		String result = super.allowEdit();
		// The layer check applies only when the parent already allows editing. An index whose
		// createdLayer differs from LayerService's current layer gets a refusal message.
		if (result.equals("true")) {
			String currentLayer = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
			if (!this.xml.attributeValue("createdLayer").equals(currentLayer)) {
				result = "该节点为下层创建,不允许编辑";
			}
		}
		return result;
	}
	@Override
	public Boolean validateNewName(String newName){
		// Names are lowercased before the KeyWords check, so "Select" is tested as "select". A
		// keyword throws an exception instead of returning false.
		if(KeyWords.contains(newName.toLowerCase())){
			throw new NodeNameInvalidException(String.format("无效的节点名称：%s属于关键字",newName));
		}
		return super.validateNewName(newName);
	}

}
