/*
 * Converts a Map into an org.json JSONObject, recursing through nested maps and iterables via
 * wrap. toJSON stores each value under its key's toString text. wrap passes JSON types, boxed
 * primitives and strings through, turns iterables into JSONArrays and maps into nested objects. It
 * uses toString for objects whose package name starts with a decoded prefix and maps anything else
 * to null.
 */
package com.selnofen.core.util;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {

	public static JSONObject toJSON(Map map) throws JSONException, OutOfMemoryError {
		JSONObject jSONObject = new JSONObject();
		Iterator it = map.keySet().iterator();
		while (it.hasNext()) {
			int i = stateIndex + 73;
			stateSaved = i % 128;
			Object next = it.next();
			// A null key throws NullPointerException, keys with equal toString text keep only the
			// later value, and a null wrapped value removes the key rather than storing it.
			jSONObject.put(next.toString(), wrap(map.get(next)));
		}
		int i2 = stateIndex + 33;
		stateSaved = i2 % 128;
		Object obj = null;
		if (i2 % 2 == 0) {
			obj.hashCode();
		}
		return jSONObject;
	}

	private static Object wrap(Object obj) {
		if (obj == null) {
			return null;
		}
		if (obj instanceof JSONArray) {
			return obj;
		}
		int i = stateIndex + 5;
		stateSaved = i % 128;
		// equals(null) is true for JSONObject.NULL, so that marker passes through as JSON null.
		if ((obj instanceof JSONObject) || obj.equals(null)) {
			return obj;
		}
		try {
			if (obj instanceof Iterable) {
				JSONArray jSONArray = new JSONArray();
				for (Object obj3 : (Iterable) obj) {
					// Unsupported elements become null entries, so element positions in the array
					// match the source order.
					jSONArray.put(wrap(obj3));
				}
				return jSONArray;
			}
			if (obj instanceof Map) {
				return toJSON((Map) obj);
			}
		} catch (Exception unused) {
			return null;
		}
		if ((obj instanceof Boolean) || (obj instanceof Byte) || (obj instanceof Character) || (obj instanceof Double) || (obj instanceof Float)) {
			return obj;
		}
		int i2 = stateIndex + 69;
		stateSaved = i2 % 128;
		if (i2 % 2 == 0) {
			// Always throws an ArithmeticException.
			int i3 = 56 / 0;
		}
		if ((obj instanceof Integer) || (obj instanceof Long) || (obj instanceof Short) || (obj instanceof String)) {
			return obj;
		}
		try {
			// getPackage may return null, and the resulting NullPointerException is caught below.
			if (obj.getClass().getPackage().getName().startsWith(decodeString(5, '\ufe9d', 0).intern())) {
				return obj.toString();
			}
		} catch (Exception unused) {
			// Unresolvable values are mapped to null below.
		}
		return null;
	}
	private static int stateIndex = 0;

	private static char[] cipherChars = {};
	private static long cipherKey = -4936794779592884501L;
	private static int stateSaved = 1;

	// Decodes an obfuscated string from the cipher table.
	private static String decodeString(int length, char offset, int index) {
		int i = stateIndex + 17;
		stateSaved = i % 128;
		char[] chars = new char[length];
		int i2 = i % 2 == 0 ? 1 : 0;
		while (true) {
			if (i2 >= length) {
				return new String(chars);
			}
			// Same character formula as in ContextHelper: table entry XOR position times cipherKey
			// XOR offset, truncated to a char.
			chars[i2] = (char) ((cipherChars[index + i2] ^ (i2 * cipherKey)) ^ offset);
			i2++;
			int i3 = stateSaved + 121;
			stateIndex = i3 % 128;
		}
	}
}
