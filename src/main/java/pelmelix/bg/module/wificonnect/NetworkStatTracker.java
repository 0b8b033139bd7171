/*
 * Checks internet reachability for a Wi-Fi item on a pooled thread and sends the outcome as a
 * NetworkStatusMessage. startTask cancels any previous CheckingTask and queues a new one, both
 * under the same lock. Cancellation is a flag read only when a task begins running, so a check
 * already under way still finishes and sends its message. The task retries a NOT_AVAILABLE answer
 * every 500 ms for up to 10 seconds, then sends status 4 for available, 1 with the portal URL when
 * approval is needed, and 3 otherwise.
 */
package pelmelix.bg.module.wificonnect;

import com.bridera.wifi.NetworkChecker;
import com.bridera.wifi.WifiLog;

public class NetworkStatTracker {

	private class CheckingTask implements Runnable
	{
		WifiCacheItem item;
		boolean cancelled = false;

		public CheckingTask(WifiCacheItem item){
			// The task works on a copy, so later changes to the caller's item do not affect the
			// message it sends.
			this.item = (WifiCacheItem)item.clone();
			WifiLog.debug("NetworkStatTracker", "new NetworkCheckingTask:" + item.toString());
		}
		@Override
		public void run() {
			WifiLog.debug("NetworkStatTracker", "NetworkCheckingTask run: " + ((item == null)? "NULL":item.ssid));

			if (cancelled) {
				WifiLog.debug("NetworkStatTracker", "NetworkCheckingTask run mCancel return.");
				return;
			}
			WifiLog.debug("NetworkStatTracker", "NetworkCheckingTask run start check: " + ((item == null)? "NULL":item.ssid));

			NetworkChecker networkStatusChecker = new NetworkChecker(NetworkChecker.Mode.DEFAULT);
			int retCode;

			long startTime = System.currentTimeMillis();
			retCode = networkStatusChecker.check(tag);

			// 网络不可用时，10秒内每隔500毫秒重新检测
			while(retCode == NetworkChecker.NOT_AVAILABLE
					&& (System.currentTimeMillis() - startTime) < 10*1000L) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				WifiLog.debug("NetworkStatTracker", "NETWORK_NOT_AVILABLE,  continue check.");
				// For example, a network that comes up after 2 seconds is seen on about the fourth
				// retry; one still unavailable at 10 seconds ends in status 3.
				retCode = networkStatusChecker.check(tag);
			}

			WifiLog.debug("NetworkStatTracker", "NetworkCheckingTask run end check, ret:" + retCode + ". time:" + (System.currentTimeMillis() - startTime));
			switch(retCode)
			{
			case NetworkChecker.AVAILABLE:
				{
					WifiLog.debug("NetworkStatTracker", "checkNetworkSync CHECKED_AVILABLE");
					new NetworkStatusMessage(item,4,"").send();
				}
				break;
			// TIME_OUT only logs and falls through into default, so it is reported like any other
			// failure, with status 3.
			case NetworkChecker.TIME_OUT:
				WifiLog.debug("NetworkStatTracker", "NETWORK_TIME_OUT retCode = " + retCode);
			default:
				{
					WifiLog.debug("NetworkStatTracker", "checkNetworkSync NETWORK_NOT_AVILABLE");
					if(item != null)
					{
						new NetworkStatusMessage(item,3,"").send();
					}
				}
				break;
			case NetworkChecker.NEED_APPROVE:
				{
					WifiLog.debug("NetworkStatTracker", "checkNetworkSync NETWORK_NEED_APPROVE");
					String portalUrl = networkStatusChecker.getPortalUrl();
					new NetworkStatusMessage(item, 1, portalUrl).send();

					// Only TYPE_AROUND sessions also send the portal event.
					if (item != null && item.getConnectSession().getConnectType() == ConnectSession.SessionType.TYPE_AROUND) {
						com.bridera.wifi.common.report.ReportCallbacks.report(399450, false);
						WifiLog.debug("NetworkStatTracker", "EMID_KingWiFi_Connect_Open_Need_Portal_Inside");
					}
				}
				break;
			}
		}
	}

	private CheckingTask currentTask = null;
	private final String tag = "NetworkStatTracker";
	private final Object lock = new Object();

	private void stopTask()
	{
		synchronized (lock)
		{
			if(currentTask != null){
				WifiLog.debug(tag, "stopCurrentTask");
				// Setting the flag does not interrupt a running check; it only keeps a queued task
				// from starting.
				currentTask.cancelled = true;
				currentTask = null;
			}
		}
	}

	public void startTask(WifiCacheItem item)
	{
		// stopTask takes the same lock again, which is allowed because Java monitors are
		// reentrant.
		synchronized(lock){
			// A null item leaves the current task running.
			if(item != null){
				stopTask();
				WifiLog.debug(tag, "startCurrentTask");
				currentTask = new CheckingTask(item);
				com.bridera.wifi.ThreadPoolManager.getInstance().addTask(currentTask, "startCurrentTask");
			}
		}
	}
}
