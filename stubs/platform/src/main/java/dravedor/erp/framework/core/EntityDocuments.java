/*
 * Stand-in helper of the ERP platform's layer definitions: reads a definition file and the entity
 * files of a layer, solution, plugin or extension folder (<dir>/<EntityType>/<entity name>.xml).
 */
package dravedor.erp.framework.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.Element;

import dravedor.erp.framework.exception.ERPException;
import dravedor.erp.framework.util.FileUtils;
import dravedor.erp.gotmodel.core.EntityType;

public class EntityDocuments {

	/** The root element of an XML file; IOException when it is missing or not well-formed. */
	public static Element readRoot(File file) throws IOException {
		try {
			return FileUtils.parseStringToDocument(FileUtils.readFileToString(file, StandardCharsets.UTF_8))
					.getRootElement();
		} catch (ERPException e) {
			throw new IOException(file.getAbsolutePath() + ": " + e.getMessage(), e);
		}
	}

	/** Entity id to XML text of every entity file of one type under dir. */
	public static Map<String, String> read(File dir, EntityType type) {
		Map<String, String> documents = new TreeMap<>();
		File[] files = new File(dir, type.name()).listFiles((d, n) -> n.endsWith(".xml"));
		if (files == null) {
			return documents;
		}
		Arrays.sort(files);
		for (File file : files) {
			try {
				String xml = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
				documents.put(FileUtils.parseStringToDocument(xml).getRootElement().attributeValue("id"), xml);
			} catch (IOException | ERPException e) {
				throw new ERPException("读取实体文件错误：" + file.getAbsolutePath(), e);
			}
		}
		return documents;
	}

	/** The entity file of that type and name under dir, or null. */
	public static File file(File dir, EntityType type, String entityName) {
		File file = new File(new File(dir, type.name()), entityName + ".xml");
		return file.isFile() ? file : null;
	}

	/** The folder of the project's Java sources, <home>/Project/Server/LayerProject. */
	public static File projectDir() {
		return new File(FrameworkEnvironment.getDravedorDir(), "Project/Server/LayerProject");
	}

	/** The layers folder of the home, <home>/layers. */
	public static File layersDir() {
		return new File(FrameworkEnvironment.getDravedorDir(), "layers");
	}
}
