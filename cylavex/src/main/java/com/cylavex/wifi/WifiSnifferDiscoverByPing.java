package com.cylavex.wifi;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This is a class for detecting hosts on the network. Each address is looked
 * up in the ARP cache, pinged and, as a last resort, probed on a few TCP ports.
 * The checks are launched starting from the local device IP towards both ends
 * of the network.
 */
public class WifiSnifferDiscoverByPing extends AbstractIntruderDetectorDiscover {

	// Timeout for thread check (in seconds)
	private static final int TIMEOUT_SCAN = 3600;
	private static final int TIMEOUT_SHUTDOWN = 10;
	private static final int[] DPORTS = {139,445,22,80};

	// Max number of threads for port check
	private static final int THREADS = 1;
	
	// ExecutorService
	private ExecutorService mPool;

	private final String TAG = WifiSnifferDiscoverByPing.class.getSimpleName();

	// Window manager to adapt network rates
	private final int mRateMult = 5;
	private boolean doRateControl;

	// WifiInformation
	private WifiInformation wifiInformation;
	
	private int pt_move = 2;
	
	private ProcessSizeWindowManager mProcessSizeWindowManager = new ProcessSizeWindowManager();

	public WifiSnifferDiscoverByPing(IntruderDiscoverListener discover, WifiInformation wifiInformation) {
		super(discover);
		this.wifiInformation = wifiInformation;
		
		//create start and end addr/long
		long network_ip = WifiInformation.getUnsignedLongFromIp(wifiInformation.ip);
		int shift = (32 - wifiInformation.cidr);
		long network_start, network_end;
		// A /31 or /32 has no network or broadcast address to skip. A /32 gives start = end = ip,
		// and a /31 gives both addresses of the pair.
		if (wifiInformation.cidr < 31) {
			network_start = (network_ip >> shift << shift) + 1;
			int mask = (1 << shift) - 1;
			network_end = (network_start | mask) - 1;
		} else {
			network_start = (network_ip >> shift << shift);
			int mask = (1 << shift) - 1;
			network_end = network_start | mask;
		}
		setNetwork(network_ip, network_start, network_end);
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		// Set max rate
		if (mDiscover != null) {
			IntruderDiscoverListener listener = mDiscover.get();
			if (listener != null) {
				// doRateControl is only ever false here, so getRate returns 500 while the listener
				// is alive and 1 once it is gone.
				doRateControl = false;
			}
		}
	}

	// Check every host of the network
	@Override
	protected Void doInBackground(Void... params) {
		if (mDiscover != null) {
			IntruderDiscoverListener discover = mDiscover.get();
			if (discover != null) {
				// Create thread pool
				// With one thread, checks run one at a time in launch order. A silent host costs
				// about 500 ms for the ping plus 4 x 500 ms for the ports, so 254 of them take
				// about 10.5 minutes.
				mPool = Executors.newFixedThreadPool(THREADS);
				long pt_backward, pt_forward;

				// Launch all the threads on the range
				// Increase the number of threads gradually to avoid
				// burst on the network
				if (ip > end || ip < start) {
					// If the device IP lies outside the computed range, addresses are checked in
					// plain ascending order.
					for (long addr = start; addr <= end; addr++) {
					    	launch(addr);
					}
				} else {
					// start is launched first. The walk then alternates outward from the device,
					// e.g. start .1 and ip .37 give .1, .38, .37, .39, .36, .40 and so on.
					launch(start);
					pt_backward = ip;
					pt_forward = ip + 1;
					
					for (int i=0; i < size-1; i++) {
						// The backward side stops before launching start a second time. Once
						// either end is passed, the other side takes every remaining turn.
						if (pt_backward <= start) {
							pt_move = 2; // Forward
						} else if (pt_forward > end) {
							pt_move = 1; // Backward
						}
						if (pt_move == 1) {
							launch(pt_backward);
							pt_backward--;
							pt_move = 2;
						} else if (pt_move == 2) {
							launch(pt_forward);
							pt_forward++;
							pt_move = 1;
						}					
					}
				}
			} else {
				return null;
			}
		} else {
			return null;
		}
		// Shutdown pool
		mPool.shutdown();
		// Await termination
		try {
			// Waits up to 3600 s for queued checks, then forces a shutdown and allows 10 s more.
			if (!mPool.awaitTermination(TIMEOUT_SCAN, TimeUnit.SECONDS)) {
				// If we are not done yet, force shutdown
				mPool.shutdownNow();
				// Wait a while for tasks to respond to being cancelled
				mPool.awaitTermination(TIMEOUT_SHUTDOWN, TimeUnit.SECONDS);
			}
		} catch (InterruptedException ignore) {
			mPool.shutdownNow();
			// Restores the interrupt flag that the catch consumed.
			Thread.currentThread().interrupt();
		}
		return null;
	}

	// If cancelled, shutdown thread pool
	@Override
	protected void onCancelled() {
		if (mPool != null) {
			synchronized (mPool) {
				mPool.shutdownNow();
			}
		}
		super.onCancelled();
	}

	// Launch new check thread
	private void launch(long addr) {
		// Skips launches once onCancelled has shut the pool down, since execute on a shut-down
		// pool throws.
		if (!mPool.isShutdown()) {
			mPool.execute(new CheckRunnable(WifiInformation.getIpFromLongUnsigned(addr)));
		}
	}

