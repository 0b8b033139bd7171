package stubs;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import org.robolectric.shadows.ShadowBinder;

/**
 * Stand-in for the binder driver between the app's two processes. Robolectric runs both in one
 * JVM; this binder hides the local interface behind it, so every call is parcelled, and while the
 * call runs Binder.getCallingPid() answers the other process's pid.
 */
public class CrossProcessBinder extends Binder {
    private final IBinder target;
    private final int callerPid;

    public CrossProcessBinder(IBinder target, int callerPid) {
        this.target = target;
        this.callerPid = callerPid;
    }

    @Override
    public IInterface queryLocalInterface(String descriptor) {
        return null;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        int previous = Binder.getCallingPid();
        ShadowBinder.setCallingPid(callerPid);
        try {
            return target.transact(code, data, reply, flags);
        } finally {
            ShadowBinder.setCallingPid(previous);
        }
    }
}
