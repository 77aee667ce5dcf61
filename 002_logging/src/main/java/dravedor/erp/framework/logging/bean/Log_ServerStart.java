/*
 * Holds one server-start row, keyed by column name through LogBean's put. The other row types
 * carry a ServerStartId column too, and LogExample and LogTest use S1 throughout. IsDebug and
 * IsWebDynamic take primitive booleans, so null can't be passed.
 */
package dravedor.erp.framework.logging.bean;

import java.sql.Date;
import java.sql.Time;

/**
 * 服务启动日志，写入表Log_ServerStart
 */
public class Log_ServerStart extends LogBean
{
    public void setServerStartId(String value) { put("ServerStartId", value); }
    public void setFrameworkVersion(String value) { put("FrameworkVersion", value); }
    public void setIsDebug(boolean value) { put("IsDebug", value); }
    public void setIsWebDynamic(boolean value) { put("IsWebDynamic", value); }
    public void setStartDateTime(String value) { put("StartDateTime", value); }
    public void setStartDate(Date value) { put("StartDate", value); }
    public void setStartTime(Time value) { put("StartTime", value); }
    /**
     * The stored key is IPAddress, whatever the setter is called.
     */
    public void setiPAddress(String value) { put("IPAddress", value); }
    public void setHostName(String value) { put("HostName", value); }
    public void setOperationSystem(String value) { put("OperationSystem", value); }
    public void setRemark(String value) { put("Remark", value); }
}
