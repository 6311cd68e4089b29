/*
 * A binder that carries a weak reference to its service, handed out from onBind for clients in the
 * same process.
 */
package com.ixlerel.dev499794.app950031;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder a bound service returns from onBind: a client in the same process reaches the service
 * through serviceReference.
 */
public class LocalBinder<T> extends Binder {

    /** Weak, so that a client holding the binder does not keep a destroyed service alive. */
    public final WeakReference<T> serviceReference;

    public LocalBinder(T service) {
        // get() on the reference returns null once the service has been collected, so a client
        // must check the result each time.
        serviceReference = new WeakReference<>(service);
    }
}
