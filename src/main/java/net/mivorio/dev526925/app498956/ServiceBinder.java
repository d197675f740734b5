package net.mivorio.dev526925.app498956;

import android.app.Service;
import android.os.Binder;

/**
 * The binder of the app's local services (AudioService, AudioCacheService): it hands the bound
 * client the service itself, which the client casts to the class it bound.
 */
public class ServiceBinder extends Binder {
    private final Service service;

    public ServiceBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
