/*
 * Drives WifiSnifferCheckConnActivity under Robolectric. The tests check the status text and icon
 * against Wifi and connectivity broadcasts, what the enable button does and which toasts it shows,
 * and the detect button, which opens the network selection only once a Wifi connection is up. Each
 * test gets a new instance, so the field initialisers build a fresh activity for every test.
 */
package com.cylavex.wifi;

import static android.net.ConnectivityManager.TYPE_MOBILE;
import static android.net.ConnectivityManager.TYPE_WIFI;
import static android.net.wifi.WifiManager.WIFI_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheckConnTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
	/**
	 * The activity is created with the test instance, before any broadcast, so the first assertion
	 * sees the screen's initial state.
	 */
	private final WifiSnifferCheckConnActivity activity = Robolectric.setupActivity(WifiSnifferCheckConnActivity.class);

	private static NetworkInfo network(int type, DetailedState state) {
		// isConnected is true only for CONNECTED, so OBTAINING_IPADDR gives a Wifi network that
		// isn't connected yet.
		return ShadowNetworkInfo.newInstance(state, type, 0, true, state == DetailedState.CONNECTED);
	}

	private void broadcast(String action, int wifiState, NetworkInfo active) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The active network is set before the broadcast goes out, so the receiver sees it when it
		// runs.
		shadowOf(cm).setActiveNetworkInfo(active);
		// The Wifi state extra is -1 for actions that don't carry one.
		app.sendBroadcast(new Intent(action).putExtra(WifiManager.EXTRA_WIFI_STATE, wifiState));
		// Delivers the broadcast on the main looper before the caller's assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertShows(int text, int icon) {
		assertEquals(app.getString(text), ((TextView) activity.findViewById(R.id.wifiIntruderTextView)).getText().toString());
		// The icon is compared by its drawable resource id, not by its pixels.
		assertEquals(icon, shadowOf(((ImageView) activity.findViewById(R.id.wifiIntruderImageView)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void firstScreenShowsWifiOffOnAndConnected() {
		assertShows(R.string.wifi_status_off, R.drawable.wifi_icon_off);
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WIFI_STATE_ENABLED, null);
		assertShows(R.string.wifi_status_on, R.drawable.wifi_icon_on);
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION, -1, network(TYPE_WIFI, DetailedState.CONNECTED));
		assertShows(R.string.wifi_status_on_connected, R.drawable.wifi_icon_on_connected);
	}

	@Test
	public void connectedNeedsWifiEnabledAndTheActiveNetworkAConnectedWifi() {
		// A connected mobile network, with Wifi enabled, shows only the on status.
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WIFI_STATE_ENABLED, network(TYPE_MOBILE, DetailedState.CONNECTED));
		assertShows(R.string.wifi_status_on, R.drawable.wifi_icon_on);
		broadcast(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION, -1, network(TYPE_WIFI, DetailedState.OBTAINING_IPADDR));
		assertShows(R.string.wifi_status_on, R.drawable.wifi_icon_on);
		// Enabled Wifi is needed too: a DISABLING state shows off even while a connected Wifi is
		// active.
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_DISABLING, network(TYPE_WIFI, DetailedState.CONNECTED));
		assertShows(R.string.wifi_status_off, R.drawable.wifi_icon_off);
	}

	@Test
	public void enableWifiTurnsItOnOrSaysItIsOn() {
		// Starts from disabled, so the first click has to turn Wifi on.
		wifi.setWifiEnabled(false);
		activity.findViewById(R.id.buttonEnableWifi).performClick();
		assertTrue(wifi.isWifiEnabled());
		assertEquals(app.getString(R.string.enabling_wifi), ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.buttonEnableWifi).performClick();
		assertEquals(app.getString(R.string.wifi_already_enabled), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void detectWaitsForAConnectionThenOpensTheSelection() {
		broadcast(WifiManager.WIFI_STATE_CHANGED_ACTION, WIFI_STATE_ENABLED, null);
		activity.findViewById(R.id.buttonDetect).performClick();
		// Wifi is on but nothing is connected, so the click starts no activity.
		assertEquals(app.getString(R.string.wifi_not_ready_for_scan), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		broadcast(ConnectivityManager.CONNECTIVITY_ACTION, -1, network(TYPE_WIFI, DetailedState.CONNECTED));
		activity.findViewById(R.id.buttonDetect).performClick();
		assertEquals(WifiSnifferSelectWifiActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
