/*
 * Enumerates input field types, mapping each constant to the string key stored for it.
 */
package com.lc.ibps.api.bo.constants;

/**
 * 输入类字段类型，key 为库中存储的 FIELD_TYPE_。
 */
public enum FieldType {
	TABLE("table");

	private final String key;

	FieldType(String key) {
		this.key = key;
	}

	public String key() {
		return key;
	}
}
