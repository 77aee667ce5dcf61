/*
 * Applies chosen upgrade modify items of one entity type to the current-environment model
 * (sourceGOT), using the upgrade model (targetGOT) as the place new content comes from. Added
 * entities are cloned from the upgrade model, and for tables, classes and forms their Java source
 * is copied from the upgrade directory tree into the modified layer's source directory. On a
 * rename, the existing source is moved and its names rewritten. Inner-node adds either replace a
 * field already synced into a data source or merge a whole layout node. After each add,
 * nextInnerId is raised above every inner id.
 */
package dravedor.gdt.designer.service.modify;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

import com.ximpleware.VTDException;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;

/**
 * 一种实体类型的修改：新增实体、布局节点合并，以及表、表单、类的Java源码随新增和改名到修改层的源码目录
 */
public class EntityModify extends BaseModify {

	//实体的Java源码在包目录下的相对路径，表单为整个目录
	private static final Map<EntityType, String> JAVA_PATHS = Map.of(EntityType.Table, "tables/%s.java", EntityType.Class,
			"classes/%s.java", EntityType.Form, "forms/%s");

	/**
	 * The single entity type this instance handles; every hook here also receives the type, and
	 * getSupportEntityType reports this one.
	 */
	private final EntityType entityType;

	public EntityModify(EntityType entityType, GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalTargetGOT) {
		super(sourceGOT, targetGOT, originalTargetGOT);
		this.entityType = entityType;
	}

	@Override
	protected EntityType getSupportEntityType() {
		return entityType;
	}

	/**
	 * 升级层的实体复制到当前模型，其Java源码从升级目录复制到修改层的源码目录
	 */
	@Override
	protected void applyEntityAddModify(String entityId, EntityType entityType, Element modifyItem) throws VTDException {
		// Cloning re-parses the upgrade entity's XML, so the entity added to the current model
		// does not share the upgrade model's VTD cursor or pending edits.
		GOTEntity entity = targetGOT.getEntityById(entityType, entityId).clone();
		sourceGOT.addEntity(entity);
		// Only types with an entry in JAVA_PATHS have Java source; for any other type, or when no
		// source directory is resolved, nothing is copied.
		File sourceDir = JAVA_PATHS.containsKey(entityType) ? getJavaSourceDir(entity) : null;
		if (sourceDir != null) {
			File home = FrameworkEnvironment.getDravedorDir().getAbsoluteFile();
			// The upgrade tree's home is the parent of its layers root; for example, layers root
			// /u/layers gives /u.
			File upgradeHome = targetGOT.getLayersRootDir().getAbsoluteFile().getParentFile();
			// The source directory's path relative to the current home is re-rooted under the
			// upgrade home: with home /h and sourceDir /h/src/java, files are read from
			// /u/src/java. Passing the entity's own name as fromName means file and code names
			// stay unchanged.
			copyJavaSource(entity, new File(upgradeHome, home.toPath().relativize(sourceDir.getAbsoluteFile().toPath()).toString()),
					entity.getName(), false);
		}
	}

	/**
	 * 改名后，修改层源码目录中的Java源码随之改名
	 */
	@Override
	protected void applyEntityRenameModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException, IOException {
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		// The name is read before the rename is applied, so it can be compared with the new name
		// and used to locate the old source files.
		String name = sourceEntity.getName();
		super.applyEntityRenameModify(entityId, entityType, modifyItem);
		// Source is moved only when the name really changed; a rename item that leaves the name as
		// it was copies nothing.
		if (JAVA_PATHS.containsKey(entityType) && !name.equals(sourceEntity.getName())) {
			copyJavaSource(sourceEntity, getJavaSourceDir(sourceEntity), name, true);
		}
	}

