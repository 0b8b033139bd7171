package com.bridera.wifi;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds the grouped entry list and its header positions, plus a
 * snapshot of both from which entries can be removed by SSID.
 *
 * The store maintains two parallel buffers:
 *   - live buffer: filled by rebuild
 *   - snapshot buffer: copied from the live buffer and mutated by removeEntry
 */
public class WifiEntryStore {

    /**
     * Written only by rebuild: one WifiItemSlot per non-empty group, then that group's items.
     */
    private List<WifiItemBase> entries = new ArrayList<WifiItemBase>();
    private Set<Integer> headerPositions = new HashSet<Integer>();

    private List<WifiItemBase> snapshotEntries = new ArrayList<WifiItemBase>();
    private Set<Integer> snapshotHeaderPositions = new HashSet<Integer>();

    /**
     * Remove the first entry matching the given SSID from the snapshot.
     * Synchronizes on both snapshot pair and live pair.
     */
    public void removeEntry(String ssid) {
        // refresh snapshot before mutation
        copyTo(snapshotEntries, snapshotHeaderPositions);

        // Each call starts again from the live list, so removals do not accumulate. Keep this lock
        // order, which copyTo and rebuild share, so nested locking cannot deadlock.
        synchronized (snapshotEntries) {
            synchronized (snapshotHeaderPositions) {
                synchronized (entries) {
                    synchronized (headerPositions) {
                        int removedPos = removeFirstMatch(snapshotEntries, ssid);
                        if (removedPos != -1) {
                            // For example, headers {0, 4} with index 2 removed become {0, 3}.
                            shiftIndicesAbove(snapshotHeaderPositions, removedPos);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only kind 1 items are compared and cast to WifiItem. Returning right after remove keeps
     * the loop iterator from advancing over the modified list.
     */
    private int removeFirstMatch(List<WifiItemBase> list, String ssid) {
        for (WifiItemBase item : list) {
            if (item.kind == 1
                    && ((WifiItem) item).ssid.equals(ssid)) {
                int pos = list.indexOf(item);
                list.remove(item);
                return pos;
            }
        }
        return -1;
    }

    private void shiftIndicesAbove(Set<Integer> positions, int threshold) {
        Set<Integer> updated = new HashSet<Integer>();
        for (Integer pos : positions) {
            updated.add(pos > threshold ? pos - 1 : pos);
        }
        positions.clear();
        positions.addAll(updated);
    }

    /**
     * Thread-safe copy from internal live data to caller-provided buffers.
     * Synchronizes on both source and destination to ensure atomic snapshot.
     */
    public void copyTo(List<WifiItemBase> target, Set<Integer> targetHeaders) {
        synchronized (target) {
            synchronized (targetHeaders) {
                synchronized (entries) {
                    synchronized (headerPositions) {
                        target.clear();
                        target.addAll(entries);
                        targetHeaders.clear();
                        targetHeaders.addAll(headerPositions);
                    }
                }
            }
        }
    }

    /**
     * Rebuild the canonical list from the {@link WifiListHolder} groups.
     */
    public void rebuild() {
        synchronized (entries) {
            synchronized (headerPositions) {
                entries.clear();
                headerPositions.clear();

                for (int group = 0; group < 2; group++) {
                    // Recorded even for an empty group, so with group 0 empty both groups map to
                    // 0. With 3 items in group 0: slot at 0, items 1-3, next header at 4.
                    headerPositions.add(entries.size());
                    List<WifiItemBase> items = WifiListHolder.getItems(group);
                    if (items == null || items.size() == 0) {
                        continue;
                    }
                    entries.add(new WifiItemSlot(group));
                    entries.addAll(items);
                }
            }
        }
    }

    public List<WifiItemBase> getEntries() {
        // Getters return copies; edits to them do not reach the store.
        return new ArrayList<WifiItemBase>(entries);
    }

    public Set<Integer> getHeaderPositions() {
        return new HashSet<Integer>(headerPositions);
    }

    public List<WifiItemBase> getSnapshotEntries() {
        return new ArrayList<WifiItemBase>(snapshotEntries);
    }

    public Set<Integer> getSnapshotHeaderPositions() {
        return new HashSet<Integer>(snapshotHeaderPositions);
    }
}
