/*
 * Turns model nodes into tree labels and decides which nodes the tree shows. Each rule has two
 * forms: one for dom4j Elements and one for GOTNode or GOTEntity objects. Dotted names are cut
 * down by fmt unless GOTUtil.button_pre is set. Some node types get special handling that looks up
 * the referenced table field through the GotXmlDto singleton. Visibility depends on node
 * attributes and on the current layer, solution and solution plugin read from LayerService. The
 * merge variants restrict nodes to entities that belong to the current solution or plugin scope.
 */
package info.dravedor.got.ui;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.got.vtd.GOTNode;
import dravedor.designer.got.vtd.NodeProperty;
import dravedor.designer.services.LayerService;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.node.GOTEntity;

import info.dravedor.got.model.GotXmlDto;
import info.dravedor.got.tool.GOTHelp;
import info.dravedor.got.tool.SwitchCurrentLayerDialog;
import info.dravedor.got.util.GOTUtil;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

public class LoadXML {
	

	/**
	 * A single static map shared by every caller of this class.
	 */
	public static Map<String, String> map = new HashMap<String, String>();

	/** 节点的显示名称，如果名称含有.那么按照fmt的规则截取
	 * @deprecated
	 * */
	@Deprecated
	public static String nodeText(Element node) {
		// With no name attribute the label stays empty. The FormItem and TableIndexItem handling
		// below also runs only when a name exists.
		String name = "";
		if (node.attribute("name") != null) {
			name = node.attributeValue("name");
			if (!GOTUtil.button_pre&&name.contains(".")) {
				// By default only the last dot segment is kept.
				int segmentCount = 1;
				
				//TODO 为了包含表id FormDataSourceField 显示forgeCompo.field/UserForm.Xxx
				if(node.getName().equals("FormDataSourceField"))
				{
					// A FormDataSourceField that points at a table field of type Component keeps
					// two segments, so "X.comp.field" becomes "comp.field" instead of "field".
					Element fieldEle= GOTHelp.getPPAttElement(node, "Name", "Field");
					
					String refentityId= fieldEle.attributeValue("refentityid");
					String refInnerId =fieldEle.attributeValue("refinnerid");
					if(StringUtils.isNotBlank(refentityId)&&StringUtils.isNotBlank(refInnerId))
					{
						EntityNode tableNode= GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refentityId);
						if(tableNode!=null)
						{
							// A VTDException during the lookup is swallowed and segmentCount stays
							// 1.
							try {
								GOTNode field = tableNode.selectSingleNode(String.format("./TableFields/TableField[@id='%s']", refInnerId));
								if(field != null && "Component".equals(field.getAttributeValue("type"))){
									segmentCount = 2;
								}
							} catch (VTDException e) {
							}
							
						}
					}
				}else if("FormDataSourceAggregationItem".equals(node.getName())||"FormDataSourceGroupByItem".equals(node.getName())){
					// Aggregation and group-by items return the full dotted name, without shortening.
					return name;
				}
				
				
				name = fmt(name, segmentCount);
			}
			// FormItem labels get their type as a prefix. For example, type "Button" with name
			// "a.b" gives "Button::b".
			if(node.getName().equals("FormItem"))
			{
				return node.attributeValue("type")+"::"+name;
			}else if(node.getName().equals("TableIndexItem"))
			{
				// When ArrayItem is set, the label becomes Field.ArrayItem and the node name is
				// ignored. When ArrayItem is blank, the name is used.
				String arrayItem =  GOTHelp.getPPAttValue(node, "Name", "ArrayItem");
				if(StringUtils.isNotBlank(arrayItem)){
					String field =  GOTHelp.getPPAttValue(node, "Name", "Field");
					return field+"."+arrayItem;
				}
			}
		}
		return name;
	}
	
	 /**
		 * @param node
		 * @return
		 */
		public static String nodeText(GOTNode node) {
			// The label starts from the node name. If an exception is thrown below, the catch
			// returns name as it stands at that moment.
			String name = node.getName();
			
			try {
				if (!GOTUtil.button_pre&&name.contains(".")) {
					
					//特殊处理，sys,obj,iny,ent 不截取.前面的东西
					String createdLayer=node.getCreatedLayer();
					if(!(createdLayer.equals("sys")||createdLayer.equals("obj")||createdLayer.equals("iny")||createdLayer.equals("ent")))
					{
					// Nodes created in any other layer are shortened. For the four layers tested
					// above, the full dotted name is kept.
					int segmentCount = 1;
					
					//TODO 为了包含表id FormDataSourceField 显示forgeCompo.field/UserForm.Xxx
					if(node.getNodeType().equals("FormDataSourceField"))
					{
						NodeProperty property = node.getProperty("Field");
						
						String refEntityId= property.getRefEntityId();
						String refInnerId =property.getRefInnerId();
						
						
						EntityNode tableNode= GotXmlDto.getInstance().getEntityByIdAndType(EntityType.Table, refEntityId);
						if(tableNode!=null)
						{
							GOTNode field = tableNode.selectSingleNode(String.format("./TableFields/TableField[@id='%s']", refInnerId));
							if(field != null && "Component".equals(field.getAttributeValue("type"))){
								segmentCount = 2;
							}
							
						}
						
						
						name = fmt(name, segmentCount);
					}
					else if(node.getNodeType().equals("FormDataSourceGroupByItem")||node.getNodeType().equals("FormDataSourceAggregationItem")){
						// Here group-by and aggregation items keep their last two segments,
						// whereas the Element variant returns their full name.
						segmentCount = 2;
						name = fmt(name, segmentCount);
					}else if("FormDataSourceRelationItem".equals(node.getNodeType()))
					{
						
						// The grandparent is taken as the owning form data source. Its label is
						// computed recursively through this method. For example, data source label
						// "Cust", Field "t.id", JoinSource "s.Order" and ParentField "o.custId"
						// give "Cust.id=Order.custId".
						GOTNode formDataSource = node.getParent().getParent();
						String formDataSourceName = nodeText(formDataSource);
						String joinSource = formDataSource.getProperty("JoinSource").getValue();
						
						if(joinSource.contains(".")){
							joinSource = fmt(joinSource, 1);
						}
						
						String fieldName = node.getProperty("Field").getValue();
						if(fieldName.contains(".")){
							fieldName = fmt(fieldName, 1);
						}
						
						String parentFieldName = node.getProperty("ParentField").getValue();
						if(parentFieldName.contains(".")){
							parentFieldName = fmt(parentFieldName, 1);
						}
						
						
						
						
						name = String.format("%s.%s=%s.%s", formDataSourceName,fieldName,joinSource,parentFieldName);
					}else{
						
						name = fmt(name, segmentCount);
					}
					}
				}
				
				// These prefixes also apply when no shortening happened, for example when the name
				// has no dot or the node was created in sys, obj, iny or ent.
				if(node.getNodeType().equals("FormItem"))
				{
					return node.getAttributeValue("type")+"::"+name;
				}else if(node.getNodeType().equals("TableIndexItem"))
				{
					NodeProperty property = node.getProperty("ArrayItem");
					String arrayItem =  property.getValue();
					if(StringUtils.isNotBlank(arrayItem)){
						String field =  node.getProperty("Field").getValue();
						return field+"."+arrayItem;
					}
				}
			} catch (Exception e) {
				
			}
			
			
			return name;
		}

	/**
	 * With segmentCount equal to 1, only the last dot segment is kept; with 2, the last two. For
	 * "a.b.c" that gives "c" or "b.c". With segmentCount equal to 2 and at most two segments, any
	 * other segmentCount, or no dot, the input is returned unchanged.
	 */
	public static String fmt(String dottedName, int segmentCount) {

		if (dottedName.contains(".")) {

			if (segmentCount == 1) {
				// split drops trailing empty segments, so "a.b." with segmentCount 1 gives "b".
				String[] segments = dottedName.split("\\.");
				dottedName = segments[segments.length - 1];
			} else if (segmentCount == 2) {
				String[] segments = dottedName.split("\\.");
				if(segments.length<=2)return dottedName;
				dottedName = segments[segments.length - 2] + "." + segments[segments.length - 1];
			}
		}
		return dottedName;
	}

	/**
	 * @param node
	 *            节点
	 * @return 是否展示
	 */
	public static boolean nodeShowRule(Element node) {
		
		// The checks run in order. Properties elements are always hidden. The listed top-level
		// entity types are always shown, before any fixVisible or visible attribute is considered.
		String name = node.getName();
		if("Properties".equals(name)){
			return false;
		}
		
		if (
			name.equals("Enum") || 
			name.equals("DataType")||
			name.equals("Table")||
			name.equals("Map")||
			name.equals("Menu")||
			name.equals("MenuItem")||
			name.equals("Form")||
			name.equals("Class")||
			name.equals("Report")
			) {
			return true;
		}
		
		
		// fixVisible 为 false 的结点不展示
		if (node.attribute("fixVisible") != null) {
			if (node.attribute("fixVisible").getValue().equals("false")) {
				return false;
			}

		}
		// A node with visible="false" stays shown only if its createdLayer equals the current
		// layer. The createdLayer attribute must be present in that case, or the comparison throws
		// NullPointerException.
		Attribute att = node.attribute("visible");
		if (att != null) {
			if (att.getValue().equals("false")) {
				String createLayer = node.attributeValue("createdLayer");
				if (!createLayer.equals(ObjectContainer.getInstance(LayerService.class).getCurrentLayer())) {
					return false;
				}
			}
		}
		return true;
	}
	
	public static boolean nodeShowRuleDoMerge(Element node) {
		String name = node.getName();
		if("Properties".equals(name)){
			return false;
		}
		// The node is shown only if both its owning entity and the node itself were last modified
		// in the current layer, and the entity passes the solution scoping below. Current layers
		// other than app, ext and plg skip the scoping.
		String currentLayer = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
		String currentSolution = ObjectContainer.getInstance(LayerService.class).getCurrentSolutionName();
		String currentSolutionPlugin = ObjectContainer.getInstance(LayerService.class).getCurrentSolutionPluginName();
		Element entityElement = GOTHelper.getEntityElement(node);
		String entityId = entityElement.attributeValue("id");
		if(entityElement.attributeValue("modifiedLayer").equals(currentLayer)){
			if("app".equals(currentLayer)){
				// The solution or plugin name is the entity id before its last dot, for example
				// "sales.Order" gives "sales". An id without a dot makes substring throw.
				String solutionName = entityId.substring(0,entityId.lastIndexOf("."));
				if(!solutionName.equals(currentSolution)){
					return false;
				}
			}else if("ext".equals(currentLayer)){
				String solutionName =entityId.substring(0,entityId.lastIndexOf(".")) ; 
				String createLayer = entityElement.attributeValue("createdLayer");
				// In the ext layer, app-created entities must belong to the current solution.
				// Plugin-created entities must come from a plugin whose solution is the current
				// one. Entities created in other layers pass.
				if("app".equals(createLayer)){
					if(!solutionName.equals(currentSolution)){
						return false;
	
					}
				}else if("plg".equals(createLayer)){
					SolutionPluginDefinition plugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionName);
					if(plugin == null||!plugin.getSolutionName().equals(currentSolution) ){
						return false;
					}
				}
			}else if("plg".equals(currentLayer)) {
				// In the plg layer, plugin-created entities must carry the current plugin's name.
				// App-created entities must belong to the solution that owns the current plugin.
				if(entityElement.attributeValue("createdLayer").equals("plg")){
					String solutionPluginName = entityId.substring(0,entityId.lastIndexOf("."));
					if(!solutionPluginName.equals(currentSolutionPlugin))
					{
						return false;
					}
				}else if(entityElement.attributeValue("createdLayer").equals("app")) {
					SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(currentSolutionPlugin);
					String solutionName = entityId.substring(0,entityId.lastIndexOf("."));
					if(!solutionName.equals(solutionPlugin.getSolutionName())){
						return false;
					}
				}
			}
			if(node.attributeValue("modifiedLayer").equals(currentLayer) ){
				return true;
			}else{
				return false;
			}
		}else{
			return false;
		}
	}
	/**
	 * Same layer and solution scoping as the Element variant. However, this variant has no
	 * Properties check and no node-level modifiedLayer check, so it returns true once the entity
	 * passes.
	 */
	public static boolean nodeShowRuleDoMerge(GOTEntity node) {

		String currentLayer = ObjectContainer.getInstance(LayerService.class).getCurrentLayer();
		String currentSolution = ObjectContainer.getInstance(LayerService.class).getCurrentSolutionName();
		String currentSolutionPlugin = ObjectContainer.getInstance(LayerService.class).getCurrentSolutionPluginName();
		String entityId = node.getId();
		if(node.getModifiedLayer().equals(currentLayer)){
			if("app".equals(currentLayer)){
				String solutionName = entityId.substring(0,entityId.lastIndexOf("."));
				if(!solutionName.equals(currentSolution)){
					return false;
				}
			}else if("ext".equals(currentLayer)){
				String solutionName =entityId.substring(0,entityId.lastIndexOf(".")) ; 
				String createLayer = node.getCreatedLayer();
				if("app".equals(createLayer)){
					if(!solutionName.equals(currentSolution)){
						return false;
	
					}
				}else if("plg".equals(createLayer)){
					SolutionPluginDefinition plugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(solutionName);
					if(plugin == null||!plugin.getSolutionName().equals(currentSolution) ){
						return false;
					}
				}
			}else if("plg".equals(currentLayer)) {
				if(node.getCreatedLayer().equals("plg")){
					String solutionPluginName = entityId.substring(0,entityId.lastIndexOf("."));
					if(!solutionPluginName.equals(currentSolutionPlugin))
					{
						return false;
					}
				}else if(node.getCreatedLayer().equals("app")) {
					SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class).getSolutionPlugin(currentSolutionPlugin);
					String solutionName = entityId.substring(0,entityId.lastIndexOf("."));
					if(!solutionName.equals(solutionPlugin.getSolutionName())){
						return false;
					}
				}
			}
			return true;
		}else{
			return false;
		}
	}
	

	/**
	 * Compares positions in LayerService.getLayers() with the layer held in
	 * SwitchCurrentLayerDialog. For example, with layers [sys, app, ext] and the dialog on app
	 * (index 1), sys gives true and ext gives false. A layer missing from the list has index -1
	 * and also gives true. If the dialog layer is not listed, the result is always false.
	 */
	private static boolean showLayer(String layer) {
		LayerService layerService = ObjectContainer.getInstance(LayerService.class);
		java.util.List<String> layers = layerService.getLayers();
		int currentIndex = layers.indexOf(SwitchCurrentLayerDialog.layer);
		int layerIndex = layers.indexOf(layer);
		
		
		if(layerIndex<=currentIndex&&currentIndex!=-1)
		{
			return true;
		}
		else{
			return false;
		}
	}

	public static SimpleDateFormat dateFormat = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
	

	/**
	 * @param node
	 *            节点
	 * @return 是否展示
	 */
	public static boolean nodeShowRule(GOTNode node) {
		// Unlike the Element variant, there are no Properties or entity-type shortcuts here. A
		// NavException falls through to true, so the node stays shown.
		try {

			if (node.hasAttribute("fixVisible")) {
				if ("false".equals(node.getAttributeValue("fixVisible"))) {
					return false;
				}
			}
			if (node.hasAttribute("visible")) {
				
				
				if ("false".equals(node.getAttributeValue("visible"))) {
					String createLayer = node.getCreatedLayer();
					if(createLayer.equals(ObjectContainer.getInstance(LayerService.class).getCurrentLayer()))
					{
						
						return true;
					}
					else{
						return false;
					}
				}
			}
		} catch (NavException e) {

		}
	
		return true;
	}

}
