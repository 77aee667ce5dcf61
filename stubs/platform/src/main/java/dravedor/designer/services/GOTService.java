/*
 * Stand-in for the designer server's GOT service: every entity of every level of the layer chain
 * (LayerService.getLevels, bottom first, so the top one wins), each a detached dom4j element that
 * the designer edits in place; ids; saving and deleting entity files in the current layer; the
 * last saved version of each entity (the file it was loaded from, or the last save).
 *
 * getErrors(), computed when the GOT is loaded; isSafeMode() when any of them is non-empty:
 * - "ref": List<RefErrorItemVO>, one per Property whose refentityid names no loaded entity, or
 *   whose refinnerid names no node of that entity.
 * - "db": List<Map<String, Object>>, one per Table entity whose table exists in the database with
 *   other columns than its TableFields (a table not in the database yet is no error, Sync creates
 *   it). Keys: "entityId" and "EntityName" of the Table, "errorInfo" the message, "missingColumns"
 *   (List<String>, fields without column) and "extraColumns" (List<String>, columns without field).
 * - "duplicateId": Map<String, Object>, id -> List<String> the names of the entities of one level
 *   (one layer, solution, plugin or extension folder) whose files carry that id.
 */
package dravedor.designer.services;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Text;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

import dravedor.designer.got.RefErrorItemVO;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.EntityDocuments;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.solution.SolutionEntityCombiner;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;

public class GOTService {
	private final LayerService layerService;
	private final Map<String, Element> entities = new LinkedHashMap<>();
	private final Map<String, String> saved = new HashMap<>();
	private final Set<String> allocated = new HashSet<>();
	private final Map<String, Object> errors = new HashMap<>();

	public GOTService(LayerService layerService, DatabaseService databaseService) throws IOException {
		this.layerService = layerService;
		Map<String, Object> duplicateId = new TreeMap<>();
		for (LayerService.Level level : layerService.getLevels()) {
			Map<String, List<String>> names = new HashMap<>();
			for (EntityType type : EntityType.values()) {
				boolean pluginPart = "plg".equals(level.layer()) && "solution".equals(level.dir().getName());
				level.documents().apply(type).forEach((id, xml) -> {
					Element root = (Element) FileUtils.parseStringToDocument(xml).getRootElement().detach();
					Element host = entities.get(id);
					if (pluginPart && host != null) {
						// a plugin's part of a solution entity is merged into it, as the platform does
						ObjectContainer.getInstance(SolutionEntityCombiner.class).combineEntity(host, root);
					} else {
						entities.put(id, host = root);
					}
					saved.put(id, host.asXML());
				});
				File[] files = new File(level.dir(), type.name()).listFiles((d, n) -> n.endsWith(".xml"));
				for (File file : files == null ? new File[0] : files) {
					Element root = EntityDocuments.readRoot(file);
					names.computeIfAbsent(root.attributeValue("id"), k -> new ArrayList<>()).add(root.attributeValue("name"));
				}
			}
			names.forEach((id, list) -> {
				if (list.size() > 1) {
					duplicateId.put(id, list);
				}
			});
		}
		errors.put("ref", refErrors());
		errors.put("db", dbErrors(databaseService));
		errors.put("duplicateId", duplicateId);
	}

	private List<RefErrorItemVO> refErrors() {
		List<RefErrorItemVO> ref = new ArrayList<>();
		LayeredGOTEntityManager manager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
		for (Element entity : entities.values()) {
			for (Object o : entity.selectNodes(".//Property[@refentityid!='']")) {
				Element property = (Element) o;
				String refId = property.attributeValue("refentityid");
				String innerId = property.attributeValue("refinnerid");
				Element target = entities.get(refId);
				String info = target == null ? "引用的实体不存在：" + refId
						: innerId == null || innerId.isBlank() || hasNode(target, innerId) ? null
						: "引用的节点不存在：" + refId + " / " + innerId;
				if (info != null) {
					EntityType type = manager.getEntityType(refId);
					ref.add(new RefErrorItemVO(entity.attributeValue("id"), info, innerId, property.getParent().getParent().getName(),
							property.elementText("Name"), entity.attributeValue("name"), property.elementText("Value"),
							type == null ? null : type.name()));
				}
			}
		}
		return ref;
	}

	private static boolean hasNode(Element element, String id) {
		for (Object o : element.elements()) {
			if (id.equals(((Element) o).attributeValue("id")) || hasNode((Element) o, id)) {
				return true;
			}
		}
		return false;
	}

	private List<Map<String, Object>> dbErrors(DatabaseService databaseService) {
		List<Map<String, Object>> db = new ArrayList<>();
		for (Element table : getEntities(EntityType.Table)) {
			List<String> columns = databaseService.getColumns(table.attributeValue("name"));
			List<String> fields = new ArrayList<>();
			for (Object o : table.selectNodes("TableFields/TableField")) {
				fields.add(((Element) o).attributeValue("name"));
			}
			List<String> missing = new ArrayList<>(fields);
			missing.removeAll(columns);
			List<String> extra = new ArrayList<>(columns);
			extra.removeAll(fields);
			if (!columns.isEmpty() && (!missing.isEmpty() || !extra.isEmpty())) {
				Map<String, Object> error = new HashMap<>();
				error.put("entityId", table.attributeValue("id"));
				error.put("EntityName", table.attributeValue("name"));
				error.put("errorInfo", "数据库表的字段与GOT不一致：缺少" + missing + "，多余" + extra);
				error.put("missingColumns", missing);
				error.put("extraColumns", extra);
				db.add(error);
			}
		}
		return db;
	}

