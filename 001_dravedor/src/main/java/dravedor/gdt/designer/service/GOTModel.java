/*
 * Builds an in-memory index of model entities from a layered directory tree and answers reference
 * and deployment queries over it. The constructor resolves the layer, solution, plugin and
 * extension definitions and checks their dependencies. It then merges each layer's entity XML so
 * that documents from layers nearer the head of the layer list replace same-id documents from
 * later ones, and parses the result into GOTEntity objects grouped by EntityType and id. Lookup
 * methods scan that index with XPath, optionally through a reference cache that catchRefInnerId
 * fills and clearCatchRefInnerId drops, while checkRelation walks every reference property and
 * reports unresolved or mismatched targets as RelationError items.
 */
package dravedor.gdt.designer.service;

import com.ximpleware.NavException;
import com.ximpleware.VTDException;

import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.LayerResolver;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.extension.SolutionExtensionResolver;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginResolver;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.core.solution.SolutionResolver;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.RelationError;
import dravedor.gdt.designer.utils.VTDUtils;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.Document;

/**
 * 基础模型管理类
 */
public class GOTModel {

	private static Logger log = Logger.getLogger(GOTModel.class);

	/**
	 * 层定义列表
	 */
	private List<LayerDefination> layerDefinations = new ArrayList<LayerDefination>();

	/**
	 * 方案列表
	 */
	private List<SolutionDefinition> solutionDefinitions = new ArrayList<SolutionDefinition>();

	/**
	 * 方案插件列表
	 */
	private List<SolutionPluginDefinition> solutionPluginDefinitions = new ArrayList<SolutionPluginDefinition>();

	/**
	 * 方案扩展列表
	 */
	private List<SolutionExtensionDefinition> solutionExtensionDefinitions = new ArrayList<SolutionExtensionDefinition>();

	/**
	 * 模型中的所有实体，Key一级是EntityType，Key二级是实体Id
	 */
	private Map<EntityType, Map<String, GOTEntity>> entityIdMaps = new ConcurrentHashMap<EntityType, Map<String, GOTEntity>>();

	/**
	 * 删除的实体集合
	 */
	private List<GOTEntity> removeEntitys = new ArrayList<GOTEntity>();

	/**
	 * 缓存某个基节点下面某些属性的引用innerId的数据
	 */
	private Map<String, List<GOTProperty>> catchRefInnerIdMap = new HashMap<String, List<GOTProperty>>();

	/**
	 * 是否按照refInnerId进行查找
	 */
	private boolean catchRefInnerId = false;

	/**
	 * 层定义根文件夹
	 */
	private File layersRootDir;

	/**
	 * Loads all definitions under layersRootDir and builds the entity index. The app, plg and ext
	 * subfolders are optional and yield empty lists when absent, but a null or empty layer list
	 * aborts with ERPException. An IOException from a resolver is rethrown as RuntimeException
	 * carrying the root path.
	 */
	public GOTModel(File layersRootDir) {
		try {
			// Layer resolution always runs; its result is checked only after the other three
			// resolvers finish.
			List<LayerDefination> layerDefinations = ObjectContainer.getInstance(LayerResolver.class)
					.resolveLayers(layersRootDir.getAbsolutePath());
			List<SolutionDefinition> solutionDefinitions = Collections.emptyList();
			File solutionsRootDir = new File(layersRootDir, "app");
			if (solutionsRootDir.exists()) {
				solutionDefinitions = ObjectContainer.getInstance(SolutionResolver.class)
						.resolveSolutions(solutionsRootDir.getAbsolutePath());
			}
			List<SolutionPluginDefinition> solutionPluginDefinitions = Collections.emptyList();
			File solutionPluginsRootDir = new File(layersRootDir, "plg");
			if (solutionPluginsRootDir.exists()) {
				solutionPluginDefinitions = ObjectContainer.getInstance(SolutionPluginResolver.class)
						.resolveSolutionPlugins(solutionPluginsRootDir.getAbsolutePath());
			}
			List<SolutionExtensionDefinition> solutionExtensionDefinitions = Collections.emptyList();
			File solutionExtensionsRootDir = new File(layersRootDir, "ext");
			if (solutionExtensionsRootDir.exists()) {
				solutionExtensionDefinitions = ObjectContainer.getInstance(SolutionExtensionResolver.class)
						.resolveSolutionExtensions(solutionExtensionsRootDir.getAbsolutePath());
			}

			// Later steps index into this list, and getTopLayerDefination reads element 0, so an
			// empty list is rejected here.
			if (layerDefinations == null || layerDefinations.isEmpty()) {
				throw new ERPException("无效的层定义列表");
			}
			this.layerDefinations = layerDefinations;
			if (solutionDefinitions != null) {
				// Each layer a solution depends on must be present by name in the resolved layer
				// list; the first missing one aborts construction with RuntimeException.
				solutionDefinitions.forEach(definition -> {
					definition.getLayerDependencies().forEach(dependency -> {
						Optional<LayerDefination> optional = layerDefinations.stream()
								.filter(layerDefination -> layerDefination.getLayerName()
										.equals(dependency.getLayerName()))
								.findFirst();
						if (!optional.isPresent()) {
							throw new RuntimeException(String.format("依赖%s层不存在", dependency.getLayerName()));
						}
					});

				});
				// Assigned before the plugin loop below, which looks up host solutions through
				// this field rather than through the local list.
				this.solutionDefinitions = solutionDefinitions;
			}
			if (solutionPluginDefinitions != null) {
				solutionPluginDefinitions.forEach(definition -> {
					// A plugin whose host solution is not found is skipped without any check or
					// warning, yet it is still stored in solutionPluginDefinitions.
					Optional<SolutionDefinition> solutionOptional = this.solutionDefinitions.stream()
							.filter(solutionDefinition -> solutionDefinition.getSolutionName()
									.equals(definition.getSolutionName()))
							.findFirst();
					if (solutionOptional.isPresent()) {
						SolutionDefinition solutionDefinition = solutionOptional.get();
						try {
							// Versions compare as decimal numbers, not as text: a solution at
							// "1.2" satisfies a plugin requiring "1.10" because 1.2 is greater
							// than 1.10. Only a lower solution version logs a warning and
							// construction continues either way; a version that is not a valid
							// number skips this check silently.
							BigDecimal solutionVersion = new BigDecimal(solutionDefinition.getSolutionVersion());
							BigDecimal solutionDependencyVersion = new BigDecimal(definition.getSolutionVersion());
							int compare = solutionVersion.compareTo(solutionDependencyVersion);
							if (compare == -1) {
								log.warn(String.format("【%s】方案【%s】插件依赖方案【%s】版本，方案实际版本为【%s】,不符合依赖要求",
										definition.getSolutionName(), definition.getName(), definition.getSolutionVersion(),
										solutionDefinition.getSolutionVersion()));
							}
						} catch (NumberFormatException e) {
						}
						definition.getSolutionPluginLayerDependencies().forEach(layerDependency -> {
							// Unlike the solution dependency check above, a missing layer here is
							// not reported by name: calling get on an empty Optional throws
							// NoSuchElementException.
							LayerDefination dependencyLayerDefination = layerDefinations.stream()
									.filter(layerDefination -> layerDefination.getLayerName()
											.equals(layerDependency.getLayerName()))
									.findFirst().get();
							try {
								BigDecimal layerDependencyVersion = new BigDecimal(layerDependency.getLayerVersion());
								BigDecimal layerVersion = new BigDecimal(dependencyLayerDefination.getLayerVersion());
								// The comparison runs in the opposite direction from the solution
								// check: a warning is logged when the required layer version is
								// greater than the actual one, for example required "2.1" against
								// actual "2.0".
								int compare = layerDependencyVersion.compareTo(layerVersion);
								if (compare == 1) {
									log.warn(String.format("【%s】方案【%s】插件依赖【%s】层【%s】版本，" + "【%s】层实际版本【%s】，不符合依赖要求",
											definition.getSolutionName(), definition.getName(),
											layerDependency.getLayerName(), layerDependency.getLayerVersion(),
											dependencyLayerDefination.getLayerName(), dependencyLayerDefination.getLayerVersion()));
								}
							} catch (NumberFormatException e) {
							}
						});
					}
				});
				this.solutionPluginDefinitions = solutionPluginDefinitions;
			}
			// Extensions are stored without any dependency or version check.
			if (solutionExtensionDefinitions != null) {
				this.solutionExtensionDefinitions = solutionExtensionDefinitions;
			}

		} catch (IOException e) {
			throw new RuntimeException("层模型解析错误：" + layersRootDir.getAbsolutePath(), e);
		}
		// Runs after all four definition lists are assigned, because entity merging reads every
		// one of them.
		initModelEntitys();
		this.layersRootDir = layersRootDir;
	}

