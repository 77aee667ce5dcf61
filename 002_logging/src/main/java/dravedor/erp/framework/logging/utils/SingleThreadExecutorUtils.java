/*
 * Provides Log's writer thread and its on/off switch. Every submitted task runs on the one daemon
 * thread in submission order, so a caller can wait on a later task's future to know that all
 * earlier tasks have finished.
 */
package dravedor.erp.framework.logging.utils;

import dravedor.erp.framework.configuration.ConfigurationSection;
import dravedor.erp.framework.core.DravedorEnvironment;
import dravedor.erp.framework.core.ObjectContainer;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 日志任务在一个后台线程上依次执行；是否开启日志由logging-configuration决定
 */
public class SingleThreadExecutorUtils
{
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "dravedor-logging");
        // 不阻止JVM退出
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Reads the section on each call; a missing section, or any value other than true (ignoring
     * case), counts as off.
     */
    public static boolean isLogEnable()
    {
        ConfigurationSection section = ObjectContainer.getInstance(DravedorEnvironment.class).getConfiguration().getSection("logging-configuration");
        return section != null && Boolean.parseBoolean(section.getProperty("dravedor.framework.logging.enable"));
    }

    public static Future<?> submitTask(Runnable task)
    {
        return executor.submit(task);
    }
}
