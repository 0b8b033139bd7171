/*
 * Base for list items, holding a kind code and a position index that subclasses set.
 */
package com.bridera.wifi;

public abstract class WifiItemBase {
    public int kind = 0;
    public int index;

    protected void setKind(int kind) {
        this.kind = kind;
    }

    protected void setIndex(int index) {
        this.index = index;
    }
}
