/*
 * Probes each address on the current Wi-Fi subnet, then reports the MAC addresses found in the
 * system ARP table. startScan builds a queue of addresses from the DHCP info and arms a 20 second
 * stop message on a handler bound to the main looper. It then runs ScanTask on the calling thread,
 * so startScan returns only after the scan ends. ScanTask takes addresses through the synchronized
 * nextHost and pings each with a 500 ms timeout, counting replies, until the queue empties or stop
 * is called. notifyResult then reads the ARP table and delivers it to the callback, with finished
 * allowing only one delivery.
 */
package pelmelix.bg.module.wificonnect;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.bridera.wifi.SsidUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Scanner;

/**
 * 局域网扫描器
 *
 */
class LocalNetworkScanner {

	interface ScanCallback {
		public void onResult(ScanRequest req, int counter, ArrayList<String> hosts);
	}

	private class ScanTask implements Runnable {

		public ScanTask() {
		}

		public void run() {
			while (true) {
				String host = nextHost();
				// The loop ends on stop, including the stop posted by the handler after 20
				// seconds, or when the queue is drained.
				if (stopped || host == null || host.length() == 0)
					break;

				if (isHostReachable(host)) {
					// Each reachable host raises the counter, and the scan stops early once the
					// counter reaches 255.
					synchronized (hostCounter) {
						hostCounter++;
						if (hostCounter >= 255)
							stop();
					}
				}
			}

			notifyResult();
		}

	}

	ScanCallback callback;
	ScanRequest request;
	final ArrayList<String> hostList = new ArrayList<String>();
	/**
	 * Message 1 is the only one handled; it is the timeout posted in startScan.
	 */
	Handler handler = new Handler(pelmelix.common.SdkCore.getContext().getMainLooper()) {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				stop();
				break;
			}
		}
	};
	boolean stopped = false;
	boolean finished = false;
	/**
	 * Starts at 1, so the count passed to the callback is one more than the number of hosts that
	 * answered.
	 */
	Integer hostCounter = 1;

	public LocalNetworkScanner(ScanRequest request, ScanCallback callback) {
		this.callback = callback;
		this.request = request;
	}

	public boolean startScan() {
		WifiManager wifiManager = (WifiManager) pelmelix.common.SdkCore.getContext().getSystemService(Context.WIFI_SERVICE);

		// 检测Wifi连接状态
		if (!wifiManager.isWifiEnabled()) {
			// With Wi-Fi off, or with no DHCP info below, the callback gets a null list and
			// startScan returns false.
			Log.i("WifiConnectManager-LocalNetwork", "Wifi not active current:" + wifiManager.isWifiEnabled());
			if (callback != null)
				callback.onResult(request, hostCounter, null);
			return false;
		}

		// Dhcp信息
		DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
		if (dhcpInfo == null) {
			if (callback != null)
				callback.onResult(request, hostCounter, null);
			return false;
		}

		// ANDing the address with the mask gives the network base; the loop advances from there,
		// so the first probed address is the base plus one.
		int subnetStart = dhcpInfo.ipAddress & dhcpInfo.netmask;
		int hostCount = SsidUtil.getHostCount(dhcpInfo.netmask);

		Log.i("WifiConnectManager-LocalNetwork", "subnetStart=" + SsidUtil.longToIp(subnetStart));
		Log.i("WifiConnectManager-LocalNetwork", "hostCount=" + hostCount);

		int ip = subnetStart;
		// At most 254 addresses are queued even on larger subnets, minus the gateway and the
		// device's own address; an address that fails conversion is skipped.
		for (int i = 0; i < hostCount && i < 254; i++) {
			try {
				ip = SsidUtil.nextIp(ip);
				if (ip == dhcpInfo.gateway || ip == dhcpInfo.ipAddress)
					continue;

				String ipStr = SsidUtil.longToIp(ip);
				hostList.add(ipStr);
			} catch (Exception e) {

			}
		}

		// An empty queue reports a null list but still returns true.
		if (hostList.size() > 0) {
			// Any earlier timeout is removed before a fresh one is posted, so only one is pending.
			handler.removeMessages(1);
			handler.sendEmptyMessageDelayed(1, 20000L);
			stopped = false;
			finished = false;
			new ScanTask().run();
		} else if (callback != null) {
			callback.onResult(request, hostCounter, null);
		}

		return true;
	}

	public void stop() {
		stopped = true;
	}

	synchronized private String nextHost() {
		String ip = null;
		if (hostList.size() > 0) {
			ip = hostList.get(0);
			hostList.remove(0);
		}
		return ip;
	}

	private boolean isHostReachable(String hostIp) {
		try {
			return InetAddress.getByName(hostIp).isReachable(500);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	synchronized private void notifyResult() {
		if (callback != null && !finished) {

			// Returns without reporting while addresses remain and the scan has not been stopped.
			if (hostList.size() > 0 && !stopped)
				return;

			handler.removeMessages(1);
			// 读取系统ARP表
			ArrayList<String> list = readArpTable();
			callback.onResult(request, hostCounter, list);
			finished = true;
			stopped = true;
		}
	}

	private ArrayList<String> readArpTable() {
		ArrayList<String> macList = new ArrayList<String>();

		File arpFile = new File("/proc/net/arp");
		if (arpFile.exists()) {
			FileInputStream fin = null;
			InputStreamReader inreader = null;
			BufferedReader reader = null;

			try {
				fin = new FileInputStream(arpFile);
				inreader = new InputStreamReader(fin);
				reader = new BufferedReader(inreader);

				String line = reader.readLine(); // skip first line
				while ((line = reader.readLine()) != null) {
					Scanner s = new Scanner(line);
					if (s.hasNext()) s.next(); // skip ip
					if (s.hasNext()) s.next(); // skip hardware type
					if (s.hasNext()) s.next(); // skip flags
					// The MAC is the fourth whitespace-separated column; lines with fewer columns
					// give null and are skipped.
					String mac = s.hasNext() ? s.next() : null;
					s.close();
					if (mac == null || mac.equals("00:00:00:00:00:00"))
						continue; // skip empty mac
					macList.add(mac);
				}
			} catch (Exception e) {
				// A read error keeps the MACs collected before the failure.
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return macList;
	}

}
