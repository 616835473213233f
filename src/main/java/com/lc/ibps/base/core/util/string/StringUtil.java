/*
 * Thin wrappers over Spring StringUtils: isNotEmpty only needs a length, so " " passes it, while
 * isBlank and isNotBlank look for a non-whitespace character.
 */
package com.lc.ibps.base.core.util.string;

import org.springframework.util.StringUtils;

/**
 * 字符串工具类。
 */
public class StringUtil {

	public static boolean isNotEmpty(String str) {
		return StringUtils.hasLength(str);
	}

	public static boolean isBlank(String str) {
		return !StringUtils.hasText(str);
	}

	public static boolean isNotBlank(String str) {
		return StringUtils.hasText(str);
	}
}
