/*
 * Hands bound clients their service through a weak reference, so holding the binder never keeps
 * the service alive.
 */
package clar.hindimusic.luna;

import android.os.Binder;

import java.lang.ref.WeakReference;

public class ServiceBinder<T> extends Binder {

    public final WeakReference<T> reference;

    public ServiceBinder(T t) {
        reference = new WeakReference<>(t);
    }
}
