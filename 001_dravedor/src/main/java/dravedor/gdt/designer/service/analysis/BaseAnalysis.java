/*
 * Finds the differences between three GOT models for one entity type and turns each difference
 * into a dom4j Item element with a modify type and level. The three models are the current
 * environment (source), the upgrade contents (target) and the target as it was before the upgrade.
 * analysis runs a forward pass over target entities and then a backward pass over source entities;
 * each pass collects items per entity, wraps them with aggregationEntityResult and hands them to
 * the ProgressMonitor. The forward pass rates renames, additions and three-way property merges.
 * The backward pass rates deletions, deletions blocked by references, and method promotion, which
 * it finds by reading layer Java sources from source jars or project folders. Subclasses choose
 * the entity type and can add inner-node items through the two hooks and the protected helpers.
 */
package dravedor.gdt.designer.service.analysis;

import com.ximpleware.VTDException;

import dravedor.erp.framework.core.FrameworkEnvironment;
import dravedor.erp.framework.core.LayerDefination;
import dravedor.erp.framework.core.LayerDefinationManager;
import dravedor.erp.framework.core.LayerDeploymentMode;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.extension.SolutionExtensionDefinition;
import dravedor.erp.framework.core.extension.SolutionExtensionDeploymentMode;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDeploymentMode;
import dravedor.erp.framework.core.solution.SolutionDefinition;
import dravedor.erp.framework.core.solution.SolutionDeploymentMode;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.gdt.designer.service.GOTModel;
import dravedor.gdt.designer.service.ProgressMonitor;
import dravedor.gdt.designer.service.modify.ModifyLevel;
import dravedor.gdt.designer.service.modify.ModifyType;
import dravedor.gdt.designer.service.node.GOTEntity;
import dravedor.gdt.designer.service.node.GOTNode;
import dravedor.gdt.designer.service.node.GOTProperty;
import dravedor.gdt.designer.utils.LayerJavaCode;
import dravedor.gdt.designer.utils.LayerJavaMethod;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * 分析抽象类
 */

public abstract class BaseAnalysis implements Analysis {

    /**
     * Created per instance with getClass(), so messages from a subclass are logged under the
     * subclass's name rather than under BaseAnalysis.
     */
    protected Logger log = Logger.getLogger(getClass());
    //分析时忽略的属性
    private static List<String> ignoreAnalysisPropertys = Arrays.asList("CreatedDate", "CreatedTime", "CreatedBy", "ModifiedDate", "ModifiedTime", "ModifiedBy");

    /**
     * Model of the current environment. Lookups of existing entities by id or name, and the layer,
     * solution, plugin and extension definitions behind each deployment-mode check, come from this
     * model.
     */
    protected GOTModel sourceGOT;
    /**
     * Model of the upgrade contents. Its layer definitions decide whether a created layer belongs
     * to the upgrade. Its getTopLayerLevel is the boundary in every level comparison: a layer
     * whose level in the source model is greater than this number lies above the upgraded layers.
     */
    protected GOTModel targetGOT;

    /**
     * 原始未升级合并
     */
    protected GOTModel originalTargetGOT;

    /**
     * 构造函数
     *
     * @param sourceGOT 源got
     * @param targetGOT 目标got
     * @param originalGOT 升级前目标got
     */
    public BaseAnalysis(GOTModel sourceGOT, GOTModel targetGOT, GOTModel originalGOT) {
        // The three models are stored as given, without checks. The pre-upgrade model is read only
        // in analysisEntityNode and analysisInnerNode, where it is the common base of a three-way
        // comparison.
        this.sourceGOT = sourceGOT;
        this.targetGOT = targetGOT;
        this.originalTargetGOT = originalGOT;
    }

    /**
     * 分析方法
     */
    @Override
    public void analysis(ProgressMonitor monitor) {
        // The forward pass over target entities runs before the backward pass over source
        // entities, and both report to the same monitor. One entity id can therefore produce two
        // results: one for additions and changes, one for deletions and promotions.
        EntityType entityType = getSupportEntityType();
        forwardAnalysis(targetGOT.getEntitys(entityType).values(), monitor);
        // The backward pass walks the environment's entities of the same type to find what the
        // upgrade removed or what conflicts with it.
        backwardAnalysis(sourceGOT.getEntitys(entityType).values(), monitor);
    }

    /**
     * 正向分析
     * 根据目标实体（升级层实体），分析实体节点及内部节点与当前环境的差异。
     * @param entitys 节点实体集合
     * @param monitor 升级进度通知器
     */
    protected void forwardAnalysis(Collection<GOTEntity> entitys, ProgressMonitor monitor) {
        for (GOTEntity targetEntity : entitys) {
            // worked is called once per target entity before it is analysed, whether or not any
            // difference is found.
            monitor.worked(1, String.format("正在分析%s【%s】...", targetEntity.getEntityType().name(), targetEntity.getName()));
            try {

                /*
                    1、分析实体，节点的差异结果集
                 */
                List<Element> modifyItems = analysisEntityNode(targetEntity);

                // Inner-node differences are looked for only when the environment already has an
                // entity with the same id. analysisEntityNode returns a new ArrayList, so adding
                // the hook's result is allowed even when the hook returns its default empty list.
                GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
                if (sourceEntity != null)
                    modifyItems.addAll(analysisEntityInnerModify(sourceEntity, targetEntity));
                // Entities with no difference are not reported. Otherwise all items are wrapped in
                // one element named after the entity type and passed to reportResult.
                if (modifyItems.size() > 0) {
                    Element entityResult = aggregationEntityResult(targetEntity, modifyItems);
                    monitor.reportResult(entityResult);
                }
            } catch (VTDException e) {
                // Only VTDException is caught here: the entity is logged and skipped, its partial
                // items are dropped, and the loop goes on. Runtime exceptions leave the whole
                // pass, such as a NumberFormatException from parsing a size in analysisProperty.
                log.warn(String.format("分析%s实体%s错误", targetEntity.getEntityType().name(), targetEntity.getId()), e);
            }
        }
    }

