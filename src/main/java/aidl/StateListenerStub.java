/*
 * Base for local StateListener objects: the constructor attaches each one under its descriptor,
 * and asBinder returns the object itself.
 */
package aidl;

import android.os.Binder;
import android.os.IBinder;

/**
 * Local binder base for StateListener implementations.
 */
public abstract class StateListenerStub extends Binder implements StateListener {

    public StateListenerStub() {
        attachInterface(this, "aidl.StateListener");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
