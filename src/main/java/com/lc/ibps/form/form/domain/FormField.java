/*
 * Writes one FORM_FIELD row through JdbcTemplate. create and update both bind the array that
 * values builds from the current data, while delete takes an id directly. setData must come before
 * create or update, because values reads every column from data.
 */
package com.lc.ibps.form.form.domain;

import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.form.form.persistence.entity.FormFieldPo;

/**
 * 表单字段领域对象：按 setData 的数据增、改，按主键删除 FORM_FIELD 记录。
 */
public class FormField {
	private final JdbcTemplate jdbcTemplate;
	private FormFieldPo data;

	public FormField(JdbcTemplate jdbcTemplate) {
		this.jdbcTemplate = jdbcTemplate;
	}

	public void setData(FormFieldPo data) {
		this.data = data;
	}

	public void create() {
		jdbcTemplate.update("INSERT INTO FORM_FIELD (FORM_ID_, NAME_, LABEL_, DESC_, FIELD_TYPE_, FIELD_OPTIONS_, SN_, PARENT_ID_, ID_) "
				+ "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", values());
	}

	public void update() {
		jdbcTemplate.update("UPDATE FORM_FIELD SET FORM_ID_ = ?, NAME_ = ?, LABEL_ = ?, DESC_ = ?, FIELD_TYPE_ = ?, FIELD_OPTIONS_ = ?, "
				+ "SN_ = ?, PARENT_ID_ = ? WHERE ID_ = ?", values());
	}

	public void delete(String id) {
		jdbcTemplate.update("DELETE FROM FORM_FIELD WHERE ID_ = ?", id);
	}

	/**
	 * The order matches both statements: ID_ comes last, so it is the inserted key in create and
	 * the WHERE argument in update.
	 */
	private Object[] values() {
		return new Object[] { data.getFormId(), data.getName(), data.getLabel(), data.getDesc(), data.getFieldType(),
				data.getFieldOptions(), data.getSn(), data.getParentId(), data.getId() };
	}
}
