/*
 * Holds one browser timing entry for a single XmlHttpRequest, keyed by column name through
 * LogBean's put. Url and RequestName identify the request, and the BigDecimal columns hold its
 * timestamps. LogExample passes fractional values such as 10.5 and 40.125, which BigDecimal keeps
 * exactly.
 */
package dravedor.erp.framework.logging.bean;

import java.math.BigDecimal;

/**
 * 浏览器Performance.XmlHttpRequest日志，写入表Log_PerformanceXmlHttpRequest
 */
public class Log_PerformanceXmlHttpRequest extends LogBean
{
    public void setFormId(String value) { put("FormId", value); }
    public void setClientSessionId(String value) { put("ClientSessionId", value); }
    public void setUserId(String value) { put("UserId", value); }
    public void setStartDateTime(String value) { put("StartDateTime", value); }
    public void setUrl(String value) { put("Url", value); }
    public void setRequestName(String value) { put("RequestName", value); }
    public void setConnectStart(BigDecimal value) { put("ConnectStart", value); }
    public void setConnectEnd(BigDecimal value) { put("ConnectEnd", value); }
    public void setDomainLookupStart(BigDecimal value) { put("DomainLookupStart", value); }
    public void setDomainLookupEnd(BigDecimal value) { put("DomainLookupEnd", value); }
    public void setRequestStart(BigDecimal value) { put("RequestStart", value); }
    public void setResponseStart(BigDecimal value) { put("ResponseStart", value); }
    public void setResponseEnd(BigDecimal value) { put("ResponseEnd", value); }
    /**
     * A size rather than a time; LogExample sends 2048.
     */
    public void setDecodedBodySize(BigDecimal value) { put("DecodedBodySize", value); }
    public void setSecureConnectionStart(BigDecimal value) { put("SecureConnectionStart", value); }
}
