/*
 * Adapts a flat list of group headers and Wi-Fi rows for a ListView. It uses two view types and
 * disables the header rows. It also answers the pinned-header queries that PinnedHeaderListView
 * makes. updateItems swaps in the new lists on the main thread. Tapped Wi-Fi rows go to the
 * presenter's connect.
 */
package com.raltara.ui.view.listview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.betterlife.wifi.R;
import com.bridera.wifi.WifiDescriptions;
import com.bridera.wifi.WifiItem;
import com.bridera.wifi.WifiItemBase;
import com.bridera.wifi.WifiListPresenter;
import com.raltara.ui.view.ContextAttachable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Rows of the Wi-Fi list: a group header (WifiItemSlot, kind 2) before each group's Wi-Fi
 * (WifiItem, kind 1). New items are taken on the main thread. A tap on a row asks the presenter
 * to connect it.
 */
public class WifiListAdapter extends BaseAdapter implements ContextAttachable {
    private Context context;
    private WifiListPresenter presenter;
    private List<WifiItemBase> items = new ArrayList<WifiItemBase>();
    /**
     * This holds the positions in items that are group headers. getPinnedHeaderState uses it to
     * spot where the next group starts.
     */
    private Set<Integer> headerPositions = new HashSet<Integer>();
    private Handler handler = new Handler(Looper.getMainLooper());

    public final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The bounds check guards against a tap that lands just as a shorter list is swapped
            // in.
            if (presenter != null && position < items.size()) {
                presenter.connect(items.get(position));
            }
        }
    };

    public WifiListAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
    }

    public void setPresenter(WifiListPresenter presenter) {
        this.presenter = presenter;
    }

    /**
     * The lists are kept as given, not copied, so the caller must not change them after passing
     * them in.
     */
    public void updateItems(final List<WifiItemBase> entries, final Set<Integer> headers) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Swapping the lists and notifying on the main thread keeps getCount consistent
                // with what the ListView last saw.
                items = entries;
                headerPositions = headers;
                notifyDataSetChanged();
            }
        });
    }

    /**
     * 0: no pinned header; 1: the header of the row's group at the top; 2: that header pushed up,
     * because the next row starts a group.
     */
    public int getPinnedHeaderState(int position) {
        // An out-of-range position, such as one from an empty list, gets no header. For rows [H0,
        // W, W, H1, W], position 1 gives 1, position 2 gives 2 because position 3 is a header, and
        // position 4 gives 1.
        if (position < 0 || position >= items.size()) {
            return 0;
        }
        if (position + 1 < items.size() && headerPositions.contains(position + 1)) {
            return 2;
        }
        return 1;
    }

    /**
     * Writes the description of the row's group (the index both row kinds carry) into the header.
     */
    public void configurePinnedHeader(View header, int position) {
        ((TextView) header).setText(WifiDescriptions.getDescription(items.get(position).index));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // There are two view types, 0 for headers and 1 for Wi-Fi. They must match
        // getItemViewType, so a recycled convertView always has the layout getView expects.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any kind other than 1 is treated as a header.
        return items.get(position).kind == 1 ? 1 : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows are disabled, so they take no taps and draw no selection.
        return items.get(position).kind == 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        WifiItemBase item = items.get(position);
        // A header's convertView is the inflated layout root itself and is used directly as a
        // TextView.
        if (item.kind != 1) {
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.wifi_sdk_list_view_header, parent, false);
            }
            ((TextView) convertView).setText(WifiDescriptions.getDescription(item.index));
            return convertView;
        }
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.wifi_sdk_list_item, parent, false);
        }
        WifiItem wifi = (WifiItem) item;
        ((TextView) convertView.findViewById(R.id.wifi_name)).setText(wifi.ssid);
        ((ImageView) convertView.findViewById(R.id.wifi_signal)).setImageLevel(wifi.level);
        // INVISIBLE rather than GONE keeps the lock's space, so names stay aligned across rows.
        convertView.findViewById(R.id.wifi_lock).setVisibility(isLocked(wifi) ? View.VISIBLE : View.INVISIBLE);
        return convertView;
    }

    /**
     * Locked when its encryption is known and not open.
     */
    private static boolean isLocked(WifiItem wifi) {
        // A row with no NearbyWifi, or with encryptType 0 or -1, shows no lock.
        return wifi.getWifiInfo() != null && wifi.getWifiInfo().encryptType != 0 && wifi.getWifiInfo().encryptType != -1;
    }
}
