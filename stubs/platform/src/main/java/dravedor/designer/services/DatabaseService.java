/*
 * Stand-in for the designer server's database service: keeps the H2 database
 * jdbc:h2:file:<home>/db/designer in step with the Table entities. A table is named like its entity
 * and has one column per TableField, both quoted as written in the GOT. Column types: Int and Enum
 * INT, Int64 BIGINT, Real DECIMAL(28,10), Date DATE, Time TIME, DateTime TIMESTAMP, every other type
 * VARCHAR(StringSize of the field, else of the data type it extends, else 255).
 */
package dravedor.designer.services;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;

import dravedor.designer.utils.GOTHelper;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.erp.framework.exception.ERPException;

public class DatabaseService {
	private final String url;

	public DatabaseService(File home) {
		this.url = "jdbc:h2:file:" + new File(home, "db/designer").getAbsolutePath();
	}

	/** Creates the table, or adds the columns it misses. */
	public void syncTable(Element table) {
		String name = quote(table.attributeValue("name"));
		List<String> columns = getColumns(table.attributeValue("name"));
		List<String> defs = new ArrayList<>();
		for (Object o : table.selectNodes("TableFields/TableField")) {
			Element field = (Element) o;
			if (!columns.contains(field.attributeValue("name"))) {
				defs.add(quote(field.attributeValue("name")) + " " + columnType(field));
			}
		}
		if (!columns.isEmpty() && defs.isEmpty()) {
			return;
		}
		try (Connection c = DriverManager.getConnection(url); Statement st = c.createStatement()) {
			if (columns.isEmpty()) {
				st.execute("CREATE TABLE " + name + " (" + String.join(", ", defs) + ")");
			} else {
				for (String def : defs) {
					st.execute("ALTER TABLE " + name + " ADD COLUMN " + def);
				}
			}
		} catch (SQLException e) {
			throw new ERPException("同步数据库表错误：" + table.attributeValue("name"), e);
		}
	}

	/** The columns of the table in their order; empty when there is no such table. */
	public List<String> getColumns(String tableName) {
		List<String> columns = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(url);
				PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
						+ " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ? ORDER BY ORDINAL_POSITION")) {
			ps.setString(1, tableName);
			try (ResultSet rs = ps.executeQuery()) {
				while (rs.next()) {
					columns.add(rs.getString(1));
				}
			}
		} catch (SQLException e) {
			throw new ERPException("读取数据库表错误：" + tableName, e);
		}
		return columns;
	}

	private static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	private static String columnType(Element field) {
		switch (String.valueOf(field.attributeValue("type"))) {
		case "Int":
		case "Enum":
			return "INT";
		case "Int64":
			return "BIGINT";
		case "Real":
			return "DECIMAL(28,10)";
		case "Date":
			return "DATE";
		case "Time":
			return "TIME";
		case "DateTime":
			return "TIMESTAMP";
		default:
			String size = GOTHelper.getPropertyValue(field, "StringSize");
			Element extend = GOTHelper.getProperty(field, "Extends");
			if (size == null && extend != null && extend.attributeValue("refentityid") != null) {
				Element dataType = ObjectContainer.getInstance(GOTService.class).getEntity(extend.attributeValue("refentityid"));
				size = dataType == null ? null : GOTHelper.getPropertyValue(dataType, "StringSize");
			}
			return "VARCHAR(" + (size == null || size.isBlank() ? 255 : Integer.parseInt(size.trim())) + ")";
		}
	}
}
