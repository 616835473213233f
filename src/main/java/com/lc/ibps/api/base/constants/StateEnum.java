/*
 * Enumerates response state codes, each holding a fixed integer that getCode returns.
 */
package com.lc.ibps.api.base.constants;

/**
 * 返回状态码，消息文本在 messages.properties 中以状态码为键。
 */
public enum StateEnum {
	ERROR_FORM(6010000);

	private final int code;

	StateEnum(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
