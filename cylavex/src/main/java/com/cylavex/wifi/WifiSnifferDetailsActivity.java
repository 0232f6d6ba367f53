/*
 * Shows one discovered host, passed as a parcelable under the "host" extra, and returns the user's
 * verdict. onCreate picks the icon and buttons by deviceType, falls back to a label when no
 * distinct hostname exists, and looks up the vendor from the hardware address. The intruder and
 * friend buttons both go through doFinish, which returns RESULT_OK with ACTION_INTRUDER (2) or
 * ACTION_FRIEND (1) under the "result" extra.
 */
package com.cylavex.wifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cylavex.R;

/**
 * Shows details about a discovered host in the local LAN.
 * 
 */
public class WifiSnifferDetailsActivity extends Activity {

	public static String ACTIVITY_EXTRA_HOST = "host";

	public static String ACTIVITY_RESULT_PARAM = "result";

	public static int ACTION_FRIEND = 1;

	public static int ACTION_INTRUDER = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.wifiintruder_details);

		// The extra must be present: every later step dereferences hostBean without a null check.
		HostBean hostBean = getIntent().getParcelableExtra(ACTIVITY_EXTRA_HOST);

		Button btnIntruder = findViewById(R.id.BtnIntruder);
		Button btnFriend = findViewById(R.id.BtnFriend);

		ImageView imageView = findViewById(R.id.detailsImageView);

		// Device type 0 is the router, 2 is this device
		if (hostBean.deviceType == 0) {

			imageView.setImageResource(R.drawable.router);

			btnIntruder.setVisibility(View.GONE);

			btnFriend.setText(android.R.string.ok);

		} else if (hostBean.deviceType == 2) {

			imageView.setImageResource(R.drawable.cellphone);

			btnIntruder.setVisibility(View.GONE);

			btnFriend.setText(android.R.string.ok);

		} else {

			btnIntruder.setVisibility(View.VISIBLE);

			btnFriend.setText(R.string.btn_friend_text);

			// Another host gets the computer icon when isAlive is 1 or its address differs from
			// the all-zero string; only when both fail is the down icon shown.
			if (hostBean.isAlive == 1
					|| !hostBean.hardwareAddress.equals("00:00:00:00:00:00")) {

				imageView.setImageResource(R.drawable.computer);

			} else {

				imageView.setImageResource(R.drawable.computer_down);
			}
		}

		String hostName;

		if ((hostBean.hostname != null)
				&& (!hostBean.hostname.equals(hostBean.ipAddress))) {

			hostName = hostBean.hostname;

		} else {

			if (hostBean.deviceType == 2) {

				hostName = getString(R.string.host_you);

			} else if (hostBean.deviceType == 0) {

				hostName = getString(R.string.host_router);

			} else {

				hostName = getString(R.string.host_unknown);
			}
		}

		// The all-zero address skips the lookup; a null from getNicVendor also ends in the
		// unknown-manufacturer text.
		String vendor = (hostBean.hardwareAddress
				.equals("00:00:00:00:00:00")) ? null : HardwareAddress
				.getNicVendor(this, hostBean.hardwareAddress);

		if (vendor == null) {

			vendor = getString(R.string.manufacturer_unknown);
		}

		TextView textView = findViewById(R.id.detailsTextViewHostname);

		textView.setText(String.format(
				getString(R.string.details_hostname), hostName));

		textView = findViewById(R.id.detailsTextViewIp);

		textView.setText(String.format(getString(R.string.details_ip),
				hostBean.ipAddress));

		textView = findViewById(R.id.detailsTextViewMacAddress);
		textView.setText(String.format(
				getString(R.string.details_mac), hostBean.hardwareAddress));

		textView = findViewById(R.id.detailsTextViewVendor);

		textView.setText(String.format(
				getString(R.string.details_manufacturer), vendor));
	}

	public void btnIntruderClick(View view) {

		doFinish(ACTION_INTRUDER);
	}

	public void btnFriendClick(View view) {

		doFinish(ACTION_FRIEND);
	}

	private void doFinish(int action) {

		Intent data = new Intent();

		data.putExtra(ACTIVITY_RESULT_PARAM, action);

		setResult(Activity.RESULT_OK, data);

		finish();
	}

}
