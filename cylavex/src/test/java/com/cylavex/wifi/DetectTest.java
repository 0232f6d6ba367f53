/*
 * Runs the detection screen end to end under Robolectric on a faked Wifi connection. connect sets
 * the SSID, BSSID and DHCP addresses, HardwareAddress.arpFile points at a temporary file, and the
 * scan runs until its finish toast. The tests then read the list rows, cancel a scan, and mark a
 * host through the details screen, whose result goes back to the detection screen. Other test
 * classes reuse connect, BSSID and idleUntilToast.
 */
package com.cylavex.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylavex.R;

import java.io.File;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Scans a loopback subnet, 127.0.5.0/29: every address of it answers.
 */
@RunWith(RobolectricTestRunner.class)
public class DetectTest {

	static final String BSSID = "02:11:22:33:44:55";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Connects the Wifi to network "home" with the given address, gateway and mask. */
	static void connect(String ip, String gateway, String mask) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("home");
		shadowOf(info).setBSSID(BSSID);
		shadowOf(wifi).setConnectionInfo(info);
		DhcpInfo dhcp = new DhcpInfo();
		// DhcpInfo keeps the first byte lowest, which WifiInformation undoes with
		// Integer.reverseBytes.
		dhcp.ipAddress = lowByteFirst(ip);
		dhcp.gateway = lowByteFirst(gateway);
		dhcp.netmask = lowByteFirst(mask);
		shadowOf(wifi).setDhcpInfo(dhcp);
	}

	private static int lowByteFirst(String ip) throws Exception {
		return ByteBuffer.wrap(InetAddress.getByName(ip).getAddress()).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	static void idleUntilToast(int text) throws InterruptedException {
		String want = RuntimeEnvironment.getApplication().getString(text);
		// Idles the main looper so the background task's results are delivered, for at most 1000
		// rounds of 10 ms, about 10 s. The assertion after the loop then fails with the last toast
		// shown.
		for (int i = 0; i < 1000 && !want.equals(ShadowToast.getTextOfLatestToast()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(want, ShadowToast.getTextOfLatestToast());
	}

	/** Scans with 127.0.5.4 in the ARP cache, the MAC given; marks stay for the whole run. */
	private WifiSnifferDetectActivity scan(String mac) throws Exception {
		connect("127.0.5.3", "127.0.5.1", "255.255.255.248");
		File arp = tmp.newFile();
		Files.write(arp.toPath(), Arrays.asList("IP address       HW type     Flags       HW address            Mask     Device",
				"127.0.5.4        0x1         0x2         " + mac + "     *        wlan0"));
		// The static path stays set after the test; once the temporary folder is gone, lookups
		// find no file and give all zeros.
		HardwareAddress.arpFile = arp.getPath();
		WifiSnifferDetectActivity activity = Robolectric.setupActivity(WifiSnifferDetectActivity.class);
		// Rows come only from the background scan, so the caller has to wait for the finish toast
		// before reading them.
		shadowOf(activity).clickMenuItem(WifiSnifferDetectActivity.MENU_SCAN_START);
		idleUntilToast(R.string.spy_scan_finished);
		return activity;
	}

	private static String row(View row) {
		return ((TextView) row.findViewById(R.id.list)).getText() + " "
				+ RuntimeEnvironment.getApplication().getResources().getResourceEntryName(
						shadowOf(((ImageView) row.findViewById(R.id.logo)).getDrawable()).getCreatedFromResId());
	}

	private static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.wifiIntruderDetectScanOutput);
	}

	@Test
	public void startScanListsTheSubnetsHosts() throws Exception {
		WifiSnifferDetectActivity activity = scan("00:00:0c:12:34:56");
		assertEquals("home (127.0.5.3)", ((TextView) activity.findViewById(R.id.wifiIntruderDetectInfoTextView)).getText().toString());
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list(activity).getCount(); i++) {
			rows.add(row(list(activity).getAdapter().getView(i, null, list(activity))));
		}
		// In the order checked: the first address, then outwards from this device
		assertEquals(Arrays.asList("Router (127.0.5.1) router", "Possible intruder (127.0.5.4) computer",
				"This device (127.0.5.3) cellphone", "Possible intruder (127.0.5.5) computer",
				"printer.lan (127.0.5.2) computer", "Possible intruder (127.0.5.6) computer"), rows);
	}

	@Test
	public void stopScanCancelsIt() throws Exception {
		connect("127.0.5.3", "127.0.5.1", "255.255.255.248");
		WifiSnifferDetectActivity activity = Robolectric.setupActivity(WifiSnifferDetectActivity.class);
		shadowOf(activity).clickMenuItem(WifiSnifferDetectActivity.MENU_SCAN_START);
		// Stopped right after starting. The toast comes from the listener's onCancel, which
		// AbstractIntruderDetectorDiscover calls from onCancelled.
		shadowOf(activity).clickMenuItem(WifiSnifferDetectActivity.MENU_SCAN_STOP);
		idleUntilToast(R.string.spy_scan_canceled);
	}

	/** Clicks a row, then the details screen's button, and returns the row as it shows then. */
	private String mark(WifiSnifferDetectActivity activity, int position, int button) {
		// Lets pending list updates finish so getChildAt finds the row; the child index equals the
		// position only while every row is on screen.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = list(activity);
		list.performItemClick(list.getChildAt(position), position, position);
		Intent started = shadowOf(activity).getNextStartedActivity();
		// Across processes the host travels in a Parcel
		Parcel parcel = Parcel.obtain();
		// Writing the Intent out and reading it back sends the HostBean through writeToParcel and
		// CREATOR; the class loader lets the extras find HostBean when they are unparcelled.
		started.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		Intent delivered = Intent.CREATOR.createFromParcel(parcel);
		delivered.setExtrasClassLoader(HostBean.class.getClassLoader());
		Activity details = Robolectric.buildActivity(WifiSnifferDetailsActivity.class, delivered).setup().get();
		details.findViewById(button).performClick();
		// Hands the details screen's result code and Intent back as its answer to the request that
		// started it.
		shadowOf(activity).receiveResult(started, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		return row(list.getChildAt(position));
	}

	@Test
	public void friendOrIntruderMarksTheHostsRow() throws Exception {
		WifiSnifferDetectActivity activity = scan("00:00:0c:12:34:57");
		assertEquals("Intruder (127.0.5.4) intruder", mark(activity, 1, R.id.BtnIntruder));
		assertEquals("Friend (127.0.5.4) friend", mark(activity, 1, R.id.BtnFriend));
		// A host with no MAC can't be marked
		assertEquals("Possible intruder (127.0.5.5) computer", mark(activity, 3, R.id.BtnIntruder));
	}
}
