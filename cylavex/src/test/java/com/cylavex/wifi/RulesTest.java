/*
 * Checks the rules beneath the screens directly: which ARP entry gives a MAC, how addresses
 * convert, which range a discovery scans for each mask, and how progress updates reach the
 * listener. The task's callbacks are called straight from the test thread, without executing the
 * task.
 */
package com.cylavex.wifi;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void macComesFromACompleteArpEntryOfExactlyThatAddress() throws Exception {
		File arp = tmp.newFile();
		// The .40 line comes first to prove that a prefix doesn't match, and .5's entry holds all
		// zeros.
		Files.write(arp.toPath(), Arrays.asList("IP address       HW type     Flags       HW address            Mask     Device",
				"127.0.5.40       0x1         0x2         00:00:0c:00:00:40     *        wlan0",
				"127.0.5.4        0x1         0x2         00:00:0c:00:00:04     *        wlan0",
				"127.0.5.5        0x1         0x0         00:00:00:00:00:00     *        wlan0"));
		HardwareAddress.arpFile = arp.getPath();
		assertEquals("00:00:0c:00:00:04", HardwareAddress.getHardwareAddress("127.0.5.4"));
		assertEquals("00:00:00:00:00:00", HardwareAddress.getHardwareAddress("127.0.5.5"));
		assertEquals("00:00:00:00:00:00", HardwareAddress.getHardwareAddress("127.0.5.6"));
		// A file that doesn't exist gives all zeros, not an error.
		HardwareAddress.arpFile = new File(tmp.getRoot(), "none").getPath();
		assertEquals("00:00:00:00:00:00", HardwareAddress.getHardwareAddress("127.0.5.4"));
	}

	@Test
	public void addressesConvertAsUnsignedNumbers() {
		assertEquals(0xfffffff8L, WifiInformation.getUnsignedLongFromIp("255.255.255.248"));
		// 127, 0, 5 and 3 are 7f, 00, 05 and 03 in hex, shifted in with the first byte highest.
		assertEquals(0x7f000503L, WifiInformation.getUnsignedLongFromIp("127.0.5.3"));
		assertEquals("192.168.1.254", WifiInformation.getIpFromLongUnsigned(0xc0a801feL));
	}

	private static WifiSnifferDiscoverByPing discover(String mask, IntruderDiscoverListener listener) throws Exception {
		DetectTest.connect("127.0.5.3", "127.0.5.1", mask);
		// The WifiInformation read from the faked connection already sets start, end and size by
		// the time the constructor returns.
		return new WifiSnifferDiscoverByPing(listener, new WifiInformation(RuntimeEnvironment.getApplication()));
	}

	private static String range(String mask) throws Exception {
		// A null listener does no harm here: it is held only weakly, and no callback runs.
		WifiSnifferDiscoverByPing d = discover(mask, null);
		return WifiInformation.getIpFromLongUnsigned(d.start) + "-" + WifiInformation.getIpFromLongUnsigned(d.end) + " " + d.size;
	}

	@Test
	public void rangeLeavesOutNetworkAndBroadcastButFor31And32() throws Exception {
		// /29 drops the network address .0 and the broadcast .7; /31 keeps both of its addresses,
		// and /32 keeps only this device's.
		assertEquals("127.0.5.1-127.0.5.6 6", range("255.255.255.248"));
		assertEquals("127.0.5.1-127.0.5.2 2", range("255.255.255.252"));
		assertEquals("127.0.5.2-127.0.5.3 2", range("255.255.255.254"));
		assertEquals("127.0.5.3-127.0.5.3 1", range("255.255.255.255"));
	}

	@Test
	public void progressCountsEveryAddressAndHostsGoToTheList() throws Exception {
		final List<String> calls = new ArrayList<String>();
		WifiSnifferDiscoverByPing d = discover("255.255.255.252", new IntruderDiscoverListener() {
			public void setProgress(int percent) { calls.add("progress " + percent); }
			public void addHost(HostBean hostBean) { calls.add("host " + hostBean.ipAddress); }
			public void onFinish() { calls.add("finish"); }
			public void onCancel() { calls.add("cancel"); }
		});
		HostBean host = new HostBean();
		host.ipAddress = "127.0.5.1";
		// size is 2 under /30, so hosts_done 1 gives 1 * 10000 / 2 = 5000 and hosts_done 2 gives
		// 10000; a null host adds only progress.
		d.hosts_done = 1;
		d.onProgressUpdate(host);
		d.hosts_done = 2;
		d.onProgressUpdate((HostBean) null);
		d.onPostExecute(null);
		assertEquals(Arrays.asList("host 127.0.5.1", "progress 5000", "progress 10000", "finish"), calls);
	}
}
