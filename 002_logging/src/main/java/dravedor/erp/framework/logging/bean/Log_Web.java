/*
 * Holds one web-request row, keyed by column name through LogBean's put. It stores the request
 * path plus start, end and duration, each timestamp as millisecond text and as java.sql Date and
 * Time. Its columns are Log_ServiceDispatcher's plus Path, yet in LogTest cleanExpiredLogs keeps
 * all four Log_Web rows while three other tables lose their old ones.
 */
package dravedor.erp.framework.logging.bean;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/**
 * Web请求日志，写入表Log_Web
 */
public class Log_Web extends LogBean
{
    public void setServerStartId(String value) { put("ServerStartId", value); }
    public void setRequestUUID(String value) { put("RequestUUID", value); }
    public void setDataArea(String value) { put("DataArea", value); }
    public void setPath(String value) { put("Path", value); }
    public void setUserId(String value) { put("UserId", value); }
    public void setUserName(String value) { put("UserName", value); }
    public void setClientSessionId(String value) { put("ClientSessionId", value); }
    public void setStartDateTime(String value) { put("StartDateTime", value); }
    public void setStartDate(Date value) { put("StartDate", value); }
    public void setStartTime(Time value) { put("StartTime", value); }
    public void setEndDateTime(String value) { put("EndDateTime", value); }
    public void setEndDate(Date value) { put("EndDate", value); }
    public void setEndTime(Time value) { put("EndTime", value); }
    public void setDuration(BigDecimal value) { put("Duration", value); }
    public void setClassQualifieldName(String value) { put("ClassQualifieldName", value); }
    public void setMethodSignature(String value) { put("MethodSignature", value); }
    public void setRemark(String value) { put("Remark", value); }
}
