/*
 * Looks up the JDTService published in the org.eclipse.jdt.ui bundle's context, and runs submitted
 * tasks on one background thread that starts when the class loads.
 */
package dravedor.gdt.designer.handler;

import dravedor.gdt.osgi.JDTService;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;

/**
 * JDTService接口的代理类
 */
public class JDTHandler {

	private static final Logger log = Logger.getLogger(JDTHandler.class);

	private static final BlockingDeque<Runnable> tasks = new LinkedBlockingDeque<Runnable>();

	static {
		new Thread(() -> {
			while (true) {
				try {
					// takeLast blocks until a task exists; since asyncTask adds at the front,
					// tasks run oldest first, one at a time, and a failing task is logged without
					// stopping the loop.
					tasks.takeLast().run();
				} catch (Throwable e) {
					log.warn("JDT Service异步任务执行错误", e);
				}
			}
		}, "JDT Service Async Task").start();
	}

	public static JDTService getServer() {
		try {
			Bundle jdtBundle = Platform.getBundle("org.eclipse.jdt.ui");
			ServiceReference<JDTService> serviceReference = jdtBundle.getBundleContext()
					.getServiceReference(JDTService.class);
			return jdtBundle.getBundleContext().getService(serviceReference);
		} catch (Throwable e) {
			// Any failure in the lookup, such as a missing bundle, is rethrown as a
			// RuntimeException.
			throw new RuntimeException("获取JDTService服务时出现异常", e);
		}
	}

	public static boolean asyncTask(Runnable runnable) {
		// A call made while 129 or more tasks are waiting is refused and returns false.
		if (tasks.size() > 128) {
			log.warn("JDT Service ASync Task任务过多, 拒绝执行");
			return false;
		}
		return tasks.offerFirst(runnable);
	}

}
