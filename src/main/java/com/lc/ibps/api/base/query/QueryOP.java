package com.lc.ibps.api.base.query;

/**
 * 查询条件的比较方式。
 */
public enum QueryOP {
	/** 列值在给定列表中 */
	IN
}
