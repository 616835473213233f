/*
 * Reads FORM_FIELD rows into FormFieldPo objects and creates FormField instances that share the
 * injected JdbcTemplate for writes. query turns a DefaultQueryFilter into SQL with bound
 * placeholders, and get fetches one row by id. A per-thread flag, set by setForUpdate and cleared
 * by removeForUpdate, makes get append FOR UPDATE.
 */
package com.lc.ibps.form.form.repository;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Repository;

import com.lc.ibps.base.db.model.DefaultQueryFilter;
import com.lc.ibps.form.form.domain.FormField;
import com.lc.ibps.form.form.persistence.entity.FormFieldPo;

/**
 * 表单字段仓库：查询 FORM_FIELD，创建领域对象。
 */
@Repository
public class FormFieldRepository {
	private static final String SELECT = "SELECT ID_, FORM_ID_, NAME_, LABEL_, DESC_, FIELD_TYPE_, FIELD_OPTIONS_, SN_, PARENT_ID_ FROM FORM_FIELD";
	/** 当前线程的 get 是否加行锁 */
	private static final ThreadLocal<Boolean> FOR_UPDATE = new ThreadLocal<Boolean>();

	@Resource
	private JdbcTemplate jdbcTemplate;

	public List<FormFieldPo> query(DefaultQueryFilter queryFilter) {
		StringBuilder sql = new StringBuilder(SELECT);
		List<Object> params = new ArrayList<Object>();
		// The first condition starts with WHERE; after join is reassigned below, each later
		// condition starts with AND.
		String join = " WHERE ";
		for (DefaultQueryFilter.Filter filter : queryFilter.getFilters()) {
			switch (filter.op) {
			case IN:
				// An IN filter must carry a Collection; two values become "column IN (?, ?)", and
				// both values are bound in that order.
				Collection<?> values = (Collection<?>) filter.value;
				sql.append(join).append(filter.column).append(" IN (").append(String.join(", ", Collections.nCopies(values.size(), "?"))).append(")");
				params.addAll(values);
				break;
			}
			join = " AND ";
		}
		DefaultQueryFilter.Page page = queryFilter.getPage();
		if (page != null) {
			// The limit is bound before the offset to match the placeholder order; a null page
			// leaves out the clause, so every matching row is returned.
			sql.append(" LIMIT ? OFFSET ?");
			params.add(page.limit);
			params.add(page.offset);
		}
		return jdbcTemplate.query(sql.toString(), FormFieldRepository::map, params.toArray());
	}

	/**
	 * @return 不存在时为 null
	 */
	public FormFieldPo get(String id) {
		// Only a thread that called setForUpdate gets FOR UPDATE, and it keeps getting it on each
		// later get until that thread calls removeForUpdate.
		String sql = SELECT + " WHERE ID_ = ?" + (Boolean.TRUE.equals(FOR_UPDATE.get()) ? " FOR UPDATE" : "");
		List<FormFieldPo> list = jdbcTemplate.query(sql, FormFieldRepository::map, id);
		return list.isEmpty() ? null : list.get(0);
	}

	public FormField newInstance() {
		return new FormField(jdbcTemplate);
	}

	public void setForUpdate() {
		FOR_UPDATE.set(Boolean.TRUE);
	}

	public void removeForUpdate() {
		FOR_UPDATE.remove();
	}

	private static FormFieldPo map(ResultSet rs, int rowNum) throws SQLException {
		FormFieldPo po = new FormFieldPo();
		po.setId(rs.getString("ID_"));
		po.setFormId(rs.getString("FORM_ID_"));
		po.setName(rs.getString("NAME_"));
		po.setLabel(rs.getString("LABEL_"));
		po.setDesc(rs.getString("DESC_"));
		po.setFieldType(rs.getString("FIELD_TYPE_"));
		po.setFieldOptions(rs.getString("FIELD_OPTIONS_"));
		// getObject with Integer keeps a NULL SN_ as null, where getInt would give 0.
		po.setSn(rs.getObject("SN_", Integer.class));
		po.setParentId(rs.getString("PARENT_ID_"));
		return po;
	}
}
