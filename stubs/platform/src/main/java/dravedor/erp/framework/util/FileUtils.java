/*
 * Stand-in for the ERP platform's file helpers: XML text to a dom4j document, a file to text.
 */
package dravedor.erp.framework.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;

import dravedor.erp.framework.exception.ERPException;

public class FileUtils {

	public static Document parseStringToDocument(String xml) {
		try {
			return DocumentHelper.parseText(xml);
		} catch (DocumentException e) {
			throw new ERPException("XML解析错误：" + e.getMessage(), e);
		}
	}

	public static String readFileToString(File file, Charset charset) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), charset);
	}
}
