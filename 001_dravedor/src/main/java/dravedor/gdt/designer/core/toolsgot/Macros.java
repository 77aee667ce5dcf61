/*
 * Holds the designer's user-facing message texts and a few fixed strings as public static fields.
 * Each message goes through ML.convert once, when the class initializes, and ML.convert currently
 * returns it unchanged.
 */
package dravedor.gdt.designer.core.toolsgot;

/**
 *
 * 宏变量
 */
public class Macros {

	//错误信息
	public static String ERROR_VALUE_UNLAWFUL=ML.convert("值非法");//值非法
	public static String WARNING_DATA_INVALID=ML.convert("数据已失效");//数据已失效
	public static String WARNING_NODE_UNSELECTED=ML.convert("请选中节点再进行操作");//请选中节点再进行操作
	public static String ERROR_VALUE_NONUNIQUE=ML.convert("重名验证未通过");//重名验证未通过
	public static String ERROR_VALUE_VALUENOTINLIST=ML.convert("值不在列表中");//值不在列表中
	public static String INFO_VALUE_MODIFIEDSUCCESS=ML.convert("修改成功");//修改成功
	public static String INFO_VALUE_NOTCHANGED=ML.convert("值未改变");//值未改变
	public static String WARNING_DATA_UNSAVED=ML.convert("数据未保存");
	public static String WARNING_VERSION_ZERO=ML.convert("当前数据未进行过保存，无法进行恢复操作");
	public static String WARNING_PROPERTIES_INVALID=ML.convert("属性值存在错误");
	public static String ERROR_PROPERTIES_NULL=ML.convert("不能为空");
	public static String ERROR_DRAG_COMPONENT=ML.convert("不允许拖入Component类型的节点");

	/**
	 * These three values and INFO_ERROR are plain literals that never go through ML.convert, so a
	 * later change to the conversion would not reach them.
	 */
	public static String INFO_TRUE="true";
	public static String INFO_FALSE="false";
	public static String INFO_ERROR="Error";
	public static String INFO_OPR_SUCCESS=ML.convert("操作成功");
	public static String INFO_OPR_FAIL=ML.convert("操作失败");
	public static String INFO_OPR_NOT_ALLOW=ML.convert("该节点不允许被编辑");
	public static String INFO_OPR_LAYERLOCK_NOT_ALLOW=ML.convert("该节点已被下层锁定 不能编辑");
	public static String INFO_OPR_LAYERBINARAY_NOT_ALLOW=ML.convert("该层为二进制层 不允许编辑");
}
