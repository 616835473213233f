/*
 * Plain mutable record of one FORM_FIELD row; fieldOptions is kept as raw text and only parsed on
 * request.
 */
package com.lc.ibps.form.form.persistence.entity;

import net.sf.json.JSONObject;

/**
 * 表单字段，对应表 FORM_FIELD。
 */
public class FormFieldPo {
	private String id;
	private String formId;
	private String name;
	private String label;
	private String desc;
	private String fieldType;
	private String fieldOptions;
	/**
	 * Boxed so that a NULL SN_ column stays null instead of 0; the repository reads it with
	 * getObject.
	 */
	private Integer sn;
	private String parentId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getFormId() {
		return formId;
	}

	public void setFormId(String formId) {
		this.formId = formId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public String getFieldOptions() {
		return fieldOptions;
	}

	public void setFieldOptions(String fieldOptions) {
		this.fieldOptions = fieldOptions;
	}

	public Integer getSn() {
		return sn;
	}

	public void setSn(Integer sn) {
		this.sn = sn;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	/**
	 * Parses the stored text on every call, so changes to the returned object are not kept unless
	 * they are passed back through setFieldOptions; text that isn't a JSON object, such as "not
	 * json", makes json-lib throw a JSONException.
	 */
	public JSONObject getFieldOptionsJSON() {
		return JSONObject.fromObject(fieldOptions);
	}
}
