/*
 * Opens, deletes, overrides and lists the methods of the generated Java type behind a table, form,
 * form data source or class entity, by turning a classId into a fully qualified type name and
 * handing it to the JDT service. A classId is split on '-': the first part is the entity id; for
 * forms the second part is 'Form' or 'FormDataSource' and, for a data source, the third is its id.
 * Each public method first asks JDTHandler for the service, and if that returns null it does
 * nothing and returns true or an empty list. Parameter types cross this boundary as one '@'-joined
 * string, split on the way in and rebuilt on the way out.
 */
package dravedor.gdt.designer.handler;

import dravedor.designer.core.LayerChainContext;
import dravedor.designer.got.GOTManager;
import dravedor.designer.got.vtd.EntityNode;
import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinition;
import dravedor.erp.framework.core.plugin.SolutionPluginDefinitionManager;
import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.tools.StringHelper;
import dravedor.erp.gotmodel.core.EntityType;
import dravedor.erp.gotmodel.core.LayeredGOTEntityManager;
import dravedor.gdt.osgi.JDTService;

import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

public class CodeOperateHandler {

    /**
     * 跳转代码编辑区以添加方法
     */
    public static boolean addMethod(String classId) {
        // The result is true whether or not a service was found; failures surface only as an
        // ERPException wrapping the cause.
        JDTService service = JDTHandler.getServer();
        if (service != null) {
            try {
                String fullyQualifiedName = getEntityFullyQualifiedName(classId);
                // Passes null for both method name and parameter types, unlike editMethod, which
                // names one method.
                service
                        .openMethodInEditor(fullyQualifiedName, null, null);
            } catch (Throwable e) {
                throw new ERPException("获取未实现方法异常", e);
            }
        }
        return true;
    }

    /**
     * 删除一个方法，参数类型以@分隔
     */
    public static boolean deleteMethod(String classId, String methodName, String parameterTypes) {
        JDTService service = JDTHandler.getServer();
        if (service != null) {
            try {
                String[] methodParameterTypes = new String[0];
                if (StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0) {
                    if (parameterTypes.indexOf('@') == -1) {
                        methodParameterTypes = new String[] { parameterTypes };
                    } else {
                        methodParameterTypes = parameterTypes.split("@");
                    }
                }
                String fullyQualifiedName = getEntityFullyQualifiedName(classId);
                service
                        .deleteMethod(fullyQualifiedName, methodName, methodParameterTypes);
            } catch (Exception e) {
                // Every exception is wrapped, including the ERPException for an unknown entity id,
                // and all these methods reuse the same message.
                throw new ERPException("获取未实现方法异常", e);
            }
        }
        return true;
    }

    /**
     * 编辑现有方法 --跳转到编辑方法
     */
    public static boolean editMethod(String classId, String methodName, String parameterTypes) {
        JDTService service = JDTHandler.getServer();
        if (service != null) {
            try {
                String[] methodParameterTypes = new String[0];
                // Same '@' splitting as in deleteMethod, so strings produced by the listing
                // methods can be passed back unchanged.
                if (StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0) {
                    if (parameterTypes.indexOf('@') == -1) {
                        methodParameterTypes = new String[] { parameterTypes };
                    } else {
                        methodParameterTypes = parameterTypes.split("@");
                    }
                }
                String fullyQualifiedName = getEntityFullyQualifiedName(classId);
                // The exact parameter-type array is passed along with the name, so overloads with
                // the same name reach the service as distinct requests.
                service.openMethodInEditor(fullyQualifiedName, methodName, methodParameterTypes);
            } catch (Exception e) {
                throw new ERPException("获取未实现方法异常", e);
            }
        }
        return true;
    }

