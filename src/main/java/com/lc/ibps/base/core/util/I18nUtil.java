/*
 * Looks up a message text by key in the messages bundle for the default locale, and throws
 * MissingResourceException if the key is absent.
 */
package com.lc.ibps.base.core.util;

import java.util.ResourceBundle;

/**
 * 国际化消息，读取 classpath 下的 messages.properties。
 */
public class I18nUtil {

	public static String getMessage(String key) {
		return ResourceBundle.getBundle("messages").getString(key);
	}
}
