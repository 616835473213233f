/*
 * Enumerates layout field types as constants whose key() returns the lowercase string stored for
 * that type, so GRID gives grid.
 */
package com.lc.ibps.api.bo.constants;

/**
 * 非输入类（布局）字段类型，key 为库中存储的 FIELD_TYPE_。
 */
public enum FieldTypeNonInput {
	GRID("grid"),
	TABS("tabs"),
	STEPS("steps"),
	COLLAPSE("collapse"),
	FIELDSET("fieldset"),
	CARD("card");

	private final String key;

	FieldTypeNonInput(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}
}
