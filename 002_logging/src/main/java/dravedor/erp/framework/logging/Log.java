/*
 * Records platform and browser activity as log rows and prunes old rows from some of the log
 * tables. Each public log method checks whether logging is enabled on the calling thread. It then
 * wraps the rest of the work in a Runnable and hands it to SingleThreadExecutorUtils.submitTask,
 * so building the bean, looking it up against form metadata and inserting it happen when that task
 * runs, not on the caller's path. Any failure inside a task is caught and written at debug level,
 * so a bad log row never reaches the caller. A Timer started in the static initializer
 * periodically calls cleanExpiredLogs, which reads a retention setting and deletes expired rows
 * one day at a time through a MyBatis session.
 */
package dravedor.erp.framework.logging;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.bean.Log_ClientBehavior;
import dravedor.erp.framework.logging.bean.Log_ClientException;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkError;
import dravedor.erp.framework.logging.bean.Log_ClientNetworkRequest;
import dravedor.erp.framework.logging.bean.Log_ClientOverTimeFrame;
import dravedor.erp.framework.logging.bean.Log_DravedorForm;
import dravedor.erp.framework.logging.bean.Log_PerformanceMemory;
import dravedor.erp.framework.logging.bean.Log_PerformanceTiming;
import dravedor.erp.framework.logging.bean.Log_PerformanceXmlHttpRequest;
import dravedor.erp.framework.logging.bean.Log_ServerStart;
import dravedor.erp.framework.logging.bean.Log_ServiceDispatcher;
import dravedor.erp.framework.logging.bean.Log_UserLogin;
import dravedor.erp.framework.logging.bean.Log_Web;
import dravedor.erp.framework.logging.utils.DateTimeUtils;
import dravedor.erp.framework.logging.utils.MyBatisUtils;
import dravedor.erp.framework.logging.utils.OperationUtils;
import dravedor.erp.framework.logging.utils.ReflectionUtils;
import dravedor.erp.framework.logging.utils.SingleThreadExecutorUtils;
import dravedor.erp.gotmodel.datatype.DravedorDataType;
import dravedor.erp.gotmodel.gotnode.GOTManager;
import dravedor.erp.gotmodel.gotnode.GOT_Form;
import dravedor.erp.gotmodel.gotnode.GOT_Table;
import dravedor.erp.gotmodel.util.SysDateHelper;
import dravedor.erp.gotmodel.util.SysTimeHelper;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang.StringUtils;
import org.apache.ibatis.session.SqlSession;

/**
 * Holds only static members, so callers use it without creating an instance.
 */
public final class Log
{
    /**
     * Logger for this class's own failures. Inside each task the local bean is also named log and
     * hides this field, which is why the task catch blocks write Log.log.
     */
    private static Logger log = Logger.getLogger(Log.class);

