/*
 * Converts between JSON text and maps, lists and org.json objects. Every parse starts from
 * parseObject or parseArray, which turn any input into an empty object or array instead of
 * failing, so the parse methods always return a non-null result. In the list and map parsers,
 * errors are printed and whatever was collected so far is returned.
 */
package com.bellebex.ultimatefram.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	/**
	 * 解析后台返回的标准结果
	 */
	public static Map<String, Object> parseResponse(Object jsonObject, boolean showError) {
		// Every result has "code" and "data". Code 200 stores the "data" field as a string. Any
		// other code stores "message" and, if showError is set, shows it through UiHandler. Empty
		// input or a missing field stores the string "500" with empty data, while a parsed code is
		// stored as an Integer, so callers comparing code must allow both types.
		Map<String, Object> map = new HashMap<String, Object>();
		JSONObject json = parseObject(jsonObject);
		if (ValueUtils.isJsonObjectEmpty(json)) {
			map.put("code", "500");
			map.put("data", "");
		} else {
			int code;
			try {
				code = json.getInt("code");
				map.put("code", code);
				switch (code) {
				case 200:
					map.put("data", json.getString("data"));
					break;
				default:
					map.put("data", json.getString("message"));
					if (showError) {
						UiHandler.sendMessage(UiHandler.UiMessage.create(null, json.getString("message"), null), 94208);
					}
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				map.put("code", "500");
				map.put("data", "");
			}
		}
		return map;
	}

	public static List<Map<String, Object>> parseListWithKeys(Object jsonObject, String... keys) {
		List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
		JSONArray array = parseArray(jsonObject);
		if (!ValueUtils.isJsonArrayEmpty(array)) {
			try {
				for (int i = 0; i < array.length(); i++) {
					// Each element is cast to an object. Any requested key it lacks maps to "", so
					// every map holds all requested keys in the order given.
					JSONObject json = (JSONObject) array.get(i);
					Map<String, Object> map = new LinkedHashMap<String, Object>();
					for (String key : keys) {
						map.put(key, (json.has(key) ? json.get(key) : ""));
					}
					items.add(map);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return items;
	}

	public static List<String> parseStringList(Object jsonObject) {
		List<String> list = new ArrayList<String>();
		JSONArray array = parseArray(jsonObject);
		if (!ValueUtils.isJsonArrayEmpty(array)) {
			try {
				for (int i = 0; i < array.length(); i++) {
					// Null or empty elements become ""; the rest use toString, so numbers come
					// back as their text.
					list.add(ValueUtils.isAnyEmpty(array.get(i)) ? "" : array.get(i).toString());
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	public static Map<String, Object> parseMapWithKeys(Object jsonObject, String... keys) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		JSONObject json = parseObject(jsonObject);
		if (!ValueUtils.isJsonObjectEmpty(json)) {
			try {
				for (String key : keys) {
					// Same rule as parseListWithKeys, applied to a single object: missing keys map
					// to "".
					map.put(key, (json.has(key) ? json.get(key) : ""));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	public static Map<String, Object> parseMap(Object jsonObject) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		JSONObject json = parseObject(jsonObject);
		if (!ValueUtils.isJsonObjectEmpty(json)) {
			try {
				// Copies every key with its raw value, so nested objects and arrays stay org.json
				// types.
				Iterator<String> keys = json.keys();
				while (keys.hasNext()) {
					String key = keys.next();
					map.put(key, json.get(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return map;
	}

	public static JSONArray toJsonArray(List<Map<String, Object>> map) {
		JSONArray array = new JSONArray();
		if (!ValueUtils.isListEmpty(map)) {
			for (Map<String, Object> m : map) {
				JSONObject object = new JSONObject();
				for (Map.Entry<String, Object> entry : m.entrySet()) {
					try {
						object.put(entry.getKey(), entry.getValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				array.put(object);
			}
		}
		return array;
	}

	public static JSONArray toJsonArray(Object[] objs) {
		JSONArray array = new JSONArray();
		for (Object obj : objs) {
			array.put(obj);
		}
		return array;
	}

	public static JSONArray toJsonArray(Map<?, Map<String, Object>> map) {
		JSONArray array = new JSONArray();
		if (!ValueUtils.isMapEmpty(map)) {
			// The outer map's keys are dropped; only the inner maps become objects, in the outer
			// map's iteration order.
			for (Map.Entry<?, Map<String, Object>> m : map.entrySet()) {
				JSONObject object = new JSONObject();
				for (Map.Entry<String, Object> entry : m.getValue().entrySet()) {
					try {
						object.put(entry.getKey(), entry.getValue());
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				array.put(object);
			}
		}
		return array;
	}

	public static JSONObject toJsonObject(Map<String, Object> map) {
		JSONObject object = new JSONObject();
		if (!ValueUtils.isMapEmpty(map)) {
			for (Map.Entry<String, Object> entry : map.entrySet()) {
				try {
					object.put(entry.getKey(), entry.getValue());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}

	public static JSONObject toJsonObject(String[] keys, Object[] values) {
		JSONObject object = new JSONObject();
		if (keys != null && values != null) {
			// Keys and values are paired by index, so values must be at least as long as keys.
			for (int i = 0; i < keys.length; i++) {
				try {
					object.put(keys[i], values[i]);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return object;
	}

	public static JSONArray parseArray(Object jsonObject) {
		JSONArray array;
		try {
			// Input is turned into text through ValueUtils.toSafeString; text that is not a JSON
			// array yields an empty array.
			array = new JSONArray(ValueUtils.toSafeString(jsonObject));
		} catch (JSONException e) {
			e.printStackTrace();
			array = new JSONArray();
		}
		return array;
	}

	public static JSONArray toJsonArray(JSONObject json) {
		JSONArray array = new JSONArray();
		array.put(json);
		return array;
	}

	public static JSONObject parseObject(Object jsonObject) {
		if (!ValueUtils.isAnyEmpty(jsonObject)) {
			String string = jsonObject.toString();
			// A single leading character with code 65279 is cut off so the text starts at the
			// brace; any parse failure falls through to an empty object.
			if (string.charAt(0) == 65279) {
				string = string.substring(1);
			}
			try {
				return new JSONObject(string);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return new JSONObject();
	}
}
