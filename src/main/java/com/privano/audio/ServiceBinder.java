/*
 * Lets a client bound in the same process reach the service object itself, which it then casts to
 * the service's own type.
 */
package com.privano.audio;

import android.app.Service;
import android.os.Binder;

/** The binder a bound service hands out: it gives the bound client the service itself. */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
