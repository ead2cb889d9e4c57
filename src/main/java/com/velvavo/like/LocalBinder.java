/*
 * Wraps a service object so that a client bound in the same process can call it directly, typed as
 * T.
 */
package com.velvavo.like;

import android.os.Binder;

/**
 * Hands a bound client, in the same process, the service itself.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    public LocalBinder(T service) {
        this.service = service;
    }

    public final T getService() {
        return service;
    }
}
