package com.sylarel.evillaughsounds;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * The binder both services hand to their in-process clients. The reference is weak so a client
 * that keeps the binder after unbinding does not keep a destroyed service alive.
 */
class LocalBinder<T> extends Binder {
    final WeakReference<T> serviceRef;

    LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
