/*
 * Parses a whole XML byte array with VTD-XML, namespace-unaware; malformed input raises
 * ParseException.
 */
package dravedor.gdt.designer.utils;

import com.ximpleware.ParseException;
import com.ximpleware.VTDGen;
import com.ximpleware.VTDNav;

/**
 * VTD工具
 */
public class VTDUtils {

	/**
	 * 解析XML字节（无命名空间）
	 */
	public static VTDNav parseXML(byte[] xml) throws ParseException {
		VTDGen gen = new VTDGen();
		gen.setDoc(xml);
		gen.parse(false);
		return gen.getNav();
	}
}