    /**
     * 清理过期日志定时器
     */
    private static Timer timer = new Timer();
    /**
     * The cleanup task first runs 60000 ms (one minute) after the class is loaded. It then repeats
     * every 1000 * 60 * 60 * 12 = 43,200,000 ms, which is twelve hours.
     */
    static
    {
        timer.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // The switch is read on every run, so turning logging off skips cleanup without
                // cancelling the timer, and turning it back on resumes cleanup at the next tick.
                if (!Log.isLogEnable())
                {
                    return;
                }

                try
                {
                    cleanExpiredLogs();
                }
                catch (Throwable e)
                {
                    log.warn("清理过期日志错误", e);
                }
            }

        }, 60000, 1000 * 60 * 60 * 12);
    }

    /**
     * 返回是否开启日志
     */
    public static boolean isLogEnable()
    {
        // Every log method and the cleanup timer read this one switch, so it turns all logging and
        // pruning on or off together.
        return SingleThreadExecutorUtils.isLogEnable();
    }

    /**
     * Logs one service dispatch call. The end time is derived from startTime plus duration, and
     * the sum is taken on Date.getTime(), so duration must be in milliseconds.
     */
    public static void logServiceDispatcher(
            String serverStartId, String dataArea,
            String userId, String userName, String clientSessionId, String requestUUID,
            Date startTime, long duration,
            Method invokeMethod, Object obj,
            String remark)
    {
        // Checked on the caller's thread so that no task is built or queued while logging is off.
        if (!isLogEnable())
        {
            return;
        }

        // The task captures the parameters by reference. The Date and the object are read only
        // when the task runs, so changing the Date after this call changes what is logged.
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_ServiceDispatcher log = new Log_ServiceDispatcher();
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    // A blank user name falls back to the user id, so the name column is never
                    // left blank just because only the id was known.
                    log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
                    log.setClientSessionId(clientSessionId);
                    log.setRequestUUID(requestUUID);

                    // Each instant is stored three ways: millisecond text, a date value and a time
                    // value, all derived from the same DateTimeUtils formatting of the Date.
                    log.setStartDateTime(DateTimeUtils.formatToMillisecond(startTime));
                    log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startTime)));
                    log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startTime)));

                    // Worked example: a start of 10:00:00.000 with a duration of 1500 gives an end
                    // of 10:00:01.500, and the start date, end date and time columns are filled
                    // from those two instants.
                    Date endDateTime = new Date(startTime.getTime() + duration);
                    log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
                    log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
                    log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));

                    // The raw millisecond count is stored as a BigDecimal, for example 1500 for
                    // the case above.
                    log.setDuration(BigDecimal.valueOf(duration));

                    // With an object given, its runtime class is recorded, which can be a subclass
                    // of the method's declaring class. Without one, the declaring class is used.
                    // If invokeMethod is also null, the NullPointerException is caught below and
                    // no row is written.
                    log.setClassQualifieldName(obj == null ? invokeMethod.getDeclaringClass().getName() : obj.getClass().getName());
                    log.setMethodSignature(ReflectionUtils.getMethodSign(invokeMethod));

                    log.setRemark(remark);
                    // insert() runs on the task's thread. Any exception it throws ends in the
                    // catch below, so the row is simply lost.
                    log.insert();
                }
                catch (Throwable e)
                {
                    Log.log.debug("写入ServiceDispatcher日志错误", e);
                }
            }
        };

        // Returns right after queueing, so the caller never waits for the insert.
        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * Logs one operation on a form, enriched with names and labels resolved from the form metadata
     * held by GOTManager. All metadata lookups happen inside the task. An unknown form, data
     * source or field makes requireNonNull throw, and that record is dropped.
     */
    public static void logDravedorForm(
            String serverStartId, String dataArea,
            String userId, String userName, String clientSessionId, String requestUUID,
            Date dateTime,
            String operationId, String formId,
            String formDataSourceName, String formDataSourceFieldName,
            String formItemName,
            String remark)
    {
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_DravedorForm log = new Log_DravedorForm();
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(userName);
                    log.setClientSessionId(clientSessionId);
                    log.setRequestUUID(requestUUID);

                    log.setOperationId(operationId);
                    String operationName = OperationUtils.getOperationName(operationId);
                    // A blank operation name from OperationUtils falls back to the operation id.
                    log.setOperationName(StringUtils.isBlank(operationName) ? operationId : operationName);
                    log.setOperationDateTime(DateTimeUtils.formatToMillisecond(dateTime));
                    log.setOperationDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
                    log.setOperationTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));

                    log.setFormId(formId);

                    GOT_Form form = ObjectContainer.getInstance(GOTManager.class).getForm(formId);
                    // Throws NullPointerException with the form id in the message. The catch below
                    // logs it and nothing is inserted, so formId must name a known form.
                    Objects.requireNonNull(form, String.format("无效的Form【%s】", formId));

                    log.setFormName(form.getName());
                    log.setFormLabel(form.getFormTitle());

                    // Data source and table columns are filled only when a data source name is
                    // given. Otherwise they, and the table field columns, stay unset.
                    if (StringUtils.isNotBlank(formDataSourceName))
                    {
                        GOT_Form.FormDataSource formDataSource = form.getFormDataSourceByName(formDataSourceName);
                        Objects.requireNonNull(formDataSource, String.format("无效的FormDataSource【%s %s】", formId, formDataSourceName));
                        log.setFormDataSourceName(formDataSourceName);

                        // The table columns come from the table the data source references, not
                        // from the form.
                        GOT_Table dataSourceRefTable = formDataSource.getRefTable();
                        log.setTableId(dataSourceRefTable.getId());
                        log.setTableName(dataSourceRefTable.getName());
                        log.setTableLabel(dataSourceRefTable.getLabel());

                        // Field columns need both a data source name and a field name. A field
                        // name given without a data source name is not resolved at all.
                        if (StringUtils.isNotBlank(formDataSourceFieldName))
                        {
                            // The name is first looked up as a data source field of the form.
                            GOT_Form.FormDataSource.FormDataSourceField formDataSourceField = formDataSource.getDataSourceFieldByName(formDataSourceFieldName);

                            if (formDataSourceField == null)
                            {
                                // If that fails, the name is taken as a table field name and
                                // mapped back to the data source field bound to that table field's
                                // id.
                                GOT_Table.TableField tableField = dataSourceRefTable.getTableFieldByName(formDataSourceFieldName);
                                if (tableField != null)
                                {
                                    formDataSourceField = formDataSource.getDataSourceFieldByTableFieldId(tableField.getId());
                                }
                                if (formDataSourceField == null)
                                {
                                    // A dotted name is then retried by its last segment. For
                                    // example, "Order.Qty" is looked up as the table field "Qty".
                                    if (formDataSourceFieldName.contains("."))
                                    {
                                        tableField = dataSourceRefTable.getTableFieldByName(formDataSourceFieldName.substring(formDataSourceFieldName.lastIndexOf('.') + 1));
                                        // An unknown last segment fails here with the full dotted
                                        // name in the message.
                                        Objects.requireNonNull(tableField, String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName, formDataSourceFieldName));

                                        formDataSourceField = formDataSource.getDataSourceFieldByTableFieldId(tableField.getId());
                                    }
                                }
                            }

                            // Covers names that never resolved, including undotted names with no
                            // match, and a table field that is not bound to this data source.
                            Objects.requireNonNull(formDataSourceField, String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName, formDataSourceFieldName));

                            GOT_Table.TableField tableField = formDataSourceField.getRefTableField();
                            log.setTableFieldId(tableField.getId());
                            log.setTableFieldName(tableField.getName());
                            // The label comes from the data source field, so a form-level label
                            // override is recorded rather than the table's own label.
                            log.setTableFieldLabel(formDataSourceField.getLabel());
                            // True only when the table field's data type is
                            // DravedorDataType.TypeComponent.
                            log.setTableFieldComponent(tableField.getDravedorDataType() == DravedorDataType.TypeComponent);
                        }
                    }

                    log.setFormItemName(formItemName);

                    // The item is looked up whether or not a data source was given, so
                    // formItemName is resolved for every record.
                    GOT_Form.FormDesign.FormItem formItem = form.getFormDesign().getFormItemByName(formItemName);
                    // Items that are neither editors nor buttons, and names that resolve to null,
                    // get an empty label, because instanceof is false for null.
                    String formItemLabel = "";
                    if (formItem instanceof GOT_Form.FormDesign.FormItem_Editor)
                    {
                        formItemLabel = ((GOT_Form.FormDesign.FormItem_Editor) formItem).getLabel();
                    }
                    else if (formItem instanceof GOT_Form.FormDesign.FormItem_ButtonBase)
                    {
                        formItemLabel = ((GOT_Form.FormDesign.FormItem_ButtonBase) formItem).getLabel();
                    }

                    log.setFormItemLabel(formItemLabel);
                    log.setRemark(remark);
                    log.insert();
                }
                catch (Throwable e)
                {
                    // The message carries the identifiers that were being resolved, so a metadata
                    // mismatch can be traced from the debug log.
                    Log.log.debug(String.format("写入GongqiForm日志错误【clientSessionId=%s, operationId=%s, formId=%s, formDataSourceName=%s, formDataSourceFieldName=%s, formItemName=%s】",
                            clientSessionId, operationId, formId, formDataSourceName, formDataSourceFieldName, formItemName),
                            e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * 客户端超时执行帧日志记录
     */
    public static void logClientOverTimeFrame(
            String serverStartId, String dataArea,
            String userId, String userName, String clientSessionId,
            Date startDateTime, long duration,
            String remark)
    {
        // Logs a client frame that ran too long. Only the start instant and the duration are
        // stored, with no end time and no fallback from user name to user id.
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_ClientOverTimeFrame log = new Log_ClientOverTimeFrame();
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(userName);
                    log.setClientSessionId(clientSessionId);

                    log.setStartDateTime(DateTimeUtils.formatToMillisecond(startDateTime));
                    log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startDateTime)));
                    log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startDateTime)));

                    log.setDuration(BigDecimal.valueOf(duration));
                    log.setRemark(remark);
                    log.insert();
                }
                catch (Throwable e)
                {
                    Log.log.debug("写入客户端超时执行帧日志错误", e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * Same timing and user-name handling as logServiceDispatcher. The class name and method
     * signature arrive as text from the client instead of being taken from a Method.
     */
    public static void logClientNetworkRequest(
            String serverStartId, String dataArea,
            String userId, String userName, String clientSessionId, String requestUUID,
            Date startDateTime, long duration,
            String type, String className, String methodSignature,
            String remark)
    {
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_ClientNetworkRequest log = new Log_ClientNetworkRequest();
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
                    log.setClientSessionId(clientSessionId);
                    log.setRequestUUID(requestUUID);

                    log.setStartDateTime(DateTimeUtils.formatToMillisecond(startDateTime));
                    log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startDateTime)));
                    log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startDateTime)));

                    // The end is derived the same way: start milliseconds plus duration.
                    Date endDateTime = new Date(startDateTime.getTime() + duration);
                    log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
                    log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
                    log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));

                    log.setDuration(BigDecimal.valueOf(duration));

                    log.setType(type);
                    log.setClassName(className);
                    log.setMethodSignature(methodSignature);

                    log.setRemark(remark);
                    log.insert();
                }
                catch (Throwable e)
                {
                    Log.log.debug("记录客户端网络请求日志错误", e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * Extends the network request record with the request state fields reported by the client.
     * Those fields are all stored as text, exactly as they are passed in.
     */
    public static void logClientNetworkError(
            String serverStartId, String dataArea,
            String userId, String userName, String clientSessionId, String requestUUID,
            Date startDateTime, long duration,
            String type, String className, String methodSignature,
            String readyState, String httpStatus, String statusText, String state,
            String remark)
    {
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_ClientNetworkError log = new Log_ClientNetworkError();
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
                    log.setClientSessionId(clientSessionId);
                    log.setRequestUUID(requestUUID);

                    log.setStartDateTime(DateTimeUtils.formatToMillisecond(startDateTime));
                    log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startDateTime)));
                    log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startDateTime)));

                    Date endDateTime = new Date(startDateTime.getTime() + duration);
                    log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
                    log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
                    log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));

                    log.setDuration(BigDecimal.valueOf(duration));

                    log.setType(type);
                    log.setClassName(className);
                    log.setMethodSignature(methodSignature);

                    // These four values are copied without parsing, so an HTTP status arrives as
                    // the client sent it.
                    log.setReadyState(readyState);
                    log.setHttpStatus(httpStatus);
                    log.setStatusText(statusText);
                    log.setState(state);

                    log.setRemark(remark);
                    log.insert();
                }
                catch (Throwable e)
                {
                    Log.log.debug("记录客户端网络请求日志错误", e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * 客户端异常日志记录
     */
    public static void logClientException(
            String serverStartId, String dataArea,
            String userId, String userName, String clientSessionId,
            Date dateTime, String stackInfo,
            String remark)
    {
        // Logs a client exception at a single instant. The start columns hold that instant, and no
        // duration is kept.
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_ClientException log = new Log_ClientException();
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(userName);
                    log.setClientSessionId(clientSessionId);

                    log.setStartDateTime(DateTimeUtils.formatToMillisecond(dateTime));
                    log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
                    log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));

                    // A null stack leaves the column unset instead of writing an empty string.
                    if (stackInfo != null)
                    {
                        // Text longer than 20000 characters is cut to its first 19995. Text of
                        // exactly 20000 characters is kept whole.
                        log.setStackInfo(stackInfo.length() > 20000 ? stackInfo.substring(0, 19995) : stackInfo);
                    }

                    log.setRemark(remark);
                    log.insert();
                }
                catch (Throwable e)
                {
                    Log.log.debug("写入客户端异常日志错误", e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * 客户端行为日志记录
     */
    public static void logClientBehavior(
            String serverStartId, String dataArea,
            String userId, String userName, String clientSessionId,
            Date dateTime,
            String operationId, String formId,
            String formDataSourceName, String formDataSourceFieldName,
            String formItemName,
            String remark)
    {
        // Logs a client action. Unlike logDravedorForm, the form part is optional, and the
        // operation name is stored exactly as OperationUtils returns it, with no fallback to the
        // id.
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_ClientBehavior log = new Log_ClientBehavior();
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(userName);
                    log.setClientSessionId(clientSessionId);

                    log.setOperationId(operationId);
                    log.setOperationName(OperationUtils.getOperationName(operationId));
                    log.setOperationDateTime(DateTimeUtils.formatToMillisecond(dateTime));
                    log.setOperationDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
                    log.setOperationTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));

                    // Only null and "" skip the form lookup. A whitespace-only id is still looked
                    // up and fails at requireNonNull. Without a form, every form, table and item
                    // column stays unset.
                    if (formId != null && !"".equals(formId))
                    {
                        log.setFormId(formId);
                        GOTManager gotManager = ObjectContainer.getInstance(GOTManager.class);
                        GOT_Form formEntity = gotManager.getForm(formId);
                        Objects.requireNonNull(formEntity, String.format("无效的Form【%s】", formId));
                        log.setFormName(formEntity.getName());
                        log.setFormLabel(formEntity.getFormTitle());

                        if (StringUtils.isNotBlank(formDataSourceName))
                        {
                            GOT_Form.FormDataSource formDataSourceNode = formEntity.getFormDataSourceByName(formDataSourceName);
                            Objects.requireNonNull(formDataSourceNode, String.format("无效的FormDataSource【%s %s】", formId, formDataSourceName));
                            log.setFormDataSourceName(formDataSourceName);

                            GOT_Table tableEntity = formDataSourceNode.getRefTable();
                            log.setTableId(tableEntity.getId());
                            log.setTableName(tableEntity.getName());
                            log.setTableLabel(tableEntity.getLabel());

                            if (StringUtils.isNotBlank(formDataSourceFieldName))
                            {
                                // Resolution order here: data source field by name, then a table
                                // field of that name mapped through its table field id, then, for a
                                // dotted name, the part after the last dot. If none resolves, the
                                // record is dropped.
                                GOT_Form.FormDataSource.FormDataSourceField dataSourceFieldNode = formDataSourceNode.getDataSourceFieldByName(formDataSourceFieldName);

                                if (dataSourceFieldNode == null)
                                {
                                    // The loop does not stop at the first match. If several table
                                    // fields share the name, the mapping of the last one decides.
                                    List<GOT_Table.TableField> tableFields = tableEntity.getTableFields();
                                    for (GOT_Table.TableField tableField : tableFields)
                                    {
                                        if (tableField.getName().equals(formDataSourceFieldName))
                                        {
                                            dataSourceFieldNode = formDataSourceNode.getDataSourceFieldByTableFieldId(tableField.getId());
                                        }
                                    }
                                    if (dataSourceFieldNode == null)
                                    {
                                        if (formDataSourceFieldName.contains("."))
                                        {
                                            // Worked example: "Order.Qty" is retried as the table
                                            // field "Qty" and then mapped through that field's id.
                                            GOT_Table.TableField tableField = tableEntity.getTableFieldByName(formDataSourceFieldName.substring(formDataSourceFieldName.lastIndexOf('.') + 1));
                                            Objects.requireNonNull(tableField, String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName, formDataSourceFieldName));
                                            dataSourceFieldNode = formDataSourceNode.getDataSourceFieldByTableFieldId(tableField.getId());
                                        }
                                    }
                                }

                                // Any name that none of the three lookups resolved ends the task
                                // here, and the record is not inserted.
                                Objects.requireNonNull(dataSourceFieldNode, String.format("无效FormDataSourceField【%s %s %s】", formId, formDataSourceName, formDataSourceFieldName));

                                GOT_Table.TableField tableField = dataSourceFieldNode.getRefTableField();
                                log.setTableFieldId(tableField.getId());
                                log.setTableFieldName(tableField.getName());
                                // Here the label comes from the table field, whereas logDravedorForm
                                // uses the data source field label.
                                log.setTableFieldLabel(tableField.getLabel());
                                // Marks whether the resolved table field is of the component data
                                // type.
                                log.setTableFieldComponent(tableField.getDravedorDataType() == DravedorDataType.TypeComponent);
                            }
                        }

                        log.setFormItemName(formItemName);

                        // Item lookup happens only inside the form branch, so formItemName is
                        // ignored when there is no form id.
                        GOT_Form.FormDesign.FormItem formItem = formEntity.getFormDesign().getFormItemByName(formItemName);

                        // Same label rule as logDravedorForm: editors and buttons give their
                        // label, and anything else gives an empty string.
                        log.setFormItemLabel(formItem instanceof GOT_Form.FormDesign.FormItem_Editor ? ((GOT_Form.FormDesign.FormItem_Editor) formItem).getLabel()
                                : formItem instanceof GOT_Form.FormDesign.FormItem_ButtonBase ? ((GOT_Form.FormDesign.FormItem_ButtonBase) formItem).getLabel() : "");
                    }
                    log.setRemark(remark);
                    log.insert();
                }
                catch (Throwable e)
                {
                    Log.log.debug(String.format("写入客户端行为日志错误【clientSessionId=%s, userId=%s, operationId=%s, formId=%s, formDataSourceName=%s, formDataSourceFieldName=%s, formItemName=%s】",
                            clientSessionId, userId, operationId, formId, formDataSourceName, formDataSourceFieldName, formItemName),
                            e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * 用户登录日志
     */
    public static void logUserLogin(
            String serverStartId, String dataArea,
            String userId, String userName, String clientType,
            String clientSessionId,
            Date loginDate, String ipAddress, String hostName,
            long port,
            String browser,
            String remark)
    {
        // Logs a login with client address details. The login date and time columns come from
        // SysDateHelper.simpleDate and SysTimeHelper.simpleTime on the epoch milliseconds, not
        // from formatted text.
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_UserLogin log = new Log_UserLogin();
                    log.setServerStartId(serverStartId);
                    log.setDataArea(dataArea);
                    log.setUserId(userId);
                    log.setUserName(userName);
                    log.setClientType(clientType);
                    log.setClientSessionId(clientSessionId);

                    log.setLoginDateTime(DateTimeUtils.formatToMillisecond(loginDate));
                    // A null loginDate throws here, and that exception is caught below.
                    log.setLoginDate(SysDateHelper.simpleDate(loginDate.getTime()));
                    log.setLoginTime(SysTimeHelper.simpleTime(loginDate.getTime()));
                    log.setiPAddress(ipAddress);
                    log.setHostName(hostName);
                    log.setPort(port);
                    log.setBrowser(browser);

                    log.setRemark(remark);
                    log.insert();
                }
                catch (Exception e)
                {
                    Log.log.debug("写入用户登录日志异常", e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * Logs a server start. This record has no data area, user or session, only host and framework
     * details keyed by serverStartId.
     */
    public static void logServerStart(
            String serverStartId,
            String frameworkVersion,
            boolean isDebug,
            boolean isWebDynamic,
            Date dateTime,
            String iPAddress,
            String hostName,
            String operationSystem,
            String remark)
    {
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_ServerStart log = new Log_ServerStart();
                    log.setServerStartId(serverStartId);
                    log.setFrameworkVersion(frameworkVersion);
                    // The two flags are stored as booleans, exactly as they are passed in.
                    log.setIsDebug(isDebug);
                    log.setIsWebDynamic(isWebDynamic);

                    log.setStartDateTime(DateTimeUtils.formatToMillisecond(dateTime));
                    log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(dateTime)));
                    log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(dateTime)));

                    log.setiPAddress(iPAddress);
                    log.setHostName(hostName);
                    log.setOperationSystem(operationSystem);

                    log.setRemark(remark);
                    log.insert();
                }
                catch (Exception e)
                {
                    Log.log.debug("写入服务启动日志异常", e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * Logs one web request. The timing and user-name rules are the same as in
     * logServiceDispatcher.
     */
    public static void logWeb(String serverStartId, String requestUUID,
                              String dataArea, String path,
                              String userId, String userName, String clientSessionId,
                              Date startTime, long duration,
                              Method invokeMethod,
                              String remark)
    {
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_Web log = new Log_Web();

                    log.setServerStartId(serverStartId);
                    log.setRequestUUID(requestUUID);
                    log.setDataArea(dataArea);
                    log.setPath(path);
                    log.setUserId(userId);
                    log.setUserName(StringUtils.isBlank(userName) ? userId : userName);
                    log.setClientSessionId(clientSessionId);

                    log.setStartDateTime(DateTimeUtils.formatToMillisecond(startTime));
                    log.setStartDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(startTime)));
                    log.setStartTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(startTime)));

                    Date endDateTime = new Date(startTime.getTime() + duration);
                    log.setEndDateTime(DateTimeUtils.formatToMillisecond(endDateTime));
                    log.setEndDate(SysDateHelper.valueOf(DateTimeUtils.formatToDate(endDateTime)));
                    log.setEndTime(SysTimeHelper.valueOf(DateTimeUtils.formatToTime(endDateTime)));

                    log.setDuration(BigDecimal.valueOf(duration));

                    // Always records the declaring class of invokeMethod. A null invokeMethod
                    // throws, and the row is dropped by the catch below.
                    log.setClassQualifieldName(invokeMethod.getDeclaringClass().getName());
                    log.setMethodSignature(ReflectionUtils.getMethodSign(invokeMethod));

                    log.setRemark(remark);
                    log.insert();
                }
                catch (Throwable e)
                {
                    Log.log.debug("写入Web日志错误", e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * 记录浏览器Performance.Timing
     *
     * @param startDateTime 日志记录日期时间
     */
    public static void log_PerformanceTiming(
            String formId,
            String startDateTime,
            String clientSessionId,
            String userId,
            BigDecimal connectStart,
            BigDecimal connectEnd,
            BigDecimal domComplete,
            BigDecimal domInteractive,
            BigDecimal domContentLoadedEventStart,
            BigDecimal domContentLoadedEventEnd,
            BigDecimal domainLookupStart,
            BigDecimal domainLookupEnd,
            BigDecimal navigationStart,
            BigDecimal requestStart,
            BigDecimal responseStart,
            BigDecimal responseEnd,
            BigDecimal secureConnectionStart,
            String staticResources)
    {
        // Stores browser navigation timing values exactly as received. startDateTime is kept as
        // the given text and is not split into date and time, and no server start id or remark is
        // recorded.
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_PerformanceTiming log = new Log_PerformanceTiming();
                    // Every value is a plain copy, so no conversion or range check is done on the
                    // timing numbers.
                    log.setFormId(formId);
                    log.setStartDateTime(startDateTime);
                    log.setClientSessionId(clientSessionId);
                    log.setUserId(userId);
                    log.setConnectStart(connectStart);
                    log.setConnectEnd(connectEnd);
                    log.setDomComplete(domComplete);
                    log.setDomInteractive(domInteractive);
                    log.setDomContentLoadedEventStart(domContentLoadedEventStart);
                    log.setDomContentLoadedEventEnd(domContentLoadedEventEnd);
                    log.setDomainLookupStart(domainLookupStart);
                    log.setDomainLookupEnd(domainLookupEnd);
                    log.setNavigationStart(navigationStart);
                    log.setRequestStart(requestStart);
                    log.setResponseStart(responseStart);
                    log.setResponseEnd(responseEnd);
                    log.setSecureConnectionStart(secureConnectionStart);
                    log.setStaticResources(staticResources);

                    log.insert();
                }
                catch (Throwable e)
                {
                    Log.log.debug("写入Log_PerformanceTiming日志错误", e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * 记录浏览器Performance.Memory
     */
    public static void log_PerformanceMemory(
            String formId,
            String clientSessionId,
            String userId,
            String startDateTime,
            BigDecimal jisHeapSizeLimit,
            BigDecimal totalJSHeapSize,
            BigDecimal usedJSHeapSize)
    {
        // Stores one browser memory sample as given, keyed by form, session, user and the caller's
        // start text.
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_PerformanceMemory log = new Log_PerformanceMemory();
                    log.setFormId(formId);
                    log.setStartDateTime(startDateTime);
                    log.setClientSessionId(clientSessionId);
                    log.setUserId(userId);
                    // The parameter jisHeapSizeLimit is the value written to the JS heap size
                    // limit column.
                    log.setJsHeapSizeLimit(jisHeapSizeLimit);
                    log.setTotalJSHeapSize(totalJSHeapSize);
                    log.setUsedJSHeapSize(usedJSHeapSize);

                    log.insert();
                }
                catch (Throwable e)
                {
                    Log.log.debug("写入Log_PerformanceMemory日志错误", e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * 记录浏览器Performance.XmlHttpRequest
     */
    public static void log_PerformanceXmlHttpRequest(
            String formId,
            String clientSessionId,
            String userId,
            String startDateTime,
            String url,
            String reqeustName,
            BigDecimal connectStart,
            BigDecimal connectEnd,
            BigDecimal domainLookupStart,
            BigDecimal domainLookupEnd,
            BigDecimal requestStart,
            BigDecimal responseStart,
            BigDecimal responseEnd,
            BigDecimal decodedBodySize,
            BigDecimal secureConnectionStart)
    {
        // Stores the timing of one browser request as given. There is no derived end time and no
        // duration, only the raw browser values.
        if (!isLogEnable())
        {
            return;
        }

        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Log_PerformanceXmlHttpRequest log = new Log_PerformanceXmlHttpRequest();

                    log.setFormId(formId);
                    log.setClientSessionId(clientSessionId);
                    log.setUserId(userId);
                    log.setStartDateTime(startDateTime);
                    log.setUrl(url);
                    // The parameter reqeustName feeds the request name column.
                    log.setRequestName(reqeustName);
                    log.setConnectStart(connectStart);
                    log.setConnectEnd(connectEnd);
                    log.setDomainLookupStart(domainLookupStart);
                    log.setDomainLookupEnd(domainLookupEnd);
                    log.setRequestStart(requestStart);
                    log.setResponseStart(responseStart);
                    log.setResponseEnd(responseEnd);
                    log.setDecodedBodySize(decodedBodySize);
                    log.setSecureConnectionStart(secureConnectionStart);

                    log.insert();
                }
                catch (Throwable e)
                {
                    Log.log.debug("写入Log_PerformanceXmlHttpRequest日志错误", e);
                }
            }
        };

        SingleThreadExecutorUtils.submitTask(task);
    }

    /**
     * 清理过期日志
     */
    private static void cleanExpiredLogs()
    {
        // Only Log_ServiceDispatcher, Log_DravedorForm and Log_ClientNetworkRequest are pruned here.
        // The other log tables are not touched by this method.
        ConfigurationSection loggingConfigurationSection = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("logging-configuration");
        // Without a logging-configuration section, nothing is pruned.
        if (loggingConfigurationSection == null)
        {
            return;
        }

        // Default retention in days, used when the property is missing, blank or not a number.
        int maxHistory = 180;

        final String DravedorFrameworkLogging_MaxHistory = "dravedor.framework.logging.maxHistory";
        String maxHistoryText = loggingConfigurationSection.getProperty(DravedorFrameworkLogging_MaxHistory);
        // A missing or blank property keeps the default of 180.
        if (org.apache.commons.lang3.StringUtils.isNotBlank(maxHistoryText))
        {
            try
            {
                // A value such as "30" keeps thirty days. Text that is not an integer keeps 180
                // and logs a warning below.
                maxHistory = Integer.parseInt(maxHistoryText);
            }
            catch (NumberFormatException e)
            {
                log.warn(String.format("平台日志过期天数配置错误：logging-configuration\\%s", DravedorFrameworkLogging_MaxHistory), e);
            }
        }

        // Zero or a negative value turns pruning off. With the default of 180, the cutoff is today
        // minus 180 days.
        if (maxHistory <= 0)
        {
            return;
        }

        // 早于该日期的日志视为过期
        java.sql.Date maxExpireDate = SysDateHelper.add(SysDateHelper.today(), -maxHistory);

        // Declared outside the try so the finally block can close it whether or not the deletes
        // succeed.
        SqlSession sqlSession = null;
        try
        {
            // openSession(true) opens the session in auto-commit mode, so each DELETE is committed
            // on its own and rows deleted before a failure stay deleted.
            sqlSession = MyBatisUtils.getInstance().openSession(true);

            // Plain JDBC statements run on the session's connection. Each statement is closed
            // before the next one is prepared.
            Connection connection = sqlSession.getConnection();
            String sql = null;
            PreparedStatement statement = null;
            ResultSet rs = null;
            java.sql.Date date = null;

            {
                // 清理Log_ServiceDispatcher
                sql = "SELECT MIN(StartDate) FROM Log_ServiceDispatcher WHERE StartDate<?";
                // Finds the oldest day before the cutoff, so deletion starts there instead of
                // scanning back an unbounded range.
                statement = connection.prepareStatement(sql);
                statement.setDate(1, maxExpireDate);
                rs = statement.executeQuery();
                // A MIN query returns one row even on an empty match, with a null value. A null
                // date skips the loop, so nothing is deleted.
                if (rs.next())
                {
                    date = rs.getDate(1);
                    rs.close();
                    statement.close();
                    // Steps one day at a time from the oldest date while it is not after the
                    // cutoff. Example: with the oldest row 200 days old and maxHistory 180, the
                    // loop runs 21 times, from day -200 through day -180.
                    for (; date != null && date.compareTo(maxExpireDate) <= 0; date = SysDateHelper.add(date, 1))
                    {
                        // Deleting one day per statement keeps each auto-committed delete limited
                        // to that day's rows.
                        sql = "DELETE FROM Log_ServiceDispatcher WHERE StartDate=?";
                        statement = connection.prepareStatement(sql);
                        statement.setDate(1, date);
                        statement.executeUpdate();
                        statement.close();
                    }
                }
            }

            {
                // 清理Log_DravedorForm
                sql = "SELECT MIN(OperationDate) FROM Log_DravedorForm WHERE OperationDate<?";
                // Same pass for the form log, keyed on OperationDate instead of StartDate.
                statement = connection.prepareStatement(sql);
                statement.setDate(1, maxExpireDate);
                rs = statement.executeQuery();
                if (rs.next())
                {
                    date = rs.getDate(1);
                    rs.close();
                    statement.close();
                    // Same day-by-day walk up to the cutoff.
                    for (; date != null && date.compareTo(maxExpireDate) <= 0; date = SysDateHelper.add(date, 1))
                    {
                        sql = "DELETE FROM Log_DravedorForm WHERE OperationDate=?";
                        statement = connection.prepareStatement(sql);
                        statement.setDate(1, date);
                        statement.executeUpdate();
                        statement.close();
                    }
                }
            }

            {
                // 清理Log_ClientNetworkRequest
                sql = "SELECT MIN(StartDate) FROM Log_ClientNetworkRequest WHERE StartDate<?";
                // Same pass for the client network request log, keyed on StartDate.
                statement = connection.prepareStatement(sql);
                statement.setDate(1, maxExpireDate);
                rs = statement.executeQuery();
                if (rs.next())
                {
                    date = rs.getDate(1);
                    rs.close();
                    statement.close();
                    // Same day-by-day walk up to the cutoff.
                    for (; date != null && date.compareTo(maxExpireDate) <= 0; date = SysDateHelper.add(date, 1))
                    {
                        sql = "DELETE FROM Log_ClientNetworkRequest WHERE StartDate=?";
                        statement = connection.prepareStatement(sql);
                        statement.setDate(1, date);
                        statement.executeUpdate();
                        statement.close();
                    }
                }
            }
        }
        catch (SQLException e)
        {
            // A SQL failure stops the remaining deletes for this run. The next timer tick starts
            // over from the oldest remaining day.
            log.warn("清理过期日志错误", e);
        }
        finally
        {
            if (sqlSession != null)
            {
                try
                {
                    // The session is closed on every path, and errors while closing it are
                    // ignored.
                    sqlSession.close();
                }
                catch (Exception e)
                {
                }
            }
        }
    }
}
