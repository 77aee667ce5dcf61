/*
 * Builds, on first use, the SqlSessionFactory for the log database. It combines a pooled JDBC data
 * source made from logging-configuration properties, a JDBC transaction factory, and
 * LogBean.Mapper registered on a MyBatis Configuration.
 */
package dravedor.erp.framework.logging.utils;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.logging.bean.LogBean;

import org.apache.ibatis.datasource.pooled.PooledDataSource;
import org.apache.ibatis.mapping.Environment;
import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.session.SqlSessionFactoryBuilder;
import org.apache.ibatis.transaction.jdbc.JdbcTransactionFactory;
import org.apache.ibatis.type.JdbcType;

/**
 * 日志库的SqlSessionFactory，连接logging-configuration中的数据库
 */
public class MyBatisUtils
{
    private static SqlSessionFactory sqlSessionFactory;

    /**
     * Synchronized so that concurrent first calls build only one factory. Later calls return the
     * cached one, so configuration rewritten afterwards, as LogTest does, never changes the
     * connection settings.
     */
    public static synchronized SqlSessionFactory getInstance()
    {
        if (sqlSessionFactory == null)
        {
            ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("logging-configuration");
            PooledDataSource dataSource = new PooledDataSource(
                    section.getProperty("dravedor.framework.logging.jdbc.driver"),
                    section.getProperty("dravedor.framework.logging.jdbc.url"),
                    section.getProperty("dravedor.framework.logging.jdbc.username"),
                    section.getProperty("dravedor.framework.logging.jdbc.password"));
            // With JdbcTransactionFactory, a session opened by openSession(true), as LogExample
            // and LogTest do, commits each statement as it runs.
            Configuration configuration = new Configuration(new Environment("logging", new JdbcTransactionFactory(), dataSource));
            // 值为null的参数以NULL写入
            configuration.setJdbcTypeForNull(JdbcType.NULL);
            configuration.addMapper(LogBean.Mapper.class);
            sqlSessionFactory = new SqlSessionFactoryBuilder().build(configuration);
        }
        return sqlSessionFactory;
    }
}
