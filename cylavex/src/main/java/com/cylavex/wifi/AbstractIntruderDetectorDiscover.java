/*
 * Runs a host discovery in the background as an Android AsyncTask and hands its results to an
 * IntruderDiscoverListener on the UI thread. Callers give the range with setNetwork before
 * execute. A subclass's background work publishes each HostBean, or null for a progress-only step,
 * and counts hosts_done. Each update adds the host and rescales the progress, and the task then
 * ends in onFinish, or in onCancel once cancelled.
 */
package com.cylavex.wifi;

import android.os.AsyncTask;
import android.view.Window;

import java.lang.ref.WeakReference;

/**
 * A host discovery over a range of addresses, reporting to its listener on the UI thread.
 */
public abstract class AbstractIntruderDetectorDiscover extends AsyncTask<Void, HostBean, Void> {

	// Held weakly, so that a running discovery does not keep a closed screen
	protected WeakReference<IntruderDiscoverListener> mDiscover;

	// This device's address and the first and last address to check
	protected long ip;
	protected long start;
	protected long end;
	protected long size;

	// Addresses checked so far, found or not
	protected int hosts_done = 0;

	public AbstractIntruderDetectorDiscover(IntruderDiscoverListener discover) {
		mDiscover = new WeakReference<IntruderDiscoverListener>(discover);
	}

	public void setNetwork(long ip, long start, long end) {
		this.ip = ip;
		this.start = start;
		this.end = end;
		this.size = end - start + 1;
	}

	@Override
	protected void onProgressUpdate(HostBean... host) {
		IntruderDiscoverListener discover = mDiscover.get();
		if (discover != null && !isCancelled()) {
			if (host[0] != null) {
				discover.addHost(host[0]);
			}
			// With size 2 and hosts_done 1, the progress is 1 * 10000 / 2 = 5000; a size of zero
			// or less sends no progress.
			if (size > 0) {
				// Activity.setProgress's scale: 0 to Window.PROGRESS_END
				discover.setProgress((int) (hosts_done * Window.PROGRESS_END / size));
			}
		}
	}

	@Override
	protected void onPostExecute(Void unused) {
		IntruderDiscoverListener discover = mDiscover.get();
		if (discover != null) {
			discover.onFinish();
		}
	}

	@Override
	protected void onCancelled() {
		IntruderDiscoverListener discover = mDiscover.get();
		if (discover != null) {
			discover.onCancel();
		}
	}
}
