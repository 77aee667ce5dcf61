/*
 * Records one client exception with its session, user, start time and stack text; setters fill the
 * same-named columns, and only those columns are inserted into Log_ClientException.
 */
package dravedor.erp.framework.logging.bean;

import java.sql.Date;
import java.sql.Time;

/**
 * 客户端异常日志，写入表Log_ClientException
 */
public class Log_ClientException extends LogBean
{
    public void setServerStartId(String value) { put("ServerStartId", value); }
    public void setDataArea(String value) { put("DataArea", value); }
    public void setUserId(String value) { put("UserId", value); }
    public void setUserName(String value) { put("UserName", value); }
    public void setClientSessionId(String value) { put("ClientSessionId", value); }
    /**
     * The start is kept as a string and also as separate java.sql Date and Time values.
     */
    public void setStartDateTime(String value) { put("StartDateTime", value); }
    public void setStartDate(Date value) { put("StartDate", value); }
    public void setStartTime(Time value) { put("StartTime", value); }
    public void setStackInfo(String value) { put("StackInfo", value); }
    public void setRemark(String value) { put("Remark", value); }
}
