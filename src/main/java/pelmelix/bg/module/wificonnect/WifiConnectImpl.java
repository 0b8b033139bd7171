package pelmelix.bg.module.wificonnect;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bridera.wifi.AbsWifiModule;
import com.bridera.wifi.BaseMessage;
import com.bridera.wifi.CarrierUtil;
import com.bridera.wifi.DeviceUtil;
import com.bridera.wifi.NetworkSender;
import com.bridera.wifi.NetworkTypeUtil;
import com.bridera.wifi.PasswordEntry;
import com.bridera.wifi.PasswordUtil;
import com.bridera.wifi.ResponseCallback;
import com.bridera.wifi.ServerWifiItem;
import com.bridera.wifi.SharkRequest;
import com.bridera.wifi.SharkResponse;
import com.bridera.wifi.SharkWifiInfo;
import com.bridera.wifi.SsidUtil;
import com.bridera.wifi.ThreadPoolManager;
import com.bridera.wifi.WifiLog;
import com.bridera.wifi.common.report.ReportCallbacks;
import com.bridera.wifi.common.storage.DaoFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import pelmelix.common.internal.apdl.APDLManager;

/**
 * Results reach the listener only through handler on the main looper: 4097 carries check lists and
 * 4098 connect results. lock serializes list checks.
 */
class WifiConnectImpl extends AbsWifiModule {
	private Context context;

	private ReportCallback listener = null;

	private NetworkSender requestSender;

	private Handler handler;

	private WifiCacheManager cache = WifiCacheManager.getInstance();

	private WifiConnector connector;

	// 待连接wifi列表
	private List<WifiData> wifiList = new ArrayList<WifiData>();

	private WifiManager wifiManager = null;
	// 请求wifi个数
	final int maxRequestCount = 50;
	// 请求超时时间
	final int sharkTimeoutMs = 8000;

	final int autoConnectTimeoutMs = 180000;

	private int connectAttempts;

	private Object lock = new Object();
	/**
	 * -1 lets the first upload pass the 60000 ms check.
	 */
	private long lastReportTime = -1;

