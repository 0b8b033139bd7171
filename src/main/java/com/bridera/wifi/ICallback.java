package com.bridera.wifi;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The callback is one-way, so events are delivered without a reply and the sender does not wait.
 */
public interface ICallback extends IInterface
{
	public void onEvent(Bundle extra) throws RemoteException;
	
    abstract class CallbackStub extends Binder implements ICallback {
    	  public CallbackStub() {
    	    attachInterface(this, descriptor);
    	  }

    	  /**
    	   * Cast a Binder object into an ICallback interface, generating
    	   * a proxy if needed.
    	   */
    	  public static ICallback asInterface(IBinder obj) {
    	    if ((obj == null)) {
    	      return null;
    	    }
    	    IInterface iin = obj.queryLocalInterface(descriptor);
    	    if (((iin != null) && (iin instanceof ICallback))) {
    	      return ((ICallback) iin);
    	    }
    	    return new ICallback.CallbackStub.CallbackProxy(obj);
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
    	      case TRANSACTION_onEvent: {
    	        data.enforceInterface(descriptor);
    	        Bundle _arg0;
    	        // A flag of 0 delivers a null Bundle to onEvent.
    	        if (0 != data.readInt()) {
    	          _arg0 = Bundle.CREATOR.createFromParcel(data);
    	        } else {
    	          _arg0 = null;
    	        }
    	        // Nothing is written to reply, which matches the one-way call from the proxy.
    	        this.onEvent(_arg0);
    	        return true;
    	      }
    	    }
    	    return super.onTransact(code, data, reply, flags);
    	  }

    	  private static class CallbackProxy implements ICallback {
    	    CallbackProxy(IBinder remote) {
    	      mRemote = remote;
    	    }

    	    private IBinder mRemote;

    	    public android.os.IBinder asBinder() {
    	      return mRemote;
    	    }

    	    public void onEvent(Bundle extra) throws RemoteException {
   	        Parcel _data = Parcel.obtain();
   	        try {
   	          _data.writeInterfaceToken(descriptor);
   	          // A null extra is encoded as flag 0 and arrives as null on the other side.
   	          if (null != extra) {
   	            _data.writeInt(1);
   	            extra.writeToParcel(_data, 0);
   	          } else {
   	            _data.writeInt(0);
   	          }
   	          // With FLAG_ONEWAY, transact returns immediately and exceptions thrown by onEvent do
   	          // not reach the sender.
   	          mRemote.transact(TRANSACTION_onEvent, _data, null, android.os.IBinder.FLAG_ONEWAY);
   	        } finally {
   	          _data.recycle();
   	        }
   	      }

    	  }

    	  /**
    	   * The descriptor and TRANSACTION_onEvent must match in both processes.
    	   */
    	  private static final String descriptor = "com.raltara.ipc.ICallback";

    	  static final int TRANSACTION_onEvent = (FIRST_CALL_TRANSACTION + 0);

    	}
  

}