    /**
     * 获取当前类可以覆写的方法
     */
    public static Object getMethodsCanbeOverride(String classId) {
        // Starts as an empty list, so a null service gives [] rather than null.
        List<Map<String, Object>> methods = new ArrayList<Map<String, Object>>();
        JDTService service = JDTHandler.getServer();
        if (service != null) {
            try {
                // Only the entity-id part is needed here, to read the entity's name and
                // modifiedLayer for the service call.
                String entityId = classId.split("-")[0];
                Element entity = ObjectContainer.getInstance(
                        GOTManager.class).getEntity(entityId);
                String fullyQualifiedName = getEntityFullyQualifiedName(classId);
                // Each returned map must hold an Integer under 'modifier' and a String[] under
                // 'parameterTypes'. A missing key or another type fails the unboxing or the cast
                // and is rethrown as an ERPException.
                methods = service
                        .getTypeUnImplementMethods(entity.attributeValue("name"),
                                fullyQualifiedName, entity.attributeValue("modifiedLayer"));
                for (Map<String, Object> method : methods) {
                    int modifier = (Integer)method.get("modifier");
                    // The int modifier is replaced in place by the text 'public' or 'protected';
                    // any other modifier stays as the Integer.
                    if (Modifier.isPublic(modifier)) {
                        method.put("modifier", "public");
                    } else if (Modifier.isProtected(modifier)) {
                        method.put("modifier", "protected");
                    }
                    String[] parameterTypes = (String[])method.get("parameterTypes");
                    // Rebuilds the '@'-joined form that the other methods split. For
                    // {"int","String"} the buffer becomes '@int@String@', and substring(1,
                    // length-1) yields 'int@String'. For no parameters it stays '@' (length 1), so
                    // the value becomes ''.
                    StringBuffer buff = new StringBuffer("@");
                    for (String parameterType: parameterTypes) {
                        buff.append(parameterType+"@");
                    }
                    method.put("parameterTypes", buff.length()>1?buff.substring(1, buff.length()-1):"");
                }
            } catch (Exception e) {
                throw new ERPException("获取未实现方法异常", e);
            }
        }
        // Returned as Object; it holds the list of normalized maps.
        return methods;
    }

    /**
     * 获取当前类已实现的方法
     */
    public static Object getMethodsImplemented(String classId) {
        // Works like getMethodsCanbeOverride but asks for the methods already implemented, and
        // wraps any Throwable, not only Exceptions.
        List<Map<String, Object>> methods = new ArrayList<Map<String, Object>>();
        JDTService service = JDTHandler.getServer();
        if (service != null) {
            try {
                String entityId = classId.split("-")[0];
                Element entity = ObjectContainer.getInstance(
                        GOTManager.class).getEntity(entityId);
                String fullyQualifiedName = getEntityFullyQualifiedName(classId);
                methods = service
                        .getTypeImplementMethods(entity.attributeValue("name"),
                                fullyQualifiedName, entity.attributeValue("modifiedLayer"));
                // Same modifier-to-text and parameter-joining normalization as in
                // getMethodsCanbeOverride.
                for (Map<String, Object> method : methods) {
                    int modifier = (Integer)method.get("modifier");
                    if (Modifier.isPublic(modifier)) {
                        method.put("modifier", "public");
                    } else if (Modifier.isProtected(modifier)) {
                        method.put("modifier", "protected");
                    }
                    String[] parameterTypes = (String[])method.get("parameterTypes");
                    StringBuffer buff = new StringBuffer("@");
                    for (String parameterType: parameterTypes) {
                        buff.append(parameterType+"@");
                    }
                    method.put("parameterTypes", buff.length()>1?buff.substring(1, buff.length()-1):"");
                }
            } catch (Throwable e) {
                throw new ERPException("获取未实现方法异常", e);
            }
        }
        return methods;
    }

    /**
     * 覆写虚方法 --跳转到编辑方法
     */
    public static boolean overrideMethod(String classId,
                                         String methodName, String nodeName, String parameterTypes,
                                         String javadoc) throws Exception {
        // Unlike the other methods there is no try/catch here, so service exceptions and the
        // ERPException for an unknown entity reach the caller unwrapped.
        JDTService service = JDTHandler.getServer();
        if (service != null) {
            String[] methodParameterTypes = new String[0];
            if (StringHelper.isNotBlank(parameterTypes) && parameterTypes.length() > 0) {
                if (parameterTypes.indexOf('@') == -1) {
                    methodParameterTypes = new String[] { parameterTypes };
                } else {
                    methodParameterTypes = parameterTypes.split("@");
                }
            }
            String fullyQualifiedName = getEntityFullyQualifiedName(classId);
            // nodeName and javadoc are passed through to the service untouched.
            service.overrideMethod(fullyQualifiedName, methodName, nodeName,
                    methodParameterTypes, javadoc);

        }
        return true;
    }

