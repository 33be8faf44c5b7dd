/*
 * Generic `Binder` that holds one object; it works only for binding within the same process,
 * because the object reference itself cannot cross a process boundary.
 */
package com.pridania.ramadhan_playstore1;

import android.os.Binder;

/**
 * Returned by a local service's onBind; hands the service itself to the client that binds.
 */
public class ServiceBinder<T> extends Binder {
    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
