/*
 * Creates each of the four view delegates on first request and hands back the same instance
 * afterwards, until clearDelegates empties the cache.
 */
package com.bridera.wifi;

import com.raltara.ui.view.ContextAttachable;
import com.raltara.ui.view.listview.WifiListAdapter;
import com.raltara.ui.view.wifiveirfication.WifiVerificationView;

import java.util.Arrays;

/**
 * Process-wide cache of the delegates of ViewProvider's four views, under the same index 0 to 3.
 */
public class DelegateFactory {
    /**
     * Slot n holds the delegate for id n; an empty slot means not yet created.
     */
    private static WifiViewDelegate[] delegates = new WifiViewDelegate[4];

    public static WifiViewDelegate createDelegate(int id, ContextAttachable view) {
        WifiViewDelegate delegate = null;
        // An id outside 0 to 3 returns null and leaves the cache untouched.
        if (id >= 0 && id < 4) {
            // Only the first call for an id uses its view; later calls get the cached delegate,
            // whatever view they pass.
            if (delegates[id] == null) {
                switch (id) {
                    case 0:
                        // The view must match the id's type, or the cast throws
                        // ClassCastException.
                        delegates[id] = new WifiListPresenter((WifiListAdapter) view);
                        break;
                    case 1:
                        delegates[id] = new RefreshViewDelegate((WifiScanView) view);
                        break;
                    case 2:
                        delegates[id] = new ConnectingViewDelegate((WifiStatusView) view);
                        break;
                    case 3:
                        delegates[id] = new PortalReportCallback((WifiVerificationView) view);
                        break;
                }
            }
            delegate = delegates[id];
        }
        return delegate;
    }

    public static void clearDelegates() {
        // After this, the next createDelegate for each id builds a new delegate from the view it
        // is given.
        Arrays.fill(delegates, null);
    }
}
