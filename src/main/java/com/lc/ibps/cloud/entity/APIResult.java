/*
 * Holds a response's state code, message, failure cause and typed payload, with the payload
 * readable through a getter only; GenericProvider.setExceptionResult sets the three error fields
 * together.
 */
package com.lc.ibps.cloud.entity;

/**
 * 接口返回结果。
 */
public class APIResult<T> {
	/** 默认成功 */
	private int state = 200;
	private String message;
	private String cause;
	private T data;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getCause() {
		return cause;
	}

	public void setCause(String cause) {
		this.cause = cause;
	}

	public T getData() {
		return data;
	}
}
