/*
 * Holds one form-operation row as column-keyed values through LogBean's put. Besides who and when,
 * it names the form, its data source, the table, the table field and the form item, each as id,
 * name and label where present. In LogTest these values come from looking the form up in the stub
 * layers, and a failed lookup drops the whole row.
 */
package dravedor.erp.framework.logging.bean;

import java.sql.Date;
import java.sql.Time;

/**
 * Form操作日志，写入表Log_DravedorForm
 */
public class Log_DravedorForm extends LogBean
{
    public void setServerStartId(String value) { put("ServerStartId", value); }
    public void setDataArea(String value) { put("DataArea", value); }
    public void setUserId(String value) { put("UserId", value); }
    public void setUserName(String value) { put("UserName", value); }
    public void setClientSessionId(String value) { put("ClientSessionId", value); }
    public void setRequestUUID(String value) { put("RequestUUID", value); }
    public void setOperationId(String value) { put("OperationId", value); }
    /**
     * LogTest expects OperationName to equal the operation id, Save.
     */
    public void setOperationName(String value) { put("OperationName", value); }
    /**
     * cleanExpiredLogs prunes this table by OperationDate, as LogTest's cleanup test shows.
     */
    public void setOperationDateTime(String value) { put("OperationDateTime", value); }
    public void setOperationDate(Date value) { put("OperationDate", value); }
    public void setOperationTime(Time value) { put("OperationTime", value); }
    public void setFormId(String value) { put("FormId", value); }
    public void setFormName(String value) { put("FormName", value); }
    public void setFormLabel(String value) { put("FormLabel", value); }
    public void setFormDataSourceName(String value) { put("FormDataSourceName", value); }
    public void setTableId(String value) { put("TableId", value); }
    public void setTableName(String value) { put("TableName", value); }
    public void setTableLabel(String value) { put("TableLabel", value); }
    public void setTableFieldId(String value) { put("TableFieldId", value); }
    public void setTableFieldName(String value) { put("TableFieldName", value); }
    public void setTableFieldLabel(String value) { put("TableFieldLabel", value); }
    /**
     * A boxed Boolean, so the value may be null; LogTest expects false for field Customer.Name on
     * form 4001.
     */
    public void setTableFieldComponent(Boolean value) { put("TableFieldComponent", value); }
    public void setFormItemName(String value) { put("FormItemName", value); }
    public void setFormItemLabel(String value) { put("FormItemLabel", value); }
    public void setRemark(String value) { put("Remark", value); }
}
