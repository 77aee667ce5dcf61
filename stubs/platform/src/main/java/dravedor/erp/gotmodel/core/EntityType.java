/*
 * Stand-in for the runtime GOT model's entity kinds; an entity file's root element is named
 * after its kind.
 */
package dravedor.erp.gotmodel.core;

import java.util.Arrays;
import java.util.stream.Stream;

public enum EntityType {
	Enum, DataType, Table, Form, MenuItem, Menu, Report, Class;

	public static Stream<EntityType> stream() {
		return Arrays.stream(values());
	}
}
