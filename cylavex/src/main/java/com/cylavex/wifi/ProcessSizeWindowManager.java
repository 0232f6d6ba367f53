/*
 * Times one probe to indicator and sets rate for later probes. adaptRate blocks for up to rate ms.
 * A 30 ms answer gives 30000000 / 500000 = 60, and a failed probe leaves rate as it was.
 */
package com.cylavex.wifi;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Adapts the probe timeout to the time a known host takes to answer.
 */
public class ProcessSizeWindowManager {

	// Timeout of a probe, in ms
	public int rate = 500;

	// Address of a host that answered, timed by adaptRate
	public String indicator = null;

	public void adaptRate() {
		try {
			long t = System.nanoTime();
			if (InetAddress.getByName(indicator).isReachable(rate)) {
				// Twice the measured answer time, between 50 and 500 ms
				rate = (int) Math.max(50, Math.min(500, (System.nanoTime() - t) / 500000));
			}
		} catch (IOException e) {
			// Keep the current rate
		}
	}
}
