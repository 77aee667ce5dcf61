/*
 * Stand-in for the ERP platform's object container: one instance per type, registered by the
 * code that starts a part, or made on first request when the type is a concrete class.
 */
package dravedor.erp.framework.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectContainer {
	private static final Map<Class<?>, Object> instances = new ConcurrentHashMap<>();

	public static <T> T getInstance(Class<T> type) {
		return type.cast(instances.computeIfAbsent(type, t -> {
			try {
				return t.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("No instance registered for " + t.getName(), e);
			}
		}));
	}

	public static <T> void register(Class<T> type, T instance) {
		instances.put(type, instance);
	}

	public static void remove(Class<?> type) {
		instances.remove(type);
	}
}
