/*
 * Stand-in for the ERP platform's runtime GOT model: the Form and Table entities of the home's
 * layers, read once through the layer, solution, plugin and extension resolvers. A higher layer's
 * entity replaces a lower one's; a plugin's part of a solution entity is combined into it.
 */
package dravedor.erp.gotmodel.gotnode;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import dravedor.erp.framework.core.EntityDocuments;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

public class GOTManager {
	private final Map<EntityType, Map<String, Element>> entities = new EnumMap<>(EntityType.class);

	/** The form of that id, or null. */
	public GOT_Form getForm(String formId) {
		Element form = getEntities(EntityType.Form).get(formId);
		return form == null ? null : new GOT_Form(form);
	}

	/** The table of that id, or null. */
	public GOT_Table getTable(String tableId) {
		Element table = getEntities(EntityType.Table).get(tableId);
		return table == null ? null : new GOT_Table(table);
	}

	private synchronized Map<String, Element> getEntities(EntityType type) {
		return entities.computeIfAbsent(type, this::load);
	}

	private Map<String, Element> load(EntityType type) {
		Map<String, Element> map = new HashMap<>();
		try {
			List<LayerDefination> layers = ObjectContainer.getInstance(LayerResolver.class)
					.resolveLayers(EntityDocuments.layersDir().getAbsolutePath());
			Collections.reverse(layers);
			for (LayerDefination layer : layers) {
				put(map, layer.getEntityDocumentMap(type));
				String dir = layer.getLayerDir().getAbsolutePath();
				if ("app".equals(layer.getLayerName())) {
					for (SolutionDefinition solution : ObjectContainer.getInstance(SolutionResolver.class).resolveSolutions(dir)) {
						put(map, solution.getEntityDocumentMap(type));
					}
				} else if ("plg".equals(layer.getLayerName())) {
					for (SolutionPluginDefinition plugin : ObjectContainer.getInstance(SolutionPluginResolver.class).resolveSolutionPlugins(dir)) {
						put(map, plugin.getEntityDocumentMap(type));
						plugin.getSolutionEntityDocuments(type).forEach((id, xml) -> {
							if (map.containsKey(id)) {
								new SolutionEntityCombiner().combineEntity(map.get(id), parse(xml));
							}
						});
					}
				} else if ("ext".equals(layer.getLayerName())) {
					for (SolutionExtensionDefinition extension : ObjectContainer.getInstance(SolutionExtensionResolver.class).resolveSolutionExtensions(dir)) {
						put(map, extension.getEntityDocumentMap(type));
					}
				}
			}
		} catch (IOException e) {
			throw new ERPException("GOT读取错误", e);
		}
		return map;
	}

	private static void put(Map<String, Element> map, Map<String, String> documents) {
		documents.forEach((id, xml) -> map.put(id, parse(xml)));
	}

	private static Element parse(String xml) {
		return FileUtils.parseStringToDocument(xml).getRootElement();
	}

	/** The child of that tag and name under the group element, or null. */
	static Element child(Element group, String tag, String name) {
		if (group != null && name != null) {
			for (Object child : group.elements(tag)) {
				if (name.equals(((Element) child).attributeValue("name"))) {
					return (Element) child;
				}
			}
		}
		return null;
	}
}
