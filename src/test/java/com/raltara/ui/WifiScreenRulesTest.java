/*
 * Tests rules of WifiSDKUIActivity's list screen while no background is running. setUp resets
 * statics, builds the activity and fills WifiListHolder with five networks. Tests check how
 * WifiEntryStore groups them and where headers fall, the pinned-header state the adapter reports
 * per row, header state changes that are refused, whether the header animations draw, and the
 * eight-character rule in the password dialog.
 */
package com.raltara.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.betterlife.wifi.R;
import com.bridera.wifi.WifiEntryStore;
import com.bridera.wifi.WifiItem;
import com.bridera.wifi.WifiItemBase;
import com.bridera.wifi.WifiListHolder;
import com.bridera.wifi.WifiListPresenter;
import com.raltara.ui.view.ViewProvider;
import com.raltara.ui.view.WiFiHeaderLayout;
import com.raltara.ui.view.listview.WifiListAdapter;
import com.raltara.ui.view.wifianimview.ConnectingView;
import com.raltara.ui.view.wifianimview.WifiConnectedAnimView;
import com.raltara.ipc.CoreTestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import pelmelix.bg.module.wificonnect.NearbyWifi;

/**
 * The rules the screen rests on, on a screen whose background has not started: grouping and
 * header positions, the pinned header per position, refused header state changes, the password
 * length.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiScreenRulesTest {
    /**
     * Built anew for each test after freshProcess, so ViewProvider and the header belong to this
     * activity.
     */
    private WifiSDKUIActivity activity;

    @Before
    public void setUp() throws Exception {
        CoreTestSupport.freshProcess();
        activity = Robolectric.buildActivity(WifiSDKUIActivity.class).setup().get();
        // Two open, one with a cloud password, two that need one.
        WifiListHolder.setWifiList(new ArrayList<>(Arrays.asList(
                wifi("Open-A", 0, -1, -50), wifi("Open-B", 0, -1, -60), wifi("Cloud-C", 3, 80, -55),
                wifi("Locked-D", 3, -1, -40), wifi("Locked-E", 3, -1, -70))));
    }

    @Test
    public void groupsAndHeaderPositionsFollowRemoval() {
        // From setUp's list, the free group is Open-A (-50), Cloud-C (-55, cloud score 80) and
        // Open-B (-60), strongest first; the locked group is Locked-D (-40) and Locked-E (-70).
        // With a header row at the start of each group, headers sit at 0 and 4.
        WifiEntryStore store = new WifiEntryStore();
        store.rebuild();
        assertEquals("[free, Open-A, Cloud-C, Open-B, locked, Locked-D, Locked-E]", names(store.getEntries()));
        assertEquals("[0, 4]", sorted(store.getHeaderPositions()));

        // Removing Cloud-C shifts the locked header from 4 to 3 in the snapshot.
        store.removeEntry("Cloud-C");
        assertEquals("[free, Open-A, Open-B, locked, Locked-D, Locked-E]", names(store.getSnapshotEntries()));
        assertEquals("[0, 3]", sorted(store.getSnapshotHeaderPositions()));
        // Each removal starts again from the live list.
        store.removeEntry("Locked-E");
        assertEquals("[free, Open-A, Cloud-C, Open-B, locked, Locked-D]", names(store.getSnapshotEntries()));
        assertEquals("[0, 4]", sorted(store.getHeaderPositions()));

        // With no free Wi-Fi both groups start at 0, and only the locked slot is listed.
        WifiListHolder.setWifiList(new ArrayList<>(Arrays.asList(wifi("Locked-D", 3, -1, -40))));
        store.rebuild();
        assertEquals("[locked, Locked-D]", names(store.getEntries()));
        assertEquals("[0]", sorted(store.getHeaderPositions()));
    }

    @Test
    public void pinnedHeaderFollowsPosition() {
        // ViewProvider holds the list adapter the activity built, stored at index 0.
        WifiListAdapter adapter = (WifiListAdapter) ViewProvider.peek(0);
        WifiListPresenter presenter = new WifiListPresenter(adapter);
        // Before any reload the adapter has no rows, so position 0 reports 0.
        assertEquals(0, adapter.getPinnedHeaderState(0));
        presenter.reloadList();
        shadowOf(Looper.getMainLooper()).idle();
        // Rows: free slot, Open-A, Cloud-C, Open-B, locked slot, Locked-D, Locked-E.
        int[] expected = {1, 1, 1, 2, 1, 1, 1};
        for (int position = 0; position < expected.length; position++) {
            assertEquals("position " + position, expected[position], adapter.getPinnedHeaderState(position));
        }
        assertEquals(0, adapter.getPinnedHeaderState(7));
        TextView header = new TextView(activity);
        // The pinned header's text follows the group of the row given: row 3 is in the free group,
        // row 5 in the locked group.
        adapter.configurePinnedHeader(header, 3);
        assertEquals("Free Wi-Fi", header.getText());
        adapter.configurePinnedHeader(header, 5);
        assertEquals("Password needed", header.getText());
    }

    @Test
    public void headerRefusesStateChangesOutOfOrder() throws Exception {
        WiFiHeaderLayout header = (WiFiHeaderLayout) activity.findViewById(R.id.wifi_header);
        WifiItem item = new WifiItem(0);
        item.ssid = "Open-A";
        item.bssid = "02:00:00:00:09:01";
        // A progress update sets the header text to the available count before any state is tried.
        header.getWifiUpdateListener().onUpdateProgress(2);
        idle();
        assertEquals("3 Wi-Fi available", headerText());
        // 1 is taken only from 1 or 11, 3 only from 1 or 8.
        header.changeState(1);
        idle();
        assertEquals("3 Wi-Fi available", headerText());

        // Connecting moves the header to the connected text; state 3 is then refused because the
        // header is not in state 1 or 8.
        header.getWifiConnectionListener().onWifiConnected(item);
        idle();
        assertEquals("Connected to Open-A", headerText());
        header.changeState(3);
        idle();
        assertEquals("Connected to Open-A", headerText());

        // The device is not on that Wi-Fi, so forgetting it fails: the second dialog says so.
        ((ViewGroup) activity.findViewById(R.id.content_layout)).getChildAt(0).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.speed_ok).performClick();
        assertEquals("Could not disconnect", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText());

        // A failure while connected is a lost connection.
        header.getWifiConnectionListener().onConnectionFailed(-208, item);
        idle();
        assertEquals("Connection to Open-A lost", headerText());
    }

    /** The header's animations draw with no background behind them, and stop sweeping off screen. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void headerAnimationsDrawWithoutBackgroundAndStopOffScreen() throws Exception {
        // Each inner circle is 30 px from the centre of its view (mdpi).
        assertTrue(drawsInnerCircle(new WifiConnectedAnimView(activity), 120));
        // ConnectingView is checked at 110 px; its circle is also expected 30 px from the centre.
        assertTrue(drawsInnerCircle(new ConnectingView(activity), 110));

        // Inflated with no parent and never attached to a window, so the view stays off screen
        // while it sweeps.
        ConnectingView sweeping = (ConnectingView) LayoutInflater.from(activity)
                .inflate(R.layout.header_state_progress, null).findViewById(R.id.connecting_view);
        sweeping.startSweep();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The private handler is read to show that, two seconds on, no message with what 2 is
        // still queued.
        Field handler = ConnectingView.class.getDeclaredField("handler");
        handler.setAccessible(true);
        assertFalse(((Handler) handler.get(sweeping)).hasMessages(2));
    }

    /**
     * Lays the view out at exactly size by size and draws it into a new ARGB_8888 bitmap, whose
     * pixels start fully transparent. Any alpha above 0 at 30 px right of centre, for example (90,
     * 60) at size 120, can only come from the view's own drawing.
     */
    private boolean drawsInnerCircle(View view, int size) {
        FrameLayout parent = new FrameLayout(activity);
        parent.addView(view, new FrameLayout.LayoutParams(size, size));
        parent.measure(View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, size, size);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        parent.draw(new Canvas(bitmap));
        return Color.alpha(bitmap.getPixel(size / 2 + 30, size / 2)) > 0;
    }

    @Test
    public void passwordOkNeedsEightCharacters() {
        // Opens the password dialog for a locked network; OK must stay disabled and greyed until
        // the input has eight characters.
        com.bridera.wifi.WifiDialogFactory.showDialog(0, null, "Locked-D");
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView ok = (TextView) dialog.findViewById(R.id.ok);
        TextView input = (TextView) dialog.findViewById(R.id.input);
        assertFalse(ok.isEnabled());
        input.setText("1234567");
        assertFalse(ok.isEnabled());
        // At seven characters the button also keeps the disabled text colour, not just the
        // disabled state.
        assertEquals(activity.getColor(R.color.common_dialog_text_disable), ok.getCurrentTextColor());
        input.setText("12345678");
        assertTrue(ok.isEnabled());
        assertEquals(activity.getColor(R.color.common_dialog_text), ok.getCurrentTextColor());
    }

    /**
     * The header's state text sits in the first child of content_layout.
     */
    private String headerText() {
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.content_layout);
        return ((TextView) content.getChildAt(0).findViewById(R.id.state_text)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Per setUp, encryption 0 is open and 3 needs a password, and a cloudScore of -1 means no
     * cloud password. The last digit of the bssid is the ssid's length.
     */
    private static NearbyWifi wifi(String ssid, int encryption, int cloudScore, int rssi) {
        NearbyWifi w = new NearbyWifi();
        w.ssid = ssid;
        w.bssid = "02:00:00:00:09:0" + ssid.length();
        w.encryptType = encryption;
        w.cloudScore = cloudScore;
        w.rssi = rssi;
        return w;
    }

    private static String names(List<WifiItemBase> entries) {
        List<String> names = new ArrayList<>();
        for (WifiItemBase entry : entries) {
            // Header rows are not WifiItems: index 0 is shown as "free" and any other index as
            // "locked".
            names.add(entry instanceof WifiItem ? ((WifiItem) entry).ssid : entry.index == 0 ? "free" : "locked");
        }
        return names.toString();
    }

    /**
     * Copying into a TreeSet gives ascending order, so the string does not depend on the set's
     * iteration order.
     */
    private static String sorted(Set<Integer> positions) {
        return new TreeSet<>(positions).toString();
    }
}
