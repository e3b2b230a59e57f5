package com.lanretec.framework.utils;

import com.lanretec.framework.os.Logger;
import com.lanretec.framework.os.impl.FactoryLogger;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Recursive-descent parser over a single String; each instance keeps a cursor and is used for one
 * parse only.
 */
public class JSONParser {
	static final String LOG_TAG = "JSON";

	public static interface JSONListener {
		public void onObjectOpen();

		public void onObjectClose();

		public void onArrayOpen();

		public void onArrayClose();

		public void onValue(String val);
	}

	public static final int EJSONString = 0;
	public static final int EJSONNumber = 1;
	public static final int EJSONBool = 2;
	public static final int EJSONObject = 3;
	public static final int EJSONArray = 4;
	public static final int EJSONNull = 5;
	static final String TRUE = "true", FALSE = "false", NULL = "null";
	public static final JSONNull Null = new JSONNull();

	private JSONParser(String iData) {
		data = iData;
		pos = 0;
		len = iData.length();
	}

	private String data;
	private int pos, len;

	/**
	 * Expects pos on the opening quote and leaves pos just past the closing quote. Escapes are
	 * decoded piecewise: text up to each backslash is copied, then the escape is translated.
	 */
	private String readString() throws Exception {
		StringBuffer ret = new StringBuffer();
		assertChars("\"");
		int end;
		for (;;) {
			end = data.indexOf('\"', pos);
			int esc = data.indexOf('\\', pos);
			// A backslash before the next quote starts an escape, so an escaped quote is never
			// taken as the end of the string.
			if (esc != -1 && esc <= end) {
				ret.append(data.substring(pos, esc));
				pos = esc + 1;
				char controlCh = data.charAt(pos++);
				switch (controlCh) {
				case '\"':
				case '/':
				case '\\':
					ret.append(controlCh);
					break;
				case 'b':
					ret.append('\b');
					break;
				case 'f':
					ret.append('\f');
					break;
				case 'n':
					ret.append('\n');
					break;
				case 'r':
					ret.append('\r');
					break;
				case 't':
					ret.append('\t');
					break;
				case 'u':
					int x = Integer.parseInt(data.substring(pos, pos + 4), 16);
					ret.append((char) x);
					pos += 4;
					break;
				}
			} else {
				break;
			}
		}
		// Copies the text after the last escape up to the closing quote; a missing closing quote
		// makes end -1 and substring throws.
		ret.append(data.substring(pos, end));
		pos = end + 1;

		return ret.toString();
	}

	/**
	 * Collects the longest run of number characters without validating the format, so "1-2" or
	 * "1e" is kept as is and fails only when a getter parses it.
	 */
	private String readNumber() {
		StringBuffer ret = new StringBuffer();
		boolean inNumber = true;
		for (; pos < len && inNumber;) {
			char ch = data.charAt(pos);
			switch (ch) {
			case 'e':
			case 'E':
			case '+':
			case '-':
			case '.':
			case '0':
			case '1':
			case '2':
			case '3':
			case '4':
			case '5':
			case '6':
			case '7':
			case '8':
			case '9':
				ret.append(ch);
				pos++;
				break;
			default:
				inNumber = false;
			}
		}

		return ret.toString();
	}

	private void eatSpaces() {
		boolean bStop = false;
		for (; pos < len && !bStop;) {
			char ch = data.charAt(pos);
			switch (ch) {
			case ' ':
			case '\t':
			case '\n':
			case '\f':
			case '\r':
				pos++;
				break;
			default:
				bStop = true;
			}
		}
	}

	/**
	 * Consumes one character whatever it is, so pos has already moved on when the exception
	 * reports the position.
	 */
	private void assertChars(String expectedChars) throws Exception {
		char ch = data.charAt(pos++);
		if (expectedChars.indexOf(ch) == -1) {
			throw new Exception("One of expected chars '" + expectedChars + "' not found at position " + pos);
		}
	}

	/**
	 * Dispatches on the first character at pos; leading whitespace must already be skipped by the
	 * caller.
	 */
	private JSONBase readJson() throws Exception {
		JSONBase base;
		char ch = data.charAt(pos);
		switch (ch) {
		case '"':
			base = new JSONString(readString());
			break;
		case '-':
		case '.':
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			base = new JSONNumber(readNumber());
			break;
		case '{':
			base = readObject();
			break;
		case '[':
			base = readArray();
			break;
		default:
			// Literals are compared case-insensitively, so "TRUE" and "Null" are accepted. A
			// literal near the end of the input makes substring throw, which parse turns into a
			// null result.
			if (data.substring(pos, pos + TRUE.length()).equalsIgnoreCase(TRUE)) {
				pos += TRUE.length();
				base = new JSONBool(true);
			} else if (data.substring(pos, pos + FALSE.length()).equalsIgnoreCase(FALSE)) {
				pos += FALSE.length();
				base = new JSONBool(false);
			} else if (data.substring(pos, pos + NULL.length()).equalsIgnoreCase(NULL)) {
				pos += NULL.length();
				base = new JSONNull();
			} else {
				throw new Exception("Unknown literal at position " + pos);
			}
		}
		return base;
	}

