/*
 * Carries a service object to a client bound in the same process, holding it only weakly.
 */
package com.altenor.zft;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to a bound client of a service in this process; the client reads the service
 * from serviceReference.
 */
public class ServiceBinder<T> extends Binder {

  /**
   * The referent can be cleared once nothing else holds the service, so get() may return null.
   */
  final WeakReference<T> serviceReference;

  public ServiceBinder(final T service) {
    serviceReference = new WeakReference<>(service);
  }

}
