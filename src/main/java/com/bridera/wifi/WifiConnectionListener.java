/*
 * Defines a Binder callback interface that reports connection progress and outcomes for a
 * WifiItem, possibly across processes. The nested stub is the receiving side: it registers itself
 * under a descriptor string, and onTransact unpacks each numbered transaction from the parcel and
 * calls the matching method on the subclass. The proxy is the sending side: each method writes the
 * same descriptor token, then its arguments in a fixed order, and sends a one-way transaction with
 * no reply. asInterface picks between them, so a caller in the same process gets the local object
 * and a caller in another process gets a proxy.
 */
package com.bridera.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WifiConnectionListener extends IInterface {
    public void onConnecting(WifiItem wifiItem, int current, int total) throws RemoteException;

    public void onConnectionChanged(int state, WifiItem wifiItem) throws RemoteException;

    public void onWifiConnected(WifiItem wifiItem) throws RemoteException;

    public void onConnectionFailed(int reason, WifiItem wifiItem) throws RemoteException;

    public void onDisconnected() throws RemoteException;

    public void onWifiError() throws RemoteException;

    public void onWifiStateReset() throws RemoteException;

    public static abstract class WifiConnectionListenerStub extends Binder implements WifiConnectionListener {
        /**
         * Interface token written by every proxy call and checked by enforceInterface on receipt;
         * both ends must use the identical string or the incoming call is rejected.
         */
        private static final String DESCRIPTOR = "com.raltara.ui.models.IWifiConnectionListener";
        /**
         * Transaction codes shared by stub and proxy; the number alone picks the method to run, so
         * changing one on only one side would send calls to the wrong method.
         */
        static final int TRANSACTION_onConnecting = 1;
        static final int TRANSACTION_onConnectionChanged = 2;
        static final int TRANSACTION_onWifiConnected = 3;
        static final int TRANSACTION_onConnectionFailed = 4;
        static final int TRANSACTION_onDisconnected = 5;
        static final int TRANSACTION_onWifiError = 6;
        static final int TRANSACTION_onWifiStateReset = 7;

        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * attachInterface makes queryLocalInterface return this object for the descriptor, which
         * is what lets asInterface skip the proxy inside this process.
         */
        public WifiConnectionListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. When the binder belongs to this process and implements
         * the interface, it is returned directly and calls are plain Java calls; otherwise every
         * call goes through a new proxy that marshals it.
         */
        public static WifiConnectionListener asInterface(IBinder object) {
            if (object == null) {
                return null;
            } else {
                IInterface iInterface = object.queryLocalInterface(DESCRIPTOR);
                return (iInterface != null && iInterface instanceof WifiConnectionListener) ? ((WifiConnectionListener) iInterface) : (new WifiConnectionListenerStub.WifiConnectionListenerProxy(object));
            }
        }

        /**
         * Runs on a Binder thread for incoming calls. Each case reads the parcel in exactly the
         * order the matching proxy method wrote it, then invokes the abstract method. Nothing is
         * written to reply because every proxy call is one-way, and unknown codes are passed to
         * Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // INTERFACE_TRANSACTION is the system's descriptor query; the answer tells a
                // caller which interface this binder implements.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onConnecting: {
                    data.enforceInterface(DESCRIPTOR);
                    WifiItem _arg0;
                    // A leading int says whether a WifiItem follows: 0 means the sender passed
                    // null, and any other value means the item's parcelled fields come next.
                    if (0 != data.readInt()) {
                        _arg0 = WifiItem.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // current and total follow the item, matching the write order in the proxy's
                    // onConnecting.
                    int _arg1 = data.readInt();
                    int _arg2 = data.readInt();
                    this.onConnecting(_arg0, _arg1, _arg2);
                    return true;
                }
                case TRANSACTION_onConnectionChanged: {
                    data.enforceInterface(DESCRIPTOR);
                    // Here state precedes the item, the reverse of onConnecting, so each case must
                    // follow the write order of its own proxy method.
                    int _arg0 = data.readInt();
                    WifiItem _arg1;
                    if (0 != data.readInt()) {
                        _arg1 = WifiItem.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.onConnectionChanged(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onWifiConnected: {
                    data.enforceInterface(DESCRIPTOR);
                    WifiItem _arg0;
                    if (0 != data.readInt()) {
                        _arg0 = WifiItem.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    this.onWifiConnected(_arg0);
                    return true;
                }
                case TRANSACTION_onConnectionFailed: {
                    data.enforceInterface(DESCRIPTOR);
                    int _arg0 = data.readInt();
                    WifiItem _arg1;
                    if (0 != data.readInt()) {
                        _arg1 = WifiItem.CREATOR.createFromParcel(data);
                    } else {
                        _arg1 = null;
                    }
                    this.onConnectionFailed(_arg0, _arg1);
                    return true;
                }
                case TRANSACTION_onDisconnected: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onDisconnected();
                    return true;
                }
                case TRANSACTION_onWifiError: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onWifiError();
                    return true;
                }
                case TRANSACTION_onWifiStateReset: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onWifiStateReset();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class WifiConnectionListenerProxy implements WifiConnectionListener {
            /**
             * The binder that all calls are sent to; asBinder returns it too, so the proxy and the
             * remote object compare as the same binder.
             */
            private IBinder mRemote;

            WifiConnectionListenerProxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Writes the token, then a presence flag of 1 followed by the item (or 0 alone for
             * null), then current and total. For example a non-null item with current 2 and total
             * 5 produces token, 1, item fields, 2, 5.
             */
            public void onConnecting(WifiItem wifiItem, int current, int total) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (wifiItem != null) {
                        _data.writeInt(1);
                        wifiItem.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    _data.writeInt(current);
                    _data.writeInt(total);
                    // FLAG_ONEWAY makes transact return without waiting for the receiver, so the
                    // reply parcel is null and exceptions thrown by the receiver never reach this
                    // caller.
                    this.mRemote.transact(WifiConnectionListenerStub.TRANSACTION_onConnecting, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // obtain takes the parcel from a pool, so recycle runs in finally to return it
                    // even when transact throws.
                    _data.recycle();
                }
            }

            /**
             * state is written before the item here, unlike onConnecting; the stub reads it in
             * this same order.
             */
            public void onConnectionChanged(int state, WifiItem wifiItem) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(state);
                    if (wifiItem != null) {
                        _data.writeInt(1);
                        wifiItem.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.mRemote.transact(WifiConnectionListenerStub.TRANSACTION_onConnectionChanged, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onWifiConnected(WifiItem wifiItem) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if (wifiItem != null) {
                        _data.writeInt(1);
                        wifiItem.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.mRemote.transact(WifiConnectionListenerStub.TRANSACTION_onWifiConnected, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onConnectionFailed(int reason, WifiItem wifiItem) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(reason);
                    if (wifiItem != null) {
                        _data.writeInt(1);
                        wifiItem.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }

                    this.mRemote.transact(WifiConnectionListenerStub.TRANSACTION_onConnectionFailed, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * Calls without arguments send only the interface token.
             */
            public void onDisconnected() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(WifiConnectionListenerStub.TRANSACTION_onDisconnected, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onWifiError() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(WifiConnectionListenerStub.TRANSACTION_onWifiError, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onWifiStateReset() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(WifiConnectionListenerStub.TRANSACTION_onWifiStateReset, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }
        }
    }
}
