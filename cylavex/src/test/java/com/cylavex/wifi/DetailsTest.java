/*
 * Opens WifiSnifferDetailsActivity with a HostBean in its Intent and compares everything the
 * screen shows as one string. The tests cover the vendor lookup, the fallbacks to unknown, and the
 * router and this device, for which only a confirming button shows.
 */
package com.cylavex.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

	/**
	 * Fields not set here keep HostBean's defaults.
	 */
	private static Activity details(String ip, String hostname, String mac, int deviceType) {
		HostBean host = new HostBean();
		host.ipAddress = ip;
		host.hostname = hostname;
		host.hardwareAddress = mac;
		host.deviceType = deviceType;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WifiSnifferDetailsActivity.class)
				.putExtra(WifiSnifferDetailsActivity.ACTIVITY_EXTRA_HOST, host);
		return Robolectric.buildActivity(WifiSnifferDetailsActivity.class, intent).setup().get();
	}

	/** The screen's texts, its icon and its buttons' texts, "-" for a hidden one */
	private static String shown(Activity a) {
		StringBuilder s = new StringBuilder();
		for (int id : new int[] { R.id.detailsTextViewHostname, R.id.detailsTextViewIp, R.id.detailsTextViewMacAddress,
				R.id.detailsTextViewVendor, R.id.BtnIntruder, R.id.BtnFriend }) {
			TextView v = (TextView) a.findViewById(id);
			// Buttons end with ", " and other views with a newline, so the string reads as four
			// lines, then the buttons, then the icon's resource name.
			s.append(v.getVisibility() == View.VISIBLE ? v.getText() : "-").append(v instanceof Button ? ", " : "\n");
		}
		int icon = shadowOf(((ImageView) a.findViewById(R.id.detailsImageView)).getDrawable()).getCreatedFromResId();
		// The entry name, such as computer or router, keeps the expected strings apart from
		// generated ids.
		return s.append(a.getResources().getResourceEntryName(icon)).toString();
	}

	@Test
	public void showsTheHostAndTheVendorOfItsMac() {
		assertEquals("Name: printer.lan\nIP address: 127.0.5.4\nMAC address: 00:00:0c:12:34:56\nVendor: Cisco Systems, Inc\n"
				+ "Intruder, Friend, computer", shown(details("127.0.5.4", "printer.lan", "00:00:0c:12:34:56", 1)));
	}

	@Test
	public void namesAndVendorFallBackToUnknown() {
		// A hostname equal to the IP counts as no name, as null does; an all-zero MAC also turns
		// the icon to computer_down.
		assertEquals("Name: Unknown host\nIP address: 127.0.5.5\nMAC address: 02:00:00:12:34:56\nVendor: Unknown\n"
				+ "Intruder, Friend, computer", shown(details("127.0.5.5", "127.0.5.5", "02:00:00:12:34:56", 1)));
		assertEquals("Name: Unknown host\nIP address: 127.0.5.6\nMAC address: 00:00:00:00:00:00\nVendor: Unknown\n"
				+ "Intruder, Friend, computer_down", shown(details("127.0.5.6", null, "00:00:00:00:00:00", 1)));
	}

	@Test
	public void routerAndThisDeviceCanOnlyBeConfirmed() {
		// deviceType 0 and 2 hide the Intruder button and relabel Friend as OK.
		assertEquals("Name: Router\nIP address: 127.0.5.1\nMAC address: 00:00:00:00:00:00\nVendor: Unknown\n"
				+ "-, OK, router", shown(details("127.0.5.1", null, "00:00:00:00:00:00", 0)));
		assertEquals("Name: This device\nIP address: 127.0.5.3\nMAC address: 00:00:00:00:00:00\nVendor: Unknown\n"
				+ "-, OK, cellphone", shown(details("127.0.5.3", "127.0.5.3", "00:00:00:00:00:00", 2)));
	}
}
