/*
 * Collects column conditions and an optional page, which a repository turns into a WHERE clause
 * and a LIMIT/OFFSET; filters keep insertion order, and getFilters returns the live list.
 */
package com.lc.ibps.base.db.model;

import java.util.ArrayList;
import java.util.List;

import com.lc.ibps.api.base.query.QueryOP;

/**
 * 查询过滤器：字段条件和分页，默认只查第一页。
 */
public class DefaultQueryFilter {
	private final List<Filter> filters = new ArrayList<Filter>();
	/**
	 * Defaults to offset 0 and DEFAULT_LIMIT rows, so a query that never calls setPage(null)
	 * returns at most 20 rows.
	 */
	private Page page = new Page(0, Page.DEFAULT_LIMIT);

	public void addFilter(String column, Object value, QueryOP op) {
		filters.add(new Filter(column, value, op));
	}

	public List<Filter> getFilters() {
		return filters;
	}

	/**
	 * @param page 为 null 时不分页
	 */
	public void setPage(Page page) {
		this.page = page;
	}

	public Page getPage() {
		return page;
	}

	public static class Filter {
		public final String column;
		public final Object value;
		public final QueryOP op;

		public Filter(String column, Object value, QueryOP op) {
			this.column = column;
			this.value = value;
			this.op = op;
		}
	}

	public static class Page {
		public static final int DEFAULT_LIMIT = 20;
		public final int offset;
		public final int limit;

		public Page(int offset, int limit) {
			this.offset = offset;
			this.limit = limit;
		}
	}
}
