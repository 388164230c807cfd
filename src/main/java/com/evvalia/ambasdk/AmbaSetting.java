/*
 * String-to-string settings map returned by the device; getInt parses a stored value and falls
 * back to 0.
 */
package com.evvalia.ambasdk;

import java.util.HashMap;

public class AmbaSetting extends HashMap<String, String> {
	
	public static final String AmbaSettingTimeFormat = "yyyy-MM-dd HH:mm:ss";
	
	public AmbaSetting() {
		super();
	}
	
	public void setKeyValue(String key, String value) {
		put(key, value);
	}
	
	public String getString(String key) {
		return get(key);
	}
	
	public int getInt(String key) {
		String value = get(key);
		// A missing key (parseInt(null)) or a non-numeric value throws, is printed, and yields 0,
		// so 0 can't be told apart from a stored "0".
		try {
			return Integer.parseInt(value);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return 0;
	}
}
