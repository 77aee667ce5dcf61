/*
 * Plain bean pairing the GOTProperty at fault with its error text; both stay null until set.
 */
package dravedor.gdt.designer.utils;

import dravedor.gdt.designer.service.node.GOTProperty;

/**
 * 引用关系错误：出错的引用属性及说明
 */
public class RelationError {

	private GOTProperty property;

	private String description;

	public GOTProperty getProperty() {
		return property;
	}

	public void setProperty(GOTProperty property) {
		this.property = property;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
