/*
 * Offers static helpers that check emptiness through Spring's ObjectUtils and merge one bean's
 * non-null properties into another through Spring BeanWrappers.
 */
package com.lc.ibps.base.core.util;

import java.beans.PropertyDescriptor;

import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.util.ObjectUtils;

/**
 * Bean 工具类。
 */
public class BeanUtils {

	/**
	 * null、空字符串、空集合、空 Map 和空数组为空。
	 */
	public static boolean isEmpty(Object o) {
		return ObjectUtils.isEmpty(o);
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * 将 orig 中不为 null 的属性复制到 dest。
	 */
	public static void copyNotNullProperties(Object dest, Object orig) {
		BeanWrapper source = new BeanWrapperImpl(orig);
		BeanWrapper target = new BeanWrapperImpl(dest);
		// Walks the source's descriptors, so a property is copied only if the target also has it
		// and can write it, and a null source value leaves the target's value untouched.
		for (PropertyDescriptor pd : source.getPropertyDescriptors()) {
			String name = pd.getName();
			if (source.isReadableProperty(name) && target.isWritableProperty(name)) {
				Object value = source.getPropertyValue(name);
				if (value != null) {
					target.setPropertyValue(name, value);
				}
			}
		}
	}
}
