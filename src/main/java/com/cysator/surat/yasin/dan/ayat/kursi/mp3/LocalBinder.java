/*
 * Wraps a service instance in a Binder, so a client bound in the same process can cast the IBinder
 * it receives back to LocalBinder and call getService.
 */
package com.cysator.surat.yasin.dan.ayat.kursi.mp3;

import android.os.Binder;

/**
 * The binder a local service returns from onBind; bound clients in the same process get the
 * service from it.
 */
public class LocalBinder<T> extends Binder {
    private final T service;

    LocalBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
