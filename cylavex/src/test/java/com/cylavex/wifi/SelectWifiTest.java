/*
 * Checks the network list screen: rows built from faked scan results, the connected network picked
 * out by BSSID, clicks that open detection or show a toast, and a location permission that is
 * asked for only once.
 */
package com.cylavex.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cylavex.R;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SelectWifiTest {

	private final Application app = RuntimeEnvironment.getApplication();

	private static String row(View row) {
		return ((TextView) row.findViewById(R.id.wifiIntruderListItemTextView)).getText() + ", "
				+ ((TextView) row.findViewById(R.id.wifiIntruderListItemTextView2)).getText() + ", "
				+ shadowOf(((ImageView) row.findViewById(R.id.wifiIntruderListItemImageView)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsTheNetworksInRangeAndTheConnectedOneOpensDetection() throws Exception {
		// Connects to the BSSID that the "home" scan result carries, so that row is the connected
		// one.
		DetectTest.connect("127.0.5.3", "127.0.5.1", "255.255.255.248");
		WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("cafe", "02:aa:bb:cc:dd:ee", "[WPA2-PSK-CCMP]", -70, 2412),
				ShadowScanResult.newInstance("home", DetectTest.BSSID, "[WPA2-PSK-CCMP]", -40, 2437)));
		// The permission is granted before the screen starts, so onCreate makes no request.
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		WifiSnifferSelectWifiActivity activity = Robolectric.setupActivity(WifiSnifferSelectWifiActivity.class);
		ListView list = (ListView) activity.findViewById(R.id.wifiIntruderListView);
		assertEquals("cafe, Signal -70 dBm, " + R.drawable.wifi_item_off, row(list.getChildAt(0)));
		assertEquals("home, Signal -40 dBm, " + R.drawable.wifi_item_on, row(list.getChildAt(1)));

		// "cafe" isn't the connection's BSSID, so the click only shows a toast.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(app.getString(R.string.unable_to_connect), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertEquals(WifiSnifferDetectActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void asksOnceForTheLocationPermissionThatScanResultsNeed() {
		// No permission is granted here, so onCreate requests it.
		ActivityController<WifiSnifferSelectWifiActivity> controller = Robolectric.buildActivity(WifiSnifferSelectWifiActivity.class).setup();
		ShadowActivity.PermissionsRequest request = shadowOf(controller.get()).getLastRequestedPermission();
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
		// Refused: the dialog closes and the screen resumes
		controller.pause().resume();
		// The same request object shows that no second request was made.
		assertSame(request, shadowOf(controller.get()).getLastRequestedPermission());
	}
}
