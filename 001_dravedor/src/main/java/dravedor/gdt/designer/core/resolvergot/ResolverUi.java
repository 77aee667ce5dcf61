/*
 * Keeps the resolver schema as a static element loaded by init from ResolverService. getResolver
 * returns null until init succeeds, and creating a ResolverUi resets it to null.
 */
package dravedor.gdt.designer.core.resolvergot;

import dravedor.designer.services.ResolverService;
import dravedor.erp.framework.core.ObjectContainer;
import dravedor.gdt.designer.core.toolsgot.GOTXMLHelper;
import dravedor.gdt.designer.core.toolsgot.Macros;

import info.dravedor.got.util.GOTMessageDialog;

import org.dom4j.Element;

public class ResolverUi {
	private static Element _resolver = null;

	public static Element getResolver() {
		return _resolver;
	}

	public ResolverUi() {
		_resolver = null;
	}

	public static void init() {
		String xml = ObjectContainer.getInstance(ResolverService.class).getSchemas();
		// A reply that begins with Macros.INFO_FALSE is a failure. The reply must be at least five
		// characters long.
		if (xml.substring(0, 5).equals(Macros.INFO_FALSE)) {
			GOTMessageDialog.alert("解析器调用失败");
		} else {
			_resolver = GOTXMLHelper.createElementByXMLString(xml);
		}
	}
}
