/*
 * Kinds of change an Item records, split between whole entities and inner nodes.
 */
package dravedor.gdt.designer.service.modify;

/**
 * 修改类型
 */
public enum ModifyType {
	Entity_Add, Entity_Delete, Entity_Rename, Entity_Promote, Entity_Property_Value, Entity_Property_Add, Entity_Property_Delete,
	InnerNode_Add, InnerNode_Delete, InnerNode_Rename, InnerNode_Order, InnerNode_Property_Value, InnerNode_Property_Add,
	InnerNode_Property_Delete
}
