/*
 * Carries one discovered host's address, name, MAC, kind and probe results between screens as a
 * Parcelable. The Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them, so a new field goes into both at the same place. Android uses CREATOR to rebuild
 * the host from an Intent's extras.
 */
package com.cylavex.wifi;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A host found on the network, passed to the details screen.
 */
public class HostBean implements Parcelable {

	public String ipAddress = null;
	public String hostname = null;
	// All zeros until the host is found in the ARP cache
	public String hardwareAddress = "00:00:00:00:00:00";
	// 0 is the router, 2 is this device, 1 any other host
	public int deviceType = 1;
	public int isAlive = 0;
	public int position = 0;
	public int responseTime = 0;

	public HostBean() {
	}

	private HostBean(Parcel in) {
		ipAddress = in.readString();
		hostname = in.readString();
		hardwareAddress = in.readString();
		deviceType = in.readInt();
		isAlive = in.readInt();
		position = in.readInt();
		responseTime = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(ipAddress);
		dest.writeString(hostname);
		dest.writeString(hardwareAddress);
		dest.writeInt(deviceType);
		dest.writeInt(isAlive);
		dest.writeInt(position);
		dest.writeInt(responseTime);
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so there are no special contents to flag.
		return 0;
	}

	public static final Parcelable.Creator<HostBean> CREATOR = new Parcelable.Creator<HostBean>() {
		@Override
		public HostBean createFromParcel(Parcel in) {
			return new HostBean(in);
		}

		@Override
		public HostBean[] newArray(int size) {
			return new HostBean[size];
		}
	};
}
