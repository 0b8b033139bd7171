package com.bridera.wifi;

/**
 * Callback interface for dialog confirmations.
 * Methods: onConfirm/onCancel with Object[] params.
 */
public interface DialogCallback {

    void onConfirm(Object[] params);

    /**
     * Both dialogs in this package pass null params here.
     */
    void onCancel(Object[] params);
}
