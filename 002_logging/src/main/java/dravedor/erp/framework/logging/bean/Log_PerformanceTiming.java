/*
 * Holds one browser page-timing sample as column-keyed values through LogBean's put. The thirteen
 * BigDecimal setters carry timestamps; LogExample builds them as a base time t plus millisecond
 * offsets, so differences between columns give phase lengths. StartDateTime is whatever text the
 * caller supplies.
 */
package dravedor.erp.framework.logging.bean;

import java.math.BigDecimal;

/**
 * 浏览器Performance.Timing日志，写入表Log_PerformanceTiming
 */
public class Log_PerformanceTiming extends LogBean
{
    public void setFormId(String value) { put("FormId", value); }
    public void setStartDateTime(String value) { put("StartDateTime", value); }
    public void setClientSessionId(String value) { put("ClientSessionId", value); }
    public void setUserId(String value) { put("UserId", value); }
    public void setConnectStart(BigDecimal value) { put("ConnectStart", value); }
    public void setConnectEnd(BigDecimal value) { put("ConnectEnd", value); }
    public void setDomComplete(BigDecimal value) { put("DomComplete", value); }
    public void setDomInteractive(BigDecimal value) { put("DomInteractive", value); }
    public void setDomContentLoadedEventStart(BigDecimal value) { put("DomContentLoadedEventStart", value); }
    public void setDomContentLoadedEventEnd(BigDecimal value) { put("DomContentLoadedEventEnd", value); }
    public void setDomainLookupStart(BigDecimal value) { put("DomainLookupStart", value); }
    public void setDomainLookupEnd(BigDecimal value) { put("DomainLookupEnd", value); }
    public void setNavigationStart(BigDecimal value) { put("NavigationStart", value); }
    public void setRequestStart(BigDecimal value) { put("RequestStart", value); }
    public void setResponseStart(BigDecimal value) { put("ResponseStart", value); }
    public void setResponseEnd(BigDecimal value) { put("ResponseEnd", value); }
    /**
     * LogExample sends zero here.
     */
    public void setSecureConnectionStart(BigDecimal value) { put("SecureConnectionStart", value); }
    /**
     * A single string; LogExample joins file names with semicolons, as in app.js;app.css.
     */
    public void setStaticResources(String value) { put("StaticResources", value); }
}
