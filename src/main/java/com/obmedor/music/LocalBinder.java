package com.obmedor.music;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** Hands a bound client its service within this process. */
class LocalBinder<T extends Service> extends Binder {
	final WeakReference<T> serviceRef;

	LocalBinder(T service) {
		// Weak, so the binder alone does not keep the service alive; get() can return null.
		serviceRef = new WeakReference<>(service);
	}
}
