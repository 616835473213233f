/*
 * Parses a JSON object string into a Map with one shared ObjectMapper, and passes malformed input
 * to the caller as a JsonProcessingException.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jackson 工具类。
 */
public class JacksonUtil {
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@SuppressWarnings("unchecked")
	public static Map<String, Object> toMap(String json) throws JsonProcessingException {
		return MAPPER.readValue(json, Map.class);
	}
}
