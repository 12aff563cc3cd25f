package com.cisco.anyconnect.vpn.jni;

import java.util.Iterator;
import java.util.Map;

/**
 * This class is used to map information from a Java Map
 * to a format that works properly with JNI. It only supports passing name/value
 * string pairs. It does not support converting from a JniHashMap back into
 * a Map.
 */
public class JniHashMap {

	/**
	 * Simply holds name value pairs
	 */
	public static class Mapping {
		/**
		 * Fields are assigned before the check. A null name or value throws
		 * IllegalArgumentException, an unchecked exception.
		 */
		public Mapping(String name, String value) {
			this.name = name;
			this.value = value;
			if (this.name == null || this.value == null)
				throw new IllegalArgumentException("Mapping cannot have null names/values");
		}
		public String name;
		public String value;
	}
	
	public static class JniHashMapCreateException extends Exception {

		private static final long serialVersionUID = 1L;

		public JniHashMapCreateException() {}
		public JniHashMapCreateException(String msg) {
			super(msg);
		}
	}
	
	/**
	 * Construct a 'blank' JniHashMap object
	 */
	public JniHashMap() {}
	
	/**
	 * Variation of the default constructor that takes the input mapping
	 * parameter and converts the data to a mirror format.
	 * @param mapping Input data map that is non-null and contains entries.
	 * Null keys or values within the map will result in failure to create
	 * a JniHashMap object.
	 * @throws JniHashMapCreateException if the input data is invalid.
	 */
	public JniHashMap(Map<String, String> mapping) throws JniHashMapCreateException {
		// A null or empty map is rejected. Only the no-argument constructor leaves map null.
		if (mapping == null || mapping.size() < 1)
			throw new JniHashMapCreateException("Mapping passed in was null or empty");
		
		// keySet size equals the number of entries, so every slot is filled by the loop below.
		map = new Mapping[mapping.keySet().size()];
		int i = 0;
		for (Iterator<Map.Entry<String, String>> it = mapping.entrySet().iterator(); it.hasNext();i++) {
			Map.Entry<String, String> entry = it.next();
			// Checked before building the Mapping, so a null key or value surfaces as
			// JniHashMapCreateException rather than IllegalArgumentException.
			if (entry.getKey() == null || entry.getValue() == null)
				throw new JniHashMapCreateException("mapping contained invalid data");
			// Array order follows the source map's iteration order. For example, a two-entry map
			// gives map[0] and map[1] in that order.
			map[i] = new Mapping(entry.getKey(), entry.getValue());
		}
	}
	
	public JniHashMap.Mapping[] map;
}