	@Override
	public void onCreate(Context context) {
		WifiLog.info("WifiConnectManagerImpl", "onCreate-context:[" + context + "]");

		this.context = context;
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		requestSender = pelmelix.common.SdkCore.getNetworkSender();

		connector = WifiConnector.getInstance(this.context);
		handler = new Handler(Looper.getMainLooper()) {
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 4097) {
					List<WifiData> wifiList = (List<WifiData>) msg.obj;
					WifiLog.event("WifiConnectManagerImpl", "[listener]onCheckResult-state:[" + msg.arg1 + "]size:[" + wifiList.size() + "]");

					if (listener != null) {
						listener.onResultList(msg.arg1, wifiList);
					}
					// An empty result list raises APDL event 2.
					if (wifiList.size() < 1) {
						APDLManager.notifyEvent(2);
					}
				} else if (msg.what == 4098) {
					WifiData wifi = (WifiData) msg.obj;
					WifiLog.event("WifiConnectManagerImpl", "[listener]onConnectResult-state:[" + msg.arg1 + "]wifiInfo:[" + wifi + "]");

					if (listener != null) {
						listener.onResult(msg.arg1, wifi);
					}
					// Every connect result except -10105 raises APDL event 4.
					if (msg.arg1 != WifiConnector.CONNECTED) {
						APDLManager.notifyEvent(4);
					}
				} else if (msg.what == 4099) {
					WifiLog.event("WifiConnectManagerImpl", "auto connect time out");
					// This only sets its run's flag; autoConnectWifi's loop sees it before its
					// next candidate.
					((AtomicBoolean) msg.obj).set(true);
				} else if (msg.what == 4100) {
					ConnectReporter.flushReport(context);
					// Reruns the check on the last list stored by scheduleCheck, after the pending
					// report is flushed.
					checkWifiInfoList(wifiList);
				}
			}
		};
		ConnectReporter.registerCallback(new ConnectReporter.Callback() {
			@Override
			public void onReport() {
				// Removing before sending collapses repeated onReport calls into one pending 4100.
				handler.removeMessages(4100);
				handler.sendEmptyMessage(4100);
			}
		});
	}

	@Override
	public int getModuleId() {
		return 2;
	}

	public int setListener(ReportCallback listener) {
		WifiLog.info("WifiConnectManagerImpl", "setListener:[" + listener + "]");

		this.listener = listener;
		return 0;
	}

	/**
	 * Returns 0 even for a null or empty list, in which case nothing is scheduled. The cache gets
	 * the full list first, and the check then runs on the thread pool.
	 */
	public int scheduleCheck(final List<WifiData> wifiInfos) {
		if (wifiInfos != null && wifiInfos.size() != 0) {
			WifiCacheManager.getInstance().setScanResults(wifiInfos);

			ThreadPoolManager.getInstance().addTask(new Runnable() {
				@Override
				public void run() {

					WifiLog.trace("WifiConnectManagerImpl-SEP", "checkWifiInfoList.....pre");
					try {
						synchronized (lock) {
							WifiLog.trace("WifiConnectManagerImpl-SEP", "checkWifiInfoList.....run");

							wifiList.clear();
							wifiList.addAll(wifiInfos);
							// Set only when some encrypted item has no cache entry.
							boolean needCheckServer = false;

							for (WifiData item : wifiList) {
								WifiCacheItem cached = cache.getByBssid(item.bssid);
								if (cached == null && item.encryptType != 0) {

									needCheckServer = true;
								}

								WifiConfiguration wifiConfiguration = connector.findConfiguration(item.ssid, item.encryptType);

								WifiLog.debug("WifiConnectManagerImpl", "Checking wifi:" + item.ssid);
								if (wifiConfiguration != null) {
									WifiLog.warn("WifiConnectManagerImpl", "Wifi[" + item.ssid + "] configured");
									item.configured = true;
								}
							}

							// With a report pending, the check is deferred by 5000 ms. Message
							// 4100 flushes the report first and then checks, and onReport can
							// bring it forward.
							if (needCheckServer && ConnectReporter.isReportEnabled(context)) {
								if (ConnectReporter.hasPending(context)) {
									handler.removeMessages(4100);
									handler.sendEmptyMessageDelayed(4100, 5000);
								} else {
									// checkWifiInfoList runs on its own thread and locks the same
									// lock, so its work starts only after this block releases it.
									checkWifiInfoList(wifiList);
								}
							} else {
								checkWifiInfoList(wifiList);
							}

							// 扫描wifi数据上报
							if (needCheckServer && System.currentTimeMillis() - lastReportTime > 60000) {
								// The surrounding-scan upload runs at most once per 60000 ms.
								// lastReportTime moves only when the DAO reports a changed scan
								// list.
								ThreadPoolManager.getInstance().addTask(new Runnable() {
									@Override
									public void run() {
										SPWiFiListDao dao = DaoFactory.getDao(context, SPWiFiListDao.class);
										List<ScanResult> results = wifiManager.getScanResults();
										if (dao.checkAndUpdateList(results)) {
											WifiLog.trace("WifiConnectManagerImpl-SEP", "need report Baround------");
											new AroundWiFiBean(null, 1).upload();
											lastReportTime = System.currentTimeMillis();
										}
									}
								}, "BAroundWiFiBean-out-report");
							}
							WifiLog.trace("WifiConnectManagerImpl-SEP", "checkWifiInfoList....done");
						}
					} catch (Throwable t) {

					}
				}
			}, "checkStart");
		}
		return 0;
	}

	public int checkWifiInfoList(final List<WifiData> list) {
		WifiLog.info("WifiConnectManagerImpl", "======================== checkWifiInfoList-size:[" + list.size() + "] current cached size:" + cache.size());

		// 开一个线程，避免阻塞
		new Thread(new Runnable() {
			@Override
			public void run() {
				WifiLog.trace("WifiConnectManagerImpl-SEP", "checkWifiInfoListInternal....pre");
				synchronized (lock) {
					SharkRequest sharkRequest = new SharkRequest();
					sharkRequest.encrypted = false;

					WifiLog.trace("WifiConnectManagerImpl-SEP", "checkWifiInfoListInternal....run");

					sharkRequest.deviceId = DeviceUtil.getDeviceId(context);
					String token = DeviceUtil.getUserToken(context);
					if (PasswordUtil.isNotEmpty(token)) {
						// The signature is added only when a user token exists. It hashes the sign
						// prefix, device id, token and the literal "01".
						sharkRequest.signature = SsidUtil.hashKey(DeviceUtil.getSignPrefix(context) + sharkRequest.deviceId + token + "01");
					}
					sharkRequest.version = 0x01;
					if (DeviceUtil.isRoaming(context)) {
						// Bit 0 of flags marks roaming.
						sharkRequest.flags |= 1L;
					}
					String channel = pelmelix.common.ConfigStore.get("lc")
							+ pelmelix.common.ConfigStore.get("channel");
					if (channel != null) {
						sharkRequest.channelName = channel;
					}

					sharkRequest.mode = 0;
					sharkRequest.wifis = new ArrayList<SharkWifiInfo>();

					int count = 0;
					for (WifiData item : list) {
						WifiCacheItem data = cache.getByBssid(item.bssid);
						WifiLog.trace("WifiConnectManagerImpl", "** process - " + item.ssid + ", bssid:" + item.bssid);
						// A cache miss is stored before the request with extraInfo null and
						// allowProduct -1. Open networks (encryptType 0) are cached but never sent
						// to the server.
						if (data == null) {
							data = new WifiCacheItem(item);
							data.ssid = item.ssid;
							data.bssid = item.bssid;
							data.extraInfo = null;
							data.timeStamp = System.currentTimeMillis();
							data.level = item.level;
							data.allowProduct = -1;
							data.encryptType = item.encryptType;
							cache.put(data);

							if (item.encryptType != 0) {
								SharkWifiInfo info = new SharkWifiInfo();
								info.bssid = SsidUtil.encodeBssid(item.bssid);
								info.ssid = SsidUtil.encodeSsid(item.ssid);
								info.encryptType = mapEncryptType(item.encryptType);
								sharkRequest.wifis.add(info);
								// count is checked after the add, so the request stops at 51
								// encrypted entries. Items after the break are not put in the
								// cache in this pass.
								if (++count > maxRequestCount) {
									break;
								}
							}
							WifiLog.info("WifiConnectManagerImpl", "cache miss,ssid:" + item.ssid + " bssid:" + item.bssid);
						} else {
							data.level = item.level;
							data.timeStamp = System.currentTimeMillis();
							WifiLog.info("WifiConnectManagerImpl", "cache hit,ssid:" + item.ssid + " bssid:" + item.bssid);
						}
					}

					// The loop above and this copy both run under lock, so scheduleCheck cannot
					// clear the shared wifiList while it is in use. The listener receives copy.
					List<WifiData> wifiList = new ArrayList<WifiData>(list);
					final List<WifiData> copy = new ArrayList<WifiData>();
					Message msg = handler.obtainMessage(4097);
					msg.obj = copy;
					msg.arg1 = -10102;

					WifiLog.info("WifiConnectManagerImpl", "shark before request wifi num is:" + sharkRequest.wifis.size());

					int errorCode;
					if (sharkRequest.wifis.size() > 0) {
						long requestStart = System.currentTimeMillis();
						// 初始值100表示未完成，避免假成功
						final AtomicReference<Integer> result = new AtomicReference<Integer>(100);

						double[] location = ConnectReporter.getLocation(context);
						// location[0] is used as latitude and location[1] as longitude, both
						// narrowed to float.
						sharkRequest.latitude = (float) location[0];
						sharkRequest.longitude = (float) location[1];

						sharkRequest.networkType = NetworkTypeUtil.getNetworkType(context);
						sharkRequest.carrier = CarrierUtil.getCarrier(context);

						ReportCallbacks.report(399419, false);

						// 请求后台
						if (requestSender == null) {
							requestSender = pelmelix.common.SdkCore.getNetworkSender();
						}

						WifiLog.trace("WifiConnectManagerImpl-SEP", "getfreeWifi sendShark....pre");
						requestSender.sendRequest(1202, sharkRequest, new SharkResponse(), 0, new ResponseCallback() {
							@Override
							public void onFinish(int cmdId, int sn, int errorCode, int flag, BaseMessage resp) {
								WifiLog.detail("WifiConnectManagerImpl", "==== WiFi Request ==== shark onFinish retCode:[" + errorCode + "]");
								WifiLog.trace("WifiConnectManagerImpl-SEP", "getfreeWifi sendShark....done");

								if (errorCode == 0) {
									ReportCallbacks.report(399420, false);
								}

								// 请求成功
								if (errorCode == 0 && resp != null && resp instanceof SharkResponse) {
									SharkResponse sharkResponse = (SharkResponse) resp;
									if (sharkResponse != null) {
										if (sharkResponse.wifis.size() > 0) {
											// The stored cache is only asked to clear when the
											// server returned at least one entry.
											SPWiFiCacheDao.clearCacheIfNeeded();
										}

										int index = 0;
										for (ServerWifiItem serverItem : sharkResponse.wifis) {
											String bssid = SsidUtil.encodeBssid(serverItem.bssid);
											WifiLog.detail("WifiConnectManagerImpl", "** received shark [" + (index++) + "] ssid:[" + serverItem.ssid + "] bssid:[" + bssid
													+ "] wifiCustomerType:[" + serverItem.customerType + "] safeType:[" + serverItem.safeType + "] score:[" + serverItem.score
													+ "] contextForAbord:[" + serverItem.contextForAbort + "] isSsidOnlyKey:[" + serverItem.isSsidOnlyKey + "]");

											if (WifiLog.isEnabled() && serverItem.passwords != null) {
												for (PasswordEntry pwd : serverItem.passwords) {
													WifiLog.detail("WifiConnectManagerImpl", "== pwd:***, " + pwd.source);
												}
											}

											// Other customer types leave the cached entry without
											// extraInfo, so the item is not counted as judged.
											switch (serverItem.customerType) {
											case 1:
											case 3:
												WifiCacheItem cacheItem = cache.getByBssid(bssid);

												if (cacheItem == null) {
													// 有可能发生，但不应发生
													WifiLog.warn("WifiConnectManagerImpl", "when get server data,there is no such item in cache");
												} else {
													cacheItem.extraInfo = serverItem;
													cacheItem.retryCount = serverItem.retryCount;
													cacheItem.timeStamp = System.currentTimeMillis();
													cacheItem.allowProduct = serverItem.allowProduct;
													cacheItem.portalUrl = serverItem.contextForAbort;
													cacheItem.accurate = serverItem.isSsidOnlyKey;

													SPWiFiCacheDao.putWiFiContextForAbort(cacheItem.bssid, serverItem.contextForAbort);
												}
												break;
											default:
												break;
											}
										}
									}
								}

								synchronized (result) {
									result.set(errorCode);
									result.notify();
								}
							}
						}, sharkTimeoutMs);

						synchronized (result) {
							// 100 marks an unfinished request, so this loop exits only once
							// onFinish has stored the sender's error code; a spurious wake-up just
							// waits again.
							while (result.get() == 100) {
								try {
									WifiLog.info("WifiConnectManagerImpl", "wait shark finish");
									result.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						errorCode = result.get();
						WifiLog.warn("WifiConnectManagerImpl", "shark finish:" + errorCode);

						long cost = System.currentTimeMillis() - requestStart;
						ReportCallbacks.report(399424, String.valueOf(cost), false);
						WifiLog.info("WifiConnectManagerImpl", "EMID_KingWiFi_Shark_Fatch_Free_WiFi_Coast:" + cost);
					} else {
						WifiLog.info("WifiConnectManagerImpl", "all cached no need to  check server");
						errorCode = -10101;
					}

					// fill in copy
					boolean hasGoodWifi = false;

					for (WifiData item : wifiList) {
						WifiCacheItem cacheItem = WifiConnectImpl.this.cache.getByBssid(item.bssid);

						// Only entries filled from a server response of customer type 1 or 3 carry
						// extraInfo, so hasGoodWifi means at least one item was judged by the
						// server, in this check or an earlier one.
						if (cacheItem != null && cacheItem.extraInfo != null) {
							item.score = cacheItem.extraInfo.score;
							item.allowProduct = cacheItem.allowProduct;
							item.accurate = cacheItem.accurate;

							// 有可能不准确了
							cacheItem.level = item.level;
							hasGoodWifi = true;
						}
						copy.add(item);
					}

					// 没有结果，且有请求，且出错
					if (!hasGoodWifi && sharkRequest.wifis.size() > 0 && errorCode != 0) {
						msg.arg1 = -10101;
					}

					if (sharkRequest.wifis.size() > 0 && errorCode != 0) {
						for (SharkWifiInfo sent : sharkRequest.wifis) {
							cache.remove(SsidUtil.encodeBssid(sent.bssid));
						}
					}
					handler.sendMessage(msg);

					// 有经过服务器判定，就算是好的
					if (hasGoodWifi) {
						WifiLog.info("WifiConnectManagerImpl", "static point EMID_MOBBRAND_SDK_Wifi_DiscernFreeWiFi_GetFreeWiFi");
						ReportCallbacks.report(29971, false);
					}

					com.bridera.wifi.common.report.ReportManager.triggerReport(true);

					WifiLog.trace("WifiConnectManagerImpl-SEP", "checkWifiInfoListInternal....done");
				}
			}
		}).start();
		return 0;
	}

	/**
	 * Returns -2 only for an empty bssid and 0 otherwise. Connect results, including -10106 when
	 * no server entry with retries is cached, arrive later as message 4098.
	 */
	public int connectWifi(WifiData wifiInfo, String password) {
		WifiLog.info("WifiConnectManagerImpl", "connectWifi:[" + wifiInfo + "]");

		int errorCode = 0;

		WifiLog.info("WifiConnectManagerImpl", "static point EMID_MOBBRAND_SDK_Wifi_DiscernFreeWiFi_ConnectFreeWiFi");
		ReportCallbacks.report(29972, false);

		// check wifi info not null
		if (PasswordUtil.isEmpty(wifiInfo.bssid)) {
			WifiLog.warn("WifiConnectManagerImpl", "connectWifi bssid is null");
			errorCode = -2;
		} else {
			Message msg = handler.obtainMessage(4098);
			msg.obj = wifiInfo;

			WifiCacheItem startItem = new WifiCacheItem(wifiInfo);
			if (wifiInfo.encryptType == 0) {
				WifiLog.info("WifiConnectManagerImpl", "connect no password wifi");
			} else if (!PasswordUtil.isEmpty(password)) {
				WifiLog.info("WifiConnectManagerImpl", "connect user input password");
				startItem.password = password;
			} else if (wifiInfo.configured) {
				// A saved network reuses the cached server entry only while it has retries left;
				// otherwise a fresh entry is built from the scan item. Either way it is flagged
				// hidden.
				startItem = cache.getByBssid(wifiInfo.bssid);
				if ((startItem == null) || (startItem.retryCount <= 0)) {
					startItem = new WifiCacheItem(wifiInfo);
				}
				startItem.hidden = true;
				WifiLog.trace("WifiConnectManagerImpl", "connect saved wifi");
			} else {
				// Without a cached entry whose retryCount is above 0 there is nothing to try.
				startItem = cache.peek(wifiInfo.bssid);

				// 如果没有从服务获取到密码
				if (startItem == null || startItem.retryCount <= 0) {
					msg.arg1 = WifiConnector.NO_PASSWORD;
					handler.sendMessage(msg);
					return errorCode;
				}
			}

			// Reset so connectInternal's single retry starts fresh for this call.
			connectAttempts = 0;
			connectInternal(startItem, wifiInfo);
		}

		return errorCode;
	}

	private void connectInternal(final WifiCacheItem cacheItem, final WifiData wifi) {
		WifiLog.trace("WifiConnectManagerImpl", "=== connectInternal:" + cacheItem.ssid);

		final long startTime = System.currentTimeMillis();
		connector.connect(cacheItem, new WifiConnector.ConnectCallback() {
			@Override
			public void onResult(int resultCode, final WifiInfo info) {
				WifiLog.info("WifiConnectManagerImpl", "connectWifi result :[" + resultCode + "]time:[" + (System.currentTimeMillis() - startTime) + "]" + cacheItem.ssid);

				// -10105 is success and is forwarded; -10113 is never forwarded.
				if (WifiConnector.CONNECTED == resultCode) {
					// 成功
					notifyConnectResult(wifi, resultCode);
				} else if (WifiConnector.CANCELLED == resultCode) {
					// 此结果不通知上层
				} else if (-10111 == resultCode && info != null && cacheItem != null && info.getSSID() != null && info.getSSID().equals(cacheItem.ssid)) {
					// 先重试一次
					connectAttempts++;
					// -10111, while the device already reports the target SSID, is retried once
					// after 1000 ms. A second such result is passed on.
					if (connectAttempts < 2) {
						// 再试一次
						WifiLog.trace("WifiConnectManagerImpl", "connectInternal Try again:" + connectAttempts + ", info:" + info.getSSID() + ", startInfo:" + cacheItem.ssid);
						new Handler(handler.getLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								connectInternal(cacheItem, wifi);
							}
						}, 1000);
					} else {
						notifyConnectResult(wifi, resultCode);
					}
				} else {
					notifyConnectResult(wifi, resultCode);
				}
			}
		});
	}

	private void notifyConnectResult(WifiData wifi, int resultCode) {
		// Clearing connectAttempts lets the next connect get its retry again.
		connectAttempts = 0;

		Message msg = handler.obtainMessage(4098);
		msg.obj = wifi;
		msg.arg1 = resultCode;
		handler.sendMessage(msg);
	}

	// 自动连接，就是看能不能自动连上一个wifi
	public int autoConnectWifi(final List<WifiData> list, long timeoutMs, final WifiConnectService.AutoConnectCallback callback) {
		// Returns -1 for a null or empty list, otherwise 0 right away. Attempts run on a new
		// thread in list order until one connects, the run is cancelled or the timeout fires. A
		// timeoutMs of 0 or less falls back to autoConnectTimeoutMs (180000 ms).
		int result = 0;
		if (list == null || list.size() == 0) {
			result = -1;
		} else {
			WifiLog.info("WifiConnectManagerImpl", "autoConnectWifi:[wifi list size:" + list.size() + "timeout:" + timeoutMs + "]");

			long timeout = timeoutMs <= 0 ? autoConnectTimeoutMs : timeoutMs;
			// Each run has its own flags, so a run that ends does not stop another one.
			final AtomicBoolean cancelled = new AtomicBoolean(false);
			final AtomicBoolean timedOut = new AtomicBoolean(false);

			final AtomicBoolean connected = new AtomicBoolean(false);
			// Copied so later changes to the caller's list do not affect the running loop.
			final List<WifiData> candidates = new ArrayList<WifiData>(list);
			final long delayMs = timeout;

			new Thread(new Runnable() {
				@Override
				public void run() {
					int size = candidates.size();
					int index = 0;
					for (final WifiData wifi : candidates) {
						if (cancelled.get()) {
							WifiLog.info("WifiConnectManagerImpl", "autoconnect is canceled");
							break;
						}

						if (timedOut.get()) {
							WifiLog.info("WifiConnectManagerImpl", "autoconnect is timeout");
							break;
						}

						WifiLog.info("WifiConnectManagerImpl", "autoConnectWifi trying:" + wifi.bssid + "  level:" + wifi.level);
						final WifiCacheItem cacheItem = cache.getByBssid(wifi.bssid);

						if (cacheItem == null) {
							WifiLog.info("WifiConnectManagerImpl", "connectWifi no cache:" + wifi.bssid);
							continue;
						}

						// Encrypted networks are tried only when the server supplied at least one
						// password; open ones only need a cache entry.
						if (wifi.encryptType != 0 && (cacheItem.extraInfo == null || cacheItem.extraInfo.passwords == null || cacheItem.extraInfo.passwords.size() <= 0)) {
							WifiLog.info("WifiConnectManagerImpl", "connectWifi " + wifi.bssid + " no password");
							continue;
						}

						if (callback != null) {
							// index counts only candidates actually tried, while size is the whole
							// list, so the last reported index can stay below size.
							callback.onResult(wifi, ++index, size);
						}

						final long startTime = System.currentTimeMillis();
						Message msg = handler.obtainMessage(4099, timedOut);
						// Every candidate that is tried posts another 4099 with the same delay,
						// and none is removed until the loop ends, so the earliest one fires
						// first. With the 180000 ms default the deadline is 180000 ms after the
						// first attempt, not the latest. timedOut is only checked before the next
						// candidate, so a connect already under way is still waited out.
						handler.sendMessageDelayed(msg, delayMs);
						final AtomicReference<Integer> result = new AtomicReference<Integer>(-1);
						connector.connect(cacheItem, new WifiConnector.ConnectCallback() {
							@Override
							public void onResult(int resultCode, WifiInfo info) {
								WifiLog.info("WifiConnectManagerImpl", "autoconnectWifi: " + cacheItem.bssid + " result :[" + resultCode + "]time:[" + (System.currentTimeMillis() - startTime) + "]");
								if (cancelled.get()) {
									WifiLog.info("WifiConnectManagerImpl", "call back autoconnect is canceled");
								} else {
									if (WifiConnector.CONNECTED == resultCode) {
										Message msg = handler.obtainMessage(4098);
										msg.obj = wifi;
										msg.arg1 = resultCode;

										handler.sendMessage(msg);
										connected.set(true);
									}

									synchronized (result) {
										result.set(0);
										result.notify();
									}
								}
							}
						});

						synchronized (result) {
							// -1 marks an unfinished attempt. The callback stores 0 whatever the
							// result code, so success is read from connected instead.
							while (result.get() == -1) {
								try {
									WifiLog.info("WifiConnectManagerImpl", "wait auto connect:" + cacheItem.bssid + " finish");
									result.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						if (connected.get()) {
							// success
							ReportCallbacks.report(399442, String.valueOf(cacheItem.encryptType), false);
							WifiLog.info("WifiConnectManagerImpl", "EMID_KingWiFi_Connect_Click_AutoConnect_Success:" + cacheItem.encryptType);
							WifiLog.info("WifiConnectManagerImpl", "autoconnect sucess:" + cacheItem.bssid);
							break;
						}
					}// end for

					// On failure the listener gets -10115 after a timeout or -10114 when the list
					// ran out. A cancelled run reports nothing.
					if (!connected.get()) {
						if (timedOut.get()) {
							Message msg = handler.obtainMessage(4098);
							msg.obj = null;
							msg.arg1 = -10115;
							handler.sendMessage(msg);
						} else if (!cancelled.get()) {
							Message msg = handler.obtainMessage(4098);
							msg.obj = null;
							msg.arg1 = -10114;
							handler.sendMessage(msg);
						}
					}

					handler.removeMessages(4099, timedOut);
					// Setting cancelled after the loop makes connector callbacks that arrive later
					// skip both reporting and the result update.
					cancelled.set(true);
				}
			}).start();
		}
		return result;
	}

	public boolean isWifiEnabled() {
		return wifiManager.isWifiEnabled();
	}

	// 加密类型映射
	private int mapEncryptType(int encryptType) {
		// Local types 1 and 2 are swapped for the server, 0 and 3 pass through, and any other
		// value becomes 4.
		if (encryptType == 0) {
			// free
			return 0;
		} else if (encryptType == 1) {
			return 2;
		} else if (encryptType == 2) {
			return 1;
		} else if (encryptType == 3) {
			return 3;
		} else {
			return 4;
		}
	}

	public void release() {
		if (connector != null) {
			connector.cancel();
		}
	}

}
