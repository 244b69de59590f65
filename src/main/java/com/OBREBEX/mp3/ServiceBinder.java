package com.OBREBEX.mp3;

import android.os.Binder;

/** Hands a bound client of the same process the service itself. */
public class ServiceBinder<T> extends Binder {

    private final T service;

    /**
     * Works only inside one process: the client casts the binder back to this class.
     */
    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
