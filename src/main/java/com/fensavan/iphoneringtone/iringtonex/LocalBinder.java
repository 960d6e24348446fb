package com.fensavan.iphoneringtone.iringtonex;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder for services bound inside this process; it hands the client the service itself.
 */
public class LocalBinder<T> extends Binder {
    /**
     * Weak, so the binder does not keep the service reachable; get() returns null once it is
     * collected.
     */
    public final WeakReference<T> service;

    public LocalBinder(T service) {
        this.service = new WeakReference<T>(service);
    }
}
