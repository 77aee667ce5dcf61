/*
 * Holds the command names for the resolver context menu. Each value is the constant's name after
 * ContextMenu_; for example, ContextMenu_ShowXML is "ShowXML".
 */
package dravedor.gdt.designer.core.resolvergot;

public class ResolverConstants {
	public static final String ContextMenu_New = "New";
	public static final String ContextMenu_Save = "Save";
	public static final String ContextMenu_Delete = "Delete";
	public static final String ContextMenu_Sync = "Sync";
	public static final String ContextMenu_Restore = "Restore";
	public static final String ContextMenu_Duplicate = "Duplicate";
	public static final String ContextMenu_NewWindow="NewWindow";//在新窗口打开
	public static final String ContextMenu_ShowXML = "ShowXML";//显示XML
	
}
