/*
 * Records one failed client request: its id, start and end times, duration, the class and method
 * signature involved, and the request's ready state, HTTP status and state. Setters fill the
 * same-named columns, and insert() writes only those columns into Log_ClientNetworkError.
 */
package dravedor.erp.framework.logging.bean;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;

/**
 * 客户端网络请求错误日志，写入表Log_ClientNetworkError
 */
public class Log_ClientNetworkError extends LogBean
{
    public void setServerStartId(String value) { put("ServerStartId", value); }
    public void setDataArea(String value) { put("DataArea", value); }
    public void setUserId(String value) { put("UserId", value); }
    public void setUserName(String value) { put("UserName", value); }
    public void setClientSessionId(String value) { put("ClientSessionId", value); }
    public void setRequestUUID(String value) { put("RequestUUID", value); }
    public void setStartDateTime(String value) { put("StartDateTime", value); }
    public void setStartDate(Date value) { put("StartDate", value); }
    public void setStartTime(Time value) { put("StartTime", value); }
    public void setEndDateTime(String value) { put("EndDateTime", value); }
    public void setEndDate(Date value) { put("EndDate", value); }
    public void setEndTime(Time value) { put("EndTime", value); }
    /**
     * Duration is stored as given; nothing here derives it from the start and end values.
     */
    public void setDuration(BigDecimal value) { put("Duration", value); }
    public void setType(String value) { put("Type", value); }
    public void setClassName(String value) { put("ClassName", value); }
    public void setMethodSignature(String value) { put("MethodSignature", value); }
    public void setReadyState(String value) { put("ReadyState", value); }
    /**
     * The HTTP status is stored as a string column, not a number.
     */
    public void setHttpStatus(String value) { put("HttpStatus", value); }
    public void setStatusText(String value) { put("StatusText", value); }
    public void setState(String value) { put("State", value); }
    public void setRemark(String value) { put("Remark", value); }
}
