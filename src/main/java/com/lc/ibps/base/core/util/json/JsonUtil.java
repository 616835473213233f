/*
 * Provides getters over a json-lib JSONObject that never throw for absent data, all going through
 * the private has check, plus an emptiness test that accepts a null array.
 */
package com.lc.ibps.base.core.util.json;

import net.sf.json.JSONArray;
import net.sf.json.JSONNull;
import net.sf.json.JSONObject;

/**
 * JSON 工具类：对象为 null、键不存在或值为 JSON null 时取值返回 null。
 */
public class JsonUtil {

	/**
	 * The JSONNull test is needed because json-lib stores a JSON null as a JSONNull instance,
	 * which containsKey alone would accept.
	 */
	private static boolean has(JSONObject obj, String key) {
		return obj != null && obj.containsKey(key) && !(obj.get(key) instanceof JSONNull);
	}

	public static JSONArray getJSONArray(JSONObject obj, String key) {
		return has(obj, key) ? obj.getJSONArray(key) : null;
	}

	public static JSONObject getJSONobject(JSONObject obj, String key) {
		return has(obj, key) ? obj.getJSONObject(key) : null;
	}

	public static String getString(JSONObject obj, String key) {
		return has(obj, key) ? obj.getString(key) : null;
	}

	public static boolean isEmpty(JSONArray array) {
		return array == null || array.isEmpty();
	}
}
