/*
 * Shows the latest scan results in a list, each row with its SSID, its signal level and an on or
 * off icon. onCreate asks for the location permission if needed and builds the adapter and the
 * click handler. onResume refills the adapter each time the screen comes back. A row counts as the
 * current network only when its BSSID equals the connection's. Only that row opens
 * WifiSnifferDetectActivity; the others show a toast.
 */
package com.cylavex.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylavex.R;

import java.util.List;

/**
 * Lists the Wifi networks in range; the connected one goes on to the detection screen.
 */
public class WifiSnifferSelectWifiActivity extends Activity {

	private WifiManager wifiManager;
	private ArrayAdapter<ScanResult> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wifiintruder_select);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		// Scan results need the location permission; asked once, as its dialog resumes this screen, which refills the list
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 0);
		}

		// super.getView fills the layout's text view with the item's toString, which is then
		// overwritten with the SSID.
		adapter = new ArrayAdapter<ScanResult>(this, R.layout.wifiintruder_wifi_listitem, R.id.wifiIntruderListItemTextView) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// level is in dBm and fills the summary's format; for example, -70 shows as
				// "Signal -70 dBm".
				ScanResult network = getItem(position);
				((TextView) row.findViewById(R.id.wifiIntruderListItemTextView)).setText(network.SSID);
				((TextView) row.findViewById(R.id.wifiIntruderListItemTextView2)).setText(
						String.format(getString(R.string.select_wifi_summary), network.level));
				((ImageView) row.findViewById(R.id.wifiIntruderListItemImageView)).setImageResource(
						isConnected(network) ? R.drawable.wifi_item_on : R.drawable.wifi_item_off);
				return row;
			}
		};

		ListView list = findViewById(R.id.wifiIntruderListView);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isConnected(adapter.getItem(position))) {
					startActivity(new Intent(WifiSnifferSelectWifiActivity.this, WifiSnifferDetectActivity.class));
				} else {
					Toast.makeText(WifiSnifferSelectWifiActivity.this, R.string.unable_to_connect, Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Clearing first keeps the networks from doubling up on each resume.
		adapter.clear();
		// Null on some platforms while Wifi is off
		List<ScanResult> networks = wifiManager.getScanResults();
		if (networks != null) {
			adapter.addAll(networks);
		}
	}

	private boolean isConnected(ScanResult network) {
		// A null BSSID in a scan result never counts as connected. The connection is read anew on
		// each call, so rows redrawn after a change of network show the new state.
		return network.BSSID != null && network.BSSID.equals(wifiManager.getConnectionInfo().getBSSID());
	}
}
