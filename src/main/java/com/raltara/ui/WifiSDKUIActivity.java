/*
 * The main Wi-Fi screen. onCreate builds four view and presenter pairs from ViewProvider and
 * DelegateFactory and wires them as update and connection listeners through ForegroundBridge. It
 * then asks for the Wi-Fi list and reports which entry point opened the screen. Resume and pause
 * send commands 11 and 12 through ForegroundBinder and switch background scanning off and on,
 * while a static flag records the resumed state. The Wi-Fi switch, the header and a disabled-page
 * overlay are kept in step, and onDestroy releases the shared views, delegates and listeners.
 */
package com.raltara.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.Toast;

import com.betterlife.wifi.R;
import com.bridera.wifi.ConfigUtil;
import com.bridera.wifi.DelegateFactory;
import com.bridera.wifi.ICallback;
import com.bridera.wifi.WifiConnectionListener;
import com.bridera.wifi.WifiUpdateListener;
import com.bridera.wifi.common.report.ReportCallbacks;
import com.bridera.wifi.ConnectingViewDelegate;
import com.bridera.wifi.DebugTrace;
import com.bridera.wifi.PortalReportCallback;
import com.bridera.wifi.RefreshViewDelegate;
import com.bridera.wifi.WifiDialogFactory;
import com.bridera.wifi.WifiHelper;
import com.bridera.wifi.WifiListPresenter;
import com.bridera.wifi.WifiLog;
import com.bridera.wifi.WifiScanView;
import com.bridera.wifi.WifiStatusView;
import com.raltara.dao.SPWiFiCommonDao;
import com.raltara.ipc.bg.ForegroundBridge;
import com.raltara.ipc.fg.ForegroundBinder;
import com.raltara.ui.view.ViewProvider;
import com.raltara.ui.view.WiFiHeaderLayout;
import com.raltara.ui.view.components.WiFiSwitch;
import com.raltara.ui.view.listview.PinnedHeaderListView;
import com.raltara.ui.view.listview.WifiListAdapter;
import com.raltara.ui.view.wifiveirfication.WifiVerificationView;

import pelmelix.common.actionreport.SPReportAssitDao;

public class WifiSDKUIActivity extends Activity implements android.widget.AbsListView.OnScrollListener {
	private WiFiHeaderLayout headerLayout;
	private WifiListPresenter listPresenter;
	private PortalReportCallback verifyPresenter;
	PinnedHeaderListView listView;
	private Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Static, so it is shared by every instance and can be read through isActivityResumed without
	 * one.
	 */
	private static boolean isResumed = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DebugTrace.log("on create");
		// Must come before setContentView, or Android throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A missing layout name throws from ResourceUtil instead of passing 0.
		setContentView(ResourceUtil.getLayoutId("activity_main"));
		ReportCallbacks.init(getApplicationContext(), false);