	public boolean isSafeMode() {
		return errors.values().stream().anyMatch(v -> v instanceof Map ? !((Map<?, ?>) v).isEmpty() : !((List<?>) v).isEmpty());
	}

	public Map<String, Object> getErrors() {
		return errors;
	}

	/**
	 * A new id for the current layer: "<solution>." in app and ext, "<plugin>." in plg, then the
	 * type code and the next number not used by an entity or an id given out before.
	 */
	public synchronized String getEntityId(EntityType type) {
		String layer = layerService.getCurrentLayer();
		String owner = "plg".equals(layer) ? layerService.getCurrentSolutionPluginName()
				: "app".equals(layer) || "ext".equals(layer) ? layerService.getCurrentSolutionName() : null;
		String prefix = owner == null ? "" : owner + ".";
		String code = LayeredGOTEntityManager.TYPE_CODES.get(type);
		long last = 0;
		Set<String> ids = new HashSet<>(entities.keySet());
		ids.addAll(allocated);
		for (String id : ids) {
			String digits = id.substring(id.lastIndexOf('.') + 1);
			if (id.length() - digits.length() == prefix.length() && id.startsWith(prefix) && digits.startsWith(code)
					&& digits.length() > 2 && digits.chars().allMatch(Character::isDigit)) {
				last = Math.max(last, Long.parseLong(digits.substring(2)));
			}
		}
		String id = prefix + code + String.format("%02d", last + 1);
		allocated.add(id);
		return id;
	}

	/** The live entity elements of that type. */
	public synchronized List<Element> getEntities(EntityType type) {
		List<Element> list = new ArrayList<>();
		for (Element entity : entities.values()) {
			if (entity.getName().equals(type.name())) {
				list.add(entity);
			}
		}
		return list;
	}

	public synchronized Element getEntity(String id) {
		return entities.get(id);
	}

	/**
	 * Stamps ModifiedBy (and CreatedBy for an entity never saved) with the account, bumps the
	 * version, sets modifiedLayer (and a missing createdLayer) to the current layer and writes
	 * <current layer dir>/<EntityType>/<name>.xml (a renamed entity's old file there goes).
	 */
	public synchronized void saveEntity(Element entity, String account) {
		String id = entity.attributeValue("id");
		String name = entity.attributeValue("name");
		String layer = layerService.getCurrentLayer();
		setProperty(entity, "ModifiedBy", account);
		if (!saved.containsKey(id)) {
			setProperty(entity, "CreatedBy", account);
		}
		entity.addAttribute("version", String.valueOf(Integer.parseInt(entity.attributeValue("version", "0")) + 1));
		entity.addAttribute("modifiedLayer", layer);
		if (entity.attribute("createdLayer") == null) {
			entity.addAttribute("createdLayer", layer);
		}
		File dir = entityDir(entity);
		Element copy = entity.createCopy();
		stripIndent(copy);
		try {
			dir.mkdirs();
			if (saved.containsKey(id)) {
				String oldName = FileUtils.parseStringToDocument(saved.get(id)).getRootElement().attributeValue("name");
				if (!name.equals(oldName)) {
					new File(dir, oldName + ".xml").delete();
				}
			}
			OutputFormat format = new OutputFormat("\t", true, "UTF-8");
			format.setNewLineAfterDeclaration(false);
			XMLWriter writer = new XMLWriter(new FileOutputStream(new File(dir, name + ".xml")), format);
			try {
				writer.write(DocumentHelper.createDocument(copy));
			} finally {
				writer.close();
			}
		} catch (IOException e) {
			throw new ERPException("保存实体错误：" + name, e);
		}
		saved.put(id, copy.asXML());
		entities.put(id, entity);
	}

	/** Removes the entity's file in the current layer and the entity. */
	public synchronized void deleteEntity(String id) {
		Element entity = entities.remove(id);
		saved.remove(id);
		if (entity != null) {
			new File(entityDir(entity), entity.attributeValue("name") + ".xml").delete();
		}
	}

	/** A copy of the last saved version, or null when never saved. */
	public synchronized Element getSavedEntity(String id) {
		String xml = saved.get(id);
		return xml == null ? null : (Element) FileUtils.parseStringToDocument(xml).getRootElement().detach();
	}

	/** In plg, host-solution entities go to the plugin's "solution" folder. */
	private File entityDir(Element entity) {
		File dir = layerService.getCurrentLayerDir();
		String id = entity.attributeValue("id");
		if ("plg".equals(layerService.getCurrentLayer()) && !id.startsWith(layerService.getCurrentSolutionPluginName() + ".")) {
			dir = new File(dir, "solution");
		}
		return new File(dir, entity.getName());
	}

	private static void setProperty(Element entity, String name, String value) {
		Element property = GOTHelper.getProperty(entity, name);
		if (property != null) {
			property.element("Value").setText(value);
			return;
		}
		property = entity.element("Properties").addElement("Property");
		property.addElement("Name").setText(name);
		property.addElement("Value").setText(value);
	}

	/** Drops the indentation text between elements, so the writer's own indentation does not pile up. */
	private static void stripIndent(Element element) {
		if (element.elements().isEmpty()) {
			return;
		}
		for (Object o : new ArrayList<Object>(element.content())) {
			if (o instanceof Text && ((Text) o).getText().isBlank()) {
				element.remove((Text) o);
			} else if (o instanceof Element) {
				stripIndent((Element) o);
			}
		}
	}
}
