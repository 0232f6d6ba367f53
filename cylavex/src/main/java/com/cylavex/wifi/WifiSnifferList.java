package com.cylavex.wifi;

import java.util.HashMap;
import java.util.Map;

public class WifiSnifferList {
 
	public static final int WHO_UNKNOWN = 1;
	public static final int WHO_FRIEND = 2;	
	public static final int WHO_INTRUDER = 3;
	/**
	 * Eager singleton. Marks are held in memory only, keyed by MAC.
	 */
	private static WifiSnifferList instance = new WifiSnifferList();
	private Map<String, Integer> elements;
	
	public static WifiSnifferList getInstance() {
		return instance;
	}
	
	private WifiSnifferList() {
		this.elements = new HashMap<String, Integer>();
	}
	
	public void addFriend(String macAddress) {
		// Keys are stored trimmed, and a later mark replaces an earlier one. whoIs trims the
		// string it looks up too.
		elements.put(macAddress.trim(), WifiSnifferList.WHO_FRIEND);
	}
	
	public void addIntruder(String macAddress) {
		elements.put(macAddress.trim(), WifiSnifferList.WHO_INTRUDER);
	}	
	
	public int whoIs(String macAddress) {
		if (elements.containsKey(macAddress.trim())) {
			return elements.get(macAddress.trim());
		} else {
			return WifiSnifferList.WHO_UNKNOWN;
		}
	}
}
