/*
 * Collects column values from subclass setters and writes them as one row through a provider-built
 * MyBatis INSERT. The table is named after the subclass, and the columns follow the order in which
 * they were first set.
 */
package dravedor.erp.framework.logging.bean;

import dravedor.erp.framework.logging.utils.MyBatisUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Param;
import org.apache.ibatis.session.SqlSession;

/**
 * 日志记录的公共部分：setter把值记在同名列下，insert()把这一行写入与类同名的表
 */
public abstract class LogBean
{
    /**
     * Insertion order keeps the column list and the parameter list aligned; setting a column again
     * overwrites its value but keeps its place.
     */
    private final Map<String, Object> values = new LinkedHashMap<>();

    protected void put(String column, Object value)
    {
        values.put(column, value);
    }

    public void insert()
    {
        try (SqlSession sqlSession = MyBatisUtils.getInstance().openSession(true))
        {
            sqlSession.getMapper(Mapper.class).insert(getClass().getSimpleName(), values);
        }
    }

    public interface Mapper
    {
        @InsertProvider(type = LogBean.class, method = "insertSql")
        int insert(@Param("table") String table, @Param("values") Map<String, Object> values);
    }

    /**
     * 表名和列名来自类名和setter，值都作为参数传入
     */
    public static String insertSql(@Param("table") String table, @Param("values") Map<String, Object> values)
    {
        // For example, setting UserId and then Remark gives INSERT INTO Log_ClientBehavior
        // (UserId, Remark) VALUES (#{values.UserId}, #{values.Remark}).
        return "INSERT INTO " + table + " (" + String.join(", ", values.keySet()) + ") VALUES ("
                + values.keySet().stream().map(column -> "#{values." + column + "}").collect(Collectors.joining(", ")) + ")";
    }
}