	/**
	 * 分析时标为相关项（related）的新增是布局节点的整体合并；新增后实体的nextInnerId大于其全部内部Id
	 */
	@Override
	protected void applyInnerNodeAddModify(String entityId, EntityType entityType, Element modifyItem)
			throws VTDException, IOException {
		GOTEntity sourceEntity = sourceGOT.getEntityById(entityType, entityId);
		GOTEntity targetEntity = targetGOT.getEntityById(entityType, entityId);
		// Items without related="true" are plain node adds; related items stand for merging a
		// layout node as a whole.
		if (!Boolean.parseBoolean(modifyItem.attributeValue("related"))) {
			//表字段新增时已同步到数据源的字段，换成升级层的字段
			GOTNode targetNode = targetEntity.getChildNode(modifyItem.attributeValue("innerId"));
			// Only a FormDataSourceField in the upgrade entity yields its Field property, whose
			// refentityid and refinnerid identify the table field it points to.
			GOTProperty field = targetNode != null && "FormDataSourceField".equals(targetNode.getNodeType()) ? targetNode.getProperty("Field") : null;
			// The query looks, under the same parent path (qualified by ids or names), for a
			// FormDataSourceField in the current entity whose Field property has the same
			// reference, going back up from Name to the FormDataSourceField element.
			GOTNode syncField = field == null ? null : sourceEntity.selectSingleNode(String.format(
					"%s/FormDataSourceField/Properties/Property[@refentityid='%s' and @refinnerid='%s']/Name[text()='Field']/../../..",
					targetNode.getParent().getEntityXPath(), field.getRefEntityId(), field.getRefInnerId()));
			if (syncField != null) {
				// The synced copy is removed and committed before the generic add, so the field
				// ends up present once with the upgrade layer's content. The commit re-parses the
				// entity, so nodes found earlier must not be reused.
				syncField.remove();
				sourceEntity.applyModifier();
			}
			super.applyInnerNodeAddModify(entityId, entityType, modifyItem);
		} else if (sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity, null)) {
			String innerId = modifyItem.attributeValue("innerId");
			String nodeType = modifyItem.attributeValue("nodeType");
			//无Id的节点（如FormItems）按节点类型查找，实体本身的nodeType为实体类型
			if (StringUtils.isNotBlank(innerId)) {
				applyMergeNodeModify(sourceEntity.getChildNode(innerId), targetEntity.getChildNode(innerId));
			} else if (entityType.name().equals(nodeType)) {
				applyMergeNodeModify(sourceEntity, targetEntity);
			} else {
				// Without an inner id, the first descendant named nodeType in each entity is
				// paired; a null result on either side is passed on as is.
				applyMergeNodeModify(sourceEntity.selectSingleNode(".//" + nodeType), targetEntity.selectSingleNode(".//" + nodeType));
			}
		}
		// Example: nextInnerId 10 with inner ids 3 and 12 gives max(10, 13) = 13. The entity must
		// carry nextInnerId, and every id must parse as an int, or NumberFormatException is
		// thrown.
		int nextInnerId = Integer.parseInt(sourceEntity.getAttributeValue("nextInnerId"));
		for (GOTNode node : sourceEntity.selectNodes(".//*[@id]"))
			nextInnerId = Math.max(nextInnerId, Integer.parseInt(node.getId()) + 1);
		sourceEntity.setAttributeValue("nextInnerId", String.valueOf(nextInnerId));
		// Commits the nextInnerId update together with anything still pending from the merge.
		sourceEntity.applyModifier();
	}

	/**
	 * 把fromDir中名为fromName的实体Java源码复制（或移动）到实体修改层的源码目录，文件名和代码中的名称换成实体现在的名称
	 */
	private void copyJavaSource(GOTEntity entity, File fromDir, String fromName, boolean move) {
		// Without a source directory for the entity there is nowhere to write, so the copy is
		// skipped.
		File toDir = getJavaSourceDir(entity);
		if (toDir == null)
			return;
		String packagePath = getJavaPackage(entity).replace('.', '/');
		// Example: package a.b, table named x.Old gives <fromDir>/a/b/tables/Old.java; a form
		// gives the directory <fromDir>/a/b/forms/Old.
		Path from = new File(fromDir, packagePath + "/" + String.format(JAVA_PATHS.get(entity.getEntityType()), simpleName(fromName))).toPath();
		Path to = new File(toDir, packagePath + "/" + String.format(JAVA_PATHS.get(entity.getEntityType()), simpleName(entity.getName()))).toPath();
		// A missing source is not an error: the entity may have no Java code.
		if (!Files.exists(from))
			return;
		//名称单独出现处（如Form_Old、forms.Old、class Old），数据源名（_DataSource_Old）除外
		Pattern namePattern = Pattern.compile("(?<![A-Za-z0-9])(?<!DataSource_)" + Pattern.quote(simpleName(fromName)) + "(?![A-Za-z0-9])");
		// quoteReplacement keeps a $ or \ in the new name from being read as a group reference.
		String replacement = Matcher.quoteReplacement(simpleName(entity.getName()));
		try (Stream<Path> walk = Files.walk(from)) {
			//倒序：文件在其目录之前，移动时目录可随后删除
			for (Path file : walk.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) {
				if (Files.isRegularFile(file)) {
					// A table or class source is a single file, so from equals file and the
					// relative path is empty; target is then to itself. Inside a form directory,
					// names in the relative path are renamed too, e.g. Form_Old.java becomes
					// Form_New.java.
					String path = namePattern.matcher(from.relativize(file).toString()).replaceAll(replacement);
					Path target = path.isEmpty() ? to : to.resolve(path);
					Files.createDirectories(target.getParent());
					Files.writeString(target, namePattern.matcher(Files.readString(file, StandardCharsets.UTF_8)).replaceAll(replacement),
							StandardCharsets.UTF_8);
				}
				// With move, both files and directories under from are deleted after copying, so
				// the old form directory disappears entirely.
				if (move)
					Files.delete(file);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Example: a.b.Old gives Old; a name without a dot is returned whole, since lastIndexOf gives
	 * -1.
	 */
	private static String simpleName(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}
}
