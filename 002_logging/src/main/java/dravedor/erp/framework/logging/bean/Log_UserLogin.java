/*
 * Holds one login row, keyed by column name through LogBean's put. It records the login's client
 * type, session, address, host, port and browser, along with its date and time. setiPAddress
 * writes the key IPAddress. LogTest expects UserName to be stored blank as given.
 */
package dravedor.erp.framework.logging.bean;

import java.sql.Date;
import java.sql.Time;

/**
 * 用户登录日志，写入表Log_UserLogin
 */
public class Log_UserLogin extends LogBean
{
    public void setServerStartId(String value) { put("ServerStartId", value); }
    public void setDataArea(String value) { put("DataArea", value); }
    public void setUserId(String value) { put("UserId", value); }
    public void setUserName(String value) { put("UserName", value); }
    public void setClientType(String value) { put("ClientType", value); }
    public void setClientSessionId(String value) { put("ClientSessionId", value); }
    public void setLoginDateTime(String value) { put("LoginDateTime", value); }
    public void setLoginDate(Date value) { put("LoginDate", value); }
    public void setLoginTime(Time value) { put("LoginTime", value); }
    public void setiPAddress(String value) { put("IPAddress", value); }
    public void setHostName(String value) { put("HostName", value); }
    /**
     * A primitive long, boxed by put; LogTest reads 8080 back as 8080L.
     */
    public void setPort(long value) { put("Port", value); }
    public void setBrowser(String value) { put("Browser", value); }
    public void setRemark(String value) { put("Remark", value); }
}