	/**
	 * Accepts "{}", and because a comma may be followed directly by '}' or another comma, also
	 * trailing or repeated commas.
	 */
	private JSONObject readObject() throws Exception {
		JSONObject tree = new JSONObject();
		char ch;
		boolean bStop = false;
		assertChars("{");
		for (; !bStop;) {
			eatSpaces();
			ch = data.charAt(pos);
			if (ch == '"') {
				String name = readString();
				eatSpaces();
				assertChars(":");
				eatSpaces();
				JSONBase base = readJson();
				eatSpaces();
				// A repeated key overwrites the earlier value, so the last one wins.
				tree.values.put(name, base);
				ch = data.charAt(pos);
			}
			if (ch == '}') {
				bStop = true;
				pos++;
			} else if (ch == ',') {
				pos++;
			} else {
				throw new Exception("Unexpected char '" + ch + "' at position " + pos);
			}
		}
		return tree;
	}

	/**
	 * Same loop as readObject: "[]" and trailing commas such as "[1,]" are accepted.
	 */
	private JSONArray readArray() throws Exception {
		JSONArray tree = new JSONArray();
		char ch;
		boolean bStop = false;
		assertChars("[");
		for (; !bStop;) {
			eatSpaces();
			ch = data.charAt(pos);
			if (ch != ']') {
				JSONBase base = readJson();
				tree.values.addElement(base);
				eatSpaces();
				ch = data.charAt(pos);
			}
			if (ch == ']') {
				bStop = true;
				pos++;
			} else if (ch == ',') {
				pos++;
			} else {
				throw new Exception("Unexpected char '" + ch + "' at position " + pos);
			}
		}
		return tree;
	}

	/**
	 * Never throws on bad input: any error, including running off the end of the string, is logged
	 * and a JSONNull is returned. Text after the first complete value is ignored.
	 */
	public static JSONBase parse(String iJSON) {
		JSONBase tree;
		try {
			JSONParser json = new JSONParser(iJSON);
			json.eatSpaces();
			tree = json.readJson();
		} catch (Exception e) {
			FactoryLogger.getLogger().write(Logger.LOG_LEVEL_ERROR, LOG_TAG, "Cannot parse: '" + iJSON + "' " + e.getMessage());
			e.printStackTrace();
			tree = new JSONNull();
		}
		return tree;
	}

	/**
	 * Every node reports one of the EJSON* constants from type(); callers switch on it before
	 * casting.
	 */
	public abstract static class JSONBase {
		public abstract String toString(String indent);

		public abstract int type();
	}

	public static class JSONBool extends JSONBase {
		public String toString() {
			return data ? TRUE : FALSE;
		}

		public String toString(String indent) {
			return data ? TRUE : FALSE;
		}

		private boolean data;

		public boolean getBool() {
			return data;
		}

		public int type() {
			return EJSONBool;
		}

		public JSONBool(boolean iData) {
			data = iData;
		}
	}

	/**
	 * toString adds quotes and escapes the content, so a value holding a quote or backslash
	 * serialises back to valid JSON.
	 */
	public static class JSONString extends JSONBase {
		public String toString() {
			return "\"" + escape(data) + "\"";
		}

		public String toString(String indent) {
			return "\"" + escape(data) + "\"";
		}

		private static String escape(String s) {
			s = "" + s;
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				switch (ch) {
				case '\"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				default:
					if (ch < 0x20) {
						String hex = Integer.toHexString(ch);
						sb.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
					} else {
						sb.append(ch);
					}
				}
			}
			return sb.toString();
		}

		String data;

		public String getStr() {
			return data;
		}

		public int type() {
			return EJSONString;
		}

