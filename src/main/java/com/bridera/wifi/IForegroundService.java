package com.bridera.wifi;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * sendRequest has the same wire layout as in IBackgroundService, but this interface has its own
 * descriptor and codes. Here initForegroundService is FIRST_CALL_TRANSACTION + 1, while there
 * stop is + 2.
 */
public interface IForegroundService extends IInterface {
  public void bindCallback(IBinder callback) throws RemoteException;
  public void notifyIncomingBroadcast(Intent service) throws RemoteException;
  public void initForegroundService() throws RemoteException;
  public void requestForegroundDie() throws RemoteException;
  public void sendRequest(int key, Bundle args, Bundle extra, IBinder callback)
      throws RemoteException;

  /** Local-side IPC implementation stub class. */
  public abstract static class ForegroundServiceStub extends Binder
      implements IForegroundService {
    public ForegroundServiceStub() {
      attachInterface(this, descriptor);
    }

    /**
     * Cast a Binder object into an IForegroundService interface,
     * generating a proxy if needed.
     */
    public static IForegroundService asInterface(IBinder obj) {
      if ((obj == null)) {
        return null;
      }
      IInterface iin = obj.queryLocalInterface(descriptor);
      if (((iin != null) && (iin instanceof IForegroundService))) {
        return ((IForegroundService) iin);
      }
      return new IForegroundService.ForegroundServiceStub.ForegroundServiceProxy(
          obj);
    }

    public IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
        throws RemoteException {
      switch (code) {
        case INTERFACE_TRANSACTION: {
          reply.writeString(descriptor);
          return true;
        }
        // bindCallback, notifyIncomingBroadcast and initForegroundService are one-way, so the stub
        // writes no reply. Only requestForegroundDie and sendRequest answer.
        case TRANSACTION_bindCallback: {
          data.enforceInterface(descriptor);
          IBinder _arg0;
          _arg0 = data.readStrongBinder();
          this.bindCallback(_arg0);
          return true;
        }
        case TRANSACTION_notifyIncomingBroadcast: {
          data.enforceInterface(descriptor);
          Intent _arg0;
          // A flag of 1 means an Intent follows; 0 passes null to notifyIncomingBroadcast.
          if (0 != data.readInt()) {
            _arg0 = Intent.CREATOR.createFromParcel(data);
          } else {
            _arg0 = null;
          }
          this.notifyIncomingBroadcast(_arg0);
          return true;
        }
        case TRANSACTION_initForegroundService: {
          data.enforceInterface(descriptor);
          this.initForegroundService();
          return true;
        }
        case TRANSACTION_requestForegroundDie: {
          data.enforceInterface(descriptor);
          this.requestForegroundDie();
          // requestForegroundDie returns no data. The reply holds only the exception status the
          // proxy reads.
          reply.writeNoException();
          return true;
        }
        case TRANSACTION_sendRequest: {
          data.enforceInterface(descriptor);
          int key = data.readInt();
          Bundle args;
          if (0 != data.readInt()) {
            args = Bundle.CREATOR.createFromParcel(data);
          } else {
            args = null;
          }
          // The caller's extra is never sent. A fresh Bundle is filled by sendRequest and returned
          // in the reply.
          Bundle extra = new Bundle();
          IBinder callback = data.readStrongBinder();
          this.sendRequest(key, args, extra, callback);
          reply.writeNoException();
          // extra is never null here, so the flag is always 1.
          if (null != extra) {
            reply.writeInt(1);
            extra.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
          } else {
            reply.writeInt(0);
          }
          return true;
        }
      }
      return super.onTransact(code, data, reply, flags);
    }

    private static class ForegroundServiceProxy implements IForegroundService {
      ForegroundServiceProxy(IBinder remote) {
        mRemote = remote;
      }

      private IBinder mRemote;

      public android.os.IBinder asBinder() {
        return mRemote;
      }

      public void bindCallback(IBinder callback) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(descriptor);
          _data.writeStrongBinder(callback);
          // The caller does not wait, and exceptions in bindCallback are not reported back.
          mRemote.transact(
              IForegroundService.ForegroundServiceStub.TRANSACTION_bindCallback, _data, null,
              android.os.IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void notifyIncomingBroadcast(Intent service) throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(descriptor);
          // A null Intent is encoded as flag 0.
          if (null != service) {
            _data.writeInt(1);
            service.writeToParcel(_data, 0);
          } else {
            _data.writeInt(0);
          }
          mRemote.transact(
              IForegroundService.ForegroundServiceStub.TRANSACTION_notifyIncomingBroadcast, _data, null,
              android.os.IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void initForegroundService() throws RemoteException {
        Parcel _data = Parcel.obtain();
        try {
          _data.writeInterfaceToken(descriptor);
          mRemote.transact(
              IForegroundService.ForegroundServiceStub.TRANSACTION_initForegroundService, _data, null,
              android.os.IBinder.FLAG_ONEWAY);
        } finally {
          _data.recycle();
        }
      }

      public void requestForegroundDie() throws RemoteException {
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(descriptor);
          // This call is synchronous so readException can rethrow a failure from
          // requestForegroundDie.
          mRemote.transact(IForegroundService.ForegroundServiceStub.TRANSACTION_requestForegroundDie, _data,
              _reply, 0);
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      public void sendRequest(int key, Bundle args, Bundle extra, IBinder callback)
          throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
          data.writeInterfaceToken(descriptor);
          data.writeInt(key);
          if (null != args) {
            data.writeInt(1);
            args.writeToParcel(data, 0);
          } else {
            data.writeInt(0);
          }
          data.writeStrongBinder(callback);
          // This blocks for the reply. extra must be non-null, because the stub always sends flag
          // 1 and a Bundle.
          mRemote.transact(IForegroundService.ForegroundServiceStub.TRANSACTION_sendRequest, data,
              reply, 0);
          reply.readException();
          if (0 != reply.readInt()) {
            extra.readFromParcel(reply);
          }
        } finally {
          reply.recycle();
          data.recycle();
        }
      }

    }

    /**
     * Both processes must agree on this descriptor and on the codes below. Changing either breaks
     * every call between them.
     */
    private static final String descriptor = "com.raltara.ipc.IForegroundService";

    static final int TRANSACTION_bindCallback = (FIRST_CALL_TRANSACTION + 0);

    static final int TRANSACTION_initForegroundService = (FIRST_CALL_TRANSACTION + 1);

    static final int TRANSACTION_notifyIncomingBroadcast = (FIRST_CALL_TRANSACTION + 2);

    static final int TRANSACTION_requestForegroundDie = (FIRST_CALL_TRANSACTION + 3);

    static final int TRANSACTION_sendRequest = (FIRST_CALL_TRANSACTION + 4);

  }
}
