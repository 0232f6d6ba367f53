package com.cylavex.wifi;

/**
 * Used to notify discovered hosts.
 */
public interface IntruderDiscoverListener {

	/**
	 * Notifies host discovery progress.
	 * 
	 * @param percent
	 *            percentage progress
	 */
	void setProgress(int percent);

	/**
	 * Notifies when a new host is discovered.
	 * 
	 * @param hostBean
	 */
	void addHost(HostBean hostBean);

	/**
	 * Notifies when wifi scan has finished
	 */
	void onFinish();

	/**
	 * Notifies when wifi scan is canceled
	 */
	void onCancel();
}