		public JSONString(String iData) {
			data = iData;
		}
	}

	public static class JSONNull extends JSONBase {
		public String toString() {
			return NULL;
		}

		public String toString(String indent) {
			return NULL;
		}

		public int type() {
			return EJSONNull;
		}
	}

	/**
	 * Keeps the literal text and converts only on demand. The cache holds one boxed type, so
	 * alternating getInt and getLong parses again each time.
	 */
	public static class JSONNumber extends JSONBase {
		public String toString() {
			return data;
		}

		public String toString(String indent) {
			return data;
		}

		private String data;
		private Object cachedValue;

		public long getLong() {
			if (cachedValue == null || !(cachedValue instanceof Long)) {
				cachedValue = new Long(Long.parseLong(data));
			}
			return (Long) cachedValue;
		}

		public int getInt() {
			if (cachedValue == null || !(cachedValue instanceof Integer)) {
				cachedValue = new Integer(Integer.parseInt(data));
			}
			return (Integer) cachedValue;
		}

		public float getFloat() {
			if (cachedValue == null || !(cachedValue instanceof Float)) {
				cachedValue = new Float(Float.parseFloat(data));
			}
			return (Float) cachedValue;
		}

		public int type() {
			return EJSONNumber;
		}

		public JSONNumber(String iData) {
			data = iData;
		}

		/**
		 * The typed constructors pre-fill the cache, so the matching getter never parses.
		 */
		public JSONNumber(int iData) {
			data = "" + iData;
			cachedValue = new Integer(iData);
		}

		public JSONNumber(long iData) {
			data = "" + iData;
			cachedValue = new Long(iData);
		}

		public JSONNumber(float iData) {
			data = "" + iData;
			cachedValue = new Float(iData);
		}
	}

	public static class JSONObject extends JSONBase {
		public String toString() {
			return toString(null);
		}

		/**
		 * A null indent gives compact output; any other indent gives one field per line with a tab
		 * added per level. Field order follows Hashtable enumeration, not insertion order.
		 */
		public String toString(String indent) {
			StringBuffer sb = new StringBuffer();
			String fieldIndent = null;
			if (indent != null) {
				sb.append(indent);
				fieldIndent = indent + "\t";
			}
			Enumeration e = values.keys();
			sb.append('{');
			if (indent != null) {
				sb.append('\n');
			}
			for (; e.hasMoreElements();) {
				String name = (String) e.nextElement();
				if (indent != null) {
					sb.append(fieldIndent);
				}
				sb.append("\"" + JSONString.escape(name) + "\":");
				sb.append(((JSONBase) values.get(name)).toString(fieldIndent));
				if (e.hasMoreElements()) {
					sb.append(',');
				}
				if (indent != null) {
					sb.append('\n');
				}
			}
			if (indent != null) {
				sb.append(indent);
			}
			sb.append('}');
			return sb.toString();
		}

		private Hashtable values = new Hashtable();

		public int fieldCount() {
			return values.size();
		}

		public Enumeration fieldNames() {
			return values.keys();
		}

		public JSONBase fieldValue(String fieldName) {
			return (JSONBase) values.get(fieldName);
		}

		public int type() {
			return EJSONObject;
		}

		public void clear() {
			values.clear();
		}

		/**
		 * Storing null or a JSONNull removes the field, so the object never holds null values and
		 * contains() turns false.
		 */
		public void put(String fieldName, JSONBase value) {
			if (value == null || value.type() == EJSONNull) {
				values.remove(fieldName);
			} else {
				values.put(fieldName, value);
			}
		}

		public void put(String fieldName, String value) {
			if (value != null) {
				values.put(fieldName, new JSONString(value));
			} else {
				values.remove(fieldName);
			}
		}

		public void put(String fieldName, int value) {
			values.put(fieldName, new JSONNumber(value));
		}

		public void put(String fieldName, float value) {
			values.put(fieldName, new JSONNumber(value));
		}

		public void put(String fieldName, long value) {
			values.put(fieldName, new JSONNumber(value));
		}

		public void put(String fieldName, boolean value) {
			values.put(fieldName, new JSONBool(value));
		}

		public boolean contains(String fieldName) {
			return values.containsKey(fieldName);
		}

		public String getString(String fieldName) {
			JSONBase value = (JSONBase) values.get(fieldName);
			// Non-string values come back in their JSON text form, e.g. a number as "42" and a
			// boolean as "true"; only a missing field gives null.
			return value != null && value.type() == EJSONString ? ((JSONString) value).getStr() : value != null ? value.toString() : null;
		}

		public String getString(String fieldName, String defaultValue) {
			JSONBase value = (JSONBase) values.get(fieldName);
			if (value != null && value.type() == EJSONString) {
				defaultValue = ((JSONString) value).getStr();
			} else if (value != null) {
				defaultValue = value.toString();
			}
			return defaultValue;
		}

		/**
		 * Without a default these getters throw ClassCastException on a wrong type and
		 * NullPointerException on a missing field.
		 */
		public int getInt(String fieldName) {
			return ((JSONNumber) values.get(fieldName)).getInt();
		}

		public int getInt(String fieldName, int defaultValue) {
			JSONBase value = (JSONBase) values.get(fieldName);
			return value != null && value.type() == EJSONNumber ? ((JSONNumber) value).getInt() : defaultValue;
		}

		public long getLong(String fieldName) {
			return ((JSONNumber) values.get(fieldName)).getLong();
		}

		public long getLong(String fieldName, long defaultValue) {
			JSONBase value = (JSONBase) values.get(fieldName);
			return value != null && value.type() == EJSONNumber ? ((JSONNumber) value).getLong() : defaultValue;
		}

		public float getFloat(String fieldName) {
			return ((JSONNumber) values.get(fieldName)).getFloat();
		}

		public float getFloat(String fieldName, float defaultValue) {
			JSONBase value = (JSONBase) values.get(fieldName);
			return value != null && value.type() == EJSONNumber ? ((JSONNumber) value).getFloat() : defaultValue;
		}

		public boolean getBool(String fieldName) {
			return ((JSONBool) values.get(fieldName)).getBool();
		}

		public boolean getBool(String fieldName, boolean defaultValue) {
			JSONBase value = (JSONBase) values.get(fieldName);
			return value != null && value.type() == EJSONBool ? ((JSONBool) value).getBool() : defaultValue;
		}

		/**
		 * Returns null when the field is absent, and throws ClassCastException when the field
		 * holds another type.
		 */
		public JSONObject getObject(String fieldName) {
			return (JSONObject) values.get(fieldName);
		}

		public JSONArray getArray(String fieldName) {
			return (JSONArray) values.get(fieldName);
		}
	}

	public static class JSONArray extends JSONBase {
		public String toString() {
			return toString(null);
		}

		public String toString(String indent) {
			StringBuffer sb = new StringBuffer();
			String memberIndent = null;
			if (indent != null) {
				sb.append(indent);
				memberIndent = indent + "\t";
			}
			Enumeration e = values.elements();
			sb.append('[');
			for (; e.hasMoreElements();) {
				if (indent != null) {
					sb.append(memberIndent);
				}
				sb.append(((JSONBase) e.nextElement()).toString(memberIndent));
				if (e.hasMoreElements()) {
					sb.append(',');
				}
				if (indent != null) {
					sb.append('\n');
				}
			}
			if (indent != null) {
				sb.append(indent);
			}
			sb.append(']');
			return sb.toString();
		}

		private Vector values = new Vector();

		public int itemCount() {
			return values.size();
		}

		public JSONBase item(int index) {
			return (JSONBase) values.elementAt(index);
		}

		public Enumeration items() {
			return values.elements();
		}

		public int type() {
			return EJSONArray;
		}

		public JSONArray() {

		}

		public JSONArray(Object[] objects) {
			for (int i = 0; i < objects.length; i++) {
				addObject(objects[i]);
			}
		}

		public JSONArray(Enumeration e) {
			for (; e.hasMoreElements();) {
				Object elem = e.nextElement();
				addObject(elem);
			}
		}

		/**
		 * Anything not listed, including null, is dropped silently, so the array can come out
		 * shorter than its source.
		 */
		public void addObject(Object o) {
			if (o instanceof JSONBase) {
				values.addElement(o);
			} else if (o instanceof String) {
				values.addElement(new JSONString((String) o));
			} else if (o instanceof Integer) {
				values.addElement(new JSONNumber(((Integer) o).intValue()));
			} else if (o instanceof Float) {
				values.addElement(new JSONNumber(((Float) o).floatValue()));
			} else if (o instanceof Long) {
				values.addElement(new JSONNumber(((Long) o).longValue()));
			} else if (o instanceof Boolean) {
				values.addElement(new JSONBool(((Boolean) o).booleanValue()));
			}
		}

		public void clear() {
			values.clear();
		}

		public void add(JSONBase object) {
			values.addElement(object);
		}

		public void add(String value) {
			values.addElement(new JSONString(value));
		}

		public void add(int value) {
			values.addElement(new JSONNumber(value));
		}

		public void add(float value) {
			values.addElement(new JSONNumber(value));
		}

		public void add(long value) {
			values.addElement(new JSONNumber(value));
		}

		public void add(boolean value) {
			values.addElement(new JSONBool(value));
		}

		public void remove(int index) {
			values.removeElementAt(index);
		}

	}
}
