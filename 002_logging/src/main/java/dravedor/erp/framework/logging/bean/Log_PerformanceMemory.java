/*
 * Holds one browser memory sample, keyed by column name through LogBean's put. The three sizes are
 * BigDecimal, so byte counts beyond int range fit, such as LogExample's limit value. Time is
 * recorded only as StartDateTime text.
 */
package dravedor.erp.framework.logging.bean;

import java.math.BigDecimal;

/**
 * 浏览器Performance.Memory日志，写入表Log_PerformanceMemory
 */
public class Log_PerformanceMemory extends LogBean
{
    public void setFormId(String value) { put("FormId", value); }
    public void setStartDateTime(String value) { put("StartDateTime", value); }
    public void setClientSessionId(String value) { put("ClientSessionId", value); }
    public void setUserId(String value) { put("UserId", value); }
    public void setJsHeapSizeLimit(BigDecimal value) { put("JsHeapSizeLimit", value); }
    public void setTotalJSHeapSize(BigDecimal value) { put("TotalJSHeapSize", value); }
    public void setUsedJSHeapSize(BigDecimal value) { put("UsedJSHeapSize", value); }
}
