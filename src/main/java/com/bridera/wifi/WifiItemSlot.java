/*
 * A list item of kind 2 at the given index.
 */
package com.bridera.wifi;

public class WifiItemSlot extends WifiItemBase {
    public WifiItemSlot(int index) {
        super.setKind(2);
        super.setIndex(index);
    }
}
