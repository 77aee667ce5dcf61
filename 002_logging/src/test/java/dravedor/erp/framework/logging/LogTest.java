/*
 * Tests Log end to end with an in-memory H2 database and a temporary home copied from the stub
 * layers. Setup runs once: it copies the layers, points dravedor.home at the copy, writes
 * configuration.xml and creates the tables. Before each test the configuration is reset to enabled
 * with maxHistory 5 and every table is emptied. Each test then makes Log calls, waits on the
 * single logging thread, and reads rows back through the same cached SqlSessionFactory.
 */
package dravedor.erp.framework.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.utils.MyBatisUtils;
import dravedor.erp.framework.logging.utils.SingleThreadExecutorUtils;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.ScriptRunner;
import org.apache.ibatis.session.SqlSession;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Log's calls on a copy of the sample GOT (stubs/got/layers) and an H2 database in memory.
 */
class LogTest
{
    /**
     * The first test expects exactly one row in each of these tables, and clear() empties them
     * all.
     */
    static final String[] TABLES = {"Log_ServiceDispatcher", "Log_DravedorForm", "Log_ClientOverTimeFrame",
            "Log_ClientNetworkRequest", "Log_ClientNetworkError", "Log_ClientException", "Log_ClientBehavior",
            "Log_UserLogin", "Log_ServerStart", "Log_Web", "Log_PerformanceTiming", "Log_PerformanceMemory",
            "Log_PerformanceXmlHttpRequest"};

    /**
     * Static, so one directory serves every test in the class.
     */
    @TempDir
    static Path home;

