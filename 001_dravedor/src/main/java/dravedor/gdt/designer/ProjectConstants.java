/*
 * Supplies the designer's base directory, taken from the platform's dravedor directory, and the
 * build version read from a version.properties resource beside this class.
 */
package dravedor.gdt.designer;

import dravedor.erp.framework.core.FrameworkEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * 设计器的基础路径与版本
 */
public class ProjectConstants {

	/** 基础路径：平台的 dravedor 目录 */
	public static String getBasePath() {
		return FrameworkEnvironment.getDravedorDir().getAbsolutePath();
	}

	/** 版本：构建时写入 version.properties */
	public static String getVersion() {
		Properties properties = new Properties();
		try (InputStream in = ProjectConstants.class.getResourceAsStream("version.properties")) {
			properties.load(in);
		} catch (IOException e) {
			// If the resource cannot be read, the version is empty text rather than an exception,
			// the same result as a missing version key.
			return "";
		}
		return properties.getProperty("version", "");
	}
}