	/**
	 * 初始化模型中的所有实体，需要注意覆盖
	 */
	private void initModelEntitys() {
		// One TreeMap of entity id to raw XML per EntityType; a later putAll for the same id
		// replaces the earlier document, which is how layer overriding works.
		Map<EntityType, Map<String, String>> entityDocs = new HashMap<>();
		EntityType.stream().forEach(entityType -> entityDocs.put(entityType, new TreeMap<>()));
		// Walks the layer list from its last element to its first, so documents from the layer at
		// index 0 are written last and win. For layers [top, mid, base], base is loaded first,
		// then mid, then top, and a top document with a shared id replaces the other two.
		for (int i = layerDefinations.size(); i > 0; i--) {
			LayerDefination layerDefination = layerDefinations.get(i - 1);
			// Layers named "app", "plg" and "ext" take their documents from the solution, plugin
			// and extension definitions rather than from the layer definition itself.
			if ("app".equals(layerDefination.getLayerName())) {
				for (SolutionDefinition solutionDefinition : solutionDefinitions) {
					for (EntityType entityType : EntityType.values()) {
						// A mutable copy, so merged plugin content can be written back without
						// touching the solution definition's own map.
						Map<String, String> documents = new HashMap<>(solutionDefinition.getEntityDocumentMap(entityType));
						// Groups the documents of every plugin hosted by this solution by entity
						// id, keeping only ids the solution itself defines. Plugin documents for
						// other ids are not merged here and arrive through the plg branch below if
						// that layer is in the list.
						Map<String, List<Entry<String, String>>> pluginDocuments = solutionPluginDefinitions.stream()
								.filter(definition -> definition.getSolutionName()
										.equals(solutionDefinition.getSolutionName()))
								.flatMap(solutionPlugin -> solutionPlugin.getSolutionEntityDocuments(entityType).entrySet()
										.stream())
								.filter(entry -> documents.containsKey(entry.getKey()))
								.collect(Collectors.groupingBy(entry -> entry.getKey()));
						// For each such id the solution XML is parsed once and every plugin
						// document is folded into its root element in list order, then serialized
						// back with asXML to replace the original string.
						for (String entityId : pluginDocuments.keySet()) {
							Document solutionDoc = FileUtils.parseStringToDocument(documents.get(entityId));
							for (Entry<String, String> pluginEntry : pluginDocuments.get(entityId)) {
								Document pluginDoc = FileUtils.parseStringToDocument(pluginEntry.getValue());
								ObjectContainer.getInstance(SolutionEntityCombiner.class)
										.combineEntity(solutionDoc.getRootElement(), pluginDoc.getRootElement());
							}
							documents.put(entityId, solutionDoc.asXML());
						}
						// Solutions are visited in definition order, so when two solutions define
						// the same id the later one replaces the earlier.
						entityDocs.get(entityType).putAll(documents);
					}
				}
			} else if ("plg".equals(layerDefination.getLayerName())) {
				for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
					// Each plugin's own entity documents are copied in; when several plugins share
					// an id, the later plugin overrides the earlier one.
					EntityType.stream().forEach(
							entityType -> entityDocs.get(entityType).putAll(solutionPluginDefinition.getEntityDocumentMap(entityType)));
				}
			} else if ("ext".equals(layerDefination.getLayerName())) {
				for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensionDefinitions) {
					// Extension documents are copied the same way, later extensions overriding
					// earlier ones for a shared id.
					EntityType.stream().forEach(entityType -> entityDocs.get(entityType)
							.putAll(solutionExtensionDefinition.getEntityDocumentMap(entityType)));
				}
			} else {
				// Any other layer name contributes the documents held by its layer definition.
				EntityType.stream().forEach(
						entityType -> entityDocs.get(entityType).putAll(layerDefination.getEntityDocumentMap(entityType)));
			}
		}

		// Second pass: every surviving document is parsed with VTD from its UTF-8 bytes into a
		// GOTEntity.
		Iterator<Entry<EntityType, Map<String, String>>> iterator = entityDocs.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<EntityType, Map<String, String>> entry = iterator.next();
			Iterator<String> entityFileIterator = entry.getValue().values().iterator();
			while (entityFileIterator.hasNext()) {
				try {
					GOTEntity entity = new GOTEntity(
							VTDUtils.parseXML(entityFileIterator.next().getBytes(StandardCharsets.UTF_8)));
					// The entity is filed under the type it reports itself, not under the map key
					// it came from, and a duplicate id replaces the previously parsed entity.
					getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
				} catch (Exception e) {
					// Any parse failure aborts construction; the message names the EntityType
					// bucket being processed, with the cause attached.
					throw new RuntimeException(String.format("解析%s实体错误", entry.getKey().name()), e);
				}
			}
		}
	}

	/**
	 * 获取层定义根文件夹
	 * 
	 * @return
	 */
	public File getLayersRootDir() {
		return layersRootDir;
	}

	/**
	 * 方案定义列表
	 *
	 * @return
	 */
	public List<SolutionDefinition> getSolutionDefinitions() {
		// Read-only view; callers cannot add or drop definitions through it.
		return Collections.unmodifiableList(solutionDefinitions);
	}

	/**
	 * 根据方案名称获取方案定义对象
	 *
	 * @param solutionName
	 * @return
	 */
	public SolutionDefinition getSolutionDefinition(String solutionName) {
		// Linear scan returning the first solution whose name equals the argument, or null when
		// none matches.
		for (SolutionDefinition solutionDefinition : solutionDefinitions) {
			if (solutionDefinition.getSolutionName().equals(solutionName)) {
				return solutionDefinition;
			}
		}
		return null;
	}

	/**
	 * 获取方案插件定义列表
	 *
	 * @return
	 */
	public List<SolutionPluginDefinition> getSolutionPluginDefinitions() {
		return Collections.unmodifiableList(solutionPluginDefinitions);
	}

	/**
	 * 获取方案插件对象，根据方案插件名称
	 *
	 * @param solutionPluginName
	 * @return
	 */
	public SolutionPluginDefinition getSolutionPluginDefinition(String solutionPluginName) {
		// Matches on the plugin's own name, not on its host solution name.
		for (SolutionPluginDefinition solutionPluginDefinition : solutionPluginDefinitions) {
			if (solutionPluginDefinition.getName().equals(solutionPluginName)) {
				return solutionPluginDefinition;
			}
		}
		return null;
	}

	/**
	 * 获取方案扩展定义列表
	 *
	 * @return
	 */
	public List<SolutionExtensionDefinition> getSolutionExtensionDefinitions() {
		return Collections.unmodifiableList(solutionExtensionDefinitions);
	}

	/**
	 * 获取方案扩展对象，根据方案名称
	 *
	 * @param solutionName
	 *            方案名称
	 * @return
	 */
	public SolutionExtensionDefinition getSolutionExtensionDefinition(String solutionName) {
		// Matches on the extension's solution name and returns null when no extension exists for
		// that solution.
		for (SolutionExtensionDefinition solutionExtensionDefinition : solutionExtensionDefinitions) {
			if (solutionExtensionDefinition.getSolutionName().equals(solutionName)) {
				return solutionExtensionDefinition;
			}
		}
		return null;
	}

	/**
	 * 获取最顶层的层定义
	 *
	 * @return
	 */
	public LayerDefination getTopLayerDefination() {
		// Index 0 is treated as the top layer; the constructor guarantees the list is not empty.
		return layerDefinations.get(0);
	}

	/**
	 * 获取某层定义
	 *
	 * @param layerName
	 * @return
	 */
	public LayerDefination getLayerDefination(String layerName) {
		for (LayerDefination layerDefination : layerDefinations) {
			if (layerDefination.getLayerName().equals(layerName)) {
				return layerDefination;
			}
		}
		return null;
	}

	/**
	 * 获取指定层的级别
	 *
	 * @param layerName
	 *            待获取的层名称
	 * @return
	 */
	public int getLayerLevel(String layerName) {
		LayerDefination layerDefination = getLayerDefination(layerName);
		if (layerDefination == null) {
			throw new IllegalArgumentException(String.format("获取层级信息错误，%s层在层链中不存在", layerName));
		}
		// Levels count down from the top: with three layers, index 0 gets level 3, index 1 level 2
		// and the last layer level 1.
		return layerDefinations.size() - (layerDefinations.indexOf(layerDefination));
	}

	/**
	 * 获取最顶层的层级别
	 *
	 * @return
	 */
	public int getTopLayerLevel() {
		LayerDefination layerDefination = getTopLayerDefination();
		// Always equals the number of layers, since the top layer sits at index 0.
		return getLayerLevel(layerDefination.getLayerName());
	}

	/**
	 * 层定义列表
	 *
	 * @return
	 */
	public List<LayerDefination> getLayerDefinations() {
		return Collections.unmodifiableList(layerDefinations);
	}

	/**
	 * 获取某种类型的实体map
	 *
	 * @param entityType
	 * @return
	 */

	private Map<String, GOTEntity> getEntityIdMap(EntityType entityType) {
		// Lazily creates an insertion-ordered map for a type that has no entities yet, so callers
		// of this helper never see null; even a plain lookup for an empty type leaves an empty map
		// behind in entityIdMaps.
		Map<String, GOTEntity> entityIdMap = entityIdMaps.get(entityType);
		if (entityIdMap == null) {
			entityIdMap = new LinkedHashMap<String, GOTEntity>();
			entityIdMaps.put(entityType, entityIdMap);
		}
		return entityIdMap;
	}

	public Map<String, GOTEntity> getEntitys(EntityType entityType) {
		Map<String, GOTEntity> entityMap = entityIdMaps.get(entityType);
		// Unlike getEntityIdMap this never creates a map: an unknown type yields an empty map, and
		// the result is a read-only view.
		return entityMap != null ? Collections.unmodifiableMap(entityMap) : Collections.emptyMap();
	}

	/**
	 * 根据id获取某实体对象
	 *
	 * @param entityId
	 * @return
	 */
	public GOTEntity getEntityById(EntityType entityType, String entityId) {
		// Returns null when the id is not indexed.
		return getEntityIdMap(entityType).get(entityId);
	}

	/**
	 * 根据name获取某实体对象
	 *
	 * @param entityName
	 * @return
	 * @throws NavException
	 */
	public GOTEntity getEntityByName(EntityType entityType, String entityName) throws NavException {
		// Linear scan by name in insertion order; the first match wins when names repeat, and null
		// is returned when none matches.
		Collection<GOTEntity> entitys = getEntityIdMap(entityType).values();
		for (GOTEntity entity : entitys) {
			if (entity.getName().equals(entityName)) {
				return entity;
			}
		}
		return null;
	}

	/**
	 * 获取实体对象下所有引用某个实体的节点
	 *
	 * @param entityId
	 * @return
	 * @throws VTDException
	 */
	public List<GOTProperty> getRefEntityPropertys(String entityId) throws VTDException {
		Objects.requireNonNull(entityId, "查找节点引用列表entityId为null");
		List<GOTProperty> propertys = new ArrayList<>();
		// Every entity of every type is scanned on each call, so the cost grows with the whole
		// model.
		String xpath = String.format(".//Property[@refentityid='%s']", entityId);
		for (Map<String, GOTEntity> entityMap : entityIdMaps.values()) {
			for (GOTEntity entity : entityMap.values()) {
				propertys.addAll(entity.selectPropertys(xpath));
			}
		}
		return propertys;
	}

	/**
	 * 只查找实体id和内部id都匹配的节点属性集合
	 *
	 * @param entityId
	 * @param innerId
	 * @return
	 * @throws VTDException
	 */
	public List<GOTProperty> getRefInnerPropertys(String entityId, String innerId) throws VTDException {
		Objects.requireNonNull(entityId, "查找节点引用列表entityId为null");
		List<GOTProperty> propertys = new ArrayList<>();
		// When the cache is enabled the answer comes from catchRefInnerIdMap under the key
		// "entityId-innerId", for example "sales.30012-f1", copied into a new list. Entities added
		// or removed after the cache was built are not reflected until catchRefInnerId runs again.
		if (catchRefInnerId) {
			List<GOTProperty> list = catchRefInnerIdMap.get(entityId + "-" + innerId);
			if (list != null) {
				propertys.addAll(list);
			}
			return propertys;
		} else {
			// Without the cache every entity is scanned with an XPath that requires both reference
			// attributes to match.
			String xpath = String.format(".//Property[@%s='%s' and @%s='%s']", "refentityid", entityId,
					"refinnerid", innerId);
			for (Map<String, GOTEntity> entityMap : entityIdMaps.values()) {
				for (GOTEntity entity : entityMap.values()) {
					propertys.addAll(entity.selectPropertys(xpath));
				}
			}
			return propertys;
		}
	}

	/**
	 * 按实体类型对应的xpath查找匹配的节点属性
	 *
	 * @param xpaths
	 * @return
	 */
	public List<GOTProperty> getRefPropertys(Map<EntityType, String> xpaths) {
		List<GOTProperty> propertys = new ArrayList<>();
		// Only entity types present as keys are searched, each with its own XPath; a type with no
		// entities contributes nothing.
		for (EntityType entityType : xpaths.keySet()) {
			String xpath = xpaths.get(entityType);
			for (GOTEntity entity : getEntityIdMap(entityType).values()) {
				propertys.addAll(entity.selectPropertys(xpath));
			}
		}
		return propertys;
	}

	/**
	 * 数据表与其有关联关系的界面的Map，key是表id，value是关联界面id列表
	 */
	private Map<String, List<String>> tableRelateFormMap = new HashMap<String, List<String>>();

	/**
	 * Rebuilds the table-to-form index from scratch; it must run before getTableFieldRefPropertys,
	 * which otherwise sees an empty map and returns empty lists.
	 */
	public void initTableRelateFormMap() throws NavException {
		tableRelateFormMap = new HashMap<String, List<String>>();
		for (GOTEntity formEntity : getEntityIdMap(EntityType.Form).values()) {
			String formId = formEntity.getId();
			List<GOTNode> formDataSources = formEntity.selectNodes("./FormDataSources/FormDataSource");
			for (GOTNode formDataSource : formDataSources) {
				// Each data source of a form adds the form id under the table id its Table
				// property references.
				String refEntityId = formDataSource.getProperty("Table").getRefEntityId();
				tableRelateFormMap.computeIfAbsent(refEntityId, k -> new ArrayList<>()).add(formId);
			}
		}
	}

	public List<GOTProperty> getTableFieldRefPropertys(String tableId, String xpath) {
		List<GOTProperty> propertys = new ArrayList<GOTProperty>();
		// A table referenced by no form data source gets an empty list without any form being
		// searched.
		if (!tableRelateFormMap.containsKey(tableId)) {
			return propertys;
		}
		Map<String, GOTEntity> formMap = entityIdMaps.get(EntityType.Form);
		for (String formId : tableRelateFormMap.get(tableId)) {
			GOTEntity form = formMap.get(formId);
			// A form id recorded earlier may since have been removed from the index, so missing
			// forms are skipped.
			if (form != null)
				propertys.addAll(form.selectPropertys(xpath));
		}
		return propertys;
	}

	/**
	 * 删除某个节点，只是从索引模型中删除，并未从文件中删除
	 *
	 * @param entity
	 * @throws VTDException
	 */
	public void removeEntity(GOTEntity entity) throws VTDException {
		// Removal affects only the in-memory index; the entity is appended to removeEntitys, which
		// accepts the same entity more than once.
		getEntityIdMap(entity.getEntityType()).remove(entity.getId());
		removeEntitys.add(entity);
	}

	/**
	 * 加入一个实体（层链升级新增的实体），同Id的实体被替换
	 *
	 * @param entity
	 */
	public void addEntity(GOTEntity entity) {
		// Replaces any indexed entity with the same id; removeEntitys is left as it is, so an
		// entity removed and then re-added stays in that list.
		getEntityIdMap(entity.getEntityType()).put(entity.getId(), entity);
	}

	public List<GOTEntity> getRemoveEntitys() {
		// Read-only view of entities removed since construction, in removal order.
		return Collections.unmodifiableList(removeEntitys);
	}

	/**
	 * 判断实体所属层是否源码部署的所属件
	 *
	 * @param entity
	 * @param innerId
	 * @return
	 */
	public boolean isSourceDeployment(String layerName, GOTEntity entity, String innerId) {
		// Decides by layer name. The part of the entity id before the last dot names the owning
		// solution, plugin or extension: for "sales.30012" the owner name is "sales".
		String entityId = entity.getId();
		if ("app".equals(layerName)) {
			// True only when the owning solution is deployed as source.
			String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
			SolutionDefinition solutionDefinition = getSolutionDefinition(solutionName);
			if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
				return true;
			} else {
				return false;
			}
		} else if ("ext".equals(layerName)) {
			String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
			// Skips the dot and the two characters after it, so for "sales.40512" partId is "512".
			// When that part starts with "5", the owner name is looked up as a plugin and its host
			// solution name is used for the extension lookup instead.
			String partId = entityId.substring(entityId.lastIndexOf(".") + 3);
			if (partId.startsWith("5")) {
				SolutionPluginDefinition solutionPluginDefinition = getSolutionPluginDefinition(solutionName);
				if (solutionPluginDefinition == null) {
					log.warn(String.format("实体【%s %s】对应宿主插件不存在", entityId, entity.getName()));
					// A missing plugin is logged and then raised as RuntimeException.
					throw new RuntimeException(String.format("实体【%s %s】宿主插件不存在", entity.getId(), entity.getName()));
				} else {
					solutionName = solutionPluginDefinition.getSolutionName();
				}
			}
			SolutionExtensionDefinition solutionExtensionDefinition = getSolutionExtensionDefinition(solutionName);
			if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
				return true;
			} else {
				return false;
			}

		} else if ("plg".equals(layerName)) {
			// In the plg layer an entity created in app counts as source by the first of these
			// checks that applies: the plugin named by innerId's prefix, any node created in plg
			// whose plugin is source-deployed, then the entity's extension or, without one, its
			// solution.
			if (entity.getCreatedLayer().equals("app")) {
				// When innerId names a known plugin, that plugin's mode decides alone and the
				// later checks are skipped; an unknown plugin falls through.
				if (StringUtils.isNotBlank(innerId) && innerId.contains(".")) {
					String pluginName = innerId.substring(0, innerId.lastIndexOf("."));
					SolutionPluginDefinition solutionPluginDefinition = getSolutionPluginDefinition(pluginName);
					if (solutionPluginDefinition != null) {
						if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
							return true;
						} else {
							return false;
						}
					}
				}

				// 检查节点中单独引用插件中节点的情况
				List<GOTNode> plgNodes = entity.selectNodes(".//*[@createdLayer = 'plg']");
				// A single node from a source-deployed plugin makes the whole entity count as
				// source; other plugin nodes cannot make the result false.
				for (GOTNode gotNode : plgNodes) {
					String plgId = gotNode.getId();
					if (!StringUtils.isBlank(plgId) && plgId.contains(".")) {
						String pluginName = plgId.substring(0, plgId.lastIndexOf("."));
						SolutionPluginDefinition solutionPluginDefinition = getSolutionPluginDefinition(pluginName);
						if (solutionPluginDefinition != null) {
							if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
								return true;
							}
						}
					}
				}

				String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
				SolutionExtensionDefinition solutionExtensionDefinition = getSolutionExtensionDefinition(solutionName);
				// An extension for the solution takes precedence over the solution's own
				// deployment mode.
				if (solutionExtensionDefinition != null) {
					if (solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source) {
						return true;
					} else {
						return false;
					}
				} else {
					SolutionDefinition solutionDefinition = getSolutionDefinition(solutionName);
					if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
						return true;
					} else {
						return false;
					}
				}

			} else {
				// For an entity not created in app, its id prefix names the plugin, and a prefix
				// that matches no plugin counts as source.
				String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
				SolutionPluginDefinition solutionPluginDefinition = getSolutionPluginDefinition(solutionPluginName);
				if (solutionPluginDefinition == null) {
					return true;
				} else {
					if (solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
						return true;
					} else {
						return false;
					}
				}
			}
		} else {
			// Ordinary layers use the deployment mode recorded on their layer definition.
			LayerDefination layerDefination = getLayerDefination(layerName);
			if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Clears the old cache first, then indexes every property that has both reference attributes
	 * under "refEntityId-refInnerId"; getRefInnerPropertys uses the cache only once the flag is
	 * set at the end.
	 */
	public void catchRefInnerId() throws VTDException {
		clearCatchRefInnerId();
		String xpath = String.format(".//Property[@%s and @%s]", "refentityid", "refinnerid");
		for (Map<String, GOTEntity> entityMap : entityIdMaps.values()) {
			for (GOTEntity entity : entityMap.values()) {
				List<GOTProperty> propertys = entity.selectPropertys(xpath);
				for (GOTProperty property : propertys) {
					// Properties referencing the same target share one list, in the order entities
					// are scanned.
					List<GOTProperty> refList = catchRefInnerIdMap
							.get(String.format("%s-%s", property.getRefEntityId(), property.getRefInnerId()));
					if (refList == null) {
						refList = new ArrayList<>();
						catchRefInnerIdMap.put(String.format("%s-%s", property.getRefEntityId(), property.getRefInnerId()), refList);
					}
					refList.add(property);
				}
			}
		}
		// Set last, so an exception while scanning leaves the cache disabled and lookups keep
		// using XPath.
		catchRefInnerId = true;
	}

	/**
	 * Turns the cache off; later lookups scan the entities again.
	 */
	public void clearCatchRefInnerId() {
		catchRefInnerIdMap.clear();
		catchRefInnerId = false;
	}

	/**
	 * 检查所有实体的引用关系
	 * 
	 * @return
	 */
	public List<RelationError> checkRelation() {
		// Checks every entity of every type; errors are gathered in EntityType order, then in
		// index order within each type.
		List<RelationError> results = new ArrayList<>();
		for (EntityType entityType : EntityType.values()) {
			Map<String, GOTEntity> entitys = getEntitys(entityType);
			for (GOTEntity entity : entitys.values()) {
				results.addAll(doCheck(entity));
			}
		}
		return results;
	}

	public List<RelationError> checkRelation(List<String> scopeIds) {
		List<RelationError> results = new ArrayList<>();
		for (EntityType entityType : EntityType.values()) {
			Map<String, GOTEntity> entitys = getEntitys(entityType);
			for (GOTEntity entity : entitys.values()) {
				String id = entity.getId();
				// Ids without a dot are always checked; dotted ids are checked only when the part
				// before the last dot is in scopeIds. With scopeIds ["sales"], "sales.30012" is
				// checked and "hr.30012" is skipped.
				if (id.contains(".")) {
					id = id.substring(0, id.lastIndexOf("."));
					if (!scopeIds.contains(id)) {
						continue;
					}
				}
				results.addAll(doCheck(entity));
			}
		}

		return results;
	}

	/**
	 * 根据实体id的前缀判断实体类型
	 * 
	 * @param entityId
	 * @return
	 */
	private EntityType getEntityTypeById(String entityId) {
		// Blank ids and unrecognized prefixes yield null, which doCheck reports as an illegal
		// reference.
		if (StringUtils.isBlank(entityId)) {
			return null;
		}
		// Only the part after the last dot is examined: "sales.30012" becomes "30012", which
		// starts with "30" and maps to Table.
		if (entityId.contains(".")) {
			entityId = entityId.substring(entityId.lastIndexOf(".") + 1);
		}
		if (entityId.startsWith("10")) {
			return EntityType.Enum;
		} else if (entityId.startsWith("20")) {
			return EntityType.DataType;
		} else if (entityId.startsWith("30")) {
			return EntityType.Table;
		} else if (entityId.startsWith("40")) {
			return EntityType.Form;
		} else if (entityId.startsWith("50")) {
			return EntityType.MenuItem;
		} else if (entityId.startsWith("60")) {
			return EntityType.Menu;
		} else if (entityId.startsWith("73")) {
			return EntityType.Report;
		} else if (entityId.startsWith("80")) {
			return EntityType.Class;
		} else {
			return null;
		}
	}

	/**
	 * Validates each property of the entity that carries refentityid. A property yields at most
	 * one error, from the first failing rule in this order: unknown target type, missing target
	 * entity, missing inner node, then a name check chosen by the entity type, node type and
	 * property name.
	 */
	private List<RelationError> doCheck(GOTEntity entity) {
		List<RelationError> results = new ArrayList<RelationError>();
		EntityType entityType = entity.getEntityType();

		for (GOTProperty property : entity.selectPropertys("//Property[@refentityid]")) {
			try {
				String nodeType = property.getGOTNode().getNodeType();
				String propertyName = property.getName();
				String propertyValue = property.getValue();
				String refEntityId = property.getRefEntityId();
				String refInnerId = property.getRefInnerId();
				// The target type comes from the id's prefix, not from the referenced entity, so
				// an id whose prefix matches no known type is reported even when some entity has
				// that id.
				EntityType refEntityType = getEntityTypeById(refEntityId);
				if (refEntityType == null) {
					RelationError error = new RelationError();
					error.setProperty(property);
					error.setDescription("RefEntityId的非法");
					results.add(error);
					continue;
				}
				// Reported when the type is known but no entity with that id is indexed, which
				// includes entities dropped through removeEntity.
				if (!getEntityIdMap(refEntityType).containsKey(refEntityId)) {
					RelationError error = new RelationError();
					error.setProperty(property);
					error.setDescription("引用的实体节点不存在");
					results.add(error);
					continue;
				}
				GOTEntity refEntity = getEntityIdMap(refEntityType).get(refEntityId);
				if (StringUtils.isNotBlank(refInnerId)) {
					// Inner references are resolved by getRefInnerId, which picks a scoped XPath
					// from the property name and node type.
					GOTNode refNode = getRefInnerId(refEntity, refInnerId, property);
					if (refNode == null) {
						RelationError error = new RelationError();
						error.setProperty(property);
						error.setDescription("引用的内部节点不存在");
						results.add(error);
						continue;
					}
					// Enum, Table, MenuItem and Menu entities get no name check for inner
					// references; once the inner node exists they pass.
					if (entityType == EntityType.Enum) {

					} else if (entityType == EntityType.DataType) {
						if (("DataTypeRelation".equals(nodeType) && "Field".equals(propertyName))
								|| ("DataTypeRelation".equals(nodeType) && "FilterField".equals(propertyName))) {
							// An error is raised only when the value matches neither the inner
							// node's name nor, through doValidatePropertyValueMatch, the
							// referenced entity's name.
							if (!refNode.getName().equals(property.getValue())) {
								doValidatePropertyValueMatch(property, refEntity, results);
								continue;
							}
						}
					} else if (entityType == EntityType.Table) {

					} else if (entityType == EntityType.Form) {

						// A form's ReturnField and FieldGroup references follow the same rule: the
						// value must match either the inner node name or the referenced entity
						// name.
						if (("FormDataSources".equals(nodeType) && "ReturnField".equals(propertyName))
								|| ("FormDataSourceFieldGroup".equals(nodeType) && "FieldGroup".equals(propertyName))) {
							if (!refNode.getName().equals(property.getValue())) {
								doValidatePropertyValueMatch(property, refEntity, results);
								continue;
							}
						} else if ("FormDataSourceRelationItem".equals(nodeType)) {
							// Compares the inner node's name with the property's own name, Field
							// or ParentField, and only when they differ goes on to check the
							// value.
							if ("Field".equals(propertyName) || "ParentField".equals(propertyName)) {
								if (!refNode.getName().equals(property.getName())) {
									// A Component field whose Extends property references a data
									// type accepts a value of the form "node.item" for any
									// DataTypeArrayItem of that type: node "Address" with item
									// "City" accepts "Address.City". In every other case the value
									// must equal the node name.
									if ("Component".equals(refNode.getAttributeValue("type"))) {
										GOTProperty extendsProperty = refNode.getProperty("Extends");
										if (StringUtils.isNotBlank(extendsProperty.getRefEntityId())) {
											GOTEntity extendsEntity = getEntityIdMap(EntityType.DataType).get(extendsProperty.getRefEntityId());
											boolean match = extendsEntity != null && extendsEntity.selectNodes("./DataTypeArray/DataTypeArrayItem").stream()
													.anyMatch(arrayItemNode -> {
														return String.format("%s.%s", refNode.getName(), arrayItemNode.getName())
																.equals(propertyValue);
													});
											if (!match) {
												doValidatePropertyValueMatch(property, refNode, results);
												continue;
											}
										} else {
											doValidatePropertyValueMatch(property, refNode, results);
											continue;
										}
									} else {
										doValidatePropertyValueMatch(property, refNode, results);
										continue;
									}
								}
							}
						} else if ("FormDataSourceField".equals(nodeType)) {
							if ("Field".equals(propertyName)) {
								if (!refNode.getName().equals(property.getName())) {
									// The Component rule applies here only when this data source
									// field is itself of type String; every other combination
									// checks the value against the node name directly.
									if ("String".equals(property.getGOTNode().getAttributeValue("type"))
											&& "Component".equals(refNode.getAttributeValue("type"))) {
										GOTProperty extendsProperty = refNode.getProperty("Extends");
										if (StringUtils.isNotBlank(extendsProperty.getRefEntityId())) {
											GOTEntity extendsEntity = getEntityIdMap(EntityType.DataType).get(extendsProperty.getRefEntityId());
											boolean match = extendsEntity != null && extendsEntity.selectNodes("./DataTypeArray/DataTypeArrayItem").stream()
													.anyMatch(arrayItemNode -> {
														return String.format("%s.%s", refNode.getName(), arrayItemNode.getName())
																.equals(propertyValue);
													});
											if (!match) {
												doValidatePropertyValueMatch(property, refNode, results);
												continue;
											}
										} else {
											doValidatePropertyValueMatch(property, refNode, results);
											continue;
										}
									} else {
										doValidatePropertyValueMatch(property, refNode, results);
									}
								}
							}
						} else if ("FormItem".equals(nodeType) && "Extends".equals(propertyName)
								|| ("FormItem".equals(nodeType) && "QueryField".equals(propertyName))) {
							// Same rule for form items of type StringEditor whose Extends or
							// QueryField points at a Component field.
							if (!refNode.getName().equals(property.getName())) {
								if ("StringEditor".equals(property.getGOTNode().getAttributeValue("type"))
										&& "Component".equals(refNode.getAttributeValue("type"))) {
									GOTProperty extendsProperty = refNode.getProperty("Extends");
									if (StringUtils.isNotBlank(extendsProperty.getRefEntityId())) {
										GOTEntity extendsEntity = getEntityIdMap(EntityType.DataType).get(extendsProperty.getRefEntityId());
										boolean match = extendsEntity != null && extendsEntity.selectNodes("./DataTypeArray/DataTypeArrayItem").stream()
												.anyMatch(arrayItemNode -> {
													return String.format("%s.%s", refNode.getName(), arrayItemNode.getName())
															.equals(propertyValue);
												});
										if (!match) {
											doValidatePropertyValueMatch(property, refNode, results);
											continue;
										}
									} else {
										doValidatePropertyValueMatch(property, refNode, results);
										continue;
									}
								} else {
									doValidatePropertyValueMatch(property, refNode, results);
								}
							}
						}
					} else if (entityType == EntityType.MenuItem) {

					} else if (entityType == EntityType.Menu) {

					}
				} else {
					// Without an inner id the value is compared with the referenced entity's name,
					// but only for the listed node type and property pairs; every other reference
					// passes once its entity exists.
					if (entityType == EntityType.Enum) {

					} else if (entityType == EntityType.DataType) {
						if (("DataType".equals(nodeType) && "Extends".equals(propertyName))
								|| ("DataType".equals(nodeType) && "FormLookup".equals(propertyName))
								|| ("DataTypeRelation".equals(nodeType) && "Table".equals(propertyName))
								|| ("DataTypeRelation".equals(nodeType) && "RefMenuItem".equals(propertyName))
								|| ("DataTypeArrayItem".equals(nodeType) && "RefDataType".equals(propertyName))) {
							if (!refEntity.getName().equals(property.getValue())) {
								doValidatePropertyValueMatch(property, refEntity, results);
								continue;
							}
						}
					} else if (entityType == EntityType.Table) {
						// Table field Extends references must carry the referenced entity's name
						// as their value.
						if ("TableField".equals(nodeType) && "Extends".equals(propertyName)) {
							doValidatePropertyValueMatch(property, refEntity, results);
							continue;
						}
					} else if (entityType == EntityType.Form) {
						// Form data source tables and form item Extends and FormLookup references
						// likewise must carry the referenced entity's name.
						if ("FormDataSource".equals(nodeType) && "Table".equals(propertyName)
								|| ("FormItem".equals(nodeType) && "Extends".equals(propertyName))
								|| ("FormItem".equals(nodeType) && "FormLookup".equals(propertyName))) {
							doValidatePropertyValueMatch(property, refEntity, results);
							continue;
						}
					} else if (entityType == EntityType.MenuItem) {
						// Menu item Source and menu MenuItem references are checked against the
						// referenced entity's name as well.
						if ("MenuItem".equals(nodeType) && "Source".equals(propertyName)) {
							doValidatePropertyValueMatch(property, refEntity, results);
							continue;
						}
					} else if (entityType == EntityType.Menu) {
						if ("MenuRefMenuItem".equals(nodeType) && "MenuItem".equals(propertyName)) {
							doValidatePropertyValueMatch(property, refEntity, results);
							continue;
						}
					}
				}

			} catch (NavException e) {
				// A navigation failure on one property is logged and that property gets no error
				// entry; the remaining properties are still checked.
				log.error("VTD解析异常", e);
			}
		}
		return results;
	}

	/**
	 * Accepts any GOTNode, so both whole entities and inner nodes can be the target; adds one
	 * error when the node's name differs from the property value.
	 */
	private void doValidatePropertyValueMatch(GOTProperty property, GOTNode refNode, List<RelationError> results) throws NavException {
		if (!refNode.getName().equals(property.getValue())) {
			RelationError error = new RelationError();
			error.setProperty(property);
			error.setDescription("属性值与实体名称不一致");
			results.add(error);
		}
	}

	/**
	 * Finds the node inside refEntity that refInnerId points to. Known property name and node type
	 * pairs search a fixed child path such as table fields, field groups or indexes; a pair that
	 * fits no case, or fails its entity type test, falls through to an id search over the whole
	 * document. Static, so it needs no model index.
	 */
	public static GOTNode getRefInnerId(GOTEntity refEntity, String refInnerId, GOTProperty property) throws NavException {
		String name = property.getName();
		String nodeType = property.getGOTNode().getNodeType();
		switch (name) {
		case "Field":
			if ("FormDataSourceField".equals(nodeType) || "DataTypeRelation".equals(nodeType)
					|| "FormDataSourceRelationItem".equals(nodeType) || "FormDataSourceGroupByItem".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;
		case "ReturnField":
			if ("FormDataSources".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;
		case "ParentField":
			if ("FormDataSourceRelationItem".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;
		case "Extends":
			if ("FormItem".equals(nodeType)) {
				// Form item Extends uses the table field path only when the target is a Table;
				// other targets reach the document-wide search.
				if (refEntity.getEntityType() == EntityType.Table) {
					return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
				}
			}
			break;
		case "FieldGroup":
			if ("FormDataSourceFieldGroup".equals(nodeType)) {

				if (refEntity.getEntityType() == EntityType.Table) {
					// Only field groups under the TableFieldGroups element named "FieldGroups" are
					// considered.
					return refEntity.selectSingleNode(String.format("./TableFieldGroups[@name='FieldGroups']/TableFieldGroup[@id='%s']", refInnerId));
				}
			} else if ("FormItem".equals(nodeType)) {
				if (refEntity.getEntityType() == EntityType.Table) {
					return refEntity.selectSingleNode(String.format("./TableFieldGroups[@name='FieldGroups']/TableFieldGroup[@id='%s']", refInnerId));
				}
			}
			break;
		case "DefaultOrderBy":
			if ("FormDataSource".equals(nodeType) && refEntity.getEntityType() == EntityType.Table) {
				// Sort order references resolve against the table's indexes, not its fields.
				return refEntity.selectSingleNode(String.format("./TableIndexes/TableIndex[@id='%s']", refInnerId));
			}
			break;
		case "UnionField":
			if ("FormDataSourceGroupByItem".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;
		case "FilterField":
			if ("DataTypeRelation".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;
		case "Component":
			if ("FormItem".equals(nodeType)) {
				return refEntity.selectSingleNode(String.format("./TableFields/TableField[@id ='%s']", refInnerId));
			}
			break;
		default:
			break;
		}
		// Fallback: the first element anywhere in the entity with a matching id attribute,
		// whatever its type.
		return refEntity.selectSingleNode(String.format("//*[@id='%s']", refInnerId));
	}
}