    /**
     * 根据实体编号 节点编号获取表或表单或数据源在目标节点下的实体全路径名称
     */
    private static String getEntityFullyQualifiedName(String classId) {
        // Stays null when the entity type is none of Table, Form or Class, or when a form
        // classId's second part is neither 'Form' nor 'FormDataSource'.
        String entityFullyQualifiedName = null;

        // A classId with no '-' splits into one element, so the form branches that read
        // classIdArray[1] would throw ArrayIndexOutOfBoundsException.
        String[] classIdArray = classId.split("-");
        String entityId = classIdArray[0];
        EntityNode node = ObjectContainer.getInstance(GOTManager.class).getEntityNode(entityId);
        // The node lookup runs first so that an unknown id fails with a message naming it, before
        // any element is read.
        if (node == null) {
            throw new ERPException(String.format("无效的实体编号：%s", entityId));
        }
        Element entityElement = ObjectContainer.getInstance(GOTManager.class).getEntity(entityId);
        // createdLayer and modifiedLayer from this element select the naming case; the
        // hostingLayer read from the table or form element is what goes into the name.
        String createdLayer = entityElement.attributeValue("createdLayer");
        String modifiedLayer = entityElement.attributeValue("modifiedLayer");

        LayeredGOTEntityManager entityManager = ObjectContainer.getInstance(LayeredGOTEntityManager.class);
        EntityType entityType = entityManager.getEntityType(entityId);

        // Example: solution entity id 'sol.Order' with table name 'Order', hosting layer 'ext',
        // not created in 'plg': the solution name is the id up to its last dot, 'sol', and
        // lastIndexOf('.') of 'Order' is -1, so the whole name stays, giving
        // 'sol.layers.ext.tables.Order'.
        if (entityType == EntityType.Table) {
            Element entity = GOTHelper.getTable(entityId);
            String tableName = entity.attributeValue("name");
            String hostingLayer = entity.attributeValue("modifiedLayer");
            if (entityManager.isSolutionEntityId(entityId))//如果节点编号存在必有解决方案
            {
                // An entity created in 'plg' and modified in 'ext' takes the solution name from
                // the solution plugin named by the id prefix, instead of using the prefix itself.
                if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
                    // The id must contain a dot here; without one lastIndexOf returns -1 and
                    // substring(0, -1) throws StringIndexOutOfBoundsException.
                    String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
                    SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                            .getSolutionPlugin(solutionPluginName);
                    String solutionName = solutionPlugin.getSolutionName();

                    entityFullyQualifiedName = String.format("%s.layers.%s.tables.%s",
                            solutionName,
                            hostingLayer,
                            tableName.substring(tableName
                                    .lastIndexOf(".") + 1));
                }
                else {
                    String solutionName = entityId.substring(0, entityId
                            .lastIndexOf("."));
                    entityFullyQualifiedName = String.format("%s.layers.%s.tables.%s",
                            solutionName, hostingLayer,
                            tableName.substring(tableName
                                    .lastIndexOf(".") + 1));

                }
            }else {
                // Outside a solution the full table name is used, untrimmed, under
                // dravedor.erp.layers.
                entityFullyQualifiedName = String.format("dravedor.erp.layers.%s.tables.%s",
                        hostingLayer, tableName);

            }

        } else if (entityType == EntityType.Form) {
            Element entity = GOTHelper.getForm(entityId);
            String formName = entity.attributeValue("name");
            String hostingLayer = entity.attributeValue("modifiedLayer");

            // A 'Form' classId names the form class itself, Form_<simple name> inside package
            // forms.<simple name>. Example: solution 'sol', hosting layer 'app', form name
            // 'sol.Sales' gives 'sol.layers.app.forms.Sales.Form_Sales'.
            if ("Form".equals(classIdArray[1])) {
                if (entityManager.isSolutionEntityId(entityId))//如果节点编号存在必有解决方案
                {
                    if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
                        String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
                        SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                                .getSolutionPlugin(solutionPluginName);
                        String solutionName = solutionPlugin.getSolutionName();
                        String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
                        entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.Form_%s",
                                solutionName, hostingLayer, formSimpleName, formSimpleName);
                    }else if ("app".equals(createdLayer) && "plg".equals(modifiedLayer))
                    {
                        // For a form created in 'app' and modified in 'plg', the leading segment
                        // is the current solution plugin from the layer chain context, not a part
                        // of the entity id.
                        String solutionPluginName = LayerChainContext.getCurrentSolutionPluginName();
                        String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
                        entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.Form_%s",
                                solutionPluginName, hostingLayer, formSimpleName, formSimpleName);
                    }
                    else {
                        String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
                        String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
                        entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.Form_%s",
                                solutionName, hostingLayer, formSimpleName, formSimpleName);

                    }
                }else {
                    // Outside a solution the form name is used whole, both as the package segment
                    // and after 'Form_'.
                    entityFullyQualifiedName = String.format("dravedor.erp.layers.%s.forms.%s.Form_%s",
                            hostingLayer, formName, formName);
                }

            } else if ("FormDataSource".equals(classIdArray[1])) {
                // The third classId part is the data source id; if no FormDataSource matches,
                // formDataSource is null and reading its name throws.
                Element formDataSource = (Element)entity.selectSingleNode(String.format(
                        "FormDataSources/FormDataSource[@id='%s']", classIdArray[2]));
                if (entityManager.isSolutionEntityId(entityId))//如果节点编号存在必有解决方案
                {
                    if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
                        String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
                        SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                                .getSolutionPlugin(solutionPluginName);
                        String solutionName = solutionPlugin.getSolutionName();
                        String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
                        String formDataSourceSimpleName = formDataSource.attributeValue("name");
                        // In the solution cases the data source name is cut to its last
                        // dot-separated segment; a name without a dot is kept as is.
                        if (formDataSourceSimpleName.contains(".")) {
                            formDataSourceSimpleName = formDataSourceSimpleName.substring(formDataSourceSimpleName.lastIndexOf(".") + 1);
                        }
                        // Example: solution 'sol', layer 'ext', form 'Sales', data source 'Lines'
                        // gives
                        // 'sol.layers.ext.forms.Sales.datasource.Form_Sales_DataSource_Lines'.
                        entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s",
                                solutionName, hostingLayer, formSimpleName, formSimpleName, formDataSourceSimpleName);
                    }else if ("app".equals(createdLayer) && "plg".equals(modifiedLayer))
                    {
                        String solutionPluginName = LayerChainContext.getCurrentSolutionPluginName();
                        String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
                        String formDataSourceSimpleName = formDataSource.attributeValue("name");
                        if (formDataSourceSimpleName.contains(".")) {
                            formDataSourceSimpleName = formDataSourceSimpleName.substring(formDataSourceSimpleName.lastIndexOf(".") + 1);
                        }
                        entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s",
                                solutionPluginName, hostingLayer, formSimpleName, formSimpleName, formDataSourceSimpleName);

                    }
                    else {
                        String solutionName = entityId.substring(0, entityId.lastIndexOf("."));
                        String formSimpleName = formName.substring(formName.lastIndexOf(".") + 1);
                        String formDataSourceSimpleName = formDataSource.attributeValue("name");
                        if (formDataSourceSimpleName.contains(".")) {
                            formDataSourceSimpleName = formDataSourceSimpleName.substring(formDataSourceSimpleName.lastIndexOf(".") + 1);
                        }
                        entityFullyQualifiedName = String.format("%s.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s",
                                solutionName, hostingLayer, formSimpleName, formSimpleName, formDataSourceSimpleName);
                    }
                }else {
                    // Outside a solution the form and data source names are used as stored,
                    // without trimming to the last segment.
                    entityFullyQualifiedName = String.format("dravedor.erp.layers.%s.forms.%s.datasource.Form_%s_DataSource_%s",
                            hostingLayer, formName, formName, formDataSource
                                    .attributeValue("name"));
                }
            }
        }else if (entityType == EntityType.Class)
        {
            // Class entities are read through GOTHelper.getTable, as tables are, and differ only
            // in the 'classes' package segment.
            Element entity = GOTHelper.getTable(entityId);
            String className = entity.attributeValue("name");
            String hostingLayer = entity.attributeValue("modifiedLayer");
            if (entityManager.isSolutionEntityId(entityId))//如果节点编号存在必有解决方案
            {
                if ("plg".equals(createdLayer) && "ext".equals(modifiedLayer)) {
                    String solutionPluginName = entityId.substring(0, entityId.lastIndexOf("."));
                    SolutionPluginDefinition solutionPlugin = ObjectContainer.getInstance(SolutionPluginDefinitionManager.class)
                            .getSolutionPlugin(solutionPluginName);
                    String solutionName = solutionPlugin.getSolutionName();

                    entityFullyQualifiedName = String.format("%s.layers.%s.classes.%s",
                            solutionName,
                            hostingLayer,
                            className.substring(className
                                    .lastIndexOf(".") + 1));
                }
                else {
                    String solutionName = entityId.substring(0, entityId
                            .lastIndexOf("."));
                    entityFullyQualifiedName = String.format("%s.layers.%s.classes.%s",
                            solutionName, hostingLayer,
                            className.substring(className
                                    .lastIndexOf(".") + 1));

                }
            }else {
                // Outside a solution the class name is used untrimmed under dravedor.erp.layers.
                entityFullyQualifiedName = String.format("dravedor.erp.layers.%s.classes.%s",
                        hostingLayer, className);

            }
        }
        // Callers pass this straight to the JDT service, so a null result arrives there as the
        // type name.
        return entityFullyQualifiedName;
    }
}
