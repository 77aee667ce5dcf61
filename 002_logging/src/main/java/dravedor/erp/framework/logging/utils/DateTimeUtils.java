/*
 * Formats a java.util.Date in the JVM's default time zone as the log's timestamp, date and time
 * texts, for example 2026-03-04 10:00:01.750, 2026-03-04 and 10:00:01. Each call makes its own
 * SimpleDateFormat, because one instance must not be shared across threads.
 */
package dravedor.erp.framework.logging.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志的日期时间文本：formatToDate/formatToTime的结果由SysDateHelper/SysTimeHelper.valueOf解析
 */
public class DateTimeUtils
{
    public static String formatToMillisecond(Date date)
    {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(date);
    }

    public static String formatToDate(Date date)
    {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    public static String formatToTime(Date date)
    {
        return new SimpleDateFormat("HH:mm:ss").format(date);
    }
}
