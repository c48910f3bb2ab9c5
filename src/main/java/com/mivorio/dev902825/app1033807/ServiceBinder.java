/*
 * Holds the service only through a WeakReference, so a client's get() returns null once the
 * service has been collected and must be checked.
 */
package com.mivorio.dev902825.app1033807;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a local service to the clients that bind it, without keeping the service alive.
 */
public class ServiceBinder<T> extends Binder {
    public final WeakReference<T> serviceRef;

    public ServiceBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
