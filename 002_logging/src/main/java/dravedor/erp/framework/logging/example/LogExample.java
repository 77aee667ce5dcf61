/*
 * Runs a full logging round trip against the database named in logging-configuration. It creates
 * the log tables from log_tables.sql, calls each Log method once with sample values, waits for the
 * background writer, and then prints each table's non-null columns. Writes happen on
 * SingleThreadExecutorUtils' one thread, so finishing the empty task marks the point after which
 * reads see every queued row. Rows appear only when the configuration enables logging.
 */
package dravedor.erp.framework.logging.example;

import dravedor.erp.framework.logging.Log;
import dravedor.erp.framework.logging.utils.MyBatisUtils;
import dravedor.erp.framework.logging.utils.SingleThreadExecutorUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Date;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.session.SqlSession;
import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;

/**
 * 平台日志示例：在dravedor.home配置的日志库中建表，每个Log方法调用一次，打印各表的行。
 * 无效Form id的那次调用只丢弃它自己的一行。
 */
public class LogExample
{
    /**
     * Printed in this order; the names go straight into SELECT text, so each must match a table
     * that log_tables.sql creates.
     */
    private static final String[] TABLES = {"Log_ServerStart", "Log_UserLogin", "Log_ServiceDispatcher", "Log_Web",
            "Log_DravedorForm", "Log_ClientBehavior", "Log_ClientOverTimeFrame", "Log_ClientNetworkRequest",
            "Log_ClientNetworkError", "Log_ClientException", "Log_PerformanceTiming", "Log_PerformanceMemory",
            "Log_PerformanceXmlHttpRequest"};

    public static void main(String[] args) throws Exception
    {
        // 丢弃的日志行以debug级别输出
        BasicConfigurator.configure();
        // WARN on the root quiets every other logger, while Log's own logger still passes its
        // debug output.
        org.apache.log4j.Logger.getRootLogger().setLevel(Level.WARN);
        org.apache.log4j.Logger.getLogger(Log.class).setLevel(Level.DEBUG);

        // An auto-commit session, so each DDL statement in the script is committed as it runs.
        try (SqlSession sqlSession = MyBatisUtils.getInstance().openSession(true))
        {
            ScriptRunner runner = new ScriptRunner(sqlSession.getConnection());
            // A null log writer stops ScriptRunner from echoing each statement to standard output.
            runner.setLogWriter(null);
            runner.runScript(Resources.getResourceAsReader("dravedor/erp/framework/logging/log_tables.sql"));
        }

        Date now = new Date();
        // A real Method for the calls that record a class and a method signature.
        Method method = LogExample.class.getMethod("main", String[].class);
        // t is 900 ms before now; the timing values below are t plus offsets of at most 800 ms, so
        // each still falls before now.
        BigDecimal t = BigDecimal.valueOf(now.getTime() - 900);
        Log.logServerStart("S1", "1.0", false, true, now, "127.0.0.1", "localhost", System.getProperty("os.name"), "示例");
        Log.logUserLogin("S1", "DAT", "u01", "张三", "Web", "C1", now, "127.0.0.1", "localhost", 8080, "Firefox", null);
        // LogTest shows that for this table a blank user name is stored as the user id, u01.
        Log.logServiceDispatcher("S1", "DAT", "u01", "", "C1", "R1", now, 120, method, null, "用户名为空时记用户id");
        Log.logWeb("S1", "R2", "DAT", "/erp/order", "u01", "张三", "C1", now, 1500, method, null);
        Log.logDravedorForm("S1", "DAT", "u01", "张三", "C1", "R3", now, "Save", "4001", "Customer", "Customer.Name", "Name", "字段按最后一段查找");
        Log.logDravedorForm("S1", "DAT", "u01", "张三", "C1", "R4", now, "Save", "4999", null, null, null, "无效Form，丢弃");
        Log.logClientBehavior("S1", "DAT", "u01", "张三", "C1", now, "Click", "sol.4001", "Order", "OrderNo", "OrderNo", null);
        Log.logClientOverTimeFrame("S1", "DAT", "u01", "张三", "C1", now, 3000, null);
        Log.logClientNetworkRequest("S1", "DAT", "u01", null, "C1", "R5", now, 250, "POST", "OrderService", "save(Order)", null);
        Log.logClientNetworkError("S1", "DAT", "u01", "张三", "C1", "R6", now, 30000, "POST", "OrderService", "save(Order)", "4", "500", "Internal Server Error", "error", null);
        Log.logClientException("S1", "DAT", "u01", "张三", "C1", now, "TypeError: order is undefined", null);
        Log.log_PerformanceTiming("4001", "2026-01-05 10:00:00", "C1", "u01", t.add(BigDecimal.valueOf(5)), t.add(BigDecimal.valueOf(20)),
                t.add(BigDecimal.valueOf(800)), t.add(BigDecimal.valueOf(600)), t.add(BigDecimal.valueOf(610)), t.add(BigDecimal.valueOf(620)),
                t.add(BigDecimal.valueOf(1)), t.add(BigDecimal.valueOf(4)), t, t.add(BigDecimal.valueOf(21)), t.add(BigDecimal.valueOf(90)),
                t.add(BigDecimal.valueOf(120)), BigDecimal.ZERO, "app.js;app.css");
        // Heap sizes in bytes; the first exceeds int range, and BigDecimal takes it unchanged.
        Log.log_PerformanceMemory("4001", "C1", "u01", "2026-01-05 10:00:01", BigDecimal.valueOf(4294705152L), BigDecimal.valueOf(35000000), BigDecimal.valueOf(21000000));
        Log.log_PerformanceXmlHttpRequest("4001", "C1", "u01", "2026-01-05 10:00:02", "http://localhost:8080/erp/order", "order",
                new BigDecimal("10.5"), new BigDecimal("12.25"), new BigDecimal("10.5"), new BigDecimal("10.5"), new BigDecimal("12.4"),
                new BigDecimal("40.125"), new BigDecimal("41.0"), BigDecimal.valueOf(2048), BigDecimal.ZERO);

        // 日志在一个后台线程上依次写入：这个空任务结束时，前面的日志都已写完
        SingleThreadExecutorUtils.submitTask(() -> {}).get();

        // A fresh session for reading back; try-with-resources closes the statement before the
        // session.
        try (SqlSession sqlSession = MyBatisUtils.getInstance().openSession(true);
             Statement statement = sqlSession.getConnection().createStatement())
        {
            for (String table : TABLES)
            {
                System.out.println("== " + table);
                ResultSet rs = statement.executeQuery("SELECT * FROM " + table);
                ResultSetMetaData metaData = rs.getMetaData();
                while (rs.next())
                {
                    StringBuilder row = new StringBuilder();
                    for (int i = 1; i <= metaData.getColumnCount(); i++)
                    {
                        // Null columns are skipped, so each printed line shows only the values the
                        // call actually set.
                        if (rs.getObject(i) != null)
                        {
                            row.append(metaData.getColumnName(i)).append('=').append(rs.getString(i)).append("  ");
                        }
                    }
                    System.out.println(row);
                }
            }
        }
        // Log的清理定时器不是守护线程，它会让JVM一直运行
        System.exit(0);
    }
}
