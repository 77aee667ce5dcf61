/*
 * Holds process-wide designer settings as public static, non-final fields: a user account string
 * that starts empty, three display switches, and imgNames, one string naming the icon image files.
 * Any code can read or overwrite these values at any time, and nothing here validates or
 * synchronizes them, so every reader sees whatever was last assigned.
 */
package info.dravedor.got.util;

/**
 * resolver 设置
 *
 */
public class GOTUtil {	
	//用户帐号	
	public static String account = "";
	//是否以标签显示节点名称
	public static boolean button_label = false;
	//是否还原文本框
	public static boolean button_text = true;
	//是否自动添加前置Code
	public static boolean button_pre = true;
	
	/**
	 * The names are joined with + and no separator, so the field is one long string that begins
	 * "Abstract.jpgAbstract.png". A name can only be found in it with a substring search such as
	 * contains or indexOf. Such a search also matches text that spans the end of one name and the
	 * start of the next. Adding an icon means appending another literal, and the order of the
	 * literals does not change the result of a contains check.
	 */
	public static String imgNames = "Abstract.jpg"
		+ "Abstract.png"
		+ "BooleanType.png"
		+ "BooleanTypeUnsaved.png"
		+ "ComponentType.png"
		+ "ComponentTypeUnsaved.png"
		
		+ "DataDictionary.png"
		
		+ "DataType.png"
		+ "DataTypeRelation.png"
		+ "DataTypeRelationItemNormal.png"
		
		+ "DataTypes.png"
		+ "DateType.png"
		+ "DateTypeUnSaved.png"
		+ "DecimalType.png"
		+ "DecimalTypeUnsaved.png"
		
		+ "Default..png"
		+ "Default.png"
		+ "DefaultUnsaved.png"
		
		+ "Entity.jpg"
		+ "Entity.png"
		+ "Enum.jpg"
		+ "Enum.png"
		+ "EnumItem.png"
		+ "Enums.gif"
		+ "Enums.png"
		+ "EnumType.png"
		+ "EnumTypeUnsaved.png"
		+ "EnumUnsaved.png"
		
		+ "Form.png"
		+ "FormDataSource.png"
		+ "FormDataSourceField.png"
		+ "FormDataSourceFieldComponent.png"
		+ "FormDataSourceFieldGroup.png"
		+ "FormDataSourceFieldGroups.png"
		+ "FormDataSourceFields.png"
		+ "FormDataSourceRelation.png"
		+ "FormDataSourceRelationItemFixed.png"
		+ "FormDataSourceRelationItemNormal.png"
		+ "FormDataSourceRelationItemRelatedFixed.png"
		+ "FormDataSources.png"
		+ "FormDesign.png"
		+ "FormItemBoolean.png"
		+ "FormItemButton.png"
		+ "FormItemButtonGroup.png"
		+ "FormItemButtonMenu.png"
		+ "FormItemDataGrid.png"
		+ "FormItemDate.png"
		+ "FormItemDecimal.png"
		+ "FormItemDividedBox.png"
		+ "FormItemEnum.png"
		+ "FormItemFieldGroup.png"
		+ "FormItemGroup.png"
		+ "FormItemImage.png"
		+ "FormItemLong.png"
		+ "FormItemMenuItemButton.png"
		+ "FormItemPlugin.png"
		+ "FormItemString.png"
		+ "FormItemTab.png"
		+ "FormItemTabPage.png"
		+ "FormItemText.png"
		+ "FormItemTime.png"
		+ "Forms.png"
		+ "FormUnsaved.png"
		+ "GOT.png"
		+ "Inner.jpg"
		+ "Inner.png"
		+ "LongType.png"
		+ "LongTypeUnSaved.png"
		
		+ "Maps.png"
		+ "Menu.png"
		+ "MenuItem.png"
		+ "MenuItems.png"
		+ "MenuItemUnsaved.png"
		+ "MenuRefMenu.png"
		+ "MenuRefMenuItem.png"
		+ "Menus.png"
		+ "MenuSeperator.png"
		+ "MenuSub.png"
		+ "MenuUnsaved.png"
		+ "onedit.jpg"
		+ "onedit.png"
		+ "Outer.gif"
		+ "Outer.png"
		+ "Queries.png"
		+ "QuerieTable.png"
		+ "QueryAggregation.png"
		+ "QueryAggregations.png"
		+ "QueryField.png"
		+ "QueryFields.png"
		+ "QueryGroupBy.png"
		+ "QueryGroupByItem.png"
		+ "QueryJoins.png"
		+ "QueryOrderBy.png"
		+ "QueryOrderByItem.png"
		+ "QueryRelation.png"
		+ "QueryWhere.png"
		+ "QueryWhereItem.png"
		+ "Ref.png"
		+ "RelatedFixed.png"
		+ "relation.png"
		+ "relationItem.png"
		+ "Report.png"
		+ "ReportField.png"
		+ "ReportFields.png"
		+ "Reports.png"
		+ "ReportUnsaved.png"
		+ "ResolverIcons."
		+ "asStringType.png"
		+ "StringTypeUnSaved.png"
		+ "Table.png"
		+ "TableField.png"
		+ "TableFieldComponent.png"
		
		+ "TableFieldGroupAutoLookup.png"
		+ "TableFieldGroupAutoReport.png"
		
		+ "TableFieldGroupItem.png"
		
		+ "TableFieldGroupRecordCM.png"
		
		+ "TableFieldGroups.png"
		+ "TableFields.png"
		+ "TableIndex.png"
		+ "TableIndexes.png"
		+ "TableIndexItem.png"
		+ "TableRelation.png"
		+ "TableRelationItemFixed.png"
		+ "TableRelationItemNormal.png"
		+ "TableRelationItemRelatedFixed.png"
		+ "TableRelations.png"
		+ "Tables.png"
		+ "TableUnsaved.png"
		+ "TimeType.png"
		+ "TimeTypeUnsaved.png"
		
		+ "FormDataSourceGroupBy.png"
		+ "FormDataSourceAggregation.png";
}
