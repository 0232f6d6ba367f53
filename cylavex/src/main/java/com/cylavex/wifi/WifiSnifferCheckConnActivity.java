package com.cylavex.wifi;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylavex.R;

/**
 * This class is used to check if the device is connected to a wifi network.
 * 
 */
public class WifiSnifferCheckConnActivity extends Activity {

	private boolean wifiEnabled, wifiConnected;
	private ConnectivityManager connMgr;	
	private ImageView wifiIntruderImageView;
	private TextView wifiIntruderTextView;


	/**
	 * Intercept Wifi state change events
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {

			String action = intent.getAction();

			if (action != null) {

				// Update the wifi state
				checkWifiState(intent);
				
				// Do the layout again on the UI thread
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {						
						doLayout();						
					}
				});				
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wifiintruder_checkconn);

		wifiIntruderTextView = findViewById(R.id.wifiIntruderTextView);
		wifiIntruderImageView = findViewById(R.id.wifiIntruderImageView);

		connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// Start as off until a broadcast arrives. WIFI_STATE_CHANGED_ACTION is sticky, so
		// registering in onResume delivers the current state right away.
		wifiConnected = wifiEnabled = false;

		doLayout();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Register wifi state change
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
		// Registered in onResume and unregistered in onPause, so the calls stay paired. State
		// changes while paused are only picked up on the next broadcast.
		registerReceiver(receiver, filter);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister wifi state change
		unregisterReceiver(receiver);
	}

	/**
	 * Enables wifi if it isn't enabled already.
	 * 
	 * @param view
	 */
	public void buttonEnableWifiClick(View view) {

		// Get Wifi Manager
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);

		int txtID;

		// setWifiEnabled is asynchronous; the screen updates later through the receiver, not here.
		if (!wifiManager.isWifiEnabled()) {

			// Enable wifi
			wifiManager.setWifiEnabled(true);

			txtID = R.string.enabling_wifi;

		} else {

			txtID = R.string.wifi_already_enabled;
		}

		// Notify to user
		Toast.makeText(this, getString(txtID), Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Goes to the wifi selection screen when connected to a wifi network.
	 * 
	 * @param view
	 */
	public void buttonDetectClick(View view) {
		
		// wifiConnected is set only by checkWifiState. Detection needs an active, fully connected
		// wifi network.
		if(!wifiConnected) {

			Toast.makeText(this, getString(R.string.wifi_not_ready_for_scan), Toast.LENGTH_SHORT).show();
			
		} else {
			
			// Go to select wifi screen
			startActivity(new Intent(this, WifiSnifferSelectWifiActivity.class));
		}
	}

	/**
	 * Shows the current wifi and connection state.
	 */
	private void doLayout() {

		if (wifiEnabled) {

			if(wifiConnected) {				
				
				wifiIntruderImageView
				.setImageResource(R.drawable.wifi_icon_on_connected);
				
				wifiIntruderTextView.setText(R.string.wifi_status_on_connected);							
				
			} else {
								
				wifiIntruderImageView.setImageResource(R.drawable.wifi_icon_on);
				
				wifiIntruderTextView.setText(R.string.wifi_status_on);
			}

		} else {		

			wifiIntruderImageView.setImageResource(R.drawable.wifi_icon_off);
			
			wifiIntruderTextView.setText(R.string.wifi_status_off);
		}
	}
	
	/**
	 * Gets wifi state
	 */
	private void checkWifiState(Intent intent) {
		
		// Only this action carries EXTRA_WIFI_STATE; other actions keep the last wifiEnabled. A
		// missing extra (-1) and the enabling or disabling states all count as off.
		if(intent.getAction().equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
			
			int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1);

			wifiEnabled = (state == WifiManager.WIFI_STATE_ENABLED);
		}		

		// Recomputed on every event. While mobile data or another network is the active one, this
		// stays false even if wifi is on.
		wifiConnected = false;
		
		// Check wifi state
		if(wifiEnabled) {
			
			// Get active network
			NetworkInfo nInfo = connMgr.getActiveNetworkInfo();
			
			if(nInfo != null && nInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED &&
					nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				
				wifiConnected = true;
			}
		}
	}
}