    @BeforeAll
    static void createHome() throws Exception
    {
        // Resolved against the working directory, which must sit beside stubs.
        Path layers = Paths.get("../stubs/got/layers");
        try (var paths = Files.walk(layers))
        {
            // Files.walk yields the root and each directory before its contents, so directories
            // exist before their files are copied; the root maps to home/layers itself.
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                Files.copy(path, home.resolve("layers").resolve(layers.relativize(path).toString()));
            }
        }
        // Must be set before MyBatisUtils.getInstance below builds the factory from the
        // environment's configuration.
        System.setProperty("dravedor.home", home.toString());
        configure("true", "5");
        // The factory is built here, once, and keeps this H2 URL for the whole class;
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive between sessions, so these tables
        // persist.
        try (SqlSession sqlSession = MyBatisUtils.getInstance().openSession(true))
        {
            ScriptRunner runner = new ScriptRunner(sqlSession.getConnection());
            runner.setLogWriter(null);
            runner.runScript(Resources.getResourceAsReader("dravedor/erp/framework/logging/log_tables.sql"));
        }
    }

    @BeforeEach
    void clear() throws Exception
    {
        // Tests rewrite the configuration, so each one starts again from logging enabled with
        // maxHistory 5.
        configure("true", "5");
        for (String table : TABLES)
        {
            rows("DELETE FROM " + table);
        }
    }

    /** Writes the home's configuration: a logging-configuration section unless enable is null. */
    static void configure(String enable, String maxHistory) throws Exception
    {
        // A null enable leaves the section out entirely, which is how the tests model
        // logging-configuration being absent.
        String section = enable == null ? "" : "<section name='logging-configuration'>"
                + "<property name='dravedor.framework.logging.enable' value='" + enable + "'/>"
                + "<property name='dravedor.framework.logging.maxHistory' value='" + maxHistory + "'/>"
                + "<property name='dravedor.framework.logging.jdbc.driver' value='org.h2.Driver'/>"
                + "<property name='dravedor.framework.logging.jdbc.url' value='jdbc:h2:mem:log;DB_CLOSE_DELAY=-1'/>"
                + "<property name='dravedor.framework.logging.jdbc.username' value='sa'/></section>";
        Files.writeString(home.resolve("configuration.xml"), "<configuration>" + section + "</configuration>");
        // Drops the DravedorEnvironment held by ObjectContainer; the tests that switch enable or
        // maxHistory rely on later lookups reading the new file.
        ObjectContainer.remove(DravedorEnvironment.class);
    }

    /** Waits until the background worker has run every task queued before. */
    static void awaitWorker() throws Exception
    {
        // When this empty task finishes, every earlier write has run; the 30 s limit turns a stuck
        // worker into a TimeoutException instead of a hang.
        SingleThreadExecutorUtils.submitTask(() -> {}).get(30, TimeUnit.SECONDS);
    }

    /** The rows of a query (column names in any case), or nothing for an update. */
    static List<Map<String, Object>> rows(String sql) throws Exception
    {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (SqlSession sqlSession = MyBatisUtils.getInstance().openSession(true))
        {
            Connection connection = sqlSession.getConnection();
            // execute() returns true only when the statement gives a result set; a SELECT is then
            // prepared and run a second time to read its rows.
            if (!connection.prepareStatement(sql).execute())
            {
                return rows;
            }
            ResultSet rs = connection.prepareStatement(sql).executeQuery();
            while (rs.next())
            {
                // Case-insensitive keys, because H2 reports unquoted identifiers in upper case
                // while the assertions use names like UserName.
                Map<String, Object> row = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
                {
                    // getColumnLabel honours aliases such as AS N and AS D.
                    row.put(rs.getMetaData().getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        }
        return rows;
    }

    static Map<String, Object> onlyRow(String table) throws Exception
    {
        List<Map<String, Object>> rows = rows("SELECT * FROM " + table);
        assertEquals(1, rows.size(), table);
        return rows.get(0);
    }

    static Date daysAgo(int days)
    {
        // Noon keeps the stored date on the intended day.
        return Date.from(LocalDate.now().minusDays(days).atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    /** Every Log call once, all with a blank user name. */
    static void logEveryCall(Date now) throws Exception
    {
        Method method = List.class.getMethod("add", int.class, Object.class);
        BigDecimal one = BigDecimal.ONE;
        // The target is an ArrayList, whose runtime class the first test expects in
        // ClassQualifieldName, together with the signature add(int,java.lang.Object).
        Log.logServiceDispatcher("S1", "DAT", "u01", "", "C1", "R1", now, 1500, method, new ArrayList<>(), "r");
        Log.logDravedorForm("S1", "DAT", "u01", "", "C1", "R2", now, "Save", "4001", "Customer", "Customer.Name", "Name", "r");
        Log.logClientOverTimeFrame("S1", "DAT", "u01", "", "C1", now, 3000, "r");
        Log.logClientNetworkRequest("S1", "DAT", "u01", "", "C1", "R3", now, 250, "POST", "OrderService", "save", "r");
        Log.logClientNetworkError("S1", "DAT", "u01", "", "C1", "R4", now, 250, "POST", "OrderService", "save", "4", "500", "Error", "error", "r");
        // A 20001-character stack text, which the first test expects back at 19995 characters.
        Log.logClientException("S1", "DAT", "u01", "", "C1", now, "x".repeat(20001), "r");
        Log.logClientBehavior("S1", "DAT", "u01", "", "C1", now, "Click", "4001", "Customer", "Dim", "Code", "r");
        Log.logUserLogin("S1", "DAT", "u01", "", "Web", "C1", now, "127.0.0.1", "localhost", 8080, "Firefox", "r");
        Log.logServerStart("S1", "1.0", true, false, now, "127.0.0.1", "localhost", "Linux", "r");
        Log.logWeb("S1", "R5", "DAT", "/erp", "u01", "", "C1", now, 80, method, "r");
        Log.log_PerformanceTiming("4001", "t0", "C1", "u01", one, one, one, one, one, one, one, one, one, one, one, one, one, "app.js");
        Log.log_PerformanceMemory("4001", "C1", "u01", "t1", one, one, one);
        Log.log_PerformanceXmlHttpRequest("4001", "C1", "u01", "t2", "/erp/order", "order", one, one, one, one, one, one, one, one, one);
        awaitWorker();
    }

    @Test
    void everyCallWritesItsRowWithLookupsAndFallbacks() throws Exception
    {
        // 10:00:00.250 local time, so the 1500 ms dispatcher call ends at 10:00:01.750, where the
        // millisecond text and the seconds-only Time differ.
        Date now = Date.from(LocalDate.of(2026, 3, 4).atTime(10, 0, 0, 250_000_000).atZone(ZoneId.systemDefault()).toInstant());
        logEveryCall(now);
        for (String table : TABLES)
        {
            onlyRow(table);
        }

        Map<String, Object> dispatcher = onlyRow("Log_ServiceDispatcher");
        // A blank user name becomes the user id in the dispatcher, web and both client network
        // tables, but is stored as given in the over-time frame and login tables.
        assertEquals("u01", dispatcher.get("UserName"));
        assertEquals("java.util.ArrayList", dispatcher.get("ClassQualifieldName"));
        assertEquals("add(int,java.lang.Object)", dispatcher.get("MethodSignature"));
        assertEquals("2026-03-04 10:00:00.250", dispatcher.get("StartDateTime"));
        assertEquals("2026-03-04 10:00:01.750", dispatcher.get("EndDateTime"));
        assertEquals(java.sql.Date.valueOf("2026-03-04"), dispatcher.get("StartDate"));
        assertEquals(java.sql.Time.valueOf("10:00:01"), dispatcher.get("EndTime"));
        assertEquals("u01", onlyRow("Log_Web").get("UserName"));
        assertEquals("u01", onlyRow("Log_ClientNetworkRequest").get("UserName"));
        assertEquals("u01", onlyRow("Log_ClientNetworkError").get("UserName"));
        assertEquals("", onlyRow("Log_ClientOverTimeFrame").get("UserName"));
        assertEquals("", onlyRow("Log_UserLogin").get("UserName"));

        // the dotted field name is looked up by its last part
        Map<String, Object> form = onlyRow("Log_DravedorForm");
        // Form 4001, data source Customer and field Customer.Name resolve through the stub layers
        // to table 3001 Customer and field 2 Name, which is not a component.
        assertEquals("CustomerLookup 客户查找 Customer 3001 Customer 客户 2 Name 名称 false Name 名称", String.join(" ",
                List.of("FormName", "FormLabel", "FormDataSourceName", "TableId", "TableName", "TableLabel", "TableFieldId",
                        "TableFieldName", "TableFieldLabel", "TableFieldComponent", "FormItemName", "FormItemLabel")
                        .stream().map(column -> String.valueOf(form.get(column))).toList()));
        // the table field Dim is mapped through its id to the data source field Dim.Dept; the item's label is stored
        Map<String, Object> behavior = onlyRow("Log_ClientBehavior");
        assertEquals("Dim 维度 true 编码", behavior.get("TableFieldName") + " " + behavior.get("TableFieldLabel") + " "
                + behavior.get("TableFieldComponent") + " " + behavior.get("FormItemLabel"));

        // LENGTH is aliased so rows() can key it, and H2 returns it as a Long.
        assertEquals(19995L, rows("SELECT LENGTH(StackInfo) AS N FROM Log_ClientException").get(0).get("N"));
        Map<String, Object> login = onlyRow("Log_UserLogin");
        assertEquals(java.sql.Date.valueOf("2026-03-04"), login.get("LoginDate"));
        assertEquals(java.sql.Time.valueOf("10:00:00"), login.get("LoginTime"));
        assertEquals(8080L, login.get("Port"));
    }

    @Test
    void aFailedLookupDropsOnlyItsOwnRow() throws Exception
    {
        Date now = new Date();
        // Only two of these five rows survive. The three with an unknown form, data source or
        // field are dropped, while the call with no data source and the behavior call with an
        // empty form id are kept; a dropped row doesn't stop the calls queued after it.
        Log.logDravedorForm("S1", "DAT", "u01", "", "C1", "R1", now, "Save", "4999", null, null, null, "unknown form");
        Log.logDravedorForm("S1", "DAT", "u01", "", "C1", "R2", now, "Save", "4001", "Nope", null, null, "unknown data source");
        Log.logDravedorForm("S1", "DAT", "u01", "", "C1", "R3", now, "Save", "4001", null, null, null, "kept");
        Log.logClientBehavior("S1", "DAT", "u01", "", "C1", now, "Click", "4001", "Customer", "Customer.Nope", null, "unknown field");
        Log.logClientBehavior("S1", "DAT", "u01", "", "C1", now, "Click", "", null, null, null, "no form");
        awaitWorker();

        Map<String, Object> form = onlyRow("Log_DravedorForm");
        assertEquals("kept", form.get("Remark"));
        assertEquals("Save", form.get("OperationName"));
        assertEquals("", form.get("FormItemLabel"));
        Map<String, Object> behavior = onlyRow("Log_ClientBehavior");
        assertEquals("no form", behavior.get("Remark"));
        // The empty form id is stored as NULL, not as an empty string.
        assertEquals(null, behavior.get("FormId"));
    }

    @Test
    void loggingOffWritesNothing() throws Exception
    {
        // Logging disabled, then no section at all: both must write nothing, and logEveryCall's
        // awaitWorker ensures any queued write would already be visible.
        configure("false", "5");
        logEveryCall(new Date());
        configure(null, null);
        logEveryCall(new Date());
        for (String table : TABLES)
        {
            assertEquals(0, rows("SELECT * FROM " + table).size(), table);
        }
    }

    @Test
    void cleanupDeletesTheRowsOlderThanMaxHistory() throws Exception
    {
        Method method = List.class.getMethod("size");
        // Rows dated 8, 5, 4 and 0 days ago in four tables.
        for (int days : new int[] {8, 5, 4, 0})
        {
            Log.logServiceDispatcher("S1", "DAT", "u01", "", "C1", "R1", daysAgo(days), 10, method, null, null);
            Log.logDravedorForm("S1", "DAT", "u01", "", "C1", "R1", daysAgo(days), "Save", "4001", null, null, null, null);
            Log.logClientNetworkRequest("S1", "DAT", "u01", "", "C1", "R1", daysAgo(days), 10, "GET", "C", "m", null);
            Log.logWeb("S1", "R1", "DAT", "/erp", "u01", "", "C1", daysAgo(days), 10, method, null);
        }
        awaitWorker();
        // Private and static, so it is reached through reflection and invoked with a null target.
        Method cleanExpiredLogs = Log.class.getDeclaredMethod("cleanExpiredLogs");
        cleanExpiredLogs.setAccessible(true);

        // nothing without the section, nothing with maxHistory 0
        configure(null, null);
        cleanExpiredLogs.invoke(null);
        configure("true", "0");
        cleanExpiredLogs.invoke(null);
        assertEquals(4, rows("SELECT * FROM Log_ServiceDispatcher").size());

        // maxHistory 5: the days before today-5 and that day itself go; the other tables are not pruned
        configure("true", "5");
        // The cut-off day is today-5, so the rows from 8 and 5 days ago go and those from 4 and 0
        // days ago stay.
        cleanExpiredLogs.invoke(null);
        List<Object> kept = List.of(java.sql.Date.valueOf(LocalDate.now().minusDays(4)), java.sql.Date.valueOf(LocalDate.now()));
        assertEquals(kept, rows("SELECT StartDate AS D FROM Log_ServiceDispatcher ORDER BY D").stream().map(row -> row.get("D")).toList());
        assertEquals(kept, rows("SELECT OperationDate AS D FROM Log_DravedorForm ORDER BY D").stream().map(row -> row.get("D")).toList());
        assertEquals(kept, rows("SELECT StartDate AS D FROM Log_ClientNetworkRequest ORDER BY D").stream().map(row -> row.get("D")).toList());
        // All four Log_Web rows remain, including the one from 8 days ago.
        assertEquals(4, rows("SELECT * FROM Log_Web").size());
    }
}
