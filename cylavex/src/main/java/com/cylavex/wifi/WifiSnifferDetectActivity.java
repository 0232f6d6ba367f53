/*
 * Shows the Wi-Fi scan screen: a header with the network name and address, a list of discovered
 * hosts, and start and stop menu entries. startScan passes this activity as the listener to a new
 * WifiSnifferDiscoverByPing task built from fresh Wi-Fi info, then resets the list. The task
 * reports back through addHost, onFinish and onCancel. Hosts live in a separate list, and the
 * adapter holds null placeholders only to set the row count. Tapping a row opens the details
 * screen for a result, and onActivityResult stores the chosen mark in the shared WifiSnifferList
 * under the host's hardware address, then redraws that row.
 */
package com.cylavex.wifi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylavex.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Main Activity class for Wifi Intruder Detect App.
 */
public class WifiSnifferDetectActivity extends Activity implements IntruderDiscoverListener {
	
	// 菜单选项
	public static final int MENU_SCAN_START = 0;
	/**
	 * These ids are also used as menu positions by onPrepareOptionsMenu, so they must match the
	 * order in which onCreateOptionsMenu adds the items.
	 */
	public static final int MENU_SCAN_STOP = 1;
	
	//View Holder for List
	static class ViewHolder {
		TextView host;
		ImageView logo;
	}
	
	// Code for onActivityResult
	public static final int ACTIVITY_RESULT_DETAILS_REQCODE = 100;
	
	/**
	 * Set in onCreate and read by HostsAdapter.getView; being static, it holds whichever inflater
	 * the latest onCreate stored.
	 */
	private static LayoutInflater mInflater;
	/**
	 * Null whenever no scan is running; onPrepareOptionsMenu relies on this to choose between
	 * Start and Stop.
	 */
	private AbstractIntruderDetectorDiscover mIntruderDetectorDiscoverTask = null;
	private HostsAdapter adapter;
	/**
	 * Stays null until the first startScan, and each scan replaces it; row positions index
	 * straight into it.
	 */
	private List<HostBean> hosts = null;
	/**
	 * The tapped row is remembered so onActivityResult can find its host and redraw its view.
	 */
	private int selectedPosition = AdapterView.INVALID_POSITION;
	private View selectedView = null;
	private TextView emptyTextView;
	private WifiSnifferList wifiSnifferList;

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		Context ctxt = getApplicationContext();
		mInflater = LayoutInflater.from(ctxt);
		wifiSnifferList = WifiSnifferList.getInstance();
		setContentView(R.layout.wifiintruder_scan);
		ListView list = findViewById(R.id.wifiIntruderDetectScanOutput);
		emptyTextView = findViewById(R.id.wifiIntruderDetectScanTextView);
	
		adapter = new HostsAdapter(ctxt);
		list.setAdapter(adapter);
		
