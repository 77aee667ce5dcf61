/*
 * Rank given to each modify item; Cannot items stay unchecked.
 */
package dravedor.gdt.designer.service.modify;

/**
 * 修改等级：Must必须升级（默认选中），Notify仅提示，Cannot无法升级
 */
public enum ModifyLevel {
	Must, Notify, Cannot
}