    /**
     * 反向分析
     * 根据源实体（当前环境实体）分析差异。
     * @param entitys 节点实体集合
     * @param monitor 升级进度通知器
     */
    protected void backwardAnalysis(Collection<GOTEntity> entitys, ProgressMonitor monitor) {
        // There is no nested loop, so continue entityLoop acts like a plain continue; the label
        // only names the loop that is resumed.
        entityLoop:
        for (GOTEntity sourceEntity : entitys) {
            try {
                //创建层和修改层一致且为源码部署模式,不分析
                if (sourceEntity.getCreatedLayer().equals(sourceEntity.getModifiedLayer())) {
                    // First filter: an entity created and last modified in the same layer is
                    // skipped when that layer's owner is in Source mode, leaving the environment's
                    // copy as it is. The owner name is the id up to its last dot, so id
                    // a.b.Customer gives a.b. An id without a dot makes substring throw. Solution,
                    // plugin and extension definitions are used for app, plg and ext.
                    if ("app".equals(sourceEntity.getCreatedLayer())) {
                        String solutionName = sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
                        SolutionDefinition solutionDefinition = sourceGOT.getSolutionDefinition(solutionName);
                        if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {
                            continue;
                        }
                    } else if ("plg".equals(sourceEntity.getCreatedLayer())) {
                        String pluginName = sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
                        SolutionPluginDefinition pluginDefinition = sourceGOT.getSolutionPluginDefinition(pluginName);
                        if (pluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                            continue;
                        }
                    }else if("ext".equals(sourceEntity.getCreatedLayer())){
                        String solutionName = sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
                        SolutionExtensionDefinition extensionDefinition=sourceGOT.getSolutionExtensionDefinition(solutionName);
                        if(extensionDefinition.getDeploymentMode()==SolutionExtensionDeploymentMode.Source){
                            continue;
                        }
                    } else {
                        // For any other layer the source model's layer definition is used
                        // directly. Its result is dereferenced, so the created layer has to be
                        // defined there.
                        LayerDefination layerDefination = sourceGOT.getLayerDefination(sourceEntity.getCreatedLayer());
                        if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
                            continue;
                        }
                    }
                }
                // Entities created in the ent layer never take part in the backward pass, whatever
                // their deployment mode.
                if (!"ent".equals(sourceEntity.getCreatedLayer())) {
                    //创建层在升级层内:需分析实体删除，节点删除等情况
                    if (targetGOT.getLayerDefination(sourceEntity.getCreatedLayer()) != null) {
                        // Reverse analysis runs only when the created layer is also defined in the
                        // upgrade model. For app, plg and ext the same solution, plugin or
                        // extension must also exist in the upgrade model. Otherwise the entity
                        // belongs to an owner the upgrade does not contain, and it is skipped
                        // before any progress is reported.
                        if ("app".equals(sourceEntity.getCreatedLayer())) {
                            String solutionName = sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
                            if (targetGOT.getSolutionDefinition(solutionName) == null) {
                                continue entityLoop;
                            }
                        } else if ("plg".equals(sourceEntity.getCreatedLayer())) {
                            String solutionPluginName = sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
                            if (targetGOT.getSolutionPluginDefinition(solutionPluginName) == null) {
                                continue entityLoop;
                            }
                        }else if("ext".equals(sourceEntity.getCreatedLayer())){
                            String solutionName = sourceEntity.getId().substring(0, sourceEntity.getId().lastIndexOf("."));
                            if(targetGOT.getSolutionExtensionDefinition(solutionName)==null){
                                continue entityLoop;
                            }
                        }
                        // Progress is reported here only for entities that passed every filter, so
                        // the backward pass can call worked fewer times than there are source
                        // entities.
                        monitor.worked(1, String.format("正在反向分析%s【%s】...", sourceEntity.getEntityType().name(), sourceEntity.getName()));
                        // Deletion of the whole entity is rated first. Inner deletions are added
                        // only when the upgrade model still holds the entity; without it the
                        // entity-level deletion covers them.
                        List<Element> modifyItems = analysisReverseEntityNode(sourceEntity); //分析实体节点层级反向变化的差异结果集
                        GOTEntity targetEntity = targetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
                        if (targetEntity != null) {
                            modifyItems.addAll(analysisEntityInnerDelete(sourceEntity, targetEntity));
                        }
                        // Method promotion is checked only for tables, forms and classes, whose
                        // Java code ifHasMethodPromote compares between layers. A hit adds a
                        // Notify item, which createModifyItem leaves unselected.
                        if ((EntityType.Table.equals(sourceEntity.getEntityType())
                                || EntityType.Form.equals(sourceEntity.getEntityType())
                                || EntityType.Class.equals(sourceEntity.getEntityType()))
                                && ifHasMethodPromote(sourceEntity, sourceGOT)) {//源码升级加入方法提升的检查
                            modifyItems.add(createModifyItem(ModifyType.Entity_Promote, ModifyLevel.Notify, sourceEntity.getNodeType(), sourceEntity.getId(), null,
                                    String.format("存在提升的方法"), null, null));
                        }
                        if (modifyItems.size() > 0) {
                            //聚合返回
                            Element entityResult = aggregationEntityResult(sourceEntity, modifyItems);
                            monitor.reportResult(entityResult);
                        }
                    }
                }
            } catch (VTDException e) {
                // As in the forward pass, a VTDException skips only this entity after logging.
                // RuntimeExceptions thrown from the hooks, for example by analysisReverseInnerNode
                // for an invalid layer, are not caught here.
                log.warn(String.format("分析%s实体%s错误", sourceEntity.getEntityType().name(), sourceEntity.getId()), e);
            }
        }
    }

    /**
     * 分析实体内部差异，子类根据需要覆盖实现
     *
     * @param sourceEntity 源实体
     * @param targetEntity 目标实体
     * @return 返回分析的修改项
     */
    protected List<Element> analysisEntityInnerModify(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
        // Default forward hook that reports no inner differences. Subclasses override it to add
        // inner-node items. The caller copies the returned list with addAll, so an immutable list
        // is acceptable.
        return Collections.emptyList();
    }

    /**
     * 分析实体实现内部差异，子类根据需要覆盖实现
     *
     * @param sourceEntity 源实体
     * @param targetEntity 目标实体
     * @return 返回分析的修改项
     */
    protected List<Element> analysisEntityInnerDelete(GOTEntity sourceEntity, GOTEntity targetEntity) throws VTDException {
        // Default backward hook, called only when the upgrade model still has the entity;
        // subclasses can build inner deletions with analysisReverseInnerNode. The result is copied
        // with addAll, so an immutable list is acceptable.
        return Collections.emptyList();
    }

    /**
     * 返回支持分析的实体类型
     *
     * @return 实体类型
     */
    protected abstract EntityType getSupportEntityType();

    /**
     * 比较实体节点差异
     *
     * @param targetEntity 目标实体
     * @return 实体分析的修改项
     */
    private List<Element> analysisEntityNode(GOTEntity targetEntity) throws VTDException {

        // Entity-level forward check. It first matches by id: a name change is rated, then
        // properties are merged three ways against the pre-upgrade copy. Without an id match it
        // falls back to a name match to detect a new entity whose name clashes with an existing
        // one. With neither match the entity is a plain addition.
        List<Element> modifyItems = new ArrayList<>();

        GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());
        /*
            Id相同，名称不同（实体改名，要判断修改重复）
         */
        if (sourceEntity != null) {
            if (!targetEntity.getName().equals(sourceEntity.getName())) {
                //判断重命名后是否与其他实体重名
                GOTEntity entity = sourceGOT.getEntityByName(targetEntity.getEntityType(), targetEntity.getName());
                // A rename is Cannot when the new name already belongs to another entity whose
                // created layer passes isSourceDeployment, because both names would then exist
                // together. Example: Customer renamed to Client, while a different id already owns
                // Client in such a layer, gives Cannot.
                if (entity != null && !entity.getId().equals(targetEntity.getId())
                        && sourceGOT.isSourceDeployment(entity.getCreatedLayer(), entity, null)) {
                    Element modifyItem = createModifyItem(ModifyType.Entity_Rename, ModifyLevel.Cannot, sourceEntity.getEntityType().name(), sourceEntity.getId(), null,
                            String.format("实体名称修改【%s-->%s】,与【%s】层创建实体重名，无法升级", sourceEntity.getName(), targetEntity.getName(), targetEntity.getCreatedLayer()),
                            entity.getId(), null);
                    modifyItems.add(modifyItem);
                }
                //修改层源码部署，修改会被替换（需要告警）
                else if (sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity, null)) {
                    //获取修改层是否源码部署模式判断是否被替换
                    LayerDefination layerDefination = sourceGOT.getLayerDefination(sourceEntity.getModifiedLayer());
                    // isSourceDeployment has passed, but Must is given only when the modified
                    // layer's own definition is also in Source mode; otherwise the rename is
                    // Cannot with the clash message. The layer definition is used directly after
                    // the lookup.
                    if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
                        Element modifyItem = createModifyItem(ModifyType.Entity_Rename, ModifyLevel.Must, sourceEntity.getEntityType().name(), sourceEntity.getId(), null,
                                String.format("实体名称修改【%s-->%s】", sourceEntity.getName(), targetEntity.getName()), null, null);
                        modifyItems.add(modifyItem);
                    } else {
                        Element modifyItem = createModifyItem(ModifyType.Entity_Rename, ModifyLevel.Cannot, sourceEntity.getEntityType().name(), sourceEntity.getId(), null,
                                String.format("实体名称修改【%s-->%s】,与【%s】层创建实体重名，无法升级", sourceEntity.getName(), targetEntity.getName(), targetEntity.getCreatedLayer()),
                                null, null);
                        modifyItems.add(modifyItem);
                    }
                } else {
                    // The modified layer does not pass isSourceDeployment, so the rename is simply
                    // marked as required.
                    Element modifyItem = createModifyItem(ModifyType.Entity_Rename, ModifyLevel.Must, sourceEntity.getEntityType().name(), sourceEntity.getId(), null,
                            String.format("实体名称修改【%s-->%s】", sourceEntity.getName(), targetEntity.getName()), null, null);
                    modifyItems.add(modifyItem);
                }
            }
            //原始目标实体，用于三方合并
            GOTEntity transitionEntity = originalTargetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
            // Property merging needs the pre-upgrade copy as its base. When the pre-upgrade model
            // has no entity with this id, no property items are produced, even for changed values.
            if (transitionEntity != null) {
                //比较属性
                List<Element> propertyItems = analysisProperty(targetEntity, sourceEntity, transitionEntity);
                modifyItems.addAll(propertyItems);
            }
        } else {
            //Id不同，名称相同（创建层实体重名），获取当前环境层次创建的实例,判断是否已存在,获取升级层实体是否存在,不同层级的处理逻辑不同
            sourceEntity = sourceGOT.getEntityByName(targetEntity.getEntityType(), targetEntity.getName());
            // No entity with this id, so the code looks for one with the same name. The upgrade
            // model's definition of that entity's created layer tells whether the clashing entity
            // belongs to the upgrade. The by-id lookup tells whether the upgrade still contains
            // it.
            if (sourceEntity != null) {
                LayerDefination layerDefination = targetGOT.getLayerDefination(sourceEntity.getCreatedLayer());
                GOTEntity entity = targetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
                // All three Cannot branches require the clashing entity's modified layer to pass
                // isSourceDeployment. Beyond that, one of these must hold: its layer is part of
                // the upgrade and the upgrade still contains it; its layer is not part of the
                // upgrade; or its id differs from the target's.
                if (layerDefination != null && entity != null &&
                        sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity, null)) { //升级层已存在实体且修改层为源码部署：无法升级
                    Element modifyItem = createModifyItem(ModifyType.Entity_Add, ModifyLevel.Cannot, targetEntity.getEntityType().name(), targetEntity.getId(), null,
                            String.format("新增实体节点，与【%s】层实体节点重名，无法升级", sourceEntity.getCreatedLayer()),
                            null, null);
                    modifyItems.add(modifyItem);
                } else if (layerDefination == null && sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity, null)) { //创建层不在升级层内
                    Element modifyItem = createModifyItem(ModifyType.Entity_Add, ModifyLevel.Cannot, targetEntity.getEntityType().name(), targetEntity.getId(), null,
                            String.format("新增实体节点，与【%s】层实体节点重名，无法升级", sourceEntity.getCreatedLayer()),
                            null, null);
                    modifyItems.add(modifyItem);

                } else if (!sourceEntity.getId().equals(targetEntity.getId()) && sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity, null)) {
                    Element modifyItem = createModifyItem(ModifyType.Entity_Add, ModifyLevel.Cannot, targetEntity.getEntityType().name(), targetEntity.getId(), null,
                            String.format("新增实体节点，与【%s】层实体节点重名，无法升级", sourceEntity.getCreatedLayer()),
                            null, null);
                    modifyItems.add(modifyItem);
                } else {
                    // Reached when the clash does not sit in a source-deployed modified layer. The
                    // addition is required, and the message names the target's modified layer.
                    Element modifyItem = createModifyItem(ModifyType.Entity_Add, ModifyLevel.Must, targetEntity.getEntityType().name(), targetEntity.getId(), null,
                            String.format("【%s】层新增%s实体节点", targetEntity.getModifiedLayer(), targetEntity.getEntityType().name()), null, null);
                    modifyItems.add(modifyItem);
                }
            } else {
                // Neither the id nor the name exists in the environment, so the entity is a plain
                // required addition.
                Element modifyItem = createModifyItem(ModifyType.Entity_Add, ModifyLevel.Must, targetEntity.getEntityType().name(), targetEntity.getId(), null,
                        String.format("【%s】层新增%s【 %s】实体节点", targetEntity.getModifiedLayer(), targetEntity.getEntityType().name(), targetEntity.getName()), null, null);
                modifyItems.add(modifyItem);
            }
        }
        return modifyItems;
    }

    /**
     * 比较内部节点修改差异
     *
     * @param targetNode 目标节点
     * @return 实体分析的修改项
     */
    protected List<Element> analysisInnerNode(GOTNode targetNode) throws VTDException {

        // Forward check for one inner node of a target entity, for use by subclasses. The
        // environment must hold the node's entity by id, because the lookup result is used
        // directly. A match by the node's entity XPath chooses between the rename-and-property
        // branch and the addition branch. EnumItem value conflicts are checked in both cases.
        List<Element> modifyItems = new ArrayList<>();

        GOTEntity targetEntity = targetNode.getEntity();
        GOTEntity sourceEntity = sourceGOT.getEntityById(targetEntity.getEntityType(), targetEntity.getId());

        //源环境的实体节点
        GOTNode sourceNode = sourceEntity.selectSingleNode(targetNode.getEntityXPath());

        String nodeType = targetNode.getNodeType();
        String targetNodeId = targetNode.getId();
        String targetNodeName = targetNode.getName();

        // A FormItem not found at the same path is looked up anywhere under the source entity by
        // its id. A form item moved within the design is then treated as the same node, not a new
        // one.
        if (sourceNode == null && "FormItem".equals(nodeType)) {
            //FormItem路径可能不同,再按Id查找一次
            sourceNode = sourceEntity.selectSingleNode(String.format(".//FormItem[@id='%s']", targetNodeId));
        }

        //枚举项属性值重复（id和名称不同而属性值相同）
        if ("EnumItem".equals(nodeType)) {
            // Each EnumItem directly under the source entity is compared with the target item.
            // Every item with the same Value but a different id, modified in a layer that passes
            // isSourceDeployment, adds its own Cannot item. Example: target item X with Value 3
            // and source item Y with Value 3 clash; X itself is excluded by the id test. The
            // message depends on whether X already exists in the source.
            List<GOTNode> findNodes = sourceEntity.selectNodes("./EnumItem");
            for (GOTNode node : findNodes) {
                if (targetNode.getProperty("Value").getValue().equals(node.getProperty("Value").getValue()) && !targetNodeId.equals(node.getId())) {
                    if (sourceGOT.isSourceDeployment(node.getModifiedLayer(), sourceEntity, null)) {
                        //当前环境层中存在升级层中Value属性值相同枚举项
                        if (sourceNode != null) {
                            Element modifyItem = createModifyItem(ModifyType.InnerNode_Property_Value, ModifyLevel.Cannot, sourceNode.getNodeType(), sourceNode.getId(), null,
                                    String.format("Enum【%s】实体EnumItem【%s %s】内部节点Value值冲突，无法升级", sourceEntity.getName(), sourceNode.getName(), node.getName()),
                                    null, node.getId());
                            modifyItems.add(modifyItem);
                        }
                        //当前环境层不存在升级层中Value属性值相同枚举项
                        else {
                            Element modifyItem = createModifyItem(ModifyType.InnerNode_Property_Value, ModifyLevel.Cannot, nodeType,
                                    targetNodeId, null, String.format("【%s】层实体新增EnumItem【%s】与升级层新增的EnumItem【%s】属性Value值冲突，无法升级",
                                            sourceEntity.getModifiedLayer(), targetNodeName, node.getName()), null, node.getId());
                            modifyItems.add(modifyItem);
                        }
                    }
                }
            }
        }

        if (sourceNode != null) {

            //ID相同，名称不同（判断修改重复,与实体判断同理）
            if (!targetNodeName.equals(sourceNode.getName())) {
                //获取当前环境层次父节点下是否存在创建的同名内部节点
                GOTNode node = sourceEntity.selectSingleNode(String.format("%s/%s[@name='%s']", targetNode.getParent().getEntityXPath(),
                        nodeType, targetNodeName));
                // A rename clashes only when all of these hold: a sibling of the same type under
                // the target parent's path already has the new name and a different id; its
                // created layer passes isSourceDeployment; and so does the entity's modified
                // layer. The lookup XPath is the parent path, then the node type with [@name='new
                // name']. Any other rename is required.
                if (node != null && !node.getId().equals(sourceNode.getId())
                        && sourceGOT.isSourceDeployment(node.getCreatedLayer(), sourceEntity, null)
                        && sourceGOT.isSourceDeployment(sourceEntity.getModifiedLayer(), sourceEntity, null)) {
                    Element modifyItem = createModifyItem(ModifyType.InnerNode_Rename, ModifyLevel.Cannot, sourceNode.getNodeType(), sourceNode.getId(), null,
                            String.format("内部节点%s【%s】名称修改【%s-->%s】,与【%s】层创建的内部节点【id=%s】重名,无法升级!",
                                    sourceNode.getNodeType(), sourceNode.getName(), sourceNode.getName(), targetNodeName, node.getCreatedLayer(), node.getId()),
                            sourceEntity.getId(), node.getId());
                    modifyItems.add(modifyItem);
                } else {
                    Element modifyItem = createModifyItem(ModifyType.InnerNode_Rename, ModifyLevel.Must, sourceNode.getNodeType(), sourceNode.getId(), null,
                            String.format("内部节点%s【%s】名称修改【%s-->%s】", sourceNode.getNodeType(), sourceNode.getName(), sourceNode.getName(), targetNodeName),
                            null, null);
                    modifyItems.add(modifyItem);
                }
            }

            //升级前的目标实体
            GOTEntity transitionEntity = originalTargetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
            // Without a pre-upgrade copy of the entity there is no merge base, so only the rename
            // items found so far are returned.
            if (transitionEntity == null) {
                return modifyItems;
            }
            GOTNode transitionNode = transitionEntity.selectSingleNode(sourceNode.getEntityXPath());

            // As with the source node, a FormItem whose path changed is looked up by id. Here the
            // search is limited to FormItems under the form's FormDesign named Design in the
            // pre-upgrade entity.
            if (transitionNode == null && "FormItem".equals(sourceNode.getNodeType())) {
                //在表单设计中按Id查找FormItem
                transitionNode = transitionEntity.selectSingleNode(
                        String.format("/Form[@id='%s']/FormDesign[@name='Design']//FormItem[@id='%s']", sourceEntity.getId(), sourceNode.getId()));
            }
            // Properties are merged only when the base node exists. A node added after the base in
            // both environment and upgrade gets no property items.
            if (transitionNode != null) {
                //比较两者之间每个属性
                List<Element> propertyItems = analysisProperty(targetNode, sourceNode, transitionNode);
                modifyItems.addAll(propertyItems);
            }
        }
        //ID不同,名称相同（创建层内部节点重名）
        else {
            // No node at the same path, so the code looks for a same-named sibling. That sibling
            // is a clash only when both its created layer and the entity's modified layer have
            // levels greater than the upgrade's top level. Example with top level 5: created 7 and
            // modified 7 give Cannot; created 7 and modified 4 fall through to addition.
            GOTNode node = sourceEntity.selectSingleNode(String.format("%s/%s[@name='%s']", targetNode.getParent().getEntityXPath(), nodeType, targetNodeName));
            //判断是否在升级层内,是否已被升级
            if (node != null && sourceGOT.getLayerLevel(node.getCreatedLayer()) > targetGOT.getTopLayerLevel() &&
                    sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer()) > targetGOT.getTopLayerLevel()) {
                Element modifyItem = createModifyItem(ModifyType.InnerNode_Add, ModifyLevel.Cannot, nodeType, targetNodeId, null,
                        String.format("新增%s【%s %s】内部节点，与【%s】层创建的内部节点【id=%s】重名，无法升级!",
                                nodeType, targetNodeId, targetNodeName, node.getCreatedLayer(), node.getId()),
                        sourceEntity.getId(), node.getId());
                modifyItems.add(modifyItem);
            } else {
                //TableIndexItem字段重复：（id和名称不同而TableField属性引用一致）
                if ("TableIndexItem".equals(nodeType)) {
                    // For index items, the code searches siblings whose Field property has the
                    // same innerid as the target's Field. The three trailing parent steps climb
                    // from the Name element through Property and Properties back to the index
                    // item. The target's Field property is read directly, so it has to be present.
                    List<GOTNode> findNodes = sourceEntity.selectNodes(String.format("%s/%s/Properties/Property[@innerid='%s']/Name[text()='Field']/../../..",
                            targetNode.getParent().getEntityXPath(), nodeType, targetNode.getProperty("Field").getAttributeValue("innerid")));
                    // The first sibling with another id and a modified layer above the top level
                    // gives Cannot, and the search stops there. If no sibling qualifies, the index
                    // item is a required addition.
                    boolean same = false;
                    for (GOTNode gotNode : findNodes) {
                        if (!gotNode.getId().equals(targetNodeId) && sourceGOT.getLayerLevel(gotNode.getModifiedLayer()) > targetGOT.getTopLayerLevel()) {
                            Element modifyItem = createModifyItem(ModifyType.InnerNode_Add, ModifyLevel.Cannot, nodeType, targetNodeId, null,
                                    String.format("新增TableIndexItem【%s】内部节点，且与当前TableIndexItem【%s】关联相同的TableField，无法升级!",
                                            targetNodeName, gotNode.getId()),
                                    sourceEntity.getId(), gotNode.getId());
                            modifyItems.add(modifyItem);
                            same = true;
                            break;
                        }
                    }
                    if (!same) {
                        Element modifyItem = createModifyItem(ModifyType.InnerNode_Add, ModifyLevel.Must, nodeType, targetNodeId, null,
                                String.format("新增%s【%s】内部节点", nodeType, targetNodeName), null, null);
                        modifyItems.add(modifyItem);
                    }
                }
                //FormItem、MenuRefMenu、MenuRefMenuItem、MenuSeperator、MenuSub不提示新增
                else if (!"FormItem".equals(nodeType) &&
                        !"MenuRefMenu".equals(nodeType) &&
                        !"MenuRefMenuItem".equals(nodeType) &&
                        !"MenuSeperator".equals(nodeType) &&
                        !"MenuSub".equals(nodeType)) {
                    // Other node types are reported as required additions. Form items and the four
                    // listed menu node types produce no item at all.
                    Element modifyItem = createModifyItem(ModifyType.InnerNode_Add, ModifyLevel.Must, nodeType, targetNodeId, null,
                            String.format("%s【%s】实体新增%s【%s】内部节点", sourceEntity.getEntityType().name(), sourceEntity.getName(), nodeType, targetNodeName),
                            null, null);
                    modifyItems.add(modifyItem);
                }
            }
        }

        return modifyItems;
    }

    /**
     * 分析节点属性是否有变化,有变换时返回差异项
     */
    protected List<Element> analysisProperty(GOTNode targetNode, GOTNode sourceNode, GOTNode transitionNode) throws VTDException {

        // Three-way merge of one node's properties: target is the upgrade, source is the
        // environment, transition is the pre-upgrade base. Changes the environment did not make
        // are taken from the upgrade. Changes made on both sides are rated by layer level and
        // deployment mode.
        List<Element> modifyItems = new ArrayList<>();

        String sourceNodeType = sourceNode.getNodeType();
        GOTEntity sourceEntity = sourceNode.getEntity();
        String sourceEntityModifiedLayer = sourceEntity.getModifiedLayer();

        //源环境的属性
        List<GOTProperty> sourcePropertys = sourceNode.getPropertys();
        // Lookup tables keyed by property name, so each target property finds its counterparts
        // without scanning. When a node has two properties with the same name, put keeps the last
        // one.
        Map<String, GOTProperty> sourcePropertyMaps = new HashMap<>();
        for (GOTProperty sourceProperty : sourcePropertys) {
            sourcePropertyMaps.put(sourceProperty.getName(), sourceProperty);
        }
        //原始目标环境属性
        List<GOTProperty> transitionPropertys = transitionNode.getPropertys();
        Map<String, GOTProperty> transitionPropertyMaps = new HashMap<>();
        for (GOTProperty transitionProperty : transitionPropertys) {
            transitionPropertyMaps.put(transitionProperty.getName(), transitionProperty);
        }
        //同步源码升级目录后环境的属性
        Map<String, GOTProperty> targetPropertyMaps = new HashMap<>();

        //1.遍历与源码升级目录后环境的属性对比
        for (GOTProperty targetProperty : targetNode.getPropertys()) {
            // Every target name, ignored ones included, is recorded before the ignore check.
            // Ignored properties present on both sides are therefore never reported as deleted in
            // the final loop.
            String propertyName = targetProperty.getName();
            targetPropertyMaps.put(propertyName, targetProperty);
            // Audit properties in ignoreAnalysisPropertys are not compared. The deletion loop does
            // not consult this list, so an ignored property present only in the environment is
            // still reported as deleted.
            if (ignoreAnalysisPropertys.contains(propertyName)) continue;
            if (sourcePropertyMaps.containsKey(propertyName)) {
                GOTProperty transitionProperty = transitionPropertyMaps.get(propertyName);
                // A property that both environment and upgrade have but the base lacks is skipped
                // entirely: no value or attribute comparison, and no add item.
                if (transitionProperty == null) continue;
                GOTProperty sourceProperty = sourcePropertyMaps.get(propertyName);
                //源环境与源码升级目录属性值不一致（三方一致无需要处理）
                String targetValue = targetProperty.getValue();
                String sourceValue = sourceProperty.getValue();
                // True exactly when the two values differ, with null treated as a value: one is
                // null and the other is not, or two unequal strings. Example: target 20 and source
                // 10 pass; two nulls or two equal strings do not.
                if (((targetValue != null) || (sourceValue != null)) && ((targetValue == null) || !targetValue.equals(sourceValue))
                        && ((sourceValue == null) || !sourceValue.equals(targetValue))) {
                    //源环境属性值与原始版本一致
                    String transitionValue = transitionProperty.getValue();
                    // The environment still holds the base value, so only the upgrade made the
                    // change. Example: base 10, source 10, target 20 enters here. Base 10, source
                    // 15, target 20 is a conflict and is rated further below.
                    if (((sourceValue == null && transitionValue == null) || (sourceValue != null && sourceValue.equals(transitionValue))
                            || (transitionValue != null && transitionValue.equals(sourceValue)))) {
                        String description = "";
                        if (sourceNode.isEntityNode()) {
                            description = String.format("实体【%s】属性值修改【%s-->%s】", propertyName, sourceValue, targetValue);
                        } else {
                            description = String.format("内部节点【%s】属性值修改【%s-->%s】", propertyName, sourceValue, targetValue);
                        }
                        //判断修改层，修改会否被替换掉
                        if (sourceGOT.getLayerDefination(sourceEntityModifiedLayer).getDeploymentMode() == LayerDeploymentMode.Source) {
                            //不允许收缩字符串Size属性和小数位数属性
                            if (("DataType".equals(sourceNodeType) ||
                                    "TableField".equals(sourceNodeType)) && ("StringSize".equals(propertyName)
                                    || "NumOfDecimals".equals(propertyName))) {
                                // A smaller string size or decimal count is not offered: target 20
                                // with source 30 adds nothing, target 30 with source 20 adds Must.
                                // Numbers that are equal but written differently, such as 20 and
                                // 020, also give Must. A non-numeric value throws
                                // NumberFormatException.
                                if (StringUtils.isNotBlank(targetValue) && StringUtils.isNotBlank(sourceValue)) {
                                    int targetNumber = Integer.parseInt(targetValue);
                                    int sourceNumber = Integer.parseInt(sourceValue);
                                    if (targetNumber >= sourceNumber) {
                                        modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                                ModifyLevel.Must, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                                    }
                                } else {
                                    // If either value is blank, no numeric comparison is possible,
                                    // so the change is required as it is.
                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                            ModifyLevel.Must, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                                }
                            } else {
                                modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                        ModifyLevel.Must, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                            }
                        } else {
                            // The modified layer is not in Source mode, so the change becomes only
                            // a Notify item, which createModifyItem leaves unselected.
                            modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                    ModifyLevel.Notify, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description,
                                    null, null));
                        }
                        // Skips the attribute comparison below, since the value change already
                        // covers this property.
                        continue;
                    }
                    //修改层属性值修改出现冲突
                    //StringSize属性和小数位数属性能否收缩由数据库决定
                    if (("DataType".equals(sourceNodeType) || "TableField".equals(sourceNodeType)) &&
                            ("StringSize".equals(propertyName) || "NumOfDecimals".equals(propertyName)) //字符串Size属性和小数位数属性
                    ) {
                        // Conflict: environment and upgrade both changed the value. Only string
                        // size and decimal count are rated here. Every other property, and every
                        // size not rated, goes on to the attribute comparison.
                        boolean analysis = true;
                        //目标属性和源属性的Extends都不为空时忽略
                        if ("TableField".equals(sourceNodeType)) {
                            // A TableField whose Extends is set on both sides is not rated by
                            // size. Both Extends properties are read directly, so a TableField has
                            // to carry one.
                            GOTProperty targetExtends = targetNode.getProperty("Extends");
                            GOTProperty sourceExtends = sourceNode.getProperty("Extends");
                            if (StringUtils.isNotBlank(targetExtends.getValue()) && StringUtils.isNotBlank(sourceExtends.getValue())) {
                                analysis = false;
                            }
                        }
                        if (analysis && StringUtils.isNotBlank(targetValue) && StringUtils.isNotBlank(sourceValue)) {
                            int targetNumber = Integer.parseInt(targetValue);
                            int sourceNumber = Integer.parseInt(sourceValue);
                            // Only a larger value is rated. It is Cannot when the modified layer's
                            // level is above the top level and that layer is not in Source mode;
                            // otherwise Must. Example with top level 5: level 7 in Package mode
                            // gives Cannot, level 4 gives Must. Smaller or equal numbers fall
                            // through to the attribute comparison.
                            if (targetNumber > sourceNumber) {//收缩不进行分析
                                //判断修改层，是否可以修改
                                if (sourceGOT.getLayerLevel(sourceEntityModifiedLayer) > targetGOT.getTopLayerLevel() &&
                                        sourceGOT.getLayerDefination(sourceEntityModifiedLayer).getDeploymentMode() != LayerDeploymentMode.Source) {
                                    String description = sourceNode.isEntityNode() ?
                                            String.format("实体【%s】属性值修改【%s-->%s】, 由于%s【%s】在【%s】层修改，无法升级", propertyName, sourceValue, targetValue, sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getModifiedLayer()) :
                                            String.format("内部节点【%s】属性值修改【%s-->%s】, 由于%s【%s】在【%s】层修改，无法升级", propertyName, sourceValue, targetValue, sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getModifiedLayer());
                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                            ModifyLevel.Cannot, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                                } else {
                                    String description = sourceNode.isEntityNode() ? String.format("实体【%s】属性值修改【%s-->%s】", propertyName, sourceValue, targetValue) :
                                            String.format("内部节点【%s】属性值修改【%s-->%s】", propertyName, sourceValue, targetValue);
                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                            ModifyLevel.Must, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                                }
                                continue;
                            }
                        }
                    }
                }
                //分析内部属性是否有原始属性的影子
                //二级属性分析,如按钮的Dock属性
                for (Map.Entry<String, String> targetEle : targetProperty.getAttributes().entrySet()) {
                    //比较两个环境属性值不一致("某个属性"修改，进行三方合并)
                    if (sourceProperty.hasAttribute(targetEle.getKey())) {
                        // Attribute comparison, reached when the values are equal or a conflict
                        // was not rated above. Each attribute the target has is checked against
                        // the source's value. An attribute the source lacks is rated as new by the
                        // else branch at the end of this loop.
                        if (!targetEle.getValue().equals(sourceProperty.getAttributeValue(targetEle.getKey()))) {
                            if (sourceProperty.getAttributeValue(targetEle.getKey()).equals(transitionProperty.getAttributeValue(targetEle.getKey()))) {//非修改层修改的属性，进行提示或无法合并
                                // The source attribute still equals the base, so only the upgrade
                                // changed it. The result is Notify when the modified layer's level
                                // is at or below the top level, otherwise Must in a Source-mode
                                // layer and Cannot in any other. Example with top level 5: level 3
                                // gives Notify; level 7 in Package mode gives Cannot.
                                if (sourceGOT.getLayerLevel(sourceEntityModifiedLayer) <= targetGOT.getTopLayerLevel()) {
                                    String description = sourceNode.isEntityNode() ? String.format("%s【%s】实体【%s】属性在【%s】层修改", sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer()) :
                                            String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer());
                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                            ModifyLevel.Notify, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                                } else {
                                    if (sourceGOT.getLayerDefination(sourceEntityModifiedLayer).getDeploymentMode() == LayerDeploymentMode.Source) {
                                        String description = sourceNode.isEntityNode() ? String.format("%s【%s】实体【%s】属性值在【%s】层修改", sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer()) :
                                                String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer());
                                        modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                                ModifyLevel.Must, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                                    } else {
                                        String description = sourceNode.isEntityNode() ? String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级", sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer(),
                                                sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getModifiedLayer()) :
                                                String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer(),
                                                        sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getModifiedLayer());
                                        modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                                ModifyLevel.Cannot, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                                    }
                                }
                            } else {
                                // Both sides changed the attribute. isModifiedLayerSource resolves
                                // app, plg and ext through their solution, plugin or extension
                                // definition: Source mode gives Notify, anything else gives
                                // Cannot.
                                if (isModifiedLayerSource(sourceGOT, sourceNode)) {
                                    //模式可以为提示（不影响属性类型）
                                    String description = sourceNode.isEntityNode() ? String.format("%s【%s】实体【%s】属性值在【%s】层修改", sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer()) :
                                            String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer());
                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                            ModifyLevel.Notify, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description,
                                            null, null));
                                } else {
                                    String description = sourceNode.isEntityNode() ? String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
                                            sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer(),
                                            sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getModifiedLayer()) :
                                            String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNodeType, sourceNode.getName(), propertyName,
                                                    targetNode.getModifiedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getModifiedLayer());
                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                            ModifyLevel.Cannot, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                                }
                            }
                        }
                    } else {
                        // An attribute only the upgrade has is rated with the same level and
                        // deployment ladder as an attribute only the upgrade changed.
                        if (sourceGOT.getLayerLevel(sourceEntityModifiedLayer) <= targetGOT.getTopLayerLevel()) {
                            String description = sourceNode.isEntityNode() ? String.format("%s【%s】实体【%s】属性在【%s】层修改", sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer()) :
                                    String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer());
                            modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                    ModifyLevel.Notify, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                        } else {
                            if (sourceGOT.getLayerDefination(sourceEntityModifiedLayer).getDeploymentMode() == LayerDeploymentMode.Source) {
                                String description = sourceNode.isEntityNode() ? String.format("%s【%s】实体【%s】属性值在【%s】层修改", sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer()) :
                                        String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer());
                                modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                        ModifyLevel.Must, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                            } else {
                                String description = sourceNode.isEntityNode() ? String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级", sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer(),
                                        sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getModifiedLayer()) : String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
                                        sourceEntity.getNodeType(), sourceEntity.getName(), sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer(),
                                        sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getModifiedLayer());
                                modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                        ModifyLevel.Cannot, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                            }
                        }
                    }
                }
                // An attribute the environment has but the upgrade lacks is reported only when the
                // base has the same value, so the upgrade removed an attribute the environment
                // left alone. It is rated with the same level and deployment ladder. Nothing is
                // added if the environment changed it or the base never had it.
                for (Map.Entry<String, String> sourceEle : sourceProperty.getAttributes().entrySet()) {
                    if (!targetProperty.hasAttribute(sourceEle.getKey())) {
                        if (transitionProperty.hasAttribute(sourceEle.getKey()) && transitionProperty.getAttributeValue(sourceEle.getKey()).equals(sourceEle.getValue())) {
                            if (sourceGOT.getLayerLevel(sourceEntityModifiedLayer) <= targetGOT.getTopLayerLevel()) {
                                String description = sourceNode.isEntityNode() ? String.format("%s【%s】实体【%s】属性在【%s】层修改", sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer()) :
                                        String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer());
                                modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                        ModifyLevel.Notify, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                            } else {
                                if (sourceGOT.getLayerDefination(sourceEntityModifiedLayer).getDeploymentMode() == LayerDeploymentMode.Source) {
                                    String description = sourceNode.isEntityNode() ? String.format("%s【%s】实体【%s】属性值在【%s】层修改", sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer()) :
                                            String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改", sourceEntity.getNodeType(), sourceEntity.getName(), sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer());
                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                            ModifyLevel.Must, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                                } else {
                                    String description = sourceNode.isEntityNode() ? String.format("%s【%s】实体【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级", sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer(),
                                            sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getModifiedLayer()) : String.format("%s【%s】实体%s【%s】内部节点【%s】属性在【%s】层修改, 由于%s【%s】在【%s】层修改，无法升级",
                                            sourceEntity.getNodeType(), sourceEntity.getName(), sourceNodeType, sourceNode.getName(), propertyName, targetNode.getModifiedLayer(),
                                            sourceEntity.getNodeType(), sourceEntity.getName(), sourceNode.getModifiedLayer());
                                    modifyItems.add(createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Value : ModifyType.InnerNode_Property_Value,
                                            ModifyLevel.Cannot, sourceNodeType, sourceNode.getId(), targetProperty.getName(), description, null, null));
                                }
                            }
                        }
                    }
                }
            } else {
                //Attribute added
                Element modifyItem = createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Add : ModifyType.InnerNode_Property_Add,
                        ModifyLevel.Must, sourceNodeType, sourceNode.getId(), targetProperty.getName(),
                        String.format("【%s %s】节点增加【%s】属性", sourceNodeType, sourceNode.getName(), targetProperty.getName()),
                        null, null);
                // The environment lacks a property the upgrade has, so its addition is required
                // whether or not the base had it.
                modifyItems.add(modifyItem);
            }
        }

        // Deletion pass, which runs after the loop above has filled targetPropertyMaps. Each
        // environment property with no target property of the same name becomes a required
        // deletion.
        for (GOTProperty sourceProperty : sourceNode.getPropertys()) {
            if (!targetPropertyMaps.containsKey(sourceProperty.getName())) {
                //Attribute delete
                Element modifyItem = createModifyItem(sourceNode.isEntityNode() ? ModifyType.Entity_Property_Delete : ModifyType.InnerNode_Property_Delete,
                        ModifyLevel.Must, sourceNodeType, sourceNode.getId(), sourceProperty.getName(),
                        String.format("【%s %s】节点删除【%s】属性", sourceNodeType, sourceNode.getName(), sourceProperty.getName()),
                        null, null);
                modifyItems.add(modifyItem);
            }
        }

        return modifyItems;
    }

    /**
     * 反向(变化层的逆向：源层逆向目标层即变化的升级层逆向目标层环境)比较实体节点差异
     *  1、不在修改层的实体(在升级层或之上)
     *  2、层级来获取层级的修改要素
     * @param sourceEntity 源环境实体
     * @return 实体分析的修改项
     */
    protected List<Element> analysisReverseEntityNode(GOTEntity sourceEntity) throws VTDException {

        // An entity created in a layer above the upgrade's top level is not the upgrade's to
        // delete. Example with top level 5: created layer level 7 returns an immutable empty list.
        if (sourceGOT.getLayerLevel(sourceEntity.getCreatedLayer()) > targetGOT.getTopLayerLevel()) return Collections.emptyList();

        List<Element> modifyItems = new ArrayList<>();
        GOTEntity targetEntity = targetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());

        // Only an entity the upgrade no longer contains is rated. If the upgrade still has it, the
        // list stays empty and inner deletions are left to the hook.
        if (targetEntity == null) {
            //判断当前环境实体是否被升级层的实体引用,只要有一个引用，则不能删除
            boolean validRef = false;
            // Every environment property that points at this entity is checked, and each blocking
            // reference adds its own Cannot item, so one entity can collect several. validRef
            // records that at least one reference blocked the deletion.
            List<GOTProperty> refPropertys = sourceGOT.getRefEntityPropertys(sourceEntity.getId());
            for (GOTProperty refProperty : refPropertys) {
                GOTNode srcRefNode = refProperty.getGOTNode();
                GOTEntity srcRefEntity = srcRefNode.getEntity();

                //引用实体的创建层在升级层之上
                if (sourceGOT.getLayerLevel(srcRefEntity.getCreatedLayer()) > targetGOT.getTopLayerLevel()) {
                    //获取修改层实体
                    GOTEntity destRefEntity = targetGOT.getEntityById(srcRefEntity.getEntityType(), srcRefEntity.getId());
                    // Referrer created above the top level and still in the upgrade. It blocks if
                    // the upgrade's copy of the referring property still names this entity,
                    // whether that property sits on the entity itself or on the child with the
                    // same id. If that child is gone from the upgrade, it blocks when
                    // isSourceDeployment holds for the child's created layer.
                    if (destRefEntity != null) {
                        //实体节点
                        if (srcRefNode.isEntityNode()) {
                            GOTProperty destRefProperty = destRefEntity.getProperty(refProperty.getName());
                            if (destRefProperty != null && sourceEntity.getId().equals(destRefProperty.getRefEntityId())) {
                                modifyItems.add(createModifyItem(ModifyType.Entity_Delete, ModifyLevel.Cannot, sourceEntity.getNodeType(), sourceEntity.getId(),
                                        null, String.format("%s层删除%s实体【%s】,【%s】层创建的%s【%s】%s类型实体的内部节点【%s %s】存在引用，无法升级！",
                                                sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(), srcRefEntity.getCreatedLayer(),
                                                srcRefEntity.getEntityType().name(), srcRefEntity.getName(), srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()), null, null));
                                validRef = true;
                            }
                        } else {
                            GOTNode destRefNode = destRefEntity.getChildNode(srcRefNode.getId());
                            if (destRefNode != null) {
                                GOTProperty destRefProperty = destRefNode.getProperty(refProperty.getName());
                                if (destRefProperty != null && sourceEntity.getId().equals(destRefProperty.getRefEntityId())) {
                                    modifyItems.add(createModifyItem(ModifyType.Entity_Delete, ModifyLevel.Cannot, sourceEntity.getNodeType(), sourceEntity.getId(),
                                            null, String.format("%s层删除%s类型实体【%s】,%s【%s】实体内部节点%s【%s %s】存在引用，无法升级！",
                                                    sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(), srcRefEntity.getEntityType().name(), srcRefEntity.getName(), srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()), null, null));
                                    validRef = true;
                                }
                            } else {
                                //内部节点被源码引用
                                if (sourceGOT.isSourceDeployment(srcRefNode.getCreatedLayer(), destRefEntity, null)) {
                                    modifyItems.add(createModifyItem(ModifyType.Entity_Delete, ModifyLevel.Cannot, sourceEntity.getNodeType(), sourceEntity.getId(), null,
                                            String.format("%s层删除%s类型实体【%s】,%s【%s】实体内部节点%s【%s %s】存在引用，无法升级！",
                                                    sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(), srcRefEntity.getEntityType().name(), srcRefEntity.getName(), srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()), null, null));
                                    validRef = true;
                                }
                            }
                        }
                    } else {
                        //引用实体在目标环境中不存在，但引用实体为源码部署
                        if (sourceGOT.isSourceDeployment(srcRefEntity.getCreatedLayer(), srcRefEntity, null)) {
                            // The referrer lies above the upgrade's levels and is missing from the
                            // upgrade. The reference blocks when isSourceDeployment holds for the
                            // referrer's created layer.
                            modifyItems.add(createModifyItem(ModifyType.Entity_Delete, ModifyLevel.Cannot, sourceEntity.getNodeType(), sourceEntity.getId(), null,
                                    String.format("%s层删除%s类型实体【%s】, %s【%s】实体内部节点%s【%s %s】存在引用，无法升级！",
                                            sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(), srcRefEntity.getEntityType().name(), srcRefEntity.getName(), srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()), null, null));
                            validRef = true;
                        }
                    }
                } else {
                    //目标环境中引用实体存在
                    GOTEntity entity = targetGOT.getEntityById(srcRefEntity.getEntityType(), srcRefEntity.getId());
                    // Referrer created within the upgrade's levels. It blocks when the upgrade
                    // still contains it and has the referring node at the same XPath, and that
                    // node's property carries the same referenced entity id as in the environment.
                    // A missing node blocks when isSourceDeployment holds for its created layer. A
                    // referrer the upgrade dropped does not block.
                    if (entity != null) {
                        //引用内部节点没有被删除
                        GOTNode node = entity.selectSingleNode(srcRefNode.getEntityXPath());
                        if (node != null) {
                            //引用属性仍指向该实体
                            GOTProperty property = node.getProperty(refProperty.getName());
                            if (property != null && refProperty.getRefEntityId().equals(property.getRefEntityId())) {
                                modifyItems.add(createModifyItem(ModifyType.Entity_Delete, ModifyLevel.Cannot, sourceEntity.getNodeType(), sourceEntity.getId(),
                                        null, String.format("%s层删除%s实体【%s】,【%s】层创建的%s【%s】%s类型实体的内部节点【%s %s】存在引用，无法升级",
                                                sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(), srcRefEntity.getCreatedLayer(), srcRefEntity.getEntityType().name(), srcRefEntity.getName(), srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()), null, null));
                                validRef = true;
                            }
                        } else {
                            //内部节点被源码引用
                            if (sourceGOT.isSourceDeployment(srcRefNode.getCreatedLayer(), srcRefEntity, null)) {
                                modifyItems.add(createModifyItem(ModifyType.Entity_Delete, ModifyLevel.Cannot, sourceEntity.getNodeType(), sourceEntity.getId(), null,
                                        String.format("%s层删除%s实体【%s】,【%s】层创建的%s【%s】%s类型实体的内部节点【%s %s】存在引用，无法升级！",
                                                sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(), srcRefEntity.getCreatedLayer(), srcRefEntity.getEntityType().name(), srcRefEntity.getName(), srcRefNode.getNodeType(), srcRefNode.getName(), refProperty.getName()), null, null));
                                validRef = true;
                            }
                        }
                    }
                }
            }
            // No reference blocked. The deletion is required if the entity's modified layer is at
            // or below the top level, and Cannot if it was last modified in a higher layer.
            // Example with top level 5: modified level 3 gives Must, level 7 gives Cannot.
            if (!validRef) {
                if (sourceGOT.getLayerLevel(sourceEntity.getModifiedLayer()) <= targetGOT.getTopLayerLevel()) {
                    modifyItems.add(createModifyItem(ModifyType.Entity_Delete, ModifyLevel.Must, sourceEntity.getNodeType(), sourceEntity.getId(), null,
                            String.format("%s层删除%s【%s】", sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName()), null, null));
                } else {
                    //修改层判断不通过
                    modifyItems.add(createModifyItem(ModifyType.Entity_Delete, ModifyLevel.Cannot, sourceEntity.getNodeType(), sourceEntity.getId(), null,
                            String.format("%s层删除%s实体【%s】，实体在【%s】层已提升，无法升级", sourceEntity.getCreatedLayer(), sourceEntity.getNodeType(), sourceEntity.getName(), sourceEntity.getModifiedLayer()), null, null));
                }
            }
        }
        return modifyItems;
    }

    /**
     * 反向(变化层的逆向：源层逆向目标层即变化的升级层逆向目标层环境)比较内部节点差异
     *  1、不在修改层的实体(在升级层或之上)的内部节点(在升级层或之上)
     *  2、内部节点：层级来获取层级的修改要素
     *
     * @param sourceNode 源环境节点
     * @return 实体分析的修改项
     */
    protected List<Element> analysisReverseInnerNode(GOTNode sourceNode) throws VTDException {

        //判断当前节点的创建层是否在升级层或升级层以下
        if (sourceNode == null || sourceGOT.getLayerLevel(sourceNode.getCreatedLayer()) > targetGOT.getTopLayerLevel()) {
            // A null node, or one created above the upgrade's top level, is not a deletion the
            // upgrade can make.
            return Collections.emptyList();
        }

        // Nodes created in a layer whose owner is in Source mode are left to the environment. The
        // owner is found from the entity id's prefix before its last dot, as in backwardAnalysis.
        if ("app".equals(sourceNode.getCreatedLayer())) {
            GOTEntity entity = sourceNode.getEntity();
            String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
            SolutionDefinition solutionDefinition = sourceGOT.getSolutionDefinition(solutionName);
            if (solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source) {//源码部署
                return Collections.emptyList();
            }
        } else if ("plg".equals(sourceNode.getCreatedLayer())) {

            // A plg node on an app entity is skipped when the entity was last modified in plg and
            // rated when it was modified in ext. Any other modified layer throws. A plg node on a
            // plg entity depends on the plugin's mode; on any other entity it throws. These
            // RuntimeExceptions get past the VTDException handlers.
            GOTEntity entity = sourceNode.getEntity();
            if ("app".equals(entity.getCreatedLayer())) {
                if ("plg".equals(entity.getModifiedLayer())) {
                    return Collections.emptyList();
                } else if ("ext".equals(entity.getModifiedLayer())) {
                    //可以合并
                } else {
                    throw new RuntimeException("无效的修改层");
                }
            } else {
                if ("plg".equals(entity.getCreatedLayer())) {
                    String pluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
                    SolutionPluginDefinition pluginDefinition = sourceGOT.getSolutionPluginDefinition(pluginName);

                    //插件为源码部署模式
                    if (pluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source) {
                        return Collections.emptyList();
                    }
                } else {
                    throw new RuntimeException(String.format("无效的实体【%s】创建层：%s", entity.getId(), entity.getCreatedLayer()));
                }
            }
        }else if("ext".equals(sourceNode.getCreatedLayer())){
            GOTEntity entity=sourceNode.getEntity();
            // An ext node on a plugin entity reaches its extension through the plugin's solution
            // name. On other entities the extension is found by the id prefix.
            if("plg".equals(entity.getCreatedLayer())){
                //判断Plugin的模式
                String pluginName=entity.getId().substring(0,entity.getId().lastIndexOf("."));
                SolutionPluginDefinition pluginDefinition=sourceGOT.getSolutionPluginDefinition(pluginName);
                //判断Extension的模式
                SolutionExtensionDefinition extensionDefinition=sourceGOT.getSolutionExtensionDefinition(pluginDefinition.getSolutionName());
                if(extensionDefinition.getDeploymentMode()==SolutionExtensionDeploymentMode.Source){
                    return Collections.emptyList();
                }
            }else{
                String solutionName=entity.getId().substring(0,entity.getId().lastIndexOf("."));
                //Extension方案定义独立SolutionName
                SolutionExtensionDefinition extensionDefinition=sourceGOT.getSolutionExtensionDefinition(solutionName);
                if(extensionDefinition.getDeploymentMode()==SolutionExtensionDeploymentMode.Source){
                    return Collections.emptyList();
                }
            }
        } else {
            LayerDefination layerDefination = sourceGOT.getLayerDefination(sourceNode.getCreatedLayer());
            if (layerDefination.getDeploymentMode() == LayerDeploymentMode.Source) {
                return Collections.emptyList();
            }
        }

        // Nodes created in the ent layer are never reported as deletions.
        if ("ent".equals(sourceNode.getCreatedLayer())) return Collections.emptyList();

        GOTEntity sourceEntity = sourceNode.getEntity();
        List<Element> modifyItems = new ArrayList<>();

        //目标环境实体是否存在
        GOTEntity targetEntity = targetGOT.getEntityById(sourceEntity.getEntityType(), sourceEntity.getId());
        // Only a node missing from the upgrade's copy of the entity, looked up by the same XPath,
        // counts as a deletion. When the upgrade lacks the whole entity, the deletion is rated at
        // entity level instead.
        if (targetEntity != null) {
            //根据实体XPath获取目标环境内部节点
            GOTNode targetNode = targetEntity.selectSingleNode(sourceNode.getEntityXPath());
            //内部节点不存在
            if (targetNode == null) {
                //enterprise层级：存在Entity,但是Node为空
                if ("ent".equals(sourceNode.getCreatedLayer())) {
                    return Collections.emptyList();
                }

                //判断是否被其他节点引用，引用则不能删除
                boolean validRef = false;
                // References are looked up by entity id and node id, and each blocking reference
                // adds its own Cannot item.
                List<GOTProperty> refPropertys = sourceGOT.getRefInnerPropertys(targetEntity.getId(), sourceNode.getId());

                for (GOTProperty refProperty : refPropertys) {
                    GOTNode refNode = refProperty.getGOTNode();
                    GOTEntity refEntity = refNode.getEntity();

                    //表单数据源字段对表字段的引用不阻止删除
                    if("TableField".equals(sourceNode.getNodeType()) && "FormDataSourceField".equals(refNode.getNodeType())){
                        continue;
                    }

                    GOTEntity destRefEntity = targetGOT.getEntityById(refEntity.getEntityType(), refEntity.getId());
                    //引用实体存在，引用内部节点存在，属性值没有修改
                    if (destRefEntity != null && !refNode.isEntityNode()) {
                        GOTNode destRefNode = destRefEntity.getChildNode(refNode.getId());
                        if (destRefNode != null) {
                            GOTProperty destRefProperty = destRefNode.getProperty(refProperty.getName());
                            if (destRefProperty != null && refProperty.getRefEntityId().equals(destRefProperty.getRefEntityId())) {
                                if (StringUtils.isBlank(refProperty.getRefInnerId()) || refProperty.getRefInnerId().equals(destRefProperty.getRefInnerId())) {
                                    modifyItems.add(createModifyItem(ModifyType.InnerNode_Delete, ModifyLevel.Cannot, sourceNode.getNodeType(),
                                            sourceNode.getId(), null, String.format("删除内部节点%s【%s】,%s层创建的%s【%s】%s类型实体的内部节点【%s %s】存在引用，无法升级！",
                                                    sourceNode.getNodeType(), sourceNode.getName(), refEntity.getModifiedLayer(), refEntity.getNodeType(), refEntity.getName(), refNode.getNodeType(), refNode.getName(), refProperty.getName()), null, null));
                                    validRef = true;
                                }
                            }
                        }
                    }

                    //引用实体是源码部署
                    if (sourceGOT.isSourceDeployment(refEntity.getCreatedLayer(), refEntity, null)) {
                        // This is tested apart from the check above, so one reference can add two
                        // Cannot items. The reference blocks when isSourceDeployment holds for the
                        // referrer's created layer. Otherwise, if the upgrade still contains the
                        // referrer, it blocks when the check holds for the referring node's
                        // created layer, with the node id passed along.
                        modifyItems.add(createModifyItem(ModifyType.InnerNode_Delete, ModifyLevel.Cannot, sourceNode.getNodeType(),
                                sourceNode.getId(), null, String.format("删除内部节点%s【%s】,%s层创建的%s【%s】%s类型实体的内部节点【%s %s】存在引用，无法升级！",
                                        sourceNode.getNodeType(), sourceNode.getName(), refEntity.getModifiedLayer(), refEntity.getNodeType(), refEntity.getName(), refNode.getNodeType(), refNode.getName(), refProperty.getName()), null, null));
                        validRef = true;
                    } else {
                        //引用节点的创建层为源码部署
                        if (destRefEntity != null) {
                            if (sourceGOT.isSourceDeployment(refNode.getCreatedLayer(), refEntity, refNode.getId())) {
                                modifyItems.add(createModifyItem(ModifyType.InnerNode_Delete, ModifyLevel.Cannot, sourceNode.getNodeType(),
                                        sourceNode.getId(), null, String.format("删除内部节点%s【%s】,%s层创建的%s【%s】%s类型实体的内部节点【%s %s】存在引用，无法升级！",
                                                sourceNode.getNodeType(), sourceNode.getName(), refEntity.getModifiedLayer(), refEntity.getNodeType(), refEntity.getName(), refNode.getNodeType(), refNode.getName(), refProperty.getName()), null, null));
                                validRef = true;
                            }
                        }
                    }
                }
                // No blocking reference was found, so the deletion is required.
                if (!validRef) {
                    modifyItems.add(createModifyItem(ModifyType.InnerNode_Delete, ModifyLevel.Must, sourceNode.getNodeType(),
                            sourceNode.getId(), null, String.format("删除内部节点%s【%s】", sourceNode.getNodeType(), sourceNode.getName()), null, null));
                }
            }
        }
        return modifyItems;
    }

    /**
     * 创建修改项
     *
     * @param modifyType    修改类型
     * @param modifyLevel   修改等级
     * @param nodeType      节点类型
     * @param innerId       内部Id
     * @param propertyName  属性名
     * @param description   描述
     * @param refEntityId   冲突引用实体ID
     * @param refInnerId    冲突引用节点ID
     * @return 修改项
     */

    protected Element createModifyItem(ModifyType modifyType,
                                       ModifyLevel modifyLevel,
                                       String nodeType,
                                       String innerId,
                                       String propertyName,
                                       String description,
                                       String refEntityId,
                                       String refInnerId) {
        // Shorthand that passes related as false.
        return createModifyItem(modifyType, modifyLevel, nodeType, innerId, propertyName, description, refEntityId, refInnerId, false);
    }

    /**
     * 创建修改项
     *
     * @param modifyType    修改类型
     * @param modifyLevel   修改等级
     * @param nodeType      节点类型
     * @param innerId       内部Id
     * @param propertyName  属性名
     * @param description   描述
     * @param refEntityId   冲突引用实体ID
     * @param refInnerId    冲突引用节点ID
     * @param related       相关项
     * @return 修改项
     */
    protected Element createModifyItem(ModifyType modifyType,
                                       ModifyLevel modifyLevel,
                                       String nodeType,
                                       String innerId,
                                       String propertyName,
                                       String description,
                                       String refEntityId,
                                       String refInnerId,
                                       Boolean related) {

        // Builds an Item element with no parent, so aggregationEntityResult can later add it under
        // the entity element. Type and level are stored by enum name. A blank node type, inner id,
        // property name or description becomes an empty attribute.
        Element modifyItem = DocumentHelper.createElement("Item");
        modifyItem.addAttribute("modifyType", modifyType.name());
        modifyItem.addAttribute("modifyLevel", modifyLevel.name());
        modifyItem.addAttribute("nodeType", StringUtils.isNotBlank(nodeType) ? nodeType : "");
        modifyItem.addAttribute("innerId", StringUtils.isNotBlank(innerId) ? innerId : "");
        modifyItem.addAttribute("propertyName", StringUtils.isNotBlank(propertyName) ? propertyName : "");
        modifyItem.addAttribute("description", StringUtils.isNotBlank(description) ? description : "");
        // Only Must items start selected; Notify and Cannot items are written with select set to
        // false.
        modifyItem.addAttribute("select", Boolean.toString(modifyLevel == ModifyLevel.Must));
        // related is turned into text through the object itself, so it must not be null.
        modifyItem.addAttribute("related", related.toString());

        return modifyItem;
    }

    /**
     * 聚合实体分析结果为Element结果
     *
     * @param entity 实体
     * @param items   修改项
     * @return Element
     */
    protected Element aggregationEntityResult(GOTEntity entity, List<Element> items) {

        // The result element is named after the entity type's enum name, for example Table, with
        // id and name attributes. Items are added as children in list order. dom4j refuses an
        // element that already has a parent, so each item can be added only once.
        Element entityResult = DocumentHelper.createElement(entity.getEntityType().name());
        entityResult.addAttribute("id", entity.getId());
        entityResult.addAttribute("name", entity.getName());

        for (Element element : items) {
            entityResult.add(element);
        }

        return entityResult;
    }

    /**
     * Deployment check on the entity's modified layer. app, plg and ext are resolved through their
     * owner definitions, found by the id prefix before the last dot; a missing definition answers
     * false. For ext, the node's created layer, not the entity's, decides whether the owner is
     * reached through the plugin.
     */
    private boolean isModifiedLayerSource(GOTModel got, GOTNode node) {
        GOTEntity entity = node.getEntity();
        String modifiedLayer = entity.getModifiedLayer();
        if ("app".equals(modifiedLayer)) {
            String solutionName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
            SolutionDefinition solutionDefinition = got.getSolutionDefinition(solutionName);
            if (solutionDefinition != null && solutionDefinition.getDeploymentMode() == SolutionDeploymentMode.Source)
                return true;
            else
                return false;
        } else if ("plg".equals(modifiedLayer)) {
            String solutionPluginName = entity.getId().substring(0, entity.getId().lastIndexOf("."));
            SolutionPluginDefinition solutionPluginDefinition = got.getSolutionPluginDefinition(solutionPluginName);
            if (solutionPluginDefinition != null && solutionPluginDefinition.getDeploymentMode() == SolutionPluginDeploymentMode.Source)
                return true;
            else
                return false;
        }else if("ext".equals(modifiedLayer)){
            //Solution Extension层
            SolutionExtensionDefinition solutionExtensionDefinition = null;
            String namespace = entity.getId().substring(0, entity.getId().lastIndexOf("."));
            if("plg".equals(node.getCreatedLayer())){
                //通过Plugin获取Extension
                SolutionPluginDefinition solutionPluginDefinition = got.getSolutionPluginDefinition(namespace);
                solutionExtensionDefinition = got.getSolutionExtensionDefinition(solutionPluginDefinition.getSolutionName());
            }else{
                //通过方案名获取Extension
                solutionExtensionDefinition = got.getSolutionExtensionDefinition(namespace);
            }
            if (solutionExtensionDefinition != null && solutionExtensionDefinition.getDeploymentMode() == SolutionExtensionDeploymentMode.Source)
                return true;
            else
                return false;
        } else {
            LayerDefination layerDefination = got.getLayerDefination(modifiedLayer);
            if (layerDefination != null && layerDefination.getDeploymentMode() == LayerDeploymentMode.Source)
                return true;
            else
                return false;
        }
    }

    /**
     * 判断实体在修改层与其下层的Java代码中是否存在相同签名的方法（方法提升）
     */
    protected boolean ifHasMethodPromote(GOTEntity gotEntity, GOTModel gotModel) {
        // An entity created and modified in the same layer has no lower copy whose methods could
        // be promoted, so the check ends here.
        String createdLayer = gotEntity.getCreatedLayer();
        String modifiedLayer = gotEntity.getModifiedLayer();
        if(createdLayer.equals(modifiedLayer))
            return false;

        // The modified layer is resolved through the container's LayerDefinationManager, while
        // deployment modes come from gotModel. Only layers whose mode resolves to Source are
        // compared; Package mode or an unresolvable owner returns false.
        LayerDefinationManager layerDefinationManager = ObjectContainer.getInstance(LayerDefinationManager.class);
        LayerDefination layerDefination = layerDefinationManager.getLayer(modifiedLayer);

        String layerName = layerDefination.getLayerName();
        LayerDeploymentMode currentDeployMode = getEntityLayerDeployMode(layerName,gotEntity,gotModel);
        if (currentDeployMode == null||currentDeployMode.equals(LayerDeploymentMode.Package)) {
            return false;
        }

        // Java file names use the simple name, the part after the last dot: a.b.Customer becomes
        // Customer. A name without a dot is kept as it is.
        String entityName = gotEntity.getName();
        if(entityName.contains(".")){
            entityName = entityName.substring(entityName.lastIndexOf(".")+1,entityName.length());
        }
        // Walks down from the modified layer to the first lower layer that either has the entity
        // file, looked up by the full entity name, or is the created layer. The walk stops when
        // the next lower layer is null or the named end-of-chain marker; the check then returns
        // false.
        String lowerLayer = layerDefination.getLowerLayer();
        LayerDefination lowerLayerDefination = layerDefinationManager.getLayer(lowerLayer);
        //向下查找存在该实体文件的层或创建层
        while (lowerLayerDefination != null) {
            File entityFile = lowerLayerDefination.getEntityFile(gotEntity.getEntityType(),gotEntity.getName());
            if (entityFile != null ||lowerLayerDefination.getLayerName().equals(createdLayer)) {
                break;
            }
            lowerLayer = lowerLayerDefination.getLowerLayer();
            if("Dravedor_ERP_No_More_Layer".equals(lowerLayer)||lowerLayer == null)
                break;
            lowerLayerDefination = layerDefinationManager.getLayer(lowerLayer);
        }
        //没有更低的层级
        if("Dravedor_ERP_No_More_Layer".equals(lowerLayer)||lowerLayer == null)
            return false;
        lowerLayer = lowerLayerDefination.getLayerName();
        // The lower layer can have a different deployment mode from the current one. One side's
        // code may then come from a source jar and the other's from the project folder.
        LayerDeploymentMode lowerDeployMode = getEntityLayerDeployMode(lowerLayer,gotEntity,gotModel);


        // Paths are relative to the layer's package root: tables/<name>.java for a table,
        // classes/<name>.java for a class, and forms/<name>/Form_<name>.java for a form class.
        if (EntityType.Table.equals(gotEntity.getEntityType())) {
            LayerJavaCode currentJavaCode = createJavaCode(layerName,currentDeployMode,String.format("tables/%s.java",entityName),entityName,LayerJavaCode.JavaType.Table,gotEntity,gotModel);
            LayerJavaCode lowerJavaCode = createJavaCode(lowerLayer,lowerDeployMode,String.format("tables/%s.java",entityName),entityName,LayerJavaCode.JavaType.Table,gotEntity,gotModel);
            return compareJavaCode(currentJavaCode,lowerJavaCode);
        } else if(EntityType.Class.equals(gotEntity.getEntityType())) {
            LayerJavaCode currentJavaCode = createJavaCode(layerName,currentDeployMode,String.format("classes/%s.java",entityName),entityName,LayerJavaCode.JavaType.Class,gotEntity,gotModel);
            LayerJavaCode lowerJavaCode = createJavaCode(lowerLayer,lowerDeployMode,String.format("classes/%s.java",entityName),entityName,LayerJavaCode.JavaType.Class,gotEntity,gotModel);
            return compareJavaCode(currentJavaCode,lowerJavaCode);
        } else if(EntityType.Form.equals(gotEntity.getEntityType())) {
            LayerJavaCode currentJavaCode = createJavaCode(layerName,currentDeployMode,String.format("forms/%s/Form_%s.java",entityName,entityName),entityName,LayerJavaCode.JavaType.Form,gotEntity,gotModel);
            LayerJavaCode lowerJavaCode = createJavaCode(lowerLayer,lowerDeployMode,String.format("forms/%s/Form_%s.java",entityName,entityName),entityName,LayerJavaCode.JavaType.Form,gotEntity,gotModel);
            boolean promote = compareJavaCode(currentJavaCode,lowerJavaCode);
            if(promote)
                return true;
            // When the form class shows no promotion, each data source class is compared as well,
            // and the first hit returns true. Example: form Order with data source Lines uses
            // forms/Order/datasource/Form_Order_DataSource_Lines.java.
            List<GOTNode> formDataSources = gotEntity.selectNodes("FormDataSources/FormDataSource");
            for(GOTNode formDataSource : formDataSources){//表单数据源判断
                currentJavaCode = createJavaCode(layerName,currentDeployMode,String.format("forms/%s/datasource/Form_%s_DataSource_%s.java",entityName,entityName,formDataSource.getName()),formDataSource.getName(),LayerJavaCode.JavaType.DataSource,gotEntity,gotModel);
                lowerJavaCode = createJavaCode(lowerLayer,lowerDeployMode,String.format("forms/%s/datasource/Form_%s_DataSource_%s.java",entityName,entityName,formDataSource.getName()),formDataSource.getName(),LayerJavaCode.JavaType.DataSource,gotEntity,gotModel);
                if(compareJavaCode(currentJavaCode,lowerJavaCode))
                    return true;
            }
        }else{
            return false;
        }
        return false;
    }

    /**
     * Returns true as soon as one method signature of the lower layer's code also appears in the
     * current layer's code. If either code is missing, nothing can be compared and the result is
     * false.
     */
    private boolean compareJavaCode(LayerJavaCode currentJavaCode, LayerJavaCode lowerJavaCode) {
        if (currentJavaCode == null || lowerJavaCode == null) {
            return false;
        }
        // Signatures of the current code go into a set, so each lower method needs only one
        // lookup.
        Set<String> signatures = currentJavaCode.getLayerJavaMethods().stream().map(m -> m.getSignature()).collect(Collectors.toSet());
        for (LayerJavaMethod method : lowerJavaCode.getLayerJavaMethods()) {
            if(signatures.contains(method.getSignature()))
                return true;
        }
        return false;
    }

    private LayerJavaCode createJavaCode(String layerName, LayerDeploymentMode deployMode, String entityPath, String simpleName,
                                         LayerJavaCode.JavaType javaType, GOTEntity gotEntity,  GOTModel gotModel) {
        // Blank content, from a missing file, jar or entry, gives null, which compareJavaCode
        // reads as no code.
        String javaContent = getJavaContent(layerName,gotEntity,gotModel,entityPath);
        if(StringUtils.isBlank(javaContent)){
            return null;
        }
        LayerJavaCode javaCode = new LayerJavaCode();
        javaCode.setLayerName(layerName);
        javaCode.setDeploymentMode(deployMode);
        javaCode.setSimpleName(simpleName);
        javaCode.setJavaType(javaType);
        javaCode.setContent(javaContent);

        return javaCode;
    }

    /**
     * Maps owner modes onto LayerDeploymentMode: Package stays Package, and every other mode falls
     * through to Source at the end. A missing solution, plugin, layer definition, or extension
     * found by id prefix gives null, which ifHasMethodPromote handles like Package.
     */
    private LayerDeploymentMode getEntityLayerDeployMode(String layerName, GOTEntity gotEntity, GOTModel gotModel) {
        if ("app".equals(layerName)) {
            String id = gotEntity.getId();
            String solutionName = id.substring(0, id.lastIndexOf("."));
            SolutionDefinition solutionDefinition = gotModel.getSolutionDefinition(solutionName);
            if(solutionDefinition == null)
                return null;
            if (solutionDefinition.getDeploymentMode().equals(SolutionDeploymentMode.Package))
                return LayerDeploymentMode.Package;
        } else if ("plg".equals(layerName)) {
            String id = gotEntity.getId();
            String solutionPluginName = id.substring(0, id.lastIndexOf("."));
            SolutionPluginDefinition pluginDefinition = gotModel.getSolutionPluginDefinition(solutionPluginName);
            if(pluginDefinition == null)
                return null;
            if (pluginDefinition.getDeploymentMode().equals(SolutionPluginDeploymentMode.Package))
                return LayerDeploymentMode.Package;
        }else if("ext".equals(layerName)){

            String id=gotEntity.getId();
            // An extension over a plugin entity is found through the plugin's solution name.
            if("plg".equals(gotEntity.getCreatedLayer())){
                String pluginName = id.substring(0, id.lastIndexOf("."));
                SolutionPluginDefinition pluginDefinition=gotModel.getSolutionPluginDefinition(pluginName);
                SolutionExtensionDefinition extensionDefinition=gotModel.getSolutionExtensionDefinition(pluginDefinition.getSolutionName());
                if(extensionDefinition.getDeploymentMode().equals(SolutionExtensionDeploymentMode.Package)){
                    return LayerDeploymentMode.Package;
                }
            }else{
                String solutionName=id.substring(0,id.lastIndexOf("."));
                SolutionExtensionDefinition extensionDefinition=gotModel.getSolutionExtensionDefinition(solutionName);
                if(extensionDefinition==null){
                    return null;
                }
                if(extensionDefinition.getDeploymentMode().equals(SolutionExtensionDeploymentMode.Package)){
                    return LayerDeploymentMode.Package;
                }
            }
        }else {
            LayerDefination layerDefination = gotModel.getLayerDefination(layerName);
            if(layerDefination == null)
                return null;
            if (layerDefination.getDeploymentMode().equals(LayerDeploymentMode.Package))
                return LayerDeploymentMode.Package;
        }
        return LayerDeploymentMode.Source;
    }


    /**
     * Reads one layer's Java source, choosing the owner from the layer name. In Package mode it
     * reads <owner>-source.jar in the owner's binary folder and returns null when that jar does
     * not exist. In Source mode it reads from the project folder; a failed read is logged and
     * gives null.
     */
    private String getJavaContent(String layerName, GOTEntity gotEntity, GOTModel gotModel, String entityPath) {
        // Example for "app" with solution "a.b" and path "classes/Foo.java". Package mode reads
        // entry "a/b/layers/app/classes/Foo.java" from "a.b-source.jar". Source mode reads
        // "Project/Server/LayerProject/app_a.b/a/b/layers/app/classes/Foo.java" under the Dravedor
        // directory.
        File projectDir = new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/LayerProject");
        if ("app".equals(layerName)) {
            String id = gotEntity.getId();
            String solutionName = id.substring(0, id.lastIndexOf("."));
            SolutionDefinition solutionDefinition = gotModel.getSolutionDefinition(solutionName);
            if(solutionDefinition == null)
                return null;
            if (solutionDefinition.getDeploymentMode().equals(SolutionDeploymentMode.Package)) {
                //从源码jar包中读取
                String binaryDir = solutionDefinition.getSolutionBinaryDir();
                File sourceJar = new File(binaryDir, String.format("%s-source.jar", solutionName));

                if (sourceJar.exists()) {
                    return getJavaContentInJar(sourceJar, String.format("%s/layers/app/%s", solutionName.replace(".", "/"), entityPath));
                }
            } else {
                //读取java文件
                File javaFile = new File(projectDir, String.format("app_%s/%s/layers/app/%s", solutionName, solutionName.replace(".", "/"), entityPath));
                try {
                    return FileUtils.readFileToString(javaFile, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    log.error("读取文件失败：" + javaFile.getAbsolutePath());
                    return null;
                }
            }
        } else if ("plg".equals(layerName)) {
            // Plugin example with plugin p.q and path classes/Foo.java. Package mode reads entry
            // p/q/layers/plg/classes/Foo.java from p.q-source.jar. Source mode reads
            // plg_p.q/p/q/layers/plg/classes/Foo.java under the project folder.
            String id = gotEntity.getId();
            String solutionPluginName = id.substring(0, id.lastIndexOf("."));
            SolutionPluginDefinition pluginDefinition = gotModel.getSolutionPluginDefinition(solutionPluginName);
            if(pluginDefinition == null)
                return null;
            if (pluginDefinition.getDeploymentMode().equals(SolutionPluginDeploymentMode.Package)) {
                String binaryDir = pluginDefinition.getPluginBinaryDir();
                File sourceJar = new File(binaryDir, String.format("%s-source.jar", solutionPluginName));

                if (sourceJar.exists()) {
                    return getJavaContentInJar(sourceJar, String.format("%s/layers/plg/%s", solutionPluginName.replace(".", "/"), entityPath));
                }
            } else {
                File javaFile = new File(projectDir, String.format("plg_%s/%s/layers/plg/%s", solutionPluginName, solutionPluginName.replace(".", "/"), entityPath));
                try {
                    return FileUtils.readFileToString(javaFile, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    log.error("读取文件失败：" + javaFile.getAbsolutePath());
                    return null;
                }
            }
        }else if("ext".equals(layerName)){
            //通过Solution找扩展信息
            String id=gotEntity.getId();
            SolutionExtensionDefinition extensionDefinition=null;
            String solutionName=null;
            // For an entity created in plg, the extension and the jar name come from the plugin's
            // solution name instead of the id prefix. Example: plugin p.q in solution s.t reads
            // s.t-source.jar, with entries under s/t/layers/ext/.
            if("plg".equals(gotEntity.getCreatedLayer())){
                String pluginName=id.substring(0,id.lastIndexOf("."));
                SolutionPluginDefinition pluginDefinition=gotModel.getSolutionPluginDefinition(pluginName);
                solutionName=pluginDefinition.getSolutionName();
                extensionDefinition=gotModel.getSolutionExtensionDefinition(pluginDefinition.getSolutionName());
            }else{
                solutionName=id.substring(0,id.lastIndexOf("."));
                extensionDefinition=gotModel.getSolutionExtensionDefinition(solutionName);
            }

            if(extensionDefinition==null){
                return null;
            }
            if(extensionDefinition.getDeploymentMode().equals(SolutionExtensionDeploymentMode.Package)){
                //源码在binaryDir目录下
                String binaryDir=extensionDefinition.getExtensionBinaryDir();
                File sourceJar=new File(binaryDir,String.format("%s-source.jar",solutionName));
                String entityName = gotEntity.getName();
                entityName = entityName.substring(entityName.lastIndexOf(".")+1,entityName.length());
                if(sourceJar.exists()){
                    return getJavaContentInJar(sourceJar,String.format("%s/layers/ext/%s",solutionName.replace(".","/"),entityPath));
                }
            }else{
                //源码在项目Project对应目录下
                File javaFile=new File(projectDir,String.format("ext_%s/%s/layers/ext/%s",solutionName,solutionName.replace(".","/"),entityPath));
                try {
                    return FileUtils.readFileToString(javaFile,StandardCharsets.UTF_8);
                } catch (IOException e) {
                    log.error("读取文件失败："+javaFile.getAbsolutePath());
                    return null;
                }
            }
        } else {
            // A plain layer is found by name, and a missing definition gives null.
            LayerDefination layerDefination = gotModel.getLayerDefination(layerName);
            if (layerDefination == null)
                return null;
            if (layerDefination.getDeploymentMode().equals(LayerDeploymentMode.Package)) {
                String binaryDir = layerDefination.getLayerBinaryDir();
                // A plain layer uses "layer_<name>-source.jar" with entries under
                // "dravedor/erp/layers/<name>/".
                File sourceJar = new File(binaryDir, String.format("%s-source.jar", String.format("layer_%s", layerName)));
                if (sourceJar.exists()) {
                    return getJavaContentInJar(sourceJar, String.format("dravedor/erp/layers/%s/%s", layerName, entityPath));
                }
            } else {
                // Source mode for a plain layer reads layer_<name>/, followed by the same package
                // path as the jar entry.
                File javaFile = new File(projectDir, String.format("layer_%s/dravedor/erp/layers/%s/%s", layerName, layerName, entityPath));
                try {
                    return FileUtils.readFileToString(javaFile, StandardCharsets.UTF_8);
                } catch (IOException e) {
                    log.error("读取文件失败："+javaFile.getAbsolutePath());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Reads one jar entry as UTF-8 text, joining lines with the platform line separator and ending
     * with one. A missing entry gives null. On any exception the error is logged and the text read
     * so far is returned, possibly empty. createJavaCode treats blank text as absent.
     */
    private String getJavaContentInJar(File jarFile, String javaPath) {
        StringBuilder content = new StringBuilder();
        try (ZipFile zipFile = new ZipFile(jarFile.getAbsoluteFile())){
            ZipEntry entry = zipFile.getEntry(javaPath);
            if(entry == null)
                return null;
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(zipFile.getInputStream(entry),StandardCharsets.UTF_8) )){
                String line;
                while((line = reader.readLine())!=null){
                    content.append(line).append(System.lineSeparator());
                }
            }
        } catch (Exception e) {
            log.error(String.format("获取Jar【%s】的类【%s】时出现异常",jarFile.getAbsolutePath(),javaPath),e);
        }
        return content.toString();
    }
}