		list.setItemsCanFocus(true);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectedPosition = position;
				selectedView = view;				
				// Rows and hosts share indexes because addHost appends to both in step.
				HostBean host = hosts.get(selectedPosition);
				// Send the host as parameter
				Intent intent = new Intent(WifiSnifferDetectActivity.this, WifiSnifferDetailsActivity.class);
                intent.putExtra(WifiSnifferDetailsActivity.ACTIVITY_EXTRA_HOST, host);
                startActivityForResult(intent, ACTIVITY_RESULT_DETAILS_REQCODE);
			}
		});	
		
		list.setEmptyView(emptyTextView);
		setWifiInfo();
	}
	
	private WifiInformation setWifiInfo() {
		//get Wifi info and setText into textView
		TextView textView = findViewById(R.id.wifiIntruderDetectInfoTextView);
		WifiInformation wifiInformation = new WifiInformation(getApplicationContext());
		textView.setText(wifiInformation.ssid + " (" + wifiInformation.ip + ")");
		return wifiInformation;
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		menu.add(Menu.NONE, MENU_SCAN_START, Menu.NONE, R.string.scan_menuitem_start)
				.setIcon(android.R.drawable.ic_menu_search);
		menu.add(1, MENU_SCAN_STOP, 1, R.string.scan_menuitem_stop)
				.setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		if (mIntruderDetectorDiscoverTask == null){
			// getItem takes a position, not an id, so this relies on START being added first and
			// STOP second.
			menu.getItem(MENU_SCAN_START).setVisible(true);
			menu.getItem(MENU_SCAN_STOP).setVisible(false);
		} else {
			menu.getItem(MENU_SCAN_START).setVisible(false);
			menu.getItem(MENU_SCAN_STOP).setVisible(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean doReturn = true;
		switch (item.getItemId()) {
		case MENU_SCAN_START:
			startScan();
			break;
		case MENU_SCAN_STOP:
			stopScan();
			break;			
		default:
			doReturn = false;
		}
		return doReturn;
	}
	
	public void stopScan() {
		if (mIntruderDetectorDiscoverTask != null) {
			try {
				// Any failure while cancelling is ignored; clearing the reference is what lets the
				// menu offer Start again.
				mIntruderDetectorDiscoverTask.cancel(true);
			} catch (Exception ignore) {
			}
			mIntruderDetectorDiscoverTask = null;
		}
		setProgressBarVisibility(false);
 		setProgressBarIndeterminateVisibility(false);			
	}
	
	public void startScan() {	
		WifiInformation wifiInformation = setWifiInfo();

		//make sure EmptyTextView is "Scan empty list"
		emptyTextView.setText(R.string.scan_empty_list);
		
		mIntruderDetectorDiscoverTask = new WifiSnifferDiscoverByPing(this, wifiInformation);
	
		// The header is refreshed first, so each scan uses the network and address that are
		// current now.
		mIntruderDetectorDiscoverTask.execute();
		setProgressBarVisibility(true);
		setProgressBarIndeterminateVisibility(true);
		// Clears the rows and starts a new host list, so results from an earlier scan never mix
		// in.
		initList();
	}

	@Override
	public void addHost(final HostBean host) {
		// The host gets its index before it is appended, so the third host found gets position 2.
		host.position = hosts.size();
		hosts.add(host);
		// A null placeholder only grows the adapter's count by one; getView reads the real host
		// from hosts.
		adapter.add(null);	
		
        try {
        	Vibrator service = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        	// A 50 ms buzz signals each new host, and devices that can't vibrate are silently
        	// skipped.
        	service.vibrate(50);
		} catch (Throwable t) {
			// nothing
		}
	}

	@Override
	public void onFinish() {
		//We can't keep showing "Scanning..." when it's finished
		Toast.makeText(getApplicationContext(), R.string.spy_scan_finished, Toast.LENGTH_SHORT).show();
		// stopScan clears the task reference and hides both progress indicators.
		stopScan();
	}

	@Override
	public void onCancel() {
		//If the scan was canceled while running, we don't showing "Scanning..."
		Toast.makeText(getApplicationContext(), R.string.spy_scan_canceled, Toast.LENGTH_SHORT).show();
		stopScan();		
	}
	
	private void initList() {
		adapter.clear();
		hosts = new ArrayList<HostBean>();
	}
	
	private class HostsAdapter extends ArrayAdapter<Void> {

		public HostsAdapter(final Context ctxt) {
			// getView is overridden, so the text view id given here is never used to bind text.
			super(ctxt, R.layout.wifiintruder_listitem, R.id.list);
		}

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View result = convertView;
            // A recycled view already carries its ViewHolder in its tag, so only fresh views are
            // inflated.
            if (result == null) {
            	//inflate new view from Template
    			result = mInflater.inflate(R.layout.wifiintruder_listitem, null);
                ViewHolder holder = new ViewHolder();
                holder.host = result.findViewById(R.id.list);
                holder.logo = result.findViewById(R.id.logo);

                result.setTag(holder);
            } 
            HostBean host = hosts.get(position);
            configureItemView(result, host);
            return result;
        }
    }

	private void configureItemView(View view, HostBean host) {
        ViewHolder holder = (ViewHolder) view.getTag();		
		// Router and self rows never consult the list, so they keep this value; the label chain
		// below checks them before this value matters.
		int hostTypeDetect = WifiSnifferList.WHO_UNKNOWN;
        
        // deviceType 0 is the router, 2 is this device
        if (host.deviceType == 0) {
        	holder.logo.setImageResource(R.drawable.router);
        } else if (host.deviceType == 2) {
        	holder.logo.setImageResource(R.drawable.cellphone);
		} else {
			// An all-zero address means no hardware address is known, so there is no key to look
			// up.
			if (host.hardwareAddress.equals("00:00:00:00:00:00")) {
				hostTypeDetect = WifiSnifferList.WHO_UNKNOWN;
			} else {
				hostTypeDetect = wifiSnifferList.whoIs(host.hardwareAddress);
			}
			
			if (hostTypeDetect == WifiSnifferList.WHO_UNKNOWN) {
				// An unknown host shows as up if it answered a ping or has a known hardware
				// address; otherwise it shows the down icon.
				if (host.isAlive == 1 || !host.hardwareAddress.equals("00:00:00:00:00:00") ) {
					holder.logo.setImageResource(R.drawable.computer);
				} else {
					holder.logo.setImageResource(R.drawable.computer_down);
				}
			} else if (hostTypeDetect == WifiSnifferList.WHO_INTRUDER) {
				holder.logo.setImageResource(R.drawable.intruder);
			} else {
				holder.logo.setImageResource(R.drawable.friend);
			}
        }
        
        if (host.hostname != null && !host.hostname.equals(host.ipAddress)){
 			holder.host.setText(host.hostname + " (" + host.ipAddress + ")");
        } else if (host.deviceType == 2) {
            holder.host.setText(getString(R.string.scan_myself) + " (" + host.ipAddress + ")");
        } else if (host.deviceType == 0) {
            holder.host.setText(getString(R.string.scan_router) + " (" + host.ipAddress + ")");
        } else if (hostTypeDetect == WifiSnifferList.WHO_UNKNOWN) {
       		holder.host.setText(String.format(getString(R.string.intruder_maybe), host.ipAddress));
        } else if (hostTypeDetect == WifiSnifferList.WHO_INTRUDER) {
        	holder.host.setText(String.format(getString(R.string.scan_intruder), host.ipAddress));
        } else {
        	holder.host.setText(String.format(getString(R.string.scan_friend), host.ipAddress));
        }
	}	
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try{
			if (requestCode == ACTIVITY_RESULT_DETAILS_REQCODE) {
				if (resultCode == RESULT_OK) {
					
					// With no extra the default is -1, which is not ACTION_INTRUDER, so the host
					// is marked as a friend.
					int action = data.getIntExtra(WifiSnifferDetailsActivity.ACTIVITY_RESULT_PARAM, -1);
					HostBean host = hosts.get(selectedPosition);
					// An all-zero address can't identify a device, so no mark is stored for it.
					if (!host.hardwareAddress.equals("00:00:00:00:00:00")) {
						if (action == WifiSnifferDetailsActivity.ACTION_INTRUDER) {
							wifiSnifferList.addIntruder(host.hardwareAddress);
						} else {
							wifiSnifferList.addFriend(host.hardwareAddress);
						}
					}
					// Router and self rows ignore marks, so redrawing them would change nothing.
					if (selectedView != null && host.deviceType != 0 && host.deviceType != 2) {
						configureItemView(selectedView, host);
					}			
				}
			}
		} catch (Exception e){
			// Failures here are logged under the app name rather than crashing the activity.
			Log.e(getString(R.string.app_name), e.getMessage(), e);
		}
	}
}
