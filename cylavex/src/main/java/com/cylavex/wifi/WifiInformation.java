/*
 * Reads the connected network's name, this device's address, the gateway and the mask length from
 * WifiManager. It also converts dotted addresses to and from 32-bit numbers, held unsigned in a
 * long.
 */
package com.cylavex.wifi;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;

/**
 * The Wifi network this device is connected to.
 */
public class WifiInformation {

	public String ssid;
	public String ip;
	public String gatewayIp;
	// Prefix length of the network mask
	public int cidr;

	public WifiInformation(Context ctxt) {
		WifiManager wifiManager = (WifiManager) ctxt.getSystemService(Context.WIFI_SERVICE);
		// The SSID comes in quotes when it is valid UTF-8
		ssid = wifiManager.getConnectionInfo().getSSID().replace("\"", "");
		// DhcpInfo holds the addresses with their first byte lowest
		DhcpInfo dhcp = wifiManager.getDhcpInfo();
		ip = getIpFromLongUnsigned(Integer.reverseBytes(dhcp.ipAddress) & 0xffffffffL);
		gatewayIp = getIpFromLongUnsigned(Integer.reverseBytes(dhcp.gateway) & 0xffffffffL);
		cidr = Integer.bitCount(dhcp.netmask);
	}

	/**
	 * @return the dotted address as a number, its first byte highest
	 */
	public static long getUnsignedLongFromIp(String ip) {
		long num = 0;
		for (String part : ip.split("\\.")) {
			num = (num << 8) | Integer.parseInt(part);
		}
		return num;
	}

	public static String getIpFromLongUnsigned(long ip) {
		return ((ip >> 24) & 0xff) + "." + ((ip >> 16) & 0xff) + "." + ((ip >> 8) & 0xff) + "." + (ip & 0xff);
	}
}
