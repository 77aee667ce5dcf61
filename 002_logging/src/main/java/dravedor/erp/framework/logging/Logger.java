/*
 * Wraps a log4j logger for a class and forwards only debug and warn messages that carry a
 * throwable; each getLogger call creates a new wrapper.
 */
package dravedor.erp.framework.logging;

/**
 * 平台日志输出，基于log4j
 */
public class Logger
{
    private final org.apache.log4j.Logger logger;

    private Logger(org.apache.log4j.Logger logger)
    {
        this.logger = logger;
    }

    public static Logger getLogger(Class<?> clazz)
    {
        return new Logger(org.apache.log4j.Logger.getLogger(clazz));
    }

    public void debug(Object message, Throwable t)
    {
        logger.debug(message, t);
    }

    public void warn(Object message, Throwable t)
    {
        logger.warn(message, t);
    }
}
