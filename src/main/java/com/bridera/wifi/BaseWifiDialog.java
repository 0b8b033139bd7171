/*
 * Base dialog that keeps registered callbacks and lets subclasses notify each of them, in the
 * order added, on confirm or cancel.
 */
package com.bridera.wifi;

import android.app.Dialog;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseWifiDialog extends Dialog {
    private List<DialogCallback> listeners = new ArrayList();

    public BaseWifiDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Null callbacks are skipped, so the notify loops need no null check; a callback added twice
     * is called twice.
     */
    public void addListener(DialogCallback callback) {
        if (callback != null) {
            this.listeners.add(callback);
        }
    }

    protected void notifyConfirm(Object[] params) {
        for (DialogCallback callback : this.listeners) {
            callback.onConfirm(params);
        }
    }

    protected void notifyCancel(Object[] params) {
        for (DialogCallback callback : this.listeners) {
            callback.onCancel(params);
        }
    }
}
