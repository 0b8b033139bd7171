/*
 * Defines a Binder callback that reports update progress: start, an int progress, and finish. The
 * stub receives numbered transactions and dispatches them to the subclass, and the proxy marshals
 * each call into a one-way transaction. asInterface returns the local object inside this process
 * or wraps a remote binder in a proxy. The codes do not follow the declaration order of the
 * methods, so they are matched by constant, not by position.
 */
package com.bridera.wifi;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface WifiUpdateListener extends IInterface {
    public void onUpdateProgress(int progress) throws RemoteException;

    public void onUpdateFinish() throws RemoteException;

    public void onUpdateStart() throws RemoteException;

    public static abstract class WifiUpdateListenerStub extends Binder implements WifiUpdateListener {
        /**
         * Both stub and proxy must use these same codes; they are separate from
         * WifiConnectionListener's because each binder dispatches only its own codes.
         */
        static final int TRANSACTION_onUpdateStart = 1;
        static final int TRANSACTION_onUpdateProgress = 2;
        static final int TRANSACTION_onUpdateFinish = 3;
        /**
         * Interface token that every proxy call writes and enforceInterface checks; it must be
         * identical on both ends.
         */
        private static final String DESCRIPTOR = "com.raltara.ui.models.IWifiUpdateListener";

        public IBinder asBinder() {
            return this;
        }

        public WifiUpdateListenerStub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local object when the binder is in this process and
         * implements the interface, and a new proxy otherwise.
         */
        public static WifiUpdateListener asInterface(IBinder object) {
            if (object == null) {
                return null;
            } else {
                IInterface iInterface = object.queryLocalInterface(DESCRIPTOR);
                return (iInterface != null && iInterface instanceof WifiUpdateListener) ? ((WifiUpdateListener) iInterface) : new WifiUpdateListenerStub.WifiUpdateListenerProxy(object);
            }
        }

        /**
         * Writes no reply, matching the one-way proxy calls; unknown codes are passed to Binder's
         * default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onUpdateStart: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onUpdateStart();
                    return true;
                }
                case TRANSACTION_onUpdateProgress: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads the single int that the proxy's onUpdateProgress writes after the
                    // token.
                    int _arg0 = data.readInt();
                    this.onUpdateProgress(_arg0);
                    return true;
                }
                case TRANSACTION_onUpdateFinish: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onUpdateFinish();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class WifiUpdateListenerProxy implements WifiUpdateListener {
            /**
             * Remote binder that all calls go to; asBinder returns it, so the proxy and the remote
             * object compare as the same binder.
             */
            private IBinder mRemote;

            WifiUpdateListenerProxy(IBinder mRemote) {
                this.mRemote = mRemote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public void onUpdateStart() throws RemoteException {
                Parcel _data = Parcel.obtain();

                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // One-way, so this returns without waiting for the receiver, and the pooled
                    // parcel is recycled in finally even if transact throws.
                    this.mRemote.transact(WifiUpdateListenerStub.TRANSACTION_onUpdateStart, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }

            public void onUpdateProgress(int progress) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(progress);
                    this.mRemote.transact(WifiUpdateListenerStub.TRANSACTION_onUpdateProgress, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            public void onUpdateFinish() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    this.mRemote.transact(WifiUpdateListenerStub.TRANSACTION_onUpdateFinish, _data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }
        }
    }
}
