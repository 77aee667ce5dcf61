/*
 * Builds an "&"-joined identifier for a tree item from either a GOTNode or a dom4j element plus
 * its entity element.
 */
package info.dravedor.got.util;

import dravedor.designer.got.vtd.GOTNode;

import org.dom4j.Element;

public class NumCore {

 	public static String getTreeItemId(GOTNode gotNode){
		String gotNodeId =gotNode.getId()!=null?gotNode.getId():"";
		String treeParentId =gotNode.getParent()!=null?gotNode.getParent().getId():"";
		if(treeParentId==null) 
			treeParentId="";
		// Entity "E1", parent "P", node "N" and type "Field" give "E1&P&N&Field"; a missing id
		// leaves an empty slot.
		return gotNode.getEntity().getId()+"&"+treeParentId+"&"+gotNodeId+"&"+gotNode.getNodeType();		
	} 

	
	public static String getTreeItemId( Element entityElement,Element element){
		if(entityElement==null) {
			// Without an entity element, the id is only the element name, with no "&" parts.
			return  element.getName();		
		} else {
			String gotNodeId =element.attributeValue("id")!=null?element.attributeValue("id"):"";
			String treeParentId = "";
			if(element.getParent()!=null)
				treeParentId =element.getParent().attributeValue("id")!=null?element.getParent().attributeValue("id"):"";
			return entityElement.attributeValue("id")+"&"+treeParentId+"&"+gotNodeId+"&"+element.getName();		
		}
	}

}