	// Get the current rate according to how many consecutive timeouts have
	// been reached adapting to network traffic
	private int getRate() {
		if (doRateControl) {
			// Window manager has stabilized rates
			return mProcessSizeWindowManager.rate;
		} else {
			if (mDiscover != null) {
				IntruderDiscoverListener discover = mDiscover.get();
				if (discover != null) {
					// Constant high value
					return 500; 
				}
			}
			// Escape discover = null
			return 1;
		}
	}

	// Publish host discovered and increment hosts done
	private void publish(HostBean host) {
		// Counted for every address, including nulls, so hosts_done tracks progress rather than
		// hosts found.
		hosts_done++;
		if (host == null) {
			publishProgress((HostBean) null);
		} else {
			if (mDiscover != null) {
				IntruderDiscoverListener discover = mDiscover.get();
				if (discover != null) {
					// A host found by ping may have entered the ARP cache since, so its MAC is
					// looked up again.
					if ("00:00:00:00:00:00".equals(host.hardwareAddress)){
						host.hardwareAddress = HardwareAddress.getHardwareAddress(host.ipAddress);
					}
					// deviceType 2 is this device, 0 is the router
					if (wifiInformation.ip.equals(host.ipAddress)) {
						host.deviceType = 2;
					}
					// Checked after the self test, so an address matching both ends up as the
					// router.
					if (wifiInformation.gatewayIp.equals(host.ipAddress)) {
						host.deviceType = 0;
					}				
					try {
						// The reverse lookup blocks the worker thread. An UnknownHostException
						// leaves hostname null.
						host.hostname = InetAddress.getByName(host.ipAddress).getCanonicalHostName();
					} catch (UnknownHostException e1) {
					}
				}
			}
			publishProgress(host);
		}
	}

	// Thread to perform every socket host check to detect a valid host in the
	// network
	private class CheckRunnable implements Runnable {

		private String addr;

		CheckRunnable(String ipAddr) {
			addr = ipAddr;
		}

		@Override
		public void run() {
			if (isCancelled()) {
				publish(null);
				return;
			}
			
			// Create a update host
			HostBean host = new HostBean();
			// This value is also the timeout in ms for isReachable and for each port connect.
			host.responseTime = getRate();
			host.ipAddress = addr;
			
			try {
				InetAddress h = InetAddress.getByName(addr);
			
				// Check whether we have to update rates
				if (doRateControl) {
					// Window manager adaptations
					if (mProcessSizeWindowManager.indicator != null) {
						// Only 1 of every mRateMult hosts to avoid unstability
						if (hosts_done % mRateMult == 0){
							mProcessSizeWindowManager.adaptRate();
						}
					}
				}
				
				// 00:00:00:00:00:00 if host is not in the ARP cache (it has not been recently contacted)
				host.hardwareAddress = HardwareAddress.getHardwareAddress(addr); 
				
				if (!"00:00:00:00:00:00".equals(host.hardwareAddress)) {
					// If it is in the ARP cache, the host must be _alive_, no doubt about it.
					// It is done THAT way because if the host was not in the ARP cache, we do not need to check
					//  if it is alive and then add it to the ARP cache to get its MAC address.
					publish(host);
				} else if (h.isReachable(getRate())) {
					host.isAlive = 1;
					// If it _was_ reachable, publish() tries again to get its MAC address from the ARP cache.
					publish(host);	
					// Set discovered indicator if not set yet
					if (doRateControl) {
						if (mProcessSizeWindowManager.indicator == null) {
							// Set indicator and adapt rate if this is the main window
							mProcessSizeWindowManager.indicator = addr;
							// Adapt rate
							mProcessSizeWindowManager.adaptRate();
						}
					}
				} else { // We do not know if the host is really alive or not, but we should give it a second try but in a different manner:
					// We try to get the mac address of the IP address. If we got it, we add an item in the list.
					host.hardwareAddress = HardwareAddress.getHardwareAddress(addr);
					if (!"00:00:00:00:00:00".equals(host.hardwareAddress)) {
						publish(host);
					} else { // The host is down or not cached in the ARP table.
						// As a backup plan, try to connect to some common ports so the host
						// may get into the ARP cache.
						for (int port = 0; port < DPORTS.length; port++) {
							Socket s = new Socket();
							try {
								// Binds to an ephemeral local port.
								s.bind(null);
								s.connect(new InetSocketAddress(addr, DPORTS[port]), getRate());
							} catch (IOException e) {
								// Ignore, port not open or filtered
							} catch (IllegalArgumentException e) {
								// Ignore, either the port is invalid, or
								// there's some other parameter issue 
							} finally {
								try {
									s.close();
								} catch (Exception e) {
									// Ignore
								}
							}
						}
						// At this point, if our host was down, it can be because:
						// -> It was too far and latency took too much time.
						// -> All our ports was down (typed already).
						//
						// We can give it another chance with the hardware address, and if we successfully obtained
						// a MAC Address, it must be up.
						host.hardwareAddress = HardwareAddress.getHardwareAddress(addr);
						if (!"00:00:00:00:00:00".equals(host.hardwareAddress)) {
							publish(host);
						} else { // The third time is a charm, else... it is down.
							publish(null);
						}
					}
				}
			} catch (IOException e) {
				// An IOException, e.g. from isReachable, counts the address as down.
				publish(null);
			} 
		}
		
	}

}
