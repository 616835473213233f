/*
 * Builds a 32-character hex key from a random UUID with its hyphens removed.
 */
package com.lc.ibps.base.framework.id;

import java.util.UUID;

/**
 * 主键生成。
 */
public class UniqueIdUtil {

	public static String getId() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
