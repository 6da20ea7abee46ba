/*
 * A bound service returns this binder so a local client can reach the service object through
 * serviceRef.
 */
package com.mivorio.dev665279.app975260;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client of a local service. It holds the service only weakly, so a
 * client that keeps the binder does not keep a destroyed service alive.
 */
public class ServiceBinder<T extends Service> extends Binder {
    /**
     * get() returns null once the service has been collected, so a caller must check for null.
     */
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<T>(service);
    }
}
