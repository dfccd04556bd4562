/*
 * Wraps a service in a Binder. A client in the same process that receives it can call getService
 * and use the service object directly.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Cow;

import android.os.Binder;

/**
 * Binder for clients in this process, handing them the service itself.
 */
public class LocalBinder<T> extends Binder {
	private final T service;

	public LocalBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
