/*
 * Looks up a host's MAC in the kernel's ARP table, and that MAC's vendor in a SQLite table keyed
 * by prefix. getHardwareAddress reads the file anew on each call and falls back to all zeros.
 * getNicVendor prepares and opens the database on each call and closes it before returning.
 */
package com.cylavex.wifi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * MAC addresses from the ARP cache, and their vendors from the NIC database.
 */
public class HardwareAddress {

	private static final String NOMAC = "00:00:00:00:00:00";

	// The kernel's ARP cache; a field so that tests can give their own
	static String arpFile = "/proc/net/arp";

	/**
	 * @return the MAC of ip in the ARP cache, or all zeros when it has none
	 */
	public static String getHardwareAddress(String ip) {
		try (BufferedReader in = new BufferedReader(new FileReader(arpFile))) {
			String line;
			while ((line = in.readLine()) != null) {
				// IP address, HW type, Flags, HW address, Mask, Device
				String[] cols = line.trim().split("\\s+");
				if (cols.length >= 4 && cols[0].equals(ip) && cols[3].matches("([0-9a-f]{2}:){5}[0-9a-f]{2}")) {
					return cols[3];
				}
			}
		} catch (IOException e) {
			// No ARP cache to read
		}
		return NOMAC;
	}

	/**
	 * @return the vendor of the MAC's OUI prefix, or null when the database has none
	 */
	public static String getNicVendor(Context ctxt, String hw) {
		Db.copyDbToDevice(ctxt);
		SQLiteDatabase db = Db.openDbRead(ctxt);
		if (db == null) {
			return null;
		}
		// The first six hex digits become a decimal number: 00:00:0c:12:34:56 gives 00000c, so
		// "12". A shorter or non-hex string throws, and the catch then returns null.
		try (Cursor c = db.rawQuery("SELECT vendor FROM oui WHERE prefix = ?",
				new String[] { String.valueOf(Integer.parseInt(hw.replace(":", "").substring(0, 6), 16)) })) {
			return c.moveToFirst() ? c.getString(0) : null;
		} catch (RuntimeException e) {
			// Not a MAC address
			return null;
		} finally {
			db.close();
		}
	}
}
