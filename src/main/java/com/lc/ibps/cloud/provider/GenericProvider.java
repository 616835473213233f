/*
 * Base for providers that gives each subclass a logger named after its runtime class, plus one
 * step that copies an exception into an APIResult's state, message and cause and then logs it.
 */
package com.lc.ibps.cloud.provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.lc.ibps.cloud.entity.APIResult;

/**
 * 服务提供者基类。
 */
public abstract class GenericProvider {
	protected final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 将异常写入返回结果并记录日志。
	 */
	protected void setExceptionResult(APIResult<?> result, int state, String message, Exception e) {
		result.setState(state);
		result.setMessage(message);
		result.setCause(e.getMessage());
		logger.error(message, e);
	}
}
