package com.bridera.wifi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

/**
 * For each transaction code, the proxy and the stub must write and read fields in the same order.
 */
public interface IBackgroundService extends IInterface {

	public void sendRequest(int key,  Bundle args,Bundle extra, IBinder callback) throws RemoteException;
	
	public void stop() throws RemoteException;

	public void registerCallback(int id, IBinder callback)
			throws android.os.RemoteException;
	abstract class BackgroundServiceStub extends Binder implements IBackgroundService {
		  public BackgroundServiceStub() {
		    attachInterface(this, descriptor);
		  }

		  /**
		   * Cast a Binder object into an IBackgroundService interface,
		   * generating a proxy if needed.
		   */
		  public static IBackgroundService asInterface(IBinder obj) {
		    // A null binder gives null. In the same process the local stub is returned directly;
		    // otherwise calls go through a proxy.
		    if ((obj == null)) {
		      return null;
		    }
		    IInterface iin = obj.queryLocalInterface(descriptor);
		    if (((iin != null) && (iin instanceof IBackgroundService))) {
		      return ((IBackgroundService) iin);
		    }
		    return new IBackgroundService.BackgroundServiceStub.BackgroundServiceProxy(obj);
		  }

		  public IBinder asBinder() {
		    return this;
		  }

		  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		      throws RemoteException {
		    switch (code) {
		      case INTERFACE_TRANSACTION: {
		        reply.writeString(descriptor);
		        return true;
		      }
		      case TRANSACTION_sendRequest: {
		        // This throws if the parcel's interface token differs from the descriptor.
		        data.enforceInterface(descriptor);
		        int key = data.readInt();
		        Bundle args;
		        // A leading int says whether a Bundle follows; 0 means null.
		        if (0 != data.readInt()) {
		          args = Bundle.CREATOR.createFromParcel(data);
		        } else {
		          args = null;
		        }
		        // The caller's extra is never sent. The stub passes a fresh Bundle for sendRequest
		        // to fill and returns it in the reply.
		        Bundle extra = new Bundle();
		        IBinder callback = data.readStrongBinder();
		        this.sendRequest(key,args, extra,  callback);
		        reply.writeNoException();
		        // extra is never null here, so the flag is always 1 and the proxy's extra argument
		        // must be non-null.
		        if (null != extra) {
		          reply.writeInt(1);
		          extra.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		        } else {
		          reply.writeInt(0);
		        }
		        return true;
		      }
		      case TRANSACTION_stop: {
		        data.enforceInterface(descriptor);
		        // stop arrives one-way, so nothing is written to the reply.
		        this.stop();
		        return true;
		      }
		      case TRANSACTION_registerCallback: {
		        data.enforceInterface(descriptor);
		        int _arg0 = data.readInt();
		        IBinder _arg1;
		        _arg1 = data.readStrongBinder();
		        this.registerCallback(_arg0, _arg1);
		        reply.writeNoException();
		        return true;
		      }
		    }
		    return super.onTransact(code, data, reply, flags);
		  }

		  private static class BackgroundServiceProxy implements IBackgroundService {
		    BackgroundServiceProxy(IBinder remote) {
		      mRemote = remote;
		    }

		    private IBinder mRemote;

		    public android.os.IBinder asBinder() {
		      return mRemote;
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
  	    // This blocks until the stub returns. readException rethrows a remote failure before extra
  	    // is read.
  	    mRemote.transact(TRANSACTION_sendRequest, data, reply, 0);
  	    reply.readException();
        if (0 != reply.readInt()) {
          extra.readFromParcel(reply);
        }
  	  } finally {
  	    reply.recycle();
  	    data.recycle();
  	  }
      	
      	
      }

		    public void stop() throws RemoteException {
		      Parcel _data = Parcel.obtain();
		      try {
		        _data.writeInterfaceToken(descriptor);
		        // The call is one-way: it returns without waiting and carries no reply parcel.
		        mRemote.transact(TRANSACTION_stop, _data, null, android.os.IBinder.FLAG_ONEWAY);
		      } finally {
		        _data.recycle();
		      }
		    }


			@Override
			public void registerCallback(int id, IBinder callback)
					throws android.os.RemoteException {
		      Parcel _data = Parcel.obtain();
		      Parcel _reply = Parcel.obtain();
		      try {
		        _data.writeInterfaceToken(descriptor);
		        _data.writeInt(id);
			      _data.writeStrongBinder(callback);
		        mRemote.transact(TRANSACTION_registerCallback, _data, _reply, 0);
		        _reply.readException();
		      } finally {
		        _reply.recycle();
		        _data.recycle();
		      }
				
			}
		  }

		  /**
		   * Both processes must use the same descriptor and transaction codes, or calls fail or
		   * reach the wrong method.
		   */
		  private static final String descriptor = "com.raltara.ipc.IBackgroundService";

		  static final int TRANSACTION_sendRequest = (FIRST_CALL_TRANSACTION + 0);

		  static final int TRANSACTION_registerCallback = (FIRST_CALL_TRANSACTION + 1);

		  static final int TRANSACTION_stop = (FIRST_CALL_TRANSACTION + 2);



		}
}
