/*
 * Holds two lookup tables built once when the class initializes. fromToMap is keyed by strings
 * that join a source type name and a target type name with no separator, and its values are
 * "true", "false", "ref" or null. AttachmentFileTypeMap turns a FILE_TYPE_ constant name into one
 * MIME type or a comma-separated list of them. Both are public static HashMaps filled by two
 * static blocks that run in textual order, and class initialization finishes both blocks before
 * any other code can read the fields.
 */
package info.dravedor.got.util;

import java.util.HashMap;
import java.util.Map;

/**
 * from to 映射
 *
 */
public class FromToMapping {
	/**
	 * The field is public and not final, so any code can reassign it or change entries later; the
	 * static block only sets its starting contents. Values are strings, not booleans, so a check
	 * must compare them, as in "true".equals(fromToMap.get(key)).
	 */
	public static Map<String, String> fromToMap = null;
	/**
	 * Filled by the second static block, independently of fromToMap; the same public, non-final
	 * access applies.
	 */
	public static Map<String, String> AttachmentFileTypeMap = null;
	static {
		fromToMap = new HashMap<String, String>();
		// Each key is the two type names joined directly: "EnumItem" plus "EnumItem" gives
		// "EnumItemEnumItem", and "TableField" plus "TableIndexItem" gives
		// "TableFieldTableIndexItem". A lookup must build the key the same way, with matching case
		// and no separator.
		fromToMap.put("EnumItemEnumItem", "true");
		fromToMap.put("DataTypeArrayItemDataTypeArrayItem", "true");
		fromToMap.put("TableFieldTableField", "false");
		fromToMap.put("MapFieldMapField", "false");
		fromToMap.put("TableFieldTableFields", "false");
		// "ref" is a third value beside "true" and "false", so values cannot be read as booleans;
		// Boolean.parseBoolean would turn "ref" into false.
		fromToMap.put("TableIndexItemTableIndexItem", "ref");
		fromToMap.put("TableFieldGroupItemTableFieldGroupItem", "ref");
		fromToMap.put("TableFieldGroupTableFieldGroup", "true");	
		fromToMap.put("TableRelationItemTableRelationItem", "ref");
		fromToMap.put("EnumTableField", "false");
		fromToMap.put("EnumTableFields", "false");
		fromToMap.put("DataTypeTableField", "false");
		fromToMap.put("DataTypeTableFields", "false");
		fromToMap.put("DataTypeMapField", "false");
		fromToMap.put("DataTypeMapFields", "false");
		fromToMap.put("TableFieldTableIndexItem", "true");
		fromToMap.put("TableFieldTableIndex", "true");
		fromToMap.put("DataTypeArrayItemTableIndex", "false");
		fromToMap.put("TableFieldTableFieldGroupItem", "true");
		fromToMap.put("TableFieldTableFieldGroup", "true");	
		fromToMap.put("TableFieldDataType", "false");
		fromToMap.put("TableFieldDataTypes", "false");
		fromToMap.put("TableForm", "false");
		fromToMap.put("TableForms", "false");		
		fromToMap.put("MenuMenu", "false");
		fromToMap.put("MenuMenuRefMenu", "false");
		fromToMap.put("MenuMenuRefMenuItem", "false");
		fromToMap.put("MenuMenuSeperator", "false");
		fromToMap.put("MenuMenuSub", "false");
		fromToMap.put("MenuRefMenuMenuRefMenu", "true");
		
		fromToMap.put("MenuItemMenuSub", "false");
		fromToMap.put("MenuItemMenu", "false");
		fromToMap.put("MenuItemMenuRefMenu", "false");
		fromToMap.put("MenuItemMenuRefMenuItem", "false");
		fromToMap.put("MenuItemMenuSeperator", "false");

		fromToMap.put("TableQuery", "false");
		fromToMap.put("TableQueryTable", "false");
		fromToMap.put("TableFieldQueryField", "false");
		fromToMap.put("TableFieldQueryFields", "false");
		fromToMap.put("TableFieldQueryGroupBy", "false");
		fromToMap.put("TableFieldQueryGroupByItem", "false");
		fromToMap.put("TableFieldQueryOrderBy", "false");
		fromToMap.put("TableFieldQueryOrderByItem", "false");
		fromToMap.put("TableFieldQueryWhere", "false");
		fromToMap.put("TableFieldQueryWhereItem", "false");
		fromToMap.put("TableFieldQueryAggregations", "false");
		fromToMap.put("TableFieldQueryAggregation", "false");
		fromToMap.put("TableQueryJoins", "false");
		fromToMap.put("QueryRelationItemQueryRelationItem", "ref");
		fromToMap.put("QueryFieldQueryField", "ref");
		fromToMap.put("QueryGroupItemQueryGroupItem", "ref");
		fromToMap.put("QueryOrderByItemQueryOrderByItem", "ref");
		fromToMap.put("QueryWhereItemQueryWhereItem", "ref");
		fromToMap.put("QueryAggregationQueryAggregation", "ref");
		
		
		// Putting a key that is already present replaces its value. This key already holds "ref",
		// so the map keeps one entry with the same value.
		fromToMap.put("QueryRelationItemQueryRelationItem", "ref");
		
		fromToMap.put("FormItemFormItem", "true");
		fromToMap.put("FormDataSourceFieldFormItem", "true");
		fromToMap.put("FormDataSourceFieldFormDesign", "true");
		fromToMap.put("FormDataSourceFieldFormDataSourceGroupBy", "true");
		fromToMap.put("FormDataSourceFieldFormDataSourceAggregation", "true");
		fromToMap.put("FormDataSourceGroupByItemFormItem", "true");
		fromToMap.put("FormDataSourceAggregationItemFormItem", "true");
		fromToMap.put("FormDataSourceAggregationItemFormDesign", "true");
		fromToMap.put("FormDataSourceGroupByItemFormDesign", "true");
		fromToMap.put("DataTypeFormItem", "false");
		fromToMap.put("DataTypeFormDesign", "false");
		fromToMap.put("EnumFormDesign", "false");
		fromToMap.put("EnumFormItem", "false");		
		fromToMap.put("FormDataSourceFormDataSource", "true");
		fromToMap.put("FormDataSourceFieldGroupFormDesign", "true");
		fromToMap.put("FormDataSourceFieldGroupFormItem", "true");
		fromToMap.put("FormDataSourceRelationItemFormDataSourceRelationItem", "ref");
		fromToMap.put("FormItemFormDesign", "true");
		
		fromToMap.put("MenuRefMenuItemMenuRefMenuItem", "false");
		fromToMap.put("MenuSeperatorMenuSeperator", "false");
		fromToMap.put("MenuSeperatorMenuRefMenuItem", "false");
		fromToMap.put("MenuRefMenuItemMenuSeperator", "false");
		fromToMap.put("MenuRefMenuItemMenuSub", "false");
		fromToMap.put("MenuSeperatorMenuSub", "false");
		fromToMap.put("MenuSubMenuRefMenuItem", "false");
		fromToMap.put("MenuSubMenuSeperator", "false");
		fromToMap.put("FormMenuItems", "false");
		fromToMap.put("FormMenuItem", "false");
		fromToMap.put("MenuRefMenuItemMenu", "false");				
		fromToMap.put("MenuSeperatorMenu", "false");		
		fromToMap.put("MenuSubMenu", "false");
		fromToMap.put("MenuSubMenuSub", "false");
		fromToMap.put("MenuRefMenuMenu", "false");	
		
		fromToMap.put("MenuItemFormItem", "false");
		fromToMap.put("MenuItemFormDesign", "false");
		
		// These entries store null as the value. HashMap.get returns null both for them and for
		// keys never added, so only containsKey tells "TableFormDataSource" apart from an unknown
		// pair.
		fromToMap.put("TableFormDataSource", null);
		fromToMap.put("TableFormDataSources", null);
		
		fromToMap.put("DataTypeReportField", null);
		fromToMap.put("DataTypeReportFields", null);
		
		
		fromToMap.put("QueryReportQuery", null);
		fromToMap.put("QueryReportQueries", null);
		
		
		fromToMap.put("EnumReportField", null);
		fromToMap.put("EnumReportFields", null);
		
		fromToMap.put("ReportMenuItem", null);
		fromToMap.put("ReportMenuItems", null);
		
		fromToMap.put("ReportFieldReportField", null);
	
	}
	static {
		AttachmentFileTypeMap = new HashMap<String, String>();
		// "*" maps to itself, giving a wildcard entry next to the specific types.
		AttachmentFileTypeMap.put("*", "*");
		AttachmentFileTypeMap.put("FILE_TYPE_JPG", "image/jpeg,image/jpeg,image/jp2");
		AttachmentFileTypeMap.put("FILE_TYPE_PNG", "image/png");
		AttachmentFileTypeMap.put("FILE_TYPE_GIF", "image/gif");
		AttachmentFileTypeMap.put("FILE_TYPE_DOC", "application/msword");
		AttachmentFileTypeMap.put("FILE_TYPE_XLS", "application/vnd.ms-excel");
		AttachmentFileTypeMap.put("FILE_TYPE_XLSX", "application/vnd.ms-excel");
		AttachmentFileTypeMap.put("FILE_TYPE_PPT", "application/vnd.ms-powerpoint");
		AttachmentFileTypeMap.put("FILE_TYPE_MPP", "application/vnd.ms-project");
		AttachmentFileTypeMap.put("FILE_TYPE_PDF", "application/pdf");
		AttachmentFileTypeMap.put("FILE_TYPE_ZIP", "application/zip");
		// Values with several types join them with commas and no spaces, so splitting
		// "text/xml,application/xml" on ',' yields two MIME types.
		AttachmentFileTypeMap.put("FILE_TYPE_XML", "text/xml,application/xml");
		AttachmentFileTypeMap.put("FILE_TYPE_TXT", "text/plain");
		AttachmentFileTypeMap.put("FILE_TYPE_MP3", "audio/mpeg");
		AttachmentFileTypeMap.put("FILE_TYPE_MP4", "audio/mp4,video/mp4");
		AttachmentFileTypeMap.put("FILE_TYPE_CSV", "text/csv");
		AttachmentFileTypeMap.put("FILE_TYPE_DWG", "image/vnd.dwg");
		AttachmentFileTypeMap.put("FILE_TYPE_VISIO", "application/vnd.visio");
	}
}