		final View disabledPage = findViewById(R.id.disabled_page);
		disabledPage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Tapping the overlay only asks for Wi-Fi to be turned on. The overlay is hidden
				// later, when the header reports Wi-Fi as enabled.
				WifiHelper.setWifiEnabled(true);
			}
		});
		disabledPage.setOnLongClickListener(new View.OnLongClickListener() {
			// A long press shows the soft version and build info as a toast.
			public boolean onLongClick(View view) {
				String softVersion = ConfigUtil.getSoftVersion(getApplicationContext());
				String buildInfo = ConfigUtil.getBuildInfo(getApplicationContext());
				Toast.makeText(getApplicationContext(), softVersion + "-" + buildInfo, Toast.LENGTH_SHORT).show();
				return true;
			}
		});

		final WiFiSwitch wfs = findViewById(R.id.wifi_switch);
		wfs.setChecked(WifiHelper.isWifiEnabled());
		wfs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the switch off shows the overlay at once. Turning it on leaves hiding
				// the overlay to the header callback.
				if (!isChecked) {
					disabledPage.setVisibility(View.VISIBLE);
				}
				WifiHelper.setWifiEnabled(isChecked);
			}
		});
		headerLayout = findViewById(R.id.wifi_header);
		headerLayout.setWiFiEnabledListener(new WiFiHeaderLayout.WifiEnabledListener() {
			@Override
			public void onEnabledChanged(final boolean isEnable) {
				// Views change only through runOnUiThread, so the header may call this on any
				// thread. When setChecked changes the switch state, it also fires the switch
				// listener, which calls setWifiEnabled with the same value.
				WifiSDKUIActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!isEnable) {
							wfs.setChecked(false);
							disabledPage.setVisibility(View.VISIBLE);
						} else {
							wfs.setChecked(true);
							disabledPage.setVisibility(View.GONE);
						}
					}
				});
			}
		});
		// The same integer picks matching entries in ViewProvider and DelegateFactory: 0 for the
		// list, 1 for scan, 2 for status and 3 for verification. Later, peek(3) finds the
		// verification view again.
		WifiListAdapter adapter = (WifiListAdapter) ViewProvider.getOrCreate(this, 0);
		listPresenter = (WifiListPresenter)DelegateFactory.createDelegate(0, adapter);
		adapter.setPresenter(listPresenter);

		WifiScanView scanView = (WifiScanView)ViewProvider.getOrCreate(this, 1);
		RefreshViewDelegate scanPresenter = (RefreshViewDelegate) DelegateFactory.createDelegate(1, scanView);
		scanView.setPresenter(scanPresenter);

		WifiStatusView statusView = (WifiStatusView)ViewProvider.getOrCreate(this, 2);
		ConnectingViewDelegate statusPresenter = (ConnectingViewDelegate) DelegateFactory.createDelegate(2, statusView);
		statusView.setPresenter(statusPresenter);

		WifiVerificationView wifiVerificationView = (WifiVerificationView)ViewProvider.getOrCreate(this, 3);
		// Kept as a field so that onResume can ask it for a portal report.
		verifyPresenter = (PortalReportCallback)DelegateFactory.createDelegate(3, wifiVerificationView);
		wifiVerificationView.setHeaderLayout(headerLayout);
		wifiVerificationView.setPresenter(verifyPresenter);

		listView = findViewById(ResourceUtil.getIdResource("mylistview"));
		listView.setAdapter(adapter);

		int list_header_view_id = ResourceUtil.getLayoutId("wifi_sdk_list_view_header");
		// Inflated with the list as parent but not attached, so its layout params resolve against
		// the list without adding it as a child.
		View pinnedHeaderView = LayoutInflater.from(this).inflate(list_header_view_id, listView, false);
		listView.setPinnedHeaderView(pinnedHeaderView);
		// Every scroll moves the pinned header through onScroll.
		listView.setOnScrollListener(this);
		listView.setOnItemClickListener(adapter.itemClickListener);

		WifiDialogFactory.init(this);
		// All of these listeners are removed together by ForegroundBridge.clearListeners in
		// onDestroy.
		addWifiStateListener(listPresenter.getWifiStateCallback());
		addWifiStateListener(scanPresenter);
		addWifiStateListener(statusPresenter);
		addWifiStateListener(headerLayout.getWifiUpdateListener());
		addWifiCallback(listPresenter.getServiceCallback());
		addWifiCallback(verifyPresenter);
		addWifiCallback(headerLayout.getWifiConnectionListener());
		ForegroundBridge.requestWifiList();
		ForegroundBridge.notifyUiStart(true);

		Intent intent = getIntent();
		if (null != intent) {
			// -1 means the extra is absent, and it matches no branch. For example, 101 starts
			// connecting and reports 399405, while 102 sends the same report without connecting.
			int intent_from = intent.getIntExtra("INTENT_FROM", -1);
			if (101 == intent_from) {
				ForegroundBridge.beginConnecting();
				ReportCallbacks.report(399405, false);
			} else if (102 == intent_from) {
				ReportCallbacks.report(399405, false);
			} else if (1 == intent_from) {
				ReportCallbacks.report(399413, false);
			} else if (2 == intent_from) {
				ReportCallbacks.report(399414, false);
			} else if (104 == intent_from) {
                ReportCallbacks.report(399426, false);
			}
		}

		ReportCallbacks.report(399406, false);
		// The flag is cleared before reporting, so the first-entry report goes out only once.
		if(SPReportAssitDao.isFirstEnterMainPage()) {
			SPReportAssitDao.setNotFirstEnterMainPage();
			ReportCallbacks.report(399445, false);
			WifiLog.info("old-report", "EMID_KingWiFi_Core_Index_First_Enter_Mainpage");
		}
		try {
			// Command 19 is dropped silently if ForegroundBinder has no remote yet.
			ForegroundBinder.getInstance().sendRequest(19, null, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		// Runs after onCreate has returned. It can only show the overlay, never hide it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!WifiHelper.isWifiEnabled()) {
					disabledPage.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Command 11 is sent on every resume and is paired with command 12 in onPause.
			ForegroundBinder.getInstance().sendRequest(11, null, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		isResumed = true;
		// Background scanning stays off while the screen is visible and is turned back on in
		// onPause.
		ForegroundBridge.setBgWifiScan(false);
		ViewProvider.attachContext(this);

		Intent intent = getIntent();
		if (intent != null) {
			int intentFrom = intent.getIntExtra("INTENT_FROM", -1);
			// Entry 103 checks approval on every resume until SPWiFiCommonDao reports the portal
			// as invoked.
			if (103 == intentFrom) {
				if (!SPWiFiCommonDao.hasPortalInvoked()) {
					ForegroundBridge.checkApprove(true, new ICallback.CallbackStub() {
						@Override
						public void onEvent(final Bundle bundle) throws RemoteException {
							// getBoolean returns false when the key is missing, so no report is
							// requested then.
							boolean need_verify = bundle.getBoolean("need_wifi_approve");
							if (need_verify) {
								// The verification presenter is touched only on the UI thread.
								WifiSDKUIActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										verifyPresenter.requestPortalReport(false);
									}
								});
							}
						}
					});
				}
			}
		}
		DebugTrace.log("on resume");
	}

	@Override
	public void onBackPressed() {
		// Back first closes a showing verification view and only then leaves the activity.
		WifiVerificationView view = (WifiVerificationView)ViewProvider.peek(3);
		if (view != null && view.isShowing()) {
			view.dismiss(true);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView absListView, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		listView.updatePinnedHeader(firstVisibleItem);
	}

	@Override
	public void onPause() {
		super.onPause();
		try {
			ForegroundBinder.getInstance().sendRequest(12, null, null, null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		isResumed = false;
		ForegroundBridge.setBgWifiScan(true);
		// Pausing also ends any connecting that was started, for example by entry 101.
		ForegroundBridge.endConnecting();
	}

	@Override
	public void onDestroy() {
		// These shared holders are cleared so that the next onCreate builds new views and
		// delegates instead of reusing this activity's.
		WifiVerificationView verifyView = (WifiVerificationView) ViewProvider.peek(3);
		if (verifyView != null) {
			verifyView.release();
		}

		// Removes the listeners that onCreate registered through ForegroundBridge.
		ForegroundBridge.clearListeners();
		listPresenter.clearConnectedEntry();
		headerLayout.clearViews();
		ViewProvider.clearAll();
		DelegateFactory.clearDelegates();
		super.onDestroy();
	}

	public static boolean isActivityResumed() {
		return isResumed;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void addWifiStateListener(WifiUpdateListener listener) {
		ForegroundBridge.addStateListener(listener);
	}

	private void addWifiCallback(WifiConnectionListener listener) {
		ForegroundBridge.addConnectListener(listener);
	}
}
