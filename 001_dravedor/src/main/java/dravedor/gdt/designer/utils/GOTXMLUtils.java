package dravedor.gdt.designer.utils;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * GOT节点XML的生成工具
 */
public class GOTXMLUtils {

	/**
	 * 生成表单数据源字段节点，其Field属性引用表的字段
	 *
	 * @param name         字段名称
	 * @param id           内部Id
	 * @param createdLayer 创建层（也作修改层）
	 * @param type         字段类型
	 * @param refEntityId  引用的表Id
	 * @param refInnerId   引用的表字段Id
	 * @param fieldValue   Field属性值
	 * @return 节点XML
	 */
	public static String createFormDataSourceField(String name, String id, String createdLayer, String type, String refEntityId,
			String refInnerId, String fieldValue) {
		Element field = DocumentHelper.createElement("FormDataSourceField");
		field.addAttribute("id", id);
		field.addAttribute("name", name);
		field.addAttribute("type", type);
		field.addAttribute("createdLayer", createdLayer);
		field.addAttribute("modifiedLayer", createdLayer);
		Element property = field.addElement("Properties").addElement("Property");
		property.addAttribute("refentityid", refEntityId);
		property.addAttribute("refinnerid", refInnerId);
		property.addElement("Name").setText("Field");
		property.addElement("Value").setText(fieldValue);
		return field.asXML();
	}
}
